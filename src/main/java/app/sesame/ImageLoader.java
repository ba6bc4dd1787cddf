/*
 * Keeps one loader per process that downloads images on two worker threads and hands the bitmaps
 * back on the main thread. ImageRequest.into adds the request to pending, downloads on the
 * executor, then posts finish and deliver, in that order, to mainHandler. pending is the only
 * shared list, and every access to it locks on it.
 */
package app.sesame;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads web images into image views off the main thread. Requests carry a tag, so a screen can
 * cancel its own requests when it goes away.
 */
public final class ImageLoader {
    private static ImageLoader instance;

    final Context context;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final List<ImageRequest> pending = new ArrayList<>();

    private ImageLoader(Context context) {
        // Holds the application context so that the process-wide instance does not keep an
        // activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that two first calls still create only one instance; the context passed on
     * any later call is ignored.
     */
    public static synchronized ImageLoader with(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    public ImageRequest load(String url) {
        return new ImageRequest(this, url);
    }

    /** Cancels every request tagged with the given tag. */
    public void cancel(Object tag) {
        synchronized (pending) {
            for (Iterator<ImageRequest> it = pending.iterator(); it.hasNext(); ) {
                ImageRequest request = it.next();
                // Tags are compared by identity, so a screen must pass the same object it used in
                // tag().
                if (request.tag == tag) {
                    // Setting the flag stops deliver from touching the view even when the download
                    // finishes after the cancel.
                    request.cancelled = true;
                    it.remove();
                }
            }
        }
    }

    public void cancelRequest(Object tag) {
        cancel(tag);
    }

    void enqueue(ImageRequest request) {
        synchronized (pending) {
            pending.add(request);
        }
    }

    void finish(ImageRequest request) {
        synchronized (pending) {
            pending.remove(request);
        }
    }

    static void deliver(ImageRequest request, Bitmap bitmap) {
        if (!request.cancelled && bitmap != null && request.target != null) {
            request.target.setImageBitmap(bitmap);
        }
    }
}
