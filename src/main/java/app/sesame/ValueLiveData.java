package app.sesame;

import android.arch.lifecycle.LiveData;

/**
 * Both overrides only forward to LiveData. ˋ is final and cannot be overridden further.
 */
public class ValueLiveData<T> extends LiveData<T> {
    @Override
    public final void ˋ(T value) {
        super.ˋ(value);
    }

    @Override
    public void ˏ(T value) {
        super.ˏ(value);
    }
}
