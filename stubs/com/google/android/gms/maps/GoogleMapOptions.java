// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMapOptions (not served on Maven
// Central): the options a map view is created with. Flags are bytes, -1 meaning not set.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class GoogleMapOptions implements Parcelable {
    private static final String NAMESPACE = "http://schemas.android.com/apk/res-auto";

    public static final Parcelable.Creator<GoogleMapOptions> CREATOR = new Parcelable.Creator<GoogleMapOptions>() {
        @Override
        public GoogleMapOptions createFromParcel(Parcel in) {
            byte zOrderOnTop = in.readByte();
            byte useViewLifecycle = in.readByte();
            int mapType = in.readInt();
            CameraPosition camera = in.readInt() != 0 ? CameraPosition.CREATOR.createFromParcel(in) : null;
            byte[] flags = new byte[9];
            in.readByteArray(flags);
            Float minZoom = in.readInt() != 0 ? in.readFloat() : null;
            Float maxZoom = in.readInt() != 0 ? in.readFloat() : null;
            LatLngBounds bounds = in.readInt() != 0 ? LatLngBounds.CREATOR.createFromParcel(in) : null;
            return new GoogleMapOptions(zOrderOnTop, useViewLifecycle, mapType, camera, flags[0], flags[1], flags[2],
                    flags[3], flags[4], flags[5], flags[6], flags[7], flags[8], minZoom, maxZoom, bounds);
        }

        @Override
        public GoogleMapOptions[] newArray(int size) {
            return new GoogleMapOptions[size];
        }
    };

    private byte zOrderOnTop = -1;
    private byte useViewLifecycle = -1;
    private int mapType = -1;
    private CameraPosition camera;
    private byte zoomControlsEnabled = -1;
    private byte compassEnabled = -1;
    private byte scrollGesturesEnabled = -1;
    private byte zoomGesturesEnabled = -1;
    private byte tiltGesturesEnabled = -1;
    private byte rotateGesturesEnabled = -1;
    private byte liteMode = -1;
    private byte mapToolbarEnabled = -1;
    private byte ambientEnabled = -1;
    private Float minZoomPreference;
    private Float maxZoomPreference;
    private LatLngBounds latLngBoundsForCameraTarget;

    public GoogleMapOptions() {
    }

    public GoogleMapOptions(byte zOrderOnTop, byte useViewLifecycle, int mapType, CameraPosition camera,
            byte zoomControlsEnabled, byte compassEnabled, byte scrollGesturesEnabled, byte zoomGesturesEnabled,
            byte tiltGesturesEnabled, byte rotateGesturesEnabled, byte liteMode, byte mapToolbarEnabled,
            byte ambientEnabled, Float minZoomPreference, Float maxZoomPreference, LatLngBounds latLngBounds) {
        this.zOrderOnTop = zOrderOnTop;
        this.useViewLifecycle = useViewLifecycle;
        this.mapType = mapType;
        this.camera = camera;
        this.zoomControlsEnabled = zoomControlsEnabled;
        this.compassEnabled = compassEnabled;
        this.scrollGesturesEnabled = scrollGesturesEnabled;
        this.zoomGesturesEnabled = zoomGesturesEnabled;
        this.tiltGesturesEnabled = tiltGesturesEnabled;
        this.rotateGesturesEnabled = rotateGesturesEnabled;
        this.liteMode = liteMode;
        this.mapToolbarEnabled = mapToolbarEnabled;
        this.ambientEnabled = ambientEnabled;
        this.minZoomPreference = minZoomPreference;
        this.maxZoomPreference = maxZoomPreference;
        this.latLngBoundsForCameraTarget = latLngBounds;
    }

    private static byte flag(AttributeSet attrs, String name) {
        if (attrs.getAttributeValue(NAMESPACE, name) == null) {
            return -1;
        }
        return (byte) (attrs.getAttributeBooleanValue(NAMESPACE, name, false) ? 1 : 0);
    }

    private static Float number(AttributeSet attrs, String name) {
        // Attributes are read as raw text in the res-auto namespace, not through the
        // styled-attribute lookup of the public class; text that is not a number makes
        // Float.valueOf throw NumberFormatException.
        String value = attrs.getAttributeValue(NAMESPACE, name);
        return value != null ? Float.valueOf(value) : null;
    }

    /** Reads the map attributes of a layout element; null when the element has none. */
    public static GoogleMapOptions createFromAttributes(Context context, AttributeSet attrs) {
        if (context == null || attrs == null) {
            return null;
        }
        GoogleMapOptions options = new GoogleMapOptions();
        options.mapType = attrs.getAttributeIntValue(NAMESPACE, "mapType", -1);
        options.zOrderOnTop = flag(attrs, "zOrderOnTop");
        options.useViewLifecycle = flag(attrs, "useViewLifecycle");
        options.zoomControlsEnabled = flag(attrs, "uiZoomControls");
        options.compassEnabled = flag(attrs, "uiCompass");
        options.scrollGesturesEnabled = flag(attrs, "uiScrollGestures");
        options.zoomGesturesEnabled = flag(attrs, "uiZoomGestures");
        options.tiltGesturesEnabled = flag(attrs, "uiTiltGestures");
        options.rotateGesturesEnabled = flag(attrs, "uiRotateGestures");
        options.liteMode = flag(attrs, "liteMode");
        options.mapToolbarEnabled = flag(attrs, "uiMapToolbar");
        options.ambientEnabled = flag(attrs, "ambientEnabled");
        options.minZoomPreference = number(attrs, "cameraMinZoomPreference");
        options.maxZoomPreference = number(attrs, "cameraMaxZoomPreference");
        Float latitude = number(attrs, "cameraTargetLat");
        Float longitude = number(attrs, "cameraTargetLng");
        if (latitude != null && longitude != null) {
            Float zoom = number(attrs, "cameraZoom");
            Float tilt = number(attrs, "cameraTilt");
            Float bearing = number(attrs, "cameraBearing");
            options.camera = new CameraPosition(new LatLng(latitude, longitude), zoom != null ? zoom : 0.0f,
                    tilt != null ? tilt : 0.0f, bearing != null ? bearing : 0.0f);
        }
        return options;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeByte(this.zOrderOnTop);
        out.writeByte(this.useViewLifecycle);
        out.writeInt(this.mapType);
        out.writeInt(this.camera != null ? 1 : 0);
        if (this.camera != null) {
            this.camera.writeToParcel(out, flags);
        }
        // The nine flags go out as one byte array, which the creator above reads back in this
        // order; the public class writes each flag as its own tagged SafeParcelable field, so
        // these parcels differ from its parcels.
        out.writeByteArray(new byte[] {this.zoomControlsEnabled, this.compassEnabled, this.scrollGesturesEnabled,
                this.zoomGesturesEnabled, this.tiltGesturesEnabled, this.rotateGesturesEnabled, this.liteMode,
                this.mapToolbarEnabled, this.ambientEnabled});
        out.writeInt(this.minZoomPreference != null ? 1 : 0);
        if (this.minZoomPreference != null) {
            out.writeFloat(this.minZoomPreference);
        }
        out.writeInt(this.maxZoomPreference != null ? 1 : 0);
        if (this.maxZoomPreference != null) {
            out.writeFloat(this.maxZoomPreference);
        }
        out.writeInt(this.latLngBoundsForCameraTarget != null ? 1 : 0);
        if (this.latLngBoundsForCameraTarget != null) {
            this.latLngBoundsForCameraTarget.writeToParcel(out, flags);
        }
    }
}
