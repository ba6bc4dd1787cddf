/*
 * Callback receiving a single result typed as some LifecycleDelegate.
 */
package app.sesame;

import com.google.android.gms.dynamic.LifecycleDelegate;

public interface ResultCallback3<T extends LifecycleDelegate> {
    void onResult(T result);
}
