// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor (not served on
// Maven Central): a marker image, held as the binder of its wrapped bitmap.
package com.google.android.gms.maps.model;

import android.os.IBinder;

public final class BitmapDescriptor {
    final IBinder binder;

    public BitmapDescriptor(IBinder binder) {
        this.binder = binder;
    }
}
