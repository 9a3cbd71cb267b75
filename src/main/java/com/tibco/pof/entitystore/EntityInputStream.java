/*
 * Read side of entity persistence: an implementation sits on one stored entity and returns its
 * class names, relative URI and field values looked up by field name. Its typed readers match the
 * write methods of EntityOutputStream. getEntity returns the entity, optionally for a named
 * partition, and getEntityStore gives the store being read.
 */
package com.tibco.pof.entitystore;

import com.tibco.infra.repository.Assoc;
import com.tibco.pof.entity.Entity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface EntityInputStream
{
    public static final String LOG_CATEGORY = "EntityInputStream";

	EntityStore getEntityStore();

    String getRelativeURI() throws IOException, ClassNotFoundException;

    Entity getEntity() throws IOException, ClassNotFoundException;
	Entity getEntity(String partition) throws IOException, ClassNotFoundException;

    String getEntityClassName() throws IOException;

    String getEntityTypeClassName() throws IOException;

    byte readByte(String fieldName) throws IOException;
    byte[] readBytes(String fieldName) throws IOException;
    boolean readBoolean(String fieldName) throws IOException;
    char readChar(String fieldName) throws IOException;
    double readDouble(String fieldName) throws IOException;
    float readFloat(String fieldName) throws IOException;
    int readInt(String fieldName) throws IOException;
    long readLong(String fieldName) throws IOException;

    Date readDate(String fieldName) throws IOException;
    String readString(String fieldName) throws IOException;
    Assoc readAssoc(String fieldName) throws IOException;

    @SuppressWarnings("unchecked")
	List readList(String fieldName, List list, Class componentType) throws IOException;
    @SuppressWarnings("unchecked")
	ArrayList readArrayList(String fieldName) throws IOException;
    @SuppressWarnings("unchecked")
	Map readMap(String fieldName, Map map, Class componentType) throws IOException;
    @SuppressWarnings("unchecked")
	HashMap readHashMap(String fieldName) throws IOException;
    Object readObject(String fieldName) throws IOException;
    
	/**
	 * Releasing the stream goes through destroy; the interface has no close.
	 */
	void destroy();
}
