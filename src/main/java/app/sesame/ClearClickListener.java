/*
 * Click handler for the clear button. It empties the fragment's search text, and setText then
 * hides the clear button.
 */
package app.sesame;

import android.view.View;

final class ClearClickListener implements View.OnClickListener {
    private PlaceAutocompleteFragment fragment;

    ClearClickListener(PlaceAutocompleteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.setText("");
    }
}
