/*
 * Holds one principal's name together with the expiration and serialized bytes of its signed
 * authentication statement. The constructor and replaceSignedAuthenticationStatement check every
 * part before use. validateWithCachedOne accepts a presented statement only when its bytes match
 * the cached bytes and the cached expiration is still in the future. Both methods lock the User,
 * so a check never sees a half-replaced statement.
 */
package com.tibco.repo.secure;

import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.repo.RepoLog;
import com.tibco.security.SignedAuthenticationStatement;

import java.util.Arrays;
import java.util.Date;

public class User {
	public boolean	mIsValid;
	private String userName;
	private Date expiration;
	private byte[] authBuffer;

  /**
   * Package-private, so Users are created inside this package. A statement lacking a name, an
   * expiration or a buffer throws, and mIsValid is set only after all checks pass.
   */
  User(SignedAuthenticationStatement iAuthStatement) throws RepoSecurityException {

    if (iAuthStatement == null)
      throw new RepoSecurityException("Invalid SignedAuthenticationStatement");

    String lUserName = iAuthStatement.getPrincipalName();

    if (lUserName == null)
      throw new RepoSecurityException("Invalid user name in the SignedAuthenticationStatement");

    Date date = iAuthStatement.getExpiration();
    if (date == null)
      throw new RepoSecurityException("Invalid date in the SignedAuthenticationStatement");
    expiration = date;

    authBuffer = iAuthStatement.toBuffer();
    if (authBuffer == null)
      throw new RepoSecurityException("Empty SignedAuthenticationStatement");

    userName = lUserName;
    mIsValid = true;
  }

	public synchronized boolean validateWithCachedOne(SignedAuthenticationStatement iAuthStatement) {
		boolean authStatus = false;
		if (iAuthStatement == null)
			return authStatus;

		byte[] buffer = iAuthStatement.toBuffer();
		if (buffer == null)
			return authStatus;

    // The else belongs to the inner if: a byte match that has expired is logged and rejected,
    // while a mismatch returns false with no log.
    if (Arrays.equals( authBuffer, buffer))
      if (expiration.after(new Date()))
        authStatus = true;
      else
  			RepoLog.verbose("Cached SignedAuthenticationStatement has expired at " + expiration.toString());

  	return authStatus;
  }

  public synchronized void replaceSignedAuthenticationStatement(SignedAuthenticationStatement iAuthStatement) throws RepoSecurityException {
    if (iAuthStatement == null)
      throw new RepoSecurityException("Invalid SignedAuthenticationStatement");

    String lUserName = iAuthStatement.getPrincipalName();

    if (lUserName == null)
        throw new RepoSecurityException("Invalid user name in the SignedAuthenticationStatement");

    // A statement may only renew the same principal, and the name comparison is exact and
    // case-sensitive.
    if (!(lUserName.equals(userName)))
      throw new RepoSecurityException("Different user name in the SignedAuthenticationStatement");

    Date date = iAuthStatement.getExpiration();
    if (date == null)
      throw new RepoSecurityException("Invalid date in the SignedAuthenticationStatement");

    byte[] buffer = iAuthStatement.toBuffer();
    if (buffer == null)
        throw new RepoSecurityException("Empty SignedAuthenticationStatement");
    // The fields change only after every check has passed, so a rejected statement leaves the
    // previous one in effect.
    expiration = date;
    authBuffer = buffer;
  }

	public String getUserName() {
		return userName;
	}

	public String toString() {
		return "User :" + userName;
	}

}
