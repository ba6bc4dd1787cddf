// Stand-in for Fabric's io.fabric.sdk.android.Logger (not served on Maven Central).
package io.fabric.sdk.android;

public interface Logger {
    void e(String tag, String text, Throwable throwable);
}
