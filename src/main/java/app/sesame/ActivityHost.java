/*
 * Exposes a host's activity, starts activities for a result, and stores or fetches
 * LifecycleCallback objects by tag.
 */
package app.sesame;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleCallback;

public interface ActivityHost {
    void startActivityForResult(Intent intent, int requestCode);

    Activity getActivity();

    <T extends LifecycleCallback> T getCallback(String tag, Class<T> callbackClass);

    void putCallback(String tag, LifecycleCallback callback);
}
