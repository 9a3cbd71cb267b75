/*
 * Encrypts and decrypts stored values with AES-128 in CBC mode under a fixed key built once from
 * this class's fully qualified name, so moving or renaming the class makes earlier values
 * unreadable. The text methods and the byte methods share seal and open: seal puts a random IV in
 * front of the ciphertext and Base64-encodes the result, and open reverses it.
 */
package com.tibco.security;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encoding of stored secrets. encrypt gives "#!" followed by the Base64 form of a
 * random 16-byte IV and the AES/CBC encryption of the UTF-8 text under this class's built-in key;
 * decrypt takes that form back. Obfuscate/DeObfuscate do the same for bytes, with no prefix, and
 * give ASCII bytes (callers store them behind a single "#").
 */
public class ObfuscationEngine {

    static final String ENCRYPTED_PREFIX = "#!";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final SecretKeySpec KEY = builtInKey();

    /**
     * The SHA-256 digest of the class name, cut to its first 16 bytes, gives an AES-128 key; a
     * digest failure would surface as IllegalStateException while the class initialises.
     */
    private static SecretKeySpec builtInKey() {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256")
                .digest(ObfuscationEngine.class.getName().getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(Arrays.copyOf(h, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** Encrypts text; the result starts with "#!". */
    public static String encrypt(char[] text) throws AXSecurityException {
        // Example: a five-character ASCII text gives 5 bytes, then 16 bytes of ciphertext after
        // padding, 32 bytes with the IV, 44 Base64 characters, and 46 characters with the prefix.
        if (text == null) throw new AXSecurityException("nothing to encrypt");
        ByteBuffer bb = StandardCharsets.UTF_8.encode(CharBuffer.wrap(text));
        byte[] plain = new byte[bb.remaining()];
        bb.get(plain);
        try {
            return ENCRYPTED_PREFIX + new String(seal(plain), StandardCharsets.US_ASCII);
        } catch (GeneralSecurityException e) {
            throw new AXSecurityException("encryption failed", e);
        } finally {
            // Only the UTF-8 copy is zeroed; the caller's char array is not changed.
            Arrays.fill(plain, (byte) 0);
        }
    }

    /** Decrypts what encrypt gave, with or without its "#!" prefix. */
    public static char[] decrypt(String encrypted) throws AXSecurityException {
        if (encrypted == null) throw new AXSecurityException("nothing to decrypt");
        // A value without the prefix is decrypted as it stands, so the bare Base64 that seal
        // produces is accepted too.
        String body = encrypted.startsWith(ENCRYPTED_PREFIX) ? encrypted.substring(2) : encrypted;
        try {
            byte[] plain = open(body.trim().getBytes(StandardCharsets.US_ASCII));
            // The UTF-8 decoder replaces malformed bytes rather than failing, so data that passes
            // the padding check always yields characters.
            CharBuffer cb = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
            Arrays.fill(plain, (byte) 0);
            char[] out = new char[cb.remaining()];
            cb.get(out);
            return out;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new AXSecurityException("not a valid encrypted value", e);
        }
    }

    /**
     * Byte counterpart of encrypt, with no prefix; a cipher failure becomes an unchecked
     * SecRTException carrying the FAILURE code.
     */
    public static byte[] Obfuscate(byte[] data) {
        try {
            return seal(data);
        } catch (GeneralSecurityException e) {
            throw new SecRTException(Context.FAILURE);
        }
    }

    /** Reverses Obfuscate; bytes that it did not give fail with SecRTException(FAILURE). */
    public static byte[] DeObfuscate(byte[] data) throws SecRTException {
        try {
            // Passing the bytes through an ASCII String lets trim strip surrounding whitespace, so
            // a stored value followed by a newline still opens.
            return open(new String(data, StandardCharsets.US_ASCII).trim().getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SecRTException(Context.FAILURE);
        }
    }

    /** Base64 (ASCII bytes) of a random IV followed by the ciphertext. */
    private static byte[] seal(byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance(TRANSFORMATION);
        c.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
        byte[] ct = c.doFinal(plain);
        byte[] all = new byte[IV_LENGTH + ct.length];
        System.arraycopy(iv, 0, all, 0, IV_LENGTH);
        System.arraycopy(ct, 0, all, IV_LENGTH, ct.length);
        return Base64.getEncoder().encode(all);
    }

    /**
     * Reverses seal: the first 16 decoded bytes are the IV and the rest is ciphertext. Anything no
     * longer than the IV is rejected, and a wrong key or damaged data typically fails in doFinal.
     */
    private static byte[] open(byte[] base64) throws GeneralSecurityException {
        byte[] all = Base64.getDecoder().decode(base64);
        if (all.length <= IV_LENGTH) throw new GeneralSecurityException("too short");
        Cipher c = Cipher.getInstance(TRANSFORMATION);
        c.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(all, 0, IV_LENGTH));
        return c.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
    }
}
