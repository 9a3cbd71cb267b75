package com.tibco.sdk.events;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MAppProperties;
import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MRuntimeException;
import com.tibco.sdk.events.transport.BaseTransport;
import com.tibco.sdk.events.transport.CmQueueTransport;
import com.tibco.sdk.events.transport.CmTransport;
import com.tibco.sdk.events.transport.ProcessTransport;
import com.tibco.sdk.events.transport.RvaTransport;
import com.tibco.sdk.internal.SdkUtil;
import com.tibco.sdk.tools.MTrace;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvSdContext;
import com.tibco.tibrv.TibrvTransport;

import java.util.Enumeration;

/**
 * Class that represents the RV session.  All RV publishers and
 * subscribers are associated to a specific RV session.  It
 * extends the MSession class and specializes with information
 * needed to initialize an RV based session.
 * <p>
 *
 *	@see MSession
 *	@see MPublisher
 *	@see MSubscriber
 *	@see MApp#createMSession
 */
public class MRvSession extends MSession
{
	private	BaseTransport	transport;
	private MException		deferredException;
	
	/**
	 * Static and overwritten by every initialize call, so all sessions share the value set most
	 * recently.
	 */
	public static String	embeddedTicket;

	
	/**
	 * Creates a TIBCO RV session object.
	 *
	 * @param sessionName The unique name of the RV session.
	 * @param service The TIBCO RV service in which this session is associated.
	 * @param daemon The UDP port number or transport definition string of the RV daemon.
	 * @param network The network interface or multicast address on the host.
	 */

	public MRvSession(MApp app, String sessionName, String service,	String network,	String daemon)
	{
		super(sessionName);

		transport = new RvaTransport(sessionName, service, network, daemon);

		initialize(app);

		// m_deliveryMode records the session kind: 0 rvaa, 1 RV, 2 CM, 3 CM queue, 4 process
		// transport. getTimeLimit and the backlog setters depend on it.
		m_deliveryMode = 1;
	}


	/**
	 * Create a rvcm session object
	 */
	public MRvSession(
			MApp app,
			String sessionName,
			String service,
			String network,
			String daemon,
			String ledger,
			String syncLedger,
			boolean requestOld,
			int save,
			String serverName,
			boolean explicitConfirm)
	{
		// A tumble interval of 0 is passed as the default.
		this(app, sessionName, service, network, daemon, ledger, syncLedger, requestOld, save,
					serverName, explicitConfirm, 0L);
	}


	/**
	 * Create a rvcm session object with timeLimit
	 */
	public MRvSession(
			MApp app,
			String sessionName,
			String service,
			String network,
			String daemon,
			String ledger,
			String syncLedger,
			boolean requestOld,
			int save,
			String serverName,
			boolean explicitConfirm,
			long tumbleInterval)
	{
		super(sessionName);

		transport = new CmTransport(sessionName,
									service,
									network,
									daemon,
									ledger,
									syncLedger,
									requestOld,
									save,
									serverName,
									explicitConfirm,
									tumbleInterval);

		initialize(app);

		m_deliveryMode = 2;
	}

	/** create a rvaa session object */
	public MRvSession(MApp app, String sessionName, String network, int pending)
	{
		super(sessionName);

		transport = new RvaTransport(sessionName, network, pending);

		initialize(app);

		m_deliveryMode = 0;
	}


	/**
	 * Creates a TIBCO RV CM session object with default CM settings.
	 *
	 * @param name The unique name of the RV session.
	 * @param network The first transport parameter of the session.
	 * @param daemon The ledger synchronization parameter of the session.
	 */
	public MRvSession(MApp app, String name, String network, String daemon)
	{
		// Parameters go into other positions: network is passed as service and daemon as
		// syncLedger, with save -1 and explicit confirm on.
		this(app, name, network, null, null, null, daemon, false, -1, null, true, 0L);
	}


	/**
	 * Creates an RV CM queue session object.
	 */
	public MRvSession(MApp app, String name, String network, String ledger, String server, String queue,
					int reserve, int threads, int messages, int memory, int complete, int suspend)
	{
		super(name);

		transport = new CmQueueTransport(name, network, ledger, server, queue,
					threads, messages, memory, complete, suspend);

		initialize(app);

		m_deliveryMode = 3;
	}

	public MRvSession(MApp app, String sessionName, String service, String network, String daemon, String queue,
										int threads, int messages, int memory, int complete, int shutdown)
	{
		super(sessionName);

		transport = new CmQueueTransport(sessionName,
									service,
									network,
									daemon,
									queue,
									threads,
									messages,
									memory,
									complete,
									shutdown);

		initialize(app);

		m_deliveryMode = 3;
	}

	

	/**
	 * Dispatches the next event of the session's queue, blocking
	 * until one arrives.
	 * 
	 * @return boolean value of whether there was an event processed
	 * @see MApp#nextEvent
	 */
	@Override
	public boolean nextEvent() throws MException
	{
		return nextEvent(-1);
	}


  /**
	 * Waits for the next available message on the session's queue
	 * and dispatches it.
	 *
	 * @param timeout the maximum amount of time in milliseconds to wait
	 * for a message; -1 waits indefinitely.
	 *
	 * @return a boolean value of whether there was a message found
	 *
	 *	@see MApp#nextEvent
	 */
	@Override
	public boolean nextEvent(long timeout) throws MException
	{
		// A transport error from construction is stored and thrown on the first dispatch attempt.
		if (deferredException != null) throw deferredException;

		boolean rval = false;

		// The timeout in milliseconds is converted to seconds, with -1 kept as -1.0 to wait
		// forever.
		double	callTimeout = SdkUtil.toSecondsOr(timeout, -1.0);

		try
		{
			// With no queue, returns false at once instead of waiting.
			if (getTibrvQueue() != null)
				rval = getTibrvQueue().timedDispatch(callTimeout);
		}
		catch (TibrvException tvex)
		{
			throw new MNestedException ("AESDKJ-0407", tvex);
		}
		catch (InterruptedException iex)
		{
			throw new MNestedException ("AESDKJ-0417", iex);
		}

		return rval;
	}
	

	/**
	 * Returns the name of the network interface of the RV session.
	 *
	 * @return the network parameter of the RVSession.
	 */
	@Override
	public String getNetwork()
	{
		return transport.getNetwork();
	}
	


	/**
	 * Returns the name of the RV session.
	 *
	 * @return the session parameter of the RVSession.
	 */
	@Override
	public String getSessionName()
	{
		return transport.getSessionName();
	}
	

	/**
	 * Returns the service definition attached to the RV session.
	 *
	 * @return the service parameter of the RV session.
	 */
	@Override
	public String getService()
	{
		return transport.getService();
	}
	

	/**
	 * Returns the name of the RV daemon.
	 *
	 * @return the name of the rv daemon.
	 */
	@Override
	public String getDaemon()
	{
		return transport.getDaemon();
	}
	

	/** 
	  returns rvaa session daemon host
	 */
	@Override
	public String getHost()
	{
		return transport.getDescription();
	}


	/** 
	  returns rvaa session maximum pending messages
	 */
	@Override
	public int getPort()
	{
		return transport.getMaxPending();
	}


	@Override
	public void activate() throws MException
	{
		// Activating an active session does nothing.
		if (isActivated()) return;
		
		super.activate();
	}
	

	@Override
	public void deactivate() throws MException
	{
		super.deactivate();

		try
		{
			// Queue removal runs after deactivation, and any RV error from it is ignored.
			TibrvQueue queue = transport.getQueue();
			
			if (queue != null)
				m_app.getQueueGroup().remove(queue);
		}
		catch (TibrvException tve)
		{
			// Just ignore
		}
	}
	

	@Override
	public int getProtocol()
	{
		return m_deliveryMode;
	}
	

	@Override
	public TibrvTransport getTibrvTransport()
	{
		return transport.getTransport();
	}
	

	@Override
	public TibrvQueue getTibrvQueue()
	{
		return  transport.getQueue();
	}
	

	public double getTimeLimit()
	{
		// Only CM (2) and CM queue (3) sessions have a time limit; the others return -1. Mode 3 is
		// cast to CmTransport, which assumes CmQueueTransport extends it.
		if (m_deliveryMode != 2 && m_deliveryMode != 3)
			return -1;

		return ((CmTransport) transport).getTimeLimit();
	}
	

	public BaseTransport getTransport()
	{
		return transport;
	}
	

	public static String getEmbeddedTicket()
	{
		return embeddedTicket;
	}

	public void setCompleteTime(long ticketCompleteTimeMS)
						throws MException
	{
		if (transport instanceof CmQueueTransport)
			try
			{
				((CmQueueTransport) transport).setCompleteTime(SdkUtil.toSeconds(ticketCompleteTimeMS));
			}
			catch (TibrvException tvex)
			{
				throw new MNestedException ("AESDKJ-0407", tvex);
			}
	}

	/**
	 * The distributed-queue complete time in seconds; 0 for other transports.
	 */
	public double getCompleteTime()
	{
		if (transport instanceof CmQueueTransport)
			return ((CmQueueTransport) transport).getCompleteTime();
		return 0.0;
	}

	public static final String PROCESS_TRANSPORT_NAME = "PROCESS_TRANSPORT";

	public MRvSession(MApp app)
	{
		super(PROCESS_TRANSPORT_NAME);
		
		transport = new ProcessTransport(PROCESS_TRANSPORT_NAME);

		initialize(app);

		m_deliveryMode = 4;
	}
	
	
	/**
	  Subscribes to the advisory subjects registered for this session.
	 */
	public void subscribeToAdvisories()
	{
		MAdvisory advisories = m_app.getAdvisory();

		Enumeration subjects = advisories.getSubjects(getName());
		
		// Session-specific subjects may be null; the general subjects below are used without a
		// null check.
		while (subjects != null && subjects.hasMoreElements())
			createAdvisorySubscriber((String) (subjects.nextElement()));

		subjects = advisories.getSubjects();

		while (subjects.hasMoreElements())
		{
			String subject = (String) (subjects.nextElement());

			try
			{
				advisories.addSubscription(subject, getName());
			}
			catch (MException mexc)
			{
				MTrace.getDefaultTrace().stackTrace(mexc);

				MTrace.getDefaultTrace().sdkTrace("Error: unable to subscribe, " + subject + " for " + getName());
			}
		}
	}


	/**
	  Creates and activates a subscriber for an advisory subject.
	 */
	public void createAdvisorySubscriber(String subject)
	{
		try
		{
			// The name is built the same way in removeAdvisorySubscriber, so both find the same
			// registry entry.
			String subscriberName = subject + getName() + "Advisory";

			MSubscriber subscriber = m_app.getComponentRegistry().getSubscriber(subscriberName);

			if (subscriber == null)
				subscriber = new MSubscriber(m_app,
									subscriberName,
									this,
									getName().equals(PROCESS_TRANSPORT_NAME) ? 4 : 1,
									subject,
									0);

			subscriber.attachListener(m_app.getAdvisoryListener());

			subscriber.activate();
		}
		catch (MException mexc)
		{
			MTrace.getDefaultTrace().stackTrace(mexc);
		}
	}


	public void removeAdvisorySubscriber(String subject)
		throws MException
	{
		String subscriberName = subject + getName() + "Advisory";
		
		MSubscriber subscriber = m_app.getComponentRegistry().getSubscriber(subscriberName);
		
		if (subscriber != null)
		{
			subscriber.deactivate();

			subscriber.remove();
		}
	}
	
	
	private void initialize(MApp app)
	{
		if (app == null)
			throw new MRuntimeException("AESDKJ-0409", "MApp");
		
		m_app = app;

		MAppProperties appParameters = app.getAppParameters();

		// Updates the shared static ticket from the app parameters.
		embeddedTicket = appParameters.getRvEmbeddedTicket();

		// Transport id, for example app "a", instance "1", session "s" gives "a.1.s".
		String id = appParameters.getAppName() + '.' + appParameters.getAppInstanceId() + '.' + getName();

		try
		{
			MRvSslConnectionSpec spec = m_app.getRvSslSpec();

			// SSL applies when there is no certificate alias and no daemon, or when the alias
			// equals the daemon.
			if (spec != null
				&&
				((spec.getCertificateAlias() == null || spec.getCertificateAlias().length() == 0)
				&&
				(getDaemon() == null || getDaemon().length() == 0)
				||
				(spec.getCertificateAlias() != null && spec.getCertificateAlias().equals(getDaemon()))))
			{
				applySslSpec(spec);
			}

			// SSL settings must be applied before the transport is initialized.
			transport.initialize(id);

			m_app.getQueueGroup().add(transport.getQueue());
		}
		catch (TibrvException tve)
		{
			// A construction failure is not thrown; it is stored and thrown by nextEvent.
			deferredException = new MNestedException("AESDKJ-0407", tve);
		}

		registry = m_app.getComponentRegistry();
		
		// The session is registered even when transport initialization failed.
		registry.addComponent(this);

		// The process transport and default Hawk sessions get no advisory subscribers.
		if (!getName().equals(PROCESS_TRANSPORT_NAME) &&
			!getName().equals("M_DEFAULT_HAWK_SESSION"))
			subscribeToAdvisories();
	}


	public MException getDeferredException()
	{
		return deferredException;
	}


	/**
	 * Applies the daemon certificate and user credentials of the
	 * SSL spec.
	 * @exception TibrvException
	 */
	void applySslSpec(MRvSslConnectionSpec spec) throws TibrvException
	{
		if (getDaemon() != null && getDaemon().length() != 0)
			TibrvSdContext.setDaemonCert(getDaemon(), spec.getKeyPassword());
		else
			TibrvSdContext.setDaemonCert(TibrvSdContext.TIBRV_SECURE_DAEMON_ANY_NAME, spec.getKeyPassword());

		// Source modes 1, 2 and 3 select name and password, text certificate or binary certificate
		// credentials; other values add no user credentials.
		switch (spec.getSourceMode())
		{
			case 1:
				TibrvSdContext.setUserNameWithPassword (spec.getTrustStoreName(), spec.getProtocolVersion());
				break;

			case 2:
				TibrvSdContext.setUserCertWithKey (spec.getCertificateText(), spec.getProtocolVersion());
				break;

			case 3:
				TibrvSdContext.setUserCertWithKeyBin (spec.getCertificateBytes(), spec.getProtocolVersion());
				break;
		}
	}
	
    
	public void disposeTransport()
	{
		transport.releaseTransports();
	}

	/**
	 * Set the backlog limit in bytes for CMQ session.
	 * @param backlogLimit the task backlog limit in bytes
	 * @throws MException
	 */
	public void setBacklogLimit(int backlogLimit) throws MException
	{
		// Only CM queue sessions accept a backlog limit; others throw.
		if (m_deliveryMode == 3  && transport instanceof CmQueueTransport)
		{
			((CmQueueTransport)transport).setTaskBacklogLimitInBytes(backlogLimit);
		}
		else
			throw new MException("AESDKJ-0407","Backlog Limit should be applied on RVCMQ Session");
		
	}

	/**
	 * Set the backlog size for CMQ session.
	 * @param backlogSize the taskbacklog size
	 * @throws MException
	 */

	public void setBacklogSize(int backlogSize) throws MException
	{
		if (m_deliveryMode == 3  && transport instanceof CmQueueTransport)
		{
			((CmQueueTransport)transport).setTaskBacklogLimitInMessages(backlogSize);
		}
		else
			throw new MException("AESDKJ-0407","Backlog Limit should be applied on RVCMQ Session");
		
	}
}
