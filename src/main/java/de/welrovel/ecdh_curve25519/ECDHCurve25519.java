package de.welrovel.ecdh_curve25519;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;

import javax.crypto.KeyAgreement;

/**
 * Curve25519 routines, run on the JDK's X25519 key agreement. The public methods check key
 * lengths before the arrays reach the key agreement.
 */
public class ECDHCurve25519 {

    private static byte[] secret_key(byte[] seed) {
        // Clamps the seed into a Curve25519 scalar (RFC 7748).
        byte[] secretKey = seed.clone();
        secretKey[0] &= (byte) 248;
        secretKey[31] &= 127;
        secretKey[31] |= 64;
        return secretKey;
    }

    /**
     * Creates a secret key from 32 random bytes taken from the given generator.
     *
     * @param rng source of the random bytes.
     * @return the secret key.
     */
    public static byte[] generate_secret_key(SecureRandom rng) {
        // The whole 32-byte seed comes from rng, and secret_key derives the secret key from it.
        byte[] seed = new byte[32];
        rng.nextBytes(seed);
        return secret_key(seed);
    }

    private static byte[] public_key(byte[] secretKey) {
        // The public key is the secret key times the base point u = 9.
        return shared_secret(secretKey, BigInteger.valueOf(9));
    }

    /**
     * Computes the public key
     *
     * @param secretKey 32 byte secret key, e.g. from {@link #generate_secret_key(SecureRandom)}
     * @return The public key
     * @throws InvalidParameterException if the key is not 32 bytes long
     */
    public static byte[] generate_public_key(byte[] secretKey) {
        // A null key throws NullPointerException here, before any key agreement.
        if (secretKey.length != 32)
            throw new InvalidParameterException("Key length must be 32");
        return public_key(secretKey);
    }

    private static byte[] shared_secret(byte[] secretKey, byte[] publicKey) {
        // Keys are little-endian u-coordinates; the top bit of the last byte is ignored (RFC 7748).
        byte[] u = new byte[32];
        for (int i = 0; i < 32; i++)
            u[i] = publicKey[31 - i];
        u[0] &= 127;
        return shared_secret(secretKey, new BigInteger(1, u));
    }

    private static byte[] shared_secret(byte[] secretKey, BigInteger u) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("XDH");
            KeyAgreement agreement = KeyAgreement.getInstance("X25519");
            agreement.init(keyFactory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, secretKey)));
            agreement.doPhase(keyFactory.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, u)), true);
            return agreement.generateSecret();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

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
