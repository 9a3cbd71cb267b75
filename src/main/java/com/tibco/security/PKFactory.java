/*
 * Reads a whole key stream into memory and returns an unopened PK of its bytes, first stripping
 * the PEM armour when a BEGIN marker is present.
 */
package com.tibco.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads private keys.
 */
public class PKFactory {

    /**
     * A shrouded key from a PEM or DER stream of an (encrypted or plain) PKCS#8 key; the stream is
     * closed. Open it with PK.getPrivateKey(password).
     */
    public static PK createShroudedPK(InputStream in) throws AXSecurityException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) bos.write(buf, 0, n);
            byte[] data = bos.toByteArray();
            // ISO-8859-1 maps each byte to one char, so string indexes match byte offsets and
            // binary DER bytes pass through the search intact.
            String text = new String(data, StandardCharsets.ISO_8859_1);
            int begin = text.indexOf("-----BEGIN");
            if (begin >= 0) {
                // The Base64 body starts after the newline that ends the BEGIN line; with no such
                // newline indexOf gives -1, start becomes 0, and the check below rejects it. Only
                // the first PEM block is read.
                int start = text.indexOf('\n', begin) + 1;
                int end = text.indexOf("-----END", start);
                if (start <= 0 || end < 0) throw new AXSecurityException("malformed PEM key");
                // The MIME decoder skips the line breaks inside the body.
                data = Base64.getMimeDecoder().decode(text.substring(start, end));
            }
            return new PK(data);
        } catch (IOException | IllegalArgumentException e) {
            throw new AXSecurityException("cannot read the private key", e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // already read
            }
        }
    }
}
