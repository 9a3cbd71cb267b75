/*
 * Supplies Pair with string-valued access, a null test, a clone built from the same name and
 * value, and a size estimate.
 */
package com.tibco.repo;

/*
 * A pair holding a string value.
 */
final public class StrPair extends Pair {
	String value;
	StrPair(String n, String v) {
		super(n); value= v;
	}
	public Object getValue() { 
		return value; 
	}
	public boolean nullVal() {
		return null==value;
	}
	protected Object clone() throws CloneNotSupportedException{
		return new StrPair(name, value);
	}
	protected int size() {
		// Counts two per character, so "abc" gives 6, and a null value counts as 0.
		return value==null? 0 : value.length() * 2;
	}
}
