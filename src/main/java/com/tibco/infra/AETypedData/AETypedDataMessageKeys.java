/*
 * Names the message keys for type names that cannot be parsed; each constant's value is its own
 * name, which AETypedDataMessages pairs with a message text.
 */
package com.tibco.infra.AETypedData;

class AETypedDataMessageKeys
{
    public static final String MSG_BAD_FIXED_DATA_TYPE_NAME =
        "MSG_BAD_FIXED_DATA_TYPE_NAME";
    public static final String MSG_BAD_CHAR_DATA_TYPE_NAME =
        "MSG_BAD_CHAR_DATA_TYPE_NAME";
    public static final String MSG_BAD_BINARY_DATA_TYPE_NAME =
        "MSG_BAD_BINARY_DATA_TYPE_NAME";
    public static final String MSG_BAD_SEQUENCE_DATA_TYPE_NAME =
        "MSG_BAD_SEQUENCE_DATA_TYPE_NAME";
    public static final String MSG_SYNTAX_ERROR_IN_TYPE_NAME =
        "MSG_SYNTAX_ERROR_IN_TYPE_NAME";
}
