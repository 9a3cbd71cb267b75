package com.tibco.sdk.metadata;

import java.util.Enumeration;

/**
 * An Enumeration wrapper for the contained classes of a top-level type.
 *
 */
class ContainedEnumeration extends LazyEnumeration {
	public ContainedEnumeration(ModeledClassDescription owner) {
		super(owner);
	}
	/**
	 * Used to wrap the contained class enumeration of its owner.
	 */
	@Override
	Enumeration createInner() {
		// Supplies the owner's contained-class enumeration to the LazyEnumeration base.
		return owner.getAllAssociations();
	}
}
