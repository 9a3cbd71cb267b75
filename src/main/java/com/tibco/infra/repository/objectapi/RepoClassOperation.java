/*
 * Represents one operation of a repository class twice over: as typed fields and as
 * operationAssoc, an Assoc of name/value pairs that mirrors those fields. The protected
 * constructor reads an existing Assoc, pulling out name, oneway, returnType and each Assoc-valued
 * "parameter" and "raises" pair into lists of RepoOperationParameter and RepoOperationRaise. The
 * public constructors build a fresh Assoc from their arguments, after validateOperation has
 * checked the client, the name, the owner class and that the return type exists in the repository.
 * Mutators keep the fields and the Assoc in step, either by appending one pair or by removing
 * every pair of a key and appending them again from the Vector. Extended properties are kept only
 * in the Assoc and are handled through RepoStandardObject helpers.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RepoClassOperation {
    /**
     * The live Assoc that mirrors the typed fields below; every constructor and mutator writes to
     * it, and getOperationAssoc hands it out as is.
     */
    private Assoc operationAssoc = null;
    private RepoClient client = null;
    private String ownerClass = null;
    private GlobalName returnType = new GlobalName();
    private String name = null;
    /**
     * Starts as the string "false"; the four-argument constructor keeps that value but never
     * writes a "oneway" pair, so the field and the Assoc differ until setOneWay is called.
     */
    private String oneWay = "false";
    /**
     * Holds RepoOperationParameter objects in insertion order; the rebuild steps in
     * deleteParameter and updateParameter keep the Assoc's "parameter" pairs in the same order.
     */
    private Vector parameters = new Vector();
    /**
     * Holds RepoOperationRaise objects, which are stored under the repeated key "raises" in the
     * Assoc and kept in step with it the same way as parameters.
     */
    private Vector raises = new Vector();

    /**
     * Wraps an Assoc read from the repository: it adopts the given Assoc itself, copies name and
     * oneway out of it, and requires a GlobalName under "returnType". It neither calls
     * validateOperation nor checks for duplicate parameter or raise names.
     */
    protected RepoClassOperation(RepoClient repoClient, String className,
	    Assoc operationAssoc) throws Exception {
	try {
	    this.operationAssoc = new Assoc();
	    this.operationAssoc = operationAssoc;
	    client = repoClient;
	    ownerClass = className;
	    name = (String) this.operationAssoc.get("name");
	    oneWay = (String) this.operationAssoc.get("oneway");
	    Object classReference = this.operationAssoc.get("returnType");
	    // A String under "returnType" is rejected with its own message; null or any other type
	    // falls to the last branch and is reported as an empty reference.
	    if (classReference instanceof String) {
		throw new RepoExceptionObject("Operation does not have a valid return Type reference ...");
	    } else if (classReference instanceof GlobalName) {
		returnType = (GlobalName) classReference;
	    } else {
		throw new RepoExceptionObject("Operation has an empty return Type reference ...");
	    }
	    RepoOperationParameter operationParameter;
	    RepoOperationRaise operationRaise;
	    String attrName = null;
	    Object attrValue = null;
	    // Walks every pair by index because "parameter" and "raises" can each occur many times,
	    // while a single get returns only one value.
	    int numAttributes = operationAssoc.getCount();
	    for (int i = 0; i < numAttributes; i++) {
		AssocPair nthAttribute = operationAssoc.getNth(i);
		attrName = nthAttribute.getName();
		attrValue = nthAttribute.getValue();
		// Only Assoc values count, so a pair with one of these keys but another value type is
		// skipped; each child is built with this operation's name and owner class.
		if (attrValue instanceof Assoc && attrName.equals("parameter")) {
		    Assoc parameterAssoc = (Assoc) attrValue;
		    operationParameter = new RepoOperationParameter(
			    repoClient, ownerClass, name, parameterAssoc);
		    parameters.addElement(operationParameter);
		}
		if (attrValue instanceof Assoc && attrName.equals("raises")) {
		    Assoc raiseAssoc = (Assoc) attrValue;
		    operationRaise = new RepoOperationRaise(repoClient,
			    ownerClass, name, raiseAssoc);
		    raises.addElement(operationRaise);
		}
	    }
	} catch (Exception e) {
	    throw e;
	}
    }

    // Create the RepoObject from scratch
    public RepoClassOperation(RepoClient repoClient, String name,
	    String ownerClass, String returnType, String oneWay,
	    Vector parameters, Vector raises, Hashtable extendedProperties)
	    throws Exception {
	try {
	    operationAssoc = new Assoc();
	    client = repoClient;
	    this.name = name;
	    this.ownerClass = ownerClass;
	    this.oneWay = oneWay;
	    // A null return type is rejected here, with its own message, before any GlobalName is
	    // built or validateOperation runs.
	    if (returnType == null) {
		throw new RepoExceptionObject("Class operation " + name
			+ " cannot have a NULL return Type");
	    }
	    this.returnType = new GlobalName(returnType);
	    // Must follow the assignments above, because it checks client, name, ownerClass and
	    // returnType as just set and throws on the first one that is missing or not found in the
	    // repository.
	    validateOperation();
	    if (name != null)
		operationAssoc.append("name", this.name);
	    if (oneWay != null)
		operationAssoc.append("oneway", this.oneWay);
	    if (returnType != null)
		operationAssoc.append("returnType", this.returnType);
	    if (parameters != null) {
		Enumeration parameterEnum = parameters.elements();
		RepoOperationParameter operationParameter;
		while (parameterEnum.hasMoreElements()) {
		    operationParameter = (RepoOperationParameter) parameterEnum
			    .nextElement();
		    // Compares against the parameters already added in this loop, so an input of a, b, a
		    // adds a and b and then throws RepoDuplicateException on the second a.
		    if (isDuplicateParameter(operationParameter.getName()))
			throw new RepoDuplicateException(
				"Cannot duplicate parameters for the operation "
					+ this.name + ". Duplicate Parameter: "
					+ operationParameter.getName());
		    else {
			this.parameters.addElement(operationParameter);
			operationAssoc.append("parameter", operationParameter
				.getParameterAssoc());
		    }
		}
	    }
	    if (raises != null) {
		Enumeration raiseEnum = raises.elements();
		RepoOperationRaise operationRaise;
		while (raiseEnum.hasMoreElements()) {
		    operationRaise = (RepoOperationRaise) raiseEnum
			    .nextElement();
		    // Same rule as for parameters: each name is compared with the raises already added,
		    // the first occurrence is kept, and a later repeat throws.
		    if (isDuplicateRaise(operationRaise.getName()))
			throw new RepoDuplicateException(
				"Cannot duplicate raises for the operation "
					+ this.name + ". Duplicate Raise: "
					+ operationRaise.getName());
		    else {
			this.raises.addElement(operationRaise);
			operationAssoc.append("raises", operationRaise
				.getRaiseAssoc());
		    }
		}
	    }
	    // Each entry becomes its own child Assoc holding "name" and "value" under the key
	    // "extendedProperties"; the order follows the Hashtable's key enumeration, and a
	    // non-String key or value fails the cast with ClassCastException.
	    if (extendedProperties != null) {
		Enumeration propertyEnum = extendedProperties.keys();
		String propertyName = null;
		String propertyValue = null;
		while (propertyEnum.hasMoreElements()) {
		    propertyName = (String) propertyEnum.nextElement();
		    propertyValue = (String) extendedProperties
			    .get(propertyName);
		    Assoc extdPropertyAssoc = new Assoc();
		    extdPropertyAssoc.append("name", propertyName);
		    extdPropertyAssoc.append("value", propertyValue);
		    operationAssoc.append("extendedProperties",
			    extdPropertyAssoc);
		}
	    }
	} catch (Exception e) {
	    throw e;
	}
    }

    /**
     * Minimal form with no parameters, raises, extended properties or "oneway" pair, so oneWay
     * keeps its default of "false".
     */
    public RepoClassOperation(RepoClient repoClient, String name,
	    String ownerClass, String returnType) throws Exception {
	try {
	    operationAssoc = new Assoc();
	    client = repoClient;
	    this.name = name;
	    this.ownerClass = ownerClass;
	    if (returnType == null) {
		throw new RepoExceptionObject("Class operation " + name
			+ " cannot have a NULL return Type");
	    }
	    this.returnType = new GlobalName(returnType);
	    validateOperation();
	    if (this.name != null)
		operationAssoc.append("name", this.name);
	    if (returnType != null)
		operationAssoc.append("returnType", this.returnType);
	} catch (Exception e) {
	    throw e;
	}
    }

    @Override
    public String toString() {
	String output = "";
	output += "name         = " + name + "\n";
	output += "ownerClass   = " + ownerClass + "\n";
	output += "oneway       = " + oneWay + "\n";
	output += "returnType   = " + returnType.toString() + "\n";
	output += "raises       = " + raises.toString() + "\n";
	output += "parameters   = " + parameters.toString() + "\n";
	return output;
    }

    /**
     * Returns the live Assoc, so any changes the caller makes through it bypass the typed fields.
     */
    protected Assoc getOperationAssoc() {
	return operationAssoc;
    }

    public String getName() {
	return name;
    }

    public String getOneWay() {
	return oneWay;
    }

    public String getOwnerClass() {
	return ownerClass;
    }

    public String getReturnType() {
	return (returnType == null) ? null : returnType.toString();
    }

    /**
     * An empty list is reported as null rather than as an empty Vector; otherwise the live Vector
     * is returned, and changes made to it do not reach operationAssoc.
     */
    public Vector getParameters() {
	return (parameters.isEmpty()) ? null : parameters;
    }

    /**
     * Linear, case-sensitive search by name that returns the first match or null; any failure,
     * such as a stored parameter whose getName returns null, is rethrown as RepoExceptionObject
     * carrying the original class and message.
     */
    public RepoOperationParameter getParameter(String parameterName)
	    throws Exception {
	try {
	    Enumeration parameterEnum = parameters.elements();
	    RepoOperationParameter operationParameter;
	    while (parameterEnum.hasMoreElements()) {
		operationParameter = (RepoOperationParameter) parameterEnum
			.nextElement();
		if (operationParameter.getName().equals(parameterName))
		    return operationParameter;
	    }
	    return null;
	} catch (Exception e) {
	    throw new RepoExceptionObject(
		    "Exception in RepoClassOperation.getParameter() ..."
			    + "\n" + e.getClass() + ": \n" + e.getMessage());
	}
    }

    /**
     * Same null-for-empty rule as getParameters.
     */
    public Vector getRaises() {
	return (raises.isEmpty()) ? null : raises;
    }

    public RepoOperationRaise getRaise(String raiseName) throws Exception {
	try {
	    Enumeration raiseEnum = raises.elements();
	    RepoOperationRaise operationRaise;
	    while (raiseEnum.hasMoreElements()) {
		operationRaise = (RepoOperationRaise) raiseEnum.nextElement();
		if (operationRaise.getName().equals(raiseName))
		    return operationRaise;
	    }
	    return null;
	} catch (Exception e) {
	    throw new RepoExceptionObject(
		    "Exception in RepoClassOperation.getRaise() ..." + "\n"
			    + e.getClass() + ": \n" + e.getMessage());
	}
    }

    /**
     * Removes the existing "oneway" pair before appending, so the key is not repeated; a null
     * argument sets the field to null and leaves the key absent.
     */
    public void setOneWay(String oneWay) throws Exception {
	try {
	    this.oneWay = oneWay;
	    if (operationAssoc.get("oneway") != null)
		operationAssoc.remove("oneway");
	    if (this.oneWay != null)
		operationAssoc.append("oneway", this.oneWay);
	} catch (Exception e) {
	    throw e;
	}
    }

    /**
     * Checks for null and then for existence in the repository through client before changing
     * anything, so on failure both the field and the Assoc keep the old return type.
     */
    public void setReturnType(String returnType) throws Exception {
	try {
	    if (returnType == null) {
		throw new RepoException(
			"Cannot assign a NULL value to the operation return type ...");
	    } else if (!RepoStandardObject.objectNodeExists(client, returnType)) {
		throw new RepoReferenceNotFoundException(
			"The operation return type reference: " + returnType
				+ "\nfor operation " + name + " of class "
				+ ownerClass + " does not exist ...");
	    }
	    this.returnType = new GlobalName(returnType);
	    if (operationAssoc.get("returnType") != null)
		operationAssoc.remove("returnType");
	    operationAssoc.append("returnType", this.returnType);
	} catch (Exception e) {
	    throw e;
	}
    }

    /**
     * The duplicate check throws inside the try, so callers receive a RepoExceptionObject whose
     * message names RepoDuplicateException, rather than the duplicate exception itself.
     */
    public void createParameter(RepoOperationParameter operationParameter)
	    throws Exception {
	try {
	    String parameterName = operationParameter.getName();
	    Enumeration parameterEnum = parameters.elements();
	    while (parameterEnum.hasMoreElements()) {
		RepoOperationParameter tempOpParameter = (RepoOperationParameter) parameterEnum
			.nextElement();
		String tempOpParameterName = tempOpParameter.getName();
		if (tempOpParameterName.equals(parameterName))
		    throw new RepoDuplicateException(
			    "An Operation parameter with the name "
				    + parameterName
				    + " already exists.  Parameters cannot be duplicated");
	    }
	    // Adds to the Vector and appends to the Assoc together, and only after the whole list has
	    // been scanned.
	    parameters.addElement(operationParameter);
	    operationAssoc.append("parameter", operationParameter
		    .getParameterAssoc());
	} catch (Exception e) {
	    throw new RepoExceptionObject(
		    "Exception in RepoClassOperation.createParameter() ..."
			    + "\n" + e.getClass() + ": \n" + e.getMessage());
	}
    }

    /**
     * Uses an exact, case-sensitive match; a null raiseName never matches, since
     * String.equals(null) is false.
     */
    public boolean isDuplicateRaise(String raiseName) throws Exception {
	try {
	    Enumeration raiseEnum = raises.elements();
	    while (raiseEnum.hasMoreElements()) {
		RepoOperationRaise operationRaise = (RepoOperationRaise) raiseEnum
			.nextElement();
		if (operationRaise.getName().equals(raiseName))
		    return true;
	    }
	    return false;
	} catch (Exception e) {
	    throw new RepoExceptionObject(
		    "Exception in RepoClassOperation.isDuplicateRaise() ..."
			    + "\n" + e.getClass() + ": \n" + e.getMessage());
	}
    }

    /**
     * Same matching rule as isDuplicateRaise; the full constructor calls it while its list is
     * still being filled.
     */
    public boolean isDuplicateParameter(String parameterName) throws Exception {
	try {
	    Enumeration parameterEnum = parameters.elements();
	    while (parameterEnum.hasMoreElements()) {
		RepoOperationParameter operationParameter = (RepoOperationParameter) parameterEnum
			.nextElement();
		if (operationParameter.getName().equals(parameterName))
		    return true;
	    }
	    return false;
	} catch (Exception e) {
	    throw new RepoExceptionObject(
		    "Exception in RepoClassOperation.isDuplicateParameter() ..."
			    + "\n" + e.getClass() + ": \n" + e.getMessage());
	}
    }

    /**
     * Mirror of createParameter for raises, with the same wrapping of the duplicate error.
     */
    public void createRaise(RepoOperationRaise operationRaise) throws Exception {
	try {
	    String raiseName = operationRaise.getName();
	    Enumeration raiseEnum = raises.elements();
	    while (raiseEnum.hasMoreElements()) {
		RepoOperationRaise tempOpRaise = (RepoOperationRaise) raiseEnum
			.nextElement();
		String tempOpRaiseName = tempOpRaise.getName();
		if (tempOpRaiseName.equals(raiseName))
		    throw new RepoDuplicateException(
			    "An Operation raise with the name " + raiseName
				    + " already exists.  Raises cannot be duplicated");
	    }
	    raises.addElement(operationRaise);
	    operationAssoc.append("raises", operationRaise.getRaiseAssoc());
	} catch (Exception e) {
	    throw new RepoExceptionObject(
		    "Exception in RepoClassOperation.createRaise() ..." + "\n"
			    + e.getClass() + ": \n" + e.getMessage());
	}
    }

    public void deleteParameter(RepoOperationParameter operationParameter)
	    throws Exception {
	try {
	    String parameterName = operationParameter.getName();
	    // The count is taken before removal because the Assoc still holds that many "parameter"
	    // pairs. For a, b, c with the stored b deleted, remove runs three times and then a and c
	    // are appended back in Vector order.
	    int numParameters = parameters.size();
	    Enumeration deleteParmEnum = parameters.elements();
	    while (deleteParmEnum.hasMoreElements()) {
		RepoOperationParameter tempOpParm = (RepoOperationParameter) deleteParmEnum
			.nextElement();
		String tempOpParmName = tempOpParm.getName();
		if (tempOpParmName.equals(parameterName))
		    parameters.removeElement(operationParameter);
	    }
	    for (int i = 0; i < numParameters; i++)
		operationAssoc.remove("parameter");
	    Enumeration appendParmEnum = parameters.elements();
	    while (appendParmEnum.hasMoreElements()) {
		operationParameter = (RepoOperationParameter) appendParmEnum
			.nextElement();
		operationAssoc.append("parameter", operationParameter
			.getParameterAssoc());
	    }
	} catch (Exception e) {
	    throw new RepoExceptionObject(
		    "Exception in RepoClassOperation.deleteParameter() ..."
			    + "\n" + e.getClass() + ": \n" + e.getMessage());
	}
    }

    /**
     * Looks the parameter up by name and delegates; an unknown name changes nothing, and errors
     * are wrapped a second time, so the message nests the inner one.
     */
    public void deleteParameter(String parmName) throws Exception {
	try {
	    RepoOperationParameter operationParameter = this
		    .getParameter(parmName);
	    if (operationParameter != null)
		deleteParameter(operationParameter);
	} catch (Exception e) {
	    throw new RepoExceptionObject(
		    "Exception in RepoClassOperation.deleteParameter() ..."
			    + "\n" + e.getClass() + ": \n" + e.getMessage());
	}
    }

    /**
     * Replaces the entry with the matching name by the given object, which moves to the end: a, b,
     * c updated with a new b becomes a, c, b, and the Assoc is rebuilt in that order. If no name
     * matches, the list is unchanged but the Assoc is still rebuilt.
     */
    public void updateParameter(RepoOperationParameter operationParameter)
	    throws Exception {
	try {
	    String updParmName = operationParameter.getName();
	    int numParameters = parameters.size();
	    RepoOperationParameter tempParameter;
	    Enumeration parmEnum = parameters.elements();
	    while (parmEnum.hasMoreElements()) {
		tempParameter = (RepoOperationParameter) parmEnum
			.nextElement();
		if (tempParameter.getName().equals(updParmName)) {
		    parameters.removeElement(tempParameter);
		    parameters.addElement(operationParameter);
		}
	    }
	    for (int i = 0; i < numParameters; i++)
		operationAssoc.remove("parameter");
	    Enumeration appendParmEnum = parameters.elements();
	    while (appendParmEnum.hasMoreElements()) {
		operationParameter = (RepoOperationParameter) appendParmEnum
			.nextElement();
		operationAssoc.append("parameter", operationParameter
			.getParameterAssoc());
	    }
	} catch (Exception e) {
	    throw new RepoExceptionObject(
		    "Exception in RepoClassOperation.updateParameter() ..."
			    + "\n" + e.getClass() + ": \n" + e.getMessage());
	}
    }

    /**
     * Looks the raise up by name and delegates; an unknown name changes nothing.
     */
    public void deleteRaise(String raiseName) throws Exception {
	try {
	    RepoOperationRaise operationRaise = this.getRaise(raiseName);
	    if (operationRaise != null)
		deleteRaise(operationRaise);
	} catch (Exception e) {
	    throw new RepoExceptionObject(
		    "Exception in RepoClassOperation.deleteRaise() ..." + "\n"
			    + e.getClass() + ": \n" + e.getMessage());
	}
    }

    public void deleteRaise(RepoOperationRaise operationRaise) throws Exception {
	try {
	    String raiseName = operationRaise.getName();
	    // Same rebuild as deleteParameter: removes "raises" once per raise counted before the
	    // delete, then appends the remaining raises in Vector order.
	    int numRaises = raises.size();
	    Enumeration deleteRaiseEnum = raises.elements();
	    while (deleteRaiseEnum.hasMoreElements()) {
		RepoOperationRaise tempOpRaise = (RepoOperationRaise) deleteRaiseEnum
			.nextElement();
		String tempOpRaiseName = tempOpRaise.getName();
		if (tempOpRaiseName.equals(raiseName))
		    raises.removeElement(operationRaise);
	    }
	    for (int i = 0; i < numRaises; i++)
		operationAssoc.remove("raises");
	    Enumeration appendRaisesEnum = raises.elements();
	    while (appendRaisesEnum.hasMoreElements()) {
		operationRaise = (RepoOperationRaise) appendRaisesEnum
			.nextElement();
		operationAssoc.append("raises", operationRaise.getRaiseAssoc());
	    }
	} catch (Exception e) {
	    throw new RepoExceptionObject(
		    "Exception in RepoClassOperation.deleteRaise() ..." + "\n"
			    + e.getClass() + ": \n" + e.getMessage());
	}
    }

    /**
     * Same replace-and-rebuild as updateParameter; the replacing raise moves to the end of the
     * list.
     */
    public void updateRaise(RepoOperationRaise operationRaise) throws Exception {
	try {
	    String updRaiseName = operationRaise.getName();
	    int numRaises = raises.size();
	    RepoOperationRaise tempRaise;
	    Enumeration raisesEnum = raises.elements();
	    while (raisesEnum.hasMoreElements()) {
		tempRaise = (RepoOperationRaise) raisesEnum.nextElement();
		if (tempRaise.getName().equals(updRaiseName)) {
		    raises.removeElement(tempRaise);
		    raises.addElement(operationRaise);
		}
	    }
	    for (int i = 0; i < numRaises; i++)
		operationAssoc.remove("raises");
	    Enumeration updateRaisesEnum = raises.elements();
	    while (updateRaisesEnum.hasMoreElements()) {
		operationRaise = (RepoOperationRaise) updateRaisesEnum
			.nextElement();
		operationAssoc.append("raises", operationRaise.getRaiseAssoc());
	    }
	} catch (Exception e) {
	    throw new RepoExceptionObject(
		    "Exception in RepoClassOperation.updateRaise() ..." + "\n"
			    + e.getClass() + ": \n" + e.getMessage());
	}
    }

    // Extended Property methods
    public Hashtable getProperties() throws Exception {
	try {
	    // Extended properties live only in the Assoc and have no field, so they are always read
	    // from it.
	    return RepoStandardObject.getExtendedProperties(operationAssoc);
	} catch (Exception e) {
	    throw e;
	}
    }

    public String getProperty(String propertyName) throws Exception {
	try {
	    return RepoStandardObject.getExtendedProperty(operationAssoc,
		    propertyName);
	} catch (Exception e) {
	    throw new RepoExceptionObject(
		    "Exception in RepoClassOperation.getProperty() ..." + "\n"
			    + e.getClass() + ": \n" + e.getMessage());
	}
    }

    public void createProperty(String propertyName, String propertyValue)
	    throws Exception {
	try {
	    // The helper returns the Assoc to keep and the field is reassigned to it, so a reference
	    // taken earlier from getOperationAssoc may not be the current one.
	    operationAssoc = RepoStandardObject.createExtendedProperty(
		    operationAssoc, propertyName, propertyValue);
	} catch (Exception e) {
	    throw new RepoExceptionObject(
		    "Exception in RepoClassOperation.createProperty() ..." + "\n"
			    + e.getClass() + ": \n" + e.getMessage());
	}
    }

    public void updateProperty(String propertyName, String propertyValue)
	    throws Exception {
	try {
	    operationAssoc = RepoStandardObject.updateExtendedProperty(
		    operationAssoc, propertyName, propertyValue);
	} catch (Exception e) {
	    throw new RepoExceptionObject(
		    "Exception in RepoClassOperation.updateProperty() ..." + "\n"
			    + e.getClass() + ": \n" + e.getMessage());
	}
    }

    public void deleteProperty(String propertyName) throws Exception {
	try {
	    operationAssoc = RepoStandardObject.deleteExtendedProperty(
		    operationAssoc, propertyName);
	} catch (Exception e) {
	    throw new RepoExceptionObject(
		    "Exception in RepoClassOperation.updateProperty() ..." + "\n"
			    + e.getClass() + ": \n" + e.getMessage());
	}
    }

    // Validate the class_operation
    public void validateOperation() throws Exception {
	// Checks run in a fixed order and stop at the first failure, with invalidAttributes holding
	// just that one field name. Client comes first because the last check looks up the return type
	// in the repository through it. Being public, it can also be run again after changes.
	try {
	    Vector invalidAttributes = new Vector();
	    if (client == null) {
		invalidAttributes.addElement("client");
		throw new RepoExceptionObject("The client reference for "
			+ "class operation " + name + " of class " + ownerClass
			+ " is NULL ...", invalidAttributes);
	    } else if (name == null) {
		invalidAttributes.addElement("name");
		throw new RepoExceptionObject("The name reference for "
			+ "class operation is NULL ...", invalidAttributes);
	    } else if (name.equals("")) {
		invalidAttributes.addElement("name");
		throw new RepoExceptionObject("The name reference for "
			+ "class operation is not specified ...",
			invalidAttributes);
	    } else if (ownerClass == null) {
		invalidAttributes.addElement("ownerClass");
		throw new RepoExceptionObject("The owner class reference for "
			+ "class operation " + name + " is NULL ...",
			invalidAttributes);
	    } else if (ownerClass.equals("")) {
		invalidAttributes.addElement("ownerClass");
		throw new RepoExceptionObject("The owner class reference for "
			+ "class attribute " + name + " is not specified ...",
			invalidAttributes);
	    } else if (!RepoStandardObject.objectNodeExists(client, returnType
		    .toString())) {
		invalidAttributes.addElement("returnType");
		throw new RepoReferenceNotFoundException(
			"The return type reference: " + returnType.toString()
				+ "\n" + "for operation " + name
				+ " of class " + ownerClass + " does not exist ...",
			invalidAttributes);
	    }
	} catch (Exception e) {
	    throw e;
	}
    }
}
