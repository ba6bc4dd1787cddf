package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The login state that XMPP connection events write: a logged-in user moves between offline (1)
 * and online (2), and the connection closing after a sign-out leaves the user signed out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoginStateTest {

    @Test
    public void connectionClosingKeepsSignedOutUserSignedOut() {
        MemberPreference.preferences = RuntimeEnvironment.getApplication().getSharedPreferences("member", Context.MODE_PRIVATE);
        MemberPreference.setLoginState(2);
        XmppSender.getInstance().connectionClosed();
        assertTrue(AppState.isLoggedIn());
        assertEquals(1, MemberPreference.preferences.getInt("LoginState", 0));

        MemberPreference.clearPreferences();
        XmppSender.getInstance().connectionClosed();
        assertFalse(AppState.isLoggedIn());
    }
}
