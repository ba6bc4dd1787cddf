package app.sesame;

import com.google.android.gms.common.api.Status;

/**
 * Receives the outcome of one autocomplete search.
 */
public interface PlaceSelectionListener {
    void onPlaceSelected(PlaceSelectedEvent place);

    void onError(Status status);
}
