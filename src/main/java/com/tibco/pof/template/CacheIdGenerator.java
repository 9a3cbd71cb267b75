package com.tibco.pof.template;

import com.tibco.pof.template.impl.TemplateVariableInternal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Collects template variables and iterators and turns the values that callback handlers produce
 * for them into a sorted cache key map.
 */
public class CacheIdGenerator {
    ArrayList mElements;
    
    public CacheIdGenerator() {
        super();
        this.mElements = new ArrayList();
    }
    
    public void add(Introspectable introspectable) {
        List elements = introspectable.getElements();
        int sz = elements.size();
        for (int n=0; n<sz; n++) {
            Object obj = elements.get(n);
            // Variables are deduplicated by cache id key; iterators are added every time, even
            // repeats.
            if (obj instanceof TemplateVariable) {
                boolean add = true;
                int dsz = mElements.size();
                for (int d=0; d<dsz; d++) {
                    Object tmp = mElements.get(d);
                    if (tmp instanceof TemplateVariableInternal) {
                        // Assumes every TemplateVariable here is also a TemplateVariableInternal;
                        // otherwise the cast throws.
                        if (((TemplateVariableInternal)tmp).getCacheIdKey().equals(((TemplateVariableInternal)obj).getCacheIdKey())) {
                            add = false;
                        }
                    }
                }
                if (add) {
                    mElements.add(obj);
                } 
            } else if (obj instanceof TemplateIterator) {
                mElements.add(obj); 
            }
        }
    }
    
    /**
     * Returns a TreeMap, so the key order, and hence equality of two ids, does not depend on
     * element order.
     */
    public Object getCacheId(List callbackHandlers) {
        TreeMap cacheIdMap = new TreeMap();
        int asz = mElements.size();
        int csz = callbackHandlers.size();
        for (int a=0; a<asz; a++) {
            Object obj = mElements.get(a);
            for (int n=0; n<csz; n++) {
                TemplateCallbackHandler handler = (TemplateCallbackHandler)callbackHandlers.get(n);
                if (obj instanceof TemplateVariable) {
                    Printable printable = handler.handle((TemplateVariable)obj);
                    // A variable takes the value from the first handler that returns non-null;
                    // later handlers are skipped.
                    if (printable == null) continue;
                    cacheIdMap.put(((TemplateVariableInternal)obj).getCacheIdKey(), ((TemplateVariableInternal)obj).wrap(printable).toString());
                    break;
                } else if (obj instanceof TemplateIterator) {
                    List list = handler.handle((TemplateIterator)obj);
                    if (list == null) continue;
                    StringBuffer cacheIdValue = new StringBuffer();
                    for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                        Printable printable = (Printable)iterator.next();
                        if (printable == null) continue;
                        cacheIdValue.append(printable.toString());
                    }
                    String key = ((TemplateIterator)obj).getName();
                    Object value = cacheIdMap.get(key);
                    if (value != null) {
                        // An earlier value under the same iterator name is put in front, so
                        // repeated iterators and handlers concatenate in order.
                        cacheIdValue.insert(0, (String)value);
                    }
                    cacheIdMap.put(key, cacheIdValue.toString());
                }
            }
        }
        
        return cacheIdMap;
    }
    
}
