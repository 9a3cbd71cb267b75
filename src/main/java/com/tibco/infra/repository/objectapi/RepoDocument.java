/*
 * Groups repository objects under one root node and a document type, and saves or deletes them as
 * a set. The protected constructor derives the type from the root node path and loads each
 * "Object::" reference through RepoStandardObject.readObject. The public constructor takes the
 * type and an object vector from the caller. Lookup and listing walk the objects vector by global
 * name. setObject, deleteObject and saveDocument also write to the repository, each save using the
 * association that associationOf picks for the object's class.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoNode;

import java.util.Enumeration;
import java.util.Vector;

public class RepoDocument {
	private RepoClient repoClient;
	private String rootNode;
	private String documentType;
	/**
	 * Holds the caller's reference strings once the protected constructor runs; only entries
	 * containing "Object::" are turned into objects.
	 */
	private Vector references;
	private Vector objects;
	/**
	 * True only for documents built by the public constructor from ready-made objects; nothing in
	 * this class reads it.
	 */
	private boolean fromObjects;
	
	protected RepoDocument(RepoClient client, String rootNode, Vector references) throws Exception {
		this.repoClient = null;
		this.rootNode = null;
		this.documentType = null;
		this.references = new Vector();		/* list of "Object::" references */
		this.objects = new Vector();		/* list of Class, Scalar, etc. objects */
		
		this.fromObjects = false;
		
		try {
			this.repoClient = client;
			
			if(this.repoClient == null)
				throw new RepoExceptionObject("Cannot have a NULL client in the RepoDocument ...");
			
			this.rootNode = rootNode;
			
			if(this.rootNode == null)
				throw new RepoExceptionObject("Cannot have a NULL node for the RepoDocument ...");
			
			if(this.rootNode.equals(""))
				throw new RepoExceptionObject("Cannot have an empty node for the RepoDocument ...");
			
			// Starts as the empty string, so a root path matching none of the patterns below fails
			// the type check with an exception.
			this.documentType = "";
			
			if(rootNode != null) {
				 // Checked in order and the first match wins; a path holding both
				 // "tibco/public/scalar/" and "tibco/private/" becomes "scalar".
				 if(rootNode.indexOf("tibco/public/association/") != -1)
					 this.documentType = "association";
				 
				 else if(rootNode.indexOf("tibco/public/class/") != -1)
					 this.documentType = "class";
				 
				 else if(rootNode.indexOf("tibco/public/scalar/") != -1)
					 this.documentType = "scalar";
				 
				 else if(rootNode.indexOf("tibco/public/union/") != -1)
					 this.documentType = "union";
				 
				 else if(rootNode.indexOf("tibco/public/sequence/") != -1)
					 this.documentType = "sequence";
				 
				 else if(rootNode.indexOf("tibco/public/session/") != -1)
					 this.documentType = "session";
				 
				 else if(rootNode.indexOf("tibco/public/endpoint/") != -1)
					 this.documentType = "endpoint";
				 
				 else if(rootNode.indexOf("tibco/private/") != -1)
					 this.documentType = "custom";
			}
			
			if(	!this.documentType.equals("association") &&
				!this.documentType.equals("scalar") &&
				!this.documentType.equals("class") &&
				!this.documentType.equals("sequence") &&
				!this.documentType.equals("union") &&
				!this.documentType.equals("session") &&
				!this.documentType.equals("custom") &&
				!this.documentType.equals("endpoint")
			) {
				throw new RepoExceptionObject("Invalid Document Type for the RepoDocument ...");
			}
			
			// The caller's vector is kept as is, replacing the empty one set above; a null
			// argument leaves this field null and skips loading.
			this.references = references;
			
			if(references != null) {
				Enumeration elements = references.elements();
				
				while(elements.hasMoreElements()) {
					// Every element must be a String, otherwise the cast throws and the
					// constructor fails.
					String reference = (String) elements.nextElement();
					
					if(reference.indexOf("Object::") != -1) {
						// Takes everything after the first eight characters, so the prefix is
						// expected at the very start: "Object::tibco/public/class/Order" yields
						// "tibco/public/class/Order".
						String objName = reference.substring(8);		/* 8 is the length of the "Object::" header */
						
						// Each reference reads its object from the repository, so one unreadable
						// reference aborts the whole constructor.
						RepoInterface object = RepoStandardObject.readObject(this.repoClient, objName);
						
						this.objects.addElement(object);
					}
				}
			}
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	public RepoDocument(RepoClient client, String rootNode, String documentType, Vector objects) throws Exception {
		this.repoClient = null;
		this.rootNode = null;
		this.documentType = null;
		this.references = new Vector();
		this.objects = new Vector();		/* list of Class, Scalar, etc. objects */
		
		this.fromObjects = false;
		
		try {
			this.fromObjects = true;
			
			this.repoClient = client;
			
			if(this.repoClient == null)
				throw new RepoExceptionObject("Cannot have a NULL client in the RepoDocument ...");
			
			this.rootNode = rootNode;
			
			if(this.rootNode == null)
				throw new RepoExceptionObject("Cannot have a NULL node for the RepoDocument ...");
			
			if(this.rootNode.equals(""))
				throw new RepoExceptionObject("Cannot have an empty node for the RepoDocument ...");
			
			// Must be non-null; it is checked against the same eight type names as the
			// path-derived type but is never compared with the root node path.
			this.documentType = documentType;
			
			if(	!this.documentType.equals("association") &&
				!this.documentType.equals("scalar") &&
				!this.documentType.equals("class") &&
				!this.documentType.equals("sequence") &&
				!this.documentType.equals("union") &&
				!this.documentType.equals("session") &&
				!this.documentType.equals("custom") &&
				!this.documentType.equals("endpoint")
			) {
				throw new RepoExceptionObject("Invalid Document Type for the RepoDocument ...");
			}
			
			// Replaces the empty vector with the caller's own, so later changes through setObject
			// or deleteObject act on the caller's vector too.
			this.objects = objects;
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * Example: objects named "a" and "b" give "a\nb\n"; an empty vector gives "", and an object
	 * with a null global name adds "null\n".
	 */
	public String getObjectNames() {
		String names = "";
		
		Enumeration elements = this.objects.elements();
		
		while(elements.hasMoreElements()) {
			RepoInterface element = (RepoInterface) elements.nextElement();
			
			String globalName = element.getGlobalName();
			
			names += globalName + "\n";
		}
		
		return names;
	}
	
	public String getDocumentType() { return this.documentType; }
	public String getRootNode() { return this.rootNode; }
	public Vector getObjects() { return this.objects; }
	
	/**
	 * Returns the first object whose global name equals the argument, skipping objects with a null
	 * name; the argument must not be null when any object has a name.
	 */
	public RepoInterface getObject(String globalName) {
		Enumeration elements = this.objects.elements();
		
		while(elements.hasMoreElements()) {
			RepoInterface element = (RepoInterface) elements.nextElement();
			String gName = element.getGlobalName();
			
			if(gName != null && globalName.equals(gName))
				return element;
		}
		
		return null;
	}
	
	public void setObject(RepoInterface object) throws Exception {
		try {
			/* 
				An element with the same global name is replaced by the object,
				every other element leads to the object being added.
				The object is saved each time.
			*/
			
			String globalName = object.getGlobalName();
			
			// The argument must be a RepoStandardObject, since saving goes through that class; any
			// other RepoInterface fails here with ClassCastException.
			RepoStandardObject standardObject = (RepoStandardObject) object;
			
			Assoc association;
			
			Enumeration elements = this.objects.elements();
			while(elements.hasMoreElements()) {
				RepoInterface element = (RepoInterface) elements.nextElement();
				
				String gName = element.getGlobalName();
				if(gName != null) {
					if(globalName.equals(gName)) {
						this.objects.removeElement(element);
						this.objects.addElement(object);
						
						association = associationOf(object);
						standardObject.save(association);
					}
					else {
						this.objects.addElement(object);
						
						association = associationOf(object);
						standardObject.save(association);
					}
				}
			}
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * The checks run in this order and the first match wins, so a subclass such as RepoETXSession
	 * gets the RepoRvSession branch. Any other type, for instance a custom object, gets a new
	 * empty Assoc.
	 */
	private Assoc associationOf(RepoInterface object) {
		Assoc association = new Assoc();
		
		if(object instanceof RepoRvSession)
			association = ((RepoRvSession) object).m_highLevelAssoc;
		else if(object instanceof RepoStandardEndpoint)
			association = ((RepoStandardEndpoint) object).m_highLevelAssoc;
		else if(object instanceof RepoStandardAssociation)
			association = ((RepoStandardAssociation) object).getHighLevelAssoc();
		else if(object instanceof RepoStandardClass)
			association = ((RepoStandardClass) object).getHighLevelAssoc();
		else if(object instanceof RepoStandardScalar)
			association = ((RepoStandardScalar) object).getHighLevelAssoc();
		else if(object instanceof RepoStandardSequence)
			association = ((RepoStandardSequence) object).getHighLevelAssoc();
		else if(object instanceof RepoStandardUnion)
			association = ((RepoStandardUnion) object).getHighLevelAssoc();
		
		return association;
	}
	
	public void deleteObject(RepoInterface object) throws Exception {
		try {
			/* 
				Removes the object from the objects vector and deletes its node
					from the repository.
			*/
			
			String gName = object.getGlobalName();
			
			// Every object with the matching name is removed, not just the first, and the
			// repository node is deleted once per match if it still exists.
			for(int i = this.objects.size() - 1; i >= 0; i--) {
				RepoInterface element = (RepoInterface) this.objects.elementAt(i);
				
				String elementGName = element.getGlobalName();
				
				if(elementGName != null) {
					if(gName.equals(elementGName)) {
						// Walking backwards, removal only shifts elements already checked.
						this.objects.removeElementAt(i);
						
						// Checking existence first means a name with no repository node only drops
						// the entry from the vector.
						if(RepoStandardObject.nodeExists(this.repoClient, gName)) {
							RepoNode node = repoClient.getNode(new GlobalName(gName), false, false, false, false);
							
							if(node != null) {
								node.deleteNode();
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * Objects are saved in vector order; if one save throws, the ones after it are not saved while
	 * the earlier saves stay in the repository.
	 */
	public void saveDocument() throws Exception {
		/*
			Save the objects in the objects vector.
		*/
		
		try {
			Assoc association = null;
			
			Enumeration elements = this.objects.elements();
			
			while(elements.hasMoreElements()) {
				RepoInterface element = (RepoInterface) elements.nextElement();
				
				// Same cast rule as in setObject: each element must be a RepoStandardObject.
				RepoStandardObject standardObject = (RepoStandardObject) element;
				
				association = associationOf(element);
				
				standardObject.save(association);
			}
		}
		catch(Exception e) {
			throw e;
		}
	}
	
	/**
	 * Only the root node is fetched and deleted here; the objects vector is left untouched.
	 */
	public void deleteDocument() throws Exception {
		try {
			/* 
				Delete the root node of this document from the repository.
			*/
			
			RepoNode node = repoClient.getNode(new GlobalName(this.rootNode), false, false, false, false);
			
			if(node != null)
				node.deleteNode();
		}
		catch(Exception e) {
			throw e;
		}
	}
}
