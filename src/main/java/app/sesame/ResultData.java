package app.sesame;

import android.os.IInterface;

/**
 * Binder interface of the callbacks a common service answers through.
 */
public interface ResultData extends IInterface {
}
