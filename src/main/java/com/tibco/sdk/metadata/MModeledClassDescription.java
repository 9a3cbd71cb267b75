/*
 * Class description for modeled classes, adding a parent class description and named attributes,
 * operations and associations. Attributes can be looked up by name or by position, and enumerated,
 * with a separate enumeration of local attributes. Attributes and operations are added with their
 * type given as a GlobalName, a string name or a class description, and any addition may throw
 * MException.
 */
package com.tibco.sdk.metadata;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.MException;

import java.util.Enumeration;

public interface MModeledClassDescription extends MClassDescription {

	public abstract MClassDescription getParentClassDescription();

	public abstract MAttributeDescription getAttribute(String name);

	public abstract MAttributeDescription getAttribute(int position);

	public abstract Enumeration getAttributes();

	public abstract int getAttributeCount();

	public abstract MOperationDescription getOperation(String name);

	public abstract Enumeration getOperations();

	public abstract MAssociationDescription getAssociation(String name);

	public abstract Enumeration getAssociations();

	/**
	 * Flags choose collection, array and required; the default is text in the name-typed
	 * overloads, while the overload taking an MClassDescription takes an Object default.
	 */
	public abstract MAttributeDescription addAttribute(String attributeName,
			GlobalName attributeTypeName, String attributeDefault,
			boolean isCollection, boolean isArray, boolean isRequired)
			throws MException;

	public abstract MAttributeDescription addAttribute(String attributeName,
			String attributeTypeName, String attributeDefault,
			boolean isCollection, boolean isArray, boolean isRequired)
			throws MException;

	public abstract MAttributeDescription addAttribute(String attributeName,
			MClassDescription attributeType, Object attributeDefault,
			boolean isCollection, boolean isArray, boolean isRequired)
			throws MException;

	public abstract MOperationDescription addOperation(String operationName,
			GlobalName returnTypeName, boolean isOneway) throws MException;

	public abstract MOperationDescription addOperation(String operationName,
			String returnTypeName, boolean isOneway) throws MException;

	public abstract MOperationDescription addOperation(String operationName,
			MClassDescription returnType, boolean isOneway) throws MException;

	public abstract void addMangledNameToMap(String originalName,
			String mangledName);

	public abstract String getOriginalAttributeName(String name);

	public abstract Enumeration getLocalAttributes();

}
