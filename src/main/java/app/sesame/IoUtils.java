package app.sesame;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream and resource helpers of the analytics and crash reporting code.
 */
public final class IoUtils {

    private IoUtils() {
    }

    public static void copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Closes the stream if there is one; a failure to close is logged with the message.
     */
    public static void closeOrLog(Closeable closeable, String message) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e("IoUtils", message, e);
            }
        }
    }

    /**
     * Closes the stream if there is one, ignoring a failure to close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void logControlled(Context context, String message) {
        Log.d("IoUtils", message);
    }

    /**
     * The app's bool resource of that name, else its string resource read as a boolean, else
     * the default.
     */
    public static boolean getBoolean(Context context, String name, boolean defaultValue) {
        Resources resources = context.getResources();
        int id = getResourceId(context, name, "bool");
        if (id > 0) {
            return resources.getBoolean(id);
        }
        id = getResourceId(context, name, "string");
        if (id > 0) {
            return Boolean.parseBoolean(resources.getString(id));
        }
        return defaultValue;
    }

    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
