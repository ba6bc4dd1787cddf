/*
 * Rebuilds a PatternItem from a parcel whose field 2 holds an int type and field 3 an optional
 * Float length. Other ids are skipped until the end offset from readHeader.
 */
package app.sesame;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.PatternItem;

public final class PatternItemCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validateObjectHeader = ParcelReader.readHeader(parcel);
        int type = 0;
        // The length is a nullable Float, so a parcel without field 3 gives a null length. Without
        // field 2, the type is 0.
        Float length = null;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readInt = parcel.readInt();
            switch (65535 & readInt) {
                case 2:
                    type = ParcelReader.readInt(parcel, readInt);
                    break;
                case 3:
                    length = ParcelReader.readFloatWrapper(parcel, readInt);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        ParcelReader.finishHeader(parcel, validateObjectHeader);
        return new PatternItem(type, length);
    }

    @Override
    public final Object[] newArray(int i) {
        return new PatternItem[i];
    }
}
