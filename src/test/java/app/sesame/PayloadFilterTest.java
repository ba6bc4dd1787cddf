package app.sesame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.elvotor.sesame.model.SesameData;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PayloadFilterTest {
    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes();

    // what the lock does with a packet: HMAC-SHA256 of everything after the first 32 bytes
    private static boolean verifies(byte[] packet) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        byte[] expected = mac.doFinal(Arrays.copyOfRange(packet, 32, packet.length));
        return Arrays.equals(expected, Arrays.copyOf(packet, 32));
    }

    @Test
    public void aSignedCommandVerifiesAndOneChangedByteFails() throws Exception {
        SesameDevice2 lock = new SesameDevice2(new SesameData());
        lock.idBytes = new byte[16];
        lock.tokenBytes = new byte[6];
        lock.signingKey = KEY;
        lock.state = new CounterState();

        byte[] packet = PayloadFilter.signCommand(SesameCommand2.CMD_UNLOCK.code, new byte[]{1, 2, 3}, lock, false);
        assertTrue(verifies(packet));

        packet[packet.length - 1] ^= 1;
        assertFalse(verifies(packet));
    }
}
