/*
 * Parcelable media share content with no fields of its own; the Parcel constructor and CREATOR
 * pass everything to ShareMediaModel.
 */
package app.sesame;

import android.os.Parcel;
import android.os.Parcelable;

public final class ShareMediaContent extends ShareMediaModel<ShareMediaContent, Object>
{
    public static final Parcelable.Creator<ShareMediaContent> CREATOR;
    
    ShareMediaContent(final Parcel parcel) {
        super(parcel);
    }
    
    static {
        // Required by the Parcelable contract so the system can rebuild instances and arrays of
        // this type.
        CREATOR = new Parcelable.Creator() {
            @Override
            public final Object createFromParcel(final Parcel parcel) {
                return new ShareMediaContent(parcel);
            }
            
            @Override
            public final Object[] newArray(final int n) {
                return new ShareMediaContent[n];
            }
        };
    }
}
