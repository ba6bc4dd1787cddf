/*
 * Handles a tap on the account row. With a network, it opens the change-password screen when the
 * stored loginsProviderName equals CredentialsHolder.userPoolProvider, and otherwise the
 * forgot-password screen for the current user id. Without a network it shows a no-network dialog
 * that has only a continue button.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.content.Context;
import android.view.View;


final class AccountLinkClickListener implements View.OnClickListener {

    private AccountSettingFragment fragment;

    AccountLinkClickListener(AccountSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (NetUtilities.isNetworkAvailable(fragment.getActivity())) {
            String loginsProviderName = MemberPreference.getInstance().getString(
                    "loginsProviderName", "");

            // A missing loginsProviderName preference reads as an empty string, so an unset value
            // takes the forgot-password branch.
            if (loginsProviderName.equals(CredentialsHolder.userPoolProvider)) {
                // open change password.
                ChangePasswordActivity.start(fragment.getActivity());
            } else {
                ForgotPasswordActivity.show(fragment.getActivity(), AppState.Holder.getCurrentUserId());
            }
        } else {
            Context context = fragment.getActivity();
            DialogFactory.show(context,
                    context.getString(R.string.no_network_title),
                    context.getString(R.string.no_network_message),
                    context.getString(R.string.text_continue), null, null);
        }
    }

}
