/*
 * Rebuilds a LocationRequest from a header-framed parcel of tagged fields. Each of the eight known
 * ids overwrites one local, and each absent field keeps the default set before the loop.
 */
package app.sesame;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.LocationRequest;

public final class LocationRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The offset returned by readHeader bounds the loop: reading stops once the parcel
        // position reaches it.
        int beginning = ParcelReader.readHeader(parcel);
        int year = 102, toOneFix = Integer.MAX_VALUE;
        long month = 3600000, distanceStationary = 600000, timeStationary = Long.MAX_VALUE;
        boolean flag = false;
        float distanceMoving = 0.0F;
        long waitTime = 0L;
        while(parcel.dataPosition() < beginning) {
            int segmentHeader;
            // Only the low 16 bits of a header pick the field, so 0x00080007 reads field 7 as a
            // float.
            switch((segmentHeader = parcel.readInt()) & '\uffff') {
            case 1:
                year = ParcelReader.readInt(parcel, segmentHeader);
                break;
            case 2:
                month = ParcelReader.readLong(parcel, segmentHeader);
                break;
            case 3:
                distanceStationary = ParcelReader.readLong(parcel, segmentHeader);
                break;
            case 4:
                flag = ParcelReader.readBoolean(parcel, segmentHeader);
                break;
            case 5:
                timeStationary = ParcelReader.readLong(parcel, segmentHeader);
                break;
            case 6:
                toOneFix = ParcelReader.readInt(parcel, segmentHeader);
                break;
            case 7:
                distanceMoving = ParcelReader.readFloat(parcel, segmentHeader);
                break;
            case 8:
                waitTime = ParcelReader.readLong(parcel, segmentHeader);
                break;
            default:
                // Skipping an unknown id past its data keeps the following fields readable.
                ParcelReader.skipUnknownField(parcel, segmentHeader);
            }
        }
        ParcelReader.finishHeader(parcel, beginning);
        // Arguments follow field ids 1 to 8 in order.
        return new LocationRequest(year, month, distanceStationary, flag, timeStationary, toOneFix, distanceMoving, waitTime);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationRequest[size];
    }
}
