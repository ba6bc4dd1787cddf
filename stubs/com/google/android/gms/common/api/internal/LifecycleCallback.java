// Stand-in for Google Play services' com.google.android.gms.common.api.internal.LifecycleCallback (not
// served on Maven Central): hooks that follow the hosting activity's lifecycle. The hooks carry the
// names the code calls: ˋ(Bundle) create, ˏ() start, ˋ() resume, ˎ() stop, ˊ() destroy.
package com.google.android.gms.common.api.internal;

import android.os.Bundle;

public class LifecycleCallback {
    public void ˋ(Bundle savedInstanceState) {
    }

    public void ˏ() {
    }

    public void ˋ() {
    }

    public void ˎ() {
    }

    public void ˊ() {
    }
}
