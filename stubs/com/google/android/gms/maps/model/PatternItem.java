// Stand-in for Google Play services' com.google.android.gms.maps.model.PatternItem (not served on Maven
// Central): one dash, gap or dot of a stroke pattern.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PatternItem implements Parcelable {
    public static final Parcelable.Creator<PatternItem> CREATOR = new Parcelable.Creator<PatternItem>() {
        @Override
        public PatternItem createFromParcel(Parcel in) {
            int type = in.readInt();
            Float length = in.readInt() != 0 ? in.readFloat() : null;
            return new PatternItem(type, length);
        }

        @Override
        public PatternItem[] newArray(int size) {
            return new PatternItem[size];
        }
    };

    private final int type;
    private final Float length;

    public PatternItem(int type, Float length) {
        // Type 1 (dot) has no length; dash (0) and gap (2) need a non-negative one.
        boolean valid = type == 1 || (length != null && length >= 0.0f);
        if (!valid) {
            throw new IllegalArgumentException("Invalid PatternItem: type=" + type + " length=" + length);
        }
        this.type = type;
        this.length = length;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.type);
        out.writeInt(this.length != null ? 1 : 0);
        if (this.length != null) {
            out.writeFloat(this.length);
        }
    }
}
