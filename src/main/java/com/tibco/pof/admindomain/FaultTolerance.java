package com.tibco.pof.admindomain;

import com.tibco.tibrv.TibrvFtMemberCallback;

import java.util.List;

/**
 * Callbacks registered here are notified of fault tolerance state changes from the Rendezvous
 * member.
 */
public interface FaultTolerance {
	
    /**
     * Add a FT callback that will be notified on a FT state change.
     * @param callback The FT callback.
     * @return success or not
     */
	public boolean addFtActionCallback(TibrvFtMemberCallback callback);
	
    /**
     * Remove the specified FT callback.
     * @param callback The FT callback.
     * @return success or not
     */
    public boolean removeFtActionCallback(TibrvFtMemberCallback callback);
    
    /**
     * Returns the list of FT callbacks.
     * @return A list of FT callbacks.
     */
    public List getFtActionCallbacks(TibrvFtMemberCallback callback);
    
    /**
     * Returns the last FT action.
     */
    public int getLastAction();
}
