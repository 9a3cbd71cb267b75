/*
 * Holds a callback, transport, subject and timeout, and on init() opens a RequestReplySession over
 * that transport, reporting progress through Callback status codes. The expected order is
 * construct, optionally set mProps, call init(), create principals or management objects, then
 * deinit(). The inner MyRRCallback forwards the session's init status to the user Callback and
 * hands replies to mCurrentRequestor.
 */
package com.tibco.security;

import com.tibco.security.communication.RequestReplyCallback;
import com.tibco.security.communication.RequestReplySession;
import com.tibco.security.communication.Requestor;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvTransport;

import java.util.Properties;

class ContextProxy extends ContextPriv
{
	String mSubject;
	TibrvTransport mTransport;
	protected boolean mOwnTransport;
	protected Requestor mCurrentRequestor;
	protected RequestReplySession mRRSession;
	protected MyRRCallback mRRCallback;
	int mTimeout;
	protected int mFlags;
	protected Callback mCallback;
	Properties mProps = new Properties();
	private boolean opensTibrv = true;

	ContextProxy() {
		this(null, null, 15000, ContextFactory.defaultSubject, true);
		// Set after delegating so that contexts built by the no-argument constructor skip
		// Tibrv.open in init() and Tibrv.close in deinit().
		opensTibrv = false;
	}

	ContextProxy(final TibrvTransport t, final Callback cb, final int timeout, final String subject, final boolean ownsTransport)
	{
		super();

		if (cb != null) {
			mCallback = cb;		
		} else {
			mCallback = new Callback();
		}
		mCurrentRequestor = null;
		// Flags are copied once here, so later changes to the callback's flags do not switch this
		// context between sync and async.
		mFlags = mCallback.mFlags;

		mRRSession = null;

		mRRCallback = new MyRRCallback();

		mTimeout = timeout;
		mSubject = subject;
		mTransport = t;
		mOwnTransport = ownsTransport;
	}

	public static Capabilities getCapabilities()
	{
		return new Capabilities();
	}

	public Capabilities describeCapabilities()
	{
		return getCapabilities();
	}

	public int init()
	{
		int out = 1;
		try {
			if (opensTibrv) {
				Tibrv.open();
			}

			// With the ASYNC bit clear, init reports SUCCESS; with it set, it reports
			// Context.ASYNC.
			boolean twoway = ((mFlags & Callback.ASYNC) == 0);
			if (twoway) {
				mCallback.mStatus = Context.SUCCESS;
			} else {
				mCallback.mStatus = Context.ASYNC;
			}
			mRRCallback.mStatus = mCallback.mStatus;
			
			out = mCallback.mStatus;

			Properties props = mProps;
			// Builds a transport from mProps when none was given or it is no longer valid; with
			// the empty default Properties this yields an RVD transport on daemon "tcp:7500".
			if (mTransport == null || !mTransport.isValid()) {
				mTransport = ContextFactory.propsToRVXport(props);
	    	}
						
	        mRRSession = new RequestReplySession(mRRCallback, mTimeout, mSubject, mTransport, twoway, mOwnTransport);
	        // Only a status other than SUCCESS or ASYNC left on the session callback after
	        // construction replaces the value returned.
	        if (mRRCallback.mStatus != Context.SUCCESS && mRRCallback.mStatus != Context.ASYNC) {
	        	out = mRRCallback.mStatus;
	        }
		
		} catch (SecRTException ex) {
			// The exception's error code is stored on the user callback and becomes the returned
			// value.
			mCallback.mStatus = ex.mErrorCode;
			out = mRRCallback.mStatus;
			out = mCallback.mStatus;
		} catch (TibrvException ex) {
			mCallback.mStatus = Context.FAILURE;
			out = mCallback.mStatus;
		}
		
		return out;
	}

	public void deinit()
	{
		if (mRRSession != null) {
			mRRSession.deinit();
			// Clearing the reference makes a later call, such as the one from finalize, skip the
			// session teardown.
			mRRSession = null;
		} 
		try {
		    if (opensTibrv) {
		        Tibrv.close();
		    }
		} catch (TibrvException ex) {
		}
	}

	public void finalize() throws Throwable
	{
			// deinitialize just in case this has not previously been done
			deinit();
			super.finalize();
	}

	/**
	 * @return the PrincipalProxy corresponding to the provided name
	 */
	public Principal newPrincipal(String name)
	{
		PrincipalProxy p = new PrincipalProxy(this, name);
		return p;
	}

	/**
	 * @return the PrincipalProxy corresponding to the provided name and credential
	 */
	public Principal newPrincipal(String name, AuthenticationStatement c)
	{
		PrincipalProxy p = new PrincipalProxy(this, name, c);
		return p;
	}

	public Resource newResource(String name, String svc)
	{
		return new ResourcePriv(name, svc);
	}

	/**
	 * construct a new Statement from the input buffer.
	 * If the buffer is invalid or of the wrong kind,
	 * null is returned.
	 */
	public Statement newStatement(byte[] buffer) throws SecRTException
	{
		return statementFromBuffer(buffer);
	}

	/**
	 * allocate and initialize an object that allows Management actions to be performed
	 */
	public int getManagement(Callback cb, Principal p)
	{
		int out;
		try {
			// Only principals created by this proxy type are accepted; any other Principal yields
			// INVALID_PARAM.
			if ( !(p instanceof PrincipalProxy) ) {
				throw new SecRTException(Context.INVALID_PARAM);
			}

			PrincipalProxy pp = (PrincipalProxy)p;
			if (cb != null) {
				cb.clear();
			} else {
				// A null callback is permitted only in synchronous mode; with the ASYNC flag set
				// the call returns INVALID_PARAM.
				if ((mFlags & Callback.ASYNC) != 0) {
					throw new SecRTException(Context.INVALID_PARAM);
				}
				cb = new Callback();
			}
			ManagementProxy management = new ManagementProxy(this, pp);
			cb.mStatus = management.init(cb);
			out = cb.mStatus;
		} catch (SecRTException ex) {
			// cb can still be null here when the exception came from the principal or flag checks,
			// so the code is returned directly.
			if (cb == null) {
				return ex.mErrorCode;
			}
			cb.mStatus = ex.mErrorCode;
			out = cb.mStatus;
		}
		return out;
	}

	class MyRRCallback extends RequestReplyCallback {
		protected void onInit() {
			mCallback.mStatus = mStatus;
			mCallback.onContextInit();
		}

		/**
		 * Requires mCurrentRequestor to be set before a reply arrives.
		 */
		protected void onReply() {
			mRRSession.mPendingMessage = null;
			mCurrentRequestor.onData(mRRSession.mReply);
		}
	}
	
	protected void onReply() {
		mCurrentRequestor.onData(mRRSession.mReply);
		mRRSession.mPendingMessage = null;
	}

	protected void onInit() {
		mCallback.mStatus = mRRSession.mStatus;
		try {
			mCallback.onContextInit();
		} catch (RuntimeException ex) {
		}
	}

	boolean onPolicyCheckImpl(Object pd, Object pm, int apid, Object privPolicies)
	{
		// Every policy check is granted.
		return true;
	}

	@Override
	protected int verifySignature (byte[] b, Object[] paramOut, boolean[] okToCache)
	{
		// Results are never cacheable; returns 1 only when paramOut is given and the bytes fail to
		// parse as a TibrvMsg, otherwise 0.
		if (okToCache != null) {
			okToCache[0] = false;
		}
		if (paramOut != null) {
			try {
					paramOut[0] = new TibrvMsg(b);
			} catch (TibrvException e) {
					return 1;
			}
		}
		return 0;
	}
}
