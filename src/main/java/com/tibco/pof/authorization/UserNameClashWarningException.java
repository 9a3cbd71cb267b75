/*
 * Signals a user name clash as its own subtype of EntityInvalidSyntaxException; both constructors
 * pass the message ID and arguments unchanged to the superclass.
 */
package com.tibco.pof.authorization;

import com.tibco.pof.entity.EntityInvalidSyntaxException;

import java.util.Locale;

/**
 * Handlers catching EntityInvalidSyntaxException also receive this warning unless a more specific
 * catch for it comes first.
 */
public class UserNameClashWarningException extends EntityInvalidSyntaxException {
    public UserNameClashWarningException(String messageID, Object[] args) {
        super(messageID, args);
    }

    public UserNameClashWarningException(Locale locale, String messageID, Object[] args) {
        super(locale, messageID, args);
    }
}
