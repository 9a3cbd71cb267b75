package com.tibco.sdk.rpc;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.metadata.MClassDescription;
import com.tibco.sdk.metadata.MModeledClassDescription;
import com.tibco.sdk.metadata.MOperationDescription;

/**
 * <code>MBaseOperation</code> is the foundation for the RPC operation classes within the SDK (e.g. client/server
 * operations).
 */
public abstract class MBaseOperation implements MOperationConstants {

    /**
     * Return the <code>MOperationDescription</code> object, this operation represents.
     */
    public MOperationDescription getOperationDescription() {
        return m_operationDescription;
    }

    /**
     * Return the <code>MModeledClassDescription</code> object, this operation represents.
     */
    public MClassDescription getClassDescription() {
        return m_classDescription;
    }

    /**
     * Setup and construct the MBaseOperation with base elements
     *
     * @param  app                   MApp object
     * @param  operationClassName    which class this operation is belong to
     * @param  operationName         name of the operation
     * @exception MException
     *                               <code> MException </code> can be thrown during
     *                               the construction of the MBaseOperation
     */
    MBaseOperation(MApp app, String operationClassName, String operationName) throws MException {
        /* Check the input */
        if (app == null)
            throw new MException("AESDKJ-0409", "MApp");
        // Both names are checked before any field is set, and an empty string is rejected the same
        // as null.
        if (operationClassName == null || operationClassName.length() == 0)
            throw new MException("AESDKJ-0409", "operation class name");
        if (operationName == null || operationName.length() == 0)
            throw new MException("AESDKJ-0409", "operation name");

        m_app = app;
        m_operationClassName = operationClassName;
        m_operationName = operationName;

        // This runs last because the lookup reads m_app and both names. A class or operation
        // missing from the registry makes construction fail.
        retrieveOperationDescription();
    }

    /**
     * Setup and construct the MBaseOperation with the ClassesDescription and
     * OperationDescription provided
     *
     * @param  app                   MApp object
     * @param  classDesc             the exist ClassDescription
     * @param  operationDesc         the exist OperationDescription
     */
    MBaseOperation(MApp app, MClassDescription classDesc, MOperationDescription operationDesc) throws MException {
        // This constructor checks nothing. A null classDesc or operationDesc throws
        // NullPointerException at the name reads below. A class description that is not an
        // MModeledClassDescription throws ClassCastException here.
        m_app = app;
        m_classDescription = (MModeledClassDescription) classDesc;
        m_operationDescription = operationDesc;

        // The names are taken from the descriptions, so name-based lookups made later agree with
        // the objects held.
        m_operationClassName = classDesc.getFullName();
        m_operationName = operationDesc.getOperationName();
    }

    /**
     * Retrieve and persist the MOperationDescription object associated with this
     * operation (only if it hasn't already been retrieved or set during construction).
     */
    protected MOperationDescription retrieveOperationDescription() throws MException {
        // The lookup runs only when no description is held yet. After the description-based
        // constructor this is a plain return.
        if (m_operationDescription == null) {
            m_classDescription = retrieveClasssDescription();

            // A null result means the class has no operation of that name.
            m_operationDescription = m_classDescription.getOperation(m_operationName);
            if (m_operationDescription == null)
                throw new MException("AESDKJ-0460", m_operationName, "Operation", m_operationClassName);
        }
        return m_operationDescription;
    }

    /**
     * Resolves the class by its full name through the app's class registry and keeps the result in
     * m_classDescription.
     */
    protected MModeledClassDescription retrieveClasssDescription() throws MException {
        if (m_classDescription == null) {
            MClassDescription classDescription = m_app.getClassRegistry().getClassDescription(m_operationClassName);

            // make sure the described class is an modeled class
            if (classDescription != null && !(classDescription instanceof MModeledClassDescription))
                throw new MException("AESDKJ-0432", classDescription.getClass(), "MModeledClassDescription");

            // A null registry result passes the instanceof test above, so it is stored as null and
            // reported by the check below.
            m_classDescription = (MModeledClassDescription) classDescription;
        }
        // Reached only when the registry has no class under this name.
        if (null == m_classDescription)
            throw new MException("AESDKJ-0420", m_operationClassName + "(MClassDescription)");

        return m_classDescription;
    }
    
    String getOperationName() {
		return m_operationName;
	}

    /////////////////////////////////////////////////////////////////////////
    // Attribute
    /////////////////////////////////////////////////////////////////////////


    // hold the MApp object
    protected MApp m_app;

    // class hierarchy name(with full prefix)
    protected String m_operationClassName;

    // operation name
    protected String m_operationName;

    // hold the OperationDescription of this operation
    protected MOperationDescription m_operationDescription;

    // hold the ClassDescription of this class
    protected MModeledClassDescription m_classDescription;
}
