package com.tibco.security.communication;

import com.tibco.security.Context;
import com.tibco.security.SecRTException;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvTimer;
import com.tibco.tibrv.TibrvTimerCallback;
import com.tibco.tibrv.TibrvTransport;

/**
 * A <i>request-reply session</i> sends requests to a server process over
 * a Rendezvous transport.
 * <p>
 * A probing message is first sent to the discovery subject; the reply
 * tells the subject on which the server receives requests.  If a probe or
 * a request times out, the probe is retried once before a timeout status
 * is reported.
 * </p>
 * The session works either synchronously (send blocks) or asynchronously
 * (results are delivered through a {@link RequestReplyCallback}).
 *
 * @see com.tibco.security.SecRTException
 */
public class RequestReplySession
    extends RequestReplyCallback implements TibrvMsgCallback, TibrvTimerCallback {

    //--------------------------------------------------------------------------
    // class constants
    //--------------------------------------------------------------------------

    private static final int SESSION_TYPE = 1;

    //--------------------------------------------------------------------------
    // instance data
    //--------------------------------------------------------------------------

    //
    // information supplied to the constructor
    //
    public RequestReplyCallback mCallback;
    int mTimeout;                           /* milliseconds                    */
    TibrvTransport mServerXport;
    boolean mOwnSession;
    boolean mSynch;
    String mDiscoverySubject;
    //
    // internal state information
    //
    String mServerSubject;
    int mRetryCounter;
    public TibrvMsg mPendingMessage;

    //
    // asynchronous communication facilities
    //
    ClearChannelCallback mClearChannelCallback;
    public TibrvTimer mTimer;
    public TibrvListener mListener;
    // stores the reply message.
    public TibrvMsg mReply;
    
    //--------------------------------------------------------------------------
    // constructors
    //--------------------------------------------------------------------------

    /**
     * The only constructor.  Sends the probing message immediately.
     * @param callback informational callback, ignored when synchronous.
     * @param timeout send timeout, in milliseconds.
     * @param discoverySubject subject the probing message is sent to.
     * @param serverXport transport used to reach the server.
     * @param synchronous true if the send method blocks, false otherwise.
     * @param ownSession true if deinit should destroy the transport.
     * @exception SecRTException can be thrown due to Transport failure.
     * @see #sendProbeMessage
     */
    public RequestReplySession(
        RequestReplyCallback callback, int timeout, String discoverySubject,
        TibrvTransport serverXport, boolean synchronous,
        boolean ownSession)
        throws SecRTException {

        this.mSynch = synchronous;
        this.mTimeout = timeout;
        this.mDiscoverySubject = discoverySubject;
        mRetryCounter = 0;
        mPendingMessage = null;

        this.mServerXport = serverXport;
        this.mOwnSession = ownSession;
        mListener = null;
        mTimer = null;

        // When synchronous the session acts as its own callback, so status is read from this
        // object's mStatus.
        if (mSynch) {
            this.mCallback = this;
        }
        else {
            this.mCallback = callback;
        }

        //
        // prepare objects for asynchronous communication
        //
        mClearChannelCallback = new ClearChannelCallback();

        // Runs last, after all fields and the ClearChannelCallback are set, because the probe uses
        // them and async callbacks may follow.
        sendProbeMessage();
    }

    /**
     * Releases resources.  It is possible to call this method more than once.
     * The transport is destroyed only if this session owns it.
     * @see #finalize
     */
    public void deinit() {
        // Destroys any outstanding listener and timer first so no callback reaches a session whose
        // transport is gone.
        clearAsync();

        if (mOwnSession && 
            (mServerXport != null) && 
            mServerXport.isValid()) {
            mServerXport.destroy();
        }
        // Set to null so a repeated deinit or finalize skips the destroy.
        mServerXport = null;
    }

    /**
     * Releases resources associated with this object.
     * @see #deinit
     */
    @Override
    protected void finalize() throws Throwable {
        deinit();
        super.finalize();
    }

    /**
     * Make sure that any pending message requests and/or probes are cleared
     * by freeing the TibrvListener and the TibrvTimer.
     * 
     * @see #deinit
     */
    protected void clearAsync() {
        // free the listener and timer
        if (mListener != null && mListener.isValid()) {
            mListener.destroy();
        }
        if (mTimer != null && mTimer.isValid()) {
            mTimer.destroy();
        }
        mListener = null;
        mTimer = null;
    }

    /**
     * Sends a message that elicits a response.
     * <p>
     * When synchronous, this method blocks until the reply arrives or the
     * request times out, and returns the status; the reply can be found in
     * {@link #mReply}.  On a timeout the server is probed once more and,
     * if the probe succeeds, the message is sent again.
     * </p>
     * When asynchronous, this method returns immediately and the status
     * is set before the callback's onReply method is called.
     * @exception SecRTException if a message is already pending or on fatal error.
     * @param message the actual send message.
     * @return the status of the operation.
     */
    public int send(TibrvMsg message)
        throws SecRTException {

        if (mPendingMessage != null) {
            throw new SecRTException(Context.IN_PROGRESS);
        }
        mPendingMessage = message;
        try {
            mPendingMessage.setSendSubject(mServerSubject);
        }
        catch (TibrvException e) {
            throw new SecRTException(Context.FAILURE);
        }

        if (mSynch) {
            mCallback.mStatus = Context.SUCCESS;
            TibrvMsg reply = null;
            try {
                // The timeout is passed as milliseconds divided by 1000, so it reaches the
                // transport in whole seconds; 2500 gives 2 and anything under 1000 gives 0.
                reply = mServerXport.sendRequest(mPendingMessage, mTimeout / 1000);
                if (null==reply) {
                    // A null reply is treated as a timeout with status TIMEOUT; the probe is retried
                    // once below and, if it succeeds, the message is sent again.
                    mCallback.mStatus = Context.TIMEOUT;
                } else {
                    replyMessageHere(reply);
                }
            }
            catch (TibrvException e) {
                mCallback.mStatus = Context.FAILURE;
            }
            // Cleared before any retry so the recursive send below does not fail with IN_PROGRESS for
            // an already pending message.
            mPendingMessage = null;

            //
            // on timeout, probe the server again and resend
            //
            if ((mCallback.mStatus == Context.TIMEOUT) &&
                (mRetryCounter == 0)) {
                while ((mRetryCounter < 1) &&
                    (mCallback.mStatus == Context.TIMEOUT)) {
                    try {
                        sendProbeMessage();
                    }
                    catch (SecRTException e2) {
                        mCallback.mStatus = e2.mErrorCode;
                    }
                    mRetryCounter++;
                }
                if (mCallback.mStatus == Context.SUCCESS) {
                    // The original message is resent after a successful re-probe; mServerSubject
                    // now holds the subject from the new probe reply.
                    send(message);
                }
            }
            // Reset so the next call to send starts with a fresh retry allowance.
            mRetryCounter = 0;
            return mCallback.mStatus;
        }
        else {

            //
            // prepare an asynchronous send
            //
            mCallback.mStatus = Context.ASYNC;
            try {
                // Each asynchronous request gets its own inbox, listener and timer, all delivered
                // through ClearChannelCallback rather than this object, so request replies are not
                // confused with probe replies.
                final String replyInbox = mServerXport.createInbox();
                mListener =
                    new TibrvListener(
                        Tibrv.defaultQueue(), mClearChannelCallback, mServerXport,
                        replyInbox, null);
                mPendingMessage.setReplySubject(replyInbox);
                mTimer =
                    new TibrvTimer(
                        Tibrv.defaultQueue(), mClearChannelCallback,
                        (mTimeout/1000), null);
                // The message is sent last, after the listener and timer exist, so a fast reply or
                // timeout always finds them in place.
                mServerXport.send(mPendingMessage);

            }
            catch (TibrvException e) {
                // On failure any listener or timer already created is destroyed so no late
                // callback fires for a request that was never sent.
                mCallback.mStatus = Context.FAILURE;
                mPendingMessage = null;
                if (mListener != null) {
                    mListener.destroy();
                }
                if (mTimer != null) {
                    mTimer.destroy();
                }
                mListener = null;
                mTimer = null;
                return mCallback.mStatus;
            }
            // Status ASYNC is returned here; the final status is set later by the callback before
            // onReply.
            return mCallback.mStatus;
        }
    }

    /**
     * Sends a probing message to the discovery subject to learn the
     * subject on which the server receives requests.
     * @exception SecRTException on timeout or transport failure.
     */
    protected void sendProbeMessage()
        throws SecRTException {

        TibrvMsg probe_send = new TibrvMsg();
        int sessionType;

        // The probe carries a session type chosen by exact class name: 2 for
        // RequestReplySessionDS, SESSION_TYPE for this class; any other subclass fails with a
        // RuntimeException.
        if (this.getClass().getName().equals("com.tibco.security.communication.RequestReplySessionDS")) {
            sessionType = 2;
        }
        else {
            if (this.getClass().getName().equals("com.tibco.security.communication.RequestReplySession")) {
                sessionType = SESSION_TYPE;
            }
            else {
                throw new RuntimeException(
                    "unexpected class: " + this.getClass().getName());
            }
        }

        try {
            probe_send.add("type", sessionType);
            probe_send.setSendSubject(mDiscoverySubject);
        }
        catch (TibrvException e) {
            throw new SecRTException(Context.FAILURE);
        }

        if (mSynch) {
            TibrvMsg reply = null;
            try {
                reply = mServerXport.sendRequest(probe_send, mTimeout / 1000);
                if (reply == null) {
                    throw new SecRTException(Context.TIMEOUT);
                } else {
                    // The server's request subject is taken from the reply subject of the probe
                    // reply.
                    onData(reply.getReplySubject());
                }
            } catch (TibrvException e) {
                // Transport error code TIMEOUT is reported the same as a null reply, as a timeout
                // status TIMEOUT.
                if (e.error == TibrvException.TIMEOUT) {
                    throw new SecRTException(Context.TIMEOUT);
                }
                throw new SecRTException(Context.FAILURE);
            }
        }
        else {
            try {
                String replyInbox;
                replyInbox = mServerXport.createInbox();
                // This object itself is the listener and timer callback for probes, so onMsg and
                // onTimer below handle only probe outcomes.
                mListener =
                    new TibrvListener(
                        Tibrv.defaultQueue(), this, mServerXport, replyInbox, null);
                probe_send.setReplySubject(replyInbox);
                mTimer =
                    new TibrvTimer(Tibrv.defaultQueue(), this,
                        (mTimeout / 1000), null);
                mServerXport.send(probe_send);

            }
            catch (TibrvException e) {
                // Releases a partly created listener or timer before reporting the failure.
                clearAsync();
                throw new SecRTException(Context.FAILURE);
            }
        }
    }

    /**
     * Called when the reply to an asynchronous probing message arrives.
     * Resends a pending message after a retry, otherwise notifies the
     * callback's onInit method.
     * @see TibrvMsgCallback#onMsg(TibrvListener, TibrvMsg)
     */
    public void onMsg(TibrvListener l, TibrvMsg message) {
        try {
            // Stops the probe timer so it cannot also fire after the reply has arrived.
            clearAsync();
            onData(message.getReplySubject());

            // A nonzero retry counter with a pending message means this probe was a retry after a
            // request timeout, so the request is resent instead of reporting onInit.
            if ((mRetryCounter != 0) && (mPendingMessage != null)) {
                // mPendingMessage is cleared first so send accepts the same message again.
                TibrvMsg pending = mPendingMessage;
                mPendingMessage = null;
                send(pending);
                return;
            }
        } catch (SecRTException e) {
            mCallback.mStatus = e.mErrorCode;
        }

        mCallback.onInit();
    }

    /**
     * Handles the reply subject from the probing procedure.
     */
    void onData(String subj) {
        mServerSubject = subj;

        // probe message acknowledged
        mCallback.mStatus = Context.SUCCESS;
    }

    /**
     * Called when the probing message timed out.  Retries the probe once,
     * then reports a timeout to the callback's onInit method.
     *
     * @see TibrvTimerCallback#onTimer(TibrvTimer)
     */
    public void onTimer(TibrvTimer t) {
        try {
            clearAsync();
            // The first timeout sends one more probe; onInit is not called until that probe
            // answers or times out.
            if (mRetryCounter < 1) {
                mRetryCounter++;
                // In synchronous mode this throws on failure, and the status is taken from the
                // exception code.
                sendProbeMessage();
                return;
            } else if (mRetryCounter != 0) {
                mRetryCounter = 0;
                mCallback.mStatus = Context.TIMEOUT;
            } else {
                mCallback.mStatus = Context.TIMEOUT;
                mRetryCounter = 0;
            }
        }
        catch (SecRTException e) {
            mCallback.mStatus = e.mErrorCode;
        }
        mCallback.onInit();
    }

    /**
     * Called when an asynchronous request timed out.  Probes the server
     * once more if possible, otherwise reports a timeout to the callback's
     * onReply method.
     */
    void replyMessageTimedOut() {
        // Synchronous sends do their own retry in send, so only asynchronous requests re-probe
        // here.
        if ((mRetryCounter < 1) && !mSynch) {
            mRetryCounter++;
            try {
                // On success the probe reply reaches onMsg, which resends the pending message
                // because the retry counter is now nonzero.
                sendProbeMessage();
                return;
            }
            catch (SecRTException e) {
                // fall through
            }
        }

        mPendingMessage = null;
        mCallback.mStatus = Context.TIMEOUT;
        mCallback.onReply();
    }

    /**
     * Stores the reply to a request and sets the status.
     * @param reply_message the message that comes in.
     */
    void replyMessageHere(TibrvMsg reply_message) {
        mPendingMessage = null;
        // A null reply counts as a failure with status FAILURE; onReply is called only asynchronously,
        // since synchronous callers read the returned status.
        if (reply_message == null) {
            mCallback.mStatus = Context.FAILURE;
            if (!mSynch) {
                mCallback.onReply();
            }
            return;
        }
        mReply = reply_message;
        mCallback.mStatus = Context.SUCCESS;
        if (!mSynch) {
            mCallback.onReply();
        }
    }

    private class ClearChannelCallback
        implements TibrvMsgCallback, TibrvTimerCallback {

        public ClearChannelCallback() {
        }

        // If we get a reply message, stop the timer and alert with the
        // reply message.
        public void onMsg(TibrvListener l, TibrvMsg message) {

            //
            // stop the timer and associate the reply with the request
            //
            if (mListener != null) {
                // Both objects are destroyed together so a reply and a timeout never both report
                // for one request.
                mListener.destroy();
            }
            if (mTimer != null) {
                mTimer.destroy();
            }
            mListener = null;
            mTimer = null;
            replyMessageHere(message);
        }

        // If we timed out, alert with information saying we timed out.
        public void onTimer(TibrvTimer t) {

            //
            // stop the listener and timer, and mark the timeout
            //
            if (mListener != null) {
                mListener.destroy();
            }
            if (mTimer != null) {
                mTimer.destroy();
            }

            mListener = null;
            mTimer = null;
            // Objects are cleared before the retry because sendProbeMessage creates a new listener
            // and timer in these same fields.
            replyMessageTimedOut();
        }
    }
}
