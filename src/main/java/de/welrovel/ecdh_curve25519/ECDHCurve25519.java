package de.welrovel.ecdh_curve25519;

import java.security.InvalidParameterException;
import java.security.SecureRandom;

/**
 * Wraps native Curve25519 routines. The public methods check key lengths before the arrays reach
 * native code.
 */
public class ECDHCurve25519 {

    private static native byte[] secret_key(byte[] seed);

    /**
     * Creates a secret key from 32 random bytes taken from the given generator.
     *
     * @param rng source of the random bytes.
     * @return the secret key.
     */
    public static byte[] generate_secret_key(SecureRandom rng) {
        // The whole 32-byte seed comes from rng, and the native call derives the secret key from
        // it.
        byte[] seed = new byte[32];
        rng.nextBytes(seed);
        return secret_key(seed);
    }

    private static native byte[] public_key(byte[] secretKey);

    /**
     * Computes the public key
     *
     * @param secretKey 32 byte secret key, e.g. from {@link #generate_secret_key(SecureRandom)}
     * @return The public key
     * @throws InvalidParameterException if the key is not 32 bytes long
     */
    public static byte[] generate_public_key(byte[] secretKey) {
        // A null key throws NullPointerException here, before any native call.
        if (secretKey.length != 32)
            throw new InvalidParameterException("Key length must be 32");
        return public_key(secretKey);
    }

    private static native byte[] shared_secret(byte[] secretKey, byte[] publicKey);

    /**
     * Computes the raw shared secret from a secret key and a public key.
     *
     * @param secretKey the 32 byte secret key
     * @param publicKey the 32 byte public key, e.g. from {@link #generate_public_key(byte[])}
     * @return shared secret
     * @throws InvalidParameterException if either key is not 32 bytes long
     */
    public static byte[] generate_shared_secret(byte[] secretKey, byte[] publicKey) {
        // Both keys must be exactly 32 bytes. Either one failing gives the same exception and
        // message.
        if (secretKey.length != 32 || publicKey.length != 32)
            throw new InvalidParameterException("Key length must be 32");
        return shared_secret(secretKey, publicKey);
    }
}
