package com.tibco.sdk.properties;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MProperties;
import com.tibco.sdk.MPropertiesRegistry;
import com.tibco.sdk.MPropertyElement;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Properties backed by an object in the repository.
 */
public class RepoProperties extends AbstractProperties implements MProperties {

    String path;
    boolean locked      = false;
    boolean changed     = false;
    boolean writable    = false;
    boolean created     = false;
    boolean expand      = false;
    RepoPropertiesRegistry registry = null;
    private RepoNode node = null;
    private String cachedName = null;
    Vector pendingWrites = new Vector();
    
    /**
     * Constructor, expanding indirect object refs.
     * @param pr - registry
     * @param pathOfProp - path to property object
     * @param writable - self explanatory
     * @param locked - lock state
     * @param created  - keep the object even if all of its properties are removed
     * @throws MException
     */
    public RepoProperties(RepoPropertiesRegistry pr, String pathOfProp, boolean writable, 
            boolean locked, boolean created) throws MException {
        this(pr, pathOfProp, writable, locked, created, true);
    }
    
    /**
     * Constructor.
     * @param pr - registry
     * @param pathOfProp - path to property object
     * @param writable - self explanatory
     * @param locked - lock state
     * @param created  - keep the object even if all of its properties are removed
     * @param expand expand indirect object refs
     * @throws MException
     */
    public RepoProperties(RepoPropertiesRegistry pr, String pathOfProp, boolean writable, 
            boolean locked, boolean created, boolean expand) throws MException {
        this.registry = pr;
        this.path     = pathOfProp;
        this.writable = writable;
        this.locked   = locked;
        this.created  = created;
        this.expand   = expand;
        
        // The path must be absolute: a null, empty or non-slash-rooted path is rejected before any
        // repository lookup.
        if( (path == null) || path.equals("") || (path.charAt(0) != '/')) {
            throw new MException("AESDKJ-0438", pathOfProp);
        }
        //look up the Repository path as an object
        try {
            // Any failure here, including a missing node, falls into the catch below unless it is
            // fatal; a lock held by this client is also routed there as an MException.
            node = pr.getNode(new GlobalName(pathOfProp));
            if (node.isLockedByOwningClient()) {
                throw new MException("AESDKJ-0506", pathOfProp);
            }
            
        } catch(Exception re) {
            // Fatal errors are rethrown unchanged so they are never masked by the fallback that
            // treats the path as a property inside another object.
            if (MNestedException.isErrorCode0513(re)) {
                throw (MNestedException)re;
            }
            
            // look inside the object as an object property
            if (!writable) {
                // A read-only instance that finds no repository object retries the path as a
                // property nested inside an object, and fails only if that too is absent.
                PropertyNavigator navigator = new PropertyNavigator(this, pathOfProp , null, created, expand);
                
                if (!navigator.isValid()) {
                    //if object doesn't exist or we are not set to write, fail
                    throw new MException("AESDKJ-0438", pathOfProp);
                }
                
            } else {
                try {
                    // A writable instance creates an empty object at the path, so the instance
                    // starts out changed even before any set or append.
                    node = pr.getClient().createObject(new GlobalName(pathOfProp), new Assoc());
                    changed = true; 
                } catch(RepoException ex) {
                    throw new MNestedException("AESDKJ-0439", ex);
                }
            }
        }
    }
    
    /**
     * For properties with stores values based on paths, this method allows
     * appending a value to at property element.
     * @param propertyElementName The element name of the property.
     * @param valueToAppent Value to be appended.
     * @throws MException Thrown if any error occur, such as trying to append
     *                    value to a invalid path.
     */
    public synchronized void append(String propertyElementName, 
            Object valueToAppent) throws MException {
        
        if (!writable) {
            throw new MException("AESDKJ-0458", this);
        }
        
        // check Object type
        if (!(valueToAppent instanceof GlobalName) &&
             !(valueToAppent instanceof byte[]) &&
             !(valueToAppent instanceof String) &&
             !(valueToAppent instanceof Assoc)) {            
            throw new MException("AESDKJ-0496", valueToAppent);
        }

        // An empty name or a bare slash would address the object itself, which append cannot
        // extend.
        if ((propertyElementName == null) || propertyElementName.equals("") || propertyElementName.equals("/")) {
            throw new MException("AESDKJ-0438", propertyElementName);
        }

        // current directory/object to set value
        PropertyNavigator navigator;
        String node = null;
        String element = null;
        String index = null;

        /////////////////////////////////////////////////////////////////////
        // split value into node/element
        int parseIndex = propertyElementName.lastIndexOf('/');
        
        if (parseIndex < 0) {
            node    = null;
            element = resolvePath(propertyElementName);
            index   = resolveIndexedPath(propertyElementName);            
        } else {
            node    = propertyElementName.substring(0, parseIndex);
            element = resolvePath(propertyElementName.substring(parseIndex + 1));
            index   = resolveIndexedPath(propertyElementName.substring(parseIndex + 1));
        }
        
        if (element == null) {
            throw new MException("AESDKJ-0438", propertyElementName);
        }
        
        /////////////////////////////////////////////////////////////////////
        // locate object/dir
        navigator = new PropertyNavigator(this, path, node, created, false);
        RepoNode repoNode  = navigator.getNode();
        String pathRemainder;

        if ((repoNode == null) || (repoNode instanceof RepoDirNode)) {
            throw new MException("AESDKJ-0438", propertyElementName);

        } else {
            RepoObjectNode obj = (RepoObjectNode)repoNode;
            pathRemainder  = navigator.getDottedPath();
            // This holds the same remainder as pathRemainder; the index lookup below reads an
            // indexed sibling under it to confirm the target position exists before appending.
            String pathRemainderWithoutLastElement = navigator.getDottedPath();
            String pathInObjWithExtraElement;

            try {              
                if (pathRemainder == null) {
                    pathInObjWithExtraElement = element;

                } else {
                    pathInObjWithExtraElement = pathRemainder + '.' + element;

                    // For an indexed element the addressed entry must already exist; appending
                    // after a missing index is refused.
                    if (index != null) {
                        Object objtemp = obj.getDataValue(pathRemainderWithoutLastElement + '.' + index, false);
                        
                        if (objtemp == null) {
                            throw new MException("AESDKJ-0439", "cannot append to node");                            
                        }
                    }
                }

                Assoc objAssoc = obj.getData(false);
                
                // add to pending writes if reference is not resolvable yet.        
                if (valueToAppent instanceof GlobalName) {
                    try{
                        registry.getNode((GlobalName)valueToAppent);
                    } catch(Exception ex) {
                        if (MNestedException.isErrorCode0513(ex)) {
                            throw (MNestedException)ex;
                        }
                        
                        // store the pending link name if any
                        int numberOfExistingValues = objAssoc.getCount(pathInObjWithExtraElement);
                        String pathToLink = pathInObjWithExtraElement;
                        
                        if (numberOfExistingValues != 0) {
                           pathToLink += "[" + numberOfExistingValues + "]";
                        }
                        
                        registry.pendingWrites.addElement(new PendingGlobalName(obj.getName(),pathToLink, valueToAppent));
                         // place holder for unresolvable global name
                        valueToAppent = "PLACE HOLDER FOR GlobalName(" + valueToAppent +")"; 
                    }            
                }
                
                objAssoc.append(pathInObjWithExtraElement, valueToAppent);

                // The whole object data is written back, so concurrent changes to other paths in
                // the same object made since getData are overwritten.
                obj.setData(objAssoc);
                changed = true;

            } catch(MException mEx) {
                throw mEx;

            } catch(RepoException repoEx) {
                throw new MNestedException("AESDKJ-0439", repoEx);
            }
        }
    }

    /**
	 * "Appropriately" deletes an object property in a Repo object
     * from the repository.
     * @param propertyElementName The property element name to be delete.
	 * @throws MException
	 */
    @Override
    public void delete(String propertyElementName) throws MException {
        
        if (! writable) {
            throw new MException("AESDKJ-0458", this);
        }
        
        if ((propertyElementName == null) || propertyElementName.equals("") || propertyElementName.equals("/")) {
            throw new MException("AESDKJ-0438", propertyElementName);
        }

        // current directory/object to set value
        PropertyNavigator navigator;
        String node = null;
        String element = null;

        /////////////////////////////////////////////////////////////////////
        // split value into node/element
        int parseIndex = propertyElementName.lastIndexOf('/');
        
        if (parseIndex < 0) {
            node    = null;
            element = resolvePath(propertyElementName);            
        } else {
            node    = propertyElementName.substring(0, parseIndex);
            element = resolvePath(propertyElementName.substring(parseIndex + 1));
        }
        
        if (element == null) {
            throw new MException("AESDKJ-0438", propertyElementName);
        }
       
        /////////////////////////////////////////////////////////////////////
        // locate object/dir
        navigator = new PropertyNavigator(this, path, propertyElementName, created, false);
        navigator.removeValue();
    }

   /**
     * Returns an enumeration of sub properties
     * @param propertyElementName The property name.
     * @return Enumeration of sub properties.
     * @throws MException
     */    
    public synchronized Enumeration elements(String propertyElementName) throws MException {
        
        PropertyNavigator navigator = new PropertyNavigator(this, path, propertyElementName , created, expand);
        
        return (navigator.getChildren());
    }
    
    /**
     * Gets the Java object that is the property value.  If the value returned
     * is an MPropertyElement, subsequent get() operations can extend the path on
     * that element (rather than on the property.)  Indirect object references
     * are expanded.
     * @param path The path of the property.
     * @return Value from the propertyElementName path.
     * @throws MException
     */
    public Object get(String path) throws MException {
        return get(path, true);
    }
    
    /**
     * Gets the Java object that is the property value.  If the value returned
     * is an MPropertyElement, subsequent get() operations can extend the path on
     * that element (rather than on the property.)
     *
     * @param propertyElementName The path of the property.
     * @param options             Determines if the object in the repository is
                                  "appropriately" dereferenced or not.
     * @return Value from the propertyElementName path.
     * @throws MException
     */
    public Object get(String propertyElementName, boolean options) throws MException {
        
        PropertyNavigator navigator = new PropertyNavigator(this, path, propertyElementName , created, options);
         
        if (!navigator.isValid()) {
            
            // A missing "name" property is answered with the object's own name, so every object
            // appears to have one.
            if (navigator.getDottedPath() == null || !navigator.getDottedPath().equals("name")) {
                throw navigator.getError();
                
            } else {
                return navigator.getNode().getName().toString();
            }
        }

        return navigator.getValue();
    }

    /**
     * Gets the number of values associated with name xpath in this properties
     * @param propertyElementName The path name to match.
     * @return number of values associated with specified name path in this properties.
     * @throws MException
     */
    public int getCount(String propertyElementName) throws MException {

        // An empty name or bare slash refers to this properties object itself, which counts as
        // one.
        if ((propertyElementName == null) || propertyElementName.equals("") || propertyElementName.equals("/")) {
            // return 1 for this properties object
            return 1;
        }
        
        if (propertyElementName.charAt(propertyElementName.length()-1) == '/') {
        	// strip trailing slash
        	propertyElementName = propertyElementName.substring(0, propertyElementName.length()-1);
        }
        
        // current directory/object to set value
        String node = null;
        String element = null;

        /////////////////////////////////////////////////////////////////////
        // split value into node/element
        int parseIndex = propertyElementName.lastIndexOf('/');
        
        if (parseIndex < 0) {
            node    = null;
            element = propertyElementName;
        } else {
            node    = propertyElementName.substring(0, parseIndex);
            element = propertyElementName.substring(parseIndex + 1);
        }

        if (element == null) {
            throw new MException("AESDKJ-0438", propertyElementName);
        }
        
        /////////////////////////////////////////////////////////////////////
        // locate object/dir
        Object value = null;

        // Navigation always expands references here, regardless of this instance's expand setting.
        PropertyNavigator navigator = new PropertyNavigator(this, path, node, created, true);
         
        value = navigator.getValue();

        if ((value != null) && (value instanceof MPropertyElement)) {
        	// if we have an element, make sure it is the right type and then
        	// do a count
            MPropertyElement propertyElement = (MPropertyElement)value;
            
            int count = propertyElement.getCount(element);
            
            // Mirrors get(): a non-Assoc element with no stored "name" still reports one, the
            // implicit object name.
            if (count == 0 
                    && !(propertyElement instanceof AssocElement) 
                    && element.equals("name")) {                
                return (1);
            }
            return count;
        }
        
        if (!navigator.isValid()) {     
            throw navigator.getError();
        }
        
        // at this point we know that the path must be bogus
        throw new MException("AESDKJ-0438", propertyElementName);
    }
    
    /**
     * Gets the path of the object containing the property.
     * @return Path of the object.
     */
    public String getPath() {
        return path;
    }

    /**
     * Gets the parent MPropertiesRegistry.
     * @return Parent MPropertiesRegistry.
     */
    public MPropertiesRegistry getRegistry() {
        return registry;
    }

    /**
     * @return Returns true if the properties object has been changed.
     */
    public boolean isChanged() {
        return changed;
    }
    
    /**
     * Specifies whether the properties, emptied or otherwise, should continue to exist.
     * @return True to maintain properties object, false otherwise.
     */
    @Override
    public boolean isEmpty() {
        // Returns the keep-when-empty flag, not whether any properties are present.
        return created;
    }

    /**
     * @return Returns true if the properties object is locked.
     */
    public boolean isLocked() {
        return locked;
    }
    
    /**
     * @return Returns true if the properties object is writable.
     */
    public boolean isWritable() {
        return writable;
    }

    /**
     * Locks the object
     * @throws MException
     */
    public void lock() throws MException {
        // Read-only and already-locked instances are silently left as they are, so lock may be
        // called repeatedly.
        if( ! isWritable() ) {
            return;
        }
        if( isLocked() ) {
            return;
        }

        try {
            registry.getClient().lockNodes(new RepoNode[] { node });
            locked = true;
        } catch(RepoException re) {
            throw new MNestedException( "AESDKJ-0439", re );
        }
    }

    /**
     * Sets the value at the given property path.  The value must be a
     * GlobalName, byte[], String or Assoc.  An Assoc set on the object itself
     * replaces all of its data.
     * @param propertyElementName The path of the property.
     * @param value               Value to set.
     * @throws MException Thrown if invalid path or properties is in read-only 
     *                    mode. This particular method only set first element that 
     *                    match the given name, use append(name, value) to append  
     *                    new value.
     */
    public void set(String propertyElementName, Object value) throws MException {
        
        if (!writable) {
            throw new MException("AESDKJ-0458", this.path);
        }

        // Locking precedes the type check, so a rejected value still leaves the object locked.
        lock();

        // check Object type
        if (!(value instanceof GlobalName) &&
             !(value instanceof byte[]) &&
             !(value instanceof String) &&
             !(value instanceof Assoc)) {            
            // A null value fails here with a NullPointerException rather than the type error.
            throw new MException("AESDKJ-0496", value.getClass().getName());
        }

        PropertyNavigator navigator = new PropertyNavigator(this, path, propertyElementName, created, expand);
        
        RepoNode repoNode  = navigator.getNode();
        if ((repoNode == null) || (repoNode instanceof RepoDirNode)) {                
            throw new MException("AESDKJ-0439","" + propertyElementName + " used in set(). Attempted to set on empty or directory node: " + repoNode);
        }
        
        RepoObjectNode obj = (RepoObjectNode)navigator.getNode();
        String element = navigator.getDottedPath();
        
        // check for top level value set to an assoc
        if (element == null && value instanceof Assoc) {
            try {
                obj.setData((Assoc)value); 
                changed = true;
            } catch (RepoException repoEx) {
                throw new MNestedException("AESDKJ-0439", repoEx);
            }
            
            return; // we are done
        }
        
        if (element == null) {
            throw new MException("AESDKJ-0438", propertyElementName);
        }
        
        try {
            
            // check if a complex xpath type value is being replaced here
            // - not yet supported
            Object currvalue = null;
            // A failure reading the current value is treated as no current value, so set can
            // create new paths.
            try {
                currvalue = navigator.getValue();
                
            } catch( Exception exx ) {
                // no current value
            }
            
            // A structured value may only be replaced by another Assoc, never by a scalar.
            if ( currvalue != null && currvalue instanceof AssocElement && !(value instanceof Assoc) ) {
                throw new MException("AESDKJ-0439", "cannot set property value: " + value +
                        ". Current value was an Assoc: " + currvalue );

            }
            
            Assoc objAssoc = obj.getData(false);
            
            // add to pending writes if reference is not resolvable yet.        
            if (value instanceof GlobalName) {
                try{
                    registry.getNode((GlobalName)value);
                } catch(Exception ex) {
                    if (MNestedException.isErrorCode0513(ex)) {
                        throw ex;
                    }
                    registry.pendingWrites.addElement(new PendingGlobalName(obj.getName(),element, value));
                    
                    value = "PLACE HOLDER FOR GlobalName(" + value +")"; // place holder for unresolvable global name
                }            
            }
            
            String pathRemainderWithoutLastElement = navigator.getParentPathRemainder();
            
            // The parent of the target path must already exist; set does not create intermediate
            // levels.
            if (pathRemainderWithoutLastElement != null) {            
                Object objtemp = obj.getDataValue(pathRemainderWithoutLastElement, false);
                
                if (objtemp == null) {
                    throw new MException("AESDKJ-0439", "cannot append to node");                            
                }
            }

            
            // put replaces only the first value matching the name; append adds further values.
            objAssoc.put(element, value);

            obj.setData(objAssoc);
            changed = true;

        } catch(MException mEx) {
            throw mEx;
            
        } catch(RepoException repoEx) {
            throw new MNestedException("AESDKJ-0439", repoEx);
            
        } catch(Exception ex) {
            throw new MNestedException("AESDKJ-0439", ex);
        }
    }

    /**
     * @param emptyTF - true if the object shouldn't be deleted if all of its properties are removed
     */
    @Override
    public void setEmpty(boolean emptyTF) {
        created = emptyTF;
    }

  /**
     * Formats the properties as a human-readable string.
     * @return The string representation, or an empty string on error.
     */
    @Override
    public String toString() {
        try {
            
            PropertyNavigator navigator = new PropertyNavigator(this, path, null, created, expand);
            
            // Any value that is not an element fails with ClassCastException, which the catch
            // below does not handle.
            MPropertyElement propElement = (MPropertyElement)navigator.getValue();
                        
            PropertyFormatter formatter = new PropertyFormatter(true);
            formatter.appendElement(propElement);
            return formatter.toString();
            
        }
        catch( MException mex ) {
            // ignore exceptions
        }
        // Formatting errors yield an empty string instead of propagating.
        return "";
    }

}
