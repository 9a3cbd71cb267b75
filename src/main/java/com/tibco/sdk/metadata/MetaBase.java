package com.tibco.sdk.metadata;

import com.tibco.sdk.internal.EmptyEnumeration;
import com.tibco.sdk.internal.NamedRegistry;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Common functionality that is intended to be inherited by each
 * definitional class in this package.
 *
 */
public class MetaBase implements MMetaDescription {
	/**
	 * Null until the first putProperty, so readers must handle the missing table.
	 */
	Hashtable properties;
	/**
	 * Transient, so it is not stored by Java serialization and must be set again after restoring.
	 */
	transient NamedRegistry context; // transient: don't store.

	/**
	 * Default constructor to allow context to be set later.
	 */
	protected MetaBase() {
		this(null);
	}

	/**
	 * Constructor with context set a construction time.
	 */
	protected MetaBase(NamedRegistry context) {
		this.context = context;
	}

	/**
	 * Return the number of user-defined properties or 0 if no properties
	 * apply to this type.
	 */
	public int getPropertyCount() {
		return properties == null ? 0 : properties.size();
	}

	/**
	 * Return the value of a user-defined property by its key name or
	 * null, if the property does not apply to this type.
	 *
	 * @param the key name of the property to return.
	 * @return the value of the property for this type (which may be null).
	 */
	public String getProperty(String key) {
		// Values are cast to String; putProperty only stores Strings.
		return properties == null ? null : (String) properties.get(key);
	}

	/**
	 * Return an enumeration of user-defined property values for use by
	 * this type. Every property is associated by convention with a
	 * corresponding key name. A user may obtain the value of a property
	 * by specifying its key name to the getProperty(key) method.
	 *
	 * @return a set of all user-defined property objects of any type.
	 */
	public Enumeration getProperties() {
		return properties == null ?
			EmptyEnumeration.getInstance() : properties.elements();
	}

	/**
	 * Return an enumeration of user-defined property names applied to
	 * this type. Every property is associated by convention with a
	 * corresponding key name. A user may obtain the value of
	 * a property by specifying its key name to the getProperty(key)
	 * method defined for a type.
	 *
	 * @return a set of all user-defined property names, which are usually Strings
	 */
	public Enumeration getPropertyNames() {
		return properties == null ?
			EmptyEnumeration.getInstance() : properties.keys();
	}

	/**
	 * Set the user-defined property specified by key name to be value.
	 * Return the previous value of the property, if it was previously
	 * set, or null, if it was not.
	 *
	 * @param key the key name of the property to be set.
	 * @param value the new value of the property to be set for this object.
	 * @return the previous value of this property if it was previously set.
	 */
	public String putProperty(String key, String value) {
		if (this.properties == null) {
			// Created on first write only.
			this.properties = new Hashtable(7); // lazy instantiation.
		}
		return (String) this.properties.put(key, value);
	}

	/**
	 * Return the context or highest level object in which this type has
	 * been defined.
	 *
	 * @return the context or highest level object in which this type has been defined.
	 */
	public NamedRegistry getContext() {
		return this.context;
	}

	/**
	 * Return true if the meta-description is internally consistent.
	 * This base implementation always returns true.
	 *
	 *@return is true if properly initialized or self-contained.
	 */
	public boolean isOK() {
		return true;
	}

	/**
	 * Return true if the meta-description is internally consistent.
	 * This base implementation always returns true.
	 *
	 *@return is true if properly initialized or self-contained.
	 */
	public boolean isOK(StringBuffer sb) {
		return true;
	}
}
