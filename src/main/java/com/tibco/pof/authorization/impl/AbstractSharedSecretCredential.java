/*
 * Stores only the subclass's encryptPassword output and matches a candidate by encrypting it the
 * same way and comparing the resulting strings.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.SharedSecretCredential;

/**
 * Abstract class implementation of SharedSecretCredential.
 */
public abstract class AbstractSharedSecretCredential
        extends AbstractCredential
        implements SharedSecretCredential
{
	protected abstract String encryptPassword(char[] password);

	public void setPassword(char[] password)
	{
		mEncryptedPassword = encryptPassword(password);
	}

	public boolean matchPassword(char[] password)
	{
		// With no password set, every candidate fails without calling encryptPassword.
		if (mEncryptedPassword == null)
		{
			return false;
		}
		String encrypted = encryptPassword(password);
		return mEncryptedPassword.equals(encrypted);
	}
}
