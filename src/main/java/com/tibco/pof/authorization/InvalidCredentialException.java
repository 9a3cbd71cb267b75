package com.tibco.pof.authorization;

import com.tibco.pof.entity.EntityException;

import java.util.Locale;

/**
 * This exception is thrown if the user's credential is invalid.
 *
 * @see Credential
 */
public class InvalidCredentialException extends EntityException {
    /**
     * Construct the exception with a descriptive string.
     *
     * @param errorMessage the descriptive string
     */
    public InvalidCredentialException(String errorMessage) {
        // The message is the only argument to message code POF-12112, resolved in the default
        // locale.
        super(Locale.getDefault(), "POF-12112", new Object[] { errorMessage });
    }

   /**
     * Construct the exception with a wrapped (embedded) exception.
     *
     * @param cause the root causing exception
     */
    public InvalidCredentialException(Throwable cause) {
        // Uses code POF-12109 with no arguments; the detail is carried only by the attached cause.
        super(Locale.getDefault(), "POF-12109", new Object[0]);
        setCause(cause);
    }
}
