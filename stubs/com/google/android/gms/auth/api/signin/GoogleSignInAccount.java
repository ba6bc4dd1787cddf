// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount (not
// served on Maven Central): the account a Google sign-in returns.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries a signed-in Google account across parcels and to and from the JSON that GoogleSignIn
 * keeps in preferences; unlike Play services' class, it offers only getId and getIdToken as
 * getters.
 */
public final class GoogleSignInAccount implements Parcelable {
    public static final Parcelable.Creator<GoogleSignInAccount> CREATOR = new Parcelable.Creator<GoogleSignInAccount>() {
        @Override
        public GoogleSignInAccount createFromParcel(Parcel in) {
            return new GoogleSignInAccount(in.readInt(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readInt() != 0 ? Uri.CREATOR.createFromParcel(in) : null, in.readString(),
                    in.readLong(), in.readString(), in.createTypedArrayList(Scope.CREATOR), in.readString(),
                    in.readString());
        }

        @Override
        public GoogleSignInAccount[] newArray(int size) {
            return new GoogleSignInAccount[size];
        }
    };

    private final int versionCode;
    private final String id;
    private final String idToken;
    private final String email;
    private final String displayName;
    private final Uri photoUrl;
    private final String serverAuthCode;
    private final long expirationTimeSecs;
    private final String obfuscatedIdentifier;
    private final List<Scope> grantedScopes;
    private final String givenName;
    private final String familyName;

    public GoogleSignInAccount(int versionCode, String id, String idToken, String email, String displayName,
            Uri photoUrl, String serverAuthCode, long expirationTimeSecs, String obfuscatedIdentifier,
            List<Scope> grantedScopes, String givenName, String familyName) {
        this.versionCode = versionCode;
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.serverAuthCode = serverAuthCode;
        this.expirationTimeSecs = expirationTimeSecs;
        this.obfuscatedIdentifier = obfuscatedIdentifier;
        this.grantedScopes = grantedScopes != null ? grantedScopes : new ArrayList<Scope>();
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public String getId() {
        return this.id;
    }

    public String getIdToken() {
        return this.idToken;
    }

    String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", this.id);
            json.put("tokenId", this.idToken);
            json.put("email", this.email);
            json.put("displayName", this.displayName);
            json.put("photoUrl", this.photoUrl != null ? this.photoUrl.toString() : null);
            json.put("serverAuthCode", this.serverAuthCode);
            json.put("expirationTime", this.expirationTimeSecs);
            json.put("obfuscatedIdentifier", this.obfuscatedIdentifier);
            JSONArray scopes = new JSONArray();
            for (Scope scope : this.grantedScopes) {
                scopes.put(scope.getScopeUri());
            }
            json.put("grantedScopes", scopes);
            json.put("givenName", this.givenName);
            json.put("familyName", this.familyName);
            return json.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static GoogleSignInAccount fromJson(String text) {
        try {
            JSONObject json = new JSONObject(text);
            List<Scope> scopes = new ArrayList<Scope>();
            JSONArray array = json.getJSONArray("grantedScopes");
            for (int i = 0; i < array.length(); i++) {
                scopes.add(new Scope(array.getString(i)));
            }
            String photoUrl = json.optString("photoUrl", null);
            return new GoogleSignInAccount(3, json.optString("id", null), json.optString("tokenId", null),
                    json.optString("email", null), json.optString("displayName", null),
                    photoUrl != null ? Uri.parse(photoUrl) : null, json.optString("serverAuthCode", null),
                    json.getLong("expirationTime"), json.getString("obfuscatedIdentifier"), scopes,
                    json.optString("givenName", null), json.optString("familyName", null));
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in plain order with a 0/1 flag ahead of the optional photo URI, not in the
     * SafeParcelable layout Play services uses, so only this class's CREATOR reads it back and any
     * change here must be matched in createFromParcel.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.versionCode);
        out.writeString(this.id);
        out.writeString(this.idToken);
        out.writeString(this.email);
        out.writeString(this.displayName);
        out.writeInt(this.photoUrl != null ? 1 : 0);
        if (this.photoUrl != null) {
            this.photoUrl.writeToParcel(out, flags);
        }
        out.writeString(this.serverAuthCode);
        out.writeLong(this.expirationTimeSecs);
        out.writeString(this.obfuscatedIdentifier);
        out.writeTypedList(this.grantedScopes);
        out.writeString(this.givenName);
        out.writeString(this.familyName);
    }
}
