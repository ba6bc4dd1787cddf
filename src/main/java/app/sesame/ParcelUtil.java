/*
 * Moves binder call arguments in and out of a parcel: booleans as ints, parcelables behind a
 * presence marker, and interfaces as binders.
 */
package app.sesame;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes and reads binder call arguments: a parcelable goes behind a 1 (present) or 0 (null)
 * marker, an interface as its binder.
 */
public final class ParcelUtil {
    private ParcelUtil() {
    }

    public static boolean readBoolean(Parcel parcel) {
        return parcel.readInt() != 0;
    }

    public static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    public static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        // Reads must mirror writeParcelable: a 0 marker means null and nothing follows, and any
        // other value means the object's fields come next.
        if (parcel.readInt() == 0) {
            return null;
        }
        return creator.createFromParcel(parcel);
    }

    public static void writeParcelable(Parcel parcel, Parcelable parcelable) {
        if (parcelable == null) {
            parcel.writeInt(0);
            return;
        }
        parcel.writeInt(1);
        parcelable.writeToParcel(parcel, 0);
    }

    public static void writeStrongInterface(Parcel parcel, IInterface iInterface) {
        // A null interface writes a null binder, so the reading side gets null back.
        parcel.writeStrongBinder(iInterface == null ? null : iInterface.asBinder());
    }
}
