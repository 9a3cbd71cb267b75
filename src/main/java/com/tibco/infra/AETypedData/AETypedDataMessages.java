/*
 * Supplies the message texts for type-name parse errors as a list resource bundle, keyed by the
 * AETypedDataMessageKeys constants.
 */
package com.tibco.infra.AETypedData;

import java.util.ListResourceBundle;

class AETypedDataMessages extends ListResourceBundle
{
    /**
     * Each {0} is filled with the offending type name given as the exception argument; the char
     * message has no placeholder, and CharType builds its exception with the key alone.
     */
    static final Object[][] contents = {
        { AETypedDataMessageKeys.MSG_BAD_FIXED_DATA_TYPE_NAME,
            "{0} does not have correct format for a fixed data type"
        },
        { AETypedDataMessageKeys.MSG_BAD_CHAR_DATA_TYPE_NAME,
            "Char type format must be : char[.N]"
        },
        { AETypedDataMessageKeys.MSG_BAD_BINARY_DATA_TYPE_NAME,
            "{0} does not have correct format for a binary data type"
        },
        { AETypedDataMessageKeys.MSG_BAD_SEQUENCE_DATA_TYPE_NAME,
            "Parse error in sequence data type {0}"
        },
        { AETypedDataMessageKeys.MSG_SYNTAX_ERROR_IN_TYPE_NAME,
            "Syntax error in type name: {0}"
        },
    };

    public Object[][] getContents()
    {
        return contents;
    }

    public AETypedDataMessages()
    {
    }
}
