// Stand-in for Fabric's io.fabric.sdk.android.Kit (not served on Maven Central): one component that
// Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected abstract void onStart(Context context);
}
