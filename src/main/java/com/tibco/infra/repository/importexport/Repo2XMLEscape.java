package com.tibco.infra.repository.importexport;

import java.util.Arrays;

public class Repo2XMLEscape {

    // used to determine if any character is an illegal xml character,
    // one bit per character below 0x0080
    private static final int[] illegalCharBits = {
             0xFFFF, 0xFFFF, 0xFFF9, 0x003F, // &#x0000 to &#x003F
             0x8000, 0x001E, 0x8000, 0x001F, // &#x0040 to &#x007F
    };
    // The characters which strictly should be escaped before
    // translating them to constant name STRING
    private static final char[] escapeChars = { '&', '\'', '*', '@', '|',
                                                '/', '^', ':', ',', '$',
                                                '=', '!', '>', '{', '[',
                                                '(', '<', '#', '%', '+',
                                                '?', '"', '}', ']', ')',
                                                ';', '\\', '~', '`', ' '
                                              };

    // The array of escape sequences, in ascending order
    private static final String[] escapeNames = { "_AMPSIGN_", "_APOS_",
                                                  "_ASTERISK_", "_AT_",
                                                  "_BAR_", "_BSLASH_",
                                                  "_CARET_", "_COLON_",
                                                  "_COMMA_", "_DOLLAR_",
                                                  "_EQUAL_", "_EXCLAM_",
                                                  "_GT_", "_LBRACE_",
                                                  "_LBRAC_", "_LPARE_",
                                                  "_LT_", "_NUMBER_",
                                                  "_PERCENT_", "_PLUS_",
                                                  "_QUESTION_", "_QUOT_",
                                                  "_RBRACE_", "_RBRAC_",
                                                  "_RPARE_", "_SEMICOLON_",
                                                  "_SLASH_", "_TILDA_",
                                                  "_UNKNOWN_", "_WSPACE_"
                                                };


    static String entityEscape(String xmlStr) {
        StringBuffer sb = new StringBuffer(xmlStr.length());
        int sz = xmlStr.length();
        int k = -1;
        for (int i = 0; i < sz; i++) {
            // process a single char
            k = i;
            char c = xmlStr.charAt(k);
            switch (c) {
                case '\n':
                    sb.append("&#10;");
                    break;
                case '\r':
                    sb.append("&#13;");
                    break;
                case '\"':
                    sb.append("&quot;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return (sb.toString());
    }

/**
   * This function iterates over it's given characters for a particular
   * character and returns the index if found.
   *
   * @param chrs - The set of characters for which the searching should be
   *               done.
   * @param ch   - The character to be searched.
   *
   * @returns Index - Character's position in the characters' set.
   */
    static int getCharsIndex(char[] chrs, char ch) {
        int index = -1;
        for (int i = 0; i < chrs.length; i++) {
            if (chrs[i] == ch) {
                index = i;
                break;
            }
        }
        return index;
    }


/**
   * This function checks the first character of the name(which is passed)
   * and does the escaping if needed.
   *
   * @param xmlEscapedName - A non-constant name, which is to be translated
   *                         to a constant name.
   *
   * @returns string - XML escaped string.
   */
    static String escapeIllegalLeadingChar(String xmlEscapedName) {
        // Do the Escaping if necessary
        String string = xmlEscapedName;
        if (string.length() > 0) {
            char c = string.charAt(0);
            if (!Character.isLetter(c) && c != '_') {
                if (isIllegalChar(c)) {
              // ignore we don't escape illegal chars here
          } else {
                    string = "_AMP_" + string;
          }
            }
        }
        return string;
    }


/**
   * This function escapes the "_" character(which is passed) and adds "_AMP"
   * token to the string.
   *
   * @param xmlEscapedName - A non-constant name, which is to be translated
   *                         to a constant name.
   *
   * @returns string - XML escaped string.
   */

    static String escapeEscapeChar(String xmlEscapedName) {
        // Do the Escaping if necessary
        int sz = xmlEscapedName.length();

        StringBuffer sb = new StringBuffer(sz);

        String currStr = null;
        String opEscape = null;
        int j = -1;
        char c;
        int i = 0;
        for (; i < sz; i++) {
            c = xmlEscapedName.charAt(i);
            if (c == '_') {
                j = xmlEscapedName.substring((i + 1)).indexOf('_');
                if (j != -1) {
                    currStr = xmlEscapedName.substring(i, (i + j + 2));
                } else {
                    break;
                }

                int index = Arrays.binarySearch(escapeNames, currStr);
                if (index >= 0) {
                // Escape this character
                    opEscape = "_AMP_" + escapeNames[index];
                    sb.append(opEscape);
                    i = i + (escapeNames[index].length() - 1);
                } else {
                    // Skip this character
                    sb.append(c);
            }
            } else {
                sb.append(c);
        }
        }

        sb.append(xmlEscapedName.substring(i));
        return sb.toString();
    }

    public static String tokenNameEscape(String xmlEscapedName)
        throws ExportFailureException {
        String tempStr = null;
        // Contains escape sequences
        if (containsEscapeSequence(xmlEscapedName)) {
            tempStr = escapeEscapeChar(xmlEscapedName);
        } else {
            tempStr = xmlEscapedName;
        }
        // Do the Escaping if the first letter invalid
        tempStr = escapeIllegalLeadingChar(tempStr);
        // Go through each character and if its in the escape array,
        // escape it.
        int sz = tempStr.length();

        StringBuffer sb = new StringBuffer(sz);

        char c = '\u0000';
        int index = -1;
        for (int i = 0; i < sz; i++) {
            c = tempStr.charAt(i);
            if (isIllegalChar(c)) {
                index = getCharsIndex(escapeChars, c);
                if (index < 0) {
                    throw new ExportFailureException
                        (0,
                         tempStr,
                         c);
                }
                sb.append(escapeNames[index]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }


    private static boolean containsEscapeSequence(String rawString) {
        boolean hasEscapeSequence = false;

        int first = rawString.indexOf('_');
        int last = rawString.lastIndexOf('_');
        if (first >= 0 && last > first + 2) {
            String underscoreStr = rawString.substring(first);
            for (int i = 0; i < escapeNames.length; i++) {
                if (underscoreStr.indexOf(escapeNames[i]) >= 0) {
                    hasEscapeSequence = true;
                    break;
                }
            }
        }
        return hasEscapeSequence;
    }


    static boolean startsWithEscapeCharacter(String traslatedName) {
        boolean startsWithEscapeChar = false;
        if (traslatedName.charAt(0) == '_') {
            for (int i = 0; i < escapeNames.length; i++) {
                if (traslatedName.startsWith(escapeNames[i])) {
                    startsWithEscapeChar = true;
                    break;
                }
            }
        }
        return startsWithEscapeChar;
    }


    static String removeLeadingEscapeChar(String translatedString) {
        // Remove any "_AMP_" if xml invalid lead character was put there
        if (translatedString.startsWith("_AMP_")) {
            char c = translatedString.charAt(5);
            if (!Character.isLetter(c) && c != '_') {
                return translatedString.substring(5);
            }
        }
        return translatedString;
    }


    public static String tokenNameEscapeReverse(String transString) {
        String tempStr;
        // If string has leading escape character of "_AMP_" remove that
        tempStr = removeLeadingEscapeChar(transString);
        if (containsEscapeSequence(tempStr)) {
            int sz = tempStr.length();

            StringBuffer sb = new StringBuffer(sz);

            String currStr = null;
            String opEscape = null;
            int j = -1;
            int k = -1;
            char c;
            int i = 0;
            for (; i < sz; i++) {
                c = tempStr.charAt(i);

                if (c == '_') {
                    j = tempStr.substring(i + 1).indexOf('_');
                    if (j != -1) {
                        currStr = tempStr.substring(i, (i + j + 2));
                    } else {
                        break;
                    }

                    if (currStr.equals("_AMP_")) {
                        opEscape = tempStr.substring(i+5);

                        k = opEscape.indexOf('_');
                        int l = opEscape.indexOf('_', k+1);
                        if (k >= 0 && l >= 0) {
                            opEscape = opEscape.substring(k,l+1);
                        } else {
                            continue;
                        }

                        int index = Arrays.binarySearch(escapeNames,
                                                        opEscape);
                        if (index >= 0) {
                            sb.append(opEscape);
                            i = i + opEscape.length() + 4;
                            continue;
                        } else {
                            sb.append("_AMP_");
                            i = i + 5;
                            continue;
                        }
                    }

                    int index = Arrays.binarySearch(escapeNames,
                                                    currStr);
                    if (index >= 0) {
                        // Unescape this character
                        opEscape = String.valueOf(escapeChars[index]);
                        sb.append(opEscape);
                        i = i + (currStr.length() - 1);
                    } else {
                        // Skip this character
                        sb.append(c);
                    }
                } else {
                    sb.append(c);
                }
            }
            sb.append(tempStr.substring(i));
            tempStr = sb.toString();
        }
        return tempStr;
    }


    /**
     * Returns true if the character passed in is an illegal character in XML.
     *
     * @param ch The character.
     * @return A boolean indicating if the passed in character is not
     *     allowed in an XML document.
     */
    private static boolean isIllegalChar(char ch) {
        if (Character.isLetterOrDigit(ch)) {
          return false;
        }
        if (ch >= 0x0080) {
          return true;
        }
        if (( illegalCharBits[ch >> 4] & (0x8000 >> (ch & 0xF) )) != 0) {
          return true;
        }
        return false;
    }
}
