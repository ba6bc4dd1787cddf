/*
 * Parcelable share content that carries a link plus three deprecated fields, written and read
 * after ShareModel's own fields.
 */
package app.sesame;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class ShareContent extends ShareModel<ShareContent, Object>
{
    @Deprecated
    private final String description;
    @Deprecated
    private final Uri uri;
    public static final Parcelable.Creator<ShareContent> CREATOR;
    @Deprecated
    private final String title;
    public final String link;
    
    ShareContent(final Parcel parcel) {
        super(parcel);
        // The read order must mirror writeToParcel: superclass fields, then title, description,
        // uri and link. Reordering either side shifts every later value.
        this.title = parcel.readString();
        this.description = parcel.readString();
        this.uri = (Uri)parcel.readParcelable(Uri.class.getClassLoader());
        this.link = parcel.readString();
    }
    
    @Override
    public final int describeContents() {
        return 0;
    }
    
    @Override
    public final void writeToParcel(final Parcel parcel, final int n) {
        super.writeToParcel(parcel, n);
        parcel.writeString(this.title);
        parcel.writeString(this.description);
        parcel.writeParcelable(this.uri, 0);
        parcel.writeString(this.link);
    }
    
    static {
        // CREATOR rebuilds instances through the Parcel constructor, and newArray returns a typed
        // ShareContent array of the requested size.
        CREATOR = new Parcelable.Creator() {
            @Override
            public final Object createFromParcel(final Parcel parcel) {
                return new ShareContent(parcel);
            }
            
            @Override
            public final Object[] newArray(final int n) {
                return new ShareContent[n];
            }
        };
    }
}
