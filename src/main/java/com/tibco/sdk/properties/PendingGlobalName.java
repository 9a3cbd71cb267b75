/*
 * Bundles a GlobalName with a path and a value, all three set by its constructor.
 */
package com.tibco.sdk.properties;

import com.tibco.infra.base.GlobalName;

final class PendingGlobalName
{
    public GlobalName name;
    String path;
    Object value;
    
    PendingGlobalName(GlobalName name, String path, Object value)
    {
        this.name = name;
        this.path = path;
        this.value = value;
    }
}
