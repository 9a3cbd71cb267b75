/*
 * Holds a directory level of the object tree, accepting only ObjAssoc children and naming each
 * unnamed child from its key before storing it. Every accepting put, append and insert overload
 * uses the same naming rule and then delegates to ObjAssoc. A key that does not start with "/" is
 * joined to this directory's own name, while an absolute key, or a directory with no name, gives
 * the key alone. Each overload taking a String, byte[] or GlobalName value throws a
 * RuntimeException, so a directory only ever holds nested assocs. Cloning keeps the directory
 * name, equality requires both sides to be DirAssoc, and listings are tagged "(Dir)".
 */
package com.tibco.objectrepo.tool;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocKey;

/**
 * Extends ObjAssoc class. DirAssoc class accepts only ObjAssoc as value. In any
 * other cases it throws RuntimeException.
 */
public class DirAssoc extends ObjAssoc {
    /*
     * Constructs an empty DirAssoc instance.
     */
    public DirAssoc() {
        super();
    }

    /**
     * Constructs a DirAssoc instance assigned by the passed assoc.
     * 
     * @param assoc
     *            an Assoc instance which the resulting DirAssoc instance is
     *            assigned.
     */
    public DirAssoc(Assoc assoc) {
        // The given assoc is handed to ObjAssoc, and clone relies on this constructor to wrap the
        // copied content in a new DirAssoc.
        super(assoc);
    }

    /**
     * Constructs a DirAssoc instance with a GlobalName instance which is set to
     * be the GlobalName of the resulting DirAssoc instance.
     * 
     * @param name
     *            a GlobalName instance passed as the GlobalName of the
     *            resulting DirAssoc instance.
     */
    public DirAssoc(GlobalName name) {
        super(name);
    }

    /**
     * Constructs a DirAssoc instance with the given GlobalName, assigned by
     * the passed assoc.
     * 
     * @param name
     *            a GlobalName instance passed as the GlobalName of the
     *            resulting DirAssoc instance.
     * @param assoc
     *            an Assoc instance which the resulting DirAssoc instance is
     *            assigned.
     */
    public DirAssoc(GlobalName name, Assoc assoc) {
        // Combines a name with existing content, so children added afterwards with relative keys
        // get this name as their prefix.
        super(name, assoc);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.objectrepo.tool.ObjAssoc#put(java.lang.String,
     *      java.lang.Object)
     */
    public void put(String key, Object value) {
        // An ObjAssoc value is accepted, and a DirAssoc is one, so directories can nest. A null
        // value fails the instanceof test and reaches the throw, where value.toString() raises a
        // NullPointerException.
        if (value instanceof ObjAssoc) {
            ObjAssoc objAssoc = (ObjAssoc) value;
            // Only unnamed children are named here. A child that already has a name keeps it, even
            // when it is stored under a key that differs from that name.
            if (objAssoc.mGName == null) {
                // Relative keys are joined to this directory's name by plain string concatenation,
                // with no separator added. If mGName prints as "/root/" and the key is "child",
                // the child becomes "/root/child". The key "/x", or a directory whose mGName is
                // null, gives just the key.
                if (!key.startsWith("/") && mGName != null)
                    objAssoc.mGName = new GlobalName(mGName + key);
                else
                    objAssoc.mGName = new GlobalName(key);
            }
            // The child is named before it is stored, so it already carries its name when the
            // superclass receives it.
            super.put(key, objAssoc);
        } else
            throw new RuntimeException("Not allowed to add object " + value.toString() + " to a DirAssoc instance");
    }

    /**
     * Throw always a Runtime exception!
     */
    public void put(String key, String value) {
        // Plain strings are refused because every entry of a directory must be an object assoc
        // that can carry a name.
        throw new RuntimeException("Not allowed to add string " + value + " to a DirAssoc instance");
    }

    /**
     * Throw always a Runtime exception!
     */
    public void put(String key, byte[] value) {
        throw new RuntimeException("Not allowed to add byte to a DirAssoc instance");
    }

    /**
     * Throw always a Runtime exception!
     */
    public void put(String key, GlobalName value) {
        // A null GlobalName makes value.toString() raise a NullPointerException before the
        // intended RuntimeException is built.
        throw new RuntimeException("Not allowed to add globalName " + value.toString() + " to a DirAssoc instance");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.objectrepo.tool.ObjAssoc#put(java.lang.String,
     *      com.tibco.infra.repository.Assoc)
     */
    public void put(String key, Assoc value) {
        // This overload follows the same rule as the Object overload, but it reads the child's
        // current name through getName() instead of the field.
        if (value instanceof ObjAssoc) {
            ObjAssoc objAssoc = (ObjAssoc) value;
            if (objAssoc.getName() == null) {
                if (!key.startsWith("/") && mGName != null)
                    objAssoc.mGName = new GlobalName(mGName + key);
                else
                    objAssoc.mGName = new GlobalName(key);
            }
            super.put(key, objAssoc);
        } else
            throw new RuntimeException("Not allowed to add a nested Assoc " + value.toString() + " to a DirAssoc instance");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.objectrepo.tool.ObjAssoc#put(com.tibco.infra.repository.AssocKey,
     *      java.lang.Object)
     */
    public void put(AssocKey key, Object value) {
        // The AssocKey overloads take the key's string form from toString() and use it both for
        // the absolute-key test and to build the name.
        if (value instanceof ObjAssoc) {
            ObjAssoc objAssoc = (ObjAssoc) value;
            if (objAssoc.getName() == null) {
                String keyString = key.toString();
                // For example, a key whose string form is "sub", under a directory whose name
                // prints as "/top/", gives the child the name "/top/sub".
                if (!keyString.startsWith("/") && mGName != null)
                    objAssoc.mGName = new GlobalName(mGName + keyString);
                else
                    objAssoc.mGName = new GlobalName(keyString);
            }
            super.put(key, objAssoc);
        } else
            throw new RuntimeException("Not allowed to add object " + value.toString() + " to a DirAssoc instance");
    }

    /**
     * Throw always a RuntimeException!
     */
    public void put(AssocKey key, String value) {
        throw new RuntimeException("Not allowed to add string " + value + " to a DirAssoc instance");
    }

    /**
     * Throw always a RuntimeException!
     */
    public void put(AssocKey key, byte[] value) {
        throw new RuntimeException("Not allowed to add byte to a DirAssoc instance");
    }

    /**
     * Throw always a RuntimeException!
     */
    public void put(AssocKey key, GlobalName value) {
        throw new RuntimeException("Not allowed to add globalName " + value.toString() + " to a DirAssoc instance");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.objectrepo.tool.ObjAssoc#put(com.tibco.infra.repository.AssocKey,
     *      com.tibco.infra.repository.Assoc)
     */
    public void put(AssocKey key, Assoc value) {
        // This overload names the child like the String-keyed Assoc overload, only working from
        // the key's string form.
        if (value instanceof ObjAssoc) {
            ObjAssoc objAssoc = (ObjAssoc) value;
            if (objAssoc.getName() == null) {
                String keyString = key.toString();
                if (!keyString.startsWith("/") && mGName != null)
                    objAssoc.mGName = new GlobalName(mGName + keyString);
                else
                    objAssoc.mGName = new GlobalName(keyString);
            }
            super.put(key, objAssoc);
        } else
            throw new RuntimeException("Not allowed to add a nested assoc " + value.toString() + " to a DirAssoc instance");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.objectrepo.tool.ObjAssoc#append(java.lang.String,
     *      java.lang.Object)
     */
    public void append(String key, Object value) {
        // Append uses the same naming rule as put before handing the child to ObjAssoc.append.
        if (value instanceof ObjAssoc) {
            ObjAssoc objAssoc = (ObjAssoc) value;
            if (objAssoc.getName() == null) {
                if (!key.startsWith("/") && mGName != null)
                    objAssoc.mGName = new GlobalName(mGName + key);
                else
                    objAssoc.mGName = new GlobalName(key);
            }
            super.append(key, objAssoc);
        } else
            throw new RuntimeException("Not allowed to append object " + value.toString() + " to a DirAssoc instance");
    }

    /**
     * Always throw a RuntimeException!
     */
    public void append(String key, String value) {
        // Append refuses the same non-assoc value types that put refuses.
        throw new RuntimeException("Not allowed to append string " + value + " to a DirAssoc instance");
    }

    /**
     * Always throw a RuntimeException!
     */
    public void append(String key, byte[] value) {
        throw new RuntimeException("Not allowed to append byte to a DirAssoc instance");
    }

    /**
     * Always throw a RuntimeException!
     */
    public void append(String key, GlobalName value) {
        throw new RuntimeException("Not allowed to append globalName " + value.toString() + " to a DirAssoc instance");
    }

    /**
     * @see com.tibco.objectrepo.tool.ObjAssoc#append(java.lang.String, com.tibco.infra.repository.Assoc)
     */
    public void append(String key, Assoc value) {
        if (value instanceof ObjAssoc) {
            ObjAssoc objAssoc = (ObjAssoc) value;
            if (objAssoc.getName() == null) {
                if (!key.startsWith("/") && mGName != null)
                    objAssoc.mGName = new GlobalName(mGName + key);
                else
                    objAssoc.mGName = new GlobalName(key);
            }
            // Passing value rather than objAssoc makes no difference, because both refer to the
            // same object that was just named.
            super.append(key, value);
        } else
            throw new RuntimeException("Not allowed to add a nested assoc " + value.toString() + " to a DirAssoc instance");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.objectrepo.tool.ObjAssoc#append(com.tibco.infra.repository.AssocKey,
     *      java.lang.Object)
     */
    public void append(AssocKey key, Object value) {
        if (value instanceof ObjAssoc) {
            ObjAssoc objAssoc = (ObjAssoc) value;
            if (objAssoc.getName() == null) {
                String keyString = key.toString();
                // The test is written as the negation of the one in put, but the outcome is the
                // same. An absolute key or an unnamed directory gives the key alone, and otherwise
                // the key is concatenated to the directory name.
                if (keyString.startsWith("/") || mGName == null)
                    objAssoc.mGName = new GlobalName(keyString);
                else
                    objAssoc.mGName = new GlobalName(mGName + keyString);
            }
            super.append(key, objAssoc);
        } else
            throw new RuntimeException("Not allowed to append object " + value.toString() + " to a DirAssoc instance");
    }

    /**
     * Always throw a RuntimeException!
     */
    public void append(AssocKey key, String value) {
        throw new RuntimeException("Not allowed to append string " + value + " to a DirAssoc instance");
    }

    /**
     * Always throw a RuntimeException!
     */
    public void append(AssocKey key, byte[] value) {
        throw new RuntimeException("Not allowed to append byte to a DirAssoc instance");
    }

    /**
     * Always throw a RuntimeException!
     */
    public void append(AssocKey key, GlobalName value) {
        throw new RuntimeException("Not allowed to append globalName " + value.toString() + " to a DirAssoc instance");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.objectrepo.tool.ObjAssoc#append(com.tibco.infra.repository.AssocKey,
     *      com.tibco.infra.repository.Assoc)
     */
    public void append(AssocKey key, Assoc value) {
        if (value instanceof ObjAssoc) {
            ObjAssoc objAssoc = (ObjAssoc) value;
            if (objAssoc.getName() == null) {
                String keyString = key.toString();
                // This uses the same inverted test as the other AssocKey append overload and gives
                // the same names as put.
                if (keyString.startsWith("/") || mGName == null)
                    objAssoc.mGName = new GlobalName(keyString);
                else
                    objAssoc.mGName = new GlobalName(mGName + keyString);
            }
            super.append(key, value);
        } else
            throw new RuntimeException("Not allowed to add a nested assoc " + value.toString() + " to a DirAssoc instance");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.objectrepo.tool.ObjAssoc#insert(java.lang.String,
     *      java.lang.Object, int)
     */
    public void insert(String key, Object value, int index) {
        // Insert names the child the same way, then passes index unchanged to ObjAssoc.insert. Any
        // range check on the index therefore happens in the superclass.
        if (value instanceof ObjAssoc) {
            ObjAssoc objAssoc = (ObjAssoc) value;
            if (objAssoc.getName() == null) {
                if (!key.startsWith("/") && mGName != null)
                    objAssoc.mGName = new GlobalName(mGName + key);
                else
                    objAssoc.mGName = new GlobalName(key);
            }
            super.insert(key, objAssoc, index);
        } else
            throw new RuntimeException("Not allowed to append object " + value.toString() + " to a DirAssoc instance");
    }

    /**
     * Always throw a RuntimeException!
     */
    public void insert(String key, String value, int index) {
        // Insert refuses string, byte and GlobalName values just as put and append do.
        throw new RuntimeException("Not allowed to insert string " + value + " to a DirAssoc instance");
    }

    /**
     * Always throw a RuntimeException!
     */
    public void insert(String key, byte[] value, int index) {
        throw new RuntimeException("Not allowed to insert byte to a DirAssoc instance");
    }

    /**
     * Always throw a RuntimeException!
     */
    public void insert(String key, GlobalName value, int index) {
        throw new RuntimeException("Not allowed to insert globalName " + value.toString() + " to a DirAssoc instance");
    }

    /**
     * @see com.tibco.objectrepo.tool.ObjAssoc#insert(java.lang.String, com.tibco.infra.repository.Assoc, int)
     */
    public void insert(String key, Assoc value, int index) {
        if (value instanceof ObjAssoc) {
            ObjAssoc objAssoc = (ObjAssoc) value;
            if (objAssoc.getName() == null) {
                if (!key.startsWith("/") && mGName != null)
                    objAssoc.mGName = new GlobalName(mGName + key);
                else
                    objAssoc.mGName = new GlobalName(key);
            }
            super.insert(key, value, index);
        } else
            throw new RuntimeException("Not allowed to add a nested assoc " + value.toString() + " to a DirAssoc instance");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.objectrepo.tool.ObjAssoc#insert(com.tibco.infra.repository.AssocKey,
     *      java.lang.Object, int)
     */
    public void insert(AssocKey key, Object value, int index) {
        if (value instanceof ObjAssoc) {
            ObjAssoc objAssoc = (ObjAssoc) value;
            if (objAssoc.getName() == null) {
                String keyString = key.toString();
                // Names come from the key's string form here too, using the inverted
                // absolute-or-unnamed test.
                if (keyString.startsWith("/") || mGName == null)
                    objAssoc.mGName = new GlobalName(keyString);
                else
                    objAssoc.mGName = new GlobalName(mGName + keyString);
            }
            super.insert(key, objAssoc, index);
        } else
            throw new RuntimeException("Not allowed to append object " + value.toString() + " to a DirAssoc instance");
    }

    /**
     * Always throw a RuntimeException!
     */
    public void insert(AssocKey key, String value, int index) {
        throw new RuntimeException("Not allowed to insert string " + value + " to a DirAssoc instance");
    }

    /**
     * Always throw a RuntimeException!
     */
    public void insert(AssocKey key, byte[] value, int index) {
        throw new RuntimeException("Not allowed to insert byte to a DirAssoc instance");
    }

    /**
     * Always throw a RuntimeException!
     */
    public void insert(AssocKey key, GlobalName value, int index) {
        throw new RuntimeException("Not allowed to insert globalname " + value.toString() + " to a DirAssoc instance");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.objectrepo.tool.ObjAssoc#insert(com.tibco.infra.repository.AssocKey,
     *      com.tibco.infra.repository.Assoc, int)
     */
    public void insert(AssocKey key, Assoc value, int index) {
        if (value instanceof ObjAssoc) {
            ObjAssoc objAssoc = (ObjAssoc) value;
            if (objAssoc.getName() == null) {
                String keyString = key.toString();
                if (keyString.startsWith("/") || mGName == null)
                    objAssoc.mGName = new GlobalName(keyString);
                else
                    objAssoc.mGName = new GlobalName(mGName + keyString);
            }
            super.insert(key, value, index);
        } else
            throw new RuntimeException("Not allowed to add a nested assoc " + value.toString() + " to a DirAssoc instance");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.objectrepo.tool.ObjAssoc#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        // Only DirAssoc instances qualify, so a plain ObjAssoc holding identical contents never
        // equals a DirAssoc. When both are DirAssoc, the ObjAssoc comparison decides.
        if (!(o instanceof DirAssoc))
            return false;
        return super.equals(o);
    }

    /**
     * Creates and returns a copy of this DirAssoc. The name of this DirAssoc
     * is copied to the resulting DirAssoc.
     * 
     * @return a copy of this DirAssoc.
     * @throws CloneNotSupportedException
     *             thrown by Assoc.clone() method.
     */
    public Object clone() throws CloneNotSupportedException {
        // super.clone() produces the copied assoc content, which is wrapped in a new DirAssoc
        // through the Assoc constructor.
        DirAssoc dir = new DirAssoc((Assoc) super.clone());
        // The copy is given the same GlobalName reference as the original, instead of a new name
        // derived from the content.
        dir.mGName = mGName;
        return dir;
    }

    /**
     * Writes this DirAssoc to the buffer, prefixed with "(Dir)".
     */
    protected void listToBuffer(StringBuffer buffer) {
        // The marker is written before the superclass output, so a listing can tell directories
        // apart from plain object assocs.
        buffer.append("(Dir)");
        super.listToBuffer(buffer);
    }
}
