package com.tibco.infra.repository.objectapi;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;

/** 
 * The scalar class of a repository meta model activated class.<P>
 *
 * The interface RepoInterface is implemented to provide the standard
 * methods associated with static class scheme.
 *
 */
public class RepoStandardScalar extends RepoStandardObject
               			      implements RepoInterface {
    private Assoc                assoc = null;
    private String				 family, 
    							 javaClass, 
    							 type;
	
	protected Assoc getHighLevelAssoc() {
		return assoc;
	}
	
	/** 
	 * Constructs a scalar from its encoded assoc object.
	 *
	 * @param _repoClient the existing repository connection to be maintained by this instance.
	 * @param _globalName the scalar instance global name.
	 * @param _assoc the scalar instance encoded assoc object.
	 */
	protected RepoStandardScalar(RepoClient  _repoClient,
							   String      _globalName, 
							   Assoc       _assoc) throws Exception {
		// Passes the fixed type "scalar" so the base records it; a missing node does not fail
		// construction.
		super(_repoClient, _globalName, "scalar");
		try {
            assoc = new Assoc();
			// The new Assoc is discarded; the caller's Assoc is kept by reference, so both share
			// later changes.
			this.assoc = _assoc;
			
			// Missing keys give null fields, shown as "null" by toString().
			this.family = (String) assoc.get("family");
			this.type	= (String) assoc.get("type");
			this.javaClass = (String) assoc.get("javaClass");
		}
		catch (Exception e)	{
			throw e;
		}
	}
	
	protected RepoStandardScalar(RepoClient  _repoClient,
								 String      _globalName, 
								 String      _objectType, 
								 String      _family,
								 String      _type,
								 String      _javaClass) throws Exception {
		// Only non-null values are stored in the assoc, and bObjectAdded stays false, unlike the
		// matching sequence constructor.
		super(_repoClient, _globalName, _objectType);
		try {
            assoc = new Assoc();
			this.family = _family;
			this.type 	= _type;
			this.javaClass = _javaClass;
			
			if (_family != null)    assoc.append("family", family);
			if (_type   != null)    assoc.append("type", type);
			if (_javaClass != null) assoc.append("javaClass", javaClass);
		}
		catch (Exception e)	{
			throw e;
		}
	}
    
    public String toString() {
    	String out = "";
    	
    	out = out + "family";
    	out = out + "      = ";
    	out = out + this.family;
    	out = out + "\n";
    
    	out = out + "javaClass";
    	out = out + "   = ";
    	out = out + this.javaClass;
    	out = out + "\n";
    	
    	out = out + "type";
    	out = out + "        = ";
    	out = out + this.type;
    	out = out + "\n";
    	
    	return out;
    }
	
	/**
	 * Accessor methods for this object.
	 */
	
	public String getFamily() {
        return this.family;
    }
    
    public String getJavaClass() {
        return this.javaClass;
    }
    
    public String getType() {
        return type;
    }
}
