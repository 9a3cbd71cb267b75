/*
 * Its two lookups take either a URI or a VFile and return an object of the desired type, or throw
 * ObjectReadException when it cannot be read.
 */
package com.tibco.objectrepo.object;

import com.tibco.objectrepo.vfile.VFile;

/**
 * Hands out objects that may not be fully loaded yet, so that a factory can link to them while it
 * loads another object. It also expands the variables in the data that the factory reads.
 */
public interface ShallowObjectProvider extends SubstitutionVariableAccessor {
	public Object getShallow(String uri, Class desiredType) throws ObjectReadException;

	public Object getShallow(VFile file, Class desiredType) throws ObjectReadException;
}
