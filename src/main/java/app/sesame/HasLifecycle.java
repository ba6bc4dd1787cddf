/*
 * Interface for objects that hand out their Lifecycle through one getter.
 */
package app.sesame;

import android.arch.lifecycle.Lifecycle;

public interface HasLifecycle {
    Lifecycle getLifecycle();
}
