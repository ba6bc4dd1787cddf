/*
 * Rebuilds a LocationAvailability from a parcel written as a header followed by tagged fields. Any
 * field that is absent keeps its default.
 */
package app.sesame;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.LocationAvailability;

public final class LocationAvailabilityCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The returned offset marks the end of this object, and the loop reads fields until the
        // parcel position reaches it.
        int beginning = ParcelReader.readHeader(parcel);
        int status = 1000, yearNumber = 1, monthNumber = 1;
        long unfixedTimeMillis = 0;
        TimeWindowEntry[] timeWindow = null;
        while(parcel.dataPosition() < beginning) {
            int segmentHeader;
            // The field id is the low 16 bits of each field header, so a header of 0x00080004
            // selects case 4.
            switch((segmentHeader = parcel.readInt()) & '\uffff') {
            case 1:
                yearNumber = ParcelReader.readInt(parcel, segmentHeader);
                break;
            case 2:
                monthNumber = ParcelReader.readInt(parcel, segmentHeader);
                break;
            case 3:
                unfixedTimeMillis = ParcelReader.readLong(parcel, segmentHeader);
                break;
            case 4:
                status = ParcelReader.readInt(parcel, segmentHeader);
                break;
            case 5:
                timeWindow = ParcelReader.readTypedArray(parcel, segmentHeader, TimeWindowEntry.CREATOR);
                break;
            default:
                // An unknown id is skipped past its data by its header, so later fields still
                // parse.
                ParcelReader.skipUnknownField(parcel, segmentHeader);
            }
        }
        ParcelReader.finishHeader(parcel, beginning);
        // Field 4, the status, is passed first, ahead of fields 1 to 3 and the entry array from
        // field 5.
        return new LocationAvailability(status, yearNumber, monthNumber, unfixedTimeMillis, timeWindow);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationAvailability[size];
    }
}
