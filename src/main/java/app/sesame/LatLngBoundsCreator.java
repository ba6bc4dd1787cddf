/*
 * Rebuilds LatLngBounds from a parcel whose fields 2 and 3 hold the southwest and northeast
 * corners, each a nested LatLng read through LatLng.CREATOR. Other field ids are skipped, and the
 * loop ends at the offset returned by readHeader.
 */
package app.sesame;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class LatLngBoundsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validateObjectHeader = ParcelReader.readHeader(parcel);
        // A corner whose field is absent stays null and is passed to the LatLngBounds constructor
        // as null.
        LatLng southwest = null;
        LatLng northeast = null;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readInt = parcel.readInt();
            switch (65535 & readInt) {
                case 2:
                    southwest = ParcelReader.readParcelable(parcel, readInt, LatLng.CREATOR);
                    break;
                case 3:
                    northeast = ParcelReader.readParcelable(parcel, readInt, LatLng.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        ParcelReader.finishHeader(parcel, validateObjectHeader);
        return new LatLngBounds(southwest, northeast);
    }

    @Override
    public final Object[] newArray(int i) {
        return new LatLngBounds[i];
    }
}
