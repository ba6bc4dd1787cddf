package app.sesame;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the share contents; P is the content type and E its builder type. Subclasses write their
 * own fields after this base's.
 */
public abstract class ShareModel<P extends ShareModel, E> implements Parcelable {
    protected ShareModel(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
