package app.sesame;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

/**
 * The intent that opens the place search screen; its result comes back to onActivityResult.
 */
final class AutocompleteIntent {
    private AutocompleteIntent() {
    }

    static final class Builder {
        /** The search screen drawn over the current one. */
        private static final int MODE_OVERLAY = 2;
        /** Searches started from the search widget. */
        private static final int ORIGIN_WIDGET = 1;

        private final Intent intent = new Intent("com.google.android.gms.location.places.ui.AUTOCOMPLETE");

        Builder() {
            this.intent.putExtra("gmscore_client_jar_version", PlayServicesUtilCore.GOOGLE_PLAY_SERVICES_VERSION_CODE);
            this.intent.putExtra("mode", MODE_OVERLAY);
        }

        /** No filter: places of every type. */
        Builder withDefaultFilter() {
            this.intent.removeExtra("filter");
            return this;
        }

        /** No bounds: results are not biased to an area. */
        Builder withDefaultBounds() {
            this.intent.removeExtra("bounds");
            return this;
        }

        Builder setQuery(String query) {
            if (query != null) {
                this.intent.putExtra("initial_query", query);
            } else {
                this.intent.removeExtra("initial_query");
            }
            return this;
        }

        Builder withDefaultOrigin() {
            this.intent.putExtra("origin", ORIGIN_WIDGET);
            return this;
        }

        /** No Play services run here, so the intent is given to whichever screen handles its action. */
        Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(this.intent);
        }
    }
}
