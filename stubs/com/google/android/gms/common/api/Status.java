// Stand-in for Google Play services' com.google.android.gms.common.api.Status (not served on Maven Central):
// a status code with an optional message and resolution intent.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels as a bare sequence of version, code, message and an optional intent, whereas the public
 * class writes SafeParcelable's tagged-field layout, so the two kinds of parcel don't match.
 */
public final class Status implements Result, Parcelable {
    public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel in) {
            int versionCode = in.readInt();
            int statusCode = in.readInt();
            String statusMessage = in.readString();
            PendingIntent pendingIntent = in.readInt() != 0 ? PendingIntent.CREATOR.createFromParcel(in) : null;
            return new Status(versionCode, statusCode, statusMessage, pendingIntent);
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };

    private final int versionCode;
    private final int statusCode;
    private final String statusMessage;
    private final PendingIntent pendingIntent;

    public Status(int versionCode, int statusCode, String statusMessage, PendingIntent pendingIntent) {
        this.versionCode = versionCode;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.pendingIntent = pendingIntent;
    }

    public Status(int statusCode, String statusMessage) {
        this(1, statusCode, statusMessage, null);
    }

    public boolean hasResolution() {
        return this.pendingIntent != null;
    }

    public boolean isSuccess() {
        return this.statusCode <= 0;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.versionCode);
        out.writeInt(this.statusCode);
        out.writeString(this.statusMessage);
        out.writeInt(this.pendingIntent != null ? 1 : 0);
        if (this.pendingIntent != null) {
            this.pendingIntent.writeToParcel(out, flags);
        }
    }
}
