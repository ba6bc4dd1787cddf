/*
 * Lets the user enter or pick an email address and send a guest invitation for the one device
 * whose id arrives in the intent. The keyboard Done action and the invite button run the same
 * checks in the same order before sending: network state, email format, the owner and the current
 * user, then the existing guest and manager lists. When a device object exists but is not ready,
 * sending waits. The button's selected state marks the invite as pending, a 20-second
 * InviteTimeoutTask is armed, and a matching EventBus connection event triggers sendInvitation.
 * Results come back as events with code 1298 and end in success or error dialogs, while
 * ProgressShowTask and ProgressHideTask toggle the shared progress view.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import co.elvotor.sesame.home.LandingActivity;
import co.elvotor.sesame.model.SesameData;
import co.elvotor.sesame.model.UserData;

import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GuestInviteActivity extends BaseActivity implements DeviceAware, DialogHost
{
    /**
     * Key shared by launch and onCreate; if only one side changes, onCreate reads a null id and
     * finishes at once.
     */
    private static final String EXTRA_DEVICE_ID = "deviceId";
    /**
     * Protected so the same-package InviteTimeoutTask can read it. When it is null, validated
     * invitations are sent without waiting for any connection.
     */
    protected SesameDevice2 device;
    /**
     * Package-private so the three Runnable helpers can post its show and hide runnables. It is
     * also the view on which the 20-second timeouts are scheduled.
     */
    ContentView progressDialog;
    private EditText emailField;
    private TextView inviteButton;
    private String deviceId;
    /**
     * Filled only by sendInvitation and passed to SesameManager.addGuest. Each send gets a newly
     * generated token, and extra is always empty there.
     */
    private String deviceName, email, token, extra;
    /**
     * Created lazily by refreshDialog on the first call and reused after that.
     */
    private Snackbar pendingDialog = null;
    /**
     * These final ints with constant initializers are constant variables, which is what lets them
     * serve as case labels in onActivityResult and onRequestPermissionsResult.
     */
    final protected int REQUEST_PICK_EMAIL = 828;
    final protected int REQUEST_PERMISSION = 829;

    /**
     * Starts the screen for a result through the fragment with request code 204, so the RESULT_OK
     * set after a successful invitation reaches that fragment. The slide-in animation pairs with
     * the slide-out in finish.
     */
    public static void launch(Fragment fragment, String deviceId)
    {
        Activity context = fragment.getActivity();

        Intent intent = new Intent(context, GuestInviteActivity.class);
        intent.putExtra(EXTRA_DEVICE_ID, deviceId);
        fragment.startActivityForResult(intent, 204);
        context.overridePendingTransition(R.anim.slide_in_out_right, R.anim.no_change_exit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(R.string.guest_invite_title);
        Bundle extras = getIntent().getExtras();
        // Without extras, or with a null or empty id, there is nothing to invite to, so the screen
        // closes before any view lookup or listener setup.
        if (extras == null)
        {
            finish();
            return;
        }

        deviceId = extras.getString(EXTRA_DEVICE_ID);
        if (deviceId == null || deviceId.isEmpty())
        {
            finish();
            return;
        }

        // Singletons are created on demand here and throughout the class, so each use works even
        // if nothing created them earlier.
        if (SesameManager.instance == null)
            SesameManager.instance = new SesameManager();

        if (DeviceRegistry.instance == null)
            DeviceRegistry.instance = new DeviceRegistry();

        // The cast assumes the registry holds a SesameDevice2 for this id. The result may be null
        // if the registry does not know the id.
        device = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        progressDialog = (ContentView) findViewById(R.id.progress_bar);
        emailField = (EditText) findViewById(R.id.et_email);
        findViewById(R.id.bt_pick_from_contact).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pickContact();
            }
        });

        // Pressing Done runs the same checks and send path as the invite button. Returning false
        // in every case leaves the editor action unconsumed.
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // 取消dialog
                    DialogFactory.hideProgress(GuestInviteActivity.this);

                    // Any sender state other than 4 gets the no-network dialog, and validation
                    // stops before the stored device data is read.
                    if (XmppSender.getInstance().state != 4)
                    {
                        // 如果網路狀態不可用
                        DialogFactory.showNoNetworkDialog(GuestInviteActivity.this, null);
                        return false;
                    }

                    String email = emailField.getText().toString().replace(" ", "").toLowerCase();
                    if (email.isEmpty() || !email.contains("@"))
                    {
                        // 檢查 email 是否有效
                        DialogFactory.showDialog(GuestInviteActivity.this,
                                getString(R.string.error_title),
                                getString(R.string.errorcode_2027_email_invalid),
                                getString(R.string.alert_ok_button),
                                null, null);
                        return false;
                    }

                    // 抓此裝置資料
                    SesameData sesameData = SesameData.getSesameData(deviceId);

                    // If MemberPreference has not been initialised elsewhere, the handler throws
                    // here instead of showing a dialog.
                    if (AppState.Holder.instance == null)
                        AppState.Holder.instance = new AppState.Holder();
                    if (MemberPreference.preferences == null)
                        throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");

                    // email 不可與 owner 的 email 相同
                    if (HexUtils.isEqual(email, MemberPreference.preferences.getString("user_id", ""))
                            && HexUtils.isEqual(email, sesameData.getOwnerId()))
                    {
                        // Reached when the email matches both the signed-in user_id and the
                        // device's owner id.
                        DialogFactory.showDialog(GuestInviteActivity.this,
                                getString(R.string.dialog_title_sorry),
                                getString(R.string.errorcode_8234_owner_cant_be_guest),
                                getString(R.string.alert_ok_button),
                                null, null);
                    }
                    else if (HexUtils.isEqual(email, sesameData.getOwnerId()))
                    {
                        // Reached when the email is the owner's but not the current user's, which
                        // gets a different message from the branch above.
                        DialogFactory.showDialog(GuestInviteActivity.this,
                                getString(R.string.dialog_title_sorry),
                                getString(R.string.errorcode_8230_cannot_regitster_yourself),
                                getString(R.string.alert_ok_button),
                                null, null);
                    }
                    else
                    {
                        if (AppState.Holder.instance == null)
                            AppState.Holder.instance = new AppState.Holder();
                        if (MemberPreference.preferences == null)
                            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");

                        if (HexUtils.isEqual(email, MemberPreference.preferences.getString("user_id", ""))
                                && sesameData.getPermission() == 1)
                        {
                            // Your own user_id is rejected only when the stored permission equals
                            // 1; any other value falls through to the list checks.
                            DialogFactory.showDialog(GuestInviteActivity.this,
                                    getString(R.string.dialog_title_sorry),
                                    getString(R.string.errorcode_8231_cannot_regitster_yourself),
                                    getString(R.string.alert_ok_button),
                                    null, null);
                        }
                        else
                        {
                            // A matching guest or manager ends the handler with a dialog before
                            // anything is sent. Guests are checked first, so an email in both
                            // lists gets the already-invited message.
                            List<UserData> list = UserData.getGuestUserDataList(deviceId);
                            for (Iterator<UserData> it = list.iterator(); it.hasNext(); )
                            {
                                UserData thisUserData = it.next();
                                if (HexUtils.isEqual(email, thisUserData.getEmail()))
                                {
                                    DialogFactory.showDialog(GuestInviteActivity.this,
                                            getString(R.string.dialog_title_sorry),
                                            getString(R.string.errorcode_8228_already_invited, email),
                                            getString(R.string.alert_ok_button),
                                            null, null);
                                    return false;
                                }
                            }
                            list = UserData.getManagerUserDataList(deviceId);
                            for (Iterator<UserData> it = list.iterator(); it.hasNext(); )
                            {
                                UserData thisUserData = it.next();
                                if (HexUtils.isEqual(email, thisUserData.getEmail()))
                                {
                                    DialogFactory.showDialog(GuestInviteActivity.this,
                                            getString(R.string.dialog_title_sorry),
                                            getString(R.string.errorcode_7250_cannot_invite_manager, email),
                                            getString(R.string.alert_ok_button),
                                            null, null);
                                    return false;
                                }
                            }

                            // Selection doubles as a pending-invite flag. onMessageEvent sends
                            // only while it is set, and clears it on disconnect or on an
                            // invitation result.
                            inviteButton.setSelected(true);
                            // With no device object, or one already ready, the invitation goes out
                            // now. Otherwise a connecting message is shown and a 20-second
                            // InviteTimeoutTask is armed while a connection event is awaited.
                            if (device == null || device.isAnyReady())
                            {
                                // 直接傳送邀請
                                sendInvitation();
                            }
                            else
                            {
                                // 等待是否連線成功
                                progressDialog.setMessage(getString(R.string.device_connecting));
                                // 20 * 1000 milliseconds is 20 seconds.
                                progressDialog.postDelayed(new InviteTimeoutTask(GuestInviteActivity.this), 20 * 1000);
                                runOnUiThread(new ProgressShowTask(GuestInviteActivity.this));
                            }
                        }
                    }
                }
                return false;
            }
        });

        inviteButton = (TextView) findViewById(R.id.bt_invite);
        // Performs the same checks as the Done action above; each rejection returns early with a
        // dialog.
        inviteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 取消dialog
                DialogFactory.hideProgress(GuestInviteActivity.this);

                // The network is checked first, so no device data is read while offline.
                if (XmppSender.getInstance().state != 4)
                {
                    // 如果網路狀態不可用
                    DialogFactory.showNoNetworkDialog(GuestInviteActivity.this, null);
                    return;
                }

                String email = emailField.getText().toString().replace(" ", "").toLowerCase();
                if (email.isEmpty() || !email.contains("@"))
                {
                    // 檢查 email 是否有效
                    DialogFactory.showDialog(GuestInviteActivity.this,
                            getString(R.string.error_title),
                            getString(R.string.errorcode_2027_email_invalid),
                            getString(R.string.alert_ok_button),
                            null, null);
                    return;
                }

                // 抓此裝置資料
                SesameData sesameData = SesameData.getSesameData(deviceId);

                if (AppState.Holder.instance == null)
                    AppState.Holder.instance = new AppState.Holder();
                if (MemberPreference.preferences == null)
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");

                // email 不可與 owner 的 email 相同
                if (HexUtils.isEqual(email, MemberPreference.preferences.getString("user_id", ""))
                        && HexUtils.isEqual(email, sesameData.getOwnerId()))
                {
                    DialogFactory.showDialog(GuestInviteActivity.this,
                            getString(R.string.dialog_title_sorry),
                            getString(R.string.errorcode_8234_owner_cant_be_guest),
                            getString(R.string.alert_ok_button),
                            null, null);
                }
                else if (HexUtils.isEqual(email, sesameData.getOwnerId()))
                {
                    DialogFactory.showDialog(GuestInviteActivity.this,
                            getString(R.string.dialog_title_sorry),
                            getString(R.string.errorcode_8230_cannot_regitster_yourself),
                            getString(R.string.alert_ok_button),
                            null, null);
                }
                else
                {
                    if (AppState.Holder.instance == null)
                        AppState.Holder.instance = new AppState.Holder();
                    if (MemberPreference.preferences == null)
                        throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");

                    if (HexUtils.isEqual(email, MemberPreference.preferences.getString("user_id", ""))
                            && sesameData.getPermission() == 1)
                    {
                        DialogFactory.showDialog(GuestInviteActivity.this,
                                getString(R.string.dialog_title_sorry),
                                getString(R.string.errorcode_8231_cannot_regitster_yourself),
                                getString(R.string.alert_ok_button),
                                null, null);
                    }
                    else
                    {
                        List<UserData> list = UserData.getGuestUserDataList(deviceId);
                        for (Iterator<UserData> it = list.iterator(); it.hasNext(); )
                        {
                            UserData thisUserData = it.next();
                            if (HexUtils.isEqual(email, thisUserData.getEmail()))
                            {
                                DialogFactory.showDialog(GuestInviteActivity.this,
                                        getString(R.string.dialog_title_sorry),
                                        getString(R.string.errorcode_8228_already_invited, email),
                                        getString(R.string.alert_ok_button),
                                        null, null);
                                return;
                            }
                        }
                        list = UserData.getManagerUserDataList(deviceId);
                        for (Iterator<UserData> it = list.iterator(); it.hasNext(); )
                        {
                            UserData thisUserData = it.next();
                            if (HexUtils.isEqual(email, thisUserData.getEmail()))
                            {
                                DialogFactory.showDialog(GuestInviteActivity.this,
                                        getString(R.string.dialog_title_sorry),
                                        getString(R.string.errorcode_7250_cannot_invite_manager, email),
                                        getString(R.string.alert_ok_button),
                                        null, null);
                                return;
                            }
                        }

                        inviteButton.setSelected(true);
                        // Same deferral as in the Done handler: send now, or show progress and
                        // wait for a connection event or the timeout.
                        if (device == null || device.isAnyReady())
                        {
                            // 直接傳送邀請
                            sendInvitation();
                        }
                        else
                        {
                            // 等待是否連線成功
                            progressDialog.setMessage(getString(R.string.device_connecting));
                            progressDialog.postDelayed(new InviteTimeoutTask(GuestInviteActivity.this), 20 * 1000);
                            runOnUiThread(new ProgressShowTask(GuestInviteActivity.this));
                        }
                    }
                }
            }
        });

        // Runs only after every early exit, so a screen that finished because of a missing id
        // never locks the state machine for it.
        if (DeviceStateMachineManager.instance == null)
            DeviceStateMachineManager.instance = new DeviceStateMachineManager();

        DeviceStateMachineManager.instance.lock(deviceId);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The guard is needed because onResume runs on every return to the screen and EventBus
        // rejects a second registration. Unregistering happens only in onDestroy, so events also
        // arrive while the screen is paused.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        if (DeviceStateMachineManager.instance == null)
            DeviceStateMachineManager.instance = new DeviceStateMachineManager();

        DeviceStateMachineManager stateManager = DeviceStateMachineManager.instance;
        // Locking the shared stateMachines object makes the lookup and the write of state 5 atomic
        // against other code that locks it. A missing machine is skipped.
        synchronized (stateManager.stateMachines)
        {
            DeviceStateMachine state = stateManager.getStateMachine(deviceId);
            if (state != null)
                state.state = 5;
        }

        // Progress is hidden only when getBtState returns 5, under the device's own lock; any
        // other state leaves the progress view as it is.
        if (device != null)
        {
            synchronized (device)
            {
                switch (device.getBtState())
                {
                    case 5:
                        runOnUiThread(new ProgressHideTask(GuestInviteActivity.this));
                        break;
                }
            }
        }
    }

    /**
     * 請求聯絡人權限
     */
    private void requestContactsPermission()
    {
        // A rationale dialog comes first, and the system prompt follows only when it is dismissed.
        // Below API 23 dismissing does nothing, since permissions are granted at install time
        // there.
        String title = getString(R.string.app_rationale_title);
        String message = getString(R.string.app_rationale_allow_contacts);
        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                if (Build.VERSION.SDK_INT >= 23)
                {
                    GuestInviteActivity.this.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                            REQUEST_PERMISSION);
                }
            }
        };

        DialogFactory.showDialog(this, title, message, getString(R.string.alert_ok_button), null, onDismissListener);
    }

    /**
     * Only REQUEST_PERMISSION is handled here; every other request code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // An empty result array from a cancelled request counts as a denial. A denial the
            // system will no longer ask about shows a dialog with OpenSettingsOnDismiss, while a
            // denial that can still be asked again shows nothing.
            case REQUEST_PERMISSION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    pickContact();
                }
                else if (Build.VERSION.SDK_INT >= 23 && !shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS))
                {
                    // The user denied the permission AND user doesn't want to be asked anymore
                    // 第二次詢問會直接被拒絕
                    String title = getString(R.string.app_permission_contact_dont_ask_title);
                    String message = getString(R.string.app_permission_contact_dont_ask_message);
                    DialogInterface.OnDismissListener onDismissListener = new OpenSettingsOnDismiss(this);

                    DialogFactory.showDialog(this, title, message, getString(R.string.alert_ok_button), null,
                            onDismissListener);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * MAIN mode delivers on the main thread, so the runOnUiThread calls below run their tasks
     * immediately instead of queuing them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConnectResultEvent event)
    {
        switch (event.code)
        {
            // If the device is ready, progress is hidden and a pending invite is sent. If it is
            // not ready and the manager reports it disconnected, the pending flag is cleared and a
            // failure dialog appears. Any other state keeps waiting for another event or the
            // timeout.
            case 1281:
            {
                // Events for other devices are ignored, as are all events when there is no device.
                if (device != null && event.deviceId != null && event.deviceId.equals(device.deviceId))
                {
                    if (device.isAnyReady())
                    {
                        runOnUiThread(new ProgressHideTask(GuestInviteActivity.this));
                        if (inviteButton.isSelected()) sendInvitation();
                    }
                    else
                    {
                        if (DeviceStateMachineManager.instance == null)
                            DeviceStateMachineManager.instance = new DeviceStateMachineManager();

                        if (DeviceStateMachineManager.instance.isDisconnected(device.deviceId))
                        {
                            runOnUiThread(new ProgressHideTask(GuestInviteActivity.this));
                            inviteButton.setSelected(false);

                            String title = getString(R.string.device_connection_failed_title);
                            String message = getString(R.string.device_connection_failed_message);
                            DialogInterface.OnDismissListener finishOnDismiss = new FinishOnDismiss(GuestInviteActivity.this);

                            DialogFactory.showDialog(this, title, message, getString(R.string.alert_ok_button), null,
                                    finishOnDismiss);
                        }
                    }
                }
            }
            break;

            // The pending flag is cleared whatever the outcome. On success RESULT_OK goes to the
            // launcher, and the screen finishes once the confirmation dialog is dismissed.
            case 1298:
            {
                inviteButton.setSelected(false);
                if (event.success)
                {
                    setResult(RESULT_OK);
                    runOnUiThread(new ProgressHideTask(GuestInviteActivity.this));

                    String title = getString(R.string.invitation_sent);
                    String message = getString(R.string.invitation_sent_message);
                    DialogInterface.OnDismissListener finishOnDismiss = new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            finish();
                        }
                    };

                    DialogFactory.showDialog(this, title, message, getString(R.string.alert_ok_button), null,
                            finishOnDismiss);
                }
                else
                {
                    runOnUiThread(new ProgressHideTask(GuestInviteActivity.this));
                    // Codes 1323 and 1333 get dedicated dialogs; any other code goes to the
                    // generic error dialog with the event's code and message.
                    switch (event.errorCode)
                    {
                        case 1323:
                        {
                            DialogFactory.showDialog(GuestInviteActivity.this,
                                    getString(R.string.device_alert_device_full_member_title),
                                    getString(R.string.device_alert_device_full_member_message),
                                    getString(R.string.alert_ok_button),
                                    null,
                                    null);
                        }
                        break;

                        case 1333:
                        {
                            String title = getString(R.string.error_title);
                            String message = getString(R.string.errorcode_8195_err_cannot_manage_since_not_an_owner);
                            // Runs on the OK click, not on dismissal. It sets the stored
                            // permission to -1 and saves it, or removes the stored data by id when
                            // there is no device object, then closes this screen and opens the
                            // landing screen.
                            DialogInterface.OnClickListener removeOnClick = new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // 移除這台裝置
                                    if (device != null)
                                    {
                                        device.getSesameData().setPermission(-1);
                                        device.getSesameData().save();
                                    }
                                    else
                                    {
                                        SesameData.removeSesameData(deviceId);
                                    }
                                    finish();
                                    LandingActivity.startLanding(GuestInviteActivity.this);
                                }
                            };

                            DialogFactory.showDialog(this, title, message, getString(R.string.alert_ok_button),
                                    removeOnClick, null);
                        }
                        break;

                        default:
                            DialogFactory.showErrorDialog(this, getString(R.string.error_title),
                                    event.errorCode, event.errorMessage,
                                    getString(R.string.error_more_available));
                            break;
                    }
                }
            }
            break;
        }
    }

    /**
     * Final, so subclasses cannot swap the layout whose view ids onCreate looks up.
     */
    @Override
    public final int getLayoutResId()
    {
        return R.layout.activity_guest_invite;
    }


    /**
     * Also reached from the event handler, possibly long after validation, which is why the
     * network state is checked again here.
     */
    private void sendInvitation()
    {
        if (XmppSender.getInstance().state != 4)
        {
            // 如果網路狀態不可用
            DialogFactory.showNoNetworkDialog(this, null);
            return;
        }

        // Each send arms its own 20-second InviteTimeoutTask, in addition to any armed while
        // connecting.
        progressDialog.setMessage(getString(R.string.device_adding_member));
        progressDialog.postDelayed(new InviteTimeoutTask(this), 20 * 1000);
        runOnUiThread(new ProgressShowTask(this));

        // The name comes from the stored data for this id rather than from the device object, so
        // this works when device is null.
        SesameData sesameData = SesameData.getSesameData(deviceId);

        deviceName = sesameData.getDeviceName();
        // Re-read from the field with the same normalization the validation handlers use.
        email = emailField.getText().toString().replace(" ", "").toLowerCase();
        token = AesGcmCipher.generateToken();
        extra = "";
        // 配置存取
        if (SesameManager.instance == null)
            SesameManager.instance = new SesameManager();
        int errorCode = SesameManager.addGuest(deviceId, deviceName, token, email, extra);
        // Only 1025 is treated as accepted: progress stays up and the outcome is left to later
        // events or the timeout. Any other code hides progress and shows that code with an empty
        // message.
        if (errorCode != 1025)
        {
            runOnUiThread(new ProgressHideTask(GuestInviteActivity.this));
            DialogFactory.showErrorDialog(this,
                    getString(R.string.error_title),
                    errorCode,
                    "",
                    getString(R.string.error_more_available));
        }
    }

    /**
     * 挑選email
     */
    private void pickContact()
    {
        // Below API 23 the picker opens directly. On 23 and up without the permission, the
        // rationale flow runs, and a grant calls this method again from
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23 &&
                checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
        {
            requestContactsPermission();
            return;
        }

        // The chosen email row's URI comes back to onActivityResult under REQUEST_PICK_EMAIL.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        startActivityForResult(intent, REQUEST_PICK_EMAIL);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the guarded registration in onResume.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_PICK_EMAIL:
                // A cancelled pick or a missing URI leaves the field unchanged. Only the first
                // row's Email.DATA value is used, and the cursor is closed whenever the query
                // returns one.
                if (resultCode == Activity.RESULT_OK)
                {
                    final Uri uri = data.getData();
                    if (uri == null)
                        break;

                    ContentResolver cr = getContentResolver();
                    Cursor cursor = cr.query(uri, null, null, null, null);
                    if (cursor != null)
                    {
                        if (cursor.moveToFirst())
                        {
                            int index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                            if (index >= 0) // if index was not found, its value is -1,
                            {
                                String emailAddress = cursor.getString(index);
                                if (emailField != null)
                                {
                                    emailField.setText(emailAddress);
                                }
                            }
                        }
                        cursor.close();
                    }
                }
                break;
            default:
                break;
        }

        // The superclass sees every result, including the pick handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish()
    {
        // The exit animation mirrors the one set in launch.
        super.finish();

        overridePendingTransition(R.anim.no_change, R.anim.slide_out_right);
    }

    @Override
    public final void refreshDialog()
    {
        // Built once on rootView and reused, so repeated calls show the same bar.
        if (pendingDialog == null)
            pendingDialog = Snackbar.make(rootView);
        DialogFactory.showNoticeBar(this, pendingDialog);
    }
}
