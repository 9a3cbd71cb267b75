/*
 * Discovers repository servers and queries a named domain over TIBCO EMS using JMS.
 * discoverServers publishes a request on a topic and collects the server names that replies bring
 * to onMessage. authenticate and getDomainConnectInfo first check that the domain is among the
 * discovered servers, then send a request on that domain's queue and wait for one reply. Replies
 * arrive on the JMS delivery thread, where handler methods store results in the shared fields
 * replies, authorized, connectInfo and errorMessage and wake the caller through replies or
 * replyLock. Each wait lasts at most timeoutMillis, and because results share fields, requests on
 * one instance must not overlap.
 */
package com.tibco.repo;

import com.tibco.infra.repository.DomainConnectInfo;
import com.tibco.security.ObfuscationEngine;
import com.tibco.tibjms.TibjmsQueueConnectionFactory;
import com.tibco.tibjms.TibjmsSSL;
import com.tibco.tibjms.TibjmsTopicConnectionFactory;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class JMSDiscoverer implements ExceptionListener,
										MessageListener {

	/**
	 * Fixed topic names; the two queue prefixes below get the domain name appended, e.g. prefix +
	 * "DBORA".
	 */
	final String SERVER_DISCOVERY_TOPIC_NAME =
		"com.tibco.repo.server_discovery.request";
	final String SERVER_DISCOVERY_REPLY_TOPIC_NAME =
		"com.tibco.repo.server_discovery.reply";
	final String INSTANCE_MANAGEMENT_REQUEST_QUEUE_NAME_PREFIX =
		"com.tibco.repo.instance_mgmt.request.";
	final String INSTANCE_MANAGEMENT_REPLY_QUEUE_NAME_PREFIX =
		"com.tibco.repo.instance_mgmt.reply.";

    private String serverUrl;
    private String user;
    private String password;
    /**
     * Longest wait for a reply, passed to Object.wait; 0 there means wait until notified.
     */
    private int timeoutMillis;
    /**
     * Server names from discovery replies; recreated by each discoverServers call and also used as
     * its wait monitor.
     */
    private Vector replies;
    /**
     * When set, a discovery reply with this name wakes discoverServers before the timeout; it
     * stays set for later calls.
     */
    private String targetServerName;
    private DomainConnectInfo connectInfo;
    /**
     * Monitor shared by the waiting request and the reply handlers for the OP 33 and 39 replies.
     */
    private Object replyLock;
    private boolean authorized;
    /**
     * Copied from the ERROR field of every map message received; a non-null value makes
     * getDomainConnectInfo throw.
     */
    private String errorMessage;
    /**
     * Null selects plain connection factories; the SSL constructor fills it.
     */
    private Hashtable sslProperties = null;
    
	public JMSDiscoverer (String serverUrl,
						  String user,
						  String password,
						  int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
		this.serverUrl = serverUrl;
		this.user = user;
		this.password = password;
	}
    
    public JMSDiscoverer (String serverUrl,
    		 String user,
    		 String password,
    		 int timeoutMillis,
    		 String sslTargetHost,
    		 String sslIdentityFile,
    		 String sslPrivateKey,
    		 String sslPassword,
    		 String sslEncoding,
    		 String sslCiphers,
		     boolean disableVerifyHostname,
		     boolean disableVerifyHost,
		     Vector sslTrustedCerts
    	) {
    	// Reuses the basic constructor for the connection settings, then adds SSL options only for
    	// the arguments that were given.
    	this (serverUrl, user, password, timeoutMillis);
	// Create ssl parameters
        sslProperties = new Hashtable ();
	try {
	if (sslEncoding != null) {
	    sslProperties.put ("com.tibco.tibjms.ssl.vendor",
			       sslEncoding);
	}
	if (sslTargetHost != null) {
	    sslProperties.put ("com.tibco.tibjms.ssl.expected_hostname",
			       sslTargetHost);
	}
	if (sslCiphers != null) {
	    sslProperties.put ("com.tibco.tibjms.ssl.cipher_suites",
			       sslCiphers);
	}
	// The verification flags are added only to switch checks off; when they are absent the library
	// defaults apply.
	if (disableVerifyHostname) {
	    sslProperties.put ("com.tibco.tibjms.ssl.enable_verify_hostname",
			       new Boolean(false));
	}
	if (disableVerifyHost) {
	    sslProperties.put ("com.tibco.tibjms.ssl.enable_verify_host",
			       new Boolean(false));
	}
	if (sslIdentityFile != null) {
	    // An identity needs a password; this IllegalArgumentException is rethrown by the catch
	    // below, while other exceptions are only printed.
	    if (sslPassword == null) {
		System.err.println ("Error: must specify -ssl_password if identity is set");
		throw new IllegalArgumentException ("must specify -ssl_password if identity is set");
	    }
	    sslProperties.put ("com.tibco.tibjms.ssl.identity",
			       sslIdentityFile);
	    sslProperties.put ("com.tibco.tibjms.ssl.password",
			       sslPassword);
	    // A blank private key is skipped, leaving only identity and password.
	    if (sslPrivateKey != null && !sslPrivateKey.trim().equals("")) {
		sslProperties.put ("com.tibco.tibjms.ssl.private_key",
			   sslPrivateKey);
	    }	    
	}
	if (sslTrustedCerts != null && sslTrustedCerts.size() > 0) {
	    sslProperties.put ("com.tibco.tibjms.ssl.trusted_certs",
			       sslTrustedCerts
			       );
	}

	// A static call, so the SecureRandom is set for all TibjmsSSL use in the JVM, not just this
	// instance.
	TibjmsSSL.setSecureRandom (createUnsecureRandom());
	} catch (Exception e) {
	    if (e instanceof IllegalArgumentException) {
		throw (IllegalArgumentException) e;
	    }
	    e.printStackTrace();
	    if (e instanceof JMSException) {
		JMSException jmse = (JMSException) e;
		if (jmse.getLinkedException() != null) {
		    System.err.println ("##### Linked Exception:");
		    jmse.getLinkedException().printStackTrace();
		}
	    }
	}
    	
    }
    
    public String[] discoverServers() {

		TopicConnectionFactory tcf;
		try {
			if (sslProperties == null) {
				// Both branches build from serverUrl; the SSL branch also passes the collected
				// properties.
				tcf = new TibjmsTopicConnectionFactory(serverUrl);			    
			} else {
				tcf = new TibjmsTopicConnectionFactory(serverUrl, null,
					   sslProperties );
			}
	
		    TopicConnection connection = tcf.createTopicConnection
		    (user, password);
		    TopicSession session = connection.createTopicSession
		    (false, Session.AUTO_ACKNOWLEDGE);
		    Topic requestTopic = session.createTopic
			(SERVER_DISCOVERY_TOPIC_NAME);
		    Topic replyTopic = session.createTopic
			(SERVER_DISCOVERY_REPLY_TOPIC_NAME);
		    TopicPublisher publisher = session.createPublisher(requestTopic);
		    // The reply subscriber is set up and the connection started before publishing, so
		    // replies are not lost.
		    TopicSubscriber subscriber = session.createSubscriber(replyTopic);
		    
		    subscriber.setMessageListener (this);
		    
		    connection.start();
		    
		    MapMessage message = session.createMapMessage();
		    // Request OP 5; onMessage sends replies with OP 6 to handleServerName.
		    message.setInt ("OP", 5);
		    
		    replies = new Vector();
		    // Publishing and waiting happen while holding replies; handleServerName also locks
		    // replies before adding, so early replies block until wait releases the monitor.
		    // Without a matching targetServerName, the wait lasts the full timeout.
		    synchronized (replies) {
		        publisher.publish(message);
		        try { replies.wait (timeoutMillis); }
		        catch (InterruptedException e) {}
		    }
		    
		    publisher.close();
		    subscriber.close();
		    connection.close();
		    
		} catch (JMSException e2) {
		    e2.printStackTrace();
		}    	
		// Null only if the very first call fails before replies is created; a later failure
		// returns the list from the previous call.
		if (replies == null) return null;
		return (String[]) replies.toArray (new String[0]);
    }

    public String discoverServerByName (String serverName) {
		// Set before discovery so that the matching reply ends the wait early.
		targetServerName = serverName;
		String[] servers = discoverServers();
		if (servers!=null){
		    // Searches backwards and returns the matching discovered name; null when the domain
		    // did not answer within the timeout.
		    for (int i=servers.length-1;i>=0;i--) 
			if (servers[i].equals(serverName))return servers[i];
		}
		return null;
    }
    
    public boolean authenticate (String user, String password, String domainName) {
    	if (discoverServerByName (domainName) == null)
    	{
    		// The domain must answer discovery first; otherwise an unchecked exception is thrown.
    		throw new RuntimeException("domain does not exist");
    	}

		QueueConnectionFactory tcf;

		try {
			if (sslProperties == null) {
				tcf = new TibjmsQueueConnectionFactory(serverUrl);			    
			} else {
				tcf = new TibjmsQueueConnectionFactory(serverUrl, null,
					   sslProperties );
			}
		    // The connection logs in with the constructor's credentials; the method's user and
		    // password travel only inside the request message.
		    QueueConnection connection = tcf.createQueueConnection
		    (this.user, this.password);
		    QueueSession session = connection.createQueueSession
		    (false, Session.AUTO_ACKNOWLEDGE);
		    Queue requestQueue =
		    	session.createQueue
			(INSTANCE_MANAGEMENT_REQUEST_QUEUE_NAME_PREFIX + domainName);
		    
		    Queue replyQueue =
		    	session.createQueue
			(INSTANCE_MANAGEMENT_REPLY_QUEUE_NAME_PREFIX + domainName);
		    
		    QueueSender sender = session.createSender(requestQueue);
		    QueueReceiver receiver = session.createReceiver(replyQueue);
		    
		    receiver.setMessageListener (this);
		    connection.start();
		    // Reset before sending, so a timeout or error reply returns false.
		    authorized = false;
		    
		    MapMessage message = session.createMapMessage();
		    // Request OP 33, answered through handleAuthorization.
		    message.setInt ("OP", 33);
		    message.setString ("user", user);
		    message.setString ("password", password);
		    		    
		    replyLock = new Object();
		    synchronized (replyLock) {
		        sender.send(message);
		        try { replyLock.wait (timeoutMillis); }
		        catch (InterruptedException e) {}
		    }
		    
		    sender.close();
		    receiver.close();
		    connection.close();
		    
		} catch (JMSException e2) {
		    e2.printStackTrace();
		}    	
		return authorized;
}

public DomainConnectInfo getDomainConnectInfo (String user, String password, String domainName) throws Exception {
	// Created before discovery so that handleConnectInfo always finds a monitor to lock.
	replyLock = new Object();
	if (discoverServerByName (domainName) == null)
	{
		throw new RuntimeException("domain does not exist");
	}

	QueueConnectionFactory tcf;
	// Both results are reset so that values from an earlier call cannot leak into this one.
	connectInfo = null;
	errorMessage = null;

	try {
		if (sslProperties == null) {
			tcf = new TibjmsQueueConnectionFactory(serverUrl);			    
		} else {
			tcf = new TibjmsQueueConnectionFactory(serverUrl, null,
				   sslProperties );
		}
	    
	    QueueConnection connection = tcf.createQueueConnection
	    (this.user, this.password);
	    QueueSession session = connection.createQueueSession
	    (false, Session.AUTO_ACKNOWLEDGE);
	    Queue requestQueue =
	    	session.createQueue
		(INSTANCE_MANAGEMENT_REQUEST_QUEUE_NAME_PREFIX + domainName);
	    
	    Queue replyQueue =
	    	session.createQueue
		(INSTANCE_MANAGEMENT_REPLY_QUEUE_NAME_PREFIX + domainName);
	    
	    QueueSender sender = session.createSender(requestQueue);
	    QueueReceiver receiver = session.createReceiver(replyQueue);
	    
	    receiver.setMessageListener (this);
	    connection.start();
	    
	    MapMessage message = session.createMapMessage();
	    message.setInt ("OP", 39);
	    message.setString ("user", user);
	    // A non-empty password without the "#!" prefix is passed through encrypt, then prefixed
	    // with "#!" if the result lacks it; a password already starting with "#!" is sent
	    // unchanged, and null or empty is sent as is.
	    if (null != password && !password.equals("")){
		    if (!password.startsWith("#!"))
		    	password = ObfuscationEngine.encrypt(password.toCharArray());
		    if (!password.startsWith("#!"))
		    	password = "#!" + password;
       }
	    message.setString ("password", password);
	    		    
	    synchronized (replyLock) {
	        sender.send(message);
	        try { replyLock.wait (timeoutMillis); }
	        catch (InterruptedException e) {}
	    }
	    
	    sender.close();
	    receiver.close();
	    connection.close();
	    
	} catch (JMSException e2) {
	    e2.printStackTrace();
	}    	
	
	// An ERROR field in the reply becomes a SecurityException; a timeout returns null instead.
	if (errorMessage != null)
	{
		throw new SecurityException(errorMessage);
	}
	return connectInfo;
}
    
public void onException(JMSException jmsex) {
	System.out.println("Got Exception"+jmsex.getMessage());
}

/**
 * implementation of MessageListener
 */
public void onMessage(Message msg) {
    // Non-map messages are ignored.
    if (msg instanceof MapMessage) {
		try {
		    MapMessage message = (MapMessage) msg;
		    int op = message.getInt ("OP");
		    errorMessage = message.getString ("ERROR");
		    // A message carrying ERROR skips its handler, so for OP 33 the caller is never
		    // notified and waits out the timeout.
		    if (errorMessage == null){
			    switch (op) {
			    case 6:
			    handleServerName (message);
			    break;
			    case 33:
			    handleAuthorization (message);
			    break;
			    case 39:
			    handleConnectInfo (message);
			    break;
			    default:
			    	break;
			    }
		    }
		} catch (JMSException e) {
		    e.printStackTrace();
		}
    }
}
    

private void handleServerName (MapMessage message) throws JMSException {
	String serverName;
	// Replies that arrive before any discoverServers call are dropped.
	if (replies == null)return;
	synchronized (replies) {
	    serverName = message.getString ("name");
	    replies.add(serverName);
	}
	// Only the target name wakes the waiter; other names just build up until the timeout.
	if (null != targetServerName && targetServerName.equals (serverName)) {
	    synchronized (replies) {
	    	replies.notify();
	    }
	}
}

private void handleConnectInfo (MapMessage message) throws JMSException
	{
    synchronized (replyLock) {
    	// Builds the result from six string fields of the reply and wakes getDomainConnectInfo.
    	connectInfo = new DomainConnectInfo (
    	   message.getString ("jdbcDriver"),
    	   message.getString ("jdbcUrl"),
    	   message.getString ("dbUser"),
    	   message.getString ("dbPW"),
    	   message.getString ("dbMinConns"),
    	   message.getString ("dbMaxConns")
    	);
	replyLock.notify();
    }
}

private void handleAuthorization (MapMessage message) throws JMSException {
    synchronized (replyLock) {
    	// Stores the reply's flag and wakes authenticate.
    	authorized = message.getBoolean ("isAuthorized");
	replyLock.notify();
    }
}


    /**
     * args[0] is the server URL, and args[1] and args[2] are the user and password sent in domain
     * requests; the connection itself uses user "ping", a null password and a 5000 ms timeout. For
     * each discovered server it prints the name, its connect info and an authentication result for
     * the fixed domain "DBORA".
     */
    public static void main (String[] args) {
	JMSDiscoverer disc = new JMSDiscoverer(
		args[0],
		"ping",
		null,
		5000);
	String[] servers = disc.discoverServers();

	for (int i = 0; i < servers.length; i++) {
	    System.out.println (servers[i]);
		DomainConnectInfo connectInfo = null;
		try {
			connectInfo = disc.getDomainConnectInfo (args[1], args[2], servers[i]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    System.out.println (
	    		connectInfo);
	    System.out.println (disc.authenticate (args[1], args[2], "DBORA"));
	}
    }
    /**
     * Returns a SHA1PRNG generator; if the algorithm is missing, the exception is wrapped in a
     * JMSSecurityException with the cause linked.
     */
    public static SecureRandom createUnsecureRandom() throws JMSSecurityException {
        try {
            // Left to seed itself; a time-based seed would make its output predictable.
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            return random;
        } catch(NoSuchAlgorithmException e) {
            JMSSecurityException jmsse = new JMSSecurityException("Error creating SecureRandom object: " + e.getMessage());
            jmsse.setLinkedException(e);
            throw jmsse;
        }
    }

}
