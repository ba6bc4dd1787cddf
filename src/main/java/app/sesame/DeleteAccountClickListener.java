/*
 * Starts account deletion from the delete button. With no network, it only shows a dialog and
 * returns. Otherwise it shows the fragment's loading indicator, if the view exists, and asks
 * AppState.Holder to delete the account. The fragment hides the indicator when the result for
 * request 1573 arrives and routes success or failure there.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.content.Context;
import android.view.View;


final class DeleteAccountClickListener implements View.OnClickListener {

    private AccountSettingFragment fragment;

    DeleteAccountClickListener(AccountSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (!NetUtilities.isNetworkAvailable(fragment.getActivity())) {
            Context context = fragment.getActivity();
            DialogFactory.show(context,
                    context.getString(R.string.no_network_title),
                    context.getString(R.string.no_network_message),
                    context.getString(R.string.text_continue), null, null);

            return;
        }

        String message = fragment.getString(R.string.progress_text_linking_logins);

        if (fragment.loadingView != null) {
            fragment.loadingView.setMessage(message);
            ContentView indicator = fragment.loadingView;
            indicator.post(indicator.showRunnable);
        }

        AppState.Holder.requestAccountDelete();
    }

}
