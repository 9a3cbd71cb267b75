package com.tibco.infra.repository;

import com.tibco.infra.base.GlobalName;

/**
 * A Repository node based exception
 */
public class RepoNodeException 
	extends RepoException 
{
	/**
	 * The global name of the node that this exception occurred on
	 */
	private GlobalName nodeName;
	
	/**
	 * Creates a new <code>RepoNodeException</code>
	 * @param name
	 * @param msg
	 */
	public RepoNodeException(GlobalName name, String msg) {
		// The node name is stored as given and may be null.
		super(msg);
		nodeName = name;
	}
	
	/**
	 * Gets the GlobalName of the node that this exception refers to.
	 * @return the GlobalName of the node that the error occured on
	 */
	public GlobalName getNodeName(){
		// This may be null if the exception was built without a name.
		return nodeName;
	}
	
	
}
