/*
 * Binder interface type for orientation listeners that adds no methods.
 */
package app.sesame;

import android.os.IInterface;

public interface DeviceOrientationListener extends IInterface {}
