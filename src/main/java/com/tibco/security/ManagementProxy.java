/*
 * Sends management requests for a principal through the context's request-reply session and turns
 * each reply into results on a Callback; the requests cover policy instance setup, deletion and
 * renaming, ACL reads and writes, resource and user listings, and HTTP session variables. Every
 * sending method follows the same steps: pick or make a Callback, refuse with IN_PROGRESS if the
 * context already has a current requestor, build the message with Comm.generateManagementRequest,
 * store it as mPendingMessage, claim the context and send. In synchronous mode the reply is read
 * from the session's mReply and passed straight to onData. In asynchronous mode the send status is
 * returned and onData runs later through the Requestor interface. onData releases the claim,
 * decodes the reply against the pending message and fills the Callback's result fields.
 */
package com.tibco.security;

import com.tibco.security.communication.Requestor;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;

import java.util.Vector;

//
// ManagementPriv impl for proxy mode
//
class ManagementProxy extends ManagementPriv implements Requestor {
    /**
     * Proxy context that holds the session, the mode flags and the mCurrentRequestor slot; that
     * slot lets only one request at a time wait for a reply on this context.
     */
    ContextProxy mContext;
    /**
     * Callback of the request now in flight; onData writes the decoded results into it, so it is
     * set before the message is sent.
     */
    Callback mCallback;
    /**
     * Last request sent; onData passes it to Comm.decodeManagementResponse together with the
     * reply.
     */
    TibrvMsg mPendingMessage;
    /**
     * Type of the pending request; onData throws a RuntimeException for any value other than
     * Comm.RequestTypeManagement.
     */
    int mPendingMessageType;
    /**
     * Stays false until a decoded reply carries the flag, and while false setACLFromParent answers
     * NOT_IMPLEMENTED without contacting the server.
     */
    boolean mSetACLFromParentNOOP; // server told us setACLFromParent is NOOP

    /**
     * Keeps the context under its proxy type, so the request methods reach the session and the
     * requestor slot without a cast.
     */
    ManagementProxy(ContextProxy context, PrincipalProxy principal) {
        super(context, principal);
        mContext = context;
    }

    /**
     * Sends the "init" management request. With no callback, a fresh one is made, but that is
     * refused with INVALID_PARAM when the context is asynchronous, since the caller would have no way to
     * receive the result.
     */
    int init(Callback cb) {
        int status;
        try {
            // the ASYNC bit of the context flags marks asynchronous mode
            if (cb != null) cb.clear(); else {
                if ((mContext.mFlags & Callback.ASYNC) != 0)
                    throw new SecRTException(Context.INVALID_PARAM);
                cb = new Callback();
            }
            // IN_PROGRESS means another requestor is already waiting for a reply on this context; a
            // second send would overwrite the pending state.
            if (mContext.mCurrentRequestor != null)
                throw new SecRTException(Context.IN_PROGRESS);
            // The callback and pending message are stored before sending, because onData reads
            // both as soon as the reply is handled.
            mCallback = cb;
            mPendingMessage = 
                Comm.generateManagementRequest(this, mPrincipal, null, null, null, "init");
            mPendingMessageType = Comm.RequestTypeManagement;
            // The claim is taken just before the send; onData clears it when the reply is handled,
            // and the failure paths below clear it when no reply will come.
            mContext.mCurrentRequestor = this;
            status = mContext.mRRSession.send(mPendingMessage);
            // For instance, a send returning ASYNC or SUCCESS keeps this object as the current
            // requestor until onData runs, while a send returning any other code frees the context
            // at once and that code goes back to the caller.
            if ((mContext.mFlags & Callback.ASYNC) != 0) {
                if (status != Context.SUCCESS && status != Context.ASYNC)
                    mContext.mCurrentRequestor = null;
                return status;
            }
            cb.mStatus = status;
            if (cb.mStatus != Context.SUCCESS) {
                // A failed send produces no reply, so the claim on the context is released here;
                // otherwise every later request would fail with IN_PROGRESS.
                mContext.mCurrentRequestor = null;
                return cb.mStatus;
            }
            // Synchronous mode: the reply the session stored in mReply is decoded by onData into
            // cb, and a non-SUCCESS status from onData replaces the SUCCESS of the send.
            status = onData(mContext.mRRSession.mReply);
            if (status != Context.SUCCESS)
                cb.mStatus = status;
        } catch (SecRTException e) {
            // cb can still be null here only when an asynchronous context with no callback was
            // refused before one was made, so the error code is returned directly.
            if (cb == null) return e.mErrorCode;
            cb.mStatus = e.mErrorCode;
        }
        return cb.mStatus;
    }

    /**
     * Takes no callback: a private Callback is made, so only the returned status reaches the
     * caller, and asynchronous contexts are refused with INVALID_PARAM before anything is sent.
     */
    @Override
    public int initSecurityPolicyInstance(String sri, String userDir, int policyType) {
        Callback cb = null;
        int status;
        try {
            if ((mContext.mFlags & Callback.ASYNC) != 0)
                throw new SecRTException(Context.INVALID_PARAM);
            cb = new Callback();
            if (mContext.mCurrentRequestor != null)
                throw new SecRTException(Context.IN_PROGRESS);
            mCallback = cb;
            // sri goes in the request's id slot, and the user directory name is then added as an
            // extra message field.
            TibrvMsg msg =
                Comm.generateManagementRequest(this, mPrincipal, sri, null, null, "initSecurityPolicyInstance");
            try {
                msg.add("userDirName", userDir);
            } catch (TibrvException te) {
                throw new SecRTException(te.error);
            }
            mPendingMessage = msg;
            mPendingMessageType = Comm.RequestTypeManagement;
            mContext.mCurrentRequestor = this;
            status = mContext.mRRSession.send(mPendingMessage);
            if ((mContext.mFlags & Callback.ASYNC) != 0) {
                return status;
            }
            cb.mStatus = status;
            if (cb.mStatus != Context.SUCCESS) {
                mContext.mCurrentRequestor = null;
                return cb.mStatus;
            }
            status = onData(mContext.mRRSession.mReply);
            if (status != Context.SUCCESS)
                cb.mStatus = status;
        } catch (SecRTException e) {
            if (cb == null) return e.mErrorCode;
            cb.mStatus = e.mErrorCode;
        }
        return cb.mStatus;
    }

    /**
     * Same synchronous-only flow as initSecurityPolicyInstance, with the instance name sent as the
     * request id and no extra fields.
     */
    @Override
    public int deleteSecurityPolicyInstance(String sri) {
        Callback cb = null;
        int status;
        try {
            if ((mContext.mFlags & Callback.ASYNC) != 0)
                throw new SecRTException(Context.INVALID_PARAM);
            cb = new Callback();
            if (mContext.mCurrentRequestor != null)
                throw new SecRTException(Context.IN_PROGRESS);
            mCallback = cb;
            mPendingMessage =
                Comm.generateManagementRequest(this, mPrincipal, sri, null, null, "deleteSecurityPolicyInstance");
            mPendingMessageType = Comm.RequestTypeManagement;
            mContext.mCurrentRequestor = this;
            status = mContext.mRRSession.send(mPendingMessage);
            if ((mContext.mFlags & Callback.ASYNC) != 0) {
                return status;
            }
            cb.mStatus = status;
            if (cb.mStatus != Context.SUCCESS) {
                mContext.mCurrentRequestor = null;
                return cb.mStatus;
            }
            status = onData(mContext.mRRSession.mReply);
            if (status != Context.SUCCESS)
                cb.mStatus = status;
        } catch (SecRTException e) {
            if (cb == null) return e.mErrorCode;
            cb.mStatus = e.mErrorCode;
        }
        return cb.mStatus;
    }

    /**
     * Synchronous only; the request id is null and both names travel as the extra fields
     * oldRepoInstanceName and newRepoInstanceName.
     */
    @Override
    public int renameSecurityPolicyInstance(String or, String nr) {
        Callback cb = null;
        int status;
        try {
            if ((mContext.mFlags & Callback.ASYNC) != 0)
                throw new SecRTException(Context.INVALID_PARAM);
            cb = new Callback();
            if (mContext.mCurrentRequestor != null)
                throw new SecRTException(Context.IN_PROGRESS);
            mCallback = cb;
            TibrvMsg msg =
                Comm.generateManagementRequest(this, mPrincipal, null, null, null, "renameSecurityPolicyInstance");
            try {
                msg.add("oldRepoInstanceName", or);
                msg.add("newRepoInstanceName", nr);
            } catch (TibrvException te) {
                throw new SecRTException(te.error);
            }
            mPendingMessage = msg;
            mPendingMessageType = Comm.RequestTypeManagement;
            mContext.mCurrentRequestor = this;
            status = mContext.mRRSession.send(mPendingMessage);
            if ((mContext.mFlags & Callback.ASYNC) != 0) {
                return status;
            }
            cb.mStatus = status;
            if (cb.mStatus != Context.SUCCESS) {
                mContext.mCurrentRequestor = null;
                return cb.mStatus;
            }
            status = onData(mContext.mRRSession.mReply);
            if (status != Context.SUCCESS)
                cb.mStatus = status;
        } catch (SecRTException e) {
            if (cb == null) return e.mErrorCode;
            cb.mStatus = e.mErrorCode;
        }
        return cb.mStatus;
    }

    /**
     * synchronized only serialises callers of this one object; the mCurrentRequestor check is what
     * stops a second request on the same context.
     */
    @Override
    public synchronized int setACL(String id, Resource r, Vector acl, Callback cb) {
        int status;
        try {
            if (cb != null) cb.clear(); else {
                if ((mContext.mFlags & Callback.ASYNC) != 0)
                    throw new SecRTException(Context.INVALID_PARAM);
                cb = new Callback();
            }
            if (mContext.mCurrentRequestor != null)
                throw new SecRTException(Context.IN_PROGRESS);
            mCallback = cb;
            // The ACL entries for id and resource r travel in the request built here.
            mPendingMessage =
                Comm.generateManagementRequest(this, mPrincipal, id, r, acl, "setACL");
            mPendingMessageType = Comm.RequestTypeManagement;
            mContext.mCurrentRequestor = this;
            status = mContext.mRRSession.send(mPendingMessage);
            if ((mContext.mFlags & Callback.ASYNC) != 0) {
                if (status != Context.SUCCESS && status != Context.ASYNC)
                    mContext.mCurrentRequestor = null;
                return status;
            }
            cb.mStatus = status;
            if (cb.mStatus != Context.SUCCESS) {
                mContext.mCurrentRequestor = null;
                return cb.mStatus;
            }
            status = onData(mContext.mRRSession.mReply);
            if (status != Context.SUCCESS)
                cb.mStatus = status;
        } catch (SecRTException e) {
            if (cb == null) return e.mErrorCode;
            cb.mStatus = e.mErrorCode;
        }
        return cb.mStatus;
    }

    /**
     * Sends nothing. The answer comes only from mSetACLFromParentNOOP as learned from an earlier
     * reply: NOT_IMPLEMENTED while it is false, otherwise SUCCESS in synchronous mode, or ASYNC
     * after the callback has run.
     */
    @Override
    public synchronized int setACLFromParent(String id, Resource r, Callback cb) {
        try {
            if (cb != null) cb.clear(); else {
                if ((mContext.mFlags & Callback.ASYNC) != 0)
                    throw new SecRTException(Context.INVALID_PARAM);
                cb = new Callback();
            }
            // This path takes no claim on the context, so it neither checks nor sets
            // mCurrentRequestor and answers even while another request is pending.
            if (mSetACLFromParentNOOP) {
                // In asynchronous mode the callback is called at once with status SUCCESS, and the
                // method then reports ASYNC to the caller.
                if ((mContext.mFlags & Callback.ASYNC) != 0) {
                    cb.mStatus = Context.SUCCESS;
                    cb.onManagement();
                    cb.mStatus = Context.ASYNC;
                } else {
                    cb.mStatus = Context.SUCCESS;
                }
            } else
                cb.mStatus = Context.NOT_IMPLEMENTED;
        } catch (SecRTException e) {
            if (cb == null) return e.mErrorCode;
            cb.mStatus = e.mErrorCode;
        }
        return cb.mStatus;
    }

    /**
     * incDefault travels in the boolean slot of the longer request form, and onData sets cb.mACL
     * from the decoded reply.
     */
    @Override
    public synchronized int getACL(String id, Resource r, boolean incDefault, Callback cb) {
        int status;
        try {
            if (cb != null) cb.clear(); else {
                if ((mContext.mFlags & Callback.ASYNC) != 0)
                    throw new SecRTException(Context.INVALID_PARAM);
                cb = new Callback();
            }
            if (mContext.mCurrentRequestor != null)
                throw new SecRTException(Context.IN_PROGRESS);
            mCallback = cb;
            mPendingMessage =
                Comm.generateManagementRequest(this, mPrincipal, id, r, null, "getACL", 
                                               null, incDefault, null);
            mPendingMessageType = Comm.RequestTypeManagement;
            mContext.mCurrentRequestor = this;
            status = mContext.mRRSession.send(mPendingMessage);
            if ((mContext.mFlags & Callback.ASYNC) != 0) {
                if (status != Context.SUCCESS && status != Context.ASYNC)
                    mContext.mCurrentRequestor = null;
                return status;
            }
            cb.mStatus = status;
            if (cb.mStatus != Context.SUCCESS) {
                mContext.mCurrentRequestor = null;
                return cb.mStatus;
            }
            status = onData(mContext.mRRSession.mReply);
            if (status != Context.SUCCESS)
                cb.mStatus = status;
        } catch (SecRTException e) {
            if (cb == null) return e.mErrorCode;
            cb.mStatus = e.mErrorCode;
        }
        return cb.mStatus;
    }

    /**
     * type and cascade fill the type and boolean slots of the longer request form; no resource
     * object or ACL is sent.
     */
    @Override
    public synchronized int deleteResource(String id, String type, boolean cascade, Callback cb) {
        int status;
        try {
            if (cb != null) cb.clear(); else {
                if ((mContext.mFlags & Callback.ASYNC) != 0)
                    throw new SecRTException(Context.INVALID_PARAM);
                cb = new Callback();
            }
            if (mContext.mCurrentRequestor != null)
                throw new SecRTException(Context.IN_PROGRESS);
            mCallback = cb;
            mPendingMessage =
                Comm.generateManagementRequest(this, mPrincipal, id, null, null, "deleteResource", 
                                               type, cascade, null);
            mPendingMessageType = Comm.RequestTypeManagement;
            mContext.mCurrentRequestor = this;
            status = mContext.mRRSession.send(mPendingMessage);
            if ((mContext.mFlags & Callback.ASYNC) != 0) {
                if (status != Context.SUCCESS && status != Context.ASYNC)
                    mContext.mCurrentRequestor = null;
                return status;
            }
            cb.mStatus = status;
            if (cb.mStatus != Context.SUCCESS) {
                mContext.mCurrentRequestor = null;
                return cb.mStatus;
            }
            status = onData(mContext.mRRSession.mReply);
            if (status != Context.SUCCESS)
                cb.mStatus = status;
        } catch (SecRTException e) {
            if (cb == null) return e.mErrorCode;
            cb.mStatus = e.mErrorCode;
        }
        return cb.mStatus;
    }

    /**
     * oldId goes in the id slot and newId in the last slot of the request, alongside type and
     * cascade.
     */
    @Override
    public synchronized int renameResource(String oldId, String type, String newId, boolean cascade, Callback cb) {
        int status;
        try {
            if (cb != null) cb.clear(); else {
                if ((mContext.mFlags & Callback.ASYNC) != 0)
                    throw new SecRTException(Context.INVALID_PARAM);
                cb = new Callback();
            }
            if (mContext.mCurrentRequestor != null)
                throw new SecRTException(Context.IN_PROGRESS);
            mCallback = cb;
            mPendingMessage =
                Comm.generateManagementRequest(this, mPrincipal, oldId, null, null, "renameResource", 
                                               type, cascade, newId);
            mPendingMessageType = Comm.RequestTypeManagement;
            mContext.mCurrentRequestor = this;
            status = mContext.mRRSession.send(mPendingMessage);
            if ((mContext.mFlags & Callback.ASYNC) != 0) {
                if (status != Context.SUCCESS && status != Context.ASYNC)
                    mContext.mCurrentRequestor = null;
                return status;
            }
            cb.mStatus = status;
            if (cb.mStatus != Context.SUCCESS) {
                mContext.mCurrentRequestor = null;
                return cb.mStatus;
            }
            status = onData(mContext.mRRSession.mReply);
            if (status != Context.SUCCESS)
                cb.mStatus = status;
        } catch (SecRTException e) {
            if (cb == null) return e.mErrorCode;
            cb.mStatus = e.mErrorCode;
        }
        return cb.mStatus;
    }

    /**
     * patn is sent as the request id, with no type and a false flag; the results reach cb through
     * onData.
     */
    @Override
    public synchronized int getAllResources(String patn, Callback cb) {
        int status;
        try {
            if (cb != null) cb.clear(); else {
                if ((mContext.mFlags & Callback.ASYNC) != 0)
                    throw new SecRTException(Context.INVALID_PARAM);
                cb = new Callback();
            }
            if (mContext.mCurrentRequestor != null)
                throw new SecRTException(Context.IN_PROGRESS);
            mCallback = cb;
            mPendingMessage =
                Comm.generateManagementRequest(this, mPrincipal, patn, null, null, "getAllResources", 
                                               null, false, null);
            mPendingMessageType = Comm.RequestTypeManagement;
            mContext.mCurrentRequestor = this;
            status = mContext.mRRSession.send(mPendingMessage);
            if ((mContext.mFlags & Callback.ASYNC) != 0) {
                if (status != Context.SUCCESS && status != Context.ASYNC)
                    mContext.mCurrentRequestor = null;
                return status;
            }
            cb.mStatus = status;
            if (cb.mStatus != Context.SUCCESS) {
                mContext.mCurrentRequestor = null;
                return cb.mStatus;
            }
            status = onData(mContext.mRRSession.mReply);
            if (status != Context.SUCCESS)
                cb.mStatus = status;
        } catch (SecRTException e) {
            if (cb == null) return e.mErrorCode;
            cb.mStatus = e.mErrorCode;
        }
        return cb.mStatus;
    }

    /**
     * Same flow as getAllResources; onData sets cb.mUsers from the decoded reply along with the
     * other result fields.
     */
    @Override
    public synchronized int getAllUsers(String patn, Callback cb) {
        int status;
        try {
            if (cb != null) cb.clear(); else {
                if ((mContext.mFlags & Callback.ASYNC) != 0)
                    throw new SecRTException(Context.INVALID_PARAM);
                cb = new Callback();
            }
            if (mContext.mCurrentRequestor != null)
                throw new SecRTException(Context.IN_PROGRESS);
            mCallback = cb;
            mPendingMessage =
                Comm.generateManagementRequest(this, mPrincipal, patn, null, null, "getAllUsers", 
                                               null, false, null);
            mPendingMessageType = Comm.RequestTypeManagement;
            mContext.mCurrentRequestor = this;
            status = mContext.mRRSession.send(mPendingMessage);
            if ((mContext.mFlags & Callback.ASYNC) != 0) {
                if (status != Context.SUCCESS && status != Context.ASYNC)
                    mContext.mCurrentRequestor = null;
                return status;
            }
            cb.mStatus = status;
            if (cb.mStatus != Context.SUCCESS) {
                mContext.mCurrentRequestor = null;
                return cb.mStatus;
            }
            status = onData(mContext.mRRSession.mReply);
            if (status != Context.SUCCESS)
                cb.mStatus = status;
        } catch (SecRTException e) {
            if (cb == null) return e.mErrorCode;
            cb.mStatus = e.mErrorCode;
        }
        return cb.mStatus;
    }

    /**
     * Same flow as getAllUsers, with the listing name getAllUserDirs.
     */
    @Override
    public synchronized int getAllUserDirs(String patn, Callback cb) {
        int status;
        try {
            if (cb != null) cb.clear(); else {
                if ((mContext.mFlags & Callback.ASYNC) != 0)
                    throw new SecRTException(Context.INVALID_PARAM);
                cb = new Callback();
            }
            if (mContext.mCurrentRequestor != null)
                throw new SecRTException(Context.IN_PROGRESS);
            mCallback = cb;
            mPendingMessage =
                Comm.generateManagementRequest(this, mPrincipal, patn, null, null, "getAllUserDirs",
                                               null, false, null);
            mPendingMessageType = Comm.RequestTypeManagement;
            mContext.mCurrentRequestor = this;
            status = mContext.mRRSession.send(mPendingMessage);
            if ((mContext.mFlags & Callback.ASYNC) != 0) {
                if (status != Context.SUCCESS && status != Context.ASYNC)
                    mContext.mCurrentRequestor = null;
                return status;
            }
            cb.mStatus = status;
            if (cb.mStatus != Context.SUCCESS) {
                mContext.mCurrentRequestor = null;
                return cb.mStatus;
            }
            status = onData(mContext.mRRSession.mReply);
            if (status != Context.SUCCESS)
                cb.mStatus = status;
        } catch (SecRTException e) {
            if (cb == null) return e.mErrorCode;
            cb.mStatus = e.mErrorCode;
        }
        return cb.mStatus;
    }

    /**
     * Sends only the principal and the method name; onData sets cb.mSessionVars from the decoded
     * reply.
     */
    @Override
    public synchronized int getHTTPSessionVars(Callback cb) {
        int status;
        try {
            if (cb != null) cb.clear(); else {
                if ((mContext.mFlags & Callback.ASYNC) != 0)
                    throw new SecRTException(Context.INVALID_PARAM);
                cb = new Callback();
            }
            if (mContext.mCurrentRequestor != null)
                throw new SecRTException(Context.IN_PROGRESS);
            mCallback = cb;
            mPendingMessage =
                Comm.generateManagementRequest(this, mPrincipal, null, null, null, "getHTTPSessionVars",
                                               null, false, null);
            mPendingMessageType = Comm.RequestTypeManagement;
            mContext.mCurrentRequestor = this;
            status = mContext.mRRSession.send(mPendingMessage);
            if ((mContext.mFlags & Callback.ASYNC) != 0) {
                if (status != Context.SUCCESS && status != Context.ASYNC)
                    mContext.mCurrentRequestor = null;
                return status;
            }
            cb.mStatus = status;
            if (cb.mStatus != Context.SUCCESS) {
                mContext.mCurrentRequestor = null;
                return cb.mStatus;
            }
            status = onData(mContext.mRRSession.mReply);
            if (status != Context.SUCCESS)
                cb.mStatus = status;
        } catch (SecRTException e) {
            if (cb == null) return e.mErrorCode;
            cb.mStatus = e.mErrorCode;
        }
        return cb.mStatus;
    }

    /**
     * Handles the reply to the pending request. The synchronous request methods call it directly,
     * and asynchronous sends reach it through Requestor. The transport status from the session's
     * callback is the starting result, and the reply is decoded only when that status is SUCCESS.
     * The returned status is read before the asynchronous callback runs, and a RuntimeException
     * from onManagement is swallowed so it never leaves this method.
     */
    @Override
    public int onData(TibrvMsg reply) {
        ManagementProxy pending = (ManagementProxy)mContext.mCurrentRequestor;
        boolean isAsync = ((mContext.mFlags & Callback.ASYNC) != 0);
        // The context is released before decoding, so a failed decode still leaves it free for the
        // next request.
        mContext.mCurrentRequestor = null;
        // Example: if the session's callback holds an error code, no decoding happens, and that
        // code is both stored in mCallback and returned.
        mCallback.mStatus = mContext.mRRSession.mCallback.mStatus;
        try {
            if (mCallback.mStatus == Context.SUCCESS) {
                Comm.DecodeManagementResponseReturn ret =
                    Comm.decodeManagementResponse(reply, mPendingMessage, this);
                // The decoded result code replaces the transport SUCCESS, so a request refused by
                // the server reports the server's code.
                mCallback.mStatus = ret.mResultCode;
                mCallback.mACL = ret.mACL;
                mCallback.mSessionVars = ret.mSessionVars;
                mCallback.mUsers = ret.mUsers;
                // Lets the callback reach the management object whose request produced it.
                mCallback.mManagement = this;
                // A null flag in the decoded reply keeps the value learned earlier.
                if (ret.mSetACLFromParentNOOP != null)
                    mSetACLFromParentNOOP = ret.mSetACLFromParentNOOP.booleanValue();
            }
        } catch (SecRTException se) {
            // A decode failure becomes the callback status instead of propagating to the caller.
            mCallback.mStatus = se.mErrorCode;
        }
        // Read before onManagement runs, so any change the callback makes to mStatus does not
        // alter the returned value.
        int status = mCallback.mStatus;
        // Only the management request type is ever set by this class; any other value throws.
        switch (mPendingMessageType) {
        case Comm.RequestTypeManagement:
            // Only asynchronous mode notifies the callback here; synchronous callers get the
            // status returned and read the results from their Callback.
            if ((mContext.mFlags & Callback.ASYNC) != 0) 
                try { mCallback.onManagement(); } catch (RuntimeException rte) {}
            break;
        default:
            throw new RuntimeException();
        }
        return status;
    }
}
