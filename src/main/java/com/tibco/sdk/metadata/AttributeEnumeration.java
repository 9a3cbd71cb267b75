package com.tibco.sdk.metadata;

import java.util.Enumeration;

/**
 * Iterates over the attributes of a class.
 *
 */
class AttributeEnumeration extends LazyEnumeration {
	public AttributeEnumeration(ModeledClassDescription owner) {
		super(owner);
	}
	@Override
	Enumeration createInner() {
		// Supplies the owner's attribute enumeration to the LazyEnumeration base.
		return owner.getAllAttributes();
	}
}
