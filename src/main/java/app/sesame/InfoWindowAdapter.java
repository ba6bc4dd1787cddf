package app.sesame;

import android.os.IInterface;

/**
 * Binder interface of a callback that supplies a map's info window views.
 */
public interface InfoWindowAdapter extends IInterface {
}
