/*
 * Presents an Assoc through the MProperties interface. Each slash path is first turned by
 * resolvePath into the dotted, bracket-indexed form and then handed to the Assoc for get, put,
 * append or count. Values that are themselves an Assoc come back wrapped in AssocElement; elements
 * wraps other values in NameValueAttribute. A null resolved path stands for the whole Assoc at
 * root "/".
 */
package com.tibco.sdk.properties;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.sdk.MException;
import com.tibco.sdk.MProperties;
import com.tibco.sdk.MPropertiesRegistry;
import com.tibco.sdk.internal.EmptyEnumeration;

import java.util.Enumeration;
import java.util.Vector;

/**
 * an <code>MProperties</code> view of an <code>Assoc</code>.
 */
public class AssocProperties extends AbstractProperties implements MProperties {

	Assoc assoc;

	public AssocProperties(Assoc assoc) {
		this.assoc = assoc;
	}

	public void append(String name, Object value) throws MException {
		assoc.append(resolvePath(name), value);
	}

	public Enumeration elements(String name) throws MException {
		String path = resolvePath(name);
		// A null name, an empty name or an invalid index all resolve to null here, so each of them
		// yields the root element.
		if (path == null || path.equals("")) {
			Vector result = new Vector(1);
			result.addElement(new AssocElement("", assoc, "/", this));
			return result.elements();
		}
		int count = assoc.getCount(path);
		if (count == 0) {
			return EmptyEnumeration.getInstance();
		}
		Vector result = new Vector(count);
		String baseName = name;
		// The first entry keeps the caller's name and later ones add '|i'. For example, "a/b" with
		// count 3 gives "a/b", "a/b|1" and "a/b|2", which resolvePath reads back as indexes.
		for (int i = 0; i < count; i++) {
			if (i != 0) {
				// only need to modify it after the first iteration
				String indexedName = baseName + '|';
				name = indexedName + i;
			}
			AssocPair pair = assoc.getNth(path, i);
			// A null pair is skipped, so the enumeration can hold fewer than count entries.
			if (pair != null) {
				String pairname = pair.getName();
				Object pairvalue = pair.getValue();
				if (pairvalue instanceof Assoc) {
					result.addElement(new AssocElement(pairname,
							(Assoc) pairvalue, name, this));
				} else {
					result.addElement(new NameValueAttribute(pairname,
							pairvalue, name, this));
				}
			}
		}
		return result.elements();
	}

	public Object get(String name) throws MException {
		return get(name, true);
	}

	public Object get(String name, boolean withData) throws MException {
		String path = resolvePath(name);
		if (path == null || path.equals("")) {
			return new AssocElement("", assoc, "/", this);
		}
		String pair = null;
		// A trailing "[0]" was already stripped, so this only strips a nonzero last index. For
		// example, "a/b|2" becomes "a[0].b[2]" and pair becomes "a[0].b".
		if (path.endsWith("]")) { // indexed path
			int index = path.lastIndexOf("[");
			pair = path.substring(0, index);
		}
		Object result = assoc.get(path);
		if (result instanceof Assoc) {
			return new AssocElement(pair, (Assoc) result, name, this);
		} else {
			return result;
		}
	}

	public Assoc getAssoc() {
		return assoc;
	}

	/**
	 * @see MProperties#getCount(String)
	 */
	public int getCount(String path) throws MException {
		return assoc.getCount(resolvePath(path));
	}

	public String getPath() {
		return null;
	}

	public MPropertiesRegistry getRegistry() {
		return null;
	}

	public boolean isChanged() {
		return false;
	}

	public boolean isLocked() {
		return false;
	}

	public boolean isWritable() {
		return true;
	}

	public void lock() throws MException {
		// locking is not supported; does nothing
	}

	public void set(String name, Object value) throws MException {
		assoc.put(resolvePath(name), value);
	}

}
