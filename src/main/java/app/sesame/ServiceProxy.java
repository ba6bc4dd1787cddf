/*
 * Hands out a service interface, which may throw DeadObjectException, and releases it.
 */
package app.sesame;

import android.os.DeadObjectException;
import android.os.IInterface;

public interface ServiceProxy<T extends IInterface> {
    T getService() throws DeadObjectException;

    void release();
}
