/*
 * Signs a user in with a promotion file in place, then checks the landing screen's banner, the
 * Custom Tab intent it starts, and the report that follows the screen's result. The flow is
 * awaited through the shared event list: result 1622 must succeed before the banner is used, and
 * 1623 after the screen gets its result back. The state property is set before sign-in and cleared
 * in finally, so later tests in the same JVM don't see this directory.
 */
package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import co.elvotor.sesame.R;
import co.elvotor.sesame.home.LandingActivity;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * F6: the drawer shows the promotion the backend serves; its Custom Tab opens, and when it closes the
 * app reports how long it was open.
 */
public class PromotionTest extends PhoneTest {
    @Test
    public void aPromotionOpensAndItsTimeIsReported() throws Exception {
        Path state = Files.createTempDirectory("promotion");
        // The URL written here is the one the started intent's data must equal further down.
        Files.writeString(state.resolve("promotion.json"), "{\"url\": \"https://example.com/offer\"}");
        System.setProperty("sesame.state", state.toString());
        try {
            signIn("promoted@example.com", "secret-pass1");
            ActivityController<LandingActivity> drawer = Robolectric.buildActivity(LandingActivity.class).setup();
            assertTrue(((ResultEvent<?>) next(e -> e instanceof ResultEvent && ((ResultEvent<?>) e).requestCode == 1622)).success);
            View banner = drawer.get().findViewById(R.id.toolbar_promo);
            // The banner's click listener may be attached only after the looper runs, so the test
            // idles until it is there rather than clicking at once.
            await("the banner", banner::hasOnClickListeners);
            banner.performClick();
            Intent tab = shadowOf(drawer.get()).getNextStartedActivity();
            assertNotNull(tab);
            assertEquals("https://example.com/offer", String.valueOf(tab.getData()));
            // the tab closed: the drawer gets request 700's result and resumes
            drawer.pause().stop();
            // The screen is stopped first so the result arrives while it is in the background; it
            // gets RESULT_CANCELED with no data.
            shadowOf(drawer.get()).receiveResult(tab, Activity.RESULT_CANCELED, null);
            drawer.restart().resume();
            assertTrue(((ResultEvent<?>) next(e -> e instanceof ResultEvent && ((ResultEvent<?>) e).requestCode == 1623)).success);
        } finally {
            System.clearProperty("sesame.state");
        }
    }
}
