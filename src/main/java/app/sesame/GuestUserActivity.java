/*
 * Shows one guest user of a device and lets the owner remove that guest. onCreate reads the device
 * and guest ids from the intent extras and finishes if either is missing or empty. Otherwise it
 * looks up the device and stored UserData, fills the name and email fields, and registers with the
 * EventBus. Delete asks for confirmation, then runs the removal through the application's
 * unlockDevice with a task that shows and hides the loading view and checks connectivity before
 * asking SesameManager to remove the guest. The outcome arrives as a code 1300 event, which either
 * reports an error or sets RESULT_OK and closes the screen once the message is dismissed.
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

public class GuestUserActivity extends BaseActivity implements DeviceAware, DialogHost {
  String deviceId;
  SesameDevice2 device;
  String guestUserId;
  private UserData userData;
  private TextView firstNameView;
  private TextView lastNameView;
  private TextView emailView;

  ContentView loadingView;
  /**
   * Created lazily in refreshDialog and reused on later calls.
   */
  private Snackbar dialog = null;

  @Override public final int getLayoutResId() {
    return R.layout.activity_contact_item;
  }

  @Override public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.guest_label);
    final Bundle bundle = getIntent().getExtras();
    // With no extras there is nothing to show, so the screen closes at once.
    if (bundle == null) {
      finish();
      return;
    }
    deviceId = bundle.getString("deviceId");
    guestUserId = bundle.getString("guestUserId");
    if (deviceId != null && !deviceId.isEmpty() && guestUserId != null && !guestUserId.isEmpty()) {
      // The anonymous listeners and tasks below reach the activity's fields through this captured
      // reference.
      final GuestUserActivity activity = this;
      // make sure the device manager exists before a guest can be removed
      SesameManager.getInstance();
      device = (SesameDevice2) DeviceRegistry.getInstance().getDevice(deviceId);
      userData = UserData.getUserData(deviceId, guestUserId);
      loadingView = (ContentView) findViewById(R.id.loading_view);
      firstNameView = (TextView) findViewById(R.id.first_name);
      lastNameView = (TextView) findViewById(R.id.last_name);
      emailView = (TextView) findViewById(R.id.email);
      final TextView deleteBtn = (TextView) findViewById(R.id.delete_btn);
      deleteBtn.setOnClickListener(new View.OnClickListener() {
        @Override public final void onClick(final View p1) {
          // When a fast login should be tried, auto login is started before the confirmation
          // dialog appears.
          if (XmppSender.getInstance().shouldTryFastLogin(activity)) {
            AppState.Holder.autoLogin();
          }
          final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public final void onClick(final DialogInterface dialog, final int which) {
              ((SesameApplication) activity.getApplication()).unlockDevice(activity.device,
                  new CancellableTask() {
                    @Override public final void onRun() {
                      activity.runOnUiThread(new Runnable() {
                        @Override public final void run() {
                          // runOnUiThread plus post lets the loading view change from whatever
                          // thread calls onRun.
                          activity.loadingView.post(activity.loadingView.showRunnable);
                        }
                      });
                    }

                    @Override public final void onAbort() {
                      activity.runOnUiThread(new Runnable() {
                        @Override public final void run() {
                          activity.loadingView.post(activity.loadingView.hideRunnable);
                        }
                      });
                    }

                    @Override public final void markDone() {
                      // With no network the guest is not removed; the loading indicator is hidden
                      // and a message is shown.
                      if (!NetUtilities.isNetworkAvailable(activity)) {
                        activity.runOnUiThread(new Runnable() {
                          @Override public final void run() {
                            activity.loadingView.post(activity.loadingView.hideRunnable);
                          }
                        });
                        DialogFactory.showMessage(activity,
                            activity.getString(R.string.no_internet_connection),
                            activity.getString(R.string.network_error_message),
                            activity.getString(R.string.capital_ok), null, null);
                        return;
                      }
                      // removeGuest returns nothing here, so success or failure is reported only
                      // through the code 1300 event handled in onMessageEvent.
                      SesameManager.getInstance().removeGuest(activity.deviceId, activity.guestUserId);
                    }
                  }, null, true);
            }
          };
          DialogFactory.showConfirmation(activity,
              activity.getString(R.string.delete_title_are_you_sure),
              activity.getString(R.string.guest_will_be_deleted_confirm),
              activity.getString(R.string.delete), listener, activity.getString(R.string.cancel),
              null);
        }
      });
      String firstName;
      // First and last names are shown only for registered users, while the email is shown
      // whenever any UserData exists.
      if (userData != null && userData.isRegistered()) {
        firstName = userData.getFirstName();
      } else {
        firstName = "";
      }
      firstNameView.setText(firstName);
      String lastName;
      if (userData != null && userData.isRegistered()) {
        lastName = userData.getLastName();
      } else {
        lastName = "";
      }
      lastNameView.setText(lastName);
      String email;
      if (userData == null) {
        email = "";
      } else {
        email = userData.getEmail();
      }
      emailView.setText(email);
      // The isRegistered guard matters because EventBus throws if the same subscriber registers
      // twice.
      if (!(EventBus.getDefault().isRegistered(activity))) {
        EventBus.getDefault().register(activity);
      }
      // Returning here skips the finish below, which is reached only when an id is missing or
      // empty.
      return;
    }
    finish();
  }

  @Subscribe(threadMode = ThreadMode.MAIN) public void onMessageEvent(
      final ConnectResultEvent event) {
    switch (event.code) {
      // result of removing the guest
      case 1300:
        if (event.success) {
          runOnUiThread(new Runnable() {
            @Override public final void run() {
              loadingView.post(loadingView.hideRunnable);
            }
          });
          // RESULT_OK is set before the dialog, so the launching fragment receives it when finish
          // runs on dismiss.
          setResult(RESULT_OK);
          DialogFactory.showMessage(this, getString(R.string.account_deleted),
              getString(R.string.the_guest_user_has_been_removed),
              getString(R.string.capital_ok), null, new DialogInterface.OnDismissListener() {
                @Override public final void onDismiss(final DialogInterface dialog) {
                  finish();
                }
              });
        } else {
          runOnUiThread(new Runnable() {
            @Override public final void run() {
              loadingView.post(loadingView.hideRunnable);
            }
          });
          DialogFactory.showMessage(this, getString(R.string.error_text), getString(
              R.string.error_remove_guest_failed), getString(R.string.capital_ok), null, null);
        }
        break;
      default:
        break;
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // The guard covers screens that finished in onCreate before ever registering.
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
  }

  @Override public void finish() {
    super.finish();
    // The exit animation is applied right after finishing so it plays instead of the default
    // transition.
    overridePendingTransition(R.anim.anim_offscreen_left, R.anim.anim_offscreen_right);
  }

  public static void launch(final Fragment fragment, final String deviceId, final String guestUserId) {
    final Activity latestContext = fragment.getActivity();
    final Intent intent = new Intent(latestContext, GuestUserActivity.class);
    intent.putExtra("deviceId", deviceId);
    intent.putExtra("guestUserId", guestUserId);
    // Request code 205 lets the fragment recognise this screen's result, which is RESULT_OK after
    // a guest is removed.
    fragment.startActivityForResult(intent, 205);
    latestContext.overridePendingTransition(R.anim.anim_onscreen_right, R.anim.anim_onscreen_left);
  }

  @Override public void onBackPressed() {
    // When cancelPendingRequest returns true, the back press is consumed and the screen stays
    // open.
    if (((SesameApplication) getApplication()).cancelPendingRequest()) {
      return;
    }
    super.onBackPressed();
  }

  @Override public void onStop() {
    super.onStop();
    ((SesameApplication) getApplication()).cancelPendingRequest();
  }

  @Override public final void refreshDialog() {
    if (dialog == null) {
      // The snackbar is built once on rootView and reused for every refresh.
      dialog = Snackbar.make(rootView);
    }
    DialogFactory.showSnackbar(this, dialog);
  }
}
