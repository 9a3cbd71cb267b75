/*
 * Orders either StoreData entries by node name or StoreObjData entries by element name, chosen by
 * which constructor flag is set. Element ties are broken by occurrence count and then by whether
 * either element is of type 'N'.
 */
package com.tibco.infra.tools.RepoDiff;

import java.util.Comparator;

/**
 * Comparator for either StoreData by node or StoreObjData by element; with neither flag set every
 * pair compares equal.
 */
class StoreDataComparator implements Comparator {

	/**
	 * Scratch fields that compare overwrites on every call; they keep the last pair's keys between
	 * calls.
	 */
	String elemOfObject1;
	String elemOfObject2;
	boolean cmpNodes;
	boolean cmpObjData;
	boolean ignoreCase;

	public StoreDataComparator() {
		elemOfObject1 = null;
		elemOfObject2 = null;
		cmpNodes = false;
		cmpObjData = false;
		ignoreCase = false;
	}

	public StoreDataComparator(boolean cmpNodes) {
		elemOfObject1 = null;
		elemOfObject2 = null;
		this.cmpNodes = cmpNodes;
		cmpObjData = false;
		ignoreCase = false;
	}

	public StoreDataComparator(boolean cmpObjData, boolean ignoreCase) {
		elemOfObject1 = null;
		elemOfObject2 = null;
		this.cmpObjData = cmpObjData;
		this.ignoreCase = ignoreCase;
		cmpNodes = false;
	}

	/**
	 * @return negative if object1 < object2, positive if object1 > object2,
	 *         0 if object1 = object2.
	 */
	@Override
	public int compare(Object object1, Object object2) {

		int result = 0;

		// cmpNodes is tested first, though no constructor sets both flags.
		if (cmpNodes) {

			elemOfObject1 = ((StoreData) object1).getNode();
			elemOfObject2 = ((StoreData) object2).getNode();

			// Node names must be non-null or compareTo throws.
			result = elemOfObject1.compareTo(elemOfObject2);
		} else if (cmpObjData) {

			// Stays 0 unless the names match, so a nonzero countComp always comes with result 0.
			int countComp = 0;

			elemOfObject1 = ((StoreObjData) object1).getElement();
			elemOfObject2 = ((StoreObjData) object2).getElement();

			if (ignoreCase) {

				if (elemOfObject1.equalsIgnoreCase(elemOfObject2)) {
					// Same element name: order by occurrence count, so repeated elements keep
					// their sequence.
					countComp =
						((StoreObjData) object1).getOccurCount()
							- ((StoreObjData) object2).getOccurCount();
				} else {
					result = elemOfObject1.compareToIgnoreCase(elemOfObject2);
				}
			} else {

				if (elemOfObject1.equals(elemOfObject2)) {
					countComp =
						((StoreObjData) object1).getOccurCount()
							- ((StoreObjData) object2).getOccurCount();
				} else {
					result = elemOfObject1.compareTo(elemOfObject2);
				}
			}

			// Equal name and count: an element of type 'N' sorts first, else the pair stays equal.
			if ((countComp == 0) && (result == 0)) {
				// object1 is tested first, so when both are of type 'N' the result is -1.
				if (((StoreObjData) object1).getElemType() == 'N') {
					result = -1;
				} else if (((StoreObjData) object2).getElemType() == 'N') {
					result = 1;
				}
			} else if ((countComp != 0) && (result == 0)) {
				result = countComp;
			}
		}

		return result;
	}

}
