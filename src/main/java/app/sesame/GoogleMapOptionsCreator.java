/*
 * Rebuilds GoogleMapOptions from a parcel made of an object header and tagged fields. The loop
 * runs until the end offset returned by readHeader. It masks each field header to its low 16 bits
 * to choose which local to fill and gives the whole header to ParcelReader for the read. Most
 * flags are read as single bytes, the zoom limits as nullable Floats, and the camera position and
 * bounds as nested parcelables. Every local then goes to the GoogleMapOptions constructor in one
 * call.
 */
package app.sesame;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class GoogleMapOptionsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validateObjectHeader = ParcelReader.readHeader(parcel);
        // Each byte flag starts at -1 and keeps it when its field is not in the parcel, so
        // GoogleMapOptions receives -1 for every flag that was never written.
        byte zOrderOnTop = -1;
        byte useViewLifecycle = -1;
        int mapType = 0;
        CameraPosition cameraPosition = null;
        byte zoomControlsEnabled = -1;
        byte compassEnabled = -1;
        byte scrollGesturesEnabled = -1;
        byte zoomGesturesEnabled = -1;
        byte tiltGesturesEnabled = -1;
        byte rotateGesturesEnabled = -1;
        byte liteMode = -1;
        byte mapToolbarEnabled = -1;
        byte ambientEnabled = -1;
        // The zoom limits are Float objects read with readFloatWrapper and stay null when absent,
        // unlike the byte flags, which fall back to -1.
        Float minZoomPreference = null;
        Float maxZoomPreference = null;
        LatLngBounds latLngBounds = null;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readInt = parcel.readInt();
            switch (65535 & readInt) {
                case 2:
                    zOrderOnTop = ParcelReader.readByte(parcel, readInt);
                    break;
                case 3:
                    useViewLifecycle = ParcelReader.readByte(parcel, readInt);
                    break;
                case 4:
                    mapType = ParcelReader.readInt(parcel, readInt);
                    break;
                case 5:
                    cameraPosition = ParcelReader.readParcelable(parcel, readInt, CameraPosition.CREATOR);
                    break;
                case 6:
                    zoomControlsEnabled = ParcelReader.readByte(parcel, readInt);
                    break;
                case 7:
                    compassEnabled = ParcelReader.readByte(parcel, readInt);
                    break;
                case 8:
                    scrollGesturesEnabled = ParcelReader.readByte(parcel, readInt);
                    break;
                case 9:
                    zoomGesturesEnabled = ParcelReader.readByte(parcel, readInt);
                    break;
                case 10:
                    tiltGesturesEnabled = ParcelReader.readByte(parcel, readInt);
                    break;
                case 11:
                    rotateGesturesEnabled = ParcelReader.readByte(parcel, readInt);
                    break;
                case 12:
                    liteMode = ParcelReader.readByte(parcel, readInt);
                    break;
                // No case handles id 13, so a field with that id goes to skipUnknownField like any
                // other unknown one.
                case 14:
                    mapToolbarEnabled = ParcelReader.readByte(parcel, readInt);
                    break;
                case 15:
                    ambientEnabled = ParcelReader.readByte(parcel, readInt);
                    break;
                case 16:
                    minZoomPreference = ParcelReader.readFloatWrapper(parcel, readInt);
                    break;
                case 17:
                    maxZoomPreference = ParcelReader.readFloatWrapper(parcel, readInt);
                    break;
                case 18:
                    latLngBounds = ParcelReader.readParcelable(parcel, readInt, LatLngBounds.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        ParcelReader.finishHeader(parcel, validateObjectHeader);
        // Arguments follow field-id order, 2 through 18 with 13 left out. Adding a field means a
        // new local, a case above and an argument here.
        return new GoogleMapOptions(zOrderOnTop, useViewLifecycle, mapType, cameraPosition, zoomControlsEnabled, compassEnabled, scrollGesturesEnabled, zoomGesturesEnabled, tiltGesturesEnabled, rotateGesturesEnabled, liteMode, mapToolbarEnabled, ambientEnabled, minZoomPreference, maxZoomPreference, latLngBounds);
    }

    @Override
    public final Object[] newArray(int i) {
        return new GoogleMapOptions[i];
    }
}
