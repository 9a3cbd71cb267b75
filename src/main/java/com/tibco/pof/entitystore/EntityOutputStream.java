/*
 * Write side of entity persistence: one named field per call, with the entity's class and type
 * class names set separately. Here DomEntityOutputStream writes into a DOM element, and
 * EntityExporterImpl's filter forwards every call to such a stream after rewriting some URIs.
 */
package com.tibco.pof.entitystore;

import com.tibco.infra.repository.Assoc;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface EntityOutputStream
{
    public static final String LOG_CATEGORY = "EntityOutputStream";

    /**
     * The filter in EntityExporterImpl implements this by having its base class write the entity's
     * fields.
     */
    void writeEntity() throws IOException;

    void setEntityClassName(String className) throws IOException;
    void setEntityTypeClassName(String className) throws IOException;

    void writeByte(String fieldName, byte value) throws IOException;
    void writeBytes(String fieldName, byte[] bytes) throws IOException;
    void writeBoolean(String fieldName, boolean value) throws IOException;
    void writeChar(String fieldName, char value) throws IOException;
    void writeDouble(String fieldName, double value) throws IOException;
    void writeFloat(String fieldName, float value) throws IOException;
    void writeInt(String fieldName, int value) throws IOException;
    void writeLong(String fieldName, long value) throws IOException;

    void writeDate(String fieldName, Date value) throws IOException;
    void writeString(String fieldName, String value) throws IOException;
    void writeList(String fieldName, List list) throws IOException;
    void writeMap(String fieldName, Map map) throws IOException;
    void writeAssoc(String fieldName, Assoc assoc) throws IOException;
}
