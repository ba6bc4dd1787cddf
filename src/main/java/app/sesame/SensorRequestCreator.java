/*
 * Rebuilds a SensorRequest from a header-framed parcel with five tagged fields. Fields that are
 * absent keep their defaults.
 */
package app.sesame;

import android.os.Parcel;
import android.os.Parcelable;

public final class SensorRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int header = ParcelReader.readHeader(parcel);
        boolean bool = true;
        long interval = 50L, deadline = Long.MAX_VALUE;
        float f = 0;
        int maxCount = Integer.MAX_VALUE;
        while (parcel.dataPosition() < header) {
            int n = parcel.readInt();
            // Case order does not matter, since the low 16 bits of n choose the field. A header of
            // 0x00040002 reads field 2, the interval.
            switch (0xFFFF & n) {
                default:
                    ParcelReader.skipUnknownField(parcel, n);
                    break;
                case 5:
                    maxCount = ParcelReader.readInt(parcel, n);
                    break;
                case 1:
                    bool = ParcelReader.readBoolean(parcel, n);
                    break;
                case 2:
                    interval = ParcelReader.readLong(parcel, n);
                    break;
                case 3:
                    f = ParcelReader.readFloat(parcel, n);
                    break;
                case 4:
                    deadline = ParcelReader.readLong(parcel, n);
                    break;
            }
        }
        ParcelReader.finishHeader(parcel, header);
        // Arguments follow field ids 1 to 5 in order.
        return new SensorRequest(bool, interval, f, deadline, maxCount);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SensorRequest[size];
    }
}
