/*
 * Rebuilds a Google Play services Status from a parcel written as a header followed by tagged
 * fields. Each field header selects the status code, message, PendingIntent or version code, and
 * unrecognised fields are skipped. Fields that never appear keep their defaults of 0 or null.
 */
package app.sesame;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

public final class StatusCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The value returned here is the position where this object's data ends, and it serves as
        // the loop's bound.
        int validateObjectHeader = ParcelReader.readHeader(parcel);
        int versionCode = 0;
        int statusCode = 0;
        String statusMessage = null;
        PendingIntent pendingIntent = null;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readInt = parcel.readInt();
            // Only the low 16 bits choose the field, while the full header int goes to the reader.
            // For example, a header whose low 16 bits equal 3 reads the PendingIntent.
            switch (65535 & readInt) {
                case 1:
                    statusCode = ParcelReader.readInt(parcel, readInt);
                    break;
                case 2:
                    statusMessage = ParcelReader.readString(parcel, readInt);
                    break;
                case 3:
                    pendingIntent = ParcelReader.readParcelable(parcel, readInt, PendingIntent.CREATOR);
                    break;
                case 1000:
                    versionCode = ParcelReader.readInt(parcel, readInt);
                    break;
                default:
                    // Skipping unknown ids keeps parsing working when the parcel holds fields this
                    // creator does not handle.
                    ParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        // Runs after every field has been read, against the end position obtained from readHeader.
        ParcelReader.finishHeader(parcel, validateObjectHeader);
        return new Status(versionCode, statusCode, statusMessage, pendingIntent);
    }

    @Override
    public final Object[] newArray(int i) {
        return new Status[i];
    }
}
