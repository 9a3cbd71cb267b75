/*
 * Adds a second, separate namespace of secured properties beside the plain ones, each with its own
 * listing, lookup, existence test, set and remove calls.
 */
package com.tibco.external;

import java.util.Collection;

/**
 * A set of named string properties with, beside its plain properties, secured ones whose values
 * are kept obscured.
 */
public interface SecuredPropertySet extends PropertySet
{
    public Collection getSecuredPropertyNames();

    public String getSecuredProperty(String key);

    public boolean securedPropertyExists(String key);

    public void setSecuredProperty(String key, String value);

    public void removeSecuredProperty(String key);
}
