package app.sesame;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the shared media items; subclasses write their own fields after this base's.
 */
public abstract class AbstractParcelable implements Parcelable {
    protected AbstractParcelable(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
