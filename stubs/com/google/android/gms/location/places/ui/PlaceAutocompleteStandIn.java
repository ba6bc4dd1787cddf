// Stands in for Google Play services' place autocomplete screen (the AUTOCOMPLETE action that the app's
// AutocompleteIntent starts), whose search service can't be had here: it answers a query that names a
// point as "latitude, longitude" with that place, named by the query, as the screen hands back a picked
// place (the "selected_place" extra, parcelled); another query finds nothing.
package com.google.android.gms.location.places.ui;

import android.content.Intent;
import android.os.Parcel;

import com.google.android.gms.location.places.internal.PlaceEntity;
import com.google.android.gms.maps.model.LatLng;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlaceAutocompleteStandIn {
    public static final String ACTION = "com.google.android.gms.location.places.ui.AUTOCOMPLETE";
    private static final Pattern POINT = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");

    private PlaceAutocompleteStandIn() {
    }

    /** The result for the request's query, or null when it names no place. */
    public static Intent answer(Intent request) {
        String query = request.getStringExtra("initial_query");
        Matcher point = POINT.matcher(query == null ? "" : query);
        if (!point.matches()) {
            return null;
        }
        PlaceEntity place = new PlaceEntity(UUID.randomUUID().toString(), query.trim(), query.trim(),
                new LatLng(Double.parseDouble(point.group(1)), Double.parseDouble(point.group(2))));
        Parcel parcel = Parcel.obtain();
        try {
            place.writeToParcel(parcel, 0);
            return new Intent().putExtra("selected_place", parcel.marshall());
        } finally {
            parcel.recycle();
        }
    }
}
