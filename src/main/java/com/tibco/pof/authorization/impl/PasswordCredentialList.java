/*
 * An ArrayList that holds only PasswordCredential entries: indexed add stores credentials as
 * given, parses strings into new credentials through readString, and throws a RuntimeException for
 * any other type.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.PasswordCredential;

import java.util.ArrayList;
import java.util.Collection;

public class PasswordCredentialList
extends ArrayList
{
	public PasswordCredentialList() {
		super();
	}

	public PasswordCredentialList(Collection c) {
		super(c);
	}

	public PasswordCredentialList(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Appending through add(index, obj) makes plain appends pass the same type check and string
	 * conversion.
	 */
	public boolean add(Object obj) {
		int size = this.size();
		this.add(size, obj);
		return true;
	}

	public void add(int index, Object obj) {
		if (obj instanceof PasswordCredential)
			super.add(index, obj);
		else if (obj instanceof String) {
			PasswordCredential pwc = new PasswordCredential();
			pwc.readString((String)obj);
			super.add(index, pwc);
		}
		else
			throw new RuntimeException("Cannot add an object of type " +
			obj.getClass().getName() + " into a PasswordCredentialList");
	}

}
