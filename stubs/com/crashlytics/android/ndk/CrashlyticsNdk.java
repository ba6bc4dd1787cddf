// Stand-in for com.crashlytics.android.ndk.CrashlyticsNdk (not served on Maven Central). The app loads
// no native crash handler here, so the kit has nothing to install.
package com.crashlytics.android.ndk;

import android.content.Context;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
    @Override
    protected void onStart(Context context) {
    }
}
