/*
 * Keeps a pool of reusable security contexts, all built from one set of configuration properties.
 * The constructor creates the requested number up front. getRepoContext takes the oldest idle
 * context, or builds a new one when none is idle, and sets the instance name before any user is
 * bound. returnRepoContext resets a context and appends it. There is no upper bound, so contexts
 * created on demand stay in the pool after they are returned. Every access to the vector
 * synchronizes on it.
 */
package com.tibco.repo.secure;

import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.repo.RepoLog;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.security.AuthenticationStatement;
import com.tibco.security.Callback;

import java.util.Properties;
import java.util.Vector;

public class RepoContextPool {
	/**
	 * Trace lines for this class are written only while the on flag of this registered trace type
	 * is set.
	 */
	static RepoTraceType mRepoContextPoolTrace = new RepoTraceType("RepoContextPool");
	private Vector contextPool;
	private Properties configProperties;
	static {RepoTrace.register(mRepoContextPoolTrace);};

    public RepoContextPool(Properties cProperty, 
			    int initialInstanceNo) throws RepoSecurityException {
    	if (mRepoContextPoolTrace.on) mRepoContextPoolTrace.trace("Inside constructor");
    	
		if (cProperty == null) {
			new RepoSecurityException("Need cofiguration properties for TIBCO/Secure");
		}
		if (initialInstanceNo < 1) {
			new RepoSecurityException("Number of initial security context should be more than 0");
		}
			
		contextPool = new Vector();		
		configProperties = cProperty;
    	for (int i=0; i<initialInstanceNo; i++) {
    		synchronized (contextPool) {
    			contextPool.addElement(createRepoContext());
    		}
        	if (mRepoContextPoolTrace.on) mRepoContextPoolTrace.trace("Created new RepoContext :" + String.valueOf(i+1));
    	}

    	if (mRepoContextPoolTrace.on) mRepoContextPoolTrace.trace("Outside constructor");
    }

    public RepoContext getRepoContext(String instance, String name, String password) throws RepoSecurityException {
    	if (mRepoContextPoolTrace.on) mRepoContextPoolTrace.trace("Inside getRepoContext(" + instance + ", " + name + ", password)");
		// Takes a context that has only the instance name set, then binds the user by name and
		// password.
		RepoContext newInstance = getRepoContext(instance);
		newInstance.setAuthUser(name, password);
		return newInstance;
    }

    public RepoContext getRepoContext(String instance, AuthenticationStatement auth) throws RepoSecurityException {
    	if (mRepoContextPoolTrace.on) mRepoContextPoolTrace.trace("Inside getRepoContext(" + instance + ", auth)");
		RepoContext newInstance = getRepoContext(instance);
		newInstance.setAuthStatement(auth);
		return newInstance;
    }

    public RepoContext getRepoContext(String instance) throws RepoSecurityException {
    	RepoContext newInstance = null;

    	if (mRepoContextPoolTrace.on) mRepoContextPoolTrace.trace("Inside getRepoContext(" + instance + ")");
    	boolean needNew = false;
		// Only the removal runs under the lock. Building a new context happens outside it, so
		// other callers can take or return contexts meanwhile.
		synchronized (contextPool) {
        	if (contextPool.size() > 0) {
            	// Contexts are taken from the front and returned to the end, so idle contexts are
            	// reused oldest first.
            	newInstance = (RepoContext)contextPool.elementAt(0);
				contextPool.removeElementAt(0);
				
				// set instance name
				newInstance.setInstanceName(instance);
        	} else {
            	needNew = true;
        	}
		}					

		if (needNew) {
			newInstance = createRepoContext();
			// set instance name
			newInstance.setInstanceName(instance);
		}

        if (newInstance == null) {
            throw new RepoSecurityException("Can not create RepoContext");
		}
		return newInstance;
    }
	
    public void returnRepoContext(RepoContext instance) {
		// The context is reset through lclear and Callback.clear before other callers can see it.
		// The cast throws ClassCastException if the implementation is not also a Callback.
		instance.lclear();
		((Callback)instance).clear();

		synchronized (contextPool) {
	    	contextPool.addElement(instance);
		}
    }
	
    private RepoContext createRepoContext() throws RepoSecurityException {
    	if (mRepoContextPoolTrace.on) mRepoContextPoolTrace.trace("Inside createRepoContext : created a new RepoContext object");

		// Create a new RepoContext
		RepoLog.verbose("Created new security context");

		// Every context created here, up front or on demand, receives the same Properties object
		// that was given to the constructor.
		return new RepoContextImpl(configProperties);
    }
}
