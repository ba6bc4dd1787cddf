package app.sesame;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads objects that an intent carries as the marshalled bytes of their parcel.
 */
final class IntentExtras {
    private IntentExtras() {
    }

    /** Null when the intent has no such extra. */
    static <T> T getParcelableExtra(Intent intent, String name, Parcelable.Creator<T> creator) {
        byte[] bytes = intent.getByteArrayExtra(name);
        if (bytes == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
