/*
 * Encodes a string for a URL query or form value. ASCII letters, digits, '-', '_', '.' and '*' are
 * copied unchanged, and space becomes '+'. Every other char is turned into bytes in the given
 * charset and written as %XX with uppercase hex per byte.
 */
package com.tibco.pof.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

/** Utility class for URL encoding of strings.
 */
public class URLEncoder {
    /**
     * The set is indexed by char code; codes above 255 read as false, so such chars are always
     * percent-encoded.
     */
    static BitSet dontNeedEncoding;
    /**
     * This equals 32; subtracting it from a hex digit 'a'..'f' gives 'A'..'F'.
     */
    static final int caseDiff = ('a' - 'A');

    static {
        dontNeedEncoding = new BitSet(256);
        int i;
        for (i = 'a'; i <= 'z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = 'A'; i <= 'Z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = '0'; i <= '9'; i++) {
            dontNeedEncoding.set(i);
        }
        dontNeedEncoding.set(' '); /* encoding a space to a + is done
                                    * in the encode() method */
        dontNeedEncoding.set('-');
        dontNeedEncoding.set('_');
        dontNeedEncoding.set('.');
        dontNeedEncoding.set('*');
    }

    private URLEncoder() {
    }

    public static String encode(String s, String enc)
      throws UnsupportedEncodingException {

        StringBuffer out = new StringBuffer(s.length());
        ByteArrayOutputStream buf = new ByteArrayOutputStream(10);
        OutputStreamWriter writer = null;

        if (enc == null)
            enc = "ISO8859_1";

        // An unknown charset name makes this constructor throw UnsupportedEncodingException before
        // any output is built.
        writer = new OutputStreamWriter(buf, enc);

        for (int i = 0; i < s.length(); i++) {
            int c = (int) s.charAt(i);
            if (dontNeedEncoding.get(c)) {
                if (c == ' ') {
                    c = '+';
                }
                out.append((char) c);
            } else {
                // convert to external encoding before hex conversion
                try {
                    writer.write(c);
                    // The flush is needed for the encoded bytes to reach buf before toByteArray;
                    // on IOException the char is dropped and the buffer is cleared.
                    writer.flush();
                } catch(IOException e) {
                    buf.reset();
                    continue;
                }
                byte[] ba = buf.toByteArray();
                for (int j = 0; j < ba.length; j++) {
                    out.append('%');
                    // For example, 'é' in ISO8859_1 is byte 0xE9, which is -23 as a signed byte;
                    // shifting right by 4 and masking gives 14, which becomes 'e' and then 'E';
                    // the low nibble 9 gives '9', so the output is %E9.
                    char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
                    // converting to use uppercase letter as part of
                    // the hex value if ch is a letter.
                    if (Character.isLetter(ch)) {
                        ch -= caseDiff;
                    }
                    out.append(ch);
                    ch = Character.forDigit(ba[j] & 0xF, 16);
                    if (Character.isLetter(ch)) {
                        ch -= caseDiff;
                    }
                    out.append(ch);
                }
                // Clearing the buffer keeps this char's bytes out of the next encoded char.
                buf.reset();
            }
        }

        return out.toString();
    }
}
