/*
 * Holds one element's data: its child list, a map of key counts, a parent prefix, the element name
 * with a type character, a value with a value type character, and an occurrence count. The
 * constructor sets every field. Only the key count map can be replaced later.
 */
package com.tibco.infra.tools.RepoDiff;

import java.util.ArrayList;
import java.util.HashMap;

class StoreObjData {
	private ArrayList childList;
	/**
	 * Maps the Integer hash of an element name plus type character to an Integer count;
	 * HashMapTable.findKey reads and updates this map in place.
	 */
	private HashMap keyCountMap;
	private String parentPrefix;
	private String element;
	private char elemType;
	private Object value;
	private char valueType;
	private int occurCount;

	public StoreObjData() {
	}

	public StoreObjData(
			ArrayList childList,
			HashMap keyCountMap,
			String parentPrefix,
			String element,
			char elemType,
			Object value,
			char valueType,
			int occurCount) {
		this.childList = childList;
		this.keyCountMap = keyCountMap;
		this.parentPrefix = parentPrefix;
		this.element = element;
		this.elemType = elemType;
		this.value = value;
		this.valueType = valueType;
		this.occurCount = occurCount;
	}

	ArrayList getChildList() {
		return childList;
	}

	HashMap getKeyCountMap() {
		return keyCountMap;
	}

	String getParentPrefix() {
		return parentPrefix;
	}

	String getElement() {
		return element;
	}

	char getElemType() {
		return elemType;
	}

	Object getValue() {
		return value;
	}

	char getValueType() {
		return valueType;
	}

	int getOccurCount() {
		return occurCount;
	}

	/**
	 * A new map starts the counts again for later findKey calls on this object.
	 */
	void setKeyCountMap(HashMap hashMap) {
		keyCountMap = hashMap;
	}
}
