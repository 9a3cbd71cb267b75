/*
 * Builds a cache key for a template from the values that its variables and iterators resolve to.
 * Callers first add one or more Introspectable sources, which collects variables without duplicate
 * cache id keys plus every iterator. getCacheId then asks the handlers for each element's value
 * and returns a TreeMap sorted by key.
 */
package com.tibco.pof.template;

import com.tibco.pof.template.impl.TemplateVariableInternal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class CacheIdGenerator {
    /**
     * Collected TemplateVariable and TemplateIterator elements, in the order they were added.
     */
    ArrayList mElements;
    
    public CacheIdGenerator() {
        super();
        this.mElements = new ArrayList();
    }
    
    /**
     * A variable is skipped when an already collected variable has an equal cache id key.
     * Iterators are always appended, even when repeated. Other element types are ignored. Each
     * variable is compared with every collected element.
     */
    public void add(Introspectable introspectable) {
        List elements = introspectable.getElements();
        int sz = elements.size();
        for (int n=0; n<sz; n++) {
            Object element = elements.get(n);
            if (element instanceof TemplateVariable) {
                boolean add = true;
                int dsz = mElements.size();
                for (int d=0; d<dsz; d++) {
                    Object existing = mElements.get(d);
                    if (existing instanceof TemplateVariableInternal) {
                        if (((TemplateVariableInternal)existing).getCacheIdKey().equals(((TemplateVariableInternal)element).getCacheIdKey())) {
                            add = false;
                        }
                    }
                }
                if (add) {
                    mElements.add(element);
                } 
            } else if (element instanceof TemplateIterator) {
                mElements.add(element); 
            }
        }
    }
    
    /**
     * Tries the handlers in list order for each element. For a variable, the first handler that
     * returns non-null wins, and its wrapped text is stored under the cache id key. For an
     * iterator, every handler that returns a list contributes its non-null items, concatenated and
     * appended after any text already stored under the iterator's name. For example, handlers
     * giving [a, b] and [c] for iterator rows store "abc" under rows.
     */
    public Object getCacheId(List callbackHandlers) {
        TreeMap cacheIdMap = new TreeMap();
        int asz = mElements.size();
        int csz = callbackHandlers.size();
        for (int a=0; a<asz; a++) {
            Object element = mElements.get(a);
            for (int n=0; n<csz; n++) {
                TemplateCallbackHandler handler = (TemplateCallbackHandler)callbackHandlers.get(n);
                if (element instanceof TemplateVariable) {
                    Printable printable = handler.handle((TemplateVariable)element);
                    if (printable == null) continue;
                    cacheIdMap.put(((TemplateVariableInternal)element).getCacheIdKey(), ((TemplateVariableInternal)element).wrap(printable).toString());
                    break;
                } else if (element instanceof TemplateIterator) {
                    List list = handler.handle((TemplateIterator)element);
                    if (list == null) continue;
                    StringBuffer cacheIdValue = new StringBuffer();
                    for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                        Printable printable = (Printable)iterator.next();
                        if (printable == null) continue;
                        cacheIdValue.append(printable.toString());
                    }
                    String key = ((TemplateIterator)element).getName();
                    Object value = cacheIdMap.get(key);
                    if (value != null) {
                        cacheIdValue.insert(0, (String)value);
                    }
                    cacheIdMap.put(key, cacheIdValue.toString());
                }
            }
        }
        
        return cacheIdMap;
    }
    
}
