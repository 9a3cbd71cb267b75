/*
 * Holds one named string value together with edit-session state: the user holding its lock, a
 * modification time where zero marks an entry not yet committed, and a pending-delete flag. It
 * also carries descriptive metadata: a description, two settable flags, a type and a constraint
 * string. A user takes the lock with lock or a locking setValue and may mark the entry deleted;
 * prepareForCommit then stamps the time and releases the lock. canSee decides which of these
 * in-progress states a given user may view. Name, value and locker strings are interned so callers
 * can compare them by identity, and the class doubles as a Comparator that orders instances by
 * name.
 */
package com.tibco.repo;

import java.util.Comparator;

public final class GlobalVar implements Comparator {
	/**
	 * Creates an entry with modification time 0, so notNew reports false until a time is set by
	 * commit or setValue.
	 */
	public GlobalVar(
		String name,
		String value,
		String locker) {
		this(name, value, locker, 0);
	}

	/**
	 * Full constructor; every other constructor and clone end here. A null value becomes the empty
	 * string, and the name is trimmed of surrounding '%' characters before being interned.
	 */
	public GlobalVar(
		String name,
		String value,
		String locker,
		long modTime,
        String description, 
        boolean deploymentSettable, 
        boolean serviceSettable, 
        String type, 
        String constraint) 
	{
		if (null == value)
		{
			value = "";
		}
		
		if ((null == name) || (0 == name.length()))
		{
			this.name = null;
		} else
		{
			// strip leading and trailing '%' characters from the name
			int    loop;
			// Advance loop past leading '%' and move last back past trailing ones; for
			// "%%app/port%" loop ends at 2 and last at 9, giving "app/port".
			for (loop = 0; (loop < name.length()) && ('%' == name.charAt(loop)); loop++)
				;
			int last;
			for (last = name.length() - 1; (last >= 0) && ('%' == name.charAt(last)); last--)
				;
			
			// When the name is all '%', as in "%%%", loop reaches 3 while last falls to -1, so the
			// name becomes null.
			if (last >= loop)
				this.name = name.substring(loop, last+1).intern();
			else
				this.name = null;

		}

		// Interning lets GlobalVarArray match lockers with == instead of equals.
		if (null == locker) {
			this.locker = null;
		} else {
			this.locker = locker.intern();
		}
		this.modTime = modTime;
		if (value != null) {
			this.value = value.intern();
		} else {
			this.value = null;
		}
		this.description = description;
		this.deploymentSettable = deploymentSettable;
		this.serviceSettable = serviceSettable;
		this.type = type;
		this.constraint = constraint;
	}

	/**
	 * Defaults the metadata: no description, settable at deployment but not by service, String
	 * type, no constraint.
	 */
	public GlobalVar(
			String name,
			String value,
			String locker,
			long modTime){
			this(name, value, locker, modTime, null, true, false, STRING_TYPE, null);
	}

	/**
	 * Creates an unlocked entry that is still new (modification time 0).
	 */
	public GlobalVar(String name, String value){
		this( name, value, null );
	}

	//////////////////////////////////////////////////////////////////////////
	//	getValue
	////////////////////////////////////////////////////////////////////////////
	public String getValue() {

		return value;
	}

	//////////////////////////////////////////////////////////////////////////
	//	getName
	////////////////////////////////////////////////////////////////////////////
	public String getName() {

		return name;
	}

	//////////////////////////////////////////////////////////////////////////
	//	getLocker
	////////////////////////////////////////////////////////////////////////////
	public String getLocker() {

		return locker;

	}

	//////////////////////////////////////////////////////////////////////////
	//	getLastModTime
	////////////////////////////////////////////////////////////////////////////
	public long getLastModTime() {

		return modTime;
	}

	//////////////////////////////////////////////////////////////////////////
	//	isLocked
	////////////////////////////////////////////////////////////////////////////
	public boolean isLocked() {

		return locker != null;
	}

	//////////////////////////////////////////////////////////////////////////
	//	notNew
	////////////////////////////////////////////////////////////////////////////
	public boolean notNew() {
		// A zero modification time means the entry was created in the current edit and has never
		// been committed.
		return 0 != modTime;
	}

	//////////////////////////////////////////////////////////////////////////
	//	getShortName
	////////////////////////////////////////////////////////////////////////////
	public String getShortName() {

		if (null == name)
			return (name);
		// Returns the segment after the last '/'; for example "a/b/port" gives "port", and a name
		// without '/' is returned whole.
		int posn = name.lastIndexOf('/');
		if (posn < 0)
			return (name);
		else
			return (name.substring(posn + 1));
	}

	//////////////////////////////////////////////////////////////////////////
	//	canSee (boolean)
	////////////////////////////////////////////////////////////////////////////
	public boolean canSee(String userName) {

		// An unlocked entry is visible to everyone. A locked one is hidden from its own locker
		// once marked deleted, and hidden from every other user while still uncommitted.
		if (null == locker)
			return true;
		// pending delete, of my own
		if ((deleted) 
			&& (locker.equals(userName)))
		{
			return(false);
		}

		// newly created, and not mine
		if ((modTime == 0) 
			&& !locker.equals( userName) )
		{
				return false;
		}

		return true;
	}


	//////////////////////////////////////////////////////////////////////////
	//	lock (void)
	////////////////////////////////////////////////////////////////////////////
	public void lock(String locker)
			throws com.tibco.infra.repository.NodeLockedException,
				   com.tibco.infra.repository.NotAllowedException {

		// A null or empty locker is refused. The current holder may lock again and the lock stays
		// theirs, while a lock held by someone else raises NodeLockedException naming the holder
		// and this entry.
		if ((null == locker) || (0 == locker.length())) {

			throw new com.tibco.infra.repository.NotAllowedException(
					"Can not provide empty string as a locker");
		} else if ((null == this.locker) || locker.equals(this.locker)) {

			this.locker = locker.intern();

		} else {

			// { fail case

			throw new com.tibco.infra.repository.NodeLockedException(
					this.locker,
					new com.tibco.infra.base.GlobalName(name));
		} // on fail case

	}

	/**
	 * Only sets the flag; GlobalVarArray.commit removes the entry when its locker commits, while
	 * rollback and every setValue clear the flag.
	 */
	public void markDeleted(){
		this.deleted = true;
	}
	
	public boolean isDeleted(){
		return deleted;
	}
	
	//////////////////////////////////////////////////////////////////////////
	//	unlock (void)
	////////////////////////////////////////////////////////////////////////////
	public void unlock() {

		// just let go of it
		locker = null;
	}

	//////////////////////////////////////////////////////////////////////////
	//	equalto
	//
	// notice it uses the locker, and if the locker is null it uses the name;
	// the values must match as well.
	//
	////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean equals(Object obj) {

		// Two entries are equal when their lockers match (or, with no locker here, both are
		// unlocked and their names match) and their values also match; any other object is
		// compared by name against its toString.
		if (obj instanceof GlobalVar) {
			GlobalVar gobj = (GlobalVar) obj;
			boolean stat = false;
			// if locker is null then try the names
			if (null == locker) {
				stat = (null == gobj.locker) && name.equals(gobj.name);
			} else {
				stat = locker.equals(gobj.locker);
			}
			// When either value is null, both must be null to match.
			if (value != null && gobj.value != null) {
				stat &= value.equals(gobj.value);
			} else {
				stat &= value == gobj.value;
			}
			return stat;
		} else {
			return (name.equals(obj.toString()));
		}
		
	}

	///////////////////////////////////////////////////////////////
	//
	//			protected
	//
	///////////////////////////////////////////////////////////////

	protected void setTime(long time) {

		modTime = time;
	}

	//////////////////////////////////////////////////////////////////////////
	//	setValue
	////////////////////////////////////////////////////////////////////////////
	public void setValue(String value, String locker) {

		// A null or empty locker clears the lock instead of storing "". Every setValue also
		// cancels a pending delete.
		if ((null == locker) || (0 == locker.length())) {

			this.locker = null;
		} else {

			this.locker = locker.intern();
		}
		this.deleted = false;
		if (null != value) {

			// A null value is stored as the empty string, the same rule the constructor applies.
			this.value = new String(value);
			this.value = this.value.intern();
		} else {

			this.value = "";

		}

	}

	//////////////////////////////////////////////////////////////////////////
	//	setValue
	////////////////////////////////////////////////////////////////////////////
	public void setValue(String value, String locker, long time) {

		if ((null == locker) || (0 == locker.length())) {

			this.locker = null;
		} else {

			this.locker = locker.intern();
		}
		this.deleted = false;
		if (null != value) {

			this.value = new String(value);
			this.value = this.value.intern();
		} else {

			this.value = "";

		}
		// Same as the two-argument form, but also replaces the modification time.
		this.modTime = time;

	}

	//////////////////////////////////////////////////////////////////////////
	//	setValue
	////////////////////////////////////////////////////////////////////////////
	public void setValue(GlobalVar other) {

		setValue(other, true);
	}

	//////////////////////////////////////////////////////////////////////////
	//	setValue
	////////////////////////////////////////////////////////////////////////////
	public void setValue(GlobalVar other, 
			String locker,
			boolean clockUpdate) {

		// Copies the value and all metadata from other but takes the locker passed in, stored
		// without interning; the name stays as it is.
		value = other.value;
		this.deleted = false;
		this.locker = locker;
		// With clockUpdate false the entry keeps its own modification time, so an uncommitted
		// entry stays new.
		if (clockUpdate) {
			modTime = other.modTime;
		}
        description = other.description;
        deploymentSettable = other.deploymentSettable;
        serviceSettable = other.serviceSettable;
        this.type = other.type;
        this.constraint = other.constraint;

	}

	//////////////////////////////////////////////////////////////////////////
	//	setValue
	////////////////////////////////////////////////////////////////////////////
	public void setValue(GlobalVar other, boolean clockUpdate) {

		// Takes over other's locker along with its value and metadata.
		setValue(other, other.locker, clockUpdate);
	}

	//////////////////////////////////////////////////////////////////////////
	//	clone
	////////////////////////////////////////////////////////////////////////////
	@Override
	public Object clone()
			throws CloneNotSupportedException {

		// Goes through the full constructor, so the copy's name, value and locker are interned
		// again; the deleted flag is copied separately because no constructor takes it.
		GlobalVar gvar = new GlobalVar(name, value, locker, modTime, description, deploymentSettable,
				serviceSettable, type, constraint);
		gvar.modTime = modTime;
		gvar.deleted = deleted;
		return gvar;
	}

	//////////////////////////////////////////////////////////////////////////
	//	prepareForCommit
	////////////////////////////////////////////////////////////////////////////
	public void prepareForCommit(long time) {

		// Stamps the commit time, which makes notNew true, and releases the lock; the deleted flag
		// is left for the caller to act on.
		modTime = time;
		locker = null;
	}

	//////////////////////////////////////////////////////////////////////////
	//		compare
	////////////////////////////////////////////////////////////////////////////
	@Override
	public int compare(Object a, Object b) {
		// Orders by name only. A null argument sorts after any entry, so Arrays.sort pushes null
		// slots to the end of an array.
		if (a == b) {
			return 0;
		}
		if (null == b) {
			return -1;
		}
		if (null == a) {
			return 1;
		}

		GlobalVar avar = (GlobalVar) a;
		GlobalVar bvar = (GlobalVar) b;

		// Plain String.compareTo order, the same order GlobalVarArray.index relies on for its
		// binary search.
		return (avar.name.compareTo(bvar.name));
	}

	@Override
	public String toString() {
		return name + " = " + value;
	}

	/**
	 * Pending-delete flag, set by markDeleted and cleared by every setValue.
	 */
	protected boolean deleted = false;
	protected String value;
	protected String name;
	/**
	 * User holding the edit lock, or null when unlocked.
	 */
	protected String locker;
	/**
	 * Zero until the entry is committed; see notNew.
	 */
	protected long modTime;
    protected String description;
    protected boolean deploymentSettable;
    protected boolean serviceSettable;
    protected String type;
    protected String constraint;

	/**
	 * Separators and bound names for the constraint string; GlobalVar stores the constraint as
	 * given without checking it.
	 */
	public static final String CONSTRAINT_TOKEN_SEPARTOR = ":";
	public static final String CONSTRAINT_TOKEN_NAME_VALUE_SEPARATOR = "=";
	
	public static final String CONSTRAINT_TOKEN_INTEGER_MIN_INCLUSIVE = "minInclusive";
	public static final String CONSTRAINT_TOKEN_INTEGER_MAX_INCLUSIVE = "maxInclusive";

	// Constants used to determine type checking
	public static final String STRING_TYPE = "String";
	public static final String INTEGER_TYPE = "Integer";
	public static final String BOOLEAN_TYPE = "Boolean";
	public static final String PASSWORD_TYPE = "Password";
	public final String[] LEGAL_TYPES = {GlobalVar.STRING_TYPE,
									 GlobalVar.INTEGER_TYPE,
	 						   		 GlobalVar.BOOLEAN_TYPE,
									 GlobalVar.PASSWORD_TYPE };
 

	public static final String SUBSTITUTION_VAR_TYPE = "substvar";
	public static final String DEFAULT_VAR_DIRECTORY = "/defaultVars";
	public static final String DEFAULT_VAR_FILE = "defaultVars.substvar";

    //////////////////////////////////////////////////////////////////////////
    //  getDescription
    ////////////////////////////////////////////////////////////////////////////
    public String getDescription(){
        return this.description;
    }

    //////////////////////////////////////////////////////////////////////////
    //  setDescription
    ////////////////////////////////////////////////////////////////////////////
    public void setDescription(String description) {
        this.description = description;
    }

    //////////////////////////////////////////////////////////////////////////
    //  isDeploymentSettable
    ////////////////////////////////////////////////////////////////////////////
    public boolean isDeploymentSettable(){
        return this.deploymentSettable;
    }

    //////////////////////////////////////////////////////////////////////////
    //  setDeploymentSettable
    ////////////////////////////////////////////////////////////////////////////
    public void setDeploymentSettable(boolean deploymentSettable) {
        this.deploymentSettable = deploymentSettable;
    }

    //////////////////////////////////////////////////////////////////////////
    //  isServiceSettable
    ////////////////////////////////////////////////////////////////////////////
    public boolean isServiceSettable(){
        return this.serviceSettable;
    }

    //////////////////////////////////////////////////////////////////////////
    //  setServiceSettable
    ////////////////////////////////////////////////////////////////////////////
    public void setServiceSettable(boolean serviceSettable) {
        this.serviceSettable = serviceSettable;
    }
    
    //////////////////////////////////////////////////////////////////////////
    //  getType
    ////////////////////////////////////////////////////////////////////////////
    public String getType() {
    	// A null type reads as String, so callers always get a type name.
    	return (null != this.type ? this.type : GlobalVar.STRING_TYPE);
    }
    
    //////////////////////////////////////////////////////////////////////////
    //  setType 
    ////////////////////////////////////////////////////////////////////////////
	public void setType(String type) {
		// The same String default is applied on write, so a null argument resets the type.
		this.type = (null != type ? type : GlobalVar.STRING_TYPE);
	}
	
    //////////////////////////////////////////////////////////////////////////
    //  getConstraint
    ////////////////////////////////////////////////////////////////////////////
    public String getConstraint(){
        return this.constraint;
    }

    //////////////////////////////////////////////////////////////////////////
    //  setConstraint
    ////////////////////////////////////////////////////////////////////////////
	public void setConstraint(String constraint) {
		this.constraint = constraint;
	}

	
	
	
}// GlobalVar

/////////////////////////////////////////////////////////////////////
//	End of file: GlobalVar.java
/////////////////////////////////////////////////////////////////////
