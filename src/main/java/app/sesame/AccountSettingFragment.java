/*
 * Account settings screen. It shows the user's name and id, an auto-unlock switch over the device
 * list, an auto-bluetooth switch, link or unlink rows for two external logins, and logout and
 * delete buttons that use separate listener classes. onCreateView wires the views, fills the
 * device list, registers with the EventBus and then starts the user-data and logins requests.
 * Answers arrive as ProcedureEvent subclasses in onMessageEvent, which switches on event codes and
 * then on request codes or command ids. MemberPreference keys are the shared state: the logins
 * result rewrites the Oauth flags, names and avatars, and updateOauthViews renders the rows from
 * them.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.support.v7.widget.SwitchCompat;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;


import co.elvotor.sesame.model.SesameData;
import co.elvotor.sesame.network.response.Federated;
import co.elvotor.sesame.network.response.FederatedListResponse;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment is itself several listeners. onCheckedChanged serves the auto-unlock switch and
 * onClick(View) the edit icon. run() refreshes the display name. onDismiss serves the
 * background-permission dialog, and onClick(DialogInterface, int) serves the button of the
 * location-off dialog.
 */
public final class AccountSettingFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, Runnable, DialogInterface.OnDismissListener, DialogInterface.OnClickListener {

    private TextView accountTitleView;
    private SwitchCompat autoUnlockSwitch;
    private LinearLayout autoUnlockContainer;
    private LinearLayout sesameListContainer;
    private SesameAdapter sesameAdapter;
    private SwitchCompat autoBluetoothSwitch;

    /**
     * Package-private so DeleteAccountClickListener can show it. It is shown before some requests
     * and hidden by posting hideRunnable when their result events arrive.
     */
    ContentView loadingView;

    private TextView googleStatusView;
    private ImageView googleAvatarView;
    private View googleLoginView;

    private TextView facebookStatusView;
    private ImageView facebookAvatarView;
    private View facebookLoginView;


    public AccountSettingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_accountsettings, container, false);

        accountTitleView = view.findViewById(R.id.txt_account);
        accountTitleView.setText(AppState.Holder.getDisplayName());

        TextView emailView = (TextView) view.findViewById(R.id.txt_email_id);
        emailView.setText(AppState.Holder.getCurrentUserId());

        view.findViewById(R.id.ic_edit).setOnClickListener(this);
        view.findViewById(R.id.layout_account).setOnClickListener(new AccountLinkClickListener(this));

        autoUnlockSwitch = (SwitchCompat) view.findViewById(R.id.account_auto_unlock_switch);
        autoUnlockSwitch.setOnCheckedChangeListener(this);
        autoUnlockContainer = (LinearLayout) view.findViewById(R.id.account_auto_unlock_sub_container);
        sesameListContainer = (LinearLayout) view.findViewById(R.id.account_auto_unlock_list);
        sesameAdapter = new SesameAdapter(sesameListContainer);

        autoBluetoothSwitch = (SwitchCompat) view.findViewById(R.id.account_auto_bluetooth_switch);
        // Defaults to true when the preference has never been written, so the switch starts on for
        // a new member.
        autoBluetoothSwitch.setChecked(MemberPreference.getInstance().getBoolean("auto_bluetooth_enabled", true));
        autoBluetoothSwitch.setOnCheckedChangeListener(new AutoBluetoothListener(this));
        view.findViewById(R.id.account_auto_bluetooth_explain).setVisibility(View.GONE);
        view.findViewById(R.id.account_background_location_permission).setVisibility(View.GONE);

        loadingView = (ContentView) view.findViewById(R.id.loading_indicator);

        view.findViewById(R.id.btn_logout).setOnClickListener(new LogoutClickListener(this));
        view.findViewById(R.id.btn_delete).setOnClickListener(new DeleteAccountClickListener(this));

        facebookStatusView = view.findViewById(R.id.facebook_oauth_status);
        facebookAvatarView = view.findViewById(R.id.facebook_oauth_avatar);
        facebookLoginView = view.findViewById(R.id.facebook_login);
        facebookLoginView.setOnClickListener(new FacebookLoginClickListener());

        googleStatusView = view.findViewById(R.id.google_oauth_status);
        googleAvatarView = view.findViewById(R.id.google_oauth_avatar);
        googleLoginView = view.findViewById(R.id.google_login);
        googleLoginView.setOnClickListener(new GoogleLoginClickListener());

        // Renders the link rows from preferences stored by an earlier logins result, before the
        // fresh result arrives.
        updateOauthViews();

        // sesameListContainer was just assigned, so this fills the list instead of returning
        // early.
        reloadDeviceList();

        // EventBus.register throws if the subscriber is already registered, and onResume registers
        // too, so the check prevents a double registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The bus is registered before these requests start.
        AppState.Holder.requestUserData();

        AppState.Holder.getLogins();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop unregisters; back on screen (after another screen covered it) the results reach it again
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Both fields are nulled in onDestroyView, so nothing here runs without a view.
        if (autoUnlockSwitch != null && autoUnlockContainer != null) {
            boolean autoUnlock = false;
            // The switch shows as on only when the device list is visible, the auto_unlock_enabled
            // preference is true, location is enabled and LocationStatus is ready. For example, a
            // preference of true with location off gives an unchecked switch and a collapsed
            // container.
            if (sesameListContainer.getVisibility() == View.VISIBLE) {
                autoUnlock = MemberPreference.getInstance().getBoolean("auto_unlock_enabled", false)
                        && LocationUtils.isLocationEnabled(getContext())
                        && LocationStatus.of(getContext()).isReady();
            }

            // The listener is detached so this programmatic change does not run onCheckedChanged,
            // which would show dialogs, animate and rewrite the preference.
            autoUnlockSwitch.setOnCheckedChangeListener(null);
            autoUnlockSwitch.setChecked(autoUnlock);
            autoUnlockSwitch.setOnCheckedChangeListener(this);

            autoUnlockContainer.setVisibility(autoUnlock ? View.VISIBLE : View.GONE);
            // No animation runs here, so the final height is set directly: WRAP_CONTENT when on, 1
            // pixel when off.
            autoUnlockContainer.getLayoutParams().height = autoUnlock ? ViewGroup.LayoutParams.WRAP_CONTENT : 1;
            autoUnlockContainer.requestLayout();
        }

        // Clears pending state in both external login helpers each time the screen resumes.
        FacebookLogin.getInstance().unregister();
        GoogleSignInManager.instance().clearPending();
    }

    /**
     * Kept in a field so the same Runnable instance is posted each time.
     */
    private final Runnable refreshRunnable = this::refreshDeviceListOnMain;
    /**
     * Can be called from any thread. Off the main looper, it reposts itself to the view's queue
     * and returns, and it drops the request if the view is gone. On the main looper, it refills
     * the id list and redraws the rows.
     */
    void refreshDeviceListOnMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            View view = getView();
            if (view != null) {
                view.post(refreshRunnable);
            }
            return;
        }

        if (sesameListContainer != null) {
            sesameIdList.clear();
            sesameIdList.addAll(SesameData.getSesameDataIdList());
            sesameAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        // Nulled so that the null checks in onResume, reloadDeviceList and refreshDeviceListOnMain
        // skip their work once the view is destroyed.
        accountTitleView = null;
        autoUnlockSwitch = null;
        autoUnlockContainer = null;
        sesameListContainer = null;
        super.onDestroyView();
    }

    @Override
    public void onCheckedChanged(CompoundButton switcher, boolean checked) {
        if (checked) {
            boolean isBackgroundPermissionRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

            if (!LocationStatus.of(getContext()).isReady()) {
                // Resetting with the listener detached keeps this method from running again with
                // false, which would start a collapse animation and store false.
                switcher.setOnCheckedChangeListener(null);
                switcher.setChecked(false);
                switcher.setOnCheckedChangeListener(this);

                Context context = getActivity();

                // LocationSettingsListener, built with the activity context, handles the OK
                // button.
                DialogFactory.show(context, context.getString(R.string.auto_unlock_enable_location_services),
                        context.getString(R.string.auto_unlock_open_location_settings),
                        context.getString(R.string.text_ok),
                        new LocationSettingsListener(context), null);

                return;
            }

            if (isBackgroundPermissionRequired
                    && (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                switcher.setOnCheckedChangeListener(null);
                switcher.setChecked(false);
                switcher.setOnCheckedChangeListener(this);

                Context context = getActivity();
                // The fragment is passed as the dismiss listener, so closing this dialog calls
                // onDismiss, which requests both location permissions under request code 394.
                DialogFactory.show(context,
                        getString(R.string.auto_unlock_request_background_location_permission),
                        getString(R.string.auto_unlock_request_background_location_permission_content),
                        context.getString(R.string.text_continue),
                        null, this);

                return;
            }

            if (!LocationUtils.isLocationEnabled(getContext())) {
                switcher.setOnCheckedChangeListener(null);
                switcher.setChecked(false);
                switcher.setOnCheckedChangeListener(this);

                Context context = getActivity();
                // Here the fragment is the button listener, so OK runs onClick(DialogInterface,
                // int), which opens the system location source settings.
                DialogFactory.show(getActivity(), context.getString(R.string.location_service_not_enabled),
                        context.getString(R.string.location_service_enable_it_from_settings),
                        context.getString(R.string.text_ok), this, null);

                return;
            }

            // A 300 ms expand of the device list container; turning off runs the matching
            // collapse.
            ExpandAnimation a = new ExpandAnimation(autoUnlockContainer);
            a.setDuration(300);
            autoUnlockContainer.startAnimation(a);

        } else {
            CollapseAnimation a = new CollapseAnimation(autoUnlockContainer);
            a.setDuration(300);
            autoUnlockContainer.startAnimation(a);
        }

        // Reached only when turning off or after all checks pass, so true is never stored while a
        // check is failing.
        MemberPreference.getInstance().edit().putBoolean("auto_unlock_enabled", checked).apply();
    }

    /**
     * Ids of the devices shown, in the order SesameData returns them. The adapter and
     * SesameItemClickListener index it by row position, so it must be refilled before
     * notifyDataSetChanged.
     */
    final LinkedList<String> sesameIdList = new LinkedList<>();

    /**
     * Renders one row per id in sesameIdList into a plain LinearLayout through RecyclerBase.
     */
    public final class SesameAdapter extends RecyclerBase<SesameAdapter.SesameViewHolder> {

        /**
         * Exposes the enclosing fragment to SesameItemClickListener, which is declared outside
         * this class.
         */
        final AccountSettingFragment outer = AccountSettingFragment.this;

        public final class SesameViewHolder extends RecyclerBase.ViewHolder {

            TextView deviceNameView;
            ImageView autoUnlockIconView;

            public SesameViewHolder(View itemView) {
                super(itemView);

                deviceNameView = itemView.findViewById(R.id.text_view_device_name);
                autoUnlockIconView = itemView.findViewById(R.id.imageview_device_auto_unlock);
            }

        }

        public SesameAdapter(LinearLayout listContainerView) {
            super(listContainerView);
        }

        @Override
        public SesameViewHolder onCreateViewHolder(ViewGroup parent) {
            return new SesameViewHolder(getActivity().getLayoutInflater().inflate(R.layout.row_sesame_simple, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerBase.ViewHolder base, int position) {
            // Looks up the device data by id at bind time, so each row shows the current name and
            // auto-unlock state.
            SesameData santaCruzData = SesameData.getSesameData(sesameIdList.get(position));

            SesameViewHolder holder = (SesameViewHolder) base;
            holder.deviceNameView.setText(santaCruzData.getDeviceName());
            // INVISIBLE rather than GONE keeps the icon's space, so row layouts line up whether or
            // not auto-unlock is on.
            holder.autoUnlockIconView.setVisibility(santaCruzData.isAutoUnlockEnabled() ? View.VISIBLE : View.INVISIBLE);
            // A new listener is created on each bind and carries that row's position.
            holder.itemView.setOnClickListener(new SesameItemClickListener(this, position));
        }

        @Override
        public int getItemCount() {
            return sesameIdList.size();
        }

    }

    /**
     * Does the same refresh as the main-thread branch of refreshDeviceListOnMain but without a
     * thread check, so it is meant for the main thread. It returns early once the view is
     * destroyed.
     */
    void reloadDeviceList() {
        if (sesameListContainer == null) {
            return;
        }

        sesameIdList.clear();
        sesameIdList.addAll(SesameData.getSesameDataIdList());

        sesameAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 300 with RESULT_OK reloads the device list. Every result, whatever its
        // code, is then forwarded to both external login helpers.
        switch (requestCode) {
            case 300:
                if (resultCode == Activity.RESULT_OK) {
                    reloadDeviceList();
                }
                break;
        }

        FacebookLogin.getInstance().loginHandle.onActivityResult(requestCode, resultCode, data);

        GoogleSignInManager.instance().onActivityResult(requestCode, data);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the avatar loads that updateOauthViews tagged with this fragment.
        ImageLoader.with(getActivity()).cancel(this);

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Delivered on the main thread. Each branch casts the event to the subclass that its code
     * implies, such as XmppEvent, ResultEvent or ConnectResultEvent, without a type check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Procedure.ProcedureEvent event) {
        switch (event.code) {
            case 258:
                refreshDeviceListOnMain();
                return;

            case 526:
                // Commands 1303 and 1304 refresh the display name through run(), but only while
                // the fragment is resumed.
                switch (((XmppEvent) event).commandId) {
                    case 1303:
                    case 1304:
                        if (isResumed()) {
                            getActivity().runOnUiThread(this);
                        }
                        break;
                }
                return;

            case 769: {
                ResultEvent resultEvent = (ResultEvent) event;
                switch (resultEvent.requestCode) {
                    case 1559: {
                        // The indicator is hidden whether the request succeeded or failed.
                        ContentView indicator = this.loadingView;
                        indicator.post(indicator.hideRunnable);
                        if (resultEvent.success) {
                            FederatedListResponse federatedList = (FederatedListResponse) resultEvent.result;
                            // Both flags are cleared first, so a provider that is absent from the
                            // list ends up unlinked. Each provider that is present sets its flag
                            // back to true and stores its names and avatar URL.
                            MemberPreference.getInstance().edit().putBoolean("EnableFacebookOauth", false).apply();
                            MemberPreference.getInstance().edit().putBoolean("EnableGoogleOauth", false).apply();

                            for (Federated provider : (List<Federated>) federatedList) {
                                switch (provider.provider) {
                                    case "Facebook":
                                        MemberPreference.getInstance().edit().putBoolean("EnableFacebookOauth", true).apply();
                                        MemberPreference.getInstance().edit().putString("FacebookFirstName", provider.getFirstName()).apply();
                                        MemberPreference.getInstance().edit().putString("FacebookLastName", provider.getLastName()).apply();
                                        MemberPreference.getInstance().edit().putString("FacebookOauthAvatar", provider.getAvatarUrl()).apply();

                                        // An empty first name asks that provider's helper to
                                        // update the account from the identity, unless the stored
                                        // sign-in provider is that provider's host name.
                                        if (provider.getFirstName().isEmpty()) {
                                            if (!MemberPreference.getInstance().getString("loginsProviderName", "").equals("graph.facebook.com")) {
                                                FacebookLogin.getInstance().tryUpdateAccount(provider.identity);
                                            }
                                        }
                                        break;

                                    case "Google":
                                        MemberPreference.getInstance().edit().putBoolean("EnableGoogleOauth", true).apply();
                                        MemberPreference.getInstance().edit().putString("GoogleFirstName", provider.getFirstName()).apply();
                                        MemberPreference.getInstance().edit().putString("GoogleLastName", provider.getLastName()).apply();
                                        MemberPreference.getInstance().edit().putString("GoogleOauthAvatar", provider.getAvatarUrl()).apply();

                                        if (provider.getFirstName().isEmpty()) {
                                            if (!MemberPreference.getInstance().getString("loginsProviderName", "").equals("accounts.google.com")) {
                                                GoogleSignInManager.instance().tryUpdateAccount(provider.identity);
                                            }
                                        }
                                        break;
                                }
                            }

                            Activity activity = getActivity();
                            // Redraws the link rows on the UI thread from the preferences just
                            // written.
                            activity.runOnUiThread(new OauthRefreshRunnable(this));

                            // A pending link is completed only after the fresh logins list has
                            // been stored.
                            if (AppState.Holder.isLinking()) {
                                AppState.Holder.completeLink();
                            }

                            return;
                        }

                        // The failure dialog carries the error code and message from the event.
                        DialogFactory.showError(getActivity(), this.getString(R.string.auto_unlock_failed), resultEvent.errorCode, resultEvent.errorMessage, "");
                        return;
                    }

                    // A successful 1570 carries a provider and id token, shows the indicator and
                    // saves the login. A failure, including the one GoogleLoginClickListener posts
                    // itself, shows the event's message, or the generic error text when it is null
                    // or empty, in a long toast.
                    case 1570: {
                        if (resultEvent.success) {
                            Federated federated = (Federated) resultEvent.result;
                            String provider = federated.provider;
                            String idToken = federated.id_token;
                            String message = this.getString(R.string.progress_text_linking_logins);
                            if (loadingView != null) {
                                loadingView.setMessage(message);
                                ContentView indicator = this.loadingView;
                                indicator.post(indicator.showRunnable);
                            }

                            AppState.Holder.saveLogin(provider, idToken);
                            return;
                        }

                        String errorMessage = resultEvent.errorMessage;
                        if (errorMessage == null || errorMessage.isEmpty()) {
                            errorMessage = this.getString(R.string.error);
                        }
                        Toast toast = Toast.makeText(this.getActivity(), errorMessage, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    // Account deletion result. Success goes to AccountHelper, error 1320 to
                    // SessionHelper, and any other error to an error dialog.
                    case 1573: {
                        ContentView indicator = loadingView;
                        indicator.post(indicator.hideRunnable);
                        if (resultEvent.success) {
                            AccountHelper.onDeleted(getActivity());
                            return;
                        }
                        switch (resultEvent.errorCode) {
                            case 1320:
                                SessionHelper.handleExpired(getActivity());
                                return;

                            default:
                                DialogFactory.showError(getActivity(), getString(R.string.auto_unlock_failed), resultEvent.errorCode, resultEvent.errorMessage, "");
                                return;
                        }
                    }

                    // Saves the login without touching the indicator. A failure breaks out and is
                    // ignored.
                    case 1587:
                        if (resultEvent.success) {
                            Federated federated = (Federated) resultEvent.result;
                            AppState.Holder.saveLogin(federated.provider, federated.id_token);
                            return;
                        }
                        break;
                }
                return;
            }

            // A successful connect refreshes the display name through run(), only while resumed.
            case 1323:
            case 1324:
                if (((ConnectResultEvent) event).success && isResumed()) {
                    getActivity().runOnUiThread(this);
                }
                break;

            case 1327:
            // On success, both login rows are redrawn and loginProviderName is cleared. On
            // failure, a dialog appears only while a provider tap from this screen is pending, and
            // error 1330 puts the provider name into its message.
            case 1328: {
                ContentView indicator = loadingView;
                indicator.post(indicator.hideRunnable);

                ConnectResultEvent connectEvent = (ConnectResultEvent) event;
                if (connectEvent.success) {
                    getActivity().runOnUiThread(AccountSettingFragment.this::updateOauthViews);
                    loginProviderName = "";
                    return;
                }

                // An empty name means no row tap is waiting, so the failure is dropped silently.
                if (loginProviderName.isEmpty()) {
                    return;
                }

                switch (connectEvent.errorCode) {
                    case 1330: {
                        Context context = getActivity();
                        DialogFactory.show(context, getString(R.string.auto_unlock_failed),
                                getString(R.string.auth_unlink_logins_failed_message, loginProviderName),
                                context.getString(R.string.text_continue),
                                null, null);
                        return;
                    }

                    default:
                        DialogFactory.showError(getActivity(), getString(R.string.auto_unlock_failed), connectEvent.errorCode, connectEvent.errorMessage, "");
                        return;
                }
            }
        }
    }

    // unlinks the selected login, unless the account signs in with it
    private void unlinkLogin() {
        // CredentialsHolder maps the selected provider name to a sign-in provider name, which is
        // compared with the stored one. On a match, the selection is cleared so a later failure
        // event is not reported for it, and an explanation dialog is shown instead.
        if (MemberPreference.getInstance().getString("loginsProviderName", "").equals(CredentialsHolder.getLoginsProviderName(loginProviderName))) {
            loginProviderName = "";
            Context context = getActivity();
            DialogFactory.show(context, getString(R.string.auth_unlink_this_last_login_title),
                    getString(R.string.auth_unlink_this_last_login_message),
                    context.getString(R.string.text_continue),
                    null, null);
            return;
        }

        String message = getString(R.string.progress_text_linking_logins);
        if (loadingView != null) {
            loadingView.setMessage(message);
            ContentView indicator = loadingView;
            indicator.post(indicator.showRunnable);
        }

        // loginProviderName stays set during the request, so a failure can be reported by name.
        AppState.Holder.deleteFederated(loginProviderName);
    }

    /**
     * Row handler for the Facebook login. A selected (linked) row unlinks. Otherwise it logs out
     * of any SDK session, starts a read-permission login from this fragment and registers a
     * callback that is bound to the fragment.
     */
    final class FacebookLoginClickListener implements View.OnClickListener {

        private AccountSettingFragment outer = AccountSettingFragment.this;

        @Override
        public void onClick(View view) {
            // Set before branching, so both unlink and the later result events know which provider
            // this tap was for.
            outer.loginProviderName = "Facebook";

            if (view.isSelected()) {
                outer.unlinkLogin();
                return;
            }

            FacebookLogin facebookLogin = FacebookLogin.getInstance();
            AccountSettingFragment fragment = outer;

            FacebookLogin.logout();

            AppState.getInstance().logInWithReadPermissions(fragment, FacebookLogin.permissions);
            AppState.getInstance().registerCallback(facebookLogin.loginHandle, new FragmentPermissionListener(facebookLogin, fragment));
        }
    }

    final class GoogleLoginClickListener implements View.OnClickListener {

        private AccountSettingFragment outer = AccountSettingFragment.this;

        @Override
        public void onClick(View view) {
            outer.loginProviderName = "Google";

            if (view.isSelected()) {
                outer.unlinkLogin();
                return;
            }

            GoogleSignInManager signInManager = GoogleSignInManager.instance();
            Fragment fragment = outer;
            // With no sign-in client, a failed 1570 result is posted so that onMessageEvent
            // reports it through its toast path.
            if (signInManager.signInClient == null) {
                ResultEvent<Federated> event = new ResultEvent<>();
                event.requestCode = 1570;
                event.success = false;
                EventBus.getDefault().post(event);
                return;
            }

            Intent intent = signInManager.signInClient.getSignInIntent();
            try {
                // Request code 600. The result reaches onActivityResult, which forwards it to
                // GoogleSignInManager.
                fragment.startActivityForResult(intent, 600);

            } catch (Exception e) {
                // If the sign-in intent cannot start, the failure is posted as the same failed
                // 1570 event.
                ResultEvent<Federated> event = new ResultEvent<>();
                event.requestCode = 1570;
                event.success = false;
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * Draws both provider rows from preferences. The row is selected and shows the stored full
     * name when its Oauth flag is set, and otherwise shows the link prompt. The avatar URL counts
     * only while linked, so an unlinked provider or an empty URL shows the default drawable. Loads
     * are tagged with the fragment so onStop can cancel them.
     */
    void updateOauthViews() {
        facebookLoginView.setSelected(MemberPreference.getInstance().getBoolean("EnableFacebookOauth", false));
        facebookStatusView.setText(MemberPreference.getInstance().getBoolean("EnableFacebookOauth", false) ? MemberPreference.getFacebookFullName() : getString(R.string.link_facebook));

        String facebookAvatarUrl = MemberPreference.getInstance().getString("FacebookOauthAvatar", "");
        facebookAvatarUrl = MemberPreference.getInstance().getBoolean("EnableFacebookOauth", false) ? facebookAvatarUrl : "";
        if (!facebookAvatarUrl.isEmpty()) {
            ImageLoader.with(getActivity()).load(facebookAvatarUrl).tag(this).into(facebookAvatarView);
        } else {
            facebookAvatarView.setImageResource(R.drawable.account_4_400x400);
        }

        googleLoginView.setSelected(MemberPreference.getInstance().getBoolean("EnableGoogleOauth", false));
        googleStatusView.setText(MemberPreference.getInstance().getBoolean("EnableGoogleOauth", false) ? MemberPreference.getGoogleFullName() : getString(R.string.link_google));

        String googleAvatarUrl = MemberPreference.getInstance().getString("GoogleOauthAvatar", "");
        googleAvatarUrl = MemberPreference.getInstance().getBoolean("EnableGoogleOauth", false) ? googleAvatarUrl : "";
        if (!googleAvatarUrl.isEmpty()) {
            ImageLoader.with(getActivity()).load(googleAvatarUrl).tag(this).into(googleAvatarView);
        } else {
            googleAvatarView.setImageResource(R.drawable.account_4_400x400);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 394, sent from onDismiss, is handled. An empty permissions array, which
        // Android delivers when the request is interrupted, is ignored.
        switch (requestCode) {
            case 394:
                if (permissions.length > 0) {
                    // If both permissions are now granted, nothing more is needed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // refused: the permissions can only be granted from the app settings now
                    boolean shouldShowMessage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                            && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);

                    // Dismissing this dialog runs PermissionSettingsListener, which opens the
                    // app's settings page.
                    if (shouldShowMessage) {
                        Context context = getActivity();
                        DialogFactory.show(context,
                                getString(R.string.auto_unlock_enable_permission),
                                getString(R.string.auto_unlock_permission_request_rationale_message),
                                context.getString(R.string.text_continue),
                                null,
                                new PermissionSettingsListener(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Button listener for the location-off dialog shown by onCheckedChanged.
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    394);
        }
    }

    /**
     * Provider chosen by the last row tap, or empty when none is pending. The row listeners set
     * it; it is cleared on a successful result or when unlink is refused.
     */
    String loginProviderName = "";

    @Override
    public void onClick(View v) {
        // The edit icon opens profile editing for this fragment.
        EditProfileActivity.start(this);
    }

    @Override
    public void run() {
        // Reached through runOnUiThread, so the title is set on the UI thread with the latest
        // display name.
        accountTitleView.setText(AppState.Holder.getDisplayName());
    }
} // end of Fragment
