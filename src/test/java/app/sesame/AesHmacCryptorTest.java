/*
 * Round-trips one byte string through AesHmacCryptor: bytes sealed with one password must decrypt
 * to the identical bytes with that password. Decrypting with any other password must return null,
 * with no exception and no garbled bytes. Runs under Robolectric with a plain Application.
 */
package app.sesame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AesHmacCryptorTest {
    @Test
    public void decryptsWhatItEncryptedAndRefusesAWrongPassword() {
        byte[] clear = "device password 0123".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = AesHmacCryptor.encrypt(clear, "correct horse");

        assertArrayEquals(clear, AesHmacCryptor.decrypt(sealed, "correct horse"));
        assertNull(AesHmacCryptor.decrypt(sealed, "wrong horse"));
    }
}
