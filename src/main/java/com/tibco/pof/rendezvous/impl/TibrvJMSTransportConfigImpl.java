/*
 * Holds the settings for a Rendezvous transport carried over JMS and builds that transport from
 * them. The settings are the server transport string, user, password and SSL parameter table. The
 * setters fill package-private fields. getTibrvJMSTransport then picks one of three argument sets
 * depending on which fields are set: no user, a user without SSL, or a user with SSL. It first
 * tries the Hawk JMS transport class; if that throws anything, it logs the error and builds a
 * plain TibrvJMSTransport with the same arguments.
 */
package com.tibco.pof.rendezvous.impl;

import COM.TIBCO.hawk.util.tibems.TibrvHawkJMSTransport;

import com.tibco.pof.log.Logger;
import com.tibco.pof.rendezvous.TibrvJMSTransportConfig;
import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvJMSTransport;

import java.util.Hashtable;
import java.util.List;

public class TibrvJMSTransportConfigImpl extends TibrvRvdTransportConfigImpl
  implements TibrvJMSTransportConfig
{

  public void setTransport(String transport)
  {
    this.transport = transport;
  }

  public void setPassword(String password)
  {
    try
    {
      // A password starting with "#!" is decrypted and the plain result is stored. Any other
      // value, including null, is stored as given.
      if (null != password && password.startsWith("#!"))
      {
        password = new String(ObfuscationEngine.decrypt(password));
      }
    }
    catch (AXSecurityException ase)
    {
      // If decryption fails, the stack trace is logged at debug level and the still-encoded string
      // is kept as the password.
      this.getEntityStore().getLogger().debug("errorRole",
                                              this.getEntityStore().getLogCategory(),
                                              Logger.getExceptionStackTrace(ase),
                                              null);
    }
    this.password = password;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public void setSSL(Hashtable sslParms)
  {
    this.sslParms = sslParms;
  }

  public TibrvJMSTransport getTibrvJMSTransport(List beans, String description) throws TibrvException
  {
    TibrvJMSTransport jmsTransport;
    // With neither transport nor user set, this returns a transport from the no-argument
    // constructor, and the password and SSL fields are ignored.
    if (this.isEmpty())
    {
      jmsTransport = new TibrvJMSTransport();
      return jmsTransport;
    }

    try
    {
      // Without a user, no password or SSL table is passed even if one was set. SSL parameters are
      // only sent together with a user.
      if (null == user)
      {
        jmsTransport = new TibrvHawkJMSTransport(transport,
                                                 null,
                                                 null,
                                                 null,
                                                 null,
                                                 true);
      }
      else if (null == sslParms)
      {
        // in case the hawk jms transport is not on the classpath
        // the link error is caught and the tibjms transport is used instead
        jmsTransport = new TibrvHawkJMSTransport(transport,
                                                 null,
                                                 user,
                                                 password,
                                                 null,
                                                 true);
      }
      else
      {
        jmsTransport = new TibrvHawkJMSTransport(transport,
                                                 null,
                                                 user,
                                                 password,
                                                 sslParms,
                                                 true);
      }

    }
    catch (Throwable thr)
    {
      // The fallback repeats the same three-way choice with the plain transport class. A change to
      // the arguments in one set of branches must be made in the other set too.
      this.getEntityStore().getLogger().debug("warnRole", this.getEntityStore().getLogCategory(), thr.toString(), null);

      if (null == user)
      {
        jmsTransport = new TibrvJMSTransport(transport,
                                             null,
                                             null,
                                             null,
                                             null,
                                             true);
      }
      else if (null == sslParms)
      {
        jmsTransport = new TibrvJMSTransport(transport,
                                             null,
                                             user,
                                             password,
                                             null,
                                             true);
      }
      else
      {
        jmsTransport = new TibrvJMSTransport(transport,
                                             null,
                                             user,
                                             password,
                                             sslParms,
                                             true);
      }

    }

    return jmsTransport;
  }

  /**
   * True only when both transport and user are null. A password or SSL table set on its own still
   * counts as empty.
   */
  public boolean isEmpty()
  {
    return null == transport && null == user;
  }

  /**
   * Null means not configured. These fields drive both isEmpty and the branch chosen when building
   * the transport.
   */
  String transport = null;
  String user = null;
  String password = null;
  Hashtable sslParms = null;

}
