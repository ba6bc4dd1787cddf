/*
 * Rebuilds a GoogleSignInAccount from a Parcel laid out as a header followed by tagged fields, and
 * makes arrays of that type. createFromParcel reads the header to learn where this object's data
 * ends, then reads each field's header int and dispatches on its id, letting ParcelReader read the
 * value with that int. Fields may arrive in any order, and absent ones keep their defaults.
 * newArray returns a GoogleSignInAccount array of the requested length.
 */
package app.sesame;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public final class SignInAccountCreator2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // End position of this object's data; fields are read until the parcel position reaches
        // it.
        int end = ParcelReader.readHeader(parcel);
        // Defaults for fields absent from the parcel: 0 for numbers and null for references.
        int versionCode = 0;
        String id = null;
        String idTokenString = null;
        String email = null;
        String displayName = null;
        Uri photoUrl = null;
        String serverAuthCode = null;
        long expirationTime = 0;
        String obfuscatedIdentifier = null;
        ArrayList<Scope> grantedScopes = null;
        String displayOrigin = null;
        String privacyPolicyUrl = null;
        while (parcel.dataPosition() < end) {
            // The whole header int is handed to the reader along with the parcel, while only its
            // low half selects the field.
            int inner = parcel.readInt();
            // Keeping the low 16 bits gives the field id; for example, a header whose low half is
            // 6 has the photo Uri read through Uri.CREATOR.
            switch (65535 & inner) {
                case 1:
                    versionCode = ParcelReader.readInt(parcel, inner);
                    break;
                case 2:
                    id = ParcelReader.readString(parcel, inner);
                    break;
                case 3:
                    idTokenString = ParcelReader.readString(parcel, inner);
                    break;
                case 4:
                    email = ParcelReader.readString(parcel, inner);
                    break;
                case 5:
                    displayName = ParcelReader.readString(parcel, inner);
                    break;
                case 6:
                    photoUrl = ParcelReader.readParcelable(parcel, inner, Uri.CREATOR);
                    break;
                case 7:
                    serverAuthCode = ParcelReader.readString(parcel, inner);
                    break;
                case 8:
                    expirationTime = ParcelReader.readLong(parcel, inner);
                    break;
                case 9:
                    obfuscatedIdentifier = ParcelReader.readString(parcel, inner);
                    break;
                case 10:
                    grantedScopes = ParcelReader.readTypedList(parcel, inner, Scope.CREATOR);
                    break;
                case 11:
                    displayOrigin = ParcelReader.readString(parcel, inner);
                    break;
                case 12:
                    privacyPolicyUrl = ParcelReader.readString(parcel, inner);
                    break;
                default:
                    // Ids outside 1 to 12 go to skipUnknownField instead of being stored, and a
                    // repeated known id overwrites the earlier value.
                    ParcelReader.skipUnknownField(parcel, inner);
                    break;
            }
        }
        // Called with the end position from readHeader once the loop has reached it.
        ParcelReader.finishHeader(parcel, end);
        // Constructor arguments follow the field ids 1 to 12 in order.
        return new GoogleSignInAccount(versionCode, id, idTokenString, email, displayName, photoUrl,
                serverAuthCode, expirationTime, obfuscatedIdentifier, grantedScopes, displayOrigin, privacyPolicyUrl);
    }

    @Override
    public final Object[] newArray(int i) {
        return new GoogleSignInAccount[i];
    }
}
