/*
 * Sends a principal's authentication, authorization and HTTP-session validation requests over the
 * context's request/reply session and routes each reply into a Callback. Each request method first
 * prepares a Callback and refuses to start while the context's mCurrentRequestor is set. It then
 * builds a message with Comm.generateRequest, records the message and its type in mPendingMessage
 * and mPendingMessageType, claims the mCurrentRequestor slot and sends. Without the ASYNC flag the
 * method passes the session's reply to onData itself. With ASYNC it returns the send result, and
 * onData later fires the callback hook that matches the pending type. mCurrentRequestor is the
 * context-wide slot that allows only one request in flight.
 */
package com.tibco.security;

import com.tibco.security.communication.Requestor;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;

class PrincipalProxy extends PrincipalPriv implements Requestor
{
	/**
	 * Shared context; its mFlags, mCurrentRequestor and mRRSession drive every request made here.
	 */
	protected ContextProxy	mContext;
	/**
	 * Callback of the request in flight; onData writes the status, statement, properties and
	 * status codes into it.
	 */
	protected Callback mCallback;
	/**
	 * Request last sent; onData hands it to Comm.decodeResponse, so it must still hold this
	 * request's message when the reply is decoded.
	 */
	TibrvMsg mPendingMessage;
	/**
	 * One of the three Comm request-type constants; onData picks its branch from it and throws on
	 * any other value.
	 */
	int mPendingMessageType;

	PrincipalProxy(ContextProxy context)
	{
		this(context,null,null);
	}

	PrincipalProxy(ContextProxy context, String name)
	{
		this(context,name,null);
	}

	/**
	 * Both shorter constructors delegate here with a null name and/or statement; a new proxy has
	 * no pending request.
	 */
	PrincipalProxy(ContextProxy context, String name, AuthenticationStatement as)
	{
		super(name,as);

		mContext = context;
		mCallback = null;
		mPendingMessage = null;
		mPendingMessageType = 0;
	}

	/**
	 * Returns the request status; with context flag ASYNC set, returns the send result at once and the
	 * outcome arrives later through the callback.
	 */
	public synchronized int authenticate(Callback callback, byte[] extraInfo, byte[][] hdrProperties)
	{
		Callback task = null;
		try
		{
			if (callback != null)
			{
				task = callback;
				// A caller-supplied callback is reset with clear() before it receives this
				// request's results.
				task.clear();
			}
			else
			{
				// With flag ASYNC set the result is only delivered through a callback, so a
				// caller-supplied callback is required (INVALID_PARAM).
				if ((mContext.mFlags & Callback.ASYNC) != 0)
				{
					throw new SecRTException(Context.INVALID_PARAM);
				}

				// Synchronous callers with no callback get a private one, whose status becomes the
				// return value.
				task = new Callback();
			}
			// Authentication needs a credential; FAILURE otherwise.
			if (mCredential == null)
			{
				throw new SecRTException(Context.FAILURE);
			}

			// IN_PROGRESS when another request on this context is still awaiting its reply.
			if (mContext.mCurrentRequestor != null)
			{
				throw new SecRTException(Context.IN_PROGRESS);
			}
			// Assigned only after every check passes, so a refused request leaves the previous
			// callback in place.
			mCallback = task;

			mPendingMessage = Comm.generateRequest(mContext, this, mCallback.mFlags, extraInfo, false, null);
			mPendingMessageType = Comm.RequestTypeAuthentication;
			// The slot is claimed before send so the reply finds this requestor; each failing
			// branch below frees it again.
			mContext.mCurrentRequestor = this;

			int res = mContext.mRRSession.send(mPendingMessage);

			// In ASYNC mode, SUCCESS or ASYNC from send means a reply is pending, so the slot
			// stays taken until onData frees it; any other code frees it at once.
			if ((mContext.mFlags & Callback.ASYNC) != 0)
			{
				if (res != Context.SUCCESS && res != Context.ASYNC)
				{
					mContext.mCurrentRequestor = null;
				}
				return res;
			}

			task.mStatus = res;

			if (task.mStatus != Context.SUCCESS)
			{
				// ensure the context won't be waiting for a reply
				mContext.mCurrentRequestor = null;
				return task.mStatus;
			}

			// After a successful send the reply in mRRSession.mReply goes through onData, which
			// fills the callback; a non-SUCCESS result from onData becomes the status.
			if ((res = onData(mContext.mRRSession.mReply)) != Context.SUCCESS)
			{
				task.mStatus = res;
			}

			return task.mStatus;
		}
		catch (SecRTException e)
		{
			// task is still null only when the ASYNC missing-callback check throws, so the code is
			// returned without touching a callback.
			if (task == null)
			{
				return e.mErrorCode;
			}
			task.mStatus = e.mErrorCode;
			return task.mStatus;
		}
	}

	/**
	 * Same flow as authenticate, but the request also lists resources and hdrProperties.
	 */
	public synchronized int authorize(Resource[] resources, Callback callback, byte[] extraInfo, String hdrProperties)
	{
		Callback task = null;
		try
		{
			if (callback != null)
			{
				task = callback;
				task.clear();
			}
			else
			{
				if ((mContext.mFlags & Callback.ASYNC) != 0)
				{
					throw new SecRTException(Context.INVALID_PARAM);
				}

				task = new Callback();
			}

			// Unlike authenticate, an authentication statement without a credential is enough;
			// FAILURE only when both are missing.
			if (mCredential == null && !hasAuthenticationStatement())
			{
				throw new SecRTException(Context.FAILURE);
			}

			if (mContext.mCurrentRequestor != null)
			{
				throw new SecRTException(Context.IN_PROGRESS);
			}

			mCallback = task;
			mPendingMessage = Comm.generateRequest(mContext, this, mCallback != null ? mCallback.mFlags : 0, extraInfo, resources, false, hdrProperties);
			// This type selects the authorize branch in onData; the authentication type is
			// authenticate and the authentication-ticket type is HTTP session validation.
			mPendingMessageType = Comm.RequestTypeAuthorization;
			mContext.mCurrentRequestor = this;			
			int res = mContext.mRRSession.send(mPendingMessage);

			if ((mContext.mFlags & Callback.ASYNC) != 0)
			{
				if (res != Context.SUCCESS && res != Context.ASYNC)
				{
					mContext.mCurrentRequestor = null;
				}
				return res;
			}

			task.mStatus = res;

			if (task.mStatus != Context.SUCCESS)
			{
				// ensure the context won't be waiting for a reply
				mContext.mCurrentRequestor = null;
				return task.mStatus;
			}

			if ((res = onData(mContext.mRRSession.mReply)) != Context.SUCCESS)
			{
				task.mStatus = res;
			}
			
			return task.mStatus;
		}
		catch (SecRTException e)
		{
			if (task == null)
			{
				return e.mErrorCode;
			}
			task.mStatus = e.mErrorCode;
			return task.mStatus;
		}
	}

	/**
	 * Finishes the request in flight and returns the final callback status. It frees the context
	 * slot, copies the session status, decodes the reply on SUCCESS, then for ASYNC contexts calls
	 * the hook that matches mPendingMessageType.
	 */
	public int onData(TibrvMsg msg)
	{
		// Captured before the slot is cleared; in the authentication branch the decoded statement
		// is stored on it.
		PrincipalProxy self = (PrincipalProxy) mContext.mCurrentRequestor;
		boolean notification = (mContext.mFlags & Callback.ASYNC) != 0;

		mContext.mCurrentRequestor = null;

		// The session's own status decides whether the reply is decoded at all; on any other
		// status the callback's statement fields are left as they are.
		mCallback.mStatus = mContext.mRRSession.mCallback.mStatus;

		try
		{
			if (mCallback.mStatus == Context.SUCCESS)
			{
				Comm.DecodeResponseReturn res = Comm.decodeResponse(msg, mPendingMessage, mContext);

				mCallback.mStatus = res.mResultCode;
				mCallback.mStatement = res.mStatement;
				mCallback.mProps = res.mProps;
				mCallback.mStatusCodes = res.mStatusCodes;
			}
		}
		catch(SecRTException e)
		{
			// A decode error becomes the status instead of propagating.
			mCallback.mStatus = e.mErrorCode;
		}

		// Taken before the hooks run, and their RuntimeExceptions are swallowed, so a hook can't
		// change the returned code.
		int ret = mCallback.mStatus;

		switch(mPendingMessageType)
		{
			case Comm.RequestTypeAuthorization:
				// Hooks fire only for ASYNC contexts; synchronous callers read the Callback after
				// their request method returns.
				if (notification)
				{
					try
					{
						mCallback.onAuthorize();
					}
					catch (RuntimeException rte)
					{

					}
				}
				break;
			case Comm.RequestTypeAuthenticationTicket:
				if (notification)
				{
					try
					{
						mCallback.onValidate();
					}
					catch (RuntimeException rte)
					{

					}
				}
				break;
			case Comm.RequestTypeAuthentication:
				// Status YES with a statement: an authentication statement is stored on the
				// requesting principal, and unless callback flags 0x18 ask for it, it is not
				// handed back to the callback.
				if (mCallback.mStatus == Context.YES &&
					mCallback.mStatement != null)
				{
					if (mCallback.mStatement instanceof AuthenticationStatement)
					{
						self.mStatement = (AuthenticationStatement) mCallback.mStatement;
					}

					// For example, flags 0x08 or 0x10 keep the statement on the callback, while
					// flags 0 drop it after it is stored on the requestor.
					if ((mCallback.mFlags & 0x18) == 0)
					{
						mCallback.mStatement = null;
					}
				}
				if (notification)
				{
					try
					{
						mCallback.onAuthenticate();
					}
					catch (RuntimeException rte)
					{

					}
				}
				break;
			default:
				// Reached only when mPendingMessageType holds none of the three request types,
				// after the slot has already been freed.
				throw new RuntimeException();
		}

		return ret;
	}

	
	/**
	 * Validates an HTTP session. The credential goes to Comm.generateRequest, and each serverName
	 * row supplies a field name [0] and string value [1] for a nested HTTPSessionVars message.
	 * Unlike authenticate and authorize, this method is not synchronized and does not require a
	 * credential on the principal.
	 */
	public int validateHTTPSession(String[][] serverName, Callback callback, byte[] credential)
	{
		Callback task = null;
		
		try
		{
			if (callback != null)
			{
				task = callback;
				task.clear();
			}
			else
			{
				if ((mContext.mFlags & Callback.ASYNC) != 0)
				{
					throw new SecRTException(Context.INVALID_PARAM);
				}

				task = new Callback();
			}

			if (mContext.mCurrentRequestor != null)
			{
				throw new SecRTException(Context.IN_PROGRESS);
			}
			mCallback = task;

			TibrvMsg pendingMessage =
			Comm.generateRequest(
				mContext,
				this,
				mCallback.mFlags,
				credential,
				true,
				null);

			TibrvMsg msg = new TibrvMsg();

			try
			{
				// For example, rows {"a","1"} and {"b","2"} give fields a=1 and b=2 in the nested
				// message.
				for (int iter = 0; iter < serverName.length; iter++)
				{
					msg.add(serverName[iter][0], serverName[iter][1]);
				}

				pendingMessage.add("HTTPSessionVars", msg);
			}
			catch (TibrvException e)
			{
				// A Rendezvous error while building the message returns its code before
				// mPendingMessage or the slot is touched.
				task.mStatus = e.error;
				return task.mStatus;
			}

			mPendingMessage = pendingMessage;
			mPendingMessageType = Comm.RequestTypeAuthenticationTicket;
			mContext.mCurrentRequestor = this;

			int res = mContext.mRRSession.send(mPendingMessage);

			if ((mContext.mFlags & Callback.ASYNC) != 0)
			{
				if (res != Context.SUCCESS && res != Context.ASYNC)
				{
					mContext.mCurrentRequestor = null;
				}
				return res;
			}

			task.mStatus = res;

			if (task.mStatus != Context.SUCCESS)
			{
				// ensure the context won't be waiting for a reply
				mContext.mCurrentRequestor = null;
				return task.mStatus;
			}

			if ((res = onData(mContext.mRRSession.mReply)) != Context.SUCCESS)
			{
				task.mStatus = res;
			}

			return task.mStatus;
		}
		catch (SecRTException e)
		{
			if (task == null)
			{
				return e.mErrorCode;
			}
			task.mStatus = e.mErrorCode;
			return task.mStatus;
		}
	}

	public int validate(String[][] serverName, Callback task, byte[] token)
	{
		// Always returns NOT_IMPLEMENTED.
		return Context.NOT_IMPLEMENTED;
	}
}
