/*
 * Parcelable holding two ints, written as tagged fields 1 and 2 inside an object header;
 * IntPairCreator reads them back by those same tags.
 */
package app.sesame;

import android.os.Parcel;
import android.os.Parcelable;

public final class IntPair extends ParcelableBase {
    public static final Parcelable.Creator<IntPair> CREATOR = new IntPairCreator();
    private int first;
    private int second;

    IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The header position returned here is handed back to finishObjectHeader after both fields
        // are written, closing the object.
        int header = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, this.first);
        ParcelWriter.writeInt(parcel, 2, this.second);
        ParcelWriter.finishObjectHeader(parcel, header);
    }
}
