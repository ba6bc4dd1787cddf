/*
 * Rebuilds a GoogleSignInOptions from a parcel written as a run of tagged fields.
 * ParcelReader.readHeader gives the end position. Each loop step reads one field header, whose low
 * 16 bits pick the field and its reader, and finishHeader is called with that position before all
 * nine values reach the constructor.
 */
package app.sesame;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public final class GoogleSignInOptionsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int position = ParcelReader.readHeader(in);
        int version = 0;
        ArrayList<Scope> scopes = null;
        Account account = null;
        boolean isIdTokenRequested = false;
        boolean isServerAuthCodeRequested = false;
        boolean isForceCodeForRefreshToken = false;
        String serverClientId = null;
        String accountName = null;
        ArrayList<SignInExtension> extensionProviders = null;

        // Fields may come in any order; a missing field keeps its default of 0, null or false, and
        // a repeated one overwrites the earlier value.
        while (in.dataPosition() < position) {
            int header = in.readInt();
            // The mask keeps the field id, e.g. 0x00100007 & 0xFFFF = 7 selects serverClientId.
            switch (header & 65535) {
                case 1:
                    version = ParcelReader.readInt(in, header);
                    break;
                case 2:
                    scopes = ParcelReader.readTypedList(in, header, Scope.CREATOR);
                    break;
                case 3:
                    account = ParcelReader.readParcelable(in, header, Account.CREATOR);
                    break;
                case 4:
                    isIdTokenRequested = ParcelReader.readBoolean(in, header);
                    break;
                case 5:
                    isServerAuthCodeRequested = ParcelReader.readBoolean(in, header);
                    break;
                case 6:
                    isForceCodeForRefreshToken = ParcelReader.readBoolean(in, header);
                    break;
                case 7:
                    serverClientId = ParcelReader.readString(in, header);
                    break;
                case 8:
                    accountName = ParcelReader.readString(in, header);
                    break;
                case 9:
                    extensionProviders = ParcelReader.readTypedList(in, header, SignInExtension.CREATOR);
                    break;
                default:
                    // Unknown ids are skipped, so parcels that carry extra fields still load.
                    ParcelReader.skipUnknownField(in, header);
                    break;
            }
        }

        ParcelReader.finishHeader(in, position);
        return new GoogleSignInOptions(version, scopes, account, isIdTokenRequested, isServerAuthCodeRequested, isForceCodeForRefreshToken, serverClientId, accountName, extensionProviders);
    }

    @Override
    public final Object[] newArray(int size) {
        return new GoogleSignInOptions[size];
    }
}
