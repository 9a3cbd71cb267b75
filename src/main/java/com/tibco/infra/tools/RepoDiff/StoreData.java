/*
 * Holds a node type string, a node string and its StoreObjData, which only the three-argument
 * constructor sets; the no-argument constructor leaves all three null.
 */
package com.tibco.infra.tools.RepoDiff;

public class StoreData {
	private String nodeType;
	private String node;
	private StoreObjData objData;

	public StoreData() {
	}

	public StoreData(String nodeType, String node, StoreObjData objData) {
		this.nodeType = nodeType;
		this.node = node;
		this.objData = objData;
	}

	String getNodeType() {
		return nodeType;
	}

	String getNode() {
		return node;	
	}

	StoreObjData getObjData() {
		return objData;
	}
}
