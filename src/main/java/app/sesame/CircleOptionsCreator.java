/*
 * Rebuilds CircleOptions from a parcel holding an object header and tagged fields with ids 2 to
 * 10. Each pass of the loop reads one field header and masks it to its low 16 bits to pick the
 * target variable. It then hands the full header to ParcelReader for the value, and ids with no
 * case are skipped. The loop stops at the end offset returned by readHeader. The collected values
 * then go to the CircleOptions constructor in field-id order.
 */
package app.sesame;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.PatternItem;

import java.util.ArrayList;

public final class CircleOptionsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validateObjectHeader = ParcelReader.readHeader(parcel);
        // A field missing from the parcel keeps these values: no center, radius and stroke width
        // 0, both colours 0, not visible, not clickable and no stroke pattern.
        LatLng center = null;
        double radius = 0.0d;
        float strokeWidth = 0.0f;
        int strokeColor = 0;
        int fillColor = 0;
        float zIndex = 0.0f;
        boolean visible = false;
        boolean clickable = false;
        ArrayList strokePattern = null;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readInt = parcel.readInt();
            switch (65535 & readInt) {
                case 2:
                    center = ParcelReader.readParcelable(parcel, readInt, LatLng.CREATOR);
                    break;
                case 3:
                    radius = ParcelReader.readDouble(parcel, readInt);
                    break;
                case 4:
                    strokeWidth = ParcelReader.readFloat(parcel, readInt);
                    break;
                case 5:
                    strokeColor = ParcelReader.readInt(parcel, readInt);
                    break;
                case 6:
                    fillColor = ParcelReader.readInt(parcel, readInt);
                    break;
                case 7:
                    zIndex = ParcelReader.readFloat(parcel, readInt);
                    break;
                case 8:
                    visible = ParcelReader.readBoolean(parcel, readInt);
                    break;
                case 9:
                    clickable = ParcelReader.readBoolean(parcel, readInt);
                    break;
                case 10:
                    // The stroke pattern is a list of PatternItem decoded with
                    // PatternItem.CREATOR. It stays null when field 10 is absent.
                    strokePattern = ParcelReader.readTypedList(parcel, readInt, PatternItem.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        ParcelReader.finishHeader(parcel, validateObjectHeader);
        return new CircleOptions(center, radius, strokeWidth, strokeColor, fillColor, zIndex, visible, clickable, strokePattern);
    }

    @Override
    public final Object[] newArray(int i) {
        return new CircleOptions[i];
    }
}
