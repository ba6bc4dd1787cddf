package app.sesame;

import android.media.MediaMetadata;
import android.os.Parcel;

/**
 * Writes a {@link MediaMetadata} that is passed as a plain object into a parcel.
  */
public class MediaMetadataParcels {
    MediaMetadataParcels() {
    }

    public static void writeMetadata(Object meta, Parcel dest, int flags) {
        ((MediaMetadata) meta).writeToParcel(dest, flags);
    }
}
