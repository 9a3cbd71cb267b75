package com.tibco.security.communication;

/**
 * Receives notifications from an asynchronous request/reply communication.
 *
 */
public class RequestReplyCallback {

    //--------------------------------------------------------------------------
    // instance data
    //--------------------------------------------------------------------------

    /** Set to the status of the operation before onInit and onReply are called. */
    public int mStatus;

    //--------------------------------------------------------------------------
    // constructors
    //--------------------------------------------------------------------------

    /**
     * The only constructor, which intentionally does nothing.
     */
    public RequestReplyCallback() {
    }

    //--------------------------------------------------------------------------
    // protected methods
    //--------------------------------------------------------------------------

    /**
     * To be overridden by subclasses to learn that the probing procedure
     * of an asynchronous request/reply communication has finished.
     * <p>
     * By default, this method does nothing.
     * </p>
     *
     * @see #mStatus
     */
    protected void onInit() {
        // nothing to do
    }

    /**
     * To be overridden by subclasses to handle the results
     * of the asynchronous reply.
     * <p>
     * By default, this method does nothing.
     * </p>
     *
     * @see #mStatus
     */
    protected void onReply() {
        // nothing to do
    }

}
