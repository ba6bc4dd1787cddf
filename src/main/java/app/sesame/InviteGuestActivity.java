/*
 * Lets the user invite a guest to one device by email address. Launching needs a non-empty
 * deviceId extra; onCreate starts a connection and wires the send button and the keyboard Done
 * action to inviteGuest, which checks the address and either sends at once through submitInvite or
 * waits for the device. Connection and invite outcomes arrive as ConnectResultEvent on the main
 * thread through EventBus, registered in onResume. The selected state of the send button records a
 * pending invite between these steps, and the nested Runnables show or hide the loading indicator
 * and enforce a 20 second connection timeout.
 */
package app.sesame;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.elvotor.sesame.home.LandingActivity;
import co.elvotor.sesame.model.SesameData;
import co.elvotor.sesame.model.UserData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InviteGuestActivity extends BaseActivity implements DeviceAware, DialogHost {
    private String deviceId;
    private String deviceName;
    private EditText editTextEmail;
    protected SesameDevice2 device;
    /**
     * Its selected state doubles as the pending-invite flag: set before sending or waiting,
     * cleared when the state machine reports a disconnect or when any 1301 event arrives.
     */
    private TextView ivInviteGuest;
    /**
     * Loading indicator whose message is set before it is shown; the nested tasks post its show
     * and hide runnables.
     */
    ContentView ivLandingSetting;
    private String normalizedEmail;
    private Snackbar pendingDialog = null;
    /**
     * A fresh token from AesGcmCipher for each submitInvite call, passed to
     * SesameManager.addManager with the device name and email.
     */
    private String requestToken;

    /**
     * Starts the screen for a result with request code 202; the caller gets RESULT_OK only from
     * the setResult(-1) call made when a 1301 event reports success.
     */
    public static void launch(Fragment fragment, String deviceId) {
        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, InviteGuestActivity.class);
        intent.putExtra("deviceId", deviceId);
        fragment.startActivityForResult(intent, 202);
        activity.overridePendingTransition(2130771991, 2130771989);
    }

    // Shown when the device did not connect; closes the screen once dismissed.
    static void showConnectTimeoutDialog(InviteGuestActivity activity) {
        String string = activity.getString(2131690013);
        String string1 = activity.getString(2131690015);
        FinishOnDismissListener listener = new FinishOnDismissListener(activity);
        DialogFactory.showMessageDialog(activity, string, string1, activity.getString(2131690049), null, listener);
    }

    /**
     * Validates the typed email and starts the invite; it is static so the click and editor
     * listeners can call it with the activity. Checks run in order (online, address shape, owner,
     * existing guest, existing manager), and the first failure shows a dialog and returns.
     */
    static void inviteGuest(InviteGuestActivity activity) {
        boolean isConnected;
        // Clears any dialog left from an earlier attempt before a new one may be shown.
        DialogFactory.dismissDialogs(activity);
        // Only XmppSender state 4 counts as online; anything else stops here with the offline
        // dialog.
        if (XmppSender.getInstance().state == 4) {
            isConnected = true;
        } else {
            isConnected = false;
        }
        if (!isConnected) {
            DialogFactory.showOfflineDialog(activity, null);
            return;
        }
        String normalizedEmail = activity.editTextEmail.getText().toString().replace(" ", "").toLowerCase();
        // The only shape check is a non-empty value containing '@', so 'a@' passes while
        // 'bob.example.com' is rejected.
        if (normalizedEmail.isEmpty() || !normalizedEmail.contains("@")) {
            DialogFactory.showMessageDialog(activity, activity.getString(2131689740), activity.getString(2131690000), activity.getString(2131690049), null, null);
            return;
        }
        SesameData sesameData = SesameData.getSesameData(activity.deviceId);
        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        // MemberPreference must be initialised before this screen is used; otherwise this throws
        // instead of reading the stored user id.
        if (MemberPreference.preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        }
        // Matching both the signed-in user id and the owner id gets its own message; matching only
        // the owner id is caught by the next check.
        if (HexUtils.isEqual(normalizedEmail, MemberPreference.preferences.getString("user_id", "")) && HexUtils.isEqual(normalizedEmail, sesameData.getOwnerId())) {
            DialogFactory.showMessageDialog(activity, activity.getString(2131689929), activity.getString(2131690010), activity.getString(2131690049), null, null);
            return;
        }
        if (HexUtils.isEqual(normalizedEmail, sesameData.getOwnerId())) {
            DialogFactory.showMessageDialog(activity, activity.getString(2131689929), activity.getString(2131689998), activity.getString(2131690049), null, null);
            return;
        }
        // Comparison is against the stored guest and manager lists for this device, so an email
        // already on either list is refused with its own message naming the address.
        for (UserData userData : UserData.getGuestUserDataList(activity.deviceId)) {
            if (HexUtils.isEqual(normalizedEmail, userData.getEmail())) {
                DialogFactory.showMessageDialog(activity, activity.getString(2131689929), activity.getString(2131689899, new Object[]{normalizedEmail}), activity.getString(2131690049), null, null);
                return;
            }
        }
        for (UserData userData2 : UserData.getManagerUserDataList(activity.deviceId)) {
            if (HexUtils.isEqual(normalizedEmail, userData2.getEmail())) {
                DialogFactory.showMessageDialog(activity, activity.getString(2131689929), activity.getString(2131690002, new Object[]{normalizedEmail}), activity.getString(2131690049), null, null);
                return;
            }
        }
        // Marks the invite as pending so that a later 1281 event for this device can call
        // submitInvite once the device is ready.
        activity.ivInviteGuest.setSelected(true);
        // Sends at once when the device is already ready; otherwise shows the indicator and leaves
        // the send to onMessageEvent or the timeout.
        if (activity.device.isAnyReady()) {
            activity.submitInvite();
            return;
        }
        activity.ivLandingSetting.setMessage(activity.getString(2131689680));
        // After 20000 ms ConnectTimeoutTask hides the indicator and, if the device is still not
        // ready, shows the dialog that closes the screen.
        activity.ivLandingSetting.postDelayed(new ConnectTimeoutTask(activity), 20000L);
        activity.runOnUiThread(new ShowLoadingTask(activity));
    }

    @Override
    public final int getLayoutResId() {
        return 2131427377;
    }

    /**
     * Finishes at once when the deviceId extra is missing or empty, so the later methods can rely
     * on deviceId being set. The device comes from DeviceRegistry by that id, and the connection
     * is started last, after all views and listeners exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(2131690011);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        this.deviceId = extras.getString("deviceId");
        if (this.deviceId == null || this.deviceId.isEmpty()) {
            finish();
            return;
        }
        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }
        this.device = (SesameDevice2) DeviceRegistry.instance.getDevice(this.deviceId);
        this.ivLandingSetting = (ContentView) findViewById(2131296561);
        this.editTextEmail = (EditText) findViewById(2131296572);
        findViewById(2131296571).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                pickContact();
            }
        });
        this.editTextEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 6 is EditorInfo.IME_ACTION_DONE, so the keyboard Done key sends the invite just
                // like the button.
                if (actionId == 6) {
                    inviteGuest(InviteGuestActivity.this);
                }
                return false;
            }
        });
        this.ivInviteGuest = (TextView) findViewById(2131296570);
        this.ivInviteGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                inviteGuest(InviteGuestActivity.this);
            }
        });
        if (DeviceStateMachineManager.instance == null) {
            DeviceStateMachineManager.instance = new DeviceStateMachineManager();
        }
        DeviceStateMachineManager.instance.connect(this.deviceId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // EventBus rejects a second registration, so the check lets onResume run any number of
        // times; unregistration happens only in onDestroy, so events still arrive while the screen
        // is paused.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (DeviceStateMachineManager.instance == null) {
            DeviceStateMachineManager.instance = new DeviceStateMachineManager();
        }
        DeviceStateMachineManager deviceStateMachineManager = DeviceStateMachineManager.instance;
        // Locks the shared stateMachines collection while setting the state of this device's
        // machine, which may be absent.
        synchronized (deviceStateMachineManager.stateMachines) {
            DeviceStateMachine playbackStateMachine = deviceStateMachineManager.getStateMachine(this.deviceId);
            if (playbackStateMachine != null) {
                playbackStateMachine.state = 5;
            }
        }
        if (this.device != null) {
            synchronized (this.device) {
                // A device whose getBtState() returns 5 hides the indicator; other states leave it
                // as it is.
                switch (this.device.getBtState()) {
                    case 5:
                        runOnUiThread(new HideLoadingTask(this));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sends the invite through SesameManager.addManager after a second online check, because it
     * can also run later from a 1281 event. The indicator and a fresh 20 s timeout go up before
     * the call, the device name comes from the stored SesameData, and the email is read again from
     * the field instead of being taken from inviteGuest.
     */
    private void submitInvite() {
        boolean isConnected;
        if (XmppSender.getInstance().state == 4) {
            isConnected = true;
        } else {
            isConnected = false;
        }
        if (!isConnected) {
            DialogFactory.showOfflineDialog(this, null);
            return;
        }
        this.ivLandingSetting.setMessage(getString(2131690005));
        this.ivLandingSetting.postDelayed(new ConnectTimeoutTask(this), 20000L);
        runOnUiThread(new ShowLoadingTask(this));
        this.deviceName = SesameData.getSesameData(this.deviceId).getDeviceName();
        // This copy is normalized the same way as the validated value, so spaces typed are removed
        // from what is sent.
        this.normalizedEmail = this.editTextEmail.getText().toString().replace(" ", "").toLowerCase();
        this.requestToken = AesGcmCipher.generateToken();
        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        int result;
        // Any result other than 1025 is reported as an error.
        if ((result = SesameManager.addManager(this.deviceId, this.deviceName, this.requestToken, this.normalizedEmail)) != 1025) {
            // On failure the indicator is hidden and the code goes into the error dialog; on 1025
            // it stays up until an event or the timeout hides it.
            runOnUiThread(new HideLoadingTask(this));
            DialogFactory.showErrorDialog(this, getString(2131689740), result, "", getString(2131690001));
        }
    }

    /**
     * On API 23 and above without READ_CONTACTS granted, the rationale dialog comes first instead
     * of the picker. The picker lists email rows, and its result returns under request code 0x33c
     * to onActivityResult.
     */
    private void pickContact() {
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission("android.permission.READ_CONTACTS") != 0) {
            showRationaleDialog();
            return;
        }
        startActivityForResult(new Intent("android.intent.action.PICK", ContactsContract.CommonDataKinds.Email.CONTENT_URI), 0x33c);
    }

    private void showRationaleDialog() {
        String string = getString(2131690009);
        String string1 = getString(2131690012);
        DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface d) {
                if (Build.VERSION.SDK_INT >= 23) {
                    // The request is made only after the rationale is dismissed; its answer comes
                    // back to onRequestPermissionsResult with code 829.
                    requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, 829);
                }
            }
        };
        DialogFactory.showMessageDialog(this, string, string1, getString(2131690049), null, listener);
    }

    /**
     * When granted, pickContact is called again and now opens the picker. When denied and Android
     * will no longer show a rationale, as after a permanent refusal, a dialog opens the app's
     * settings page on dismiss; a plain denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 829:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    pickContact();
                    return;
                } else if (Build.VERSION.SDK_INT >= 23 && !shouldShowRequestPermissionRationale("android.permission.READ_CONTACTS")) {
                    String string = getString(2131690008);
                    String string1 = getString(2131689996);
                    OpenSettingsOnDismissListener listener = new OpenSettingsOnDismissListener(this);
                    DialogFactory.showMessageDialog(this, string, string1, getString(2131690049), null, listener);
                    return;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Handles two event codes. 1281 is checked against this device's readiness and is ignored
     * unless its deviceId matches this screen's device; 1301 carries the invite result and always
     * clears the pending flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConnectResultEvent event) {
        switch (event.code) {
            case 1281:
                if (event.deviceId != null && event.deviceId.equals(this.device.deviceId)) {
                    // Ready: hide the indicator and send only if an invite is pending, which
                    // covers a send pressed before the device connected.
                    if (this.device.isAnyReady()) {
                        runOnUiThread(new HideLoadingTask(this));
                        if (this.ivInviteGuest.isSelected()) {
                            submitInvite();
                        }
                        return;
                    }
                    if (DeviceStateMachineManager.instance == null) {
                        DeviceStateMachineManager.instance = new DeviceStateMachineManager();
                    }
                    // Not ready and the state machine reports disconnected: drop the pending
                    // invite and show the dialog that finishes the screen. If neither holds,
                    // nothing happens and the 20 s timeout decides.
                    if (DeviceStateMachineManager.instance.isDisconnected(this.device.deviceId)) {
                        runOnUiThread(new HideLoadingTask(this));
                        this.ivInviteGuest.setSelected(false);
                        String string = getString(2131690013);
                        String string1 = getString(2131690015);
                        FinishOnDismissListener listener = new FinishOnDismissListener(this);
                        DialogFactory.showMessageDialog(this, string, string1, getString(2131690049), null, listener);
                        return;
                    }
                }
                break;
            case 1301:
                this.ivInviteGuest.setSelected(false);
                if (event.success) {
                    // setResult(-1) reports RESULT_OK to the caller of launch, and dismissing the
                    // success dialog closes the screen.
                    setResult(-1);
                    runOnUiThread(new HideLoadingTask(this));
                    String string = getString(2131689994);
                    String string1 = getString(2131689995);
                    DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                        @Override
                        public final void onDismiss(DialogInterface d) {
                            finish();
                        }
                    };
                    DialogFactory.showMessageDialog(this, string, string1, getString(2131690049), null, listener);
                    return;
                }
                runOnUiThread(new HideLoadingTask(this));
                // Failure codes 1323 and 1333 get their own dialogs; any other code is shown with
                // the event's error code and message.
                switch (event.errorCode) {
                    case 1323:
                        DialogFactory.showMessageDialog(this, getString(2131690050), getString(2131689934), getString(2131690049), null, null);
                        return;
                    case 1333: {
                        String string = getString(2131689740);
                        String string1 = getString(2131689577);
                        // Pressing the dialog button sets the stored permission to -1 and saves
                        // it, or removes the stored data if no device object exists, then closes
                        // this screen and opens the landing screen.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (InviteGuestActivity.this.device != null) {
                                    InviteGuestActivity.this.device.getSesameData().setPermission(-1);
                                    InviteGuestActivity.this.device.getSesameData().save();
                                } else {
                                    SesameData.removeSesameData(InviteGuestActivity.this.deviceId);
                                }
                                finish();
                                LandingActivity.startLanding(InviteGuestActivity.this);
                            }
                        };
                        DialogFactory.showMessageDialog(this, string, string1, getString(2131690049), listener, null);
                        return;
                    }
                    default:
                        DialogFactory.showErrorDialog(this, getString(2131689740), event.errorCode, event.errorMessage, getString(2131690001));
                        return;
                }
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Takes the picked contact's email from its data1 column, the address column for email rows,
     * and puts it in the field; nothing is sent until the user presses send. A cancelled pick, a
     * null URI, an empty cursor or a missing column leaves the field unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0x33c:
                if (resultCode == -1) {
                    Uri contactUri = data.getData();
                    if (contactUri != null) {
                        Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int index = cursor.getColumnIndex("data1");
                                if (index >= 0) {
                                    String contactEmail = cursor.getString(index);
                                    if (this.editTextEmail != null) {
                                        this.editTextEmail.setText(contactEmail);
                                    }
                                }
                            }
                            // The cursor is closed whether or not a row was found.
                            cursor.close();
                        }
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The Snackbar is built on rootView once and then reused for every later call.
     */
    @Override
    public final void refreshDialog() {
        if (this.pendingDialog == null) {
            this.pendingDialog = Snackbar.make(rootView);
        }
        DialogFactory.showSnackbar(this, this.pendingDialog);
    }

    /**
     * Every close, including those from dialog listeners, plays this exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(2130771988, 2130771992);
    }

    /**
     * Posts the indicator's hide runnable to its view, so the hide runs on a later pass of the
     * main loop even when this task already runs there.
     */
    static final class HideLoadingTask implements Runnable {
        private InviteGuestActivity activity;

        HideLoadingTask(InviteGuestActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            ContentView indicator = activity.ivLandingSetting;
            indicator.post(indicator.hideRunnable);
        }
    }

    // Hides the loading indicator and gives up if the device is still not connected.
    static final class ConnectTimeoutTask implements Runnable {
        private InviteGuestActivity activity;

        ConnectTimeoutTask(InviteGuestActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            ContentView indicator = activity.ivLandingSetting;
            indicator.post(indicator.hideRunnable);
            // The dialog is skipped when the device became ready in time or no device was found,
            // but the indicator is hidden either way.
            if (activity.device != null && !activity.device.isAnyReady()) {
                InviteGuestActivity.showConnectTimeoutDialog(activity);
            }
        }
    }

    /**
     * Posts the indicator's show runnable; pairs with HideLoadingTask and ConnectTimeoutTask,
     * which post the hide runnable.
     */
    static final class ShowLoadingTask implements Runnable {
        private InviteGuestActivity activity;

        ShowLoadingTask(InviteGuestActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            ContentView indicator = activity.ivLandingSetting;
            indicator.post(indicator.showRunnable);
        }
    }

    /**
     * Closes the activity however its dialog is dismissed, not only through the button.
     */
    static final class FinishOnDismissListener implements DialogInterface.OnDismissListener {
        private InviteGuestActivity activity;

        FinishOnDismissListener(InviteGuestActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onDismiss(DialogInterface d) {
            activity.finish();
        }
    }

    /**
     * Opens this app's details page in system settings so READ_CONTACTS can be granted there; the
     * result under code 829 reaches onActivityResult, which only passes it to the base class.
     */
    static final class OpenSettingsOnDismissListener implements DialogInterface.OnDismissListener {
        private InviteGuestActivity activity;

        OpenSettingsOnDismissListener(InviteGuestActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onDismiss(DialogInterface d) {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(intent, 829);
        }
    }
}
