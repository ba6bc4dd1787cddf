// Stand-in for Google Play services' com.google.android.gms.common.api.Scope (not served on Maven Central):
// an OAuth scope URI.
package com.google.android.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds one scope URI compared by value; unlike Play services it accepts null or empty URIs and
 * parcels only the string.
 */
public final class Scope implements Parcelable {
    public static final Parcelable.Creator<Scope> CREATOR = new Parcelable.Creator<Scope>() {
        @Override
        public Scope createFromParcel(Parcel in) {
            return new Scope(in.readString());
        }

        @Override
        public Scope[] newArray(int size) {
            return new Scope[size];
        }
    };

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public final String getScopeUri() {
        return this.scopeUri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && this.scopeUri.equals(((Scope) o).scopeUri);
    }

    @Override
    public int hashCode() {
        return this.scopeUri.hashCode();
    }

    @Override
    public String toString() {
        return this.scopeUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.scopeUri);
    }
}
