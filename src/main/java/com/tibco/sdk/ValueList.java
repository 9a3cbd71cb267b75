/*
 * Pairs a name with a lazily created vector of string values, where addValue skips nulls and
 * creates the vector on first use.
 */
package com.tibco.sdk;

import java.util.Vector;

class ValueList {
	String name;
	Vector values;

	ValueList(String name_) {
		name = name_;
	}

	ValueList(String name_, Vector values_) {
		name = name_;
		values = values_;
	}

	void addValue(String newValue) {
		if (newValue == null) {
			return;
		}
		if (values == null)
			values = new Vector();
		values.addElement(newValue);
	}
}
