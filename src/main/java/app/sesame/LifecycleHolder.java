/*
 * Deprecated extension of HasLifecycle that also exposes the LifecycleRegistry itself.
 */
package app.sesame;

import android.arch.lifecycle.LifecycleRegistry;

@Deprecated
public interface LifecycleHolder extends HasLifecycle {
    LifecycleRegistry getLifecycleRegistry();
}
