/*
 * Serves entity field values straight from a live object's Java fields by reflection, instead of
 * from serialized data. Each read looks up the field by name in the list from Reflect.getFields,
 * takes the first match and reads it from the wrapped entity. A name with no matching field raises
 * an IOException naming the field and the class, and so does an access failure.
 */
package com.tibco.pof.entitystore;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.util.Reflect;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads the field values of an entity through reflection.
 */
public class ReflectionEntityInputStream extends AbstractEntityInputStream {
    /**
     * The entity that every read goes to; it is fixed at construction.
     */
    private Entity mEntity;
    public ReflectionEntityInputStream(Entity e, EntityStore store, EntityDomain domain) 
            throws IOException {
        super(store, domain);
        mEntity = e;
    }
    public String getEntityClassName() throws IOException {
        // Gives the runtime Java class, while getEntityTypeClassName gives the name from the
        // entity's type object.
        return mEntity.getClass().getName();
    }
    
    public String getEntityTypeClassName() throws IOException {
        return mEntity.getEntityType().getName();
    }

    /**
     * Turns any non-null value into its toString form through string concatenation; for example,
     * an Integer 42 becomes "42". Null stays null.
     */
    protected String getValue(String field) throws IOException {
        Object value = getValueHelper(field);
        if(value == null) return null;
        else return value + "";
    }
    /**
     * Returns null for a field that exists but holds null; only an absent field throws, so the two
     * cases stay distinct.
     */
    protected Object getValueHelper(String field) throws IOException {
        try {
            List fields = Reflect.getFields(mEntity.getClass());
            for(Iterator i = fields.iterator(); i.hasNext();) {
                Field f = (Field)i.next();                
                if(f.getName().equals(field)) {
                    Object value = f.get(mEntity); 
                    return value;
                }
            }
        } catch (IllegalAccessException e) {
        	throw new IOException(e.toString());
        }
        throw new IOException(field + " in " + mEntity.getClass().getName());     
    }

    /**
     * Returns a new listclass instance holding the same elements, so the entity's own list is not
     * handed out. A field declared as an interface takes the class of the list the new entity
     * holds there (the second argument), or ArrayList. Any failure becomes an IOException.
     */
    public List readList(String list,List ignored, Class listclass) throws IOException {
        List value = (List)getValueHelper(list);
        if(value == null) return null;
        try {
            // Example: a field declared as List, with a LinkedList in ignored, yields a new
            // LinkedList; with ignored null it yields an ArrayList. The copy is shallow, so the
            // elements are shared.
            List l = (List)(listclass.isInterface() ? (ignored != null ? ignored.getClass() : ArrayList.class) : listclass).newInstance();
            l.addAll(value);
            return l;
        } catch(Exception e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Same as readList for maps: the entries are copied into a new mapclass instance, or HashMap
     * for an interface.
     */
    public Map readMap(String map,Map ignored, Class mapclass) throws IOException {
        Map value = (Map)getValueHelper(map);
        if(value == null) return null; 
        try {
            Map m = (Map)(mapclass.isInterface() ? (ignored != null ? ignored.getClass() : HashMap.class) : mapclass).newInstance();
            m.putAll(value);
            return m;
        } catch(Exception e) {
            throw new IOException(e.toString());
        }
    }
    
    /**
     * The value is cast to byte[] without a check, so a field of another type throws
     * ClassCastException rather than IOException. The array itself is returned, not a copy.
     */
    public byte[] readBytes(String field) throws IOException {
        try {
            List fields = Reflect.getFields(mEntity.getClass());
            for(Iterator i = fields.iterator(); i.hasNext();) {
                Field f = (Field)i.next();                
                if(f.getName().equals(field)) return (byte[])f.get(mEntity); 
            }
        } catch (IllegalAccessException e) {
        	throw new IOException(e.toString());
        }
        throw new IOException(field + " in " + mEntity.getClass().getName());      
    }
    
    /**
     * Unlike readList and readMap, this returns the field's own object, so changes to it affect
     * the entity.
     */
    public Object readObject(String field) throws IOException {
        try {
            List fields = Reflect.getFields(mEntity.getClass());
            for(Iterator i = fields.iterator(); i.hasNext();) {
                Field f = (Field)i.next();
                if(f.getName().equals(field)) {
                    return f.get(mEntity);
                }
            }
        } catch (IllegalAccessException e) {
        	throw new IOException(e.toString());
        }
        throw new IOException(field + " in " + mEntity.getClass().getName());     
    }
    
}
