/*
 * Wraps a repository node of type "custom" and writes its stored data back through save(). The
 * protected constructor looks up an existing node by global name and records whether it was found.
 * The public constructor builds the object from attribute, symbol and annotation vectors and marks
 * it as already existing, so save() refuses to write when a node with that name is present. save()
 * either updates the fetched node with m_storage or creates a new node and keeps it in objectNode.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoObjectNode;

import java.util.Vector;

public class RepoCustomObject extends RepoCustomElement
		implements RepoInterface {
	/**
	 * Stays null until the constructor copies the client, so a failing global-name check leaves it
	 * unset.
	 */
	private RepoClient repoClient;
	private GlobalName globalName;
	private RepoObjectNode objectNode;
	/**
	 * Set only by the public constructor; when true, save() throws if a node with this name is
	 * already in the repository.
	 */
	private boolean alreadyExists;
	/**
	 * False only when the lookup in the protected constructor raised NodeNotFoundException; save()
	 * sets it back to true after creating the node.
	 */
	private boolean nodeFound;
	private String objectType;
	
	protected RepoCustomObject(RepoClient client, String globalName, Assoc highLevelAssoc) throws Exception {
		super(client, globalName, highLevelAssoc);
		
		this.repoClient = null;
		this.globalName = new GlobalName();
		this.objectNode = null;
		this.objectType = "custom";
		this.alreadyExists = false;
		
		this.nodeFound = true;
		
		try {
			Vector requiredAttributes = new Vector();
			
			this.repoClient = client;
			
			// Both the null check and the empty check put "GlobalName" into requiredAttributes, so
			// the exception names the missing input.
			if(globalName == null) {
				requiredAttributes.addElement("GlobalName");
				throw new RepoExceptionObject("The global Name reference for custom object is NULL ...", requiredAttributes);
			}
			
			if(globalName.equals("")) {
				requiredAttributes.addElement("GlobalName");
				throw new RepoExceptionObject("The global Name reference for custom object is empty ...", requiredAttributes);
			}
			
			this.globalName = new GlobalName(globalName);
			
			if(this.repoClient == null) {
				requiredAttributes.addElement("client");
				throw new RepoExceptionObject("The client reference for custom object " + globalName + " is NULL ...", requiredAttributes);
			}
			
			// The node is fetched at construction; if it is missing, objectNode stays null and
			// save() takes the create branch while the node is still absent.
			this.objectNode = (RepoObjectNode) this.repoClient.getNode(this.globalName, true, false, false, false);
		}
		catch(Exception e) {
			// Only a missing node is tolerated; any other exception propagates out of the
			// constructor.
			if(e instanceof NodeNotFoundException) 
				this.nodeFound = false;
			
			else 
				throw e;
		}
	}
	
	public RepoCustomObject(RepoClient client, String globalName, Vector attributes, Vector symbols, Vector annotations) throws Exception {
		super(client, globalName, attributes, symbols, annotations);
		
		this.repoClient = null;
		this.globalName = new GlobalName();
		this.objectNode = null;
		this.objectType = "custom";
		this.alreadyExists = false;
		
		this.nodeFound = true;
		
		try {
			Vector requiredAttributes = new Vector();
			
			this.repoClient = client;
			
			if(globalName == null) {
				requiredAttributes.addElement("GlobalName");
				throw new RepoExceptionObject("The global Name reference for custom object is NULL ...", requiredAttributes);
			}
			
			if(globalName.equals("")) {
				requiredAttributes.addElement("GlobalName");
				throw new RepoExceptionObject("The global Name reference for custom object is empty ...", requiredAttributes);
			}
			
			this.globalName = new GlobalName(globalName);
			
			if(this.repoClient == null) {
				requiredAttributes.addElement("client");
				throw new RepoExceptionObject("The client reference for custom object " + globalName + " is NULL ...", requiredAttributes);
			}
			
			// Reached only after both checks pass; this flag is what later makes save() reject an
			// existing node with the same name.
			this.alreadyExists = true;
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	public String getObjectType() {
		return this.objectType;
	}
	
	public String getGlobalName() {
		if(this.globalName == null)
			return null;
		
		return this.globalName.toString();
	}
	
	/**
	 * Existence is checked in the repository at call time. If a node is present and alreadyExists
	 * is true, save() throws. If a node is present and alreadyExists is false, save() overwrites
	 * that node's data with m_storage. With no node, save() creates one from m_storage and keeps
	 * the returned node, so a second save() takes the update branch.
	 */
	public void save() throws Exception {
		try {
			if(RepoStandardObject.objectNodeExists(this.repoClient, this.globalName.toString())) {
				if(this.alreadyExists)
					throw new RepoReferenceNotFoundException("Exception in RepoCustomObject.save() ...\n" + "object " + this.globalName.toString() + " already exists ...\n");
				
				this.objectNode.setData(this.m_storage);
			}
			else {
				this.objectNode = this.repoClient.createObject(this.globalName, this.m_storage, null);
				this.alreadyExists = false;
				this.nodeFound = true;
			}
			
			return;
		}
		catch(Exception e) {
			throw e;
		}
	}
}
