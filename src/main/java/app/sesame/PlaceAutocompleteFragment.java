/*
 * Shows a search box with search and clear buttons and runs place autocomplete. A click on the
 * search button or the box starts the autocomplete activity, and onActivityResult reports the
 * chosen place or an error to the listener and shows the place name in the box. The launching
 * flag, shared with SearchClickListener, blocks a second launch until a result comes back. The
 * clear button is shown only while the box has text.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.internal.PlaceEntity;

public class PlaceAutocompleteFragment extends Fragment {
    private View clearButton;
    private View searchButton;
    public PlaceSelectionListener listener;
    /**
     * Set by SearchClickListener just before launching and cleared on any result.
     */
    boolean launching;
    EditText searchInput;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cleared for every request code so the search can be started again.
        this.launching = false;
        // Must equal the request code SearchClickListener passes to startActivityForResult.
        if(requestCode == 30421) {
            // -1 is Activity.RESULT_OK.
            if(resultCode == -1) {
                PlaceEntity event = PlaceIntents.getPlace(this.getActivity(), intent);
                if(this.listener != null) {
                    // The listener hears of the place before the box shows its name.
                    this.listener.onPlaceSelected(event);
                }

                String label = event.getName().toString();
                this.searchInput.setText(label);
                this.updateClearButton();
            } else if(resultCode == 2) {
                Status status = PlaceIntents.getStatus(this.getActivity(), intent);
                if(this.listener != null) {
                    this.listener.onError(status);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private final void updateClearButton() {
        // An empty string hides the button with GONE, so it takes no space in the layout.
        boolean hasText = !searchInput.getText().toString().isEmpty();
        clearButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
    }

    public final void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    public final void setText(CharSequence text) {
        this.searchInput.setText(text);
        this.updateClearButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.place_autocomplete_fragment, container, false);
        this.searchButton = view.findViewById(R.id.place_autocomplete_search_button);
        this.clearButton = view.findViewById(R.id.place_autocomplete_clear_button);
        this.searchInput = (EditText) view.findViewById(R.id.place_autocomplete_search_input);
        SearchClickListener searchButtonListener = new SearchClickListener(this);
        this.searchButton.setOnClickListener(searchButtonListener);
        // Tapping the input starts the same search as the search button.
        this.searchInput.setOnClickListener(searchButtonListener);
        this.clearButton.setOnClickListener(new ClearClickListener(this));
        this.updateClearButton();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The view references are released with the view and set again by onCreateView.
        this.searchButton = null;
        this.clearButton = null;
        this.searchInput = null;
        super.onDestroyView();
    }
}
