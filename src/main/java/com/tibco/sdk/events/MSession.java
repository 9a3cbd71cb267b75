package com.tibco.sdk.events;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MBaseComponent;
import com.tibco.sdk.MException;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvTransport;

/**
 * The abstract base for specific session types.
 */

public abstract class MSession extends MBaseComponent {
    /**
     * -1 until a subclass assigns a delivery mode.
     */
    protected int m_deliveryMode = -1;
    protected int m_transactionLevel;
    protected MApp m_app;
    protected long m_defaultTimeout = 0L;
    
    protected MSession(String name) {
        super(name);
    }
    
    /**
     * Instructs the session to wait for the next message without a time limit.
     * @return true if an event was processed, false othwerwise.
     * @throws MException if a session level error occurs.
     */
    public boolean nextEvent()
        throws MException {
        // A timeout of -1 means wait with no time limit.
        return nextEvent(-1L);
    }    

    /**
     * Wait for the next message.
     * @param timeout maximium number of milliseconds to wait.
     * @return true if an event was processed, false othwerwise.
     * @throws MException if a session level error occurs.
     */
    public abstract boolean nextEvent(long timeout)
        throws MException;

    public int getDeliveryMode() {
        return m_deliveryMode;
    }
    
    /**
     * The connection getters below return null, 0 or -1 here; session types that have these values
     * override them.
     */
    public String getHost() {
        return null;
    }
    
    public int getPort() {
        return 0;
    }
    
    public String getNetwork() {
        return null;
    }
    
    public String getSessionName() {
        return null;
    }
    
    public String getService() {
        return null;
    }
    
    public String getDaemon() {
        return null;
    }
    
    public MApp getApp() {
    	return m_app;
    }
    
    public int getProtocol() {
        return -1;
    }
    
    public TibrvQueue getTibrvQueue() {
        return null;
    }
    
	public TibrvTransport getTibrvTransport() {
		return null;
	}
}
