/*
 * Screen for editing the current user's first and last name. onCreate fills the fields from the
 * stored profile and shows the member's user id. Pressing update, or the done key on the last-name
 * field, validates the names, checks the sender's state, shows the loading view and sends the
 * update. The outcome comes back later as a ConnectResultEvent on the main thread through
 * EventBus, which hides the loading view and shows a success or error dialog. The screen stays
 * registered from onResume until onDestroy so that this event can arrive.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.support.design.widget.TextInputLayout;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import co.elvotor.sesame.model.ProfileData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditProfileActivity extends BaseActivity implements LayoutProvider, DialogHost {

    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private TextInputLayout firstNameLayout;
    private TextInputLayout lastNameLayout;
    private ContentView loadingView;

    @Override
    public final int getLayoutResId() {
        return 2131427361;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(2131689536);

        firstNameEdit = findViewById(R.id.profile_first_name);
        lastNameEdit = findViewById(R.id.profile_last_name);
        firstNameLayout = findViewById(R.id.first_name_layout);
        lastNameLayout = findViewById(R.id.last_name_layout);
        loadingView = findViewById(R.id.loading_view);

        // A missing profile leaves the field empty instead of setting a null text.
        ProfileData profileData = ProfileData.getProfileData(AppState.Holder.getCurrentUserId());
        firstNameEdit.setText(profileData != null ? profileData.getFirstName() : "");

        profileData = ProfileData.getProfileData(AppState.Holder.getCurrentUserId());
        lastNameEdit.setText(profileData != null ? profileData.getLastName() : "");

        EditText userIdEdit = findViewById(R.id.user_id);
        userIdEdit.setText(MemberPreference.getUserId());

        // Tapping anywhere on the content area outside the inputs dismisses the soft keyboard.
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFactory.hideKeyboard(EditProfileActivity.this);
                }
            });
        }

        lastNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onUpdateProfilePressed(v);
                }
                // Returning false leaves the editor action unconsumed, so the default handling for
                // the done key still runs after the update starts.
                return false;
            }
        });
    }

    /**
     * Both fields are checked before returning, so every empty field shows its error at once.
     * Whitespace-only names count as empty: for example, "  " trims to "" and is rejected.
     */
    public void onUpdateProfilePressed(View sender) {
        DialogFactory.hideKeyboard(this);
        ProfileData profileData;
        String fName = firstNameEdit.getText().toString();
        String lName = lastNameEdit.getText().toString();
        boolean canSave = true;

        if (fName.trim().isEmpty()) {
            firstNameLayout.setError(getString(2131689534));
            canSave = false;
        } else {
            firstNameLayout.setError(null);
        }

        if (lName.trim().isEmpty()) {
            lastNameLayout.setError(getString(2131689535));
            canSave = false;
        } else {
            lastNameLayout.setError(null);
        }

        if (!canSave) return;

        // The update is only sent when the sender's state equals 4. Otherwise a dialog is shown
        // and nothing is sent, so the loading view is never shown without a pending result.
        if (!(XmppSender.getInstance().state == 4)) {
            DialogFactory.showDialog(EditProfileActivity.this, null);
            return;
        }

        // The loading view stays up until onMessageEvent hides it for the matching result code.
        loadingView.post(loadingView.showRunnable);
        profileData = ProfileData.getProfileData(AppState.Holder.getCurrentUserId());
        // With no stored profile, a new one is built that takes the member's user id as its email,
        // so the update still has a complete object to read from.
        if (profileData == null) {
            profileData = new ProfileData();
            profileData.setEmail(MemberPreference.getUserId());
        }
        profileData.setFirstName(fName);
        profileData.setLastName(lName);
        // This call only starts the update; success or failure is reported back through
        // onMessageEvent.
        AppState.Holder.sendProfileUpdate(profileData.getFirstName(),
                profileData.getLastName(), profileData.getDisplayName());
    }

    @Override
    public void finish() {
        super.finish();
        // Closing plays its own transition animation, paired with the one that start applies when
        // opening.
        this.overridePendingTransition(2130771988, 2130771992);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts until the screen is destroyed, so results arriving while paused are
        // still delivered to this screen.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops results from being delivered to a destroyed
        // screen.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Opens the screen from a fragment. The transition is applied on the fragment's activity right
     * after the start request.
     */
    public static void start(Fragment fragment) {
        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, EditProfileActivity.class);
        fragment.startActivity(intent);
        activity.overridePendingTransition(2130771991, 2130771989);
    }

    // ---------------------------------------------------------------------------------------------
    // Profile update result
    // ---------------------------------------------------------------------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConnectResultEvent event) {
        // Only results with code 1323 belong to the profile update, and other ConnectResultEvents
        // are ignored. The loading view is hidden for either outcome.
        if (event.code == 1323) {
            loadingView.post(loadingView.hideRunnable);

            if (event.success) {
                String title = getString(2131689531);
                String message = getString(2131689532);

                DialogFactory.showAlertDialog(EditProfileActivity.this, title, message,
                        getString(2131690049), null, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The screen closes with RESULT_OK only after the user dismisses
                                // the success dialog, so the caller gets the result once the
                                // message has been read.
                                EditProfileActivity.this.setResult(RESULT_OK);
                                EditProfileActivity.this.finish();
                            }
                        });
            } else {
                // Error codes 1307 and 1312 each get their own message, and any other error code
                // falls back to a general message, all under the same title and button.
                switch (event.errorCode) {
                    case 1307: {
                        String title = getString(2131690050);
                        String message = getString(2131689533);
                        DialogFactory.showAlertDialog(this, title, message, getString(2131690049), null, null);
                    }
                    break;

                    case 1312: {
                        String title = getString(2131690050);
                        String message = getString(2131689867);
                        DialogFactory.showAlertDialog(this, title, message, getString(2131690049), null, null);
                    }
                    break;

                    default: {
                        String title = getString(2131690050);
                        String message = getString(2131690035);
                        DialogFactory.showAlertDialog(this, title, message, getString(2131690049), null, null);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Loading dialog
    // ---------------------------------------------------------------------------------------------

    private Snackbar progressDialog = null;

    @Override
    public final void refreshDialog() {
        // The snackbar is created once on first use and reused on later refreshes.
        if (progressDialog == null) progressDialog = Snackbar.make(rootView);
        DialogFactory.showSnackbar(this, progressDialog);
    }
}
