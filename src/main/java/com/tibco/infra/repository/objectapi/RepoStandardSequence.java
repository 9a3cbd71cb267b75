package com.tibco.infra.repository.objectapi;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

/**
 * The sequence class of a repository meta model activated class.<P>
 *
 * The interface RepoInterface is implemented to provide the standard
 * methods associated with static class scheme.
 *
 */
public class RepoStandardSequence extends RepoStandardObject
               			      	  implements RepoInterface {
    private Assoc          assoc = null;
    private String 		   family =  null;
	private GlobalName     elementType = new GlobalName();
    private int			   maxLength;
	
	protected Assoc getHighLevelAssoc() {
		return assoc;
	}
	
	/**
	 * Constructs a sequence from its encoded assoc object.
	 *
	 * @param _repoClient the existing repository connection to be maintained by this instance.
	 * @param _globalName the sequence instance global name.
	 * @param _assoc the sequence instance encoded assoc object.
	 */
	protected RepoStandardSequence(RepoClient _repoClient,
							     String     _globalName, 
							     Assoc      _assoc) throws Exception {
		super(_repoClient, _globalName, "sequence");
		try {
            assoc = new Assoc();
			// The caller's Assoc is kept by reference; the new Assoc created first is discarded.
			this.assoc = _assoc;
			
			this.family = (String) assoc.get("family");
			String maxLengthString = (String) assoc.get("maxLength");
			if ((maxLengthString != null) && (!maxLengthString.equals(""))) {
				// A non-numeric maxLength throws NumberFormatException; missing or empty means 0.
				this.maxLength = (new Integer(maxLengthString)).intValue();	
			} else {
				maxLength = 0; 
			}
			
			Object elemType = assoc.get("elementType");
			// A stored element type must be a GlobalName; a String or a missing value both fail,
			// with different messages.
			if (elemType instanceof String) {
				throw new RepoExceptionObject("Seqeuence does not have a valid element Type reference ...");
			} else if (elemType instanceof GlobalName) {
				this.elementType = (GlobalName) elemType;
			} else {
				throw new RepoExceptionObject("Sequence has an empty element Type reference ...");
			}
		}
		catch (Exception e)	{
			throw e;
		}
	}
	
	public RepoStandardSequence(RepoClient _repoClient,
							    String     _globalName, 
							    String     _objectType, 
							    String     _family,
							    String     _elementType,
							    int		   _maxLength) throws Exception {
		super(_repoClient, _globalName, _objectType);
		try {
			assoc = new Assoc();
			this.family = _family;
			this.maxLength = _maxLength;
			this.elementType = new GlobalName(_elementType);
			
			// The element type must already exist as an object node; a directory at that name
			// throws instead of failing this check.
			if (!objectNodeExists(_repoClient, _elementType)) {
				throw new RepoReferenceNotFoundException("The element type reference: " + _elementType + "\nfor sequence " + 
														_globalName + " does not exist ...");
			}
			
			if (_family != null)    			assoc.append("family", family);
			if (_elementType != null)    		assoc.append("elementType", elementType);
			// A maxLength of 0 is not stored, so it reads back as 0 only through the missing-key
			// default.
			if (_maxLength != 0)    			assoc.append("maxLength", Integer.toString(this.maxLength));
			
			// Marks a new instance so save() adds the type tag and refuses to overwrite an
			// existing node.
			bObjectAdded = true;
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
    
    	out = out + "maxLength";
    	out = out + "   = ";
    	out = out + this.maxLength;
    	out = out + "\n";
    	
    	out = out + "elementType";
    	out = out + " = ";
    	out = out + this.elementType.toString();
    	out = out + "\n";
    	
    	return out;
    }
	
	/**
	 * Accessor methods for this object.
	 */
	
	public String getFamily() {
        return this.family;
    }
    
    public String getElementType() {
    	if (this.elementType == null) return null;
        return this.elementType.toString();
    }
    
    public int getMaxLength() {
        return this.maxLength;
    }
    
    /**
     * Mutation operator for the maximum number of elements
     * associated with this sequence.
     *
     * @param _maxLength new max length for this sequence 
     */
    public void setMaxLength(int _maxLength) throws Exception {
    	try {
    		this.maxLength = _maxLength;
    		
    		// Only the first "maxLength" entry is removed before appending, keeping a single entry
    		// when at most one was present.
    		if (assoc.get("maxLength") != null) assoc.remove("maxLength");
    		assoc.append("maxLength", (new Integer(maxLength)).toString());
    	}
    	catch (Exception e) {
    		throw e;
    	}
    }
    
    public void setElementType(String _elementType) throws Exception {
    	try {
			if (_elementType == null) {
				throw new RepoException("Cannot assign a NULL value to the sequence element type ...");
			} else  {
				// Existence is checked before any field changes, so a failed check leaves the
				// sequence unchanged.
				if (!(objectNodeExists(getRepoClient(), _elementType))) {
					throw new RepoReferenceNotFoundException("The element type reference: " + _elementType + "\nfor sequence " + 
					 										 getGlobalName() + " does not exist ...");
				}
				
				elementType = new GlobalName(_elementType);
				
				if (assoc.get("elementType") != null) assoc.remove("elementType");
    			assoc.append("elementType", elementType);
	        }
		}
		catch (Exception e) {
			throw e;
		}
    }
    
    /**
	 * Save a header record for a new sequence instance / update an 
	 * existing instance to hold the following :<p>
	 *
	 * <ul>
	 * <li>The global name of this sequence instance</li>
	 * <li>The object type name (sequence)</li>
	 * <li>The name of the family that contains the appropriate scalar instance</li>
	 * <li>The name of the element type of the sequence instance</li>
	 * <li>The maximum number of elements allowed in the sequence instance</li>
	 * </ul>
	 */
    public void save() throws Exception  {
    	try {
    		// validate() runs before writing so an override can reject the save; here it accepts
    		// everything.
    		validate();
    		
    		super.save(assoc);
    	}
    	catch (Exception e) {
    		throw e;
    	}
    }
    
    public void validate() throws Exception {
    }
}
