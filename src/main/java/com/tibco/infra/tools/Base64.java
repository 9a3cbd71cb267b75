/*
 * Converts binary data to and from Base64 text using java.util.Base64's basic encoder and decoder,
 * wrapping decode errors in its own checked FormatException.
 */
package com.tibco.infra.tools;

/**
 * Base64 encoding of binary repository data (RFC 2045 alphabet, '=' padding, no line breaks).
 * Whitespace inside encoded text is skipped on decode, so wrapped text decodes as one block.
 */
public class Base64
{
    /**
     * Thrown when a string is not valid Base64 text.
     */
    public static class FormatException extends Exception
    {
        public FormatException(String message)
        {
            super(message);
        }
    }

    public Base64()
    {
    }

    public static String encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decodeString(String encoded) throws FormatException
    {
        // Whitespace is removed first because the basic decoder rejects any character outside the
        // alphabet, including line breaks; "QU\nJD" is decoded as "QUJD".
        StringBuffer buf = new StringBuffer(encoded.length());
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            if (!Character.isWhitespace(c))
                buf.append(c);
        }
        try {
            return java.util.Base64.getDecoder().decode(buf.toString());
        }
        catch (IllegalArgumentException e) {
            // The decoder's IllegalArgumentException becomes a checked FormatException so callers
            // must handle bad text.
            throw new FormatException(e.getMessage());
        }
    }

    /**
     * True for the characters that may appear in encoded text: the 64 digits and the pad '='.
     */
    public static boolean isLegalEncodedCharacter(char c)
    {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
            || c == '+' || c == '/' || c == '=';
    }
}
