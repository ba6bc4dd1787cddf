package app.sesame;

import android.view.View;

/**
 * An overlay that views can be added to and removed from.
 */
interface ViewOverlayHost {
    void add(View view);

    void remove(View view);
}
