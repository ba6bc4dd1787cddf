/*
 * Click handler that starts the place autocomplete activity with the box's current text as the
 * query. It shows an error dialog when the needed services are missing or need repair.
 */
package app.sesame;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

final class SearchClickListener implements View.OnClickListener {
    private PlaceAutocompleteFragment fragment;

    SearchClickListener(PlaceAutocompleteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Clicks are ignored while a launch is pending, which stops duplicate activities.
        if(!this.fragment.launching) {
            // -1 means no error, and either catch replaces it with the error code.
            int res = -1;

            try {
                Intent intent = (new AutocompleteIntent.Builder()).withDefaultFilter().withDefaultBounds().setQuery(this.fragment.searchInput.getText().toString()).withDefaultOrigin().build(this.fragment.getActivity());
                // Set only after build succeeds, so a failed build leaves searching enabled.
                this.fragment.launching = true;
                this.fragment.startActivityForResult(intent, 30421);
            } catch (GooglePlayServicesRepairableException e) {
                res = e.getConnectionStatusCode();
                Log.e("Places", "Could not open autocomplete activity", e);
            } catch (GooglePlayServicesNotAvailableException e) {
                res = e.errorCode;
                Log.e("Places", "Could not open autocomplete activity", e);
            }

            if(res != -1) {
                ErrorDialogs.showErrorDialog(this.fragment.getActivity(), res, 30422, null);
            }
        }

    }
}
