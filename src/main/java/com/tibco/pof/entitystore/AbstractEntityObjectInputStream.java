/*
 * Serves field reads from an entity already held in memory instead of from stored data, so string
 * reads are the only ones supported. One constructor wraps an entity whose fields are read by
 * reflection. The other supplies a single preset field name and value with no entity, in which
 * case only that field can be read and all entity-based methods throw
 * UnsupportedOperationException. getValue is routed to readString, so inherited methods that read
 * through getValue or readString use the same source.
 */
package com.tibco.pof.entitystore;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.Reflect;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * An EntityInputStream over an entity held in memory. Only string fields can be read, by reflection
 * on the entity; alternatively a single preset field name and value can be supplied.
 */
public class AbstractEntityObjectInputStream
    extends AbstractEntityInputStream
    implements EntityObjectInputStream
{
    /**
     * When set, the preset name is checked before any reflection. A matching field name returns
     * presetFieldValue even if it is null.
     */
    transient private String presetFieldName = null;
    transient private String presetFieldValue = null;
    /**
     * Null in preset mode, which makes every entity-based method throw.
     */
    transient private Entity entity = null;

    public AbstractEntityObjectInputStream(Entity entity, EntityStore entityStore, EntityDomain entityDomain)
    {
        super(entityStore, entityDomain);
        this.entity = entity;
    }

    public AbstractEntityObjectInputStream(String presetFieldName, String presetFieldValue, EntityStore entityStore, EntityDomain entityDomain)
    {
        super(entityStore, entityDomain);
        this.presetFieldName = presetFieldName;
        this.presetFieldValue = presetFieldValue;
    }

    public Entity getEntity() throws IOException
    {
        if (entity == null)
        {
            throw new UnsupportedOperationException("Operation on AbstractEntityObjectInputStream is not supported.");
        }
        ((InternalEntity)entity).setIsNew(false);
        return entity;
    }

    protected String getValue(String fieldName) throws IOException
    {
        // Routed through readString, so the inherited readers that use getValue see the preset
        // value or the entity's string fields.
        return readString(fieldName);
    }

    public String getEntityClassName() throws IOException
    {
        if (entity == null)
        {
            throw new UnsupportedOperationException("Operation on AbstractEntityObjectInputStream is not supported.");
        }
        return entity.getClass().getName();
    }

    public String getEntityTypeClassName() throws IOException
    {
        if (entity == null)
        {
            throw new UnsupportedOperationException("Operation on AbstractEntityObjectInputStream is not supported.");
        }
        return entity.getEntityType().getName();
    }

    public byte readByte(String fieldName) throws IOException
    {
        throw new UnsupportedOperationException("Operation on AbstractEntityObjectInputStream is not supported.");
    }

    public byte[] readBytes(String fieldName) throws IOException
    {
        throw new UnsupportedOperationException("Operation on AbstractEntityObjectInputStream is not supported.");
    }

    public boolean readBoolean(String fieldName) throws IOException
    {
        throw new UnsupportedOperationException("Operation on AbstractEntityObjectInputStream is not supported.");
    }

    public char readChar(String fieldName) throws IOException
    {
        throw new UnsupportedOperationException("Operation on AbstractEntityObjectInputStream is not supported.");
    }

    public double readDouble(String fieldName) throws IOException
    {
        throw new UnsupportedOperationException("Operation on AbstractEntityObjectInputStream is not supported.");
    }

    public float readFloat(String fieldName) throws IOException
    {
        throw new UnsupportedOperationException("Operation on AbstractEntityObjectInputStream is not supported.");
    }

    public int readInt(String fieldName) throws IOException
    {
        throw new UnsupportedOperationException("Operation on AbstractEntityObjectInputStream is not supported.");
    }

    public long readLong(String fieldName) throws IOException
    {
        throw new UnsupportedOperationException("Operation on AbstractEntityObjectInputStream is not supported.");
    }

    public Date readDate(String fieldName) throws IOException
    {
        throw new UnsupportedOperationException("Operation on AbstractEntityObjectInputStream is not supported.");
    }

    public String readString(String fieldName) throws IOException
    {
        if (presetFieldName != null && fieldName.equals(presetFieldName))
        {
            return presetFieldValue;
        }

        if (entity == null)
        {
            throw new UnsupportedOperationException("Operation on AbstractEntityObjectInputStream is not supported.");
        }
        else
        {
            try
            {
                // Linear search by name over Reflect.getFields, where the first match wins.
                // Private fields are made accessible before reading.
                List<Field> fields = Reflect.getFields(entity.getClass());
                for (int i = 0; i < fields.size(); i++)
                {
                    Field field = fields.get(i);
                    if (field.getName().equals(fieldName))
                    {
                        if (!field.isAccessible())
                        {
                            field.setAccessible(true);
                        }
                        // A matching field that does not hold a String causes a
                        // ClassCastException, which is caught below and reported as IOException.
                        return (String) field.get(entity);
                    }
                }
                // throws if the entity has no such public field
                entity.getClass().getField(fieldName);
                // Reached only when getField found a public field of that name that
                // Reflect.getFields did not list, in which case null is returned.
                return null;
            }
            catch (Exception e)
            {
                ((InternalEntity)entity).getLogger().debug("errorRole", "EntityInputStream", Logger.getExceptionStackTrace(e), null);
                // Every failure, whether a missing field, a wrong type or denied access, is logged
                // and turned into an IOException carrying only the message text.
                throw new IOException(e.toString());
            }
        }
    }

    public ArrayList readArrayList(String fieldName) throws IOException
    {
        throw new UnsupportedOperationException("Operation on AbstractEntityObjectInputStream is not supported.");
    }

    public HashMap readHashMap(String fieldName) throws IOException
    {
        throw new UnsupportedOperationException("Operation on AbstractEntityObjectInputStream is not supported.");
    }

    public Object readObject(String fieldName) throws IOException
    {
        throw new UnsupportedOperationException("Operation on AbstractEntityObjectInputStream is not supported.");
    }
}
