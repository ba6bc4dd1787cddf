/*
 * Carries one URL, an optional tag and the target view. into registers the request with its
 * loader, fetches and decodes the image on the loader's executor, then goes back to the main
 * thread to unregister and show it.
 */
package app.sesame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One image to load from a URL into a view.
 */
public final class ImageRequest {
    private final ImageLoader loader;
    private final String url;
    public Object tag;
    ImageView target;
    /**
     * Volatile because cancel sets it and deliver reads it, possibly from different threads.
     */
    volatile boolean cancelled;

    ImageRequest(ImageLoader loader, String url) {
        this.loader = loader;
        this.url = url;
    }

    public ImageRequest tag(Object tag) {
        this.tag = tag;
        return this;
    }

    /** Starts the download; the image is set on the view on the main thread. */
    public void into(ImageView view) {
        // The target must be set before enqueue, because a cancel can come at any time after the
        // request is listed as pending.
        this.target = view;
        loader.enqueue(this);
        loader.executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    // Any failure, whether a bad URL, a network error or a decode error, leaves
                    // the bitmap null, so nothing is shown but the request is still finished.
                    Logger.error("ImageRequest", "image load failed: " + e);
                }
                final Bitmap result = bitmap;
                loader.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // finish runs even for a null or cancelled result, so every request leaves
                        // pending once its download ends.
                        loader.finish(ImageRequest.this);
                        ImageLoader.deliver(ImageRequest.this, result);
                    }
                });
            }
        });
    }
}
