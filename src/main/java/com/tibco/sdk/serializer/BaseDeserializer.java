package com.tibco.sdk.serializer;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.MException;
import com.tibco.sdk.MProperties;

import java.util.Enumeration;
import java.util.Stack;

/**
 * Base class that writes values into the current MProperties instance under
 * property paths built from the current context, and hands nested values to
 * the child registered for their type.
 */
public abstract class BaseDeserializer extends SerializerBase implements ContextHandler {
    /**
     * Pushes a context for the given type and property path, dispatches
     * the target with that type and pops the context again.
     */
    protected synchronized void dispatchProperty(Object target,
    			String oType, String propertyPath) throws MException {
	// The new context reuses the current properties; only the type and path change, and the name
	// is left null.
	MProperties props = getCurrentProperties();
	contextStack.push(new PropertyContext(props, oType, propertyPath, null));
	dispatch(oType, target);
	contextStack.pop();
    }
    
    @Override
    public boolean isSupported(String key) throws MException {
	return super.isSupported(key);
    }
    
    /**
     * This is a wrapper to call the base class's addChild using a subclassed object.  If
     * we didn't include this a cast would be needed in all code:
     * <pre>
     * addChild((SerializerBase)
     * </pre>
     */
    public void addChild(BaseDeserializer child) {
	addChild((SerializerBase)child);
    }
    
    /**
     * Dispatch an object to a sink.
     * @param target Object to be processed by a sink
     * @param ctx The PropertyContext of 'target'
     * @throws MException
     */
    public synchronized void serialize(Object target, Object ctx) throws MException {
	// A null ctx fails here with a NullPointerException rather than the MException.
	if (!(ctx instanceof PropertyContext)) {
	    throw new MException("AESDKJ-0408", ctx.getClass().toString(),
		    "MPropertyContext");
	}
	PropertyContext c = (PropertyContext)ctx;
	String oType = c.getType();
	if (!isSupported(oType)) {
	    throw new MException("AESDKJ-0405", oType);
	}
	Object result = null;
	// A type this class names itself starts a new context stack with ctx at its root; the stack is
	// set back to null afterwards, so context getters only work during the dispatch.
	if (knownNames.contains(oType)) {
	    contextStack = new Stack<>();
	    contextStack.push(c);
	    dispatch(getCurrentKey(),target);
	    // An exception from dispatch skips these lines and leaves the stack in place.
	    contextStack.pop();
	    contextStack = null;
	}
	else {
	    Object o;
	    // A supported type with no matching child is skipped without error.
	    if ((o = childrenByName.get(oType)) != null) {
		((BaseDeserializer)o).serialize(target, ctx);
	    }
	}
    }
    protected void setBooleanProperty(String location, boolean bool)
    throws MException {
	StringBuffer key = new StringBuffer(getCurrentPath());
	key.append('/');
	key.append(location);
	String value;
	// Booleans are stored as the text "true" or "false", in the same form as the other properties.
	value = (bool) ? "true" : "false";
	MProperties props = getCurrentProperties();
	props.set(key.toString(), value);	
    }
    /**
     * Define a GlobalName for any property
     * @see com.tibco.infra.base.GlobalName
     *
     * @param location Name of a property in the properties collection
     * @param gName The value of the property.
     */
    protected void setGlobalNameProperty(String location, GlobalName gName)
    throws MException {
	StringBuffer key = new StringBuffer(getCurrentPath());
	key.append('/');
	key.append(location);
	MProperties props = getCurrentProperties();
	props.set(key.toString(), gName);
    }
    /**
     * Define an integer value for any property
     *
     * @param location Name of a property in the properties collection
     * @param value The value of the property.
     */
    protected void setIntProperty(String location, int value)
    throws MException {
	StringBuffer key = new StringBuffer(getCurrentPath());
	key.append('/');
	key.append(location);
	MProperties props = getCurrentProperties();
	props.set(key.toString(), java.lang.Integer.toString(value));
    }
    /**
     * Define the value of a string property.
     *
     * @param location Name of a property in the properties collection
     * @param value The value of the property.
     */
    protected void setStringProperty(String location, String value)
    throws MException {
	StringBuffer key = new StringBuffer(getCurrentPath());
	key.append('/');
	key.append(location);
	MProperties props = getCurrentProperties();
	props.set(key.toString(), value);
    }
    /**
     * Dispatches each element of an Enumeration with the given type, using
     * the type as the name of the property.  The index of each element in
     * the Enumeration is appended to its path, like so:
     * <pre>
     * config/startup/textProperty|0
     * config/startup/textProperty|1
     * </pre>
     * @param target The elements to dispatch.
     * @param oType The type of each element, also used as property name.
     * @throws MException serialization problem
     */
    protected void writeEnumeration(Enumeration target,
    				String oType) throws MException {
	writeEnumeration(target, oType, oType);
    }
    /**
     * Dispatches each element of an Enumeration with the given type under the
     * given property name.  The index of each element in the Enumeration is
     * appended to its path, like so:
     * <pre>
     * config/startup/textProperty|0
     * config/startup/textProperty|1
     * </pre>
     * @param target The elements to dispatch.
     * @param oType The type of each element.
     * @param descriptor The property name used in each element's path
     * @throws MException serialization problem
     */
    protected void writeEnumeration(Enumeration target,
				String oType, String descriptor)
    throws MException {
	StringBuffer path = new StringBuffer(getCurrentPath());
	path.append('/');
	path.append(descriptor);
	int i = 0;
	StringBuffer indexedPath;
	// Indexes start at 0 and follow the order of the Enumeration; an empty Enumeration writes
	// nothing.
	while (target.hasMoreElements()) {
	    indexedPath = new StringBuffer();
	    indexedPath.append(path.toString());
	    indexedPath.append('|');
	    indexedPath.append(Integer.toString(i));
	    dispatchProperty(target.nextElement(), oType, indexedPath.toString());
	    i++;
	}
    }

    /**
     * Hands the object to the child registered for the type, in a new
     * context below the current path; without such a child the object is
     * written as a value.
     * @param oType type of the object
     * @param obj object to write
     * @throws MException
     */
    protected void dispatch(String oType, Object obj) throws MException {
	MProperties props = null;
	Object o;
	// The child gets a new context that shares the current properties, path and name.
	if ((o = childrenByName.get(oType)) != null) {	
	    ((BaseDeserializer)o).serialize(obj,
	    		new PropertyContext(getCurrentProperties(), oType, getCurrentPath(),
	    		getCurrentName()));
	}
	else {
	    writeValue(oType, obj);
	}
	props = null;
    }
    abstract protected void writeValue(String oType, Object obj)
    throws MException;
    /**
     * Dispatches an object at the given index, using the type as property name.
     */
    protected void writeIndexed(Object obj,
    				String target, int idx) throws MException {
	writeIndexed(obj, target, target, idx); 
    }
    /**
     * Dispatches an object of the given type at the given index under a
     * property name that may differ from the type.
     */
    protected void writeIndexed(Object obj,
    				String target, String descriptor, int idx) throws MException {
	StringBuffer path = new StringBuffer(getCurrentPath());
	path.append('/');
	path.append(descriptor);
	path.append('|');
	path.append(Integer.toString(idx));

	// This buffer is never used.
	StringBuffer type = new StringBuffer();
	dispatchProperty(obj,target,path.toString());
    }
}
