package com.tibco.infra.repository;

import com.tibco.repo.CommitData;
import com.tibco.repo.CommitListener;
import com.tibco.security.Callback;
import com.tibco.security.SignedAuthenticationStatement;

/**
 * The synchronous callback for a secured Repository Connection.
 * The callback methods for initialization, authentication and authorization are 
 * overrided here to be called synchronously. From within each of these the super
 * method of the callback base is called to do the asynchronous calls
 */
class SecurityCallback
	extends Callback {

	public SecurityCallback() {
		// The callback state is reset so the status fields start from known values before the
		// first sync call.
		clear();
	}
	
	public void onSyncContextInit() 
		throws RepoSecurityException{
		// Only status 0 lets initialization proceed; any other code is reported in the exception
		// text.
		if(mStatus == 0) {
			super.onContextInit();
			return;
		}
		throw new RepoSecurityException("Security initialization failed:" + new Integer(mStatus).toString());
	}
	public SignedAuthenticationStatement onSyncAuthenticate() 
		throws RepoSecurityException {
		// mStatus holds the result code reported by the security callback
		switch (mStatus) {
			case 1:
				throw new RepoSecurityException("Security authentication failure");
			case 2:
				// Status 2 counts as success only when a statement of the right type was
				// delivered; otherwise it is an error.
				if (mStatement != null) {
					if (mStatement instanceof SignedAuthenticationStatement) {
						SignedAuthenticationStatement statemnt = (SignedAuthenticationStatement) mStatement;
						// The base callback runs only on the successful path, never before a
						// throw.
						super.onAuthenticate();
						return statemnt;
					}
					throw new RepoSecurityException("Security authentication Statement is wrong kind");
				}
				throw new RepoSecurityException(RepoSecurityErrorMessage.REPO_SECURITY_AUTHENTICATION_NO_STATEMENT);
			case 3:
				// Status 3 maps to a bad user or password.
				throw new RepoSecurityNotAuthenticateException();
			case 5:
				throw new RepoSecurityException("Security context is not initialized");
			case 10:
				throw new RepoSecurityException("Security authentication : Timeout waiting for authentication");
			default:
				// Any code not listed ends up here, with the code appended to the message.
				throw new RepoSecurityException(RepoSecurityErrorMessage.REPO_SECURITY_AUTHENTICATION_UNEXPECTED+ new Integer(mStatus).toString());
		}
	}
	public boolean onSyncAuthorize() throws RepoSecurityException{
		boolean authorized = false;
		// mStatus holds the result code reported by the security callback
		switch (mStatus) {
			case 5:
				throw new RepoSecurityException("Security context is not initialized");
			case 0:
				// Status 0 grants access only when the first status code reads as 2. Null codes
				// leave access denied, and a non-numeric first code throws NumberFormatException.
				if (mStatusCodes != null && new Integer(mStatusCodes.get(0).toString()).intValue() == 2) {
					authorized = true;
				}
				break;
			case 1:
				throw new RepoSecurityException("Security authorize failed");
			case 3:
				// Status 3 is a plain denial: it returns false instead of throwing.
				authorized = false;
				break;
			case 10:
				throw new RepoSecurityException("Security authorization timeout");
			case 13:
				throw new RepoSecurityException("Security authorization staement expired");
			default:
				throw new RepoSecurityException("Unexpected Return from Authorize():"+mStatus);
		}
		// This is reached only for status 0 and 3; every other code has already thrown.
		super.onAuthorize();
		return authorized;
	}
	class DummyClient implements CommitListener {
		@Override
		public void commitNotify(CommitData data) {
		}
	}

}
