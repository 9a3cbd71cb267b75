/*
 * Rebuilds entities from stored data that is keyed by field name. Subclasses supply getValue,
 * which returns a field's text or null when the field is absent, and readBytes, which returns raw
 * bytes. The typed readers parse that text and turn null into the type's zero value, while the
 * list, map and object readers deserialize readBytes output with Java serialization. getEntity
 * loads the entity class through the store's class loader and fills it through readEntity, either
 * by the entity's own readEntity or by a reflective walk over its fields. It then binds the entity
 * to this stream's domain as an existing entity and always calls destroy afterwards.
 */
package com.tibco.pof.entitystore;

import com.tibco.infra.repository.Assoc;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.KeyByName;
import com.tibco.pof.entity.MonitorProvider;
import com.tibco.pof.entity.ReflectionSerializable;
import com.tibco.pof.entity.StringSerializable;
import com.tibco.pof.entity.impl.AbstractEntityDomain;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.Reflect;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractEntityInputStream
    implements EntityInputStream
{

    /**
     * Supplies the class loader used to instantiate entities, the logger used for error and debug
     * output, and the monitor registration in getEntity.
     */
    protected transient EntityStore mEntityStore = null;
    /**
     * Cast in the constructor, so a domain that is not an AbstractEntityDomain fails with
     * ClassCastException when the stream is created rather than on first read.
     */
    protected transient AbstractEntityDomain mEntityDomain = null;

    protected AbstractEntityInputStream(EntityStore entityStore, EntityDomain entityDomain)
    {
        mEntityStore = entityStore;
        mEntityDomain = (AbstractEntityDomain)entityDomain;
    }


    public String getRelativeURI()
        throws IOException, ClassNotFoundException
    {
        // The entity type is resolved by class name through the domain's class loader. KeyByName
        // types are addressed by their mName value and all others by mID, each under the
        // mEntityStoreParent value.
        Class entityType = UriFactory.getEntityTypeByClassName(mEntityDomain.getClassLoader(), getEntityTypeClassName());
        String uri;
        if (KeyByName.class.isAssignableFrom(entityType))
        {
            uri = UriFactory.getRelativeURI(mEntityDomain,
                                            readString("mEntityStoreParent"),
                                            entityType,
                                            readString("mName"));
        }
        else
        {
            uri = UriFactory.getRelativeURI(mEntityDomain,
                                            readString("mEntityStoreParent"),
                                            entityType,
                                            readString("mID"));
        }
        return uri;
    }

    /**
     * Returns the raw text of a field, or null when the field is not present. Every typed reader
     * below treats null as "use the default", and readEntity calls this again to tell a stored
     * zero from a missing value.
     */
    protected abstract String getValue(String fieldName)
        throws IOException;

    public byte readByte(String fieldName) throws IOException
    {
        String value = getValue(fieldName);
        if (value == null)
        {
            return 0;
        }
        else
        {
            // Parsed as a decimal byte: "12" gives 12, but "300" or "abc" throws
            // NumberFormatException, which is unchecked and not wrapped in IOException.
            return new Byte(value).byteValue();
        }
    }


    public boolean readBoolean(String fieldName) throws IOException
    {
        String value = getValue(fieldName);
        if (value == null)
        {
            return false;
        }
        else
        {
            // Only "true", in any letter case, yields true. Any other non-null text, such as "yes"
            // or "1", yields false.
            return new Boolean(value).booleanValue();
        }
    }


    public char readChar(String fieldName) throws IOException
    {
        String value = getValue(fieldName);
        // An empty string is treated like a missing one and gives char 0. Otherwise only the first
        // character is kept, so "abc" reads as 'a'.
        if (value == null || value.length() == 0)
        {
            //@todo is char 0 bad?
            return (char)0;
        }
        else
        {
            return value.charAt(0);
        }
    }


    public double readDouble(String fieldName) throws IOException
    {
        String value = getValue(fieldName);
        if (value == null)
        {
            return 0.0;
        }
        else
        {
            // Parsed with Double's string parsing, so text that is not a number throws
            // NumberFormatException instead of falling back to 0.0.
            return new Double(value).doubleValue();
        }
    }


    public float readFloat(String fieldName) throws IOException
    {
        String value = getValue(fieldName);
        if (value == null)
        {
            return 0.0f;
        }
        else
        {
            return new Float(value).floatValue();
        }
    }


    public int readInt(String fieldName) throws IOException
    {
        String value = getValue(fieldName);
        if (value == null)
        {
            return 0;
        }
        else
        {
            // Parsed as a decimal int: "42" gives 42, and text outside the int range throws
            // NumberFormatException.
            return new Integer(value).intValue();
        }
    }


    public long readLong(String fieldName) throws IOException
    {
        String value = getValue(fieldName);
        if (value == null)
        {
            return 0;
        }
        else
        {
            // Same parsing rules as readInt, with the long range.
            return new Long(value).longValue();
        }
    }


    public Date readDate(String fieldName) throws IOException
    {
        String value = getValue(fieldName);
        // Unlike the numeric readers, a missing date gives null rather than a zero value.
        if (value == null)
        {
            return null;
        }
        else
        {
            Date d = new Date();
            // The stored text is epoch milliseconds: "0" gives 1970-01-01T00:00:00 UTC, and "1000"
            // gives one second later.
            d.setTime(new Long(value).longValue());
            return d;
        }
    }


    public String readString(String fieldName) throws IOException
    {
        // No conversion is done, so a missing field stays null.
        return getValue(fieldName);
    }

    public StringSerializable readShortString(String fieldName,
                                              StringSerializable obj,
                                              Class objClass)
        throws IOException
    {
        // When the field is missing, null is returned even if obj was given, so the caller's
        // instance is discarded.
        String str = readString(fieldName);
        if (str == null)
        {
            return null;
        }
        else
        {
            // A caller-supplied instance is filled in place. Only when none is given is a new one
            // built through objClass's no-argument constructor, and a failure there is logged and
            // rethrown as WrapperIOException.
            if (obj == null)
            {
                try
                {
                    obj = (StringSerializable)objClass.newInstance();
                }
                catch (Exception e)
                {
                    mEntityStore.getLogger().debug("errorRole",
                                                   "EntityInputStream",
                                                   Logger.getExceptionStackTrace(e),
                                                   null);
                    throw new WrapperIOException(e);
                }
            }
            obj.readString(str);
            return obj;
        }
    }


    public Assoc readAssoc(String fieldName) throws IOException
    {
        // The stored object must deserialize to an Assoc, otherwise a ClassCastException escapes.
        return (Assoc)readObject(fieldName);
    }


    public ArrayList readArrayList(String fieldName) throws IOException
    {
        // A fresh list is always passed, so the objClass fallback in readList is never used from
        // here.
        return (ArrayList) readList(fieldName,
                                    new ArrayList(),
                                    ArrayList.class);
    }


    public List readList(String fieldName, List obj, Class objClass)
        throws IOException
    {
        // The stored value must deserialize to an ArrayList. A missing field returns null and
        // leaves obj untouched.
        ArrayList out = (ArrayList)readObject(fieldName);
        if (out == null)
        {
            return null;
        }
        else
        {
            if (obj == null)
            {
                try
                {
                    obj = (List)objClass.newInstance();
                }
                catch (Exception e)
                {
                    mEntityStore.getLogger().debug("errorRole",
                                                   "EntityInputStream",
                                                   Logger.getExceptionStackTrace(e),
                                                   null);
                    throw new WrapperIOException(e);
                }
            }
            // Stored elements are appended to whatever obj already holds: an obj of [a] with
            // stored [b, c] becomes [a, b, c].
            obj.addAll(out);
            return obj;
        }
    }


    public HashMap readHashMap(String fieldName) throws IOException
    {
        // A fresh map is always passed, so the objClass fallback in readMap is never used from
        // here.
        return (HashMap)readMap(fieldName,
                                new HashMap(),
                                HashMap.class);
    }


    public Map readMap(String fieldName,
                       Map obj,
                       Class objClass)
        throws IOException
    {
        // The stored value must deserialize to a HashMap. A missing field returns null.
        HashMap out = (HashMap)readObject(fieldName);
        if (out == null)
        {
            return null;
        }
        else
        {
            if (obj == null)
            {
                try
                {
                    obj = (Map)objClass.newInstance();
                }
                catch (Exception e)
                {
                    mEntityStore.getLogger().debug("errorRole",
                                                   "EntityInputStream",
                                                   Logger.getExceptionStackTrace(e),
                                                   null);
                    throw new WrapperIOException(e);
                }
            }
            // Stored entries are merged into obj, and on equal keys the stored value replaces the
            // existing one.
            obj.putAll(out);
            return obj;
        }
    }


    public Object readObject(String fieldName) throws IOException
    {
        try
        {
            // A null from readBytes means the field is absent and gives null without
            // deserializing.
            byte[] bytes = readBytes(fieldName);
            if (bytes == null)
            {
                return null;
            }
            ByteArrayInputStream baos = new ByteArrayInputStream(bytes);
            ObjectInputStream oos = new ObjectInputStream(baos);
            Object out = oos.readObject();
            oos.close();
            baos.close();
            return out;
        }
        catch (ClassNotFoundException e)
        {
            mEntityStore.getLogger().debug("errorRole",
                                           "EntityInputStream",
                                           Logger.getExceptionStackTrace(e),
                                           null);
            // Wrapped so that callers see only IOException. An unknown class in the stream is
            // logged first.
            throw new WrapperIOException(e);
        }
    }

    public EntityStore getEntityStore()
    {
        return mEntityStore;
    }

    public Entity getEntity() throws IOException, ClassNotFoundException
    {
        // The concrete class comes from the subclass's getEntityClassName, which can differ from
        // the entity type used in getRelativeURI.
        return getEntity(getEntityClassName());
    }

    public Entity getEntity(String className)
        throws IOException, ClassNotFoundException
    {
        try
        {
            try
            {
                // The entity needs a public no-argument constructor. Reflection failures become
                // WrapperIOException.
                Entity entity = (Entity)mEntityStore.getClassLoader().loadClass(className).newInstance();
                readEntity(entity);
                // Both branches end in the same state: the entity is marked not new and bound to
                // this stream's domain, which replaces any domain that readEntity may have set.
                if (entity.getDomain() == null)
                {
                    ((InternalEntity)entity).setDomain(mEntityDomain);
                    ((InternalEntity)entity).setIsNew(false);

                }
                else
                {
                    ((InternalEntity)entity).setIsNew(false);
                    ((InternalEntity)entity).setDomain(mEntityDomain);
                }
                if (entity instanceof MonitorProvider)
                {
                   // Entities that provide monitors are registered with the store under their URI
                   // as soon as they are loaded.
                   getEntityStore().setMonitor(entity.getURI());
                }
                // Checked first so the message string is only built when debug output is active.
                if(mEntityStore.getLogger().isRoleActive("debugRole"))
                {
                    mEntityStore.getLogger().debug("debugRole",
                                                   mEntityStore.getLogCategory(),
                                                   "Retrieved entity with uri " + entity.getURI() + " for " + mEntityDomain,
                                                   null);
                }
                return entity;
            }
            catch (IllegalAccessException e)
            {
                throw new WrapperIOException(e);
            }
            catch (InstantiationException e)
            {
                throw new WrapperIOException(e);
            }
            catch (NoClassDefFoundError e)
            {
                // always wrap this one in CNFE
                throw new ClassNotFoundException(getEntityTypeClassName(), e);
            }
        }
        finally
        {
            // Runs whether reading succeeded or failed.
            destroy();
        }
    }


    protected void readEntity(Entity bean)
        throws IOException
    {
        // Entities that serialize themselves receive this stream and read their own fields. The
        // reflective walk below is used only for the others.
        if (bean instanceof ReflectionSerializable)
        {
            ((ReflectionSerializable)bean).readEntity(this);
        }
        else
        {
            // Scratch holders reused across fields. Only the value read for the current field is
            // ever stored.
            byte bValue=0;
            boolean zValue=false;
            char cValue=0;
            double dValue=0;
            float fValue=0;
            int iValue=0;
            long jValue=0;
            Object oValue=null;
            String sValue=null;
            List<Field> fields = Reflect.getFields(bean.getClass());
            for (Field field : fields)
            {
                String fName = field.getName();
                Class fType = field.getType();
                try
                {
                    // The order of the checks matters. String, Date, byte[], List and Map fields
                    // are all Serializable, so they must be matched before the generic
                    // Serializable case or they would be read as serialized objects.
                    if (fType == Byte.class || fType == Byte.TYPE)
                    {
                        bValue = readByte(fName);
                        // For a wrapper type, getValue is called a second time to tell a missing
                        // value from a stored zero. A missing Integer field becomes null, while an
                        // int field becomes 0.
                        field.set(bean, fType.isPrimitive() || getValue(fName) != null ? bValue : null);
                    }
                    else if (fType == Boolean.class || fType == Boolean.TYPE)
                    {
                        zValue = readBoolean(fName);
                        field.set(bean, fType.isPrimitive() || getValue(fName) != null ? zValue : null);
                    }
                    else if (fType == Character.class || fType == Character.TYPE)
                    {
                        cValue = readChar(fName);
                        field.set(bean, fType.isPrimitive() || getValue(fName) != null ? cValue : null);
                    }
                    else if (fType == Double.class || fType == Double.TYPE)
                    {
                        dValue = readDouble(fName);
                        field.set(bean, fType.isPrimitive() || getValue(fName) != null ? dValue : null);
                    }
                    else if (fType == Float.class || fType == Float.TYPE)
                    {
                        fValue = readFloat(fName);
                        field.set(bean, fType.isPrimitive() || getValue(fName) != null ? fValue : null);
                    }
                    else if (fType == Integer.class || fType == Integer.TYPE)
                    {
                        iValue = readInt(fName);
                        field.set(bean, fType.isPrimitive() || getValue(fName) != null ? iValue : null);
                    }
                    else if (fType == Long.class || fType == Long.TYPE)
                    {
                        jValue = readLong(fName);
                        field.set(bean, fType.isPrimitive() || getValue(fName) != null ? jValue : null);
                    }
                    else if( fType == Date.class )
                    {
                        oValue = readDate(fName);
                        field.set(bean, oValue);
                    }
                    else if( fType == String.class )
                    {
                        sValue = readString(fName);
                        field.set(bean, sValue);
                    }
                    else if( StringSerializable.class.isAssignableFrom(fType) )
                    {
                        // The field's current value is passed so that an existing
                        // StringSerializable instance is reused. The declared type is only used
                        // when the field is null.
                        oValue = readShortString(fName, (StringSerializable)field.get(bean), fType);
                        field.set(bean, oValue);
                    }
                    else if (fType.isArray() &&
                             fType.getComponentType().isPrimitive() &&
                             (fType.getComponentType() == Byte.TYPE))
                    {
                        // Byte arrays are read raw from readBytes, with no deserialization.
                        oValue = readBytes(fName);
                        field.set(bean, oValue);
                    }
                    else if (List.class.isAssignableFrom(fType))
                    {
                        // The current list is reused when present. When the field is null, the
                        // declared type is instantiated, so an interface type such as List fails
                        // with WrapperIOException.
                        oValue = readList(fName, (List)field.get(bean), fType);
                        field.set(bean, oValue);
                    }
                    else if (Map.class.isAssignableFrom(fType))
                    {
                        // Same rules as for List fields: the existing map is reused, otherwise the
                        // declared type must be a concrete class.
                        oValue = readMap(fName, (Map)field.get(bean), fType);
                        field.set(bean, oValue);
                    }
                    else if (Serializable.class.isAssignableFrom(fType))
                    {
                        oValue = readObject(fName);
                        field.set(bean, oValue);
                    }
                    else
                    {
                        // Any field of an unsupported type aborts the whole entity read, not just
                        // that field.
                        throw new IOException("Cannot instantiate class " + fType.getName());
                    }
                }
                catch (IllegalAccessException e)
                {
                    ((InternalEntity)bean).getLogger().debug("errorRole", "EntityInputStream", "Error reading field " + fName + " of type " + fType.getName(), null);
                    ((InternalEntity)bean).getLogger().debug("errorRole", "EntityInputStream", Logger.getExceptionStackTrace(e), null);
                    // The field name and type are logged before wrapping, since the wrapped
                    // exception does not carry them.
                    throw new WrapperIOException(e);
                }
                catch (IOException e)
                {
                    ((InternalEntity)bean).getLogger().debug("errorRole", "EntityInputStream", "Error reading field " + fName + " of type " + fType.getName(), null);
                    ((InternalEntity)bean).getLogger().debug("errorRole", "EntityInputStream", Logger.getExceptionStackTrace(e), null);
                    // Rethrown unchanged after logging which field failed.
                    throw e;
                }
            }
        }
    }

    protected void finalize() throws Throwable
    {
        // destroy can therefore run twice, once in getEntity's finally block and again here, so
        // overrides must tolerate repeated calls.
        destroy();
        super.finalize();
    }

    /**
     * A no-op hook. It is invoked after every getEntity and on finalization.
     */
    public void destroy()
    {
    }
}
