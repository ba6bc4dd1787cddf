/*
 * Encrypts and decrypts byte arrays under a password as one self-describing blob. encrypt draws
 * two random 8-byte salts and a 16-byte IV, and derives separate AES and HMAC keys from the
 * password through deriveKey. It then encrypts with AES-CBC and appends an HMAC-SHA256 over
 * everything before it. decrypt reads the same layout back, recomputes that HMAC and returns the
 * cleartext only when it matches. The static initializers pick the key-derivation path once and
 * create one Mac shared by all calls, and every failure comes back as null rather than an
 * exception.
 */
package app.sesame;

import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesHmacCryptor {

    /**
     * Set true when the first try block of the static initializer finishes, which sends deriveKey
     * through a(). pbkdf2Factory is created only when that block throws UnsatisfiedLinkError.
     */
    private static boolean nativeLoaded = false;
    private static SecretKeyFactory pbkdf2Factory = null;
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logger.debug("CHRNCryptor", "SUPPORTED_ABIS:" + Arrays.toString(Build.SUPPORTED_ABIS));
        } else {
            //noinspection deprecation
            Logger.debug("CHRNCryptor", "CPU_ABI:" + Build.CPU_ABI);
        }
        try {
            // Key derivation runs in a() on the JDK's PBKDF2-HMAC-SHA1. The fallback below uses the
            // platform PBKDF2-HMAC-SHA1 factory, and if that fails too, every encrypt and decrypt
            // returns null.
            Logger.debug("CHRNCryptor", "use:" + b());
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Logger.error("CHRNCryptor", "link failed:", e);
            try {
                pbkdf2Factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            } catch (Exception e3) {
                Logger.error("CHRNCryptor", "static initializer: failed to setup pbkdf2 key factory", e3);
            }
        }
    }

    /**
     * Created once per class load and re-keyed inside computeHmac on every call. If getInstance
     * fails it stays null, and computeHmac's catch turns the resulting exception into null.
     */
    private static Mac hmacSha256 = null;
    static {
        try {
            hmacSha256 = Mac.getInstance("HmacSHA256");
        } catch (Exception e1) {
            Logger.error("CHRNCryptor", "static initializer: failed to setup sha256 hmac", e1);
        }
    }

    private static String b() {
        return "PBKDF2WithHmacSHA1";
    }

    public static byte[] encrypt(byte[] clear, String password) {
        final byte version = 0x03;
        final byte label = 0x01;
        final int hmacLength = 32;
        try {
            SecureRandom rng = new SecureRandom();
            byte[] aesSalt = new byte[8];
            rng.nextBytes(aesSalt);
            // Each key uses its own salt, so the AES and HMAC keys differ although both come from
            // one password. A null or empty password makes deriveKey return null, and encrypt
            // returns null here.
            byte[] aesKey = deriveKey(password, aesSalt);
            if (aesKey == null) {
                return null;
            }
            byte[] hmacKey;
            byte[] hmacSalt = new byte[8];
            rng.nextBytes(hmacSalt);
            hmacKey = deriveKey(password, hmacSalt);
            if (hmacKey == null) {
                return null;
            }
            byte[] iv = new byte[16];
            rng.nextBytes(iv);
            SecretKeySpec aes = new SecretKeySpec(aesKey, "AES");
            Cipher aesCipher;

            aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipher.init(Cipher.ENCRYPT_MODE, aes, new IvParameterSpec(iv));
            byte[] encrypted = aesCipher.doFinal(clear);
            if (encrypted == null) {
                return null;
            }
            // The header is 34 bytes: version 1, label 1, two 8-byte salts and a 16-byte IV. For
            // 20 bytes of cleartext, PKCS5 padding gives 32 bytes of ciphertext, so the buffer
            // holds 34 + 32 + 32 = 98 bytes.
            ByteBuffer buf = ByteBuffer.allocate(34 + encrypted.length + hmacLength);
            buf.put(version);
            buf.put(label);
            buf.put(aesSalt);
            buf.put(hmacSalt);
            buf.put(iv);
            buf.put(encrypted);
            // The buffer is never flipped, so limit equals capacity. This range covers the header
            // and ciphertext and leaves out the 32 bytes the MAC fills next, which is the first 66
            // bytes in the 98-byte example.
            byte[] mac = computeHmac(Arrays.copyOfRange(buf.array(), 0, buf.limit() - hmacLength), hmacKey);
            if (mac == null) {
                return null;
            }
            buf.put(mac);
            return buf.array();
        } catch (Exception e2) {
            return null;
        }
    }

    public static byte[] decrypt(byte[] encrypted, String password) {
        final int hmacLength = 32;
        try {
            ByteBuffer buf = ByteBuffer.wrap(encrypted);
            // The version and label bytes are read only to move past them, and their values are
            // not checked.
            buf.get(); // version
            buf.get(); // label
            byte[] aesSalt = new byte[8];
            buf.get(aesSalt);
            byte[] hmacSalt = new byte[8];
            buf.get(hmacSalt);
            byte[] iv = new byte[16];
            buf.get(iv);
            // Everything between the IV and the last 32 bytes is ciphertext. Input of 34 to 65
            // bytes makes this size negative, and shorter input underflows earlier. Both
            // exceptions are caught and give null, as does a null array.
            byte[] ciphertext = new byte[buf.remaining() - hmacLength];
            buf.get(ciphertext);
            byte[] hmac = new byte[hmacLength];
            buf.get(hmac);
            byte[] aesKey = AesHmacCryptor.deriveKey(password, aesSalt);
            SecretKeySpec aes = new SecretKeySpec(aesKey, "AES");
            Cipher aesCipher;

            aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipher.init(Cipher.DECRYPT_MODE, aes, new IvParameterSpec(iv));
            byte[] clear = aesCipher.doFinal(ciphertext);
            byte[] hmacKey = AesHmacCryptor.deriveKey(password, hmacSalt);
            // wrap leaves limit at the array length, so this range matches the one signed in
            // encrypt: every byte before the stored MAC.
            byte[] truehmac = computeHmac(Arrays.copyOfRange(buf.array(), 0, buf.limit() - hmacLength), hmacKey);

            if (truehmac == null || truehmac.length != hmacLength) {
                return null;

            }
            // Every byte is compared with no early exit on the first match. The method returns
            // null after the loop if any byte differs.
            int diff = 0;
            for (int i = 0; i < hmacLength; i++) {
                diff |= truehmac[i] ^ hmac[i];
            }
            if (diff != 0) {
                return null;
            }
            return clear;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] deriveKey(String password, byte[] salt) {
        // With 10000 iterations and a 256-bit output, each call yields a 32-byte key. The a()
        // path encodes the password as US-ASCII, while the fallback uses its chars directly.
        final int iterationCount = 10000;
        final int bitLength = 256;
        final int byteLength = bitLength / 8;

        // decrypt does not check for this null; SecretKeySpec throws on it, and the catch still
        // returns null.
        if (password == null || (password.length() == 0)) {
            return null;
        }
        if (nativeLoaded) {
            return a(password.getBytes(Charset.forName("US-ASCII")), salt, iterationCount, byteLength);
        }
        if (pbkdf2Factory == null) {
            return null;
        }
        try {
            PBEKeySpec keyspec = new PBEKeySpec(password.toCharArray(), salt, iterationCount, bitLength);
            Key key = pbkdf2Factory.generateSecret(keyspec);
            return key.getEncoded();
        } catch (Exception e) {
            Logger.error("CHRNCryptor", "pbkdf2: exception", e);
            return null;
        }
    }

    /**
     * Widens each byte to a char in 0..255 and runs the factory named by b(), which is looked up
     * again on each call. It logs and returns null if the lookup or the derivation throws.
     */
    private static byte[] a(byte[] password, byte[] salt, int iterationCount, int byteLength) {
        // PBKDF2-HMAC-SHA1 over the password's US-ASCII bytes.
        char[] chars = new char[password.length];
        for (int i = 0; i < password.length; i++) {
            chars[i] = (char) (password[i] & 0xff);
        }
        try {
            PBEKeySpec keyspec = new PBEKeySpec(chars, salt, iterationCount, byteLength * 8);
            return SecretKeyFactory.getInstance(b()).generateSecret(keyspec).getEncoded();
        } catch (Exception e) {
            Logger.error("CHRNCryptor", "pbkdf2: exception", e);
            return null;
        }
    }

    /**
     * Re-keys the shared Mac and returns the 32-byte tag for data. Any exception, including one
     * from a null key or a missing Mac, is logged and turned into null.
     */
    private static byte[] computeHmac(byte[] data, byte[] key) {
        try {
            SecretKeySpec keyspec = new SecretKeySpec(key, hmacSha256.getAlgorithm());
            hmacSha256.init(keyspec);
            return hmacSha256.doFinal(data);
        } catch (Exception e) {
            Logger.error("CHRNCryptor", "computeSHA256HMAC: exception", e);
            return null;
        }
    }
}
