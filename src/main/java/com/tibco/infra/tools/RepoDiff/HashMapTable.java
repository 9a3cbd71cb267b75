/*
 * Counts how often an element name and type pair has been seen in one StoreObjData. findKey hashes
 * the name joined with the type character, lowercased first when ignoreCase is set, and adds one
 * to the count stored under that hash.
 */
package com.tibco.infra.tools.RepoDiff;

import java.util.HashMap;

class HashMapTable {

	HashMap hashMap;
	int occurCount;
	boolean ignoreCase;

	public HashMapTable() {
	}

	public HashMapTable(HashMap hashMap, int occurCount) {
		this.hashMap = hashMap;
		this.occurCount = occurCount;
	}

	HashMap getHashMap() {
		return hashMap;
	}

	int getOccurCount() {
		return occurCount;
	}

	HashMapTable findKey(StoreObjData objData, String elem, char elemType,
			boolean ignoreCase) {

		this.ignoreCase = ignoreCase;
		Integer elementKey;
		if (ignoreCase) {
			elementKey = new Integer((elem + elemType).toLowerCase().hashCode());
		} else {
			elementKey = new Integer((elem + elemType).hashCode());
		}

		// The map is the one held by objData, so the updated count is also seen through objData; a
		// first sighting stores 1 and a repeat stores 2.
		hashMap = objData.getKeyCountMap();

		if (hashMap.containsKey(elementKey)) {
			int count = (((Integer) hashMap.get(elementKey)).intValue()) + 1;
			Integer countInteger = new Integer(count);
			hashMap.put(elementKey, countInteger);
			return new HashMapTable(hashMap, count);
		} else {
			hashMap.put(elementKey, new Integer(1));
			return new HashMapTable(hashMap, 1);
		}
	}

}
