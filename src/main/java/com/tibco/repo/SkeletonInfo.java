/*
 * Holds a commit number with a node array and, optionally, global variables; arrays are stored and
 * returned as given, and the two-argument constructor leaves the variables null.
 */
package com.tibco.repo;

public class SkeletonInfo {

	private Node[] nodes;
	private int commitNumber;
	private GlobalVar[] globalVars;
	
	public SkeletonInfo(int cn, Node[] nodes){
		this.commitNumber = cn;
		this.nodes = nodes;
		this.globalVars = null;
	}
	
	public SkeletonInfo(int cn, Node[] nodes, GlobalVar[] vars){
		this.commitNumber = cn;
		this.nodes = nodes;
		this.globalVars = vars;
	}

	public Node[] getNodes() {
		return nodes;
	}
	
	public GlobalVar[] getGlobalVars(){
		return globalVars;
	}

	public int getCommitNumber() {
		return commitNumber;
	}
}
