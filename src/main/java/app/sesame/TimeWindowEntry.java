/*
 * Holds two ints and a start and end time in milliseconds, and writes them to a Parcel as tagged
 * fields 1 to 4 inside an object header. CREATOR is the reader Parcelable uses to rebuild entries
 * from that layout.
 */
package app.sesame;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Two numbers and the start and end times of a window, written as fields 1 to 4.
 */
public final class TimeWindowEntry extends ParcelableBase {
    /**
     * Parcelable looks up this static CREATOR field by name when it reads entries back from a
     * parcel.
     */
    public static final Parcelable.Creator<TimeWindowEntry> CREATOR = new TimeWindowEntryCreator();

    private final int yearNumber;
    private final int monthNumber;
    private final long fixedStartTimeMillis;
    private final long fixedEndTimeMillis;

    TimeWindowEntry(int yearNumber, int monthNumber, long fixedStartTimeMillis, long fixedEndTimeMillis) {
        this.yearNumber = yearNumber;
        this.monthNumber = monthNumber;
        this.fixedStartTimeMillis = fixedStartTimeMillis;
        this.fixedEndTimeMillis = fixedEndTimeMillis;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The value returned here is handed back to finishObjectHeader to close the object, so
        // every field write must come between the two calls.
        int header = ParcelWriter.beginObjectHeader(parcel);
        // The field numbers 1 to 4 are the tags a reader matches on, so they must stay stable even
        // if the write order changes.
        ParcelWriter.writeInt(parcel, 1, this.yearNumber);
        ParcelWriter.writeInt(parcel, 2, this.monthNumber);
        ParcelWriter.writeLong(parcel, 3, this.fixedStartTimeMillis);
        ParcelWriter.writeLong(parcel, 4, this.fixedEndTimeMillis);
        ParcelWriter.finishObjectHeader(parcel, header);
    }
}
