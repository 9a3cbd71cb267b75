/*
 * Encrypts and decrypts text under a caller-supplied key for a chosen algorithm code, returning
 * Base64 of the head followed by the ciphertext. rename and undo both call headLength to size the
 * IV or salt and cipher to build an initialised Cipher, so undo must be given the same code and
 * key that rename used.
 */
package com.tibco.security;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of exported secrets under a caller's key: rename encrypts text to Base64, undo
 * decrypts it. Algorithm codes: 0 AES-128/CBC, 1 DES/ECB, 2 password-based DESede/CBC with SHA-1,
 * 3 DESede/ECB, any other (default 4) AES-192/CBC. CBC and password-based forms put their random
 * IV or salt in front of the ciphertext. The key must hold at least 24 bytes for codes 3 and 4.
 */
public class Crypto {

    private static final int AES_128_CBC_ALGORITHM = 0;
    private static final int DES_ECB_ALGORITHM = 1;
    private static final int PBE_DES3_CBC_SHA1_ALGORITHM = 2;
    private static final int DES3_ECB_ALGORITHM = 3;

    /**
     * One shared generator supplies every IV and salt.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Example with code 0 and the text hello: 5 UTF-8 bytes pad to 16 bytes of ciphertext, and
     * with the 16-byte IV that makes 32 bytes, which Base64 renders as 44 characters. A key
     * shorter than the chosen code needs makes SecretKeySpec throw IllegalArgumentException, which
     * is not caught here.
     */
    public static String rename(char[] text, int algorithm, byte[] key) throws AXSecurityException {
        ByteBuffer bb = StandardCharsets.UTF_8.encode(CharBuffer.wrap(text));
        byte[] plain = new byte[bb.remaining()];
        bb.get(plain);
        try {
            byte[] head = new byte[headLength(algorithm)];
            // A fresh random head on each call means the same text encrypts differently each time;
            // for the ECB codes the head is empty.
            RANDOM.nextBytes(head);
            byte[] ct = cipher(Cipher.ENCRYPT_MODE, algorithm, key, head).doFinal(plain);
            byte[] all = new byte[head.length + ct.length];
            System.arraycopy(head, 0, all, 0, head.length);
            System.arraycopy(ct, 0, all, head.length, ct.length);
            return Base64.getEncoder().encodeToString(all);
        } catch (GeneralSecurityException e) {
            throw new AXSecurityException("encryption failed", e);
        } finally {
            // The UTF-8 copy of the plaintext is zeroed whether or not encryption succeeded; the
            // caller's char array is left as it was.
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Bad Base64, a wrong key, broken padding and a too-short key all surface as
     * AXSecurityException, because IllegalArgumentException is caught alongside
     * GeneralSecurityException.
     */
    public static char[] undo(String encrypted, int algorithm, byte[] key) throws AXSecurityException {
        try {
            // trim drops surrounding whitespace, such as a trailing newline, before decoding.
            byte[] all = Base64.getDecoder().decode(encrypted.trim());
            int n = headLength(algorithm);
            // The decoded data must hold at least one byte beyond the head; for the ECB codes this
            // rejects an empty value.
            if (all.length <= n) throw new GeneralSecurityException("too short");
            byte[] plain = cipher(Cipher.DECRYPT_MODE, algorithm, key, Arrays.copyOf(all, n))
                .doFinal(all, n, all.length - n);
            CharBuffer cb = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
            char[] out = new char[cb.remaining()];
            cb.get(out);
            return out;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new AXSecurityException("decryption failed", e);
        }
    }

    /** Bytes of IV or salt in front of the ciphertext. */
    private static int headLength(int algorithm) {
        // The AES codes, including every unknown code, use a 16-byte IV, the password-based code
        // uses an 8-byte salt, and the ECB codes use none.
        switch (algorithm) {
            case DES_ECB_ALGORITHM:
            case DES3_ECB_ALGORITHM:
                return 0;
            case PBE_DES3_CBC_SHA1_ALGORITHM:
                return 8;
            default:
                return 16;
        }
    }

    /**
     * Takes only as many leading key bytes as each algorithm needs: 16 for AES-128, 8 for DES, and
     * 24 for DESede and for the default AES-192 form.
     */
    private static Cipher cipher(int mode, int algorithm, byte[] key, byte[] head) throws GeneralSecurityException {
        String transformation;
        SecretKey k;
        AlgorithmParameterSpec spec = null;
        switch (algorithm) {
            case AES_128_CBC_ALGORITHM:
                transformation = "AES/CBC/PKCS5Padding";
                k = new SecretKeySpec(key, 0, 16, "AES");
                spec = new IvParameterSpec(head);
                break;
            case DES_ECB_ALGORITHM:
                transformation = "DES/ECB/PKCS5Padding";
                k = new SecretKeySpec(key, 0, 8, "DES");
                break;
            case PBE_DES3_CBC_SHA1_ALGORITHM:
                transformation = "PBEWithSHA1AndDESede";
                k = new SecretKeySpec(key, transformation);
                // The head serves as the salt, with an iteration count of 1000.
                spec = new PBEParameterSpec(head, 1000);
                break;
            case DES3_ECB_ALGORITHM:
                transformation = "DESede/ECB/PKCS5Padding";
                k = new SecretKeySpec(key, 0, 24, "DESede");
                break;
            default:
                transformation = "AES/CBC/PKCS5Padding";
                k = new SecretKeySpec(key, 0, 24, "AES");
                spec = new IvParameterSpec(head);
        }
        Cipher c = Cipher.getInstance(transformation);
        // ECB modes take no parameters, so only the CBC and password-based forms pass spec.
        if (spec == null) c.init(mode, k);
        else c.init(mode, k, spec);
        return c;
    }
}
