package app.sesame;

import android.os.IBinder;

/**
 * Store a binder object as a token.
 */
class BinderHandle implements BinderToken
{
    /**
     * Wrapped IBinder.
     */
    private final IBinder binder;

    /**
     * Constructor.
     *
     * @param binder IBinder object.
     */
    BinderHandle(IBinder binder)
    {
        this.binder = binder;
    }

    /**
     * Checks equality with given object.
     *
     * @param other Other object.
     * @return True if objects are equal.
     */
    @Override
    public boolean equals(Object other)
    {
        // Equality and hash code both delegate to the wrapped binder. Two handles around the same
        // binder are therefore interchangeable as map or set keys.
        if (!(other instanceof BinderHandle))
        {
            return false;
        }

        return ((BinderHandle) other).binder.equals(binder);
    }

    /**
     * Gets hash code of binder.
     *
     * @return Binder hash code.
     */
    @Override
    public int hashCode()
    {
        return binder.hashCode();
    }
}
