package com.tibco.objectrepo.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * A TreeSet that accepts each (equals-distinct) object only once.
 *
 */
public class UniqueTreeSet extends TreeSet {
    /**
     * Commensurate super classe constructor.
     */
    public UniqueTreeSet(Comparator comp) {
        super(comp);
    }
    
    /**
     * Overrides TreeSet's add() to only add an object
     * that has not been added before.
     */
    @Override
    public boolean add(Object o) {
        // The seen set tracks equals-distinct objects separately from the comparator. An object
        // rejected as a comparator duplicate is still recorded as seen, and after a remove the
        // object can never be added again.
        if (! seen.contains(o)) {
            seen.add(o);
            return super.add(o);
        }
        
        return false;
    }

    /**
     * Overrides TreeSet's addAll() to add each object
     * through add(); always returns true.
     */
    @Override
    public boolean addAll(Collection c) {
        Iterator i = c.iterator();
        while (i.hasNext()) {
            this.add(i.next());
        }
        return true;
    }

    /**
     * Overrides TreeSet's clear() to also forget
     * the objects seen so far.
     */
    @Override
    public void clear() {
        super.clear();
        seen.clear();
    }

    private HashSet seen = new HashSet();
}
