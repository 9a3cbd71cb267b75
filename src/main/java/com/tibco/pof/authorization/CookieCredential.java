package com.tibco.pof.authorization;

import com.tibco.pof.authorization.impl.AbstractSharedSecretCredential;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.Encode;

import java.security.MessageDigest;
import java.util.StringTokenizer;

public class CookieCredential extends AbstractSharedSecretCredential {
	protected String mAlgorithm = "SHA-256";

    /**
     * Constructor.
     */
    public CookieCredential() {
        super();
	}
	/**
     * Constructor.
     * @param password password
	 */
	public CookieCredential(char[] password) {
		super();
		this.mEncryptedPassword = this.encryptPassword(password);
	}
	/**
	 * Constructor.
	 * @param password password
	 * @param algorithm algorithm
	 * @param isEncrypted whether encrypted
	 */
	public CookieCredential(char[] password, String algorithm, boolean isEncrypted) {
		super();
		this.setAlgorithm(algorithm);
		if (isEncrypted) {
			this.mEncryptedPassword = new String(password);
		}
		else {
			this.mEncryptedPassword = this.encryptPassword(password);
		}
	}
	/**
	 * Get algorithm.
	 * @return algorithm
	 */
	public String getAlgorithm() {
		return this.mAlgorithm;
	}
	/**
	 * Set algorithm.
	 * @param algorithm algorithm
	 */
	public void setAlgorithm(String algorithm) {
		try {
			MessageDigest.getInstance(algorithm);
			this.mAlgorithm = algorithm;
		}
		catch (Exception e) {
			throw new IllegalArgumentException(e.toString());
		}
	}
	/**
	 * Match credential.
	 * @param credential credential to match
	 */
	@Override
	public boolean matchCredential(Credential credential) {
		if (!super.matchCredential(credential))
			return false;
		if (credential instanceof CookieCredential) {
			if (this.mEncryptedPassword == null)
				return false;
			else if (((CookieCredential)credential).mEncryptedPassword == null)
				return false;
			else
				return digestsEqual(this.mEncryptedPassword, ((CookieCredential)credential).mEncryptedPassword);
		}
		else if (credential instanceof RetrievableCredential) {
			return this.matchPassword(((RetrievableCredential)credential).getClearText());
		}
		else {
			return false;
		}
	}
	/**
	 * Compare two encoded digests in time independent of their contents.
	 */
	private static boolean digestsEqual(String a, String b) {
		if (a.length() != b.length())
			return false;
		int diff = 0;
		for (int i = 0; i < a.length(); i++) {
			diff |= a.charAt(i) ^ b.charAt(i);
		}
		return diff == 0;
	}
	/**
	 * Encrypt a password.
	 * @param password password
	 */
	@Override
	protected String encryptPassword(char[] password) {
		try {
			MessageDigest m = MessageDigest.getInstance(this.mAlgorithm);
			m.update(Encode.toByteArray(password,"UTF-8"));
			return Encode.encode(m.digest());
		}
		catch (Exception e) {
			Logger.getLogger().debug("errorRole", "Credential", Logger.getExceptionStackTrace(e), null);
			return "";
		}
	}
	/**
	 * Write to string.
	 * @param buf string buffer
	 */
	@Override
	protected void writeString(StringBuffer buf) {
		super.writeString(buf);
		buf.append(':');
		buf.append(this.mAlgorithm);
	}
	/**
	 * Read from string.
	 * @param st string tokenizer
	 */
	@Override
	protected void readString(StringTokenizer st) {
		super.readString(st);
		if (st.hasMoreTokens()) {
			this.mAlgorithm = st.nextToken();
		}
		else {
			// A string without an algorithm is read as before, as an MD5 hash.
			this.mAlgorithm = "MD5";
		}
	}
}
