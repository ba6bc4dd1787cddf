/*
 * Rebuilds a TimeWindowEntry from a header-framed parcel of four tagged fields. Unknown ids are
 * skipped past their data.
 */
package app.sesame;

import android.os.Parcel;
import android.os.Parcelable;

public final class TimeWindowEntryCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int beginning = ParcelReader.readHeader(parcel);
        // Start and end times stay -1 when their fields are missing.
        long fixedStartTimeMillis = -1, fixedEndTimeMillis = -1;
        int yearNumber = 1, monthNumber = 1;
        while(parcel.dataPosition() < beginning) {
            int segmentHeader;
            // The low 16 bits pick the field, so 0x00080003 reads field 3 as a long.
            switch((segmentHeader = parcel.readInt()) & '\uffff') {
            case 1:
                yearNumber = ParcelReader.readInt(parcel, segmentHeader);
                break;
            case 2:
                monthNumber = ParcelReader.readInt(parcel, segmentHeader);
                break;
            case 3:
                fixedStartTimeMillis = ParcelReader.readLong(parcel, segmentHeader);
                break;
            case 4:
                fixedEndTimeMillis = ParcelReader.readLong(parcel, segmentHeader);
                break;
            default:
                ParcelReader.skipUnknownField(parcel, segmentHeader);
            }
        }
        ParcelReader.finishHeader(parcel, beginning);
        // Arguments follow field ids 1 to 4 in order.
        return new TimeWindowEntry(yearNumber, monthNumber, fixedStartTimeMillis, fixedEndTimeMillis);
    }

    @Override
    public final Object[] newArray(int size) {
        return new TimeWindowEntry[size];
    }
}
