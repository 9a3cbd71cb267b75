package com.tibco.infra.repository;

import com.tibco.infra.base.GlobalName;
import com.tibco.repo.Data;

/**
 * Used to handle if a Node is missing and the Server is using Ref-checking
 * on Refs.
 * @see com.tibco.infra.repository.RepoClient#createObject(GlobalName, Assoc)
 * @see com.tibco.infra.repository.RepoClient#createObjects(com.tibco.infra.base.GlobalName[], Assoc[], RepoNullRefBase)
 * @see RepoObjectNode#setData(Assoc, RepoNullRefBase)
 */
public interface RepoNullRefBase 
{
	/**
	 * If in the data there is a nodeRef and in the node being created the node being referenced is not found
	 * it calls this method to give the user more control over what happens in this situation
	 * @param alias the name of the ref being created/set
	 * @param fieldName the name of the field in the node that is being created/set
	 * @param ref the name of the ref that is being set which has not been found
	 * @param data the data of the node that is being created/set ("broken" docRef included)
	 * @exception NodeRefNotFoundException if this node was to be corrected but was not and then we throw the exception
	 */
	void processNullRef(Object alias, String fieldName, GlobalName ref, Data data) 
		throws NodeRefNotFoundException;
}
