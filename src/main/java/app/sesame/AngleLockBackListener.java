/*
 * Back button of AngleLockFragment; it routes through the activity's onBackPressed, so the
 * landing-screen redirection there also applies.
 */
package app.sesame;

import android.view.View;

final class AngleLockBackListener implements View.OnClickListener
{
    private AngleLockFragment fragment;
    
    AngleLockBackListener(final AngleLockFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onClick(final View view) {
        this.fragment.getActivity().onBackPressed();
    }
}
