/*
 * Signs the user out from the logout button. It logs the tap, sends a sign-out analytics event,
 * logs out through AppState.Holder, then finishes the host activity and starts the launching
 * screen from it.
 */
package app.sesame;

import android.view.View;


import co.elvotor.sesame.home.LaunchingActivity;

final class LogoutClickListener implements View.OnClickListener {

    private AccountSettingFragment fragment;

    LogoutClickListener(AccountSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Logger.d("AccountSettingFragment", "onClick: logout btn");

        AnalyticsManager.getInstance().sendSignOutEvent();

        AppState.Holder.logout();
        fragment.getActivity().finish();
        LaunchingActivity.start(fragment.getActivity());
    }

}
