package app.sesame;

import android.os.Parcel;

/**
 * Base of the share contents made of media items.
 */
public abstract class ShareMediaModel<P extends ShareMediaModel, E> extends ShareModel<P, E> {
    protected ShareMediaModel(Parcel in) {
        super(in);
    }
}
