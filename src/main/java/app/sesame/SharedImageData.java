/*
 * Carries an image's thumbnail, URI, editable flag and caption through a Parcel. The base class
 * writes and reads its own fields first; the constructor must then read thumbnail, URI, editable
 * byte and caption in exactly the order writeToParcel writes them, or every later field is
 * misread. CREATOR rebuilds instances from a Parcel.
 */
package app.sesame;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class SharedImageData extends AbstractParcelable {
    public static final Parcelable.Creator<SharedImageData> CREATOR = new Parcelable.Creator() {
        @Override
        public final Object createFromParcel(Parcel in) {
            return new SharedImageData(in);
        }

        @Override
        public final Object[] newArray(int size) {
            return new SharedImageData[size];
        }
    };
    private final String caption;
    private final boolean editable;

    private final Bitmap thumbnail;
    public final Uri imageUri;

    SharedImageData(Parcel in) {
        super(in);
        thumbnail = (Bitmap) in.readParcelable(Bitmap.class.getClassLoader());
        imageUri = (Uri) in.readParcelable(Uri.class.getClassLoader());
        editable = in.readByte() != 0;
        caption = in.readString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(thumbnail, 0);
        dest.writeParcelable(imageUri, 0);
        dest.writeByte((byte) (editable ? 1 : 0));
        dest.writeString(caption);
    }
}
