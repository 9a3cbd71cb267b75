package com.tibco.objectrepo.object;

import com.tibco.objectrepo.ErrorCollectionException;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.NotSupportedException;

import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;

/**
 * The per-type contract for objects: create, two-phase load and reload, write, list references,
 * delete and validate.
 */
public abstract class ObjectFactory {
	public abstract Object newInstance(String uri, InputStream is,
			Iterator contained, Class cl, SubstitutionVariableAccessor svm)
			throws ObjectReadException;

	/**
	 * Loading has two phases. startLoading gets a ShallowObjectProvider, and finishLoading then
	 * gets the substitution accessor for the same object.
	 */
	public abstract Collection startLoading(Object object, InputStream is,
			Iterator contained, ShallowObjectProvider residual)
			throws ErrorCollectionException;

	public abstract void finishLoading(Object object, InputStream is,
			Iterator contained, SubstitutionVariableAccessor svm)
			throws ErrorCollectionException;

	/**
	 * @param oldObject
	 *            object should be totally ignored except that its reference
	 *            stays the same in the container of all loaded objects and can
	 *            be used to do any interim works if implementation needed.
	 * @param is
	 * @param contained
	 * @param residual
	 * @return the new object 
	 * @throws ObjectReadException
	 */
	public abstract Object startReload(Object oldObject, InputStream is,
			Iterator contained, ShallowObjectProvider residual)
			throws ObjectReadException;

	/**
	 * 
	 * @param object
	 *            the new object
	 * @param is
	 * @param contained
	 * @param svm
	 * @throws ErrorCollectionException
	 */
	public abstract void finishReload(Object object, InputStream is,
			Iterator contained, SubstitutionVariableAccessor svm)
			throws ErrorCollectionException;

	/**
	 * Failures are thrown as ObjectWriteException, which is itself an ObjectWriteState, so a
	 * failed write still carries its URI, stream and properties.
	 */
	public abstract ObjectWriteState write(Object object,
			ObjectProvider provider) throws ObjectWriteException;

	/**
	 * This is only called in CHAINED mode.
	 * 
	 * @param object
	 * @return iterator on contained
	 * @throws NotAllowedException
	 */
	public abstract Iterator getReferences(Object object,
			ObjectProvider provider) throws NotAllowedException;

	/**
	 * This is only used by tool when a tool wants to retreive all contained
	 * references without loading them.
	 * 
	 * @param is
	 *            input stream
	 * @return array of strings containing the contents
	 * @throws NotSupportedException
	 */
	public abstract String[] getReferences(InputStream is)
			throws NotSupportedException;

	/**
	 * This is only called in CHAINED mode.
	 * 
	 * @param xForm
	 *            The Object to enter from
	 * @param key
	 *            The key to use to the lookup.
	 * @return The associated XForm
	 * @throws NotSupportedException
	 */
	public abstract Object resolve(Object xForm, String key)
			throws NotSupportedException;

	/**
	 * delete declares no checked exception, so implementations must handle their own failures.
	 */
	public abstract void delete(Object object, ObjectProvider provider);

	public abstract void validate(Object obj) throws ErrorCollectionException;

	/**
	 * By default a factory acts as its own listener only when it implements ObjectListener;
	 * otherwise this returns null.
	 */
	public ObjectListener getObjectListener() {
		if (this instanceof ObjectListener)
			return (ObjectListener) this;
		return null;
	}
}
