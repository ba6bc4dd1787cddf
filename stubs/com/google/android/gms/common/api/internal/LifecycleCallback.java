// Stand-in for Google Play services' com.google.android.gms.common.api.internal.LifecycleCallback (not
// served on Maven Central): hooks that follow the hosting activity's lifecycle.
package com.google.android.gms.common.api.internal;

import android.os.Bundle;

public class LifecycleCallback {
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
