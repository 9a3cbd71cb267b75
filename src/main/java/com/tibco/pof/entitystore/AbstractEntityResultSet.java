/*
 * Presents an iterator of candidates as a cursor. Each candidate is either an EntityInputStream or
 * an Entity wrapped in AbstractEntityObjectInputStream. next advances to the first candidate the
 * store accepts under the include, exclude and order filters. getEntityInputStream is valid only
 * after next has returned true. close releases the iterator when it is an EntityIterator.
 */
package com.tibco.pof.entitystore;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityIterator;
import com.tibco.pof.entity.impl.AbstractEntityDomain;
import com.tibco.pof.log.Logger;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * EntityResultSet facade
 * 
 */
public class AbstractEntityResultSet
	implements EntityResultSet
{
    private EntityInputStream currentStream = null;
    private Iterator iterator;
    private List includeFilters;
    private List excludeFilters;
    private List orderFilters;
    private EntityStore store;
    private AbstractEntityDomain domain;
    
    /**
     * Iterator is set to null, so the result set is empty
     */
    public AbstractEntityResultSet(EntityStore store, EntityDomain domain) {
	// Passing a null iterator makes every call to next return false.
	this(null, null, null, null, store, domain);
    }

    public AbstractEntityResultSet(
	    List includeFilters,
	    List excludeFilters,
	    List orderFilters,
	    Iterator iterator,
	    EntityStore store,
	    EntityDomain domain)
    {
	this.includeFilters = includeFilters;
	this.excludeFilters = excludeFilters;
	this.orderFilters = orderFilters;
	this.iterator = iterator;
	this.store = store;
	// The cast requires domain to be an AbstractEntityDomain; any other type throws
	// ClassCastException here.
	this.domain = (AbstractEntityDomain)domain;
    }
    
    @Override
    public void close() {
	// Only an EntityIterator has a release step; plain iterators are left alone.
	if (iterator != null && iterator instanceof EntityIterator) {
	    ((EntityIterator)iterator).release();
	}
    }
    
    
    //
    // EntityResultSet interface
    //
    
    @Override
    public boolean next() {
        // empty result set has no Iterator
	if (iterator == null) return false;
	
        // Rejected candidates are skipped. For example, with candidates [a, b, c] where a fails
        // and b passes, next returns true with b current, and the following call resumes at c.
        while (iterator.hasNext()) {
            Object o = iterator.next();
            EntityInputStream eis = null;
            
            if (o instanceof EntityInputStream) {
                eis = (EntityInputStream)o;
            }
            else {
                // Any element that is not a stream is cast to Entity, so other element types throw
                // ClassCastException.
                eis = new AbstractEntityObjectInputStream((Entity)o, store, domain);
            }
            
            try {
                if (store.validEntityInputStream(eis,
                        includeFilters, excludeFilters,
                        orderFilters)) {
                    currentStream = eis;
                    return true;
                }
            } catch (IOException e) {
                store.getLogger().debug("errorRole",
                        "EntityResultSet",
                        Logger.getExceptionStackTrace(e),
                        null);
            }
        }
	// Clearing the current stream makes getEntityInputStream fail after exhaustion instead of
	// returning a stale entity.
	currentStream = null;
	return false;
    }
    
    @Override
    public EntityInputStream getEntityInputStream() {
	// Reached before the first successful next, or after next has returned false.
	if (currentStream == null)
	    throw new IllegalArgumentException("No valid entity.");
	return currentStream;
    }
}
