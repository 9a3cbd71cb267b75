/*
 * Gathers the values an entity writes through the output stream methods into a map keyed by name,
 * instead of a serialized form, and drops any name found in the exclusion list. Each write method
 * stores its value as given, so a later write under the same name replaces the earlier one. getMap
 * hands back the field itself, not a copy.
 */
package com.tibco.pof.entitystore;

import com.tibco.infra.repository.Assoc;
import com.tibco.pof.entity.Entity;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapEntityOutputStream extends AbstractEntityOutputStream {

    public static final String NULL_KEY = "__nullkey";

    /**
     * Filled by put and every write method; the first constructor argument is kept in the
     * inherited mEntity.
     */
    private Map entries = new HashMap();

    private String[] excludedNames;

    public MapEntityOutputStream(Entity entity, String[] excludedNames) {
        mEntity = entity;
        this.excludedNames = excludedNames;
    }

    public Map getMap() {
        return entries;
    }

    /**
     * Linear scan of the exclusion list compared with equals; a null list excludes nothing, and a
     * null name is never matched.
     */
    private boolean skip(String name) {

        if (this.excludedNames == null) {
            return false;
        }
        for ( int i = 0; i < excludedNames.length; i++) {
            if (excludedNames[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    protected void put(String name, String value) throws IOException {

        if (skip(name)) {
            return;
        }
        entries.put(name, value);
    }

    /************************************************************************************
     * Hash implementation
     ************************************************************************************/

    public void writeAssoc(String name, Assoc value) throws IOException {

        if (skip(name)) {
            return;
        }
        entries.put(name, value);
    }

    public void writeList(String name, List value) throws IOException {

        if (skip(name)) {
            return;
        }
        entries.put(name, value);
    }

    public void writeMap(String name, Map value) throws IOException {

        if (skip(name)) {
            return;
        }
        entries.put(name, value);
    }

    public void writeObject(String name, Serializable value) throws IOException {

        if (skip(name)) {
            return;
        }
        entries.put(name, value);
    }

    public void writeBytes(String name, byte[] value) throws IOException {

        if (skip(name)) {
            return;
        }
        entries.put(name, value);
    }

    /**
     * Class names are not recorded, so the map holds only the named values.
     */
    public void setEntityClassName(String name) throws IOException {

        // Not used in map implementation
    }

    public void setEntityTypeClassName(String name) throws IOException {

        // Not used in map implementation
    }
}
