package com.tibco.pof.authorization;

import com.tibco.pof.authorization.impl.AbstractSharedSecretCredential;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.ConvertText;

import java.util.Arrays;

/**
 * A credential that consists of a password.
 */
public class PasswordCredential extends AbstractSharedSecretCredential implements RetrievableCredential
{
    /**
     * Constructs an empty password credential.
     */
    public PasswordCredential()
    {
    }

    /**
     * Constructs a password credential using the password provided.
     * A password starting with "#!" is taken as already encrypted.
     *
     * @param password the password
     */
    public PasswordCredential(char[] password)
    {
        // A null password leaves mEncryptedPassword null. A value starting with "#!" is stored
        // verbatim as already encrypted. Any other value is encrypted.
        if (password == null || String.valueOf(password).startsWith("#!"))
        {
            if (password != null)
            {
                mEncryptedPassword = String.valueOf(password);
            }
        }
        else
        {
            mEncryptedPassword = encryptPassword(password);
        }
    }

    /**
     * Indicates whether the password supplied to this method matches this credential's password.
     *
     * @param  password  the credential's password
     * @return true if the passwords match, false if the passwords do not match.
     * Returns false if mEncryptedPassword is null.
     */
    @Override
    public boolean matchPassword(char[] password)
    {
        // With no stored value there is nothing to decrypt, so an empty credential matches
        // nothing.
        if( null == mEncryptedPassword )
        {
            return false;
        }
        return Arrays.equals(getClearText(), password);
    }

    /**
     * Indicates whether the credential supplied to this method matches this credential's value.
     *
     * @param  credential  the credential to be checked.
     * @return true if the credentials match, false if the credentials do not match
     * @see com.tibco.pof.authorization.Credential#matchCredential(com.tibco.pof.authorization.Credential)
     */
    @Override
    public boolean matchCredential(Credential credential)
    {
        // The superclass check must pass first. Only then is this credential's clear text handed
        // to the other credential to compare against its own password.
        if (!super.matchCredential(credential))
        {
            return false;
        }
        if (credential instanceof SharedSecretCredential)
        {
            return ((SharedSecretCredential)credential).matchPassword(getClearText());
        }
        // A credential that is not a SharedSecretCredential never matches.
        return false;
    }

    /**
     * Encrypts the password.
     *
     * @param  password  the password to be encrypted.
     * @see com.tibco.pof.authorization.impl.AbstractSharedSecretCredential#encryptPassword
     */
    @Override
    protected String encryptPassword(char[] password)
    {
        try
        {
            return ConvertText.convertTo(password);
        }
        catch (Exception ex)
        {
            Logger.getLogger().debug("errorRole", Credential.LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
            // Returns an empty string instead of throwing, so the constructor never fails on an
            // encryption error.
            return "";
        }
    }

    /**
     * Retrieves this credential's encrypted password.
     *
     * @return the password in its encrypted form
     *
     * @see com.tibco.pof.authorization.RetrievableCredential#getEncryptedText()
     */
    @Override
    public String getEncryptedText()
    {
        return mEncryptedPassword;
    }

    /**
     * Retrieves this credential's password in clear text (unencrypted).
     *
     * @return the password in clear text.
     * @see com.tibco.pof.authorization.RetrievableCredential#getClearText()
     */
    @Override
    public char[] getClearText()
    {
        try
        {
            return ConvertText.convertFrom(mEncryptedPassword);
        }
        catch (Exception ex)
        {
            Logger.getLogger().debug("errorRole", Credential.LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
            // Returns an empty array instead of throwing, as RetrievableCredential requires when
            // the clear text cannot be retrieved.
            return new char[0];
        }
    }

}
