/*
 * Map that keeps its entries in a fixed number of priority levels, each a HashMap created on first
 * use at the index of its priority. Lookups scan from the highest index down, so when a key sits
 * at several levels the value at the highest level wins. put and putAll without a priority use
 * level 5. size and values add up every level, so a key stored at two levels is counted twice.
 * keySet and entrySet copy each level into a PrioritySet at the matching priority, which iterates
 * from high to low.
 */
package com.tibco.objectrepo.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PriorityMap implements Map {
    
    private static final int DEFAULT_PRIORITY_COUNT = 10;
    
    /**
     * Must lie below the priority count for the no-priority put and putAll; with fewer than 6
     * levels those calls throw IllegalArgumentException.
     */
    private static final int DEFAULT_PRIORITY = 5;
    
    /**
     * maps[i] holds priority i. A slot stays null until put, putAll, or a priority-specific get or
     * keySet first touches it, which is why every scan checks for null.
     */
    private HashMap[] maps;
    
    public PriorityMap() {
        this(DEFAULT_PRIORITY_COUNT);
    }
    
    public PriorityMap(int priorityCount) {
        if (priorityCount <= 0) {
            throw new IllegalArgumentException("Illegal priority count: " + priorityCount);
        }
        maps = new HashMap[priorityCount];
    }
    
    @Override
    public int size() {
        int size = 0;
        int length = maps.length;
        for( int i = 0; i < length; i++ ) {
            if (maps[i] != null) {
                size += maps[i].size();
            }
        }
        return size;
    }

    @Override
    public boolean isEmpty() {
        boolean isEmpty = true;
        int i = 0;
        // Stops at the first non-empty level; null slots count as empty.
        while (isEmpty && i < maps.length) {
            if (maps[i] != null) {
                isEmpty = maps[i].isEmpty();
            }
            i++;
        }
        return isEmpty;
    }
    
    @Override
    public boolean containsKey(Object key) {
        boolean contains = false;
        int i = maps.length - 1;
        while (!contains && i >= 0) {
            if (maps[i] != null) {
                contains = maps[i].containsKey(key);
            }
            i--;
        }
        return contains;
    }
    
    @Override
    public boolean containsValue(Object value) {
        boolean contains = false;
        int i = maps.length - 1;
        while (!contains && i >= 0) {
            if (maps[i] != null) {
                contains = maps[i].containsValue(value);
            }
            i--;
        }
        return contains;
    }
    
    /**
     * Returns the highest level whose value for key is non-null. A null key, a missing key, or a
     * key mapped only to null gives -1.
     */
    public int getPriority(Object key) {
        if (null == key) {
            return -1;
        }
        
        for( int i = maps.length - 1; i >= 0; i-- ) {
            if (maps[i] != null && maps[i].get(key) != null) {
                return i;
            }
        }
        return -1;
    }
    
    @Override
    public Object get(Object key) {
        Object object = null;
        int i = maps.length - 1;
        // A null value at a higher level does not hide the key: with null at level 9 and "a" at
        // level 5, the scan goes on and returns "a".
        while (object == null && i >= 0) {
            if (maps[i] != null) {
                object = maps[i].get(key);
            }
            i--;
        }
        return object;
    }
    
    @Override
    public Object put(Object key, Object value) {
        return put(key, value, DEFAULT_PRIORITY);
    }
    
    @Override
    public Object remove(Object key) {
        Object object = null;
        int i = maps.length - 1;
        // Removes only from the highest level that holds a non-null value. Copies at lower levels
        // stay, so a later get returns the next lower value.
        while (i >= 0) {
            if (maps[i] != null) {
                object = maps[i].get(key);
                if (object != null) {
                    return maps[i].remove(key);
                }
            }
            i--;
        }
        return null;
    }
    
    @Override
    public void putAll(Map t) {
        putAll(t, DEFAULT_PRIORITY);
    }
    
    @Override
    public void clear() {
        int length = maps.length;
        for( int i = 0; i < length; i++ ) {
            if (maps[i] != null) {
                maps[i].clear();
            }
        }
    }
    
    @Override
    public Set keySet() {
        // Each level's keys go into the result at that level's priority, so iteration runs from
        // high to low. The keys are copied into new HashSets, so adding to the returned set does
        // not change this map.
        PrioritySet keySet = new PrioritySet(maps.length);
        for( int i = 0; i < maps.length; i++ ) {
            if (maps[i] != null) {
                keySet.addAll(maps[i].keySet(), i);
            }
        }
        return keySet;
    }
    
    @Override
    public Collection values() {
        // Gathered from low to high into a plain list, with duplicates kept and no priority order.
        ArrayList values = new ArrayList();
        for( int i = 0; i < maps.length; i++ ) {
            if (maps[i] != null) {
                values.addAll(maps[i].values());
            }
        }
        return values;
    }
    
    @Override
    public Set entrySet() {
        PrioritySet entrySet = new PrioritySet(maps.length);
        for( int i = 0; i < maps.length; i++ ) {
            if (maps[i] != null) {
                entrySet.addAll(maps[i].entrySet(), i);
            }
        }
        return entrySet;
    }
    
    public Object put(Object key, Object value, int priority) {
        // Valid priorities run from 0 to getPriorityCount() - 1.
        if (priority < 0 || priority >= maps.length) {
            throw(new IllegalArgumentException("Illegal priority : " + priority));
        }
        
        if (maps[priority] == null) {
            maps[priority] = new HashMap();
        }
        
        return maps[priority].put(key, value);
    }
    
    public void putAll(Map t, int priority) {
        if (priority < 0 || priority >= maps.length) {
            throw(new IllegalArgumentException("Illegal priority : " + priority));
        }
        
        if (maps[priority] == null) {
            maps[priority] = new HashMap();
        }
        
        maps[priority].putAll(t);
    }
    
    public Object get(Object key, int priority) {
        if (priority < 0 || priority >= maps.length) {
            throw(new IllegalArgumentException("Illegal priority : " + priority));
        }

        // Even this read creates an empty map for the level.
        if (null == maps[priority]) {
            maps[priority] = new HashMap();
        }

        return maps[priority].get(key);
    }
    
    public Set keySet(int priority) {
        if (priority < 0 || priority >= maps.length) {
            throw(new IllegalArgumentException("Illegal priority : " + priority));
        }

        if (null == maps[priority]) {
            maps[priority] = new HashMap();
        }
        // Returns the HashMap's live key view, so removing a key from it removes that entry at
        // this level.
        return maps[priority].keySet();
    }

    public int getPriorityCount() {
        return maps.length;
    }

}
