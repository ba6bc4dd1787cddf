package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import co.elvotor.sesame.home.LandingActivity;
import co.elvotor.sesame.home.LaunchingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A1, F2: a kept session. Credentials the app refreshes stay signed in at the backend, and the launch
 * screen, finding the session, signs in again by itself (autoLogin) and opens the drawer.
 */
public class SessionTest extends PhoneTest {
    @Test
    public void aKeptSessionResumesFromTheLaunchScreen() throws Exception {
        signIn("kept@example.com", "secret-pass1");
        CredentialsHolder.credentialsProvider.refresh();
        events.clear();
        AppState.Holder.instance.fetchKeychain();
        assertTrue(((ResultEvent<?>) next(e -> e instanceof ResultEvent && ((ResultEvent<?>) e).requestCode == 1585)).success);

        Robolectric.buildActivity(LaunchingActivity.class).setup();
        Intent[] next = new Intent[1];
        await("the next screen", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(LandingActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
