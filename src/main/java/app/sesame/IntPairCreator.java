/*
 * Rebuilds an IntPair from a parcel by reading tagged fields until the header's end position; tag
 * 1 fills first, tag 2 fills second, other tags are skipped, and absent fields stay 0.
 */
package app.sesame;

import android.os.Parcel;
import android.os.Parcelable;

public final class IntPairCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new IntPair[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readHeader(parcel);
        int second = 0;
        int first = 0;
        while (parcel.dataPosition() < end) {
            int fieldHeader = parcel.readInt();
            // The low 16 bits of each field header hold the tag, so a header whose low bits are 2
            // selects second whatever its upper bits hold.
            switch (65535 & fieldHeader) {
                case 1:
                    first = ParcelReader.readInt(parcel, fieldHeader);
                    break;
                case 2:
                    second = ParcelReader.readInt(parcel, fieldHeader);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, fieldHeader);
                    break;
            }
        }
        ParcelReader.finishHeader(parcel, end);
        return new IntPair(first, second);
    }
}
