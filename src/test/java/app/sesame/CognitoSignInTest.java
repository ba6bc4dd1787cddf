package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.sesame.stub.CognitoServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-up, confirmation and sign-in through CognitoManager, with the user pool and identity pool
 * that SesameApplication sets up, pointed at the Cognito stand-in by the local-host setting.
 */
@RunWith(RobolectricTestRunner.class)
public class CognitoSignInTest {
    /**
     * Value of sesame.local before this class ran, or null if it was unset.
     */
    private static String previous;
    private final BlockingQueue<ResultEvent<?>> events = new LinkedBlockingQueue<>();

    /** Before the application is created: its onCreate builds the pools from the setting. */
    @BeforeClass
    public static void startCognito() throws Exception {
        previous = System.getProperty("sesame.local");
        AndroidKeyStoreProvider.install();
        System.setProperty("sesame.local", "http://127.0.0.1:" + CognitoServer.start(0));
    }

    @AfterClass
    public static void restoreSetting() {
        // System.setProperty rejects a null value, so a setting that was unset before is cleared
        // instead.
        if (previous == null) {
            System.clearProperty("sesame.local");
        } else {
            System.setProperty("sesame.local", previous);
        }
    }

    @Subscribe
    public void onResult(ResultEvent<?> event) {
        events.add(event);
    }

    @After
    public void tearDown() {
        // Unregistering after each test keeps this instance from receiving events posted while
        // later tests run.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void signUpConfirmAndSignInRefuseWrongCodeAndPassword() throws Exception {
        CognitoManager manager = CognitoManager.getInstance();
        EventBus.getDefault().register(this);

        // as SignUpActivity signs up
        String email = "new.user@example.com";
        String code = PhoneTest.signUp(email, "secret-pass1", () -> next(1555));

        // Picks a six-digit code sure to differ from the real one: "111111" if the real code is
        // "000000", otherwise "000000".
        manager.confirmSignUp(email, "000000".equals(code) ? "111111" : "000000");
        assertEquals(1327, next(1556).errorCode);
        manager.confirmSignUp(email, code);
        assertTrue(next(1556).success);

        manager.login(email, "wrong-pass1");
        assertEquals(1318, next(1543).errorCode);
        manager.login(email, "secret-pass1");
        assertTrue(next(1543).success);
    }

    /**
     * Waits up to 20 seconds for a result with the given request code. Each round idles the main
     * looper so work posted to the main thread runs, then polls the queue for 20 ms. Events with
     * other codes are removed and dropped, so a later call never sees them.
     */
    private ResultEvent<?> next(int requestCode) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            ResultEvent<?> event = events.poll(20, TimeUnit.MILLISECONDS);
            if (event != null && event.requestCode == requestCode) {
                return event;
            }
        }
        throw new AssertionError("no result " + requestCode);
    }
}
