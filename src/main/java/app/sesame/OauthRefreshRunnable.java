/*
 * Wraps updateOauthViews as a Runnable so the fragment can hand it to runOnUiThread.
 */
package app.sesame;

final class OauthRefreshRunnable implements Runnable {

    private AccountSettingFragment fragment;

    OauthRefreshRunnable(AccountSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.updateOauthViews();
    }

}
