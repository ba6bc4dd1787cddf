/*
 * Callback for the autocomplete fragment that reports a chosen place or an error status.
 */
package app.sesame;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.internal.PlaceEntity;

public interface PlaceSelectionListener {
    void onPlaceSelected(PlaceEntity place);

    void onError(Status status);
}
