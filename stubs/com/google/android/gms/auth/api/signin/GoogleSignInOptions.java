// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions (not
// served on Maven Central): what a Google sign-in asks for.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Records the scopes and id-token request of a Google sign-in; Builder gathers them and build
 * fixes them at version 3.
 */
public final class GoogleSignInOptions implements Parcelable, Api.ApiOptions {
    static final Scope SCOPE_PROFILE = new Scope("profile");
    static final Scope SCOPE_EMAIL = new Scope("email");
    static final Scope SCOPE_OPENID = new Scope("openid");

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestId().requestProfile().build();

    public static final Parcelable.Creator<GoogleSignInOptions> CREATOR = new Parcelable.Creator<GoogleSignInOptions>() {
        @Override
        public GoogleSignInOptions createFromParcel(Parcel in) {
            int version = in.readInt();
            ArrayList<Scope> scopes = in.createTypedArrayList(Scope.CREATOR);
            Account account = in.readInt() != 0 ? Account.CREATOR.createFromParcel(in) : null;
            boolean idTokenRequested = in.readInt() != 0;
            boolean serverAuthCodeRequested = in.readInt() != 0;
            boolean forceCodeForRefreshToken = in.readInt() != 0;
            String serverClientId = in.readString();
            String hostedDomain = in.readString();
            return new GoogleSignInOptions(version, scopes, account, idTokenRequested, serverAuthCodeRequested,
                    forceCodeForRefreshToken, serverClientId, hostedDomain, null);
        }

        @Override
        public GoogleSignInOptions[] newArray(int size) {
            return new GoogleSignInOptions[size];
        }
    };

    private final int version;
    private final ArrayList<Scope> scopes;
    private final Account account;
    private final boolean idTokenRequested;
    private final boolean serverAuthCodeRequested;
    private final boolean forceCodeForRefreshToken;
    private final String serverClientId;
    private final String hostedDomain;
    private final ArrayList<?> extensions;

    public GoogleSignInOptions(int version, ArrayList<Scope> scopes, Account account, boolean idTokenRequested,
            boolean serverAuthCodeRequested, boolean forceCodeForRefreshToken, String serverClientId,
            String hostedDomain, ArrayList<?> extensions) {
        this.version = version;
        this.scopes = scopes != null ? scopes : new ArrayList<Scope>();
        this.account = account;
        this.idTokenRequested = idTokenRequested;
        this.serverAuthCodeRequested = serverAuthCodeRequested;
        this.forceCodeForRefreshToken = forceCodeForRefreshToken;
        this.serverClientId = serverClientId;
        this.hostedDomain = hostedDomain;
        this.extensions = extensions;
    }

    public String getServerClientId() {
        return this.serverClientId;
    }

    public final ArrayList<Scope> getScopes() {
        return new ArrayList<Scope>(this.scopes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes plain fields in order rather than the SafeParcelable layout of Play services' class,
     * and leaves out extensions, so a parcelled copy comes back with null extensions.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.version);
        out.writeTypedList(this.scopes);
        out.writeInt(this.account != null ? 1 : 0);
        if (this.account != null) {
            this.account.writeToParcel(out, flags);
        }
        out.writeInt(this.idTokenRequested ? 1 : 0);
        out.writeInt(this.serverAuthCodeRequested ? 1 : 0);
        out.writeInt(this.forceCodeForRefreshToken ? 1 : 0);
        out.writeString(this.serverClientId);
        out.writeString(this.hostedDomain);
    }

    public static final class Builder {
        private final Set<Scope> scopes = new LinkedHashSet<>();
        private Account account;
        private boolean idTokenRequested;
        private boolean serverAuthCodeRequested;
        private boolean forceCodeForRefreshToken;
        private String serverClientId;
        private String hostedDomain;

        /**
         * Package-private here, as is requestId, while both are public in Play services; code
         * outside this package starts from DEFAULT_SIGN_IN or an existing options object.
         */
        Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            this.scopes.addAll(options.scopes);
            this.account = options.account;
            this.idTokenRequested = options.idTokenRequested;
            this.serverAuthCodeRequested = options.serverAuthCodeRequested;
            this.forceCodeForRefreshToken = options.forceCodeForRefreshToken;
            this.serverClientId = options.serverClientId;
            this.hostedDomain = options.hostedDomain;
        }

        Builder requestId() {
            this.scopes.add(SCOPE_OPENID);
            return this;
        }

        public Builder requestEmail() {
            this.scopes.add(SCOPE_EMAIL);
            return this;
        }

        public Builder requestProfile() {
            this.scopes.add(SCOPE_PROFILE);
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            if (this.serverClientId != null && !this.serverClientId.equals(serverClientId)) {
                throw new IllegalArgumentException("two different server client ids provided");
            }
            this.idTokenRequested = true;
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(3, new ArrayList<Scope>(this.scopes), this.account, this.idTokenRequested,
                    this.serverAuthCodeRequested, this.forceCodeForRefreshToken, this.serverClientId,
                    this.hostedDomain, null);
        }
    }
}
