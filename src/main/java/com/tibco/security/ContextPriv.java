/*
 * Holds the provider-neutral parts of a Context: factories for capabilities, passwords, tokens,
 * groups and resources, and the hierarchy delimiters with a lazily built string form. Subclasses
 * supply the rest of Context, including newResource(name, svc) and deinit, which finalize calls.
 * statementFromBuffer decodes a byte layout into one of the statement classes, chosen by its kind
 * byte, its flags byte and its prefix.
 */
package com.tibco.security;

import java.util.Date;

public abstract class ContextPriv implements Context {
	/**
	 * Cached string form of mHierarchyDelimiters; null means it is rebuilt on the next read.
	 */
	protected String mHierarchyDelimitersString;
	protected char[] mHierarchyDelimiters;
	protected final static char[] DEFAULT_DELIMS = { '/' };

	/**
	 * Create a fully initialized capabilities object.
	 * 
	 * @return a fully initialized capabilities object.
	 */
	public static Capabilities getCapabilities() {
		return new Capabilities();
	}

	/**
	 * Get the capabilities of the current provider.
	 * 
	 * @return a fully initialized capabilities object.
	 */
	public Capabilities describeCapabilities() {
		return getCapabilities();
	}

	/**
	 * Create a new Password object.
	 * 
	 * @return a new Password object.
	 */
	public Password newPassword(String rightSide) {
		return new PasswordPriv(rightSide);
	}

	/**
	 * Create a new Token object.
	 * 
	 * @return a new Token object.
	 */
	public Token newToken(String rightSide) {
		return new TokenPriv(rightSide);
	}

	protected ContextPriv()
	{
		// Every context starts with the single default '/' delimiter.
		setHierarchyDelimiters(null);
	}

	/**
	 * Parses a statement buffer: a null-terminated prefix, kind and flags bytes,
	 * two big-endian 8-byte timestamps, the statement data and a trailing 16-byte block.
	 */
	protected Statement statementFromBuffer(byte[] b) throws SecRTException
	{
		if (b == null)
			return null;
		int i = 0;

		// Scans for the zero byte that ends the prefix; a buffer without one returns null.
		for (i = 0; i < b.length && b[i] != '\0'; i++)
			;
		if (i >= b.length)
			return null;

		// The count starts at the terminator itself, so 35 bytes must remain: the terminator,
		// kind, flags, two 8-byte timestamps and the 16-byte block. With a 5-byte prefix, a
		// 40-byte buffer is the minimum and leaves no statement data.
		final int length = (b.length - i);
		if (length < 1 + 2 + 8 + 8 + 16)
			return null;

		final String prefix = new String(b, 0, i);
		i++; // and eat the null while at it
		// kind and flags are signed bytes, so values of 0x80 and above read as negative and match
		// no case below.
		int kind = b[i++];
		int flags = b[i++];

		long nb = 0;
		long na = 0;

		for (int j = 0; j < 8; j++)
			nb |= (long) (b[i++] & 0xff) << 8 * (7 - j);
		for (int j = 0; j < 8; j++)
			na |= (long) (b[i++] & 0xff) << 8 * (7 - j);

		if ((flags | 0x10) != 0) {
			// Clearing bit 0x10 lets flags 0x11 and 0x12 dispatch like 1 and 2.
			flags &= ~(0x10);

			Date dNb = new Date(nb);
			Date dNa = new Date(na);
			// Everything between the timestamps and the final 16 bytes is statement data; it may
			// be empty.
			byte[] xml = new byte[b.length - i - 16];
			int k = 0;
			while (i < b.length - 16)
				xml[k++] = b[i++];
			byte[] iv = new byte[16];
			k = 0;
			while (i < b.length)
				iv[k++] = b[i++];
			Statement s = null;
			// Kind 0 builds EASPriv or a SAS class and kind 1 builds EAzSPriv or a SAzS class.
			// Flags 2 picks the encrypted form, which gets no dates, and flags 1 picks a dated
			// form by prefix. Only the TS USC 4.0 classes receive the trailing 16 bytes.
			if (kind == 0) {
				if (flags == 2) {
					s = new EASPriv(prefix, xml, null);
				} else if (flags == 1) {
					if (prefix.equals("TS1.0")) {
						s = new SASRVPriv(prefix, xml, dNb, dNa, this, null);
					} else if (prefix.equals("TS USC 4.0")) {
						s = new SASUSCPriv(prefix, xml, dNb, dNa, this, null, iv);
					} else {
						s = new SASPriv(prefix, xml, dNb, dNa, this, null);
					}
				} else 
					return null;
			} else if (kind == 1) {
				if (flags == 2) {
					s = new EAzSPriv(prefix, xml, null, null);
				} else if (flags == 1) {
					if (prefix.equals("TS1.0")) {
						s = new SAzSRVPriv(prefix, xml, dNb, dNa, this, null);
					} else if (prefix.equals("TS USC 4.0")) {
						s = new SAzSUSCPriv(prefix, xml, dNb, dNa, this, null, iv);
					} else {
						s = new SAzSPriv(prefix, xml, dNb, dNa, this, null);
					}
				} else 
					return null;
			}
			// Any kind other than 0 or 1 leaves s null, so null is returned.
			return s;
		} else
			return null;
	}

	protected int verifySignature(byte[] b, Object[] decrypted, boolean[] paramOut)
	{
		return 8;
	}

	protected int verifySignature(byte[] b, byte[] decrypted, byte[] signature,
			boolean[] paramOut) {
		// When paramOut is given, its first slot is set to false before any comparison.
		if (paramOut != null)
			paramOut[0] = false;
		int i = 0;
		// Loops over decrypted's length only; returns 1 at the first byte that differs from
		// signature and 0 when all match.
		for (i = 0; i<decrypted.length; i++) {
			if (signature[i] != decrypted[i]) 
				return 1;
		}
	
		return 0;
	}

	/**
	 * Create a new Resource without a service.
	 * 
	 * @param name
	 *            the resource name.
	 * @return the provider-specific Resource object.
	 */
	public Resource newResource(String name) {
		return newResource(name, null);
	}

	/**
	 * get a group with the specified name
	 * 
	 * @return the provider-specific Group object
	 * 
	 */
	public Group newGroup(String name) {
		return new GroupPriv(name);
	}

	/**
	 * define the char array of delimiters to be used for Resource and Group names. If a null
	 * pointer is passed, the default '/' is used.
	 */
	public void setHierarchyDelimiters(char[] delims) {
		// The array is stored as given, not copied, and the cache is dropped; changing the array
		// afterwards does not refresh a string that was already built.
		if (delims != null) {
			mHierarchyDelimiters = delims;
		} else {
			mHierarchyDelimiters = DEFAULT_DELIMS;
		}
		// fill this out lazily
		mHierarchyDelimitersString = null;
	}

	/**    
	 * @return char array of hierarchy delimiters currently used.
	 */
	public char[] getHierarchyDelimiters() {
		return mHierarchyDelimiters;
	}

	public String getHierarchyDelimitersString() {
		if (mHierarchyDelimitersString == null) {
			// Built on the first request after each setHierarchyDelimiters call: delimiters {'/',
			// '.'} give "/.".
			mHierarchyDelimitersString = new String(mHierarchyDelimiters);
		}
		return mHierarchyDelimitersString;
	}

	protected void finalize() throws Throwable {
		// deinitialize just in case this has not previously been done
		deinit();
		super.finalize();
	}

}
