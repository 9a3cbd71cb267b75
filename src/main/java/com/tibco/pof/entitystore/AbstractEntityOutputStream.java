/*
 * Turns an entity's fields into named values. Primitives, their wrappers and strings become text
 * passed to the abstract put. Dates become epoch milliseconds. Lists, maps and other Serializable
 * values are Java-serialized to bytes and handed to writeBytes. writeEntity stamps mEntity's
 * last-modified time and then writes its fields. Entities that implement ReflectionSerializable
 * write themselves; every other entity has its reflected fields walked, with a writer chosen by
 * each field's declared type. mEntity must be set before writeEntity is called, and subclasses
 * decide how put stores each pair.
 */
package com.tibco.pof.entitystore;

import com.tibco.infra.repository.Assoc;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.ReflectionSerializable;
import com.tibco.pof.entity.StringSerializable;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.Reflect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A partial implementation of EntityOutputStream.
 * 
 */
public abstract class AbstractEntityOutputStream
	implements EntityOutputStream
{
    // ======================================================================
    // Public interface
    // ======================================================================

    // ------------------------------------------------------------
    // Portable methods
    // ------------------------------------------------------------

    @Override
    public void writeByte(String name, byte b) throws IOException {
	// Each primitive writer stores the value's toString text through put; for example,
	// writeByte(name, (byte) -5) puts "-5".
	put(name, (new Byte(b)).toString());
    }

    @Override
    public void writeBoolean(String name, boolean b) throws IOException {
	// Booleans are stored as "true" or "false".
	put(name, (new Boolean(b)).toString());
    }

    @Override
    public void writeChar(String name, char c) throws IOException {
	// A char is stored as a one-character string.
	put(name, (new Character(c)).toString());
    }

    @Override
    public void writeDouble(String name, double d) throws IOException {
	// Uses Double.toString, so 0.1 is stored as "0.1" and NaN as "NaN".
	put(name, (new Double(d)).toString());
    }

    @Override
    public void writeFloat(String name, float f) throws IOException {
	put(name, (new Float(f)).toString());
    }
    
    @Override
    public void writeInt(String name, int i) throws IOException {
	put(name, (new Integer(i)).toString());
    }
    
    @Override
    public void writeLong(String name, long l) throws IOException {
	put(name, (new Long(l)).toString());
    }

    @Override
    public void writeDate(String name, Date d)
            throws IOException
    {
        // A null date writes nothing at all, so no entry is put for name. A non-null date goes
        // through writeLong as epoch milliseconds; for example, new Date(0) is stored as "0".
        if (d != null)
        {
            writeLong(name, d.getTime());
        }
    }
    
    @Override
    public void writeString(String name, String s) throws IOException {
	// A null string is passed straight to put, so the subclass decides how null is stored.
	put(name, s);
    }

    public void writeShortString(String name, StringSerializable s)
            throws IOException
    {
	// A null value is forwarded as a null string; otherwise the object's own writeString text is
	// what gets stored.
	if (s == null) {
            writeString(name, null);
        } else {
            writeString(name, s.writeString());
        }
    }

    @Override
    public void writeAssoc(String name, Assoc assoc)
            throws IOException
    {
	// The association is stored as Java-serialized bytes through writeObject.
	writeObject(name, assoc);
    }

    @Override
    public void writeList(String name, List list) throws IOException {
	// A null list becomes writeObject(name, null) and so writeBytes(name, null). A list that is
	// not Serializable is copied into an ArrayList so ObjectOutputStream can write it. Its
	// elements must still be serializable, or writeObject throws.
	if (list == null) {
            writeObject(name, null);
        } else if (list instanceof Serializable) {
            writeObject(name, (Serializable) list);
        } else {
            writeObject(name, new ArrayList(list));
        }
    }

    @Override
    public void writeMap(String name, Map map) throws IOException {
	// Same rules as writeList: null passes through, and a Map that is not Serializable is copied
	// into a HashMap before serialization.
	if (map == null) {
            writeObject(name, null);
        } else if (map instanceof Serializable) {
            writeObject(name, (Serializable) map);
        } else {
            writeObject(name, new HashMap(map));
        }
    }

    public void writeObject(String name, Serializable obj) throws IOException {
	// bytes stays null for a null object, so writeBytes receives null rather than an empty array.
	byte[] bytes = null;
	if (obj != null) {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    ObjectOutputStream oos = new ObjectOutputStream(baos);
	    oos.writeObject(obj);
	    // ObjectOutputStream buffers block data, so it must be flushed before toByteArray, or the
	    // captured bytes could be incomplete.
	    oos.flush();
	    bytes = baos.toByteArray();
            oos.close();
            baos.close();
	}
	writeBytes(name, bytes);
    }

    // ========================================================================
    // Utility methods
    // ========================================================================

    /**
     * Serialize the fields of a entity
     */
    @Override
    public void writeEntity()
            throws IOException
    {
        ((InternalEntity) mEntity).setLastModified(System.currentTimeMillis());
        // The cast requires mEntity to be an InternalEntity. The timestamp is set before any field
        // is written.
        writeEntityFields();
    }
        
    protected void writeEntityFields()
            throws IOException
    {
        // A ReflectionSerializable entity writes its own fields. Class and type names are still
        // recorded first, and the return skips the reflection loop.
        if (mEntity instanceof ReflectionSerializable) {
            setEntityClassName(mEntity.getClass().getName());
            setEntityTypeClassName(mEntity.getEntityType().getName());
            ((ReflectionSerializable) mEntity).writeEntity(this);
            return;
        } 

        // Get names of serializable fields in bean
        List fields = Reflect.getFields(mEntity.getClass());
        Iterator iter = fields.iterator();

        // Class and type names are recorded before any field, as in the self-writing branch above.
        setEntityClassName(mEntity.getClass().getName());
        setEntityTypeClassName(mEntity.getEntityType().getName());

        // Note, some uses of Reflection below are outside the try block.
        // This is done deliberately, as these cases cannot throw exceptions.
        String name = null;
        // name and fClass are declared outside the loop so the catch blocks can report which field
        // failed.
        Class fClass = null;

        // For all fields
        while (iter.hasNext()) {
            // The first failing field is logged and its exception rethrown, so the remaining
            // fields are not written.
            try {
                final Field f = (Field) iter.next();

                name  = f.getName();
                fClass = f.getType();

                // Branch order matters. Exact type checks come first, then assignability checks,
                // so a declared type that is both a List and Serializable goes to writeList, not
                // writeObject.
                if (fClass == Byte.class || fClass == Byte.TYPE) {
                    this.writeByte(name, ((Byte) f.get(mEntity)).byteValue());
                }
                else if (fClass == Boolean.class || fClass == Boolean.TYPE) {
                    this.writeBoolean(name, ((Boolean) f.get(mEntity)).booleanValue());
                }
                else if (fClass == Character.class || fClass == Character.TYPE) {
                    this.writeChar(name, ((Character) f.get(mEntity)).charValue());
                }
                else if (fClass == Double.class || fClass == Double.TYPE) {
                    this.writeDouble(name, ((Double) f.get(mEntity)).doubleValue());
                }
                else if (fClass == Float.class || fClass == Float.TYPE) {
                    this.writeFloat(name, ((Float) f.get(mEntity)).floatValue());
                }
                else if (fClass == Integer.class || fClass == Integer.TYPE) {
                    this.writeInt(name, ((Integer) f.get(mEntity)).intValue());
                }
                else if (fClass == Long.class || fClass == Long.TYPE) {
                    this.writeLong(name, ((Long) f.get(mEntity)).longValue());
                }
                else if (fClass == Date.class) {
                    this.writeDate(name, (Date) f.get(mEntity));
                }
                else if (fClass == String.class) {
                    this.writeString(name, (String) f.get(mEntity));
                }
                else if (StringSerializable.class.isAssignableFrom(fClass)) {
                    this.writeShortString(name, (StringSerializable) f.get(mEntity));
                }
                else if (List.class.isAssignableFrom(fClass)) {
                    this.writeList(name, (List) f.get(mEntity));
                }
                else if (Map.class.isAssignableFrom(fClass)) {
                    this.writeMap(name, (Map) f.get(mEntity));
                }
                else if (f.get(mEntity) instanceof byte[]) {
                    this.writeBytes(name, (byte[]) f.get(mEntity));
                }
                else if (Serializable.class.isAssignableFrom(fClass)) {
                    final Serializable value = (Serializable) f.get(mEntity);
                    // An entity referenced from a field is rejected. IllegalArgumentException is
                    // not caught by the IOException handler, so it propagates without the debug
                    // logging.
                    if (value != null && value instanceof Entity) {
                        throw new IllegalArgumentException("Cannot serialize entity "
                                + ((InternalEntity) value).toStringInstance() + " as a field of entity "
                                + ((InternalEntity) mEntity).toStringInstance() + ". Add the entity to an EntityTransaction instead.");
                    }
                    this.writeObject(name, value);
                }
                else {
                    // A declared type that matches no branch raises an IOException, which the
                    // catch below logs and rethrows.
                    throw new IOException("Cannot serialize class " + fClass.getName());
                }
            }
            catch (IllegalAccessException iae) {
                ((InternalEntity) mEntity).getLogger().debug("errorRole", "EntityOutputStream", "Error writing field " + name + " of type " + fClass.getName(), null);
                ((InternalEntity) mEntity).getLogger().debug("errorRole", "EntityOutputStream", Logger.getExceptionStackTrace(iae), null);
                // Wrapping the IllegalAccessException keeps the method's only checked exception an
                // IOException.
                throw new WrapperIOException(iae);
            }
            catch (IOException ioe) {
                ((InternalEntity) mEntity).getLogger().debug("errorRole", "EntityOutputStream", "Error reading field " + name + " of type " + fClass.getName(), null);
                ((InternalEntity) mEntity).getLogger().debug("errorRole", "EntityOutputStream", Logger.getExceptionStackTrace(ioe), null);
                throw ioe;
            }
        }
    }

    // ========================================================================
    // Implementation-specific methods and members
    // ========================================================================

    protected transient Entity mEntity;

    /**
     * Every primitive, date and string writer ends here with a name and its text form.
     */
    protected  abstract void put(String name, String value) throws IOException;


}
