package com.tibco.security;

import java.util.Vector;

public abstract class ManagementPriv implements Management {
	protected ContextPriv mContext;
	protected boolean mHierarchical;
	protected PrincipalPriv mPrincipal;
	
	protected ManagementPriv(ContextPriv context, PrincipalPriv me) {
		mContext = context;
		mPrincipal = me;
		// default to non-hierarchical
		mHierarchical = false;
	}

	public int initSecurityPolicyInstance(String name, String rootCertFileList, int flags, Callback cb) {
		return Context.NOT_IMPLEMENTED;
	}

	public int deleteSecurityPolicyInstance(String name, Callback cb) {
		return Context.NOT_IMPLEMENTED;
	}

	public int renameSecurityPolicyInstance(String oldName, String newName, Callback cb) {
		return Context.NOT_IMPLEMENTED;
	}

	public void setHierarchical(boolean v) {
		mHierarchical = v;
	}
	  
	/**
	 * @return true iff hierarchical traversal is enabled
	 */
	public boolean getHierarchical() {
		return mHierarchical;
	}
	
	/** Convenience overload passing a null Callback */
	public int setACL(String sname, Resource resource, Vector acl) {
	    return setACL(sname, resource, acl, null);
	}
	
	/** Convenience overload passing a null Callback */
	public int setACLFromParent(String sname, Resource props) {
        return setACLFromParent(sname, props, null);
	}
	
	/** Convenience overload passing viewHidden false and a null Callback */
	public int getACL(String sname, Resource props) {
	    return getACL(sname, props, false, null);
	}               
	
	public int getACL(String sname, Resource props, Callback cb) {   
	    return getACL(sname, props, false, cb);   
	}   

	/** convenience overload: non-hierarchical delete with a null Callback */
	public int deleteResource(String sname, String name) {
	    return deleteResource(sname, name, false, null);
	}
	
	/** convenience overload: delete with a null Callback */
	public int deleteResource(String sname, String name, boolean hierarchical) {
	    return deleteResource(sname, name, hierarchical, null);
	}
	
	/** convenience overload: non-hierarchical rename with a null Callback */
	public int renameResource(String sname, String oldName, String newName) {
	    return renameResource(sname, oldName, newName, false, null);
	}
	
	/** convenience overload: rename with a null Callback */
	public int renameResource(String sname, String oldName, String newName, boolean hierarchical) {
	    return renameResource(sname, oldName, newName, hierarchical, null);
	}
	
	public int getAllResources(String sname, Callback cb) {	    
	    return Context.NOT_IMPLEMENTED;
	}
	
	public int getAllUsers(String sname, Callback cb) {  
	    return Context.NOT_IMPLEMENTED;
	}       
	
	public int getAllUserDirs(String sname, Callback cb) {    
	    return Context.NOT_IMPLEMENTED;
	}         
	
	public int getHTTPSessionVars(Callback cb) { 
	    return Context.NOT_IMPLEMENTED;
	}   
}
