/*
 * Rebuilds MarkerOptions from a parcel made of an object header and tagged fields with ids 2 to
 * 15. Each pass reads one field header, masks it to its low 16 bits to choose the local to fill,
 * and hands the whole header to ParcelReader. Unknown ids are skipped. Once the end offset from
 * readHeader is reached, all fourteen values go to the MarkerOptions constructor in field-id
 * order.
 */
package app.sesame;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public final class MarkerOptionsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validateObjectHeader = ParcelReader.readHeader(parcel);
        LatLng position = null;
        String title = null;
        String snippet = null;
        // The icon arrives as a raw IBinder from readIBinder and is passed on unwrapped.
        IBinder icon = null;
        float anchorU = 0.0f;
        float anchorV = 0.0f;
        boolean draggable = false;
        boolean visible = false;
        boolean flat = false;
        float rotation = 0.0f;
        // Unlike the other fields, infoWindowAnchorU defaults to 0.5 and alpha to 1.0, so a parcel
        // that omits fields 12 and 14 still yields those values.
        float infoWindowAnchorU = 0.5f;
        float infoWindowAnchorV = 0.0f;
        float alpha = 1.0f;
        float zIndex = 0.0f;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readInt = parcel.readInt();
            // For example, a header whose low 16 bits are 11 fills rotation, and one masking to 5
            // fills icon.
            switch (65535 & readInt) {
                case 2:
                    position = ParcelReader.readParcelable(parcel, readInt, LatLng.CREATOR);
                    break;
                case 3:
                    title = ParcelReader.readString(parcel, readInt);
                    break;
                case 4:
                    snippet = ParcelReader.readString(parcel, readInt);
                    break;
                case 5:
                    icon = ParcelReader.readIBinder(parcel, readInt);
                    break;
                case 6:
                    anchorU = ParcelReader.readFloat(parcel, readInt);
                    break;
                case 7:
                    anchorV = ParcelReader.readFloat(parcel, readInt);
                    break;
                case 8:
                    draggable = ParcelReader.readBoolean(parcel, readInt);
                    break;
                case 9:
                    visible = ParcelReader.readBoolean(parcel, readInt);
                    break;
                case 10:
                    flat = ParcelReader.readBoolean(parcel, readInt);
                    break;
                case 11:
                    rotation = ParcelReader.readFloat(parcel, readInt);
                    break;
                case 12:
                    infoWindowAnchorU = ParcelReader.readFloat(parcel, readInt);
                    break;
                case 13:
                    infoWindowAnchorV = ParcelReader.readFloat(parcel, readInt);
                    break;
                case 14:
                    alpha = ParcelReader.readFloat(parcel, readInt);
                    break;
                case 15:
                    zIndex = ParcelReader.readFloat(parcel, readInt);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        ParcelReader.finishHeader(parcel, validateObjectHeader);
        return new MarkerOptions(position, title, snippet, icon, anchorU, anchorV, draggable, visible, flat, rotation, infoWindowAnchorU, infoWindowAnchorV, alpha, zIndex);
    }

    @Override
    public final Object[] newArray(int i) {
        return new MarkerOptions[i];
    }
}
