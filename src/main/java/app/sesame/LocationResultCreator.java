/*
 * Rebuilds a LocationResult from a parcel whose only known field, id 1, holds a typed list of
 * Location objects. Other ids are skipped.
 */
package app.sesame;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.LocationResult;

import java.util.List;

public final class LocationResultCreator implements Parcelable.Creator {
    @Override
	public final Object createFromParcel(Parcel parcel) {
        int beginning = ParcelReader.readHeader(parcel);
        // If field 1 never appears, the result carries LocationResult.EMPTY_LOCATIONS rather than
        // null.
        List<Location> list = LocationResult.EMPTY_LOCATIONS;
        while(parcel.dataPosition() < beginning) {
            int segmentHeader;
            switch((segmentHeader = parcel.readInt()) & '\uffff') {
            case 1:
                list = ParcelReader.readTypedList(parcel, segmentHeader, Location.CREATOR);
                break;
            default:
                ParcelReader.skipUnknownField(parcel, segmentHeader);
            }
        }
        ParcelReader.finishHeader(parcel, beginning);
        return new LocationResult(list);
    }

    @Override
	public final Object[] newArray(int size) {
        return new LocationResult[size];
    }
}
