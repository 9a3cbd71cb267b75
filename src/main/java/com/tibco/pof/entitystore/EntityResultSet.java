/*
 * Cursor over stored entities: advance with next, read the current one through
 * getEntityInputStream, then close.
 */
package com.tibco.pof.entitystore;

import java.io.IOException;

public interface EntityResultSet
{
    public static final String LOG_CATEGORY = "EntityResultSet";

    void close();
    
    boolean next();

    EntityInputStream getEntityInputStream() throws IOException;
}
