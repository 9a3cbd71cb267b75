/*
 * Read-only view of a signed authentication statement: its validity dates, property tables, extra
 * bytes, replay flag, and a verify call that returns a status code.
 */
package com.tibco.security;

import java.util.Date;
import java.util.Hashtable;

/**
 * An authentication statement signed by the security service, valid until its expiration.
 */
public interface SignedAuthenticationStatement extends AuthenticationStatement {

    Date getTimeStamp();

    Date getExpiration();

    Hashtable[] getProperties();

    byte[] getExtraInfo();

    boolean getReplayed();

    /**
     * @return Context.SUCCESS, Context.STATEMENT_EXPIRED when the signature holds but the
     *         statement has expired, or another Context status code
     */
    int verify();
}
