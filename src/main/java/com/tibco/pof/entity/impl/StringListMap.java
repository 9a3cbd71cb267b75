/*
 * Keeps a map whose non-null values are lists of strings, stored as StringList instances so each
 * key can hold several values. put turns a String into a list by splitting on '/', and rebuilds
 * any other List by joining it through getString and splitting again, so entries are escaped and
 * unescaped on the way. Percent and slash are escaped as %25 and %2f, so entries may themselves
 * contain '/'. A null entry is written as RESERVED_NULL_KEYWORD and read back as null, which is
 * why addToList refuses that literal.
 */
package com.tibco.pof.entity.impl;

import com.tibco.pof.util.Strings;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StringListMap extends AbstractMap implements Serializable, Cloneable {
	/**
	 * This string stands for null list entries, so it is reserved as a value
	 */
	public static final String RESERVED_NULL_KEYWORD = "_null_";
	
    private Map mMap;

    public StringListMap() {
        mMap = new HashMap();
    }

    public StringListMap(Map pMap) {
        mMap = new HashMap(pMap);
    }

	public Set entrySet() {
		return mMap.entrySet();
	}

	public Object put(Object pKey, Object pValue) {
		if (pValue == null) {
			return mMap.put(pKey, pValue);
		}
		if (pValue instanceof StringList) {
			return mMap.put(pKey, pValue);
		} else if (pValue instanceof List) {
			// Round trip through the joined form: ["a/b", null] becomes "a%2fb/_null_" and then
			// the list ["a/b", null]; entries that are not Strings fail the cast in getString.
			return mMap.put(pKey, new StringList(getString((List) pValue)));
		} else if (pValue instanceof String) {
			// "x/y" becomes ["x","y"]; "" becomes an empty list.
			return mMap.put(pKey, new StringList((String) pValue));
		} else {
			throw new RuntimeException("Cannot put a value of type " + pValue.getClass().getName()
					+ " into a StringListMap");
		}
	}

	public void addToList(String pKey, String pValue) {
		if (null != pValue && pValue.equals(RESERVED_NULL_KEYWORD) ) {
			throw new IllegalArgumentException("Cannot set value " + pValue + " for key "+ pKey + ". This value is reserved");
		}
		// A null value from get is treated the same as an absent key, so a key mapped to null gets
		// a fresh list here.
		List list = (List) get(pKey);
		if (list == null) {
			list = new StringList(11);
			// Already a StringList, so put stores this same instance and the add below lands in
			// the map.
			put(pKey, list);
		}
		// Null values are accepted here and are later written as RESERVED_NULL_KEYWORD by
		// getString.
		list.add(pValue);
	}

	public void removeFromList(String pKey, String pValue) {
		List list = (List) get(pKey);
		if (list != null) {
			list.remove(pValue);
		}
	}

	public List getList(String pKey) {
		return (List) get(pKey);
	}

	public Object clone() {
		// HashMap's copy constructor copies only the references, so the clone and the original
		// share the same list objects.
		StringListMap stringListMap = new StringListMap(this);
		return stringListMap;
	}

	/**
	 * String lists are returned by this map when keys return multiple values.
	 * This list can be put back into the map again.
	 */
	protected class StringList extends ArrayList {
		protected StringList(int pExpectedSize) {
			super(pExpectedSize);
		}

		/**
		 * Empty tokens are kept, so "a//b" yields three entries; "" yields an empty list.
		 */
		protected StringList(String pDeliminated) {
			// The limit of -1 keeps trailing empty tokens, so "a/" yields ["a",""].
			String[] tkns = pDeliminated.length() == 0 ? new String[0] : pDeliminated.split("/", -1);
			for (int i = 0; i < tkns.length; i++) {
				String tkn = tkns[i];
				if ( null != tkn && tkn.equals(RESERVED_NULL_KEYWORD)){
					this.add(null);
				} else {
					add(unescapeEntityStorePathKey(tkn));					
				}
			}
		}

		public String toString() {
			return StringListMap.getString(this);
		}
	}

	private static String escapeEntityStorePathKey(String pUnescaped) {
		return Strings.replaceAll(Strings.replaceAll(pUnescaped, "%", "%25"), "/", "%2f");
	}

	private static String unescapeEntityStorePathKey(String pEscaped) {
		// "%2f" must be replaced before "%25": the escaped text "%252f" (from "%2f") would
		// otherwise turn into "/" instead of "%2f".
		return Strings.replaceAll(Strings.replaceAll(pEscaped, "%2f", "/"), "%25", "%");
	}

	private static String getString(List pAttributes) {
		StringBuffer buf = new StringBuffer();
		int size = pAttributes.size();
		for (int i = 0; i < size; i++) {
			String str = (String) pAttributes.get(i);
			if (null == str) {
				str = RESERVED_NULL_KEYWORD;
				buf.append(str);
			} else {
				buf.append(escapeEntityStorePathKey(str));
			}
			if ((i + 1) < size) {
				buf.append('/');
			}
		}
		return buf.toString();
	}
}
