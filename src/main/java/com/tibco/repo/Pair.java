/*
 * Base name-only entry. The name is interned, and the value accessors report an empty value:
 * getValue is null, nullVal is true and size is 0.
 */
package com.tibco.repo;

public class Pair implements Cloneable {
    /** Name associated with this Pair */
    protected String name;

    /**
     * Default constructor for a simple Pair
     */
    Pair() {
    } // Pair

    /**
     * Makes a simple pair from a given name.
     */
    Pair(String nameArg) {
        name = (nameArg == null) ? (String) null : nameArg.intern();
    } // Pair(name)

    public Object getValue() {
        return null;
    }

    /**
     * Determine whether this entry holds no value.
     * 
     * @return true if there is no value
     */
    public boolean nullVal() {
        return true;
    } // nullVal

    /**
     * Access the name associated with this Pair
     * 
     * @return the name associated with this Pair
     */
    public String getName() {
        return name;
    } // getName

    /**
     * Creates and returns a new Pair with the name of this Pair.
     * 
     * @return a clone of this Pair with the same name
     * @exception CloneNotSupportedException on failure
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Copies only the name through the constructor, not super.clone, so unless a subclass
        // overrides this the copy is a plain Pair.
        Pair p = new Pair(name);
        return p;
    } // clone

    protected int size() {
        return 0;
    }
} // Pair
