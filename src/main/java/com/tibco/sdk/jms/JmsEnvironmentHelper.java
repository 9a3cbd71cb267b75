/*
 * Collects JNDI and SSL settings into a caller-supplied Hashtable and chooses between
 * vendor-specific and generic JMS calls. The setters write fixed property keys and skip null or
 * empty strings and out-of-range numbers. The list setters split comma-separated input through
 * splitList. A static flag, cleared when a non-default initial context factory is set, steers
 * event IDs and message sizing. It also decides whether publishers and senders are bound to a
 * destination at creation or given one on each send. The flag is static, so it holds for every
 * session in the JVM. createPublisher or createSender must therefore see the same value as the
 * later publishMessage or sendMessage.
 */
package com.tibco.sdk.jms;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.tools.StatsTracker;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.Message;
import javax.naming.InitialContext;

/**
 * Toggles between generic and vendor JMS classes.
 * 
 */
final public class JmsEnvironmentHelper {
    /**
     * Defaults for the naming URL, the plain TCP URL and the initial context factory class;
     * setInitialContextFactory compares against the last one.
     */
    public static final String NAMING_URL_DEFAULT = "tibjmsnaming://localhost:7222";

    public static final String TCP_URL_DEFAULT = "tcp://localhost:7222";

    public static final String INITIAL_CONTEXT_FACTORY = "com.tibco.tibjms.naming.TibjmsInitialContextFactory";

    public static final String J2SE_PLATFORM = "j2se";

    /**
     * Starts true and is only ever cleared, by setInitialContextFactory in this class; every
     * vendor branch below reads it.
     */
    static boolean useTibjmsVendor = true;

    /**
     * Creates the initial context used for looking up connection JNDI object
     * using properties passed in by the user.
     */
    public static InitialContext createInitialContext(Hashtable props) throws MException {
        InitialContext initialCtx = null;

        // A NamingException from the constructor is wrapped in an MNestedException, so callers
        // deal only with MException.
        try {
            initialCtx = new InitialContext(props);
        } catch (javax.naming.NamingException e) {

            throw new com.tibco.sdk.MNestedException("AESDKJ-0518", e);
        }

        return initialCtx;
    }

    public static void setInitialContextFactory(Hashtable props, String factory) {
        props.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, factory);
        // Any factory other than the default class turns vendor mode off for the whole JVM;
        // setting the default class afterward does not turn it back on.
        if (!factory.equals(INITIAL_CONTEXT_FACTORY)) {
            useTibjmsVendor = false;
        }
    }

    public static void setProviderUrl(Hashtable props, String url) {
        props.put(javax.naming.Context.PROVIDER_URL, url);
    }

    public static void setSecurityPrincipal(Hashtable props, String principal) {
        props.put(javax.naming.Context.SECURITY_PRINCIPAL, principal);
    }

    public static void setSecurityCredentials(Hashtable props, String credentials) {
        props.put(javax.naming.Context.SECURITY_CREDENTIALS, credentials);
    }

    public static void setSecurityProtocol(Hashtable props, String securityProtocol) {
        // Null and empty values are skipped, so an earlier value under the same key stays in
        // place; the other string setters below that check length follow the same rule.
        if ((securityProtocol != null) && (securityProtocol.length() > 0)) {
            props.put("com.tibco.tibjms.naming.security_protocol", securityProtocol);
        }
    }

    public static void setSslVendor(Hashtable props, String sslVendor) {
        if ((sslVendor != null) && (sslVendor.length() > 0)) {
            props.put("com.tibco.tibjms.naming.ssl_vendor", sslVendor);
        }
    }

    public static void setSslTrace(Hashtable props, boolean traceFlag) {
        // Boolean flags are always written, even when false, and replace any earlier value under
        // the key.
        props.put("com.tibco.tibjms.naming.ssl_trace", new Boolean(traceFlag));
    }

    public static void setSslDebugTrace(Hashtable props, boolean debugTraceFlag) {
        props.put("com.tibco.tibjms.naming.ssl_debug_trace", new Boolean(debugTraceFlag));
    }

    public static void setSslTrustedCertsList(Hashtable props, String certListStr) {
        Vector certVector;

        // splitList returns null for null or empty input, so nothing is stored then; "a,b" stores
        // a Vector holding a and b.
        if ((certVector = splitList(certListStr, ",")) != null) {
            props.put("com.tibco.tibjms.naming.ssl_trusted_certs", certVector);
        }
    }

    /**
     * Stores the object under the same key as setSslTrustedCertsList without splitting it, so
     * whichever call runs last wins.
     */
    public static void setTrustedCertsObject(Hashtable props, Object certList) {
        props.put("com.tibco.tibjms.naming.ssl_trusted_certs", certList);
    }

    public static void setSslIssuerCerts(Hashtable props, String certListStr) {
        Vector certVector;

        if ((certVector = splitList(certListStr, ",")) != null) {
            props.put("com.tibco.tibjms.naming.ssl_issuer_certs", certVector);
        }
    }

    public static void setSslIdentity(Hashtable props, String identity) {
        if ((identity != null) && (identity.length() > 0)) {
            props.put("com.tibco.tibjms.naming.ssl_identity", identity);
        }
    }

    public static void setSslPassword(Hashtable props, String password) {
        // Only null is skipped here, unlike the identity and key setters, which also skip
        // zero-length strings.
        if (password != null) {
            props.put("com.tibco.tibjms.naming.ssl_password", password);
        }
    }

    public static void setSslPrivateKey(Hashtable props, String privateKey) {
        if ((privateKey != null) && (privateKey.length() > 0)) {
            props.put("com.tibco.tibjms.naming.ssl_private_key", privateKey);
        }
    }

    public static void setSslRenegotiateInterval(Hashtable props, int ssl_renegotiate_interval) {
        // Zero is accepted as an interval; negative values leave the key unset.
        if (ssl_renegotiate_interval >= 0) {
            props.put("com.tibco.tibjms.naming.ssl_renegotiate_interval", new Integer(
                    ssl_renegotiate_interval));
        }
    }

    public static void setSslRenegotiateSize(Hashtable props, int renegotiateSize) {
        // Zero and negative sizes leave the key unset.
        if (renegotiateSize > 0) {
            props.put("com.tibco.tibjms.naming.ssl_renegotiate_size", new Integer(renegotiateSize));
        }
    }

    public static void setSslEnableVerifyHostname(Hashtable props, boolean enableVerifyHost) {
        props.put("com.tibco.tibjms.naming.ssl_enable_verify_hostname", new Boolean(enableVerifyHost));
    }

    public static void setSslEnableVerifyHost(Hashtable props, boolean enableVerifyHost) {
        props.put("com.tibco.tibjms.naming.ssl_enable_verify_host", new Boolean(enableVerifyHost));
    }

    public static void setSslExpectedHostname(Hashtable props, String expectedHostname) {
        if ((expectedHostname != null) && (expectedHostname.length() > 0)) {
            props.put("com.tibco.tibjms.naming.ssl_expected_hostname", expectedHostname);
        }
    }

    public static void setSslCipherSuiteList(Hashtable props, String cipherSuiteList) {
        // Shares its key with setSslCipherSuites, so the later of the two calls replaces the
        // earlier value.
        if ((cipherSuiteList != null) && (cipherSuiteList.length() > 0)) {
            props.put("com.tibco.tibjms.naming.ssl_cipher_suites", cipherSuiteList);
        }
    }

    public static void setSslCipherSuites(Hashtable props, int cipherSuites[]) {
        if ((cipherSuites != null) && (cipherSuites.length > 0)) {
            // Two passes over the input: the first counts the supported suites to size the array,
            // and the second copies them in order. For input {a, b, c} where only b is
            // unsupported, supported_count is 2 and the stored array is {a, c}. If none are
            // supported, an empty array is still stored.
            int supported_count = 0;
            int count = cipherSuites.length;
            int idx;
            for (idx = 0; idx < count; idx++) {
                if (com.tibco.security.ssl.SSLFactory.getInstance().isCipherSuiteSupported(cipherSuites[idx])) {
                    supported_count++;
                }
            }

            int supported_idx = 0;
            int supported[] = new int[supported_count];
            for (idx = 0; idx < count; idx++) {
                if (com.tibco.security.ssl.SSLFactory.getInstance().isCipherSuiteSupported(cipherSuites[idx])) {
                    supported[supported_idx++] = cipherSuites[idx];
                }
            }

            props.put("com.tibco.tibjms.naming.ssl_cipher_suites", supported);
        }
    }

    /**
     * The keys from here to setRenegotiateInterval use the ssl prefix instead of the naming.ssl
     * prefix above, with the same skip rules for each kind of value.
     */
    public static void setVendor(Hashtable props, String vendor) {
        if ((vendor != null) && (vendor.length() > 0)) {
            props.put("com.tibco.tibjms.ssl.vendor", vendor);
        }
    }

    public static void setTrace(Hashtable props, boolean traceFlag) {
        props.put("com.tibco.tibjms.ssl.trace", new Boolean(traceFlag));
    }

    public static void setDebugTrace(Hashtable props, boolean traceFlag) {
        props.put("com.tibco.tibjms.ssl.debug_trace", new Boolean(traceFlag));
    }

    public static void setTrustedCertsVector(Hashtable props, Vector certs) {
        // An empty Vector is skipped and leaves any earlier value in place.
        if (certs.size() > 0) {
            props.put("com.tibco.tibjms.ssl.trusted_certs", certs);
        }
    }

    public static void setTrustedCerts(Hashtable props, String certs) {
        Vector vector;
        if ((vector = splitList(certs, ",")) != null) {
            props.put("com.tibco.tibjms.ssl.trusted_certs", vector);
        }
    }

    public static void setExpectedHostname(Hashtable props, String hostname) {
        if ((hostname != null) && (hostname.length() > 0)) {
            props.put("com.tibco.tibjms.ssl.expected_hostname", hostname);
        }
    }

    public static void setEnableVerifyHostname(Hashtable props, boolean flag) {
        props.put("com.tibco.tibjms.ssl.enable_verify_hostname", new Boolean(flag));
    }

    public static void setEnableVerifyHost(Hashtable props, boolean flag) {
        props.put("com.tibco.tibjms.ssl.enable_verify_host", new Boolean(flag));
    }

    public static void setIdentity(Hashtable props, String identity) {
        if ((identity != null) && (identity.length() > 0)) {
            props.put("com.tibco.tibjms.ssl.identity", identity);
        }
    }

    public static void setPassword(Hashtable props, String password) {
        if (password != null) {
            props.put("com.tibco.tibjms.ssl.password", password);
        }
    }

    public static void setPrivateKey(Hashtable props, String privateKey) {
        if ((privateKey != null) && (privateKey.length() > 0)) {
            props.put("com.tibco.tibjms.ssl.private_key", privateKey);
        }
    }

    public static void setIssuerCerts(Hashtable props, String issuerCerts) {
        Vector vector;
        if ((vector = splitList(issuerCerts, ",")) != null) {
            props.put("com.tibco.tibjms.ssl.issuer_certs", vector);
        }
    }

    public static void setCipherSuiteList(Hashtable props, String cipherSuiteList) {
        if ((cipherSuiteList != null) && (cipherSuiteList.length() > 0)) {
            props.put("com.tibco.tibjms.ssl.cipher_suites", cipherSuiteList);
        }
    }

    /**
     * Same two-pass filter as setSslCipherSuites, written under the ssl key instead.
     */
    public static void setCipherSuitesArray(Hashtable props, int cipherSuites[]) {
        if ((cipherSuites != null) && (cipherSuites.length > 0)) {
            int supported_count = 0;
            int count = cipherSuites.length;
            int idx;
            for (idx = 0; idx < count; idx++) {
                if (com.tibco.security.ssl.SSLFactory.getInstance().isCipherSuiteSupported(cipherSuites[idx])) {
                    supported_count++;
                }
            }

            int supported_idx = 0;
            int supported[] = new int[supported_count];
            for (idx = 0; idx < count; idx++) {
                if (com.tibco.security.ssl.SSLFactory.getInstance().isCipherSuiteSupported(cipherSuites[idx])) {
                    supported[supported_idx++] = cipherSuites[idx];
                }
            }

            props.put("com.tibco.tibjms.ssl.cipher_suites", supported);
        }
    }

    /**
     * Unlike setSslRenegotiateSize there is no range check: any value, zero or negative included,
     * is stored.
     */
    public static void setRenegotiateSize(Hashtable props, int size) {
        props.put("com.tibco.tibjms.ssl.renegotiate_size", new Integer(size));
    }

    /**
     * No range check here either, unlike setSslRenegotiateInterval.
     */
    public static void setRenegotiateInterval(Hashtable props, int interval) {
        props.put("com.tibco.tibjms.ssl.renegotiate_interval", new Integer(interval));
    }

    ///// ////////////////////////////////////////////////////////////////////////////////////////
    // Utility
    // //////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Split up a string into tokens using a string delimeter and return a
     * vector of tokens
     * 
     * @param input
     *            List to be split up into tokens.
     * @param delimeter
     *            String delimeter used to take apart the input.
     * @return the tokens, or null if the input is null or empty
     */
    public static Vector splitList(String input, String delimeter) {
        Vector vect = null;

        // Returns null, not an empty Vector, for null or empty input. StringTokenizer drops empty
        // tokens and keeps spaces, so "a,,b" gives [a, b], " a" keeps its leading space, and ","
        // gives an empty but non-null Vector.
        if ((input != null) && (input.length() != 0)) {
            StringTokenizer contentTokens = new StringTokenizer(input, delimeter);
            vect = new Vector();
            String token;

            while (contentTokens.hasMoreTokens()) {
                token = contentTokens.nextToken();
                vect.add(token);
            }
        }

        return vect;
    }

    /**
     * Sets the connection factory password.
     * 
     * @param env
     *            the environment properties
     * @param string
     *            the password
     */
    public static void setFactoryPassword(Hashtable env, String string) {
        // Stored as given; a null value makes Hashtable.put throw NullPointerException.
        env.put("com.tibco.tibjms.factory.password", string);
    }

    /**
     * Sets the connection factory username.
     * 
     * @param env
     *            the environment properties
     * @param string
     *            the username
     */
    public static void setFactoryUsername(Hashtable env, String string) {
        env.put("com.tibco.tibjms.factory.username", string);
    }

    public static int getSendEventId() {
        // Chooses between two event IDs by the vendor flag alone.
        return useTibjmsVendor ? 23 : 2;
    }

    /**
     * Record the message size under the given perfmon id
     * 
     * @param registry
     *            the MComponentRegistry for a given JMS session
     * @param perfMonId
     *            the perf mon id
     * @param msg
     *            a JMS message
     */
    public static void recordMessagePerf(MComponentRegistry registry, int perfMonId, Message msg) {
        StatsTracker perfMon = registry.getPerfMon();
        // Without a performance monitor nothing is measured.
        if (perfMon != null) {
            int size = 0;
            // In vendor mode the size comes from the vendor library; otherwise the length of the
            // message's toString serves as its size.
            if (JmsEnvironmentHelper.useTibjmsVendor) {
                size = com.tibco.tibjms.Tibjms.getMessageSize(msg);
            }
            else {
                size = msg.toString().length();
            }
            try {
                // A failure to record is swallowed, so it does not reach the caller.
                perfMon.recordValue(perfMonId, size);
            }
            catch (Exception e) {
            }
        }
    }

    public static int getReceiveEventId() {
        return useTibjmsVendor ? 22 : 1;
    }

    public static boolean isAutoAcknowledge(MJmsSession session) {
        // True only when the session's connection factory type is 2; DurableJmsSubscriber uses
        // this to pick its topic path.
        return session.getConnFactoryType() == 2;
    }

    public static javax.jms.TopicPublisher createPublisher(javax.jms.TopicSession tSession,
            javax.jms.Topic destination) throws javax.jms.JMSException {
        javax.jms.TopicPublisher tPublisher;

        // In vendor mode the publisher is created without a destination, which is why
        // publishMessage passes the destination on every publish in that mode.
        if (useTibjmsVendor) {
            tPublisher = tSession.createPublisher(null);
        }
        else {
            tPublisher = tSession.createPublisher(destination);
        }

        return tPublisher;
    }

    public static void publishMessage(javax.jms.TopicPublisher publisher, javax.jms.Topic destination,
            javax.jms.Message message, int deliveryMode, long expiration, int priority)
            throws javax.jms.JMSException {
        // Negative expiration is clamped to 0. The short publish overload runs only when
        // expiration is 0, priority is the default and delivery is persistent. Any single
        // difference, for example priority 7, selects the full overload that passes all three
        // values.
        if (expiration < 0) {
            expiration = 0;
        }

        if (useTibjmsVendor) {
            if ((expiration > 0) || (priority != javax.jms.Message.DEFAULT_PRIORITY)
                    || (deliveryMode != javax.jms.DeliveryMode.PERSISTENT)) {
                publisher.publish(destination, message, deliveryMode, priority, expiration);
            }
            else {
                publisher.publish(destination, message);
            }
        }
        else {
            if ((expiration > 0) || (priority != javax.jms.Message.DEFAULT_PRIORITY)
                    || (deliveryMode != javax.jms.DeliveryMode.PERSISTENT)) {
                publisher.publish(message, deliveryMode, priority, expiration);
            }
            else {
                publisher.publish(message);
            }
        }
    }

    public static javax.jms.QueueSender createSender(javax.jms.QueueSession qSession, javax.jms.Queue destination)
            throws javax.jms.JMSException {
        javax.jms.QueueSender qSender;

        // Same choice as createPublisher: vendor mode leaves the sender unbound, and sendMessage
        // then names the queue on each send.
        if (useTibjmsVendor) {
            qSender = qSession.createSender(null);
        }
        else {
            qSender = qSession.createSender(destination);
        }

        return qSender;
    }

    public static void sendMessage(javax.jms.QueueSender sender, javax.jms.Queue destination,
            javax.jms.Message message, int deliveryMode, long expiration, int priority) throws javax.jms.JMSException {
        // Same clamping and overload choice as publishMessage, applied to a queue sender.
        if (expiration < 0) {
            expiration = 0;
        }

        if (useTibjmsVendor) {
            if ((expiration > 0) || (priority != javax.jms.Message.DEFAULT_PRIORITY)
                    || (deliveryMode != javax.jms.DeliveryMode.PERSISTENT)) {
                sender.send(destination, message, deliveryMode, priority, expiration);
            }
            else {
                sender.send(destination, message);
            }
        }
        else {
            if ((expiration > 0) || (priority != javax.jms.Message.DEFAULT_PRIORITY)
                    || (deliveryMode != javax.jms.DeliveryMode.PERSISTENT)) {
                sender.send(message, deliveryMode, priority, expiration);
            }
            else {
                sender.send(message);
            }
        }
    }
}
