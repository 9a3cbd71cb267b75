/*
 * Creates XSDValidatableObject instances with commit set to true and forwards resolve, delete and
 * validate to them, ignoring objects of any other type. The provider given to the constructor is
 * passed to every object this factory creates. With the default constructor, objects are built
 * without one. newInstance does not read its dataSource, refs, type or sva arguments.
 */
package com.tibco.objectrepo.object.infra;

import com.tibco.objectrepo.ErrorCollectionException;
import com.tibco.objectrepo.NotSupportedException;
import com.tibco.objectrepo.object.ObjectProvider;
import com.tibco.objectrepo.object.ObjectReadException;
import com.tibco.objectrepo.object.SubstitutionVariableAccessor;
import com.tibco.xml.schema.channel.SchemaModelProvider;

import java.io.InputStream;
import java.util.Iterator;

/**
 * Object factory for XSDValidatableObject 
 * @see com.tibco.objectrepo.object.infra.XSDValidatableObject
 *
 */
public class XSDValidatableObjectFactory extends GenericObjectFactory {

    /**
     * Per-factory provider; null when the default constructor is used.
     */
    protected SchemaModelProvider m_schemaModelProvider;

    /**
     * Constructor
     * @param smp the schema model provider
     */
    public XSDValidatableObjectFactory(SchemaModelProvider smp) {

        m_schemaModelProvider = smp;
    }

    /**
     * Default Constructor
     */
    public XSDValidatableObjectFactory() {

        m_schemaModelProvider = null;
    }

    public Object newInstance(String location, InputStream dataSource, Iterator refs, Class type, SubstitutionVariableAccessor sva) throws ObjectReadException {

        // The null check only chooses the constructor; either way the object starts without loaded
        // data.
        if (m_schemaModelProvider == null) {
            return new XSDValidatableObject(location, true);
        }
        return new XSDValidatableObject(location, true, m_schemaModelProvider);
    }

    public Object resolve(Object obj, String field) throws NotSupportedException {

        if (obj instanceof XSDValidatableObject) {
            try {
                return ((XSDValidatableObject) obj).resolve(field);
            }
            catch (Exception ex) {
                // Any failure, including data not yet loaded, becomes null, so a caller cannot
                // tell a missing value from an error.
                return null;
            }
        }
        return null;
    }

    public void delete(Object obj, ObjectProvider objectProvider) {

        if (obj instanceof XSDValidatableObject) {
            try {
                ((XSDValidatableObject) obj).delete();
            }
            catch (Exception ex) {
                // Failures from delete are discarded, and other object types are ignored.
                return;
            }
        }
    }

    public void validate(Object obj) throws ErrorCollectionException {

        if (obj instanceof XSDValidatableObject) {
            try {
                ((XSDValidatableObject) obj).validate();
            }
            catch (Exception ex) {
                // Rewraps the object's ErrorCollectionException in a new one; objects of other
                // types pass without any check.
                throw new ErrorCollectionException(ex);
            }
        }
    }
}
