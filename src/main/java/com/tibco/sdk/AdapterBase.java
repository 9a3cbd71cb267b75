/*
 * Provides the shared lifecycle and event loop of an adapter application. It opens Rendezvous on
 * construction, loads repository properties, configuration, message-format and trace settings, and
 * registers Hawk microagents. Events come from two sources: a Rendezvous queue group and a
 * round-robin set of JMS sessions. A short circular history of recent dispatches picks which
 * source to block on when neither has work ready. The integer state field limits dispatching to
 * the running state and links startAdapter with terminate. processConfiguration and
 * deriveInstanceId need configPath, which resolveConfigPath sets.
 */
package com.tibco.sdk;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.sdk.events.MAdvisory;
import com.tibco.sdk.events.MAdvisoryListener;
import com.tibco.sdk.events.MDispatcher;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MRvSslConnectionSpec;
import com.tibco.sdk.events.MSession;
import com.tibco.sdk.hawk.MHawkMethod;
import com.tibco.sdk.hawk.MHawkMicroAgent;
import com.tibco.sdk.hawk.MHawkRegistry;
import com.tibco.sdk.hawk.MHawkStandardAgent;
import com.tibco.sdk.internal.RoundRobinQueue;
import com.tibco.sdk.internal.SessionConfig;
import com.tibco.sdk.jms.MJmsSession;
import com.tibco.sdk.metadata.MClassRegistry;
import com.tibco.sdk.properties.RepoPropertiesRegistry;
import com.tibco.sdk.serializer.ConfigDeserializer;
import com.tibco.sdk.serializer.PropertyContext;
import com.tibco.sdk.tools.MGUID;
import com.tibco.sdk.tools.MTrace;
import com.tibco.sdk.tools.StatsTracker;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvQueueGroup;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

public abstract class AdapterBase {
	protected TibrvQueueGroup queueGroup;
	protected MApp app;
	protected MAppProperties appProperties;
	protected String configPath;
	protected MAdvisory advisory;
	protected MAdvisoryListener advisoryListener;
	protected MRvSession rvSession;
	protected MHawkRegistry hawkRegistry;
	protected MComponentRegistry componentRegistry;
	protected MClassRegistry classRegistry;
	protected ConfigDeserializer serializer;
	protected MPropertiesRegistry propertiesRegistry;
	protected MProperties properties;
	protected MDispatcher dispatcher;
	protected MDispatcher rvDispatcher;
	/**
	 * Holds every non-Rendezvous session added through addSession; dispatchJms casts each entry to
	 * MJmsSession and visits them in turn via next().
	 */
	protected RoundRobinQueue sessionQueues = new RoundRobinQueue();
	protected boolean useDispatcher = false;
	protected MHostInfo hostInfo;
	protected MAdapterServiceInfo adapterServiceInfo;
	protected MTrace trace;
	protected SessionConfig adapterConfig;
	/**
	 * Lifecycle values rise in order from STATE_CREATED to STATE_TERMINATED, so range checks such
	 * as state > STATE_INITIALIZING && state < STATE_STOPPING select exactly STATE_RUNNING.
	 */
	protected int state = STATE_CREATED;
	protected int messageFormat;
	protected boolean xsdGeneration;
	protected boolean ready = true;
	protected MRvSslConnectionSpec sslConnectionSpec;
	
	/**
	 * Decides which source dispatchEvents polls first; it flips after each successful poll so one
	 * busy source cannot keep the other waiting.
	 */
	protected boolean preferRv = true;
	/**
	 * Circular record of the last HISTORY_SIZE successful dispatches, each DISPATCH_RV or
	 * DISPATCH_JMS, written by recordDispatch and tallied by preferJmsDispatch.
	 */
	protected int[] dispatchHistory = new int[HISTORY_SIZE];
	protected int historyIndex = 0;

	private static Object lock = new Object();


	protected static final int STATE_CREATED = 1;
	protected static final int STATE_INITIALIZING = 2;
	protected static final int STATE_RUNNING = 3;
	protected static final int STATE_STOPPING = 4;
	protected static final int STATE_STOPPED = 5;
	protected static final int STATE_TERMINATING = 6;
	public static final int STATE_TERMINATED = 7;

	protected static final int HISTORY_SIZE = 11;
	protected static final int DISPATCH_RV = 0;
	protected static final int DISPATCH_JMS = 1;

	/**
	 * Methods collected by addHawkMethod; startHawk attaches them to the class microagent before
	 * activating it, so they must be added before startHawk runs.
	 */
	protected Vector hawkMethods;
	protected boolean dirty = false;
	
	// presentation 
	final static String bannerSeparator = "*****************************************************************************";
	final static String dashSeparator   = "-----------------------------------------------------------------------------";

	/**
	 * Rendezvous is opened before any field is set, through the overridable openRendezvous; a
	 * failure there is only printed, so construction still succeeds.
	 */
	AdapterBase(MApp app, MAppProperties appProperties) {
		openRendezvous();
		this.app = app;
		this.appProperties = appProperties;
		state = STATE_CREATED;
		// Every slot starts as DISPATCH_RV (0), so preferJmsDispatch counts 11 RV against 0 JMS
		// until JMS dispatches are recorded.
		for (int i = 0; i < HISTORY_SIZE; i++) {
			dispatchHistory[i] = 0;
		}
	}

	/***************************************************************/
	/*  public interface implementation */ 
	/***************************************************************/
	
	public boolean dispatchEvents(long timeout) throws MException {
		// First pass polls both sources with a zero timeout, preferred one first; only if both are
		// empty does the method block on one of them for timeout milliseconds.
		boolean rvFlag = false;
		boolean jmsFlag = false;
		if (preferRv) {
			rvFlag = dispatchRv(0);
			// After an RV hit, preferRv becomes false so the next call polls JMS first; after a
			// miss it stays true only until the JMS result overwrites it.
			preferRv = !rvFlag;
			if (!rvFlag) {
				jmsFlag = dispatchJms(0);
				// If both polls miss, preferRv ends false here (and true in the other branch), so
				// an idle loop alternates which source it tries first.
				preferRv = jmsFlag;
			}
		} else {
			jmsFlag = dispatchJms(0);
			preferRv = jmsFlag;
			if (!jmsFlag) {
				rvFlag = dispatchRv(0);
				preferRv = !rvFlag;
			}
		}
		// nothing was dispatched without waiting: wait on the source chosen
		// from the dispatch history
		if (rvFlag || jmsFlag) {
			return true;
		} else if (true == preferJmsDispatch()) {
			return dispatchRv(timeout);
		} else {
			// Otherwise JMS sessions are waited on first, and Rendezvous gets its own full timeout
			// only if JMS yields nothing.
			jmsFlag = dispatchJms(timeout);
			if (!jmsFlag)
				return dispatchRv(timeout);
			else
				return jmsFlag;
		}
	}
	public abstract void start(boolean isExcp) throws MException;
	/**
	 * Called before the adapter is running, this only marks STATE_STOPPING; startAdapter sees that
	 * after onInitialization, moves to STATE_STOPPED and calls back here to do the real teardown.
	 */
	public synchronized void terminate() throws MException {
		if (state != STATE_RUNNING && state != STATE_STOPPED) {
			state = STATE_STOPPING;
			return;
		}
		state = STATE_TERMINATING;
		// Teardown order: stop the general dispatcher, run the subclass hook, notify the
		// application, then stop the Hawk dispatcher and clear properties; app is dropped last, so
		// no later callback can reach it.
		stopDispatcher();
		preOnTermination();
		app.onTermination();

		if (rvDispatcher != null)
			rvDispatcher.stop();
		if (propertiesRegistry != null)
			propertiesRegistry.clear();

		state = STATE_TERMINATED;
		app = null;
		appProperties = null;
	}
	
	/* Return whether there is at least on HMA active */
	public boolean startHawk(MHawkRegistry hawkRegistry) throws MException {
		// isEnabled controls the standard microagent named after the Hawk domain, and isActive
		// controls the class microagent; with both off nothing is created and false is returned.
		boolean activeClass = adapterConfig.isEnabled();
		boolean activeSession = adapterConfig.isActive();
		if (!activeClass && !activeSession) {
			return false;
		}
		String serviceName = adapterConfig.getSessionName();
		// Reuses a session already registered under the configured session name; otherwise a new
		// Rendezvous session is built and activated here.
		MRvSession session = (MRvSession) componentRegistry
				.getComponent(serviceName);
		if (session == null) {
			session = new MRvSession(app, serviceName, "7474", null, "tcp:7474");
			session.activate();
		}  
		MException deferredSessionException = session.getDeferredException();
		// An error recorded while the session was being set up is raised now, before any
		// dispatcher or agent depends on that session.
		if (deferredSessionException != null) {
			throw deferredSessionException;
		}
		// This dispatcher serves the Hawk session and is stopped by terminate.
		rvDispatcher = new MDispatcher(app, session);
		if (activeClass) {
			String hawkDomain = adapterConfig.getDomain();
			MHawkMicroAgent agent = new MHawkStandardAgent(app, hawkDomain,
					"TIB/Adapter Java SDK standard HMA", serviceName);
			agent.setHawkMethodTimeout(adapterConfig.getConnectTimeout());
			this.hawkRegistry.addHawkMicroAgent(agent);
			agent.activate();
		}
		if (activeSession) {
			// The application property (if set) overrides the configured name
			Object user_input_name = getAppProperties().get(
					"tibco.hawk.microagent.name");
			// The application property is used only when present; otherwise the configured name
			// applies.
			String hawkClassName = user_input_name == null ? null
					: ((String) user_input_name);
			hawkClassName = hawkClassName != null ? hawkClassName
					: adapterConfig.getName();
			MHawkMicroAgent agent = new MHawkStandardAgent(app, hawkClassName,
					"TIB/Adapter Java SDK class HMA", serviceName);
			agent.setHawkMethodTimeout(adapterConfig.getRequestTimeout());
			this.hawkRegistry.addHawkMicroAgent(agent);
			if (hawkMethods != null) {
				for (MHawkMethod ahawkMethods : (Vector<MHawkMethod>) hawkMethods) {
					agent.addMethod(ahawkMethods);
				}
			}
			agent.activate();
		}
		return true;
	}

	/***************************************************************/
	/*  End of public interface implementation */ 
	/* */
	/* default utility functions */
	/***************************************************************/
	public void ensureSerializer() {
		if (serializer == null) {
			serializer = new ConfigDeserializer(app);
		}
	}
	
	public void processConfiguration(MPropertiesRegistry repo)
			throws MException {
		// For example, a configPath of /a/cfg and app name myApp give /a/cfg/myApp; configPath
		// must already be set by resolveConfigPath.
		String appPath = configPath + '/' + appProperties.getAppName();
		String header = "Processing " + appPath + " ...";
		System.out.println(header);

		// Loads the properties at configPath itself, then sets the Rendezvous string encoding
		// before any configuration is read.
		loadAppProperties(repo);
		setTibrvEncoding();
		PropertyContext context = null;
		try {
			MProperties properties = repo.newProperties(appPath, true);
			context = new PropertyContext(properties, "config", "", null);
			ensureSerializer();
		} catch (MException ex) {
			// Any failure creating the application properties or the serializer is reported with
			// configPath, not appPath.
			throw new MException("AESDKJ-0438", configPath);
		}
		serializer.read(context);
		// The registry is cleared once the deserializer has consumed it, and terminate clears it
		// again if it is still set.
		if (propertiesRegistry != null) {
			propertiesRegistry.clear();
		}
	}
	
	public void initAdvisory() {
		advisory = new MAdvisory(app);
		// An advisory listener set earlier through setAdvisoryListener is kept; only a missing one
		// is created.
		if (advisoryListener == null)
			advisoryListener = new MAdvisoryListener(app);
		rvSession = new MRvSession(app);
	}

	public void initProperties(RepoClient client) throws MException {
		RepoClient repoClient = client;
		// With no client given, the registry builds its own from appProperties and that client is
		// used; otherwise the given client is wrapped.
		if (repoClient == null) {
			propertiesRegistry = new RepoPropertiesRegistry(appProperties);
			repoClient = ((RepoPropertiesRegistry) propertiesRegistry)
					.getClient();
		} else {
			propertiesRegistry = new RepoPropertiesRegistry(client);
		}
		copyClientVariables(repoClient);
		InstanceInfo info = repoClient.getInstanceInfo();
		repoClient.getInstanceInfo();
		// The instance's "encoding" property becomes the file encoding that setTibrvEncoding later
		// consults through MApp.getFileEncoding.
		MApp.setFileEncoding(info.getProperty("encoding"));
	}

	public void initClassRegistry(MPropertiesRegistry properties)
			throws MException {
		// Only the first call builds the registry and reads the format and XSD options; later
		// calls are ignored even with different properties.
		if (classRegistry == null) {
			classRegistry = new MClassRegistry(properties);
			String messageFormatStr = (String) appProperties
					.get("tibco.messageFormat");
			if (messageFormatStr != null) {
				// Matching ignores case, so "XmlJmsMsg" selects format 3; an unrecognised value
				// throws AESDKJ-0520, and no property leaves the registry default untouched.
				if (messageFormatStr.equalsIgnoreCase("xmljmsmsg"))
					messageFormat = 3;
				else if (messageFormatStr.equalsIgnoreCase("xmlnmrmsg"))
					messageFormat = 5;
				else if (messageFormatStr.equalsIgnoreCase("xmlrvmsg"))
					messageFormat = 4;
				else if (messageFormatStr.equalsIgnoreCase("aervmsg"))
					messageFormat = 2;
				else {
					throw new MException("AESDKJ-0520",
							"-system:messageFormat " + messageFormatStr);
				}
				classRegistry.setDefaultMessageFormat(messageFormat);
			}
			String xsdGenStr = (String) appProperties.get("tibco.xsdGeneration");
			if (xsdGenStr != null) {
				// Only "on" or "off" (any case) are accepted; anything else throws AESDKJ-0520.
				if (xsdGenStr.equalsIgnoreCase("on"))
					xsdGeneration = true;
				else if (xsdGenStr.equalsIgnoreCase("off"))
					xsdGeneration = false;
				else {
					throw new MException("AESDKJ-0520",
							"-system:xsdGeneration " + xsdGenStr);
				}
				classRegistry.setXsdGenerationFlag(xsdGeneration);
			}
		}
	}

	public void initTrace() {
		if (trace == null) {
			String cName = appProperties.getAppName();
			String cInstId = appProperties.getAppInstanceId();
			// App name sales with no instance id gives "sales.unknown"; with no app name the whole
			// prefix is "unknown".
			String msgPrefix = cName == null ? "unknown" : cName + "."
					+ (cInstId == null ? "unknown" : cInstId);
			trace = new MTrace(msgPrefix);
			// The first trace created becomes the process default; an existing default only gets
			// this prefix if it has none.
			if (!MTrace.hasDefaultTrace()) {
				MTrace.setDefaultTrace(trace);
			} else {
				MTrace defaultTrace = MTrace.getDefaultTrace();
				if (defaultTrace.getMsgPrefix() == null)
					defaultTrace.setMsgPrefix(msgPrefix);
			}
		}
	}

	/****************************************************/
	/* Getter and Setters for Class variables */
	/****************************************************/
	public MAppProperties getAppProperties() {
		return appProperties;
	}

	public MTrace getTrace() {
		return trace;
	}

	public MAdvisory getAdvisory() {
		return advisory;
	}

	public MAdvisoryListener getAdvisoryListener() {
		return advisoryListener;
	}

	public void setAdvisoryListener(MAdvisoryListener advisoryListener)
			throws MException {
		// Null is rejected so that advisory never holds a null listener.
		if (advisoryListener == null) {
			throw new MException("AESDKJ-0409", "MAdvisoryListener");
		}
		MAdvisoryListener l = this.advisoryListener;
		this.advisoryListener = advisoryListener;
		// The advisory swaps listeners only when it exists and a previous listener was set;
		// otherwise the new one is just stored for later use.
		if (advisory != null && l != null) {
			advisory.setAdvisoryListener(advisoryListener, l);
		}
	}

	public MClassRegistry getClassRegistry() {
		return classRegistry;
	}

	public MHawkRegistry getHawkRegistry() {
		return hawkRegistry;
	}

	public MComponentRegistry getComponentRegistry() {
		return componentRegistry;
	}

	public MComponent getComponent(String name) {
		if (componentRegistry != null) {
			return componentRegistry.getComponent(name);
		}
		return null;
	}

	public MProperties getProperties() {
		return properties;
	}

	public MPropertiesRegistry getPropertiesRegistry() {
		return propertiesRegistry;
	}

	public StatsTracker getLogSink() {
		return null;
	}

	public MHostInfo getHostInfo() {
		return hostInfo;
	}

	public void setHostInfo(MHostInfo hostInfo) {
		this.hostInfo = hostInfo;
	}

	public MAdapterServiceInfo getAdapterServiceInfo() {
		return adapterServiceInfo;
	}

	public void setAdapterServiceInfo(MAdapterServiceInfo adapterServiceInfo) {
		this.adapterServiceInfo = adapterServiceInfo;
	}

	public SessionConfig getAdapterConfig() {
		return adapterConfig;
	}

	public void setAdapterConfig(SessionConfig adapterConfig) {
		this.adapterConfig = adapterConfig;
	}

	public ConfigDeserializer getSerializer() {
		return serializer;
	}

	public TibrvQueueGroup getQueueGroup() {
		return queueGroup;
	}

	public void addSession(MSession session) {
		// Rendezvous sessions contribute their queue to the queue group, and errors adding it are
		// ignored; every other session joins the round-robin set.
		if (session instanceof MRvSession) {
			if (queueGroup != null) {
				try {
					queueGroup.add(((MRvSession) session).getTibrvQueue());
				} catch (TibrvException naret) {
				}
			}
		} else {
			sessionQueues.add(session);
		}
	}

	public void removeSession(MSession session) {
		if (session instanceof MRvSession) {
			if (queueGroup != null) {
				try {
					// A session whose queue was never created is skipped rather than passed to
					// remove.
					if (session.getTibrvQueue() != null)
						queueGroup.remove(session.getTibrvQueue());
				} catch (TibrvException naret) {
				}
			}
		} else {
			sessionQueues.remove(session);
		}
	}

	public void setSslConnectionSpec(MRvSslConnectionSpec sslConnectionSpec) {
		this.sslConnectionSpec = sslConnectionSpec;
	}

	public MRvSslConnectionSpec getSslConnectionSpec() {
		return sslConnectionSpec;
	}

	public MGUID newGUID() {
		return null;
	}

	/***************************************************/
	/* Utility functions */
	/***************************************************/
	protected void preOnTermination() throws MException {
		// NOP; for sub-class overrides
	}

	protected void openRendezvous() {
		openTibrv();
	}

	protected void cleanup() {
		// The group is dropped before Rendezvous is closed, and this instance's trace is
		// reinstated as the process default.
		queueGroup = null;
		closeTibrv();
		MTrace.setDefaultTrace(trace);
	}

	protected boolean startAdapter() throws MException {
		state = STATE_INITIALIZING;
		// The application may call terminate during onInitialization, which only sets
		// STATE_STOPPING; that flag is checked right after.
		app.onInitialization();
		if (state == STATE_STOPPING) {
			state = STATE_STOPPED;
			terminate();
			return false;
		}
		return true;
	}

	protected void createDispatcher() {
		if (useDispatcher) {
			dispatcher = new MDispatcher(app);
		}
	}

	protected void stopDispatcher() {
		if (useDispatcher && dispatcher != null) {
			dispatcher.stop();
		}
	}

	protected boolean preferJmsDispatch() {
		// Without at least one JMS session and one JMS subscriber, Rendezvous is always chosen.
		int numJmsSession = sessionQueues.size();
		int numJmsSubscriber = componentRegistry.getJmsSubscriberCount();
		if (numJmsSession > 0 && numJmsSubscriber > 0) {
			int rvCount = 0;
			int jmsCount = 0;
			for (int i = 0; i < HISTORY_SIZE; i++) {
				if (dispatchHistory[i] == DISPATCH_RV) {
					rvCount++;
				} else if (dispatchHistory[i] == DISPATCH_JMS) {
					jmsCount++;
				}
			}
			// With 11 slots each holding 0 or 1 there is never a tie; for example, 6 JMS and 5 RV
			// entries give false, so dispatchEvents waits on JMS first.
			if (rvCount >= jmsCount) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * historyIndex wraps before the write, so slots are overwritten oldest first: after index 10
	 * comes index 0.
	 */
	public synchronized void recordDispatch(int flag) {
		if (historyIndex >= HISTORY_SIZE) {
			historyIndex = 0;
		}
		dispatchHistory[historyIndex] = flag;
		historyIndex++;
	}

	protected boolean dispatchRv(long timeout) throws MException {
		// Dispatches only while running; in any other state the method returns false immediately.
		if (state > STATE_INITIALIZING && state < STATE_STOPPING) {
			try {
				// Milliseconds are converted to the seconds timedDispatch expects: 2500 becomes
				// 2.5, and 0 polls without blocking.
				boolean dispatched = queueGroup.timedDispatch(timeout / 1000.0);
				if (dispatched) {
					recordDispatch(DISPATCH_RV);
				}
				return dispatched;
			} catch (TibrvException rve) {
				if (state >= STATE_STOPPING) return false; // stopped while waiting: the group is gone
				throw new MNestedException("AESDKJ-0407", rve);
			} catch (InterruptedException ire) {
				throw new MNestedException("AESDKJ-0417", ire);
			}
		}
		return false;
	}

	protected boolean dispatchJms(long timeout) throws MException {
		MJmsSession jSession = null;
		int numJmsSession = sessionQueues.size();
		int numJmsSubscriber = componentRegistry.getJmsSubscriberCount();
		if (numJmsSession == 0 || numJmsSubscriber == 0) {
			return false;
		}
		if (state <= STATE_INITIALIZING || state >= STATE_STOPPING) {
			return false;
		}
		// The timeout is split by subscriber count with integer division: 1000 ms over 3
		// subscribers gives 333 ms per session attempt.
		long dTimeout = timeout / numJmsSubscriber;
		// Each session is tried at most once per call, and the round-robin cursor carries over, so
		// the next call resumes with the following session.
		for (int i = 0; i < numJmsSession; i++) {
			jSession = (MJmsSession) sessionQueues.next();
			if (jSession.dispatchTimed(dTimeout)) {
				recordDispatch(DISPATCH_JMS);
				return true;
			}
		}
		return false;
	}

	/***************************************************/
	/* Utility functions */
	/***************************************************/

	protected void printBanner() {
		System.out.println();
		
		// title
        MAppProperties p = getAppProperties();
        System.out.println(bannerSeparator);
        String value;
        value = p.getAppName();
        System.out.println("    Application : " + (value == null ? "" : value));
        value = p.getRepoURL();
        System.out.println("    RepoURL     : " + (value == null ? "" : value));
        value = p.getConfigURL();
        System.out.println("    ConfigURL   : " + (value == null ? "" : value));
        value = p.getAppVersion();
        System.out.println("    Version     : " + (value == null ? "" : value));
        value = p.getAppInstanceId();
        System.out.println("    Instance ID : " + (value == null ? "" : value));
        value = p.getAppInfo();
        System.out.println("    Description : " + (value == null ? "" : value));
        
        // The JBI lines appear only when these optional properties are present.
        value = p.get("componentname");
        if (value != null) {
			// JBI SE
	        System.out.println("    JBI SE : " + (value == null ? "" : value));
        }
        value = p.get("serviceUnitName");
        if (value != null) {
			// JBI SU
	        System.out.println("    JBI SU : " + (value == null ? "" : value));
        }
        
        System.out.println(dashSeparator);
        
        // header
        System.out.println("    Developed with TIBCO Adapter SDK for Java");
        System.out.println("    Version 5.8.0.19");
        System.out.println("    Copyright 1998-2014 by Acme Vendor Ltd.");
        System.out.println("    ALL RIGHTS RESERVED");
        System.out.println(bannerSeparator);

		System.out.println();
	}
	
	protected void resolveConfigPath() throws MException {
		// Once set, the path is kept, so repeated calls are harmless.
		if (configPath != null) {
			return;
		}
		// A missing config URL is an error, and an empty one makes charAt(0) throw
		// StringIndexOutOfBoundsException.
		String configURL = appProperties.getConfigURL();
		if (configURL == null) {
			throw new MException("AESDKJ-0504");
		}
		if (configURL.charAt(0) == '/') {
			// An unprefixed URL is resolved under the adapter path: cfg/x with adapter path /adp
			// gives /adp/cfg/x.
			configPath = configURL; // fully qualified configPath
		} else {
			configPath = appProperties.getAdapterPath() + '/'
					+ configURL;
		}
	}

	protected void deriveInstanceId() {
		if (null == appProperties.getAppInstanceId()) {
			// Uses the last path segment: /a/cfg/inst1 yields inst1, and a path with no slash is
			// used whole; configPath must not be null.
			appProperties.setAppInstanceId(configPath.substring(configPath.lastIndexOf("/") + 1));
		}
	}
	
	protected void openTibrv() {
		try {
			Tibrv.open();
		} catch (TibrvException naret) {
			System.out.println("Cannot initialize RV: " + naret.getMessage());
		}
	}

	protected void closeTibrv() {
		try {
			Tibrv.close();
		} catch (TibrvException naret) {
			System.out.println("Cannot close RV: " + naret.getMessage());
		}
	}

	protected void initializePlugins() throws MException {
		// Only components that are MPlugin instances are notified; an exception from one stops the
		// rest.
		for (Enumeration comps = componentRegistry.getComponents(); comps
				.hasMoreElements();) {
			MComponent comp = (MComponent) comps.nextElement();
			if (comp instanceof MPlugin) {
				((MPlugin) comp).onInitialization();
			}
		}
	}

	protected void terminatePlugins() throws MException {
		for (Enumeration comps = componentRegistry.getComponents(); comps
				.hasMoreElements();) {
			MComponent comp = (MComponent) comps.nextElement();
			if (comp instanceof MPlugin) {
				((MPlugin) comp).onTermination();
			}
		}
	}

	
	
/**********************************************/
/* Private methods */
/**********************************************/
	private void loadAppProperties(MPropertiesRegistry repo)
			throws MException {
		try {
			// Any registry failure is reported uniformly as AESDKJ-0438 with the config path.
			properties = repo.newProperties(configPath, true);
		} catch (MException ex) {
			throw new MException("AESDKJ-0438", configPath);
		}
	}

	private void setTibrvEncoding() {
		String encoding = MApp.getFileEncoding();
		// Without a configured file encoding, the Rendezvous message encoding is left as it is.
		if (null != encoding) {
			try {
				TibrvMsg.setStringEncoding(encoding);
			} catch (UnsupportedEncodingException uee) {
				MTrace.getDefaultTrace().stackTrace(uee);
			}
		}
	}

	private void copyClientVariables(RepoClient client) throws MException {
		String value = appProperties.getAppName();
		// AppName and InstanceId are stored first so they are included in the enumeration pushed
		// to the repository client below.
		if (value != null) {
			appProperties.setClientVariable("AppName", value);
		}
		value = appProperties.getAppInstanceId();
		if (value != null) {
			appProperties.setClientVariable("InstanceId", value);
		}
		Enumeration names = appProperties.getClientVariableNames();
		while (names.hasMoreElements()) {
			String key = (String) names.nextElement();
			try {
				client.setClientVar(key, appProperties
						.getClientVariable(key));
			} catch (RepoException ex) {
				// The first rejected variable aborts the copy, so later variables are not sent.
				throw new MNestedException("AESDKJ-0439", ex);
			}
		}
	}

	public void addHawkMethod(MHawkMethod mhm) throws MException {
		if (hawkMethods == null) {
			hawkMethods = new Vector();
		}
		hawkMethods.add(mhm);
	}

	public String[][] getPropertyTable() throws MException {
		if (propertiesRegistry == null) {
			return (String[][]) null;
		}
		// Each property accessor assumes the registry is a RepoPropertiesRegistry and returns null
		// while no registry exists.
		return ((RepoPropertiesRegistry) propertiesRegistry)
				.getAllGlobalVars();
	}

	public String getProperty(String name) throws MException {
		if (propertiesRegistry == null) {
			return null;
		}
		return ((RepoPropertiesRegistry) propertiesRegistry)
				.getGlobalVar(name);
	}

	public String[][] getAllPropertyTable() {
		if (propertiesRegistry == null) {
			return (String[][]) null;
		}
		return ((RepoPropertiesRegistry) propertiesRegistry)
				.getAllClientVars();
	}

	public String getConfigProperty(String name) throws MException {
		if (propertiesRegistry == null) {
			return null;
		}
		return ((RepoPropertiesRegistry) propertiesRegistry).getClientVar(name);
	}
	
	public void markDirty(boolean flag) {
		// Sets dirty to true whatever flag is passed.
		this.dirty = true;
	}

	public boolean isDirty() {
		return dirty;
	}

}
