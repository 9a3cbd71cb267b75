package com.tibco.sdk.metadata;

import java.util.Enumeration;

/**
 * An Enumeration wrapper for the contained array classes of a top-level type.
 *
 */
class ContainedArrayEnumeration extends LazyEnumeration {
	public ContainedArrayEnumeration(ModeledClassDescription owner) {
		super(owner);
	}
	/**
	 * Used to wrap the contained array class enumeration of its owner.
	 */
	@Override
	Enumeration createInner() {
		// Supplies the owner's contained-array-class enumeration to the LazyEnumeration base.
		return owner.getAllAttributes();
	}
}
