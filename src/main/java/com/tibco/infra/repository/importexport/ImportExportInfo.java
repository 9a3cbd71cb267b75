package com.tibco.infra.repository.importexport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Replaces the inherited load with a parser of its own. getTrimmedProperty adds trimming on read.
 */
public final class ImportExportInfo extends Properties {

    public ImportExportInfo()
    {
        super();
    }
    public ImportExportInfo(Properties defaults) {
        super(defaults);
    }

/**
 * Read a properties list from an input stream. The stream is assumed to be 
 * using the ISO 8859-1 character encoding (i.e the left-most eight bits of 
 * each 16 bit unicode value are zero); characters not in ISO 8859-1 can be 
 * expressed using escapes as described in Special characters.
 * <pre>
 * is -  the input stream
 * IOException - if an error occurred when reading from the input stream
 * </pre>
 */
synchronized public void load(InputStream inStream) throws IOException 
     {
        BufferedReader in = new BufferedReader(new InputStreamReader(inStream, "8859_1"));

        String line;
        while ((line = in.readLine()) != null) {
            if (line.length() <= 0) {
                continue;
            }
            char firstChar = line.charAt(0);
            // Comment markers are recognised only in the first column, so an indented '#' line is
            // parsed as a key. A line of only whitespace is not skipped here and stores an empty
            // key with an empty value.
            if ((firstChar == '#') ||
                (firstChar == '!')) {
                continue;
            }

            // Deal with line continuation.
            while (hasLineContinuation(line)) {
                String nextLine = in.readLine();
                // A continuation on the last line joins an empty line, so the trailing backslash
                // is simply dropped.
                if (nextLine == null) {
                    nextLine = new String("");
                }
                String loppedLine = line.substring(0, line.length()-1);
                // Advance beyond the whitespace on
                // the new line.
                int startIndent = 0;
                for (startIndent = 0;
                     startIndent < nextLine.length();
                     startIndent++) {
                    if (whitespaceChars.indexOf(
                                        nextLine.charAt(
                                                startIndent)) == -1) {
                        break;
                    }
                }
                // Leading whitespace of the continued line is dropped: "a=1" plus a backslash,
                // followed by "   2", gives "a=12".
                nextLine = nextLine.substring(startIndent,
                                                nextLine.length());
                line = new String(loppedLine + nextLine);                                    
            }

            // Find start of key
            int len = line.length();
            int keyStart = 0;
            for (keyStart = 0; keyStart < len; keyStart++) {
                if (whitespaceChars.indexOf(line.charAt(keyStart)) == -1) {
                    break;
                }
            }

            // Find separation between key and value
            int seperatorIndex;
            // A backslash skips the character after it, so an escaped '=' or blank stays inside
            // the key. unescape removes the backslash later.
            for (seperatorIndex = keyStart; seperatorIndex < len; seperatorIndex++) {
                char currentChar = line.charAt(seperatorIndex);
                if (currentChar == '\\') {
                    seperatorIndex++;
                } else if (keyTerminators.indexOf(currentChar) != -1) {
                    break;
                }
            }

            // Skip over whitespace after key if any
            int valueIndex;
            for (valueIndex = seperatorIndex; valueIndex < len; valueIndex++) {
                if (whitespaceChars.indexOf(line.charAt(valueIndex)) == -1) {
                    break;
                }
            }

            // Skip over one non whitespace key value separators if any
            if (valueIndex < len) {
				// At most one '=' is skipped: "a = = b" gives key a and value "= b".
				if (equalsSeparator.indexOf(line.charAt(valueIndex)) != -1) {
                    valueIndex++;
                }
            }            

            // Skip over white space after other separators if any
            while (valueIndex < len) {
                if (whitespaceChars.indexOf(line.charAt(valueIndex)) == -1) {
                    break;
                }
                valueIndex++;
            }
            String key = line.substring(keyStart, seperatorIndex);
            // With no separator the whole line is the key and the value is empty, so "flag" stores
            // flag with "".
            String value = (seperatorIndex < len) ? line.substring(valueIndex, len) : "";

            // Convert then store key and value
            key = unescape(key);
            value = unescape(value);
            // A repeated key replaces the earlier value.
            put(key, value);
        }
    }


/**
 * the value of a key.
 * <pre>
 * key - the key who's value we want to read.
 * return the value of the key.
 * </pre>
 */

    public String getTrimmedProperty(String key)
    {
        // Returns null when the key is absent from this table and its defaults. Otherwise returns
        // the value without surrounding whitespace.
        String property = getProperty(key);
        if (property != null)
            property = property.trim();
        return property;
    }


/**
 * Returns whether a line ends with the line continuation character.
 * <pre>
 * line - line to check
 * return true if the line ends with the line continuation character.
 * </pre>
 */

    private boolean hasLineContinuation(String line)
    {
        int slashCount = 0;
        int index = line.length() - 1;
        // Only an odd run of trailing backslashes continues the line. With two, the pair is one
        // escaped backslash. With three, the last one continues.
        while ((index >= 0) && (line.charAt(index--) == '\\')) {
            slashCount++;
        }
        return ((slashCount % 2) == 1);
    }


/**
 * Convert an escaped string to a "real" string.
 * <pre>
 * text - The text to unescape
 * return the unescaped text
 * </pre>
 */

    private String unescape(String text)
    {
        int next = 0;
        int len = text.length();
        StringBuffer result = new StringBuffer(len);
        while (next < len) {
            char currentChar = text.charAt(next++);
            if (currentChar == '\\') {
                currentChar = text.charAt(next++);
                if (currentChar == 'u') {
                    int value = 0;
                    for (int i = 0; i < 4; i++) {
                        currentChar = text.charAt(next++);
                        switch (currentChar) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + currentChar - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + currentChar - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + currentChar - 'A';
                                break;
                            default:
                                throw new IllegalArgumentException(
                                            "Malformed \\uxxxx encoding.");
                        }
                    }
                    result.append((char)value);
                } else {
                    // Only t, r, n and f are mapped. Any other escaped character is kept as
                    // itself, so an escaped '=' gives '=' and a doubled backslash gives one.
                    if (currentChar == 't') {
                        currentChar = '\t';
                    } else if (currentChar == 'r') {
                        currentChar = '\r';
                    } else if (currentChar == 'n') {
                        currentChar = '\n';
                    } else if (currentChar == 'f') {
                        currentChar = '\f';
                    }
                    result.append(currentChar);
                }
            } else {
                result.append(currentChar);
            }
        }
        return result.toString();
    }

    /**
     * Whitespace ends a key as well as '='. ':' is not listed, so it stays part of the key.
     */
    private static final String keyTerminators = "= \t\r\n\f";
    private static final String equalsSeparator = "=";
    private static final String keyTerminatorsWithComments = "= \t\r\n\f#!";
    private static final String whitespaceChars = " \t\r\n\f";
}
