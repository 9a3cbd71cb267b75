/*
 * Describes one revision of an entity: number, description, user, modification time, entity and
 * content stream.
 */
package com.tibco.pof.entity;

import java.io.IOException;
import java.io.InputStream;

public interface Revision extends Entity {

    public int getRevisionNumber();
    public String getDescription();
    public String getUserName();
    public long getLastModified();
    public Entity getEntity();
    public InputStream getInputStream() throws IOException;
}
