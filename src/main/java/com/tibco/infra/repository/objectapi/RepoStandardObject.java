/*
 * Wraps one repository object node and its connection, and provides static helpers for the rest of
 * the object API. readObject fetches a node, reads its "objectType" entry and builds the matching
 * wrapper subclass. readObjects walks a directory through the objectHere callback, which collects
 * "Object::" and "Directory::" entries in the static objectList. The extended-property helpers
 * read and rewrite the "extendedProperties" entries of an Assoc in place. save creates or updates
 * the node from a subclass's Assoc, steered by bObjectAdded. The static currentClient holds the
 * connection of the latest construction or directory read, and getClient returns it.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.ObjectFactory;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * RepoStandardObject housekeeps the meta model objects for
 * the infrastructure repository meta model objects.
 */
public class RepoStandardObject implements RepoInterface, ObjectFactory {
	/** The connection managed by this class */
    private RepoClient 	   repoClient = null;
	/** Connection shared with the object finder while a directory is being read **/
	private static RepoClient   currentClient = null;
	/**
	 * Starts as an empty GlobalName, so toString and getGlobalName still work on an instance built
	 * with the no-argument constructor.
	 */
	private GlobalName 	   globalName = new GlobalName();
	/**
	 * Stays null until the protected constructor finds the node or save creates it; delete and the
	 * update branch of save work through it.
	 */
	private RepoObjectNode objectNode = null;
	/**
	 * save compares this with "custom", so it must be non-null before save is called.
	 */
	private String 		   objectType = null;
	/**
	 * Used to mark if an object instance currently exists in the repository .. 
	 * In this case an attempt to update the existing object is allowed as
	 * opposed to creating the instance.
	 */
	private boolean		   exists = true;
	/**
	 * Used to prevent an operation against an object already added to the repository
	 */
	protected boolean 	   bObjectAdded = false;
	/**
	 * Mechanism used to provide a solution supporting the repository interface 
	 * object finder
	 */
	private static Vector objectList = new Vector();
	
	/**
	 * Leaves the connection and type null; readObjects takes its client as an argument, so it
	 * works on an instance built this way.
	 */
	public RepoStandardObject() {
	}
	
	/**
	 * The global name is stored before the lookup, so an instance whose node is missing still
	 * knows its name and can be created later by save. NodeNotFoundException is absorbed and marks
	 * the instance as not yet existing; any other failure propagates to the subclass constructor.
	 */
	protected RepoStandardObject(RepoClient _repoClient,
								 String _globalName, 
								 String _objectType)  throws Exception {
		try {
			objectType = _objectType;
			repoClient = _repoClient;
			
			// Publishes this connection through the static getClient, overwriting whatever the
			// previous construction or directory read left there.
			currentClient = repoClient;
			
        	globalName = new GlobalName(_globalName);
        	
			objectNode = (RepoObjectNode) repoClient.getNode(globalName, true, false, false, false);
		}
		catch (Exception e)	{
			// A missing node is the normal case for a new object: objectNode stays null and exists
			// becomes false.
			if (e instanceof NodeNotFoundException) {
				exists = false;
			} else {
				throw e;
			}
		}
	}
	
	/**
	 * Reports whether any node, object or directory, exists at the name. A missing node gives
	 * false; any other failure is rethrown as RepoExceptionObject with the original class and
	 * message in its text.
	 */
	public static boolean nodeExists(RepoClient _repoClient, String _globalName) throws Exception {
		try {
			_repoClient.getNode(new GlobalName(_globalName), false, false, false, false);
			
			return true;
		} catch (Exception e) {
			if (e instanceof NodeNotFoundException) {
				return false;
			} else {
				throw new RepoExceptionObject("Exception in nodeExists() ...\n" + 
                                               e.getClass() + ": \n" + 
                                               e.getMessage());
			}
		}
	}
	
	/**
	 * Like nodeExists, but the node must be an object node.
	 */
	public static boolean objectNodeExists(RepoClient _repoClient, String _globalName) throws Exception {
		try {
			RepoNode repoNode = _repoClient.getNode(new GlobalName(_globalName), false, false, false, false);
			
			// A directory at this name raises RepoExceptionObject inside the try. That is not a
			// NodeNotFoundException, so the catch below wraps it again, and the caller sees the
			// directory message nested in the objectNodeExists text.
			if (!(repoNode instanceof RepoObjectNode)) {
				throw new RepoExceptionObject("Attempting to globally reference an attribute of an object instance to a directory ...");
			}
			
			return true;
		} catch (Exception e) {
			if (e instanceof NodeNotFoundException) {
				return false;
			} else {
				throw new RepoExceptionObject("Exception in objectNodeExists() ...\n" + 
                                               e.getClass() + ": \n" + 
                                               e.getMessage());
			}
		}
	}
    
    /**
     * Maps the node's "objectType" string to a wrapper class by exact string comparison and passes
     * the node's data Assoc to it. For example, "endpoint.RVCMQSubscriber" yields a
     * RepoSubscriberEndpoint, and "session.RVCM" yields a RepoRvCmSession. Some types return null
     * rather than an object, so callers must check the result.
     */
    public static RepoInterface readObject(RepoClient _repoClient, String _globalName) throws Exception {
		try {
			RepoNode   repoNode = _repoClient.getNode(new GlobalName(_globalName), true, 
            															  false, false, false);
			
			// Both a null node and a directory node are rejected with a message naming the global
			// name.
			if (repoNode == null) {
				throw new RepoExceptionObject("Global Name: " + _globalName + "\n does not point to an object");
			}
			
			if (!(repoNode instanceof RepoObjectNode)) {
				throw new RepoExceptionObject("Global Name: " + _globalName + "\n does not point to an object instance");
			}
			
            Assoc   data = ((RepoObjectNode) repoNode).getData();
			String  objectType = (String) data.get("objectType");
            
            // Data with no "objectType" entry at all is treated as a custom object.
            if (objectType == null) {
            	return new RepoCustomObject(_repoClient, _globalName, data);
            }
            
            /*** check mainstream sessions first ***/
            
            if (objectType.equals("session.RV")) {
                return new RepoRvSession(_repoClient, _globalName, data);
            } else if (objectType.equals("session.RVCM")) {
                return new RepoRvCmSession(_repoClient, _globalName, data);
            } else if (objectType.equals("session.RVTX")) {
                return new RepoRvTxSession(_repoClient, _globalName, data);
            } else if (objectType.equals("session.RVCMQ")) {
                return new RepoRvCmqSession(_repoClient, _globalName, data);
            } else if (objectType.equals("session.RVA")) {
                return new RepoRvaSession(_repoClient, _globalName, data);
            } else if (objectType.equals("session.ETX")) {
                return new RepoETXSession(_repoClient, _globalName, data);
            } else {
            	if (objectType.equals("session.Hawk")) {
            		// Hawk sessions return null instead of a wrapper.
            		return null;
            	} else {
            		/*** other types ...  ***/
	            	if (objectType.equals("session.ORB")) {
	                    return new RepoORBSession(_repoClient, _globalName, data);
	                } else if (objectType.equals("session.Email")) {
	                		return new RepoEmailSession(
	                									_repoClient, 
	                									_globalName, 
	                									data
	                								);
	                } else if ((objectType.equals("session.ODBC")) || 
	                		   (objectType.equals("session.COM"))) {
	                    // ODBC and COM sessions share one wrapper class.
	                    return new RepoCOM_ODBCSession(_repoClient, _globalName, data);
	                } else if ((objectType.equals("session.JRMI")) ||
	                		 	(objectType.equals("session.JDBC"))) {
	                    // "session.JRMI" and "session.JDBC" share one wrapper class. The
	                    // "endpoint.JRMIClient" type further down returns null instead.
	                    return new RepoJDBCSession(_repoClient, _globalName, data);
	                } else {
                		/*** check mainstream endpoints first ***/
                		
	                	if ((objectType.equals("endpoint.RVPublisher")) || 
	                		(objectType.equals("endpoint.RVCMPublisher"))) {
	                		 return new RepoPublisherEndpoint(_repoClient, _globalName, data);
	                	} else if ((objectType.equals("endpoint.RVSubscriber")) || 
	                			   (objectType.equals("endpoint.RVCMSubscriber")) || 
		               			   (objectType.equals("endpoint.RVCMQSubscriber"))) {
	                		 return new RepoSubscriberEndpoint(_repoClient, _globalName, data);
	                	} else if ((objectType.equals("endpoint.RVRPCClient")) || 
	                			   (objectType.equals("endpoint.RVCMRPCClient"))) {
	                			 return new RepoClientEndpoint(_repoClient, _globalName, data);
		            	} else if ((objectType.equals("endpoint.RVRPCServer")) || 
	                			   (objectType.equals("endpoint.RVCMRPCServer")) ||
	                			   (objectType.equals("endpoint.RVCMQRPCServer"))) {
				           		return new RepoServerEndpoint(_repoClient, _globalName, data);
				           	} else if ((objectType.equals("endpoint.ETXPublisher")) || 
		           			           (objectType.equals("endpoint.ETXSubscriber"))) {
				           		return new RepoETXEndpoint(_repoClient, _globalName, data);
					        } else if (objectType.equals("endpoint.COMClient")) {
	        			            return new RepoCOMEndpoint(_repoClient, _globalName, data);
	        			    } else if (objectType.equals("endpoint.JDBCClient")) {
	                			    return new RepoJDBCEndpoint(_repoClient, _globalName, data);
	                		} else if (objectType.equals("endpoint.JRMIClient")) {
		                			    return null;
		                	} else if (objectType.equals("endpoint.ORBClient")) {
			                			    return new RepoORBEndpoint(_repoClient, _globalName, data);
			                } else {
			                	
			                	/*** check meta model definitions ***/
	                    	
			                	if (objectType.equals("class")) {
			                        return new RepoStandardClass(_repoClient, _globalName, data);
			                    } else if (objectType.equals("union")) {
			                    	return new RepoStandardUnion(_repoClient, _globalName, data);
			                    } else if (objectType.equals("association")) {
			                    	return new RepoStandardAssociation(_repoClient, _globalName, data);
			                    } else if (objectType.equals("sequence")) {
			                    	return new RepoStandardSequence(_repoClient, _globalName, data);
			                    } else if (objectType.equals("scalar")) {
			                    	return new RepoStandardScalar(_repoClient, _globalName, data);
			                    } else {
			                    	// Any type string not matched above also falls back to a
			                    	// custom object, so new type names never fail here.
			                    	return new RepoCustomObject(_repoClient, _globalName, data);
			                    }
			                }
	                	}
	                }
            }
		}
		catch (Exception e)	{
			throw e;
		}
	}
    
    public void beginObjectStream() {
    	
    }
    
    public void endObjectStream() {
    	
    }
    
    /**
     * Callback invoked by RepoDirNode.getChildObjects for each child node. Each child is recorded
     * in the static objectList. A directory child is expanded by passing this instance back in, so
     * the whole subtree is flattened depth-first. For a directory holding object x and
     * subdirectory b with object y, the list gains "Object::<x>", "Directory::<b>" and
     * "Object::<y>", in the order the repository reports the children.
     */
    public int objectHere(RepoNode _repoNode) {
    	try {
    		String globalName = null;
	    	String entry = null;
	    	
	    	if (_repoNode instanceof RepoObjectNode) {
	    		globalName = ((RepoObjectNode) _repoNode).getName().toString();
	            entry = "Object::" + globalName;
	            objectList.addElement(entry);
	    	}
	    	else if (_repoNode instanceof RepoDirNode) {
	    		RepoDirNode repoDir = (RepoDirNode) _repoNode;
	    		globalName = repoDir.getName().toString();
	            entry = "Directory::" + globalName;
	            objectList.addElement(entry);
	            // The recursion reuses this instance, so nested entries go to the same shared
	            // list.
	            repoDir.getChildObjects(false, false, this);
	    	}
	    	return 1;
    	}
    	catch (Exception e) {
    		// On failure the returned code depends on the node kind: 3 for a directory, 2 for an
    		// object, and 1 for anything else or on success.
    		if (_repoNode instanceof RepoDirNode) {
    			return 3;
    		}
    		else if (_repoNode instanceof RepoObjectNode) {
    			return 2;
    		}
    	}
    	return 1;
    }
    
    /**
     * Returns a list of "Object::" and "Directory::" strings. An object name yields a one-element
     * list built locally. A directory name yields its flattened subtree, excluding the directory
     * itself, or null if the directory has no children.
     */
    public Vector readObjects(RepoClient _repoClient, String _globalName) throws Exception {
		try {
			currentClient = _repoClient;
			
			Vector returnList = new Vector();
			// Unlike readObject and the existence checks, this lookup passes true as its final
			// flag.
			RepoNode   repoNode = _repoClient.getNode(new GlobalName(_globalName), true, false, false, true);
			
			if (repoNode == null) {
				throw new RepoExceptionObject("Global Name: " + _globalName + "\n does not point to directory instance");
			}
			
			// The object path returns before currentClient is cleared and does not touch
			// objectList.
			if (repoNode instanceof RepoObjectNode) {
				String globalName = ((RepoObjectNode) repoNode).getName().toString();
	            String entry = "Object::" + globalName;
	            returnList.addElement(entry);
	            return returnList;
			}
			else if (repoNode instanceof RepoDirNode) {
				((RepoDirNode) repoNode).getChildObjects(false, false, this);
			}
			// objectList is static, shared by every instance. It is handed out here and replaced
			// with a fresh Vector, so the next read starts empty and entries do not carry over.
			returnList = objectList;
			objectList = new Vector();
			
			currentClient = null;
			
			// An empty collection is reported as null rather than an empty Vector.
			if (!returnList.isEmpty())  {
				return returnList;
			} else {
				return null;
			}
		}
		catch (Exception e)	{
			throw e;
		}
	}

	/**
	 * Produces two lines, for example "GlobalName  = a/b\nobjectType  = scalar\n". A null
	 * objectType prints as "null".
	 */
	public String toString() {
		String out = "";
		
		out = out + "GlobalName";
		out = out + "  = ";
		out = out + this.globalName.toString();
		out = out + "\n";
		
		out = out + "objectType";
		out = out + "  = ";
		out = out + this.objectType;
		out = out + "\n";
		
		return out;
	}
    
    	/** 
	 * Getter method for the current connection managed by 
	 * this class to communicate with the infrastructure repository.
     *
	 * @return the repoClient value.
	 */
    public RepoClient getRepoClient() {
    	return repoClient;
    }
		
	/**
	 * Returns the connection set by the latest protected construction or readObjects call, or null
	 * after a directory read has finished.
	 */
	protected static RepoClient getClient() {
		return currentClient;
	}
    
    /** 
	 * Getter method for the global name of this object
     *
	 * @return the globalName value.
	 */
    public String getGlobalName() {
    	if (globalName == null) return null;
        return globalName.toString();
    }
    
    /** 
	 * Getter method for the type string associated with this object
     *
	 * @return the objectType value.
	 */
    public String getObjectType() {
    	return objectType;
    }
    
    /**
     * Changes only the in-memory name; objectNode still refers to the old node. Null and empty
     * names are rejected. A name that already points to an object node raises
     * RepoReferenceNotFoundException, while a free name is stored and a later save creates a new
     * node there.
     */
    public void setGlobalName(String _globalName) throws Exception {
		try {
			if (_globalName == null) {
				throw new RepoException("Cannot assign a NULL value to the object global name ...");
			} else if (_globalName.equals("")) {
				throw new RepoException("Cannot assign a empty string to the object global name ...");
			} else {
				// The check goes through objectNodeExists, so a directory at the new name surfaces
				// as a wrapped RepoExceptionObject rather than being accepted.
				if (objectNodeExists(repoClient, _globalName) == true) {
					throw new RepoReferenceNotFoundException("The new global name reference already exists ...");
				} else {
					globalName = new GlobalName(_globalName);
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
    }
    
    /**
     * save appends this value as "objectType" when a new object is added, unless it is "custom".
     */
    protected void setObjectType(String _objectType) {
    	this.objectType = _objectType;
    }
    
    /**
     * Builds a name-to-value table from every top-level pair named "extendedProperties" whose
     * value is an Assoc. The first pair of each entry gives the name and the second gives the
     * value, both by position, whatever their own names. Any failure is rewrapped as
     * RepoExceptionObject.
     */
    protected static Hashtable getExtendedProperties(Assoc _assoc) throws Exception {
    	try {
	    	Hashtable extendedProperties = new Hashtable();
	    	
	    	Object 	name = null,
	    			value = null;
		
			int numFields = _assoc.getCount();
			
			for (int j = 0; j < numFields; j++) {
				AssocPair nth = _assoc.getNth(j);
				
				name = nth.getName();
				value = nth.getValue();
				
				// Pairs with other names, or "extendedProperties" pairs holding non-Assoc values,
				// are skipped.
				if ((value instanceof Assoc) && (name.equals("extendedProperties"))) {
					Assoc			  rootAssoc = (Assoc) value;
					int				  valCount = rootAssoc.getCount();
					String 			  innerName = null, 
									  innerValue = null;
					
					// only the first name/value pair of each property entry is read
					for (int k = 0; k < valCount; k = valCount) {
						AssocPair 		  valNth = rootAssoc.getNth(k);
						
						innerName = valNth.getValue().toString();
						valNth = rootAssoc.getNth(++k);
						innerValue = valNth.getValue().toString();
					}
					
					// Two entries with the same name collapse into one, and the later entry wins.
					// An empty entry leaves both strings null, which Hashtable rejects, so the
					// whole call fails.
					extendedProperties.put(innerName, innerValue);
				}
			}
			return extendedProperties;
		}
		catch (Exception e) {
			throw new RepoExceptionObject("Exception in RepoStandardObject.getExtendedProperties() ...\n" + 
                                       e.getClass() + ": \n" + 
                                       e.getMessage());
		}
    }
    
    /**
     * Looks up one extended property by exact name. It returns null when the Assoc has no
     * properties or none match, and rejects a null or empty name.
     */
    protected static String getExtendedProperty(Assoc _assoc, String _propertyName) throws Exception {
    	try {
    		Hashtable	properties = null;
    		
	    	if (_propertyName == null) {
				throw new RepoExceptionObject("Property with NULL name cannot exist ...");
	        } else {
	        	String 	propertyName = _propertyName.toString();
	        	if (propertyName.equals(""))  {
	        		throw new RepoExceptionObject("Property with empty string name cannot exist ...");
	        	} else {
			       	properties = getExtendedProperties(_assoc);
			      	
			      	if (properties == null) return null;
					
					if (properties.isEmpty()) {
						return null;
					}
					else {
			        	Enumeration     propertyNames = properties.keys();
			        	
			        	while (propertyNames.hasMoreElements()) {
			        		String name = (String) propertyNames.nextElement();
			        		
			        		// The match is case-sensitive String equality.
			        		if(name.equals(propertyName)) {
			        			return (String) properties.get(_propertyName);
			        		}
			        	}
					}
	        	}
	        }
	    	return null;
		}
		catch (Exception e) {
			throw new RepoExceptionObject("Exception in RepoStandardObject.getExtendedProperty() ...\n" + 
                                       e.getClass() + ": \n" + 
                                       e.getMessage());
		}
    }
    
    /**
     * Appends a new "extendedProperties" entry with "name" then "value" pairs, the order
     * getExtendedProperties reads them by position. It mutates and returns the caller's Assoc.
     * Null or empty names and values are rejected.
     */
    protected static Assoc createExtendedProperty(Assoc _assoc, String _propertyName, String _propertyValue) throws Exception {
    	try {
    		Hashtable	    properties = null;
    		
	    	if (_propertyName == null) {
				throw new RepoExceptionObject("Property with NULL name cannot exist ...");
	        } else if (_propertyValue == null)  {
	        	throw new RepoExceptionObject("Property with NULL value cannot exist ...");
			} else {
	        	String 	propertyName = _propertyName.toString();
	        	String  propertyValue = _propertyValue.toString();
	        	
	        	if (propertyName.equals(""))  {
	        		throw new RepoExceptionObject("Property with empty string name cannot exist ...");
	        	} else if (propertyValue.equals("")) {
	        		throw new RepoExceptionObject("Property with empty string value cannot exist ...");
	        	} else {
			       	properties = getExtendedProperties(_assoc);
			      	
					// Both branches append the same entry; only the non-empty branch checks for
					// duplicates first.
					if (properties.isEmpty()) {
						Assoc portAssoc = new Assoc();
						portAssoc.append("name", 	 _propertyName.toString());
						portAssoc.append("value", 	 _propertyValue);
						_assoc.append("extendedProperties", portAssoc);
					} else {
			        	Enumeration     propertyNames = properties.keys();
			        	
			        	while (propertyNames.hasMoreElements()) {
			        		String name = (String) propertyNames.nextElement();
			        		
			        		if(name.equals(_propertyName.toString())) {
			        			// The outer catch rewraps this, so callers receive
			        			// RepoExceptionObject whose message contains the
			        			// RepoDuplicateException class name, not a RepoDuplicateException.
			        			throw new RepoDuplicateException("Property with name: " + _propertyName.toString() + " already exists and cannot be duplicated ...");
			        		}
			        	}
			        	
			        	Assoc portAssoc = new Assoc();
						portAssoc.append("name", _propertyName.toString());
						portAssoc.append("value", 	 _propertyValue);
						
						_assoc.append("extendedProperties", portAssoc);
					}
	        	}
	        }
	    	return _assoc;
		}
		catch (Exception e) {
			// Every failure, including the validation ones above, leaves the method as
			// RepoExceptionObject with the original class and message appended.
			throw new RepoExceptionObject("Exception in RepoStandardObject.createExtendedProperty() ...\n" + 
                                       e.getClass() + ": \n" + 
                                       e.getMessage());
		}
    }
    
        /**
         * Replaces one property's value by rebuilding all property entries from the table. For
         * example, entries {a,1},{b,2} updated with ("a","9") become the table {a=9,b=2}. Both old
         * entries are removed and two new ones are appended, in the table's enumeration order
         * rather than the original order. An unknown name is not an error: the entries are rebuilt
         * unchanged.
         */
        protected static Assoc updateExtendedProperty(Assoc _assoc, String _propertyName, String _propertyValue) throws Exception {
    	try {
    		Hashtable	    properties = null;
    		
	    	if (_propertyName == null) {
				throw new RepoExceptionObject("Property with NULL name cannot exist ...");
	        } else if (_propertyValue == null)  {
	        	throw new RepoExceptionObject("Property with NULL value cannot exist ...");
			} else {
	        	String 	propertyName = _propertyName.toString();
	        	String  propertyValue = _propertyValue.toString();
	        	
	        	if (propertyName.equals(""))  {
	        		throw new RepoExceptionObject("Property with empty string name cannot exist ...");
	        	} else if (propertyValue.equals("")) {
	        		throw new RepoExceptionObject("Property with empty string value cannot exist ...");
	        	} else {
			       	properties = getExtendedProperties(_assoc);
			      	
					if (properties.isEmpty()) {
						throw new RepoExceptionObject("Property with name " + _propertyName + " does not exist ...");
					} else {
			        	Enumeration     propertyNames = properties.keys();
			        	String			name = null;
			        	
			        	while (propertyNames.hasMoreElements()) {
			        		name = (String) propertyNames.nextElement();
			        		
			        		// Replacing a key's value during the key enumeration does not add a
			        		// key, so the loop visits the same keys.
			        		if(name.equals(_propertyName)) {
			        			properties.remove(name);
			        			properties.put(_propertyName, _propertyValue);
			        		}
			        	}
			        	
			        	// The count is taken once before the loop, so each remove call drops one
			        	// "extendedProperties" pair until none remain.
			        	int retVal = _assoc.getCount("extendedProperties");
			        	
			        	/**
			        	 * Clear the existing assoc list of extended properties and then
			        	 * repopulate using the hash table
			        	 */
			        	
			        	for (int j = 0; j < retVal; j++) {
			        		_assoc.remove("extendedProperties");
			        	}
			        	
			        	// The rebuild writes "name" before "value", keeping the positional layout
			        	// getExtendedProperties expects.
			        	propertyNames = properties.keys();
			        	
			        	while (propertyNames.hasMoreElements()) {
			        		name = (String) propertyNames.nextElement();
			        		propertyValue = (String) properties.get(name);
			        		
			        		Assoc portAssoc = new Assoc();
							portAssoc.append("name", name);
							portAssoc.append("value", propertyValue);
			        		
			        		_assoc.append("extendedProperties", 
			        					  portAssoc);
			        	}
					}
	        	}
	        }
	    	return _assoc;
		}
		catch (Exception e) {
			throw new RepoExceptionObject("Exception in RepoStandardObject.updateExtendedProperty() ...\n" + 
                                          e.getClass() + ": \n" + 
                                          e.getMessage());
		}
    }
    
    /**
     * Removes one property by rebuilding the remaining entries in table order. An Assoc with no
     * properties raises an error, while an unmatched name rebuilds the entries unchanged. Removing
     * the last property leaves no "extendedProperties" pairs at all.
     */
    protected static Assoc deleteExtendedProperty(Assoc _assoc, String _propertyName) throws Exception {
    	try {
    		Hashtable	properties = null;
    		
	    	if (_propertyName == null) {
				throw new RepoExceptionObject("Property with NULL name cannot be deleted ...");
	        } else {
	        	String 	propertyName = _propertyName.toString();
	        	
	        	if (propertyName.equals(""))  {
	        		throw new RepoExceptionObject("Property with empty string name cannot be deleted ...");
	        	} else {
			       	properties = getExtendedProperties(_assoc);
			      	
					if (properties.isEmpty()) {
						throw new RepoExceptionObject("Property with name " + _propertyName + " does not exist ...");
					} else {
			        	Enumeration     propertyNames = properties.keys();
			        	String			name = null;
			        	String			propertyValue = null;
			        	
			        	while (propertyNames.hasMoreElements()) {
			        		name = (String) propertyNames.nextElement();
			        		
			        		if(name.equals(_propertyName)) {
			        			// Removing the current key while enumerating a Hashtable's keys is
			        			// tolerated by its legacy Enumeration, which does not fail fast.
			        			properties.remove(name);
			        		}
			        	}
			        	
						int retVal = _assoc.getCount("extendedProperties");
			        	
			        	// All old entries go before the rebuild; otherwise the deleted property
			        	// would survive beside the rewritten ones.
			        	for (int j = 0; j < retVal; j++) {
			        		_assoc.remove("extendedProperties");
			        	}
			        	
			        	propertyNames = properties.keys();
			        	
			        	while (propertyNames.hasMoreElements()) {
			        		name = (String) propertyNames.nextElement();
			        		propertyValue = (String) properties.get(name);
			        		
			        		Assoc portAssoc = new Assoc();
							portAssoc.append("name", name);
							portAssoc.append("value", propertyValue);
							
			        		_assoc.append("extendedProperties", portAssoc);
			        	}
					}
	        	}
	        }
	    	return _assoc;
		}
		catch (Exception e) {
			throw new RepoExceptionObject("Exception in RepoStandardObject.deleteExtendedProperty() ...\n" + 
                                       e.getClass() + ": \n" + 
                                       e.getMessage());
		}
    }
    
    /**
	 * Delete the object indicated by this global name instance.
	 */
    public void delete() throws Exception {
    	// Only a node found at construction or created by save is deleted; an instance whose node
    	// was never found does nothing. The fields are left as they were.
    	try {
    		if (objectNode != null) {
    			objectNode.deleteNode();
    		}
    	}
    	catch (Exception e) {
    		throw e;
    	}
    }
    
    /**
     * Writes the subclass's Assoc to the repository. With bObjectAdded set and the name free,
     * "objectType" is appended unless the type is "custom", the node is created, and the flags
     * flip to not-added and existing. With bObjectAdded set and the name taken, it throws. With
     * bObjectAdded clear and the name present, the data replaces the node's data.
     */
    protected void save(Assoc _dataAssoc) throws Exception {
    	try {
    		// The type tag is added only for new objects, so an update does not append a second
    		// "objectType" pair to the Assoc.
    		if (!(this.objectType.equals("custom")) && 
    			 (this.bObjectAdded)) 
    		
    		{
    			_dataAssoc.append("objectType", objectType);
    		}
    		
    		// Any node counts here, object or directory.
    		if (nodeExists(repoClient, this.globalName.toString())) {
    			if (this.bObjectAdded) {
                    throw new RepoReferenceNotFoundException("Exception in " +
                                                             "RepoStandardObject.save() ...\n" +
                                                             "object " + this.globalName.toString() +
                                                             " already exists ...\n");
                }
    			else {
    				// The update path relies on objectNode having been found by the constructor
    				// for this name.
    				objectNode.setData(_dataAssoc);
    			}
    		} else {
    			// The returned node is kept, so a later delete or save acts on the newly created
    			// node.
    			objectNode = repoClient.createObject(this.globalName, _dataAssoc, null);
    			
    			// Clearing bObjectAdded lets a repeated save of the same instance take the update
    			// path instead of failing on the name now existing.
    			this.bObjectAdded = false;
    			this.exists = true;
    		}
    	}
    	catch (Exception e) {
    		throw e;
    	}
    }
}
