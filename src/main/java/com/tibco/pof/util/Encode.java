package com.tibco.pof.util;

import com.tibco.pof.log.Logger;

/**
 * Base 64 encoding and decoding routines.
 */
public final class Encode {

	private static final String LOG_CATEGORY = "Encode";
	// encode table for base64
    private static final String mEncodeTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Converts character array to byte array
     * @param aChars string to convert
     * @param aCharSet character set to use
     * @return byte array, empty if the conversion fails
     */
    public static byte[] toByteArray(final char[] aChars, final String aCharSet) {
    	try {
    		return (new String(aChars)).getBytes(aCharSet);
    	} catch (Exception ex) {
    		Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
    		return new byte[0];
    	}
    }

    /**
     * Encodes a byte array in Base 64 format and returns a string
     * @param aIn string of octets (characters) to be encoded
     * @return Base 64 encoding of the input string
     * @throws Exception in case of encoding problems
     */
    public static String encode(final byte[] aIn) throws Exception {
    	int n = aIn.length;
        // m is the largest multiple of 3 not above n, and k is the 0 to 2 leftover bytes. Example:
        // n = 7 gives m = 6 and k = 1.
        int m = n - (n%3 > 0 ? n%3 : 0);
        int k = n - m;
        StringBuffer out = new StringBuffer(m+m/2);
        int i = 0;
        while (i < m) {
            // Three bytes form 24 bits, split into four 6-bit table indexes. Masking with 0xFF
            // stops negative bytes from sign-extending into the upper bits.
            int v = (0xFF & aIn[i++]) << 16 | (0xFF & aIn[i++]) << 8 | (0xFF & aIn[i++]);
            out.append(mEncodeTable.charAt(v>>18 & 0x3F));
            out.append(mEncodeTable.charAt(v>>12 & 0x3F));
            out.append(mEncodeTable.charAt(v>>6 & 0x3F));
            out.append(mEncodeTable.charAt(v>>0 & 0x3F));
        }
        if (k != 0) {
            if (k == 1) {
                // One leftover byte shifted left 4 gives 12 bits, which become two characters
                // followed by "==".
                int v = (0xFF & aIn[i++]) << 4;
                out.append(mEncodeTable.charAt(v>>6 & 0x3F));
                out.append(mEncodeTable.charAt(v>>0 & 0x3F));
                out.append('=');
                out.append('=');
            } else if (k == 2) {
                // Two leftover bytes shifted into 18 bits give three characters followed by one
                // "=".
                int v = (0xFF & aIn[i++]) << 10 | (0xFF & aIn[i++]) << 2;
                out.append(mEncodeTable.charAt(v>>12 & 0x3F));
                out.append(mEncodeTable.charAt(v>>6 & 0x3F));
                out.append(mEncodeTable.charAt(v>>0 & 0x3F));
                out.append('=');
            }
        }
        return out.toString();
    }

    /**
     * Decodes Base 64 encoded string into string of 8 bit octets
     * @param aStr Base 64 encoded string
     * @return   string of octets (characters) formed after applying base 64 decoding to the input
     *  string
     * @throws Exception if the input string is not properly Base 64 encoded
     */
    public static byte[] decode(final String aStr) throws Exception {
    	int i = 0, p = 0;
		// Four characters decode to at most three bytes, so the input length is an upper bound;
		// the result is trimmed to p below.
		byte[] decoded = new byte[aStr.length()];
		// The last 4-character group is left for the padding checks below. The input length must
		// be a positive multiple of 4; empty input throws StringIndexOutOfBoundsException.
		while (i < aStr.length()-4) {
			int v = decodeChar(aStr.charAt(i++)) << 18 | decodeChar(aStr.charAt(i++)) << 12 | decodeChar(aStr.charAt(i++)) << 6 | decodeChar(aStr.charAt(i++));
			decoded[p++] = (byte)(v>>16 & 0xFF);
			decoded[p++] = (byte)(v>>8 & 0xFF);
			decoded[p++] = (byte)(v>>0 & 0xFF);
		}
		if (aStr.charAt(i+3) != '=') {
			int v = decodeChar(aStr.charAt(i++)) << 18 | decodeChar(aStr.charAt(i++)) << 12 | decodeChar(aStr.charAt(i++)) << 6 | decodeChar(aStr.charAt(i++));
			decoded[p++] = (byte)(v>>16 & 0xFF);
			decoded[p++] = (byte)(v>>8 & 0xFF);
			decoded[p++] = (byte)(v>>0 & 0xFF);
		}
		else if (aStr.charAt(i+3) == '=' && aStr.charAt(i+2) != '=') {
			// Three characters give 18 bits; dropping the low 2 leaves the 16 bits of two bytes.
			int v = decodeChar(aStr.charAt(i++)) << 10 | decodeChar(aStr.charAt(i++)) << 4 | decodeChar(aStr.charAt(i++)) >> 2;
			decoded[p++] = (byte)(v>>8 & 0xFF);
			decoded[p++] = (byte)(v>>0 & 0xFF);
		}
		else if (aStr.charAt(i+3) == '=' && aStr.charAt(i+2) == '=') {
			// Two characters give 12 bits; dropping the low 4 leaves one byte.
			int v = decodeChar(aStr.charAt(i++)) << 2 | decodeChar(aStr.charAt(i++)) >> 4;
			decoded[p++] = (byte)(v>>0 & 0xFF);
		}

		byte result[] = new byte[p];
		System.arraycopy(decoded, 0, result, 0, p);
		return result;
    }

    /**
     * Decodes a character from the encoding table
     * @param aChar character to decode
     * @return value of the character in the decode table, 0 for unused entries
     */
    private static byte decodeChar(final char aChar) {
		// Characters below '+' or above 'z' fall outside the table and throw
		// ArrayIndexOutOfBoundsException.
		return mDecodeTable[aChar-43];
	}

	// decode table indexed by (character - '+')
    private static final byte[] mDecodeTable = {
        62,  0,  0,  0, 63, 52, 53, 54,
        55, 56, 57, 58, 59, 60, 61,  0,
         0,  0,  0,  0,  0,  0,  0,  1,
         2,  3,  4,  5,  6,  7,  8,  9,
        10, 11, 12, 13, 14, 15, 16, 17,
        18, 19, 20, 21, 22, 23, 24, 25,
         0,  0,  0,  0,  0,  0, 26, 27,
        28, 29, 30, 31, 32, 33, 34, 35,
        36, 37, 38, 39, 40, 41, 42, 43,
        44, 45, 46, 47, 48, 49, 50, 51
    };
}
