/*
 * Checked exception for export failures that carries one of the integer codes below and, for
 * ILLEGAL_CHAR, the offending character.
 */
package com.tibco.infra.repository.importexport;

public class ExportFailureException extends Exception
{
    private int errorCode;
    private char illegalChar;

    public static final int ILLEGAL_CHAR = 0;
    public static final int SCHEMA_UNFOUND = 1;
    public static final int XML_TYPE = 2;
    public static final int UNSUPPORTED_ENCODING = 3;
    public static final int PLUGIN = 4;

    public ExportFailureException(int errorCode) {
        super("Export Failure");
        this.errorCode = errorCode;
    }

    public ExportFailureException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ExportFailureException(int errorCode, String message,
                                  char illegalChar) {
        super(message);
        this.errorCode = errorCode;
        this.illegalChar = illegalChar;
    }

    public String toString() {
        String message = null;

        // Only ILLEGAL_CHAR gets custom text, with the character shown in hex: '&' (0x26) gives
        // "Illegal character 26 in element ...". Unless the three-argument constructor was used,
        // the character is 0 and prints as 0.
        switch (errorCode) {
            case ILLEGAL_CHAR:
                message = "Illegal character " +
                          Integer.toHexString(illegalChar) + " in element " +
                          super.toString();
                break;
            default:
                message = super.toString();
                break;
        }
        return message;
    }
}
