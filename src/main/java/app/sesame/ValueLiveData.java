package app.sesame;

import android.arch.lifecycle.LiveData;

/**
 * Both overrides only forward to LiveData. postValue is final and cannot be overridden further.
 */
public class ValueLiveData<T> extends LiveData<T> {
    @Override
    public final void postValue(T value) {
        super.postValue(value);
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
