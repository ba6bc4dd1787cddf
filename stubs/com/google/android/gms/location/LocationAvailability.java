// Stand-in for Google Play services' com.google.android.gms.location.LocationAvailability (not served on
// Maven Central): whether location is available, with the per-provider entries behind it.
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

public final class LocationAvailability implements Parcelable {
    public static final Parcelable.Creator<LocationAvailability> CREATOR = new Parcelable.Creator<LocationAvailability>() {
        @Override
        public LocationAvailability createFromParcel(Parcel in) {
            return new LocationAvailability(in.readInt(), in.readInt(), in.readInt(), in.readLong(),
                    in.readParcelableArray(LocationAvailability.class.getClassLoader()));
        }

        @Override
        public LocationAvailability[] newArray(int size) {
            return new LocationAvailability[size];
        }
    };

    private final int locationStatus;
    private final int cellStatus;
    private final int wifiStatus;
    private final long elapsedRealtimeNs;
    private final Parcelable[] batchedStatus;

    public LocationAvailability(int locationStatus, int cellStatus, int wifiStatus, long elapsedRealtimeNs,
            Parcelable[] batchedStatus) {
        this.locationStatus = locationStatus;
        this.cellStatus = cellStatus;
        this.wifiStatus = wifiStatus;
        this.elapsedRealtimeNs = elapsedRealtimeNs;
        this.batchedStatus = batchedStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.locationStatus);
        out.writeInt(this.cellStatus);
        out.writeInt(this.wifiStatus);
        out.writeLong(this.elapsedRealtimeNs);
        // Parcels as a bare sequence of fields, not in the SafeParcelable tagged layout of the
        // public class.
        out.writeParcelableArray(this.batchedStatus, flags);
    }
}
