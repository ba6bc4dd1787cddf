/*
 * Reads autocomplete results out of an intent: the chosen place from the selected_place extra and
 * the error Status from the status extra, after requiring a non-null intent and context.
 */
package app.sesame;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.internal.PlaceEntity;

class PlaceIntents {
    public static PlaceEntity getPlace(Context context, Intent intent) {
        Preconditions.checkNotNull(intent, "intent must not be null");
        Preconditions.checkNotNull(context, "context must not be null");
        return IntentExtras.getParcelableExtra(intent, "selected_place", PlaceEntity.CREATOR);
    }

    public static Status getStatus(Context context, Intent intent) {
        Preconditions.checkNotNull(intent, "intent must not be null");
        Preconditions.checkNotNull(context, "context must not be null");
        return IntentExtras.getParcelableExtra(intent, "status", Status.CREATOR);
    }
}
