/*
 * Checks SnoozeDuration under Robolectric: one label per enum constant, in declaration order, read
 * from the app's strings, and fromSeconds picking a delay for a count of seconds.
 */
package app.sesame;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The plain Application stands in for the manifest's application class, so the app's own startup
 * stays out of this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SnoozeDurationTest {
    @Test
    public void autoLockDelayLabelsComeFromTheAppStrings() {
        List<String> labels = SnoozeDuration.getLabels(RuntimeEnvironment.getApplication());
        assertEquals(SnoozeDuration.values().length, labels.size());
        assertEquals("5 sec", labels.get(0));
        assertEquals("1 min", labels.get(SnoozeDuration.OneMin.ordinal()));
        assertEquals("4 min", labels.get(labels.size() - 1));
    }

    @Test
    public void secondsRoundUpToTheNextDelay() {
        // 1000 lies past every delay and gets the last.
        assertEquals(SnoozeDuration.OneMin, SnoozeDuration.fromSeconds(0));
        assertEquals(SnoozeDuration.SevenSec, SnoozeDuration.fromSeconds(6));
        assertEquals(SnoozeDuration.FourMin, SnoozeDuration.fromSeconds(1000));
    }
}
