package com.tibco.security;

import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvRvaTransport;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

import java.util.Properties;

/**
 * A factory for creating Context
 */
public class ContextFactory
{    
    static final String ALL_CERTS = "ALL";
    static final String NO_CERTS = "NONE";
    static final String DEFAULT_ROOT_CERT_LIST = ALL_CERTS;
    static final String defaultSubject = "com.tibco.repo.instance_discovery.request.security";

    /**
     * Create an uninitialized Context.  The default implementation is instantiated.
     * @return the fresh, uninitialized Context instance.
     */
    public static Context create() {
        return new ContextProxy();
    }

    /**
     * Create a Context, passing in a Properties object that specifies
     * the configuration data and a Callback object.
     * @param config the Properties object with configuration info to apply
     * @param cb the Callback object to use for the resulting Context
     * @return the Context
     * @exception SecRTException any errors in creating the Context
     *    are thrown here.
     */
    public static Context create(Properties config, Callback cb) throws SecRTException
	{
        try {
            Tibrv.open();
            if (cb == null) {
                cb = new Callback();
            }
            String subject = config.getProperty("security.Subject", defaultSubject);
            TibrvTransport t = propsToRVXport(config);
            int timeout = 0;
            try {
                timeout = Integer.parseInt(config.getProperty("security.Timeout", "15000"));
            } catch (NumberFormatException nfe) {
            	throw new SecRTException(Context.INVALID_PARAM);
            }
        	ContextProxy cx = (ContextProxy) create(t, cb, timeout, subject, true);
        	cx.mProps = config;
        	return cx;
        } catch (TibrvException ex) {
            throw new SecRTException(Context.FAILURE);
        } finally {
            try {
                Tibrv.close();
            } catch (TibrvException ex) {
            }
        }
	}

    /**
     * Create a Context, passing in a TibrvTransport
     * object as a pre-initialized transport
     * @param t the initialized TibrvTransport transport object
     * @param cb the Callback object to use for the resulting Context
     * @return the Context
     * @exception SecRTException any errors in creating the Context
     *    are thrown here.
     */
    public static Context create(TibrvTransport t, Callback cb) throws SecRTException {
        try {
            Tibrv.open();
            return create(t, cb, 0, defaultSubject, false);
        } catch (TibrvException ex) {
            throw new SecRTException(Context.FAILURE);
        } finally {
            try {
                Tibrv.close();
            } catch (TibrvException ex) {
            }
        }
    }

	/**
	 * Create a Context, passing in a TibrvTransport object as a pre-initialized
	 * transport.  The Context does not own the transport.
	 * @param t the TibrvTransport transport object
	 * @param cb the Callback object to use for the resulting Context
	 * @param timeout the timeout value
	 * @return the Context
	 * @exception SecRTException any errors in creating the Context are thrown here.
	 */
	public static Context create(TibrvTransport t, Callback cb, int timeout)
			throws SecRTException {
		try {
			Tibrv.open();
			return create(t, cb, timeout, defaultSubject, false);
		} catch (TibrvException ex) {
			throw new SecRTException(Context.FAILURE);
		} finally {
			try {
				Tibrv.close();
			} catch (TibrvException ex) {
			}
		}
	}

    /**
     * Create a Context, passing in a TibrvTransport
     * object as a pre-initialized transport
     * @param t the initialized TibrvTransport transport object
     * @param cb the Callback object to use for the resulting Context
     * @param timeout the timeout value
     * @param subject the subject name to be used in communication
     * @param ownsTransport whether the Context owns the transport
     * @return the Context
     * @exception SecRTException any errors in creating the Context
     *    are thrown here.
     */
    public static Context create(
        TibrvTransport t, 
        Callback cb, 
        int timeout, 
        String subject, 
        boolean ownsTransport)
        throws SecRTException
    {
        try {
            Tibrv.open();
            if (cb == null) {
                cb = new Callback();
            } else {
            	cb.clear();
            }

            ContextProxy cx = new ContextProxy(t, cb, timeout, subject, ownsTransport);
            cb.mStatus = Context.SUCCESS;
            return cx;
        } catch (TibrvException ex) {
            throw new SecRTException(Context.FAILURE);
        } finally {
            try {
                Tibrv.close();
            } catch (TibrvException ex) {
            }
        }
    }

    static TibrvTransport propsToRVXport(Properties props) throws SecRTException
    {
        TibrvTransport t = null;
        String rvtrans = props.getProperty("security.Transport", "RVD");
        if (rvtrans.equalsIgnoreCase("RVA")) {
            // if rvtrans is RVA, make TibrvRvaTransport
            String host = props.getProperty("security.host");
            String port = props.getProperty("security.port", "7600");
            try {
                t = new TibrvRvaTransport(host, Integer.parseInt(port));
            } catch (TibrvException ex) {
                throw new SecRTException(Context.FAILURE);
            } catch (NumberFormatException nfe) {
				throw new SecRTException(Context.INVALID_PARAM);
            }
        } else {
            // Assume rvtrans is RVD.  Make TibrvRvdTransport
            String host = props.getProperty("security.host");
            String port = props.getProperty("security.port", "7500");
            String daemon = props.getProperty("security.daemon");
            if (daemon == null) {
            	if ((host != null) && (host.equalsIgnoreCase("localhost") || host.equalsIgnoreCase("127.0.0.1"))) {
            		host = null;
            	}
            	if (host == null) {
            		daemon = "tcp:" + port;
            	} else {
            		daemon = "tcp:" + host + ":" + port;
            	}
            }
            try {
				t = new TibrvRvdTransport(props.getProperty("security.Service"),
						                  props.getProperty("security.Network"),
						                  daemon);
			} catch (TibrvException ex) {
				System.out.println(ex.toString());
                throw new SecRTException(Context.FAILURE);
			}
        }
        return t;
    }

    /**
     * Private ContextFactory constructor.
     */
    private ContextFactory() {
    }
}
