package com.tibco.security;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ObfuscationEngineTest {

    @Test
    void encryptedValuesCarryThePrefixAndDecryptBack() throws Exception {
        String stored = ObfuscationEngine.encrypt("pässword".toCharArray());
        assertTrue(stored.startsWith("#!"));
        // Encrypting the same text twice gives different results, yet both decrypt back.
        assertNotEquals(stored, ObfuscationEngine.encrypt("pässword".toCharArray()));
        assertEquals("pässword", new String(ObfuscationEngine.decrypt(stored)));
        // decrypt accepts the stored value with or without its "#!" prefix.
        assertEquals("pässword", new String(ObfuscationEngine.decrypt(stored.substring(2))));
        assertThrows(AXSecurityException.class, () -> ObfuscationEngine.decrypt("#!not-encrypted"));
    }

    @Test
    void obfuscatedBytesAreTextAndComeBack() {
        byte[] hidden = ObfuscationEngine.Obfuscate("secret".getBytes(StandardCharsets.UTF_8));
        String stored = "#" + new String(hidden, StandardCharsets.US_ASCII);
        assertEquals("secret", new String(ObfuscationEngine.DeObfuscate(stored.substring(1).getBytes()), StandardCharsets.UTF_8));
        SecRTException e = assertThrows(SecRTException.class, () -> ObfuscationEngine.DeObfuscate("plain".getBytes()));
        assertEquals(Context.FAILURE, e.mErrorCode);
    }

    @Test
    void exportEncryptionRoundTripsUnderEachAlgorithmAndRejectsAnotherKey() throws Exception {
        // Two different 24-byte ASCII keys; undo with the wrong one must not give back the text.
        byte[] key = "0123456789abcdefghijklmn".getBytes(StandardCharsets.US_ASCII);
        byte[] otherKey = "nmlkjihgfedcba9876543210".getBytes(StandardCharsets.US_ASCII);
        for (int alg = 0; alg <= 4; alg++) {
            String enc = Crypto.rename("top secret".toCharArray(), alg, key);
            assertEquals("top secret", new String(Crypto.undo(enc, alg, key)), "algorithm " + alg);
            int a = alg;
            // undo with the other key may throw or return other text; the lambda turns other text
            // into an exception, so either outcome passes.
            assertThrows(AXSecurityException.class, () -> {
                if (!"top secret".equals(new String(Crypto.undo(enc, a, otherKey)))) throw new AXSecurityException("wrong");
            }, "algorithm " + alg);
        }
    }

    @Test
    void passwordBasedExportEncryptionTakesANonAsciiKey() throws Exception {
        // In UTF-8 each ü is two bytes, so the key bytes include non-ASCII ones; algorithm 2 must
        // still round-trip with them.
        byte[] key = "schl\u00fcssel-f\u00fcr-den-export".getBytes(StandardCharsets.UTF_8);
        String enc = Crypto.rename("top secret".toCharArray(), 2, key);
        assertEquals("top secret", new String(Crypto.undo(enc, 2, key)));
    }
}
