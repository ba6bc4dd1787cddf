/*
 * Shows the name and email of one manager user of a device and lets the user remove that manager.
 * onCreate reads the device and user ids from the launching intent and finishes at once if either
 * is missing. It then looks up the device and stored user data, fills the three text views and
 * wires the delete button to a confirm dialog. Confirming hands a CancellableTask to the
 * application's unlockDevice, whose callbacks post show or hide runnables on rootView and, when
 * the network is up, ask SesameManager to remove the manager. ConnectResultEvent messages with
 * code 1302, received through EventBus between onCreate and onDestroy, end the flow with a success
 * or error dialog.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import co.elvotor.sesame.model.UserData;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ManagerUserActivity extends BaseActivity implements LayoutProvider, DialogHost {
    @Override
    public final int getLayoutResId() {
        return R.layout.activity_manager_user;
    }

    /**
     * Scroll layout that receives the posted showRunnable and hideRunnable, and also the anchor
     * for the Snackbar made in refreshDialog.
     */
    ContentView rootView;
    private TextView firstNameView;
    private TextView lastNameView;
    private TextView emailView;

    /**
     * Both ids come from intent extras and are non-empty once onCreate passes its checks. The
     * removal call reads them through the activity reference.
     */
    String deviceId;
    String managerUserId;
    private UserData userData;

    /**
     * Looked up by deviceId in DeviceRegistry and passed to unlockDevice. The cast expects the
     * registry to hold a SesameDevice2 for this id.
     */
    SesameDevice2 device;
    /**
     * Created on the first refreshDialog call and reused on later calls.
     */
    private Snackbar dialog = null;

    @Override
    public final void refreshDialog() {
        // rootView must already be set by onCreate, since the Snackbar is made on it.
        if (dialog == null) {
            dialog = Snackbar.make(rootView);
        }
        DialogFactory.showProgressPopup(this, dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(R.string.subtitle_vkey_detail);
        Bundle args = getIntent().getExtras();
        // Without extras, or with an empty or missing id, the activity closes before any view
        // lookup or EventBus registration. That is why onDestroy checks isRegistered before
        // unregistering.
        if (args == null) {
            finish();
            return;
        }
        deviceId = args.getString("deviceId");
        managerUserId = args.getString("managerUserId");
        if (deviceId == null || deviceId.isEmpty() || managerUserId == null || managerUserId.isEmpty()) {
            finish();
            return;
        }
        // Both singletons are created on demand because the registry lookup below dereferences
        // DeviceRegistry.instance, and the removal path uses SesameManager.
        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }
        device = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);
        userData = UserData.getUserData(deviceId, managerUserId);
        rootView = (ContentView) findViewById(R.id.scroll_layout);
        firstNameView = (TextView) this.findViewById(R.id.firstName);
        lastNameView = (TextView) this.findViewById(R.id.lastName);
        emailView = (TextView) this.findViewById(R.id.email);

        // Captured as a final local so the anonymous listeners and the task below can reach the
        // activity's fields and views.
        final ManagerUserActivity activity = this;
        TextView deleteView = (TextView) this.findViewById(R.id.delete_vkey);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                XmppSender xmppManager = XmppSender.getInstance();
                // When XmppSender says a fast login should be tried, autoLogin is started before
                // the confirm dialog is built. The dialog is shown afterwards in either case.
                if (xmppManager.shouldTryFastLogin(activity)) {
                    if (AppState.Holder.instance == null) {
                        AppState.Holder.instance = new AppState.Holder();
                    }
                    AppState.Holder.autoLogin();
                }

                String title = activity.getString(R.string.linked_devices_delete_vkey_comfirm_title);
                String message = activity.getString(R.string.linked_key_delete_comfirm_message2);
                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        SesameApplication app = (SesameApplication) activity.getApplication();
                        // Each callback routes its view work through runOnUiThread, so it works
                        // from whichever thread calls it.
                        CancellableTask cancellableTask = new CancellableTask() {
                            @Override
                            public final void markDone() {
                                // With no network, removal is not attempted. hideRunnable is
                                // posted, an alert says connectivity is required, and the method
                                // returns before SesameManager is touched.
                                if (!NetUtilities.isNetworkAvailable(activity)) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public final void run() {
                                            ContentView view = activity.rootView;
                                            view.post(view.hideRunnable);
                                            String error = activity.getString(R.string.alert_message_sesame_requires_connectivity);
                                            String error2 = activity.getString(R.string.linked_key_delete_error_remote_only);
                                            String button = activity.getString(R.string.verb_confirm_ok);
                                            DialogFactory.showAlertDialog(activity, error, error2, button, null, null);
                                        }
                                    });
                                    return;
                                }
                                if (SesameManager.instance == null) {
                                    SesameManager.instance = new SesameManager();
                                }
                                SesameManager.removeManager(activity.deviceId, activity.managerUserId);
                            }

                            @Override
                            public final void onRun() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        ContentView view = activity.rootView;
                                        view.post(view.showRunnable);
                                    }
                                });
                            }

                            @Override
                            public final void onAbort() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        ContentView view = activity.rootView;
                                        view.post(view.hideRunnable);
                                    }
                                });
                            }

                        };
                        app.unlockDevice(activity.device, cancellableTask, null, true);
                    }
                };
                String yesTitle = activity.getString(R.string.verb_conform_yes);
                String noTitle = activity.getString(R.string.verb_confirm_cancel);
                DialogFactory.showConfirmDialog(activity, title, message, yesTitle, yesListener, noTitle, null);
            }
        });

        // First and last names appear only for registered users, while the email appears whenever
        // user data exists. A null UserData leaves all three fields empty.
        firstNameView.setText(userData != null && userData.isRegistered() ? userData.getFirstName() : "");
        lastNameView.setText(userData != null && userData.isRegistered() ? userData.getLastName() : "");
        emailView.setText(userData == null ? "" : userData.getEmail());

        // Registration is skipped when this instance is already subscribed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Runs on the main thread, so runOnUiThread below runs its Runnable at once and only view.post
     * defers hideRunnable. Only code 1302 is acted on, and any other code leaves the screen
     * unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConnectResultEvent eventMessage) {
        switch (eventMessage.code) {
            case 1302: {
                if (eventMessage.success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ContentView view = ManagerUserActivity.this.rootView;
                            view.post(view.hideRunnable);
                        }
                    });
                    // -1 is Activity.RESULT_OK, returned to the fragment that launched through
                    // start with request code 203. The activity finishes only once the completion
                    // dialog is dismissed.
                    this.setResult(-1);
                    String title = getString(R.string.unlink_managerII_complete_title);
                    String message = getString(R.string.unlink_managerII_complete_message);
                    DialogFactory.showAlertDialog(this, title, message, getString(R.string.verb_confirm_ok), null, new DialogInterface.OnDismissListener() {
                        @Override
                        public final void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ContentView view = ManagerUserActivity.this.rootView;
                            view.post(view.hideRunnable);
                        }
                    });
                    // On failure the activity stays open after the error alert, with the delete
                    // button still wired.
                    String error = getString(R.string.unlink_error_title);
                    String error2 = getString(R.string.linked_key_delete_error);
                    String button = getString(R.string.verb_confirm_ok);
                    DialogFactory.showAlertDialog(this, error, error2, button, null, null);
                }
            }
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
     * Every finish, including the early ones in onCreate, plays this slide-out animation pair.
     */
    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_down);
    }

    /**
     * Supplies both extras that onCreate requires and starts for a result with request code 203,
     * so the fragment's onActivityResult sees RESULT_OK after a successful removal.
     */
    public static void start(Fragment fragment, String deviceId, String managerUserId) {
        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, ManagerUserActivity.class);
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("managerUserId", managerUserId);
        fragment.startActivityForResult(intent, 203);
        activity.overridePendingTransition(R.anim.slide_up, R.anim.slide_in_right);
    }

    @Override
    public void onBackPressed() {
        // Back first tries to cancel a pending request. If one was cancelled the activity stays
        // open; otherwise back proceeds normally.
        if (((SesameApplication) getApplication()).cancelPendingRequest()) return;
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        // Leaving the screen cancels any pending request, and the return value is ignored here.
        super.onStop();
        ((SesameApplication) getApplication()).cancelPendingRequest();
    }
}
