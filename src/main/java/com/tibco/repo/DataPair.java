package com.tibco.repo;

/** Base Pair class points to an attribute value
 *  of type Data.
 */
public final class DataPair extends Pair {
	/**
	 * May be null; clone, size and the printers handle a null value.
	 */
	Data value;
	
	DataPair(String name, Data value) {
		super(name);
		this.value = value;
	}

	/** Get value of type Object.
	 *  @return attribute value.
	 */
	public Object getValue() {
		return value;
	}
	
	/** Test whether the value is null
	 * @return true if value is null
	 */
	public boolean nullVal() {
		return null == value;
	}

	/** Make a copy of this element, cloning its Data value
	 * @see java.lang.Object#clone()
	 */
	protected Object clone() 
	throws CloneNotSupportedException {
		if (value == null) {
			// The cast chooses the Data constructor for a null argument.
			return new DataPair(name, (Data)null);
		}
		return new DataPair(name, (Data)value.clone());
	}
	
	protected int size() {
		// A pair with a null Data counts as size 0.
		return (value == null) ? 0 : value.size();
	}
}
