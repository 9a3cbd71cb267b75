/*
 * Sets up the commit-notification listener on a Rendezvous transport carried over JMS, then keeps
 * it running. init opens Tibrv (Hawk proxy first, plain Tibrv as fallback), fills a
 * TibrvJMSTransportConfig from entity store properties, and builds the transport, retrying while
 * Tibrv is not yet valid. It then listens on a subject derived from the Domain property and starts
 * a daemon thread that runs this object. recreateTransport recovers a failed connection, and
 * closeRV closes whichever Tibrv variant init opened, tracked by useHawkTibrvProxy.
 */
package com.tibco.pof.entitystore.rvtransactionnotifier;

import COM.TIBCO.hawk.util.tibems.JmsTransportErrorCallback;
import COM.TIBCO.hawk.util.tibrv.TibrvProxy;

import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.log.Logger;
import com.tibco.pof.rendezvous.TibrvJMSTransportConfig;
import com.tibco.pof.rendezvous.impl.TibrvJMSTransportConfigImpl;
import com.tibco.pof.template.escape.RVSubjectElementEscapeHandler;
import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;
import com.tibco.tibjms.TibjmsSSL;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvJMSTransport;
import com.tibco.tibrv.TibrvListener;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.jms.JMSSecurityException;

/**
 * An TransactionNotifier that communicates over TibrvJMSTransport
 */
public class RVOverJMSTransactionNotifier extends RVTransactionNotifier
{
	/**
	 * In this file it is used only when logging a failed decrypt of the SSL password.
	 */
	public static final String LOG_CATEGORY = 
		"EMSTransactionNotifier";

	/**
	 * The TIB/JMS configuration for creating a TIbrvTransport
	 */
	protected TibrvJMSTransportConfig jmsTransportConfig = null;

        /**
         * Cleared by init when the Hawk proxy fails to open; closeRV reads it so the close matches
         * the open that succeeded.
         */
        protected boolean useHawkTibrvProxy = true;

	/**
	 * Initialize the rvTransactionNotifier.
	 * 
	 * @param entityStore Reference to an entity store instance (used for
	 * configuration information).
	 */
	@Override
	public void init(EntityStore entityStore)
	{
          try {
	    super.initEntityStore(entityStore);

            // Any Throwable from the proxy, including linkage errors, sends control to the plain
            // Tibrv.open() fallback.
            try{
              // Try the Hawk proxy first.
              TibrvProxy.open(0, new JmsTransportErrorCallback());
            } catch (Throwable t) {
              // Otherwise, just do normal Tibrv.open().
              mEntityStore.getLogger().debug("warnRole",
                                            mEntityStore.getLogCategory(),
                                            t.toString(), null);
              useHawkTibrvProxy = false;
              Tibrv.open();
            }

	    // Set only after one of the two open calls returns without throwing.
	    mRvInitialized = true;
    
	    jmsTransportConfig = new TibrvJMSTransportConfigImpl();
	    // The config must hold the transport, user, password and SSL settings before any
	    // getTibrvJMSTransport call; a JMSSecurityException here skips the rest of init.
	    loadEMSPropertyValues(jmsTransportConfig,entityStore);
            if (Tibrv.isValid()) {
	      mTransport =
	         jmsTransportConfig.getTibrvJMSTransport(new ArrayList(),getEmbeddedTicket());
	    } else {
              mTransport = null;
	      // If rvd unavailable, wait up to 5 seconds and try again to get a rvd.
              for (int i = 0; i < 5 && null == mTransport; i ++) {
                try {
                  Thread.sleep(1000);
                  if (Tibrv.isValid())
	            mTransport =
	              jmsTransportConfig.getTibrvJMSTransport(new ArrayList(),getEmbeddedTicket());
                } catch (InterruptedException ex) {
                }
              }
              // This last attempt skips the isValid check, so a failure surfaces as a
              // TibrvException caught at the end of init.
              if (null == mTransport) {
                // Try once more so we can throw any exception here.
	        mTransport =
	              jmsTransportConfig.getTibrvJMSTransport(new ArrayList(),getEmbeddedTicket());
              }
	    }
	    String domain =
		    mEntityStore.getProperties().getProperty("Domain");
	    // With Domain "prod" and the escape handler leaving it unchanged, the subject is
	    // "com.tibco.pof.prod.commit.notify".
	    mSubject ="com.tibco.pof." + new RVSubjectElementEscapeHandler().escape(domain) + ".commit.notify";
	    // Messages on the subject go to Tibrv's default queue with this object as the callback.
	    mListener =
	      new TibrvListener(Tibrv.defaultQueue(), this, mTransport, getSubject(), null);

	    // The thread runs this object's run method; as a daemon it does not keep the JVM alive.
	    mDispatcher = new Thread(this);
	    mDispatcher.setDaemon(true);
            // Appends the domain to the default name, for example "Thread-4(prod)", so the thread
            // can be told apart per domain.
            mDispatcher.setName(mDispatcher.getName() + "("+domain+")");      
	    // The check skips building the message string when the debug role is off.
	    if (mEntityStore.getLogger().isRoleActive(
		    "debugRole")) {
	      mEntityStore.getLogger().debug(
		      "debugRole",
		      mEntityStore.getLogCategory(),
		      "Thread " + mDispatcher.getName() + " with lastCommitNumber " +
		      mLastCommitNumber + " listening on subject " + getSubject(),
		      null);
	    }
	    mDispatcher.start();

          } catch(com.tibco.tibrv.TibrvException  TE) {
	    // Errors are logged under errorRole and not rethrown, so init returns normally and fields
	    // set before the failure keep their values.
	    mEntityStore.getLogger().debug("errorRole",
                                                 mEntityStore.getLogCategory(),
					         Logger.getExceptionStackTrace(TE),
				                 null);
          } catch(javax.jms.JMSSecurityException JSE) {
	    mEntityStore.getLogger().debug("errorRole",
                                                 mEntityStore.getLogCategory(),
					         Logger.getExceptionStackTrace(JSE),
				                 null);
	  }

	}
      
	/**
	 * Load the EMS Transport properties values into the EMSTransportConfig object
	 * 
	 * @param emsConfig Contains all the client connection properties.
	 * @param entityStore Contains properties with EMS data values.
	 * 
	 * @exception JMSSecurityException Thrown if trouble creating connection factory.
	 */
	protected void loadEMSPropertyValues( TibrvJMSTransportConfig emsConfig,
			                      EntityStore entityStore )
		throws javax.jms.JMSSecurityException
	{
		// Reads the notifier.ems.* properties; an SSL setting goes into the table only when its
		// property is present.
		Properties props = entityStore.getProperties();
		
		emsConfig.setTransport(props.getProperty
			("notifier.ems.transport"));
		emsConfig.setUser(props.getProperty
			("notifier.ems.user"));
		emsConfig.setPassword(props.getProperty
			("notifier.ems.password"));

			
		Hashtable h = new Hashtable();
			
		// The following properties are for turning 
		// on debugging of SSL connections. 
		if ("true".equals(props.getProperty("LogDebug")))
		{
			h.put( "com.tibco.tibjms.ssl.trace", new Boolean(true));
			h.put( "com.tibco.tibjms.ssl.debug_trace",new Boolean(true));
		}		
		String ssl_vendor = props.getProperty("notifier.ems.ssl_vendor");
		if (ssl_vendor != null) {
			h.put("com.tibco.tibjms.ssl.vendor", ssl_vendor);
		}

		String ssl_expected_hostname =
		  props.getProperty("notifier.ems.ssl_expected_hostname");
		if (ssl_expected_hostname != null) {
			h.put("com.tibco.tibjms.ssl.expected_hostname",
					  ssl_expected_hostname);
		}

		String ssl_ciphers = props.getProperty("notifier.ems.ssl_ciphers");
		if (ssl_ciphers != null) {
			  h.put("com.tibco.tibjms.ssl.cipher_suites",
				ssl_ciphers);
		}

	        String ssl_no_verify_hostname = props.getProperty("notifier.ems.ssl_no_verify_hostname");
	        if(null != ssl_no_verify_hostname)
	        {
		  // Boolean.valueOf ignores case, so "TRUE" disables hostname verification; any other
		  // value adds no entry.
		  if(Boolean.valueOf(ssl_no_verify_hostname).booleanValue())
	          h.put("com.tibco.tibjms.ssl.enable_verify_hostname",new Boolean(false));
	        }

	        String ssl_no_verify_host = props.getProperty("notifier.ems.ssl_no_verify_host");
	        if(null != ssl_no_verify_host)
	        {
		  if(Boolean.valueOf(ssl_no_verify_host).booleanValue())
	          h.put("com.tibco.tibjms.ssl.enable_verify_host",new Boolean(false));
	        }

                String ssl_identity = props.getProperty("notifier.ems.ssl_identity");
		String ssl_password = props.getProperty("notifier.ems.ssl_password");

                // A password beginning with "#!" is decoded with the engine's decrypt; on failure
                // the error is logged and the original string stays in use.
                if(null != ssl_password && ssl_password.startsWith("#!"))
                {
                  try
                  {
                    ssl_password = new String(ObfuscationEngine.decrypt(ssl_password));
                  }
                  catch(AXSecurityException e)
                  {
                    mEntityStore.getLogger().debug("errorRole", LOG_CATEGORY,
                                                  Logger.getExceptionStackTrace(e), null);
                  }
                }
	               
                String ssl_private_key = props.getProperty("notifier.ems.ssl_private_key");

		// An identity requires a password; the private key is added only with an identity, never
		// alone.
		if (ssl_identity != null) {
			if (ssl_password == null) {
				System.err.println("Error: must specify "
						+ "-ssl_password if identity is set");
				// Nothing after this runs when an SSL identity has no password: a
				// JMSSecurityException reaches the caller instead.
				throw new JMSSecurityException("must specify ssl_password if identity is set");
			}
			h.put("com.tibco.tibjms.ssl.identity", ssl_identity);
			h.put("com.tibco.tibjms.ssl.password", ssl_password);
			if (ssl_private_key != null) 
				h.put("com.tibco.tibjms.ssl.private_key", ssl_private_key);
		}

                String ssl_trusted = props.getProperty("notifier.ems.ssl_trusted");
		if (ssl_trusted != null) {
			// A single trusted certificate path is wrapped in a Vector, because this key takes a
			// list.
			Vector certs = new Vector();
			certs.add(ssl_trusted);
			h.put("com.tibco.tibjms.ssl.trusted_certs", certs);
		}

                // Use the default SecureRandom for the SSL connection.
                TibjmsSSL.setSecureRandom(new SecureRandom());

		// Called even when the table is empty, that is, when no SSL properties are set.
		emsConfig.setSSL( h );
        }
            

        /**
         * Returns "embed" followed by the index; index 3 gives "embed3".
         */
        @Override
        protected String getEmbedded(int indx) {
            return "embed" + indx;
        }


    /**
     * Waits one second, then asks the JMS transport to recover only when it reports itself
     * invalid. Returns false only on a TibrvException and true otherwise, including when the
     * transport was already valid.
     */
    @Override
    protected boolean recreateTransport() {
      try
      {
        try {
          Thread.sleep(1000);
        } catch(InterruptedException ex) {
        }
        if (!mTransport.isValid()) {
          ((TibrvJMSTransport) mTransport).recoverConnection();
        }
      }
      catch(com.tibco.tibrv.TibrvException TE)
      {
        return false;
      }
      return true;
    }

    @Override
    protected void closeRV() throws com.tibco.tibrv.TibrvException {
      // Takes the branch that matches how init opened Tibrv: the proxy close if the proxy opened,
      // the superclass close otherwise.
      if (useHawkTibrvProxy)
        TibrvProxy.close();
      else
        super.closeRV();
    }
}
