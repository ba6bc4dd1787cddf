/*
 * Checks that PayloadFilter.signCommand puts an HMAC-SHA256 of the rest of the command in its
 * first 32 bytes, keyed by the lock's device password, and that a one-bit change in the signed
 * bytes makes the check fail.
 */
package app.sesame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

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
    /**
     * The same hex string is both the device's password, through SesameData, and the key that
     * verifies decodes through HexUtils, so signer and checker share one key.
     */
    private static final String KEY_HEX = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";

    // what the lock does with a packet: HMAC-SHA256, under the device password, of everything after the first 32 bytes
    private static boolean verifies(byte[] packet) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(HexUtils.stringToBytes(KEY_HEX), "HmacSHA256"));
        byte[] expected = mac.doFinal(Arrays.copyOfRange(packet, 32, packet.length));
        return Arrays.equals(expected, Arrays.copyOf(packet, 32));
    }

    @Test
    public void aSignedCommandVerifiesAndOneChangedByteFails() throws Exception {
        SesameData data = new SesameData();
        data.setDeviceId("aabbccddeeff");
        data.setAccessId(Base64.encodeToString(new byte[16], Base64.NO_WRAP));
        data.setDevicePassword(KEY_HEX);
        SesameDevice2 lock = new SesameDevice2(data);
        lock.lastAdvBytes = new byte[6];

        byte[] packet = PayloadFilter.signCommand(SesameCommand2.CMD_UNLOCK.code, new byte[]{1, 2, 3}, lock, false);
        assertTrue(verifies(packet));

        // Flips the low bit of the last byte, which lies in the signed part after the 32-byte tag,
        // so the recomputed HMAC no longer matches the stored one.
        packet[packet.length - 1] ^= 1;
        assertFalse(verifies(packet));
    }
}
