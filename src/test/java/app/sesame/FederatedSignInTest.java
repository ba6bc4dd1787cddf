package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import co.elvotor.sesame.R;
import co.elvotor.sesame.home.LaunchingActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A5, A6: the launch screen's Facebook and Google buttons sign in with the account typed on the other app's
 * sign-in screen (their stand-ins), through procedure 28 to the online login; A10: an e-mail account links
 * and unlinks a Google login (procedures 35, 36).
 */
public class FederatedSignInTest extends PhoneTest {
    @Test
    public void signInWithGoogle() throws Exception {
        signInFrom(R.id.btn_device_add, "gail@example.com");
        assertEquals("accounts.google.com", MemberPreference.getLoginsProviderName());
    }

    @Test
    public void signInWithFacebook() throws Exception {
        signInFrom(R.id.btn_device_sync, "fern@example.com");
        assertEquals("graph.facebook.com", MemberPreference.getLoginsProviderName());
    }

    @Test
    public void linkAndUnlinkGoogle() throws Exception {
        signIn("linda@example.com", "secret-pass1");
        AppState.Holder.saveLogin("Google", token("accounts.google.com", "linda@example.com"));
        ConnectResultEvent linked = (ConnectResultEvent) next(e -> e.code == 1327);
        assertTrue("link failed with " + linked.errorCode + " " + linked.errorMessage, linked.success);
        assertTrue(MemberPreference.getInstance().getBoolean("EnableGoogleOauth", false));
        assertEquals("Linda Gray", MemberPreference.getGoogleFullName());

        AppState.Holder.deleteFederated("Google");
        ConnectResultEvent unlinked = (ConnectResultEvent) next(e -> e.code == 1328);
        assertTrue("unlink failed with " + unlinked.errorCode, unlinked.success);
        assertFalse(MemberPreference.getInstance().getBoolean("EnableGoogleOauth", false));
    }

    /** Taps the button, answers the other app's sign-in screen (and the Facebook SDK's in between), then expects the online login. */
    private void signInFrom(int button, String email) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<LaunchingActivity> launching = Robolectric.buildActivity(LaunchingActivity.class).setup();
        launching.get().findViewById(button).performClick();
        launching.pause().stop();
        List<Activity> askers = new ArrayList<>();
        List<Intent> asks = new ArrayList<>();
        Activity asker = launching.get();
        Activity shown;
        EditText[] fields = {null, null};
        while (true) {
            Intent asked = shadowOf(asker).getNextStartedActivityForResult().intent;
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(asked.getComponent().getClassName()).asSubclass(Activity.class), asked);
            shadowOf(screen.get()).setCallingActivity(asker.getComponentName());
            shown = screen.setup().get();
            askers.add(asker);
            asks.add(asked);
            fields(shown.getWindow().getDecorView(), fields);
            if (fields[0] != null) {
                break;
            }
            asker = shown; // the Facebook SDK's login screen, which starts the Facebook app's
        }
        fields[0].setText(email);
        fields[1].setText(email.substring(0, 1).toUpperCase() + email.substring(1, email.indexOf('@')) + " Gray");
        ((ViewGroup) fields[0].getParent()).getChildAt(2).performClick();
        // each screen's answer goes to the one that asked: the other app's to the SDK's, that to the launch screen
        for (int i = askers.size() - 1; i >= 0; i--) {
            Activity answering = shown;
            await("the sign-in screen's answer", answering::isFinishing);
            shadowOf(askers.get(i)).receiveResult(asks.get(i), shadowOf(answering).getResultCode(), shadowOf(answering).getResultIntent());
            shown = askers.get(i);
        }
        launching.restart().resume();
        ConnectResultEvent federated = (ConnectResultEvent) next(e -> e.code == 1326);
        assertTrue("procedure 28 failed with " + federated.errorCode, federated.success);
        ConnectResultEvent login = (ConnectResultEvent) next(e -> e.code == 1305);
        assertTrue("online login failed with " + login.errorCode, login.success);
        assertEquals(email, MemberPreference.preferences.getString("user_id", ""));
        launching.pause().stop().destroy();
    }

    private static void fields(View view, EditText[] found) {
        if (view instanceof EditText) {
            found[found[0] == null ? 0 : 1] = (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            fields(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** A token of that provider for the e-mail, from the stand-ins' issuer (as the other app's sign-in gets it). */
    private static String token(String issuer, String email) throws Exception {
        return TypedAccountSignIn.post(new JSONObject().put("issuer", issuer).put("email", email).put("given_name", "Linda")
                .put("family_name", "Gray")).getString("token");
    }
}
