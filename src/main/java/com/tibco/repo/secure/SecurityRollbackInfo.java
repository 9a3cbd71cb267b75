package com.tibco.repo.secure;

import java.util.Vector;

/*
 * This class is used to roll back the creation of rule 
 * and the deletion of rule.
 *
 */
public class SecurityRollbackInfo {

	public Vector deletedRule, createdRule;
	
	public SecurityRollbackInfo() {

		deletedRule = new Vector();
		createdRule = new Vector();	
	}

	/**
	 * The null checks allow for the public fields having been set to null from outside.
	 */
	public synchronized void destroy() {

		if (deletedRule != null)
			deletedRule.clear();
		if (createdRule != null)
			createdRule.clear();
	}
	
	public String toString() {

		String s= new String("SecurityRollbackInfo object");
		return s;
	}
}
