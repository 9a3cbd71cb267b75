/*
 * Extends the Rendezvous RVA transport with a reference count. Every constructor forwards to its
 * superclass counterpart and then calls initState to zero the count. increase, decrease and
 * current all synchronize on one lock. decrease stops at zero, so extra releases return 0 instead
 * of going negative.
 */
package com.tibco.repo;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvRvaTransport;

public class RepoTibrvRvaTransport extends TibrvRvaTransport
						 implements RefCntRvTransport {
    public RepoTibrvRvaTransport() throws TibrvException {
	super();
	initState();
    }

    public RepoTibrvRvaTransport(String service) throws TibrvException {
	super(service);
	initState();
    }

    public RepoTibrvRvaTransport(String service, int sendWaitLimit)
						throws TibrvException {
	super(service, sendWaitLimit);
	initState();
    }

    public RepoTibrvRvaTransport(String service, int sendWaitLimit,
				 int rbatchSize) throws TibrvException {
	super(service, sendWaitLimit, rbatchSize);
	initState();
    }

    public RepoTibrvRvaTransport(String service, int sendWaitLimit,
				 boolean sendNoCompression)
					throws TibrvException {
	super(service, sendWaitLimit, sendNoCompression);
	initState();	
    }

    public int increase() {
	synchronized(lock) {
	    return ++refCount;
	}
    }

    public int decrease() {
	synchronized(lock) {
	    if (refCount > 0)
		--refCount;
	    return refCount;
	}
    }

    public int current() {
	synchronized(lock) {
	    return refCount;
	}
    }

    private void initState() {
	// String literals are interned, so every instance of this class and of RepoTibrvRvdTransport
	// synchronizes on one shared object.
	lock = "Mux";
	refCount = 0;
    }

    private int refCount;
    private String lock;
}
