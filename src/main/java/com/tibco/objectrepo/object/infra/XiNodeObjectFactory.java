/*
 * Creates XiNodeObject instances and forwards resolve, delete and validate to them, ignoring other
 * object types. The schema provider sits in a static field, so every factory shares it, and each
 * new object receives whatever provider was set most recently by any factory.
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
 * Object factory for XiNodeObject 
 * @see com.tibco.objectrepo.object.infra.XiNodeObject
 *
 */
public class XiNodeObjectFactory extends GenericObjectFactory {

	/**
	 * Static: each constructor call or setSchemaModelProvider call replaces the value for all
	 * factories, including ones created earlier.
	 */
	static protected SchemaModelProvider m_schemaModelProvider = null;

	/**
	 * Constructor
	 * @param smp
	 */
	public XiNodeObjectFactory(SchemaModelProvider smp) {
		m_schemaModelProvider = smp;
	}	

	public Object newInstance(String location, InputStream dataSource, Iterator refs, Class type, SubstitutionVariableAccessor sva) throws ObjectReadException {
        // Reads the shared provider at creation time; dataSource and the other arguments are not
        // read here.
        return new XiNodeObject(location, m_schemaModelProvider, true);
	}

	public Object resolve(Object obj, String field) throws NotSupportedException {

		if (obj instanceof XiNodeObject) {
			try {				
				return ((XiNodeObject) obj).resolve(field);
			} catch (Exception os) {
				// Any lookup failure, such as unloaded data, is reported as null.
				return null;
			}
		}
		return null;
	}

	public void delete(Object obj, ObjectProvider objectProvider) {

		if (obj instanceof XiNodeObject) {
			try {
				((XiNodeObject) obj).delete();
			}
			catch (Exception os) {}
		}

	}

	public void validate(Object obj) throws ErrorCollectionException {

		if (obj instanceof XiNodeObject) {
			try {
				((XiNodeObject) obj).validate();
			}
			catch (Exception os) {
				// Validation errors are rewrapped in a new ErrorCollectionException and reach the
				// caller, unlike errors in resolve and delete.
				throw new ErrorCollectionException(os);
			}
		}
	}

	/**
	 * Changes the provider for every instance of this factory; objects created earlier keep the
	 * provider they were given.
	 */
	protected void setSchemaModelProvider(SchemaModelProvider smp) {
		m_schemaModelProvider = smp;
	}


}
