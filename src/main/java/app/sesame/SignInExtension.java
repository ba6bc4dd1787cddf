/*
 * A parcelable of version, type and bundle in a tagged layout: writeToParcel frames them in an
 * object header, and CREATOR reads the tagged fields back in any order.
 */
package app.sesame;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Options of one sign-in extension: its type and settings, written as fields 1 to 3.
 */
public final class SignInExtension extends ParcelableBase {
    public static final Parcelable.Creator<SignInExtension> CREATOR = new Parcelable.Creator<SignInExtension>() {
        @Override
        public SignInExtension createFromParcel(Parcel parcel) {
            // end is the parcel position where this object's fields stop, and bounds the read
            // loop.
            int end = ParcelReader.readHeader(parcel);
            // Fields missing from the parcel keep these defaults: version and type 0, bundle null.
            int version = 0;
            int type = 0;
            Bundle bundle = null;
            while (parcel.dataPosition() < end) {
                int header = parcel.readInt();
                // Only the low 16 bits of a field header select the field; the whole header goes
                // to the reader.
                switch (header & 0xFFFF) {
                    case 1:
                        version = ParcelReader.readInt(parcel, header);
                        break;
                    case 2:
                        type = ParcelReader.readInt(parcel, header);
                        break;
                    case 3:
                        bundle = ParcelReader.readBundle(parcel, header);
                        break;
                    default:
                        // Unknown ids are skipped, so a parcel carrying extra fields still reads.
                        ParcelReader.skipUnknownField(parcel, header);
                        break;
                }
            }
            ParcelReader.finishHeader(parcel, end);
            return new SignInExtension(version, type, bundle);
        }

        @Override
        public SignInExtension[] newArray(int size) {
            return new SignInExtension[size];
        }
    };

    private final int version;
    private final int type;
    private final Bundle bundle;

    SignInExtension(int version, int type, Bundle bundle) {
        this.version = version;
        this.type = type;
        this.bundle = bundle;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The handle returned here is what finishObjectHeader needs to close the object, so the
        // fields go between the two calls.
        int header = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, this.version);
        ParcelWriter.writeInt(parcel, 2, this.type);
        ParcelWriter.writeBundle(parcel, 3, this.bundle);
        ParcelWriter.finishObjectHeader(parcel, header);
    }
}
