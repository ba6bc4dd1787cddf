// Stand-in for Google Play services' com.google.android.gms.location.places.internal.PlaceEntity (not
// served anywhere): a place that the autocomplete screen returns.
package com.google.android.gms.location.places.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public final class PlaceEntity implements Parcelable {
    public static final Parcelable.Creator<PlaceEntity> CREATOR = new Parcelable.Creator<PlaceEntity>() {
        @Override
        public PlaceEntity createFromParcel(Parcel in) {
            return new PlaceEntity(in.readString(), in.readString(), in.readString(), LatLng.CREATOR.createFromParcel(in));
        }

        @Override
        public PlaceEntity[] newArray(int size) {
            return new PlaceEntity[size];
        }
    };

    private final String id;
    private final String name;
    private final String address;
    private final LatLng latLng;

    public PlaceEntity(String id, String name, String address, LatLng latLng) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public CharSequence getName() {
        return this.name;
    }

    public LatLng getLatLng() {
        return this.latLng;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only id, name, address and point are parcelled, as a bare sequence; the public class
        // writes many more fields in a SafeParcelable layout.
        out.writeString(this.id);
        out.writeString(this.name);
        out.writeString(this.address);
        this.latLng.writeToParcel(out, flags);
    }
}
