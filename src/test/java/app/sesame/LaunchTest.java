package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import co.elvotor.sesame.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app starts as the manifest declares it and its launch screen shows the welcome and
 * login panels. Run as the start command runs it (same runner and graphics), so the application
 * it starts, with its clients pointed at the runner's stand-ins, is not shared with other tests.
 */
@RunWith(StartConsole.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launchScreenShowsWelcomeAndLoginPanels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(SesameApplication.class, app.getClass());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ShadowLooper.shadowMainLooper().idle();

        // Bluetooth and location checks passed: no dialog, the splash with both panels is shown.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
        View welcome = activity.findViewById(R.id.welcome_panel);
        View login = activity.findViewById(R.id.login_panel);
        assertTrue(welcome.isShown() && login.isShown());
        assertEquals(0f, welcome.getTranslationX(), 0f);
        assertTrue(login.getTranslationX() > 0);
    }
}
