package com.tibco.objectrepo.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Values are held through SoftReferences, so the garbage collector may drop them under memory
 * pressure. With a positive hardCacheSize, the most recently read values are also held strongly to
 * keep them alive.
 */
public class SoftHashMap extends AbstractMap {
    private final Map map;
    private final ReferenceQueue referenceQueue;
    private final LinkedList hardCache;
    private final int hardCacheSize;


    public SoftHashMap() {
        this(0);
    }

    public SoftHashMap(int aHardCacheSize) {
        map = new HashMap();
        referenceQueue = new ReferenceQueue();
        hardCacheSize = aHardCacheSize;
        if (hardCacheSize > 0) {
            hardCache = new LinkedList();
        }
        else {
            hardCache = null;
        }
    }

    @Override
    public Object get(Object key) {
        Object result = null;
        // We get the SoftReference represented by that key
        SoftReference softRef = (SoftReference) map.get(key);
        if (softRef != null) {
            // The value is null if it has been garbage collected
            result = softRef.get();
            if (result == null) {
                // If the value has been garbage collected, remove the entry from the HashMap.
                map.remove(key);
            }
            else if (hardCacheSize > 0) {
                // We add the most recently retrieved objects to the hard cache.
                hardCache.addFirst(result);
                // The hard cache is a bounded list, most recent first. The same value read twice
                // takes two slots.
                if (hardCache.size() > hardCacheSize) {
                    hardCache.removeLast();
                }
            }
        }
        return result;
    }

    @Override
    public Object put(Object key, Object value) {
        processQueue(); // throw out garbage collected values first
        // The value is wrapped as a SoftValue with its key, so processQueue can remove the entry
        // once the value is collected. The previous value is returned unwrapped, or null if it
        // has been garbage collected.
        SoftReference softRef = (SoftReference) map.put(key, new SoftValue(value, key, referenceQueue));
        return softRef == null ? null : softRef.get();
    }

    @Override
    public Object remove(Object key) {
        processQueue(); // throw out garbage collected values first
        SoftReference softRef = (SoftReference) map.remove(key);
        return softRef == null ? null : softRef.get();
    }

    @Override
    public void clear() {
        if (hardCacheSize > 0) {
            hardCache.clear();
        }
        processQueue(); // throw out garbage collected values
        map.clear();
    }

    @Override
    public int size() {
        processQueue(); // throw out garbage collected values first
        return map.size();
    }

    @Override
    public Set entrySet() {
        processQueue(); // throw out garbage collected values first
        Set entries = map.entrySet();
        HashSet result = new HashSet(entries.size());
        for (Iterator it = entries.iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            SoftReference ref = (SoftReference) entry.getValue();
            if (ref != null) {
                Object value = ref.get();
                if (value != null) {
                    result.add(new AbstractMap.SimpleEntry(entry.getKey(), value));
                }
            }
        }
        return result;
    }

    @Override
    public boolean containsValue(Object o) {
        Iterator values = entrySet().iterator();
        // A null argument never matches, because entrySet drops null values.
        if (o == null) {
          while (values.hasNext()) {
            if (((Map.Entry) values.next()).getValue() == null) {
              return true;
            }
          }
        } else {
          while (values.hasNext()) {
            if (((Map.Entry) values.next()).getValue().equals(o)) {
              return true;
            }
          }
        }
        return false;
    }

    /**
     * We define our own subclass of SoftReference which maintains not only a value but also the key to the map entry.
     * This is necessary so that when the value is determined to be garbage collected by the JVM, we can remove the corresponding entry from the HashMap by using the key.
     */
    private static class SoftValue extends SoftReference {
        private final Object key;

        private SoftValue(Object anObject, Object aKey, ReferenceQueue aReferenceQueue) {
            super(anObject, aReferenceQueue);
            this.key = aKey;
        }
    }

    /**
     * Here we go through the ReferenceQueue and remove garbage collected SoftValue objects from the HashMap by looking them up using the SoftValue.key data member.
     */
    private void processQueue() {
        SoftValue softValue;
        while ((softValue = (SoftValue) referenceQueue.poll()) != null) {
            map.remove(softValue.key);
        }
    }

}
