/*
 * Checks Curve25519 key agreement: two random secret keys each give a public key, and each side
 * combines its own secret with the other's public key. Both sides must reach the same 32-byte
 * shared secret, while the two public keys must differ.
 */
package de.welrovel.ecdh_curve25519;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.Test;

public class ECDHCurve25519Test {
    @Test
    public void twoKeyPairsAgreeOnOneSecret() {
        SecureRandom rng = new SecureRandom();
        byte[] appSecret = ECDHCurve25519.generate_secret_key(rng);
        byte[] gatewaySecret = ECDHCurve25519.generate_secret_key(rng);
        byte[] appPublic = ECDHCurve25519.generate_public_key(appSecret);
        byte[] gatewayPublic = ECDHCurve25519.generate_public_key(gatewaySecret);

        byte[] appShared = ECDHCurve25519.generate_shared_secret(appSecret, gatewayPublic);
        byte[] gatewayShared = ECDHCurve25519.generate_shared_secret(gatewaySecret, appPublic);

        assertEquals(32, appShared.length);
        assertArrayEquals(appShared, gatewayShared);
        assertFalse(Arrays.equals(appPublic, gatewayPublic));
    }
}
