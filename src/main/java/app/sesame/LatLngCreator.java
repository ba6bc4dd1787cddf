/*
 * Rebuilds a LatLng from a parcel whose field 2 holds the latitude and field 3 the longitude, both
 * as doubles. Any other field id is skipped until the end offset from readHeader.
 */
package app.sesame;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public final class LatLngCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validateObjectHeader = ParcelReader.readHeader(parcel);
        // Missing fields leave 0.0, so a parcel with neither field yields LatLng(0.0, 0.0).
        double latitude = 0.0d;
        double longitude = 0.0d;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readInt = parcel.readInt();
            switch (65535 & readInt) {
                case 2:
                    latitude = ParcelReader.readDouble(parcel, readInt);
                    break;
                case 3:
                    longitude = ParcelReader.readDouble(parcel, readInt);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        ParcelReader.finishHeader(parcel, validateObjectHeader);
        return new LatLng(latitude, longitude);
    }

    @Override
    public final Object[] newArray(int i) {
        return new LatLng[i];
    }
}
