/*
 * Rebuilds a CameraPosition from a parcel laid out as an object header followed by tagged fields.
 * ParcelReader.readHeader yields the offset where the object ends. Each pass of the loop reads one
 * field header, picks the field by its low 16 bits, and lets ParcelReader read or skip the value.
 * Fields that never appear keep null or 0.
 */
package app.sesame;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraPositionCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validateObjectHeader = ParcelReader.readHeader(parcel);
        LatLng target = null;
        float zoom = 0.0f;
        float tilt = 0.0f;
        float bearing = 0.0f;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readInt = parcel.readInt();
            // Only the low 16 bits choose the field: a header of 0x00050004 masks to 4 and is read
            // as tilt. Ids with no case go to skipUnknownField instead of stopping the read.
            switch (65535 & readInt) {
                case 2:
                    target = ParcelReader.readParcelable(parcel, readInt, LatLng.CREATOR);
                    break;
                case 3:
                    zoom = ParcelReader.readFloat(parcel, readInt);
                    break;
                case 4:
                    tilt = ParcelReader.readFloat(parcel, readInt);
                    break;
                case 5:
                    bearing = ParcelReader.readFloat(parcel, readInt);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        ParcelReader.finishHeader(parcel, validateObjectHeader);
        return new CameraPosition(target, zoom, tilt, bearing);
    }

    @Override
    public final Object[] newArray(int i) {
        return new CameraPosition[i];
    }
}
