/*
 * Holds the app's symmetric crypto on a shared SecureRandom. Random values are 16 bytes, turned
 * into hex where a string is returned. The password form is AES-GCM with a fresh IV,
 * Base64-encoded. Packet encryption is CCM, built by hand on a raw AES block cipher: a CTR
 * keystream from counter 1 for the data, and a CBC-MAC for the tag, which is masked with the
 * counter-0 block. Key derivation is a single-block HKDF.
 */
package app.sesame;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's symmetric crypto: random passwords, tokens, keys and salts; the device password as
 * stored on the server (AES-GCM under the app key, Base64); the gateway's packets (AES-CCM with a
 * 7-byte nonce and an 8-byte tag); and the gateway owner key (HKDF-SHA256).
 */
public final class AesGcmCipher {
    private static final SecureRandom random = new SecureRandom();
    /**
     * An AES-128 key made from the first 16 of the digest's 32 bytes.
     */
    private static final byte[] appKey = sha256("device password key".getBytes(StandardCharsets.UTF_8), 16);
    /**
     * Tag length in bytes; it also sets the flags field M' = (8 - 2) / 2 = 3 in cbcMac.
     */
    private static final int TAG_LENGTH = 8;

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] sha256(byte[] data, int length) {
        try {
            // copyOf truncates the 32-byte digest to the requested length.
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(data), length);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new device password: 16 random bytes as hex. */
    public static String generatePassword() {
        return HexUtils.toHex(randomBytes(16));
    }

    /** A new request token: 16 random bytes as hex. */
    public static String generateToken() {
        return HexUtils.toHex(randomBytes(16));
    }

    /** A new 128-bit key as hex. */
    public static String generateRandomKey() {
        return HexUtils.toHex(randomBytes(16));
    }

    public static byte[] generateSalt() {
        return randomBytes(16);
    }

    /**
     * HKDF-SHA256 of the shared secret with the salt and info; 16 bytes.
     */
    public static byte[] deriveKey(byte[] secret, byte[] salt, byte[] info) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // HKDF extract step: PRK = HMAC(salt, secret).
            mac.init(new SecretKeySpec(salt, "HmacSHA256"));
            byte[] prk = mac.doFinal(secret);
            // HKDF expand step: T(1) = HMAC(PRK, info || 0x01). One block of 32 bytes covers the
            // 16 returned, so no further rounds are needed.
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            mac.update(info);
            mac.update((byte) 1);
            return Arrays.copyOf(mac.doFinal(), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The device password as the server keeps it: Base64 of a 12-byte IV and the AES-GCM output.
     */
    public static String encrypt(String plainText) {
        try {
            // A new 12-byte IV is drawn on every call and written in front of the output, where
            // decrypt reads it back.
            byte[] iv = randomBytes(12);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(appKey, "AES"), new GCMParameterSpec(128, iv));
            // The output carries a 16-byte GCM tag. Example: a 32-character hex password gives 48
            // bytes, 60 with the IV, and 80 Base64 characters.
            byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.error("AesGcmCipher", "encrypt: " + e);
            return null;
        }
    }

    /**
     * A text that encrypt did not make (a member's password, posted as it is) comes back unchanged.
     */
    public static String decrypt(String cipherText) {
        try {
            byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV. Bad Base64, a too-short input or a tag failure all
            // land in the catch.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(appKey, "AES"), new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return cipherText;
        }
    }

    /**
     * AES-CCM: the plain text encrypted, followed by the 8-byte tag over the aad and the text.
     */
    public static byte[] encrypt(byte[] nonce, byte[] key, byte[] plainText, byte[] aad)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException, NoSuchProviderException {
        Cipher aes = aes(key);
        // Room for the tag is reserved after the encrypted text. Example: 20 plain bytes give a
        // 28-byte result.
        byte[] out = ctr(aes, nonce, plainText, TAG_LENGTH);
        byte[] tag = cbcMac(aes, nonce, plainText, aad);
        // S0 is the keystream block for counter 0. It only masks the tag, which is why data blocks
        // start at counter 1.
        byte[] s0 = aes.doFinal(counterBlock(nonce, 0));
        for (int i = 0; i < TAG_LENGTH; i++) {
            out[plainText.length + i] = (byte) (tag[i] ^ s0[i]);
        }
        return out;
    }

    /**
     * The inverse of encrypt; a wrong tag throws AEADBadTagException.
     */
    public static byte[] decrypt(byte[] nonce, byte[] key, byte[] cipherText, byte[] aad)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException, NoSuchProviderException {
        // Anything shorter than the tag cannot hold one.
        if (cipherText.length < TAG_LENGTH) {
            throw new AEADBadTagException("too short");
        }
        Cipher aes = aes(key);
        int length = cipherText.length - TAG_LENGTH;
        byte[] plainText = ctr(aes, nonce, Arrays.copyOf(cipherText, length), 0);
        // The MAC is computed over the recovered plain text, so it matches only if the key, nonce,
        // aad and data all match.
        byte[] tag = cbcMac(aes, nonce, plainText, aad);
        byte[] s0 = aes.doFinal(counterBlock(nonce, 0));
        // Differences in all 8 bytes are OR-ed together before any decision is taken.
        int diff = 0;
        for (int i = 0; i < TAG_LENGTH; i++) {
            diff |= (tag[i] ^ s0[i]) ^ cipherText[length + i];
        }
        if (diff != 0) {
            throw new AEADBadTagException("tag mismatch");
        }
        return plainText;
    }

    private static Cipher aes(byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        // ECB without padding serves as the bare block cipher; each doFinal enciphers exactly one
        // 16-byte block.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return aes;
    }

    // A_i: flags (L' = 14 - nonce length), nonce, counter
    private static byte[] counterBlock(byte[] nonce, long counter) {
        byte[] block = new byte[16];
        // The flags byte holds L - 1. With a 7-byte nonce, L is 8 and the flags byte is 7.
        block[0] = (byte) (14 - nonce.length);
        System.arraycopy(nonce, 0, block, 1, nonce.length);
        // The counter fills bytes nonce.length + 1 to 15 big-endian; with a 7-byte nonce, that is
        // bytes 8 to 15.
        for (int i = 15; i > nonce.length; i--) {
            block[i] = (byte) counter;
            counter >>>= 8;
        }
        return block;
    }

    private static byte[] ctr(Cipher aes, byte[] nonce, byte[] data, int extra)
            throws IllegalBlockSizeException, BadPaddingException {
        byte[] out = new byte[data.length + extra];
        for (int i = 0; i < data.length; i += 16) {
            // Block k of the data (from 0) is XOR-ed with the encryption of counter k + 1.
            byte[] s = aes.doFinal(counterBlock(nonce, i / 16 + 1));
            // A last partial block uses only as many keystream bytes as remain.
            for (int j = i; j < Math.min(i + 16, data.length); j++) {
                out[j] = (byte) (data[j] ^ s[j - i]);
            }
        }
        return out;
    }

    private static byte[] cbcMac(Cipher aes, byte[] nonce, byte[] plainText, byte[] aad)
            throws IllegalBlockSizeException, BadPaddingException {
        int aadLength = aad == null ? 0 : aad.length;
        byte[] b0 = new byte[16];
        // 0x40 marks the aad, 3 << 3 is the tag size, and the low bits are L - 1. With aad and a
        // 7-byte nonce this is 0x5F.
        b0[0] = (byte) ((aadLength > 0 ? 0x40 : 0) | (((TAG_LENGTH - 2) / 2) << 3) | (14 - nonce.length));
        System.arraycopy(nonce, 0, b0, 1, nonce.length);
        long length = plainText.length;
        // B0 ends with the plain-text length, big-endian, in the same L bytes the counter uses.
        for (int i = 15; i > nonce.length; i--) {
            b0[i] = (byte) length;
            length >>>= 8;
        }
        byte[] x = aes.doFinal(b0);
        if (aadLength > 0) {
            // The aad is prefixed with its 2-byte length and zero-padded to whole blocks. Example:
            // 5 aad bytes need 7 bytes, so one 16-byte block.
            byte[] a = new byte[((aadLength + 2 + 15) / 16) * 16];
            a[0] = (byte) (aadLength >> 8);
            a[1] = (byte) aadLength;
            System.arraycopy(aad, 0, a, 2, aadLength);
            x = chain(aes, x, a);
        }
        // The plain text is zero-padded to whole blocks; empty text adds no block, and the MAC is
        // then B0 and the aad alone.
        return chain(aes, x, Arrays.copyOf(plainText, ((plainText.length + 15) / 16) * 16));
    }

    private static byte[] chain(Cipher aes, byte[] x, byte[] blocks)
            throws IllegalBlockSizeException, BadPaddingException {
        for (int i = 0; i < blocks.length; i += 16) {
            for (int j = 0; j < 16; j++) {
                // x is changed in place and then replaced by the next cipher output, chaining each
                // block into the MAC.
                x[j] ^= blocks[i + j];
            }
            x = aes.doFinal(x);
        }
        return x;
    }
}
