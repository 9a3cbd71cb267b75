/*
 * Builds and registers an MApp's runtime components: Rendezvous and JMS sessions, publishers,
 * subscribers, RPC clients and servers, timers, log sinks, Hawk micro agents, transformation
 * plugins and plugins. They are built either from explicit arguments or from an MProperties tree.
 * Nearly every create method first looks the name up in the app's MComponentRegistry and rejects
 * duplicates. It then constructs the component and, on failure, removes the name again before
 * rethrowing as MException. The configuration path starts at createMatchingEndpoint or
 * loadComponents, reads an objectType under a path, dispatches to a per-type builder, and loads
 * any referenced session on demand through resolveSessionName. Overloads without an MProperties
 * argument use the stored defaults, so those must be set before such calls.
 */
package com.tibco.sdk;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.sdk.events.MAdvisory;
import com.tibco.sdk.events.MEndpointSpec;
import com.tibco.sdk.events.MPublisher;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MRvSslConnectionSpec;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.events.MTimer;
import com.tibco.sdk.events.transport.CmQueueTransport;
import com.tibco.sdk.events.rv.MRvEndpointSpec;
import com.tibco.sdk.hawk.MHawkMethod;
import com.tibco.sdk.hawk.MHawkExtendedAgent;
import com.tibco.sdk.internal.SessionConfig;
import com.tibco.sdk.jms.JmsEnvironmentHelper;
import com.tibco.sdk.jms.MJmsConnectionSpec;
import com.tibco.sdk.jms.MJmsEndpointSpec;
import com.tibco.sdk.jms.MJmsSession;
import com.tibco.sdk.metadata.MClassRegistry;
import com.tibco.sdk.properties.MRepoObjPropertyElement;
import com.tibco.sdk.properties.PropertyNavigator;
import com.tibco.sdk.rpc.MRpcClient;
import com.tibco.sdk.rpc.MRpcServer;
import com.tibco.sdk.serializer.ConfigDeserializer;
import com.tibco.sdk.serializer.DocumentsDeserializer;
import com.tibco.sdk.serializer.PropertyContext;
import com.tibco.sdk.serializer.config.MDeploymentDeserializer;
import com.tibco.sdk.tools.MFileSink;
import com.tibco.sdk.tools.MHawkSink;
import com.tibco.sdk.tools.MJmsSink;
import com.tibco.sdk.tools.MRvSink;
import com.tibco.sdk.tools.MSink;
import com.tibco.sdk.tools.MStderrSink;
import com.tibco.sdk.tools.MStdoutSink;
import com.tibco.sdk.tools.MTrace;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvSdContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Instances keep no registry of their own: every lookup calls app.getComponentRegistry() afresh,
 * so components registered elsewhere are seen at once. The only mutable state is the default
 * properties.
 */
public class MConfigurationUtilities
{
	/**
	 * constructor - Class requires a reference to the MApp instance. The
	 * constructor installs a reference in a private field.
	 */
	public MConfigurationUtilities(MApp app)
	{
		// Rejecting null here lets every other method dereference app without its own check;
		// MRuntimeException is unchecked, so callers need not declare it.
		if (app == null)
			throw new MRuntimeException("AESDKJ-0425", "null " + "MApp");
		this.app = app;
	}

	/**
	 * constructor - Class requires a reference to the MApp instance. The
	 * constructor installs a reference in a private field.
	 */
	public MConfigurationUtilities(MApp app, MProperties defaults)
	{
		if (app == null)
			throw new MRuntimeException("AESDKJ-0425", "null " + "MApp");
		this.app = app;
		// defaults may be null; the overloads that rely on it then throw MException when they are
		// called, not here.
		defaultProperties = defaults;
	}

	/**
	 * Sets the parameters to default properties. This value is used in the
	 * methods that don't explicitly receive the configuration parameters.
	 * 
	 * @param defaults
	 *            the default value for configuration parameters
	 */
	public void setDefaultProperties(MProperties defaults)
	{
		// Replacing the defaults affects only later calls; components already built from the old
		// properties are left as they are. Passing null makes the overloads without a properties
		// argument throw MException.
		defaultProperties = defaults;
	}

	/**
	 * creates the 'RVADVANCE' session.
	 * 
	 * @param sessionName
	 *            a name of the connection
	 * @param service
	 *            the TIBCO Rendezvous service parameter
	 * @param initialThreadCount
	 *            the minimum number of threads in the thread pool
	 * @throws MException
	 *             if the session cannot be created
	 */
	public MComponent createRvaSession(String sessionName, String service, int initialThreadCount) throws MException
	{
		MComponent comp = null;
		MComponentRegistry reg = requireComponentRegistry();
		// The duplicate check runs before construction, so a second session under the same name
		// fails with FormattedException and the registered one stays untouched.
		if (reg.getComponent(sessionName) != null)
			throw new FormattedException("AESDKJ-0436", sessionName + "(MRvSession)");
		// Both catch blocks remove the name, so no registry entry is left for a failed session to
		// trip the duplicate check on a retry. An MException from the constructor has no branch of
		// its own here: it reaches the generic branch, is stack-traced and is replaced by a new
		// MException that only names the arguments.
		try
		{
			comp = new MRvSession(app, sessionName, service, initialThreadCount);
		}
		catch (MRuntimeException e)
		{
			reg.removeComponent(sessionName);
			throw new MException(e);
		}
		catch (Exception f)
		{
			MTrace.getDefaultTrace().stackTrace(f);
			MTrace.getDefaultTrace().sdkTrace("Unable to create component");
			reg.removeComponent(sessionName);
			throw new MException("AESDKJ-0511", "MRvSession(" + sessionName + ", " + service + ", "
					+ initialThreadCount + ')');
		}
		// On success the session name is passed to the settings through setOwnerIfAbsent; when no
		// SessionConfig exists yet this step is skipped, so createStartup has to run first for it
		// to have any effect.
		if (app.getSettings() != null)
			app.getSettings().setOwnerIfAbsent(sessionName);
		return comp;
	}

	/**
	 * creates the Rendezvous session
	 * 
	 * @param sessionName
	 *            a name of the connection
	 * @param service
	 *            the TIBCO Rendezvous service parameter
	 * @param network
	 *            the TIBCO Rendezvous network parameter
	 * @param daemon
	 *            the TIBCO Rendezvous daemon port
	 * @throws MException
	 *             if the session cannot be created
	 */
	public MComponent createRvSession(String sessionName, String service, String network, String daemon)
			throws MException
	{
		SessionConfig defaultSession = app.getSettings();
		// When the name equals the settings' session name and that session is neither enabled nor
		// active, nothing is built and null is returned. Callers that use the result must allow
		// for null, and so must loadRvSession, which ignores it.
		if (sessionName.equals(defaultSession.getSessionName()) && !defaultSession.isEnabled()
				&& !defaultSession.isActive())
			return null;
		MComponent comp = null;
		MComponentRegistry reg = requireComponentRegistry();
		if (reg.getComponent(sessionName) != null)
			throw new FormattedException("AESDKJ-0436", sessionName + "(MRvSession)");
		// Same cleanup rule as createRvaSession: the name is removed on any failure before the
		// exception leaves the method.
		try
		{
			comp = new MRvSession(app, sessionName, service, network, daemon);
		}
		catch (MRuntimeException e)
		{
			reg.removeComponent(sessionName);
			throw new MException(e);
		}
		catch (Exception f)
		{
			MTrace.getDefaultTrace().stackTrace(f);
			MTrace.getDefaultTrace().sdkTrace("Unable to create component");
			reg.removeComponent(sessionName);
			throw new MException("AESDKJ-0511", "MRvSession(" + sessionName + ", " + service + ", "
					+ network + ", " + daemon + ')');
		}
		// A created session is passed to setGroupIfAbsent on the settings when they exist.
		if (app.getSettings() != null)
			app.getSettings().setGroupIfAbsent(sessionName);
		return comp;
	}

	/**
	 * creates the Rendezvous session
	 * 
	 * @param sessionName
	 *            a name of the connection
	 * @param service
	 *            the TIBCO Rendezvous service parameter
	 * @param network
	 *            the TIBCO Rendezvous network parameter
	 * @param daemon
	 *            the TIBCO Rendezvous daemon port
	 * @param cmName
	 *            a name of the CM ledger
	 * @param ledgerFile
	 *            a name of the ledger file
	 * @param reqOldMsgs
	 *            <code>true</code> if this is a reliable publisher
	 * @param timeLimit
	 *            the default message time limit
	 * @param relayName
	 *            the name of the relay agent
	 * @param syncLedger
	 *            a boolean flag specifying ledger syncronization
	 * @param syncLedgerInterval
	 *            the interval between ledger sync, if any
	 * @exception MException
	 *                if the session could not be created.
	 */
	public MComponent createRvCmSession(String sessionName, String service, String network, String daemon,
			String cmName, String ledgerFile, boolean reqOldMsgs, int timeLimit, String relayName, boolean syncLedger,
			long syncLedgerInterval) throws MException
	{
		MComponent comp = null;
		MComponentRegistry reg = requireComponentRegistry();
		if (reg.getComponent(sessionName) != null)
			throw new FormattedException("AESDKJ-0436", sessionName + "(MRvSession)");
		try
		{
			// The constructor takes cmName before the service, network and daemon triple, unlike
			// this method's own argument order. The fallback message on failure names only the
			// session, not the CM parameters.
			comp = new MRvSession(app, sessionName, cmName, service, network, daemon, ledgerFile, reqOldMsgs,
					timeLimit, relayName, syncLedger, syncLedgerInterval);
		}
		catch (MRuntimeException e)
		{
			reg.removeComponent(sessionName);
			throw new MException(e);
		}
		catch (Exception f)
		{
			MTrace.getDefaultTrace().stackTrace(f);
			MTrace.getDefaultTrace().sdkTrace("Unable to create component");
			reg.removeComponent(sessionName);
			throw new MException("AESDKJ-0511", "MRvSession(" + sessionName + ')');
		}
		// On success the name goes to setUserIfAbsent on the settings, when they exist.
		if (app.getSettings() != null)
			app.getSettings().setUserIfAbsent(sessionName);
		return comp;
	}

	/**
	 * creates the Rendezvous CM Queue session
	 * 
	 * @param sessionName
	 *            a name of the connection
	 * @param service
	 *            the TIBCO Rendezvous service parameter
	 * @param network
	 *            the TIBCO Rendezvous network parameter
	 * @param daemon
	 *            the TIBCO Rendezvous daemon port
	 * @param cmName
	 *            the CM queue name
	 * @param listenerWeight
	 *            the queues listener weight
	 * @param listenerCloseWorkerTasks
	 *            the number of worker close tasks allowed for a listener
	 * @param taskWeight
	 *            the weight of all tasks completed by this worker
	 * @param taskHeartbeat
	 *            the interval at which the heartbeat is received from
	 *            scheduler
	 * @param taskActivation
	 *            the interval specifying how much time passes from the last
	 *            heartbeat before a worker task deactivates
	 * @exception MException
	 *                if the session could not be created.
	 */
	public MComponent createRvCmqSession(String sessionName, String service, String network, String daemon,
			String cmName, int listenerWeight, int listenerCloseWorkerTasks, int taskWeight, int taskHeartbeat,
			int taskActivation) throws MException
	{
		MComponent comp = null;
		MComponentRegistry reg = requireComponentRegistry();
		if (reg.getComponent(sessionName) != null)
			throw new FormattedException("AESDKJ-0436", sessionName + "(MRvSession)");
		try
		{
			// A fixed -1 sits in the seventh constructor position. The three task values come next
			// and the two listener values come last, the reverse of this method's argument order.
			// Keep this mapping in step if either signature changes.
			comp = new MRvSession(app, sessionName, cmName, service, network, daemon, -1, taskWeight, taskHeartbeat,
					taskActivation, listenerWeight, listenerCloseWorkerTasks);
		}
		catch (MRuntimeException e)
		{
			reg.removeComponent(sessionName);
			throw new MException(e);
		}
		catch (Exception f)
		{
			MTrace.getDefaultTrace().stackTrace(f);
			MTrace.getDefaultTrace().sdkTrace("Unable to create component");
			reg.removeComponent(sessionName);
			throw new MException("AESDKJ-0511", "MRvSession(" + sessionName + ')');
		}
		// On success the name goes to setHostIfAbsent on the settings, when they exist.
		if (app.getSettings() != null)
			app.getSettings().setHostIfAbsent(sessionName);
		return comp;
	}

	/**
	 * create a publisher component
	 * 
	 * @param publisherName
	 *            the component name
	 * @param sessionName
	 *            a name of the connection component
	 * @param format
	 *            the Message Format
	 * @param subject
	 *            a subject to publish on
	 * @param suppressed
	 *            the status to do normal processing or suppressed processing
	 * @exception MException
	 *                if the publisher could not be created.
	 */
	public MComponent createPublisher(String publisherName, String sessionName, int format, String subject,
			boolean suppressed) throws MException
	{
		MComponent comp = null;
		MComponentRegistry reg = requireComponentRegistry();
		if (reg.getComponent(publisherName) != null)
			throw new FormattedException("AESDKJ-0436", publisherName + "(MPublisher)");
		// An MException from the constructor is rethrown as is, an MRuntimeException is wrapped,
		// and anything else is traced and replaced. The name is removed from the registry in all
		// three cases.
		try
		{
			// format is forwarded unchanged; the configuration builders pass their transportType
			// (1 or 2) in this slot.
			comp = new MPublisher(app, publisherName, sessionName, format, subject, suppressed);
		}
		catch (MException e)
		{
			reg.removeComponent(publisherName);
			throw e;
		}
		catch (MRuntimeException e2)
		{
			reg.removeComponent(publisherName);
			throw new MException(e2);
		}
		catch (Exception f)
		{
			MTrace.getDefaultTrace().stackTrace(f);
			MTrace.getDefaultTrace().sdkTrace("Unable to create component");
			reg.removeComponent(publisherName);
			throw new MException("AESDKJ-0511", "MPublisher(" + publisherName + ')');
		}
		return comp;
	}

	/**
	 * create a subscriber component
	 * 
	 * @param subscriberName
	 *            the component name
	 * @param sessionName
	 *            a name of the connection component
	 * @param format
	 *            a wire format
	 * @param subject
	 *            a subject to publish on
	 * @param listenTimeout
	 *            time out to wait for incoming message
	 * @exception MException
	 *                if the subscriber could not be created.
	 */
	public MComponent createSubscriber(String subscriberName, String sessionName, int format, String subject,
			int listenTimeout) throws MException
	{
		MComponent comp = null;
		MComponentRegistry reg = requireComponentRegistry();
		if (reg.getComponent(subscriberName) != null)
			throw new FormattedException("AESDKJ-0436", subscriberName + "(MSubscriber)");
		try
		{
			// listenTimeout reaches here from createRvSubscriberEndpoint as the /listenTimeout
			// entry, 0 when absent or unparsable.
			comp = new MSubscriber(app, subscriberName, sessionName, format, subject, listenTimeout);
		}
		catch (MException e)
		{
			reg.removeComponent(subscriberName);
			throw e;
		}
		catch (MRuntimeException e2)
		{
			reg.removeComponent(subscriberName);
			throw new MException(e2);
		}
		catch (Exception f)
		{
			MTrace.getDefaultTrace().stackTrace(f);
			MTrace.getDefaultTrace().sdkTrace("Unable to create component");
			reg.removeComponent(subscriberName);
			throw new MException("AESDKJ-0511", "MSubscriber(" + subscriberName + ')');
		}
		return comp;
	}

	/**
	 * create a timer component
	 * 
	 * @param timerName
	 *            the component name
	 * @param pollingInterval
	 *            a timer polling interval interval
	 * @param suppressed
	 *            the status to do normal processing or suppressed processing
	 * @exception MException
	 *                if the timer could not be created.
	 */
	public MComponent createTimer(String timerName, int pollingInterval, boolean suppressed) throws MException
	{
		MComponent comp = null;
		MComponentRegistry reg = requireComponentRegistry();
		if (reg.getComponent(timerName) != null)
			throw new FormattedException("AESDKJ-0436", timerName + "(MTimer)");
		try
		{
			// The timer is always built with null and false as its last two constructor arguments;
			// they cannot be set through this method.
			comp = new MTimer(app, timerName, pollingInterval, suppressed, null, false);
		}
		catch (MException e)
		{
			reg.removeComponent(timerName);
			throw e;
		}
		catch (MRuntimeException e2)
		{
			reg.removeComponent(timerName);
			throw new MException(e2);
		}
		catch (Exception f)
		{
			MTrace.getDefaultTrace().stackTrace(f);
			MTrace.getDefaultTrace().sdkTrace("Unable to create component");
			reg.removeComponent(timerName);
			throw new MException("AESDKJ-0511", "MTimer(" + timerName + ')');
		}
		return comp;
	}

	/**
	 * creates a rpc client
	 * 
	 * @param clientName
	 *            a name of the client
	 * @param endpointSpec
	 *            endpoint spec
	 * @param className
	 *            a class name of the client
	 * @return AE componenet
	 * @throws MException
	 */
	public MComponent createRpcClient(String clientName, MEndpointSpec endpointSpec, String className)
			throws MException
	{
		// This overload has no try block: an exception from MRpcClient propagates unchanged and
		// the name is not removed from the registry.
		MComponentRegistry reg = app.getComponentRegistry();
		if (reg.getComponent(clientName) != null)
			throw new FormattedException("AESDKJ-0436", clientName + "(RPC Client)");
		// createJmsRpcClientEndpoint reaches this overload with an MJmsEndpointSpec it has filled
		// in. That is the only path in this class that yields a JMS RPC client.
		return new MRpcClient(app.getComponentRegistry(), clientName, endpointSpec, className);
	}

	/**
	 * creates a rpc client
	 * 
	 * @param clientName
	 *            a name of the client
	 * @param sessionName
	 *            a name of the connection component
	 * @param invocationType
	 *            the type of the client
	 * @param subject
	 *            the rv subject or jms destination name
	 * @param timeout
	 *            the invocation timeout
	 * @param className
	 *            the class name
	 * @return AE componenet
	 * @throws MException
	 */
	public MComponent createRpcClient(String clientName, String sessionName, int invocationType, String subject,
			int timeout, String className) throws MException
	{
		MComponent comp = null;
		MComponentRegistry reg = requireComponentRegistry();
		if (reg.getComponent(clientName) != null)
			throw new FormattedException("AESDKJ-0436", clientName + "(RPC Client)");
		try
		{
			// Only invocation types 1 and 2 are accepted, and both build an MRvEndpointSpec with
			// deliveryMode set to the type. Any other value throws MException inside the try; the
			// first catch removes the name and rethrows it unchanged.
			if ((invocationType == 1) || (invocationType == 2))//create a rv rpc client
			{
				MEndpointSpec eSpec = new MRvEndpointSpec();
				eSpec.deliveryMode = invocationType;
				eSpec.sessionName = sessionName;
				eSpec.destinationName = subject;
				eSpec.timeout = timeout;
				comp = new MRpcClient(reg, clientName, eSpec, className);
			}
			else
				throw new MException("AESDKJ-0431", Integer.toString(invocationType), "createRpcClient");
		}
		catch (MException e)
		{
			reg.removeComponent(clientName);
			throw e;
		}
		catch (MRuntimeException e2)
		{
			reg.removeComponent(clientName);
			throw new MException(e2);
		}
		catch (Exception f)
		{
			MTrace.getDefaultTrace().stackTrace(f);
			MTrace.getDefaultTrace().sdkTrace("Unable to create component");
			reg.removeComponent(clientName);
			throw new MException("AESDKJ-0511", "RPC Client(" + clientName + ')');
		}
		return comp;
	}

	/**
	 * creates a rpc server
	 * 
	 * @param serverName
	 *            a name of the server
	 * @param endpointSpec
	 *            endpoint spec
	 * @param className
	 *            a class name of the server
	 * @return AE componenet
	 * @throws MException
	 */
	public MComponent createRpcServer(String serverName, MEndpointSpec endpointSpec, String className)
			throws MException
	{
		// Like the client overload above, this has no cleanup: an exception from MRpcServer
		// propagates as is and no registry entry is removed.
		MComponentRegistry reg = app.getComponentRegistry();
		if (reg.getComponent(serverName) != null)
			throw new FormattedException("AESDKJ-0436", serverName + "(RPC Server)");
		return new MRpcServer(app.getComponentRegistry(), serverName, endpointSpec, className);
	}

	/**
	 * creates a rpc server
	 * 
	 * @param serverName
	 *            a name of the server
	 * @param sessionName
	 *            a name of the connection component
	 * @param invocationType
	 *            the type of the server
	 * @param subject
	 *            the rv subject or jms destination name
	 * @param className
	 *            the class name
	 * @return AE componenet
	 * @throws MException
	 */
	public MComponent createRpcServer(String serverName, String sessionName, int invocationType, String subject,
			String className) throws MException
	{
		MComponent comp = null;
		MComponentRegistry reg = requireComponentRegistry();
		if (reg.getComponent(serverName) != null)
			throw new FormattedException("AESDKJ-0436", serverName + "(RPC Server)");
		try
		{
			// invocationType is copied into deliveryMode without a range check, so
			// createRvCmqRpcServer can pass 3 here even though the client overload accepts only 1
			// and 2.
			MRvEndpointSpec spec = new MRvEndpointSpec();
			spec.destinationName = subject;
			spec.sessionName = sessionName;
			spec.deliveryMode = invocationType;
			comp = new MRpcServer(app.getComponentRegistry(), serverName, spec, className);
		}
		catch (MException e)
		{
			reg.removeComponent(serverName);
			throw e;
		}
		catch (MRuntimeException e2)
		{
			reg.removeComponent(serverName);
			throw new MException(e2);
		}
		catch (Exception f)
		{
			MTrace.getDefaultTrace().stackTrace(f);
			MTrace.getDefaultTrace().sdkTrace("Unable to create component");
			reg.removeComponent(serverName);
			throw new MException("AESDKJ-0511", "RPC Server(" + serverName + ')');
		}
		return comp;
	}

	/**
	 * create a file sink component
	 * 
	 * @param sinkName
	 *            the component name
	 * @param fileName
	 *            the logfile name
	 * @param fileSize
	 *            the maximum size in bytes
	 * @param fileCount
	 *            the maximum number of log files
	 * @param append
	 *            whether to append file instead of rewriting it
	 * @throws MException
	 *             if the sink can't be created
	 */
	public MComponent createFileSink(String sinkName, String fileName, int fileSize, int fileCount, boolean append)
			throws MException
	{
		MComponent comp = null;
		MComponentRegistry reg = requireComponentRegistry();
		if (reg.getComponent(sinkName) != null)
			throw new FormattedException("AESDKJ-0436", sinkName + "(MFileSink)");
		try
		{
			// fileSize and fileCount are passed through unchecked; zero or negative values are
			// left for MFileSink to handle. The sink gets the registry, not the app.
			comp = new MFileSink(reg, sinkName, fileName, fileSize, fileCount, append);
		}
		catch (MException e)
		{
			reg.removeComponent(sinkName);
			throw e;
		}
		catch (MRuntimeException e)
		{
			reg.removeComponent(sinkName);
			throw new MException(e);
		}
		catch (Exception e)
		{
			MTrace.getDefaultTrace().stackTrace(e);
			MTrace.getDefaultTrace().sdkTrace("Unable to create component");
			reg.removeComponent(sinkName);
			throw new MException("AESDKJ-0511", "MFileSink(" + sinkName + ')');
		}
		return comp;
	}

	/**
	 * create a file sink component
	 * 
	 * @param sinkName
	 *            the component name
	 * @param fileName
	 *            the logfile name
	 * @param fileSize
	 *            the maximum size in bytes
	 * @param fileCount
	 *            the maximum number of log files
	 * @param rollPeriod
	 *            polling interval observed to check for rolling criteria
	 * @param rollSuffix
	 *            the date format string used to calendar-relate log files based
	 *            on preceding period of time, when size criteria has not been
	 *            met.
	 * @param append
	 *            whether to append file instead of rewriting it
	 * @throws MException
	 *             if the sink can't be created
	 */
	public MComponent createFileSink(String sinkName, String fileName, int fileSize, int fileCount, int rollPeriod,
			String rollSuffix, boolean append) throws MException
	{
		MComponent comp = null;
		MComponentRegistry reg = requireComponentRegistry();
		if (reg.getComponent(sinkName) != null)
			throw new FormattedException("AESDKJ-0436", sinkName + "(MFileSink)");
		try
		{
			// Same as the shorter overload, with rollPeriod and rollSuffix placed before append in
			// the constructor call.
			comp = new MFileSink(reg, sinkName, fileName, fileSize, fileCount, rollPeriod, rollSuffix, append);
		}
		catch (MException e)
		{
			reg.removeComponent(sinkName);
			throw e;
		}
		catch (MRuntimeException e)
		{
			reg.removeComponent(sinkName);
			throw new MException(e);
		}
		catch (Exception e)
		{
			MTrace.getDefaultTrace().stackTrace(e);
			MTrace.getDefaultTrace().sdkTrace("Unable to create component");
			reg.removeComponent(sinkName);
			throw new MException("AESDKJ-0511", "MFileSink(" + sinkName + ')');
		}
		return comp;
	}

	/**
	 * create a generic Rendezvous sink component
	 * 
	 * @param sinkName
	 *            the component name
	 * @param sessionName
	 *            a name of the connection component
	 * @param subject
	 *            a subject to publish on
	 * @throws MException
	 *             if the sink can't be created
	 */
	public MComponent createSink(String sinkName, String sessionName, String subject) throws MException
	{
		MComponent comp = null;
		MComponentRegistry reg = requireComponentRegistry();
		if (reg.getComponent(sinkName) != null)
			throw new FormattedException("AESDKJ-0436", sinkName + "(MRvSink)");
		// The session is looked up only to choose the sink class. An MRvSession yields an MRvSink;
		// anything else yields an MJmsSink, including a name that is not in the registry, where
		// the lookup gives null.
		MComponent session = reg.getComponent(sessionName);
		try
		{
			if (session instanceof MRvSession)
				comp = new MRvSink(reg, sinkName, sessionName, subject);
			else
				comp = new MJmsSink(reg, sinkName, sessionName, subject);
		}
		catch (MRuntimeException e)
		{
			reg.removeComponent(sinkName);
			throw new MException(e);
		}
		catch (Exception f)
		{
			MTrace.getDefaultTrace().stackTrace(f);
			MTrace.getDefaultTrace().sdkTrace("Unable to create component");
			reg.removeComponent(sinkName);
			throw new MException("AESDKJ-0511", "MRvSink(" + sinkName + ')');
		}
		return comp;
	}

	/**
	 * create a hawk sink component
	 * 
	 * @param sinkName
	 *            the component name
	 * @param sessionName
	 *            a name of the hawk session component
	 * @throws MException
	 *             if the sink can't be created
	 */
	public MComponent createHawkSink(String sinkName, String sessionName) throws MException
	{
		MComponent comp = null;
		MComponentRegistry reg = requireComponentRegistry();
		if (reg.getComponent(sinkName) != null)
			throw new FormattedException("AESDKJ-0436", sinkName + "(MHawkSink)");
		try
		{
			// Only the session name is handed over; whether it names a Hawk session is not checked
			// here.
			comp = new MHawkSink(reg, sinkName, sessionName);
		}
		catch (MRuntimeException e)
		{
			reg.removeComponent(sinkName);
			throw new MException(e);
		}
		catch (Exception f)
		{
			MTrace.getDefaultTrace().stackTrace(f);
			MTrace.getDefaultTrace().sdkTrace("Unable to create component");
			reg.removeComponent(sinkName);
			throw new MException("AESDKJ-0511", "MHawkSink(" + sinkName + ", " + sessionName + ')');
		}
		return comp;
	}

	/**
	 * create a Standard Error Stream sink component
	 * 
	 * @param sinkName
	 *            the component name
	 * @throws MException
	 *             if the sink can't be created
	 */
	public MComponent createStderrSink(String sinkName) throws MException
	{
		MComponent comp = null;
		MComponentRegistry reg = requireComponentRegistry();
		if (reg.getComponent(sinkName) != null)
			throw new FormattedException("AESDKJ-0436", sinkName + "(MStderrSink)");
		try
		{
			// Needs only a name; the duplicate check and the cleanup follow the shared pattern.
			comp = new MStderrSink(reg, sinkName);
		}
		catch (MRuntimeException e)
		{
			reg.removeComponent(sinkName);
			throw new MException(e);
		}
		catch (Exception f)
		{
			MTrace.getDefaultTrace().stackTrace(f);
			MTrace.getDefaultTrace().sdkTrace("Unable to create component");
			reg.removeComponent(sinkName);
			throw new MException("AESDKJ-0511", "MStderrSink(" + sinkName + ')');
		}
		return comp;
	}

	/**
	 * create a Standard Output Stream sink component
	 * 
	 * @param sinkName
	 *            the component name
	 * @throws MException
	 *             if the sink can't be created
	 */
	public MComponent createStdoutSink(String sinkName) throws MException
	{
		MComponent comp = null;
		MComponentRegistry reg = requireComponentRegistry();
		if (reg.getComponent(sinkName) != null)
			throw new FormattedException("AESDKJ-0436", sinkName + "(MStdoutSink)");
		try
		{
			// Same pattern as the stderr sink, for the standard output stream.
			comp = new MStdoutSink(reg, sinkName);
		}
		catch (MRuntimeException e)
		{
			reg.removeComponent(sinkName);
			throw new MException(e);
		}
		catch (Exception f)
		{
			MTrace.getDefaultTrace().stackTrace(f);
			MTrace.getDefaultTrace().sdkTrace("Unable to create component");
			reg.removeComponent(sinkName);
			throw new MException("AESDKJ-0511", "MStdoutSink(" + sinkName + ')');
		}
		return comp;
	}

	/**
	 * Creates a MicroAgent.
	 * 
	 * @param microAgentName
	 *            the micro agent name
	 * @param description
	 *            the description
	 * @param sessionName
	 *            the session name
	 * @returns <code>MHawkMicroAgent</code> the component
	 */
	public MComponent createHawkMicroAgent(String microAgentName, String description, String sessionName)
			throws MException
	{
		MComponent comp = null;
		MComponentRegistry reg = requireComponentRegistry();
		if (reg.getComponent(microAgentName) != null)
			throw new FormattedException("AESDKJ-0436", microAgentName + "(MHawkMicroAgent)");
		try
		{
			// An empty session name is replaced by the settings' session name, the value
			// createStartup stores from defaultOwner. With no settings the empty string is passed
			// on as is.
			if (sessionName.equals("") && app.getSettings() != null)
				sessionName = app.getSettings().getSessionName();
			comp = new MHawkExtendedAgent(app, microAgentName, description, sessionName);
			// Registration with the Hawk registry happens inside the try, so a failure there also
			// removes the component name. The instance registered is the one returned.
			app.getHawkRegistry().addHawkMicroAgent((MHawkExtendedAgent)comp);
		}
		catch (MRuntimeException e)
		{
			reg.removeComponent(microAgentName);
			throw new MException(e);
		}
		catch (Exception f)
		{
			MTrace.getDefaultTrace().stackTrace(f);
			MTrace.getDefaultTrace().sdkTrace("Unable to create component");
			reg.removeComponent(microAgentName);
			throw new MException("AESDKJ-0511", "MHawkMicroagent(" + microAgentName + ", " + description
					+ ", " + sessionName + ')');
		}
		return comp;
	}

	/**
	 * Creates an endpoint component from configuration data.
	 * 
	 * @param path
	 *            The path including context in properties and endpoint within
	 *            context
	 * @param customSessionName
	 *            The name of the RV or CM session. Use <code>null</code> to
	 *            obtain from the consumable properties.
	 * @return <code>MComponent</code> the publisher or subscriber component
	 *         created
	 */
	public MComponent createMatchingEndpoint(String path, String customSessionName) throws MException
	{
		// Reads from the stored defaults; when they are null the overload throws MException.
		return createMatchingEndpoint(path, defaultProperties, customSessionName);
	}

	/**
	 * Creates an endpoint component from configuration data.
	 * 
	 * @param path
	 *            The path including context in properties and endpoint within
	 *            context
	 * @param customSessionName
	 *            The name of the RV or CM session. Use <code>null</code> to
	 *            obtain from the consumable properties.
	 * @return <code>MComponent</code> the publisher or subscriber component
	 *         created
	 */
	public MComponent createMatchingEndpoint(String path, MProperties consumableProperties, String customSessionName)
			throws MException
	{
		// Called only for its null check; the returned registry is not kept.
		requireComponentRegistry();
		// Turning null into an empty string sends every endpoint built here down the container
		// branch. Its name and its session name both get the _sdk suffix, and the session is
		// loaded as a duplicate. Example: /name Pub1 with a session resolving to RvConn gives
		// component Pub1_sdk on session RvConn_sdk.
		if (customSessionName == null)
			customSessionName = "";
		if (consumableProperties == null)
			throw new MException("AESDKJ-0409", "MProperties");
		String objectType = null;
		try
		{
			// A missing or unreadable objectType is swallowed here and reported below as an
			// MException naming the path.
			objectType = consumableProperties.getString(path + OBJECT_TYPE_SUFFIX);
		}
		catch (Exception e)
		{
		}
		if (objectType == null)
			throw new MException("AESDKJ-0438", path);
		// The dispatch builds the counterpart of the configured endpoint, not the endpoint itself;
		// see createEndpointForType.
		return createEndpointForType(consumableProperties, path, objectType, customSessionName);
	}

	/**
	 * Loads the tree of components into component registry.
	 * 
	 * @param path
	 *            The path including context in properties and endpoint within
	 *            context
	 */
	public void loadComponents(String path) throws MException
	{
		loadComponents(path, defaultProperties);
	}

	/**
	 * Loads the tree of components into component registry.
	 * 
	 * @param path
	 *            The path including context in properties and endpoint within
	 *            context
	 */
	public void loadComponents(String path, MProperties consumableProperties) throws MException
	{
		requireComponentRegistry();
		if (path == null)
			throw new MException("AESDKJ-0409", "path(String)");
		if (consumableProperties == null)
			throw new MException("AESDKJ-0409", "MProperties");
		Object object = null;
		try
		{
			// The path must name a subtree (an MPropertyElement), not a leaf value. A leaf, a
			// missing entry or an unreadable one all throw MException naming the path.
			object = consumableProperties.get(path);
		}
		catch (Exception e)
		{
		}
		if ((object == null) || !(object instanceof MPropertyElement))
			throw new MException("AESDKJ-0438", path);
		// From here on, errors for individual nodes propagate and stop the walk. Components built
		// before the failing node stay registered.
		loadComponentTree(consumableProperties, path);
	}

	/**
	 * Loads miscellaneous configuration objects into component registry
	 * repository collection.
	 * 
	 * @param path
	 *            The path including context in properties and endpoint within
	 *            context
	 */
	public void loadConfigObjects(String path) throws MException
	{
		loadConfigObjects(path, defaultProperties);
	}

	/**
	 * Loads miscellaneous configuration objects into component registry
	 * repository collection.
	 * 
	 * @param path
	 *            The path including context in properties and endpoint within
	 *            context
	 */
	public void loadConfigObjects(String path, MProperties consumableProperties) throws MException
	{
		requireComponentRegistry();
		if (path == null)
			throw new MException("AESDKJ-0409", "path(String)");
		if (consumableProperties == null)
			throw new MException("AESDKJ-0409", "MProperties");
		try
		{
			// lastPathSegment needs a non-empty path. For conf/metadata it yields metadata, and
			// for a path without a slash it yields the empty string.
			String pathEnd = lastPathSegment(path);
			ConfigDeserializer desser = app.getSerializer();
			// A missing serializer triggers app.resetImpl() and a second lookup. If that also
			// gives null, the isSupported call below fails for any segment other than metadata,
			// and the failure is reported as an MException naming the path.
			if(desser == null)
			{
				app.resetImpl();
				desser = app.getSerializer();
			}
				
			// A path ending in metadata is handed to loadMetadata with the same properties, and
			// the config serializer reads nothing.
			if (pathEnd.equals("metadata"))
			{
				loadMetadata(path, consumableProperties);
				return;
			}
			else if (!desser.isSupported(pathEnd))
				pathEnd = "config";
			PropertyContext ctx = new PropertyContext(consumableProperties, pathEnd, path, null);
			desser.read(ctx);
		}
		catch (MException mEx)
		{
			throw mEx;
		}
		catch (Exception e)
		{
			throw new MException("AESDKJ-0438", path);
		}
	}

	/**
	 * Loads metadata portion of the configuration properties.
	 * 
	 * @param path
	 *            The path including context in properties and endpoint within
	 *            context
	 */
	public void loadMetadata(String path) throws MException
	{
		loadMetadata(path, defaultProperties);
	}

	/**
	 * Loads metadata portion of the configuration properties.
	 * 
	 * @param path
	 *            The path including context in properties and endpoint within
	 *            context
	 */
	public void loadMetadata(String path, MProperties consumableProperties) throws MException
	{
		requireComponentRegistry();
		if (path == null)
			throw new MException("AESDKJ-0409", "path(String)");
		if (consumableProperties == null)
			throw new MException("AESDKJ-0409", "MProperties");
		MClassRegistry registry = app.getClassRegistry();
		// Without a class registry the call returns silently, as it does when the registry has no
		// metadata deserializer; callers get no signal that nothing was read.
		if (registry == null)
			return;
		DocumentsDeserializer deserializer = registry.getMetaDataDeserializer();
		if (deserializer != null)
		{
			String pathEnd = lastPathSegment(path);
			// Any last segment other than metadata is read as loadUrl; for example conf/schemas is
			// read as loadUrl.
			if (!pathEnd.equals("metadata"))
				pathEnd = "loadUrl";
			PropertyContext ctx = new PropertyContext(consumableProperties, pathEnd, path, null); 
			deserializer.read(ctx);
		}
	}

	/**
	 * Uses the stored default properties; when they are null the overload throws MException.
	 */
	public void loadTransformationPlugin(String path) throws MException
	{
		loadTransformationPlugin(path, defaultProperties);
	}

	/**
	 * Reads /name and /implementation under path and instantiates the implementation through its
	 * no-argument constructor. That instance then creates the plugin under the name. The name is
	 * added to the registry's transformation list only after creation succeeds.
	 */
	public void loadTransformationPlugin(String path, MProperties consumableProperties) throws MException
	{
		requireComponentRegistry();
		if (path == null)
			throw new MException("AESDKJ-0409", "path(String)");
		if (consumableProperties == null)
			throw new MException("AESDKJ-0409", "MProperties");
		// When the app has no class registry, nothing is loaded and no error is raised, even if
		// the configuration is incomplete.
		if (app.getClassRegistry() == null)
			return;
		String name = getRequiredString(consumableProperties, path + "/name");
		String implClass = getRequiredString(consumableProperties, path + "/implementation");

		Constructor constructor = null;
		try
		{
			// The class must be found by Class.forName and declare a no-argument constructor;
			// getDeclaredConstructor also finds a private one, which then fails newInstance with
			// IllegalAccessException. It must also implement MTransformationPluginFactory, or the
			// cast throws ClassCastException, which is not wrapped.
			Class implementation = Class.forName(implClass);
			constructor = implementation.getDeclaredConstructor();
			MTransformationPluginFactory tpFactory = (MTransformationPluginFactory) constructor.newInstance();
			tpFactory.createTransformationPlugin(app, name);
		}
		catch (InstantiationException e)
		{
			// Each reflection failure is wrapped with the same code and an empty message; the
			// nested cause carries the detail.
			throw new MNestedException("AESDKJ-0410", e, "");
		}
		catch (IllegalAccessException e)
		{
			throw new MNestedException("AESDKJ-0410", e, "");
		}
		catch (IllegalArgumentException e)
		{
			throw new MNestedException("AESDKJ-0410", e, "");
		}
		catch (InvocationTargetException e)
		{
			throw new MNestedException("AESDKJ-0410", e, "");
		}
		catch (ClassNotFoundException e)
		{
			throw new MNestedException("AESDKJ-0410", e, "");
		}
		catch (NoSuchMethodException e)
		{
			throw new MNestedException("AESDKJ-0410", e, "");
		}
		// Reached only when createTransformationPlugin returned normally.
		app.getComponentRegistry().addTpVector(name);
	}

	/**
	 * Map component with MSink for trace
	 * 
	 * @param preFix
	 *            the prefix for trace message.
	 * @param sinkComponent
	 *            the MSink component.
	 */
	public void addTraceMapping(String preFix, MComponent sinkComponent) throws MException
	{
		MSink mSink = null;
		// Only MSink components can take trace output, and the prefix is passed to the app's trace
		// mapping unchanged. Any other component throws MInvalidInputException naming its class.
		if (sinkComponent instanceof MSink)
		{
			mSink = (MSink) sinkComponent;
			app.getTrace().addMapping(preFix, mSink);
		}
		else
		{
			throw new MInvalidInputException("AESDKJ-0426", sinkComponent.getClass().toString(),
					"MSink");
		}
	}

	/**
	 * Add hawk method component
	 * 
	 * @param microAgent
	 *            the hawk microagent component.
	 * @param methodName
	 *            name of the method
	 * @param description
	 *            description of the method
	 * @param vendorData
	 *            vendor data for the method
	 * @param methodType
	 *            type of the method.
	 */
	public Object addHawkMethod(MComponent microAgent, String methodName, String description, String vendorData,
			String methodType) throws MException
	{
		// The registry is consulted only to reject a method name that matches a registered
		// component name.
		MComponentRegistry registry = requireComponentRegistry();
		MHawkExtendedAgent mHawkMicroAgent = null;
		MHawkMethod mHawkMethod = null;
		if (microAgent instanceof MHawkExtendedAgent)
			mHawkMicroAgent = (MHawkExtendedAgent) microAgent;
		else
			throw new MInvalidInputException("AESDKJ-0426", microAgent.toString(),
					"MHawkMicroAgent");
		if (registry.getComponent(methodName) != null)
			throw new FormattedException("AESDKJ-0436", methodName);
		// methodType is matched case-sensitively, unlike the parameter types below, and an ACTION
		// method drops vendorData. The returned MHawkMethod is what addHawkMethodInputParam and
		// addHawkMethodOutputParam expect as their method argument.
		if (methodType.equals("INFO"))
			mHawkMethod = mHawkMicroAgent.addInfoMethod(methodName, description, vendorData);
		else if (methodType.equals("ACTION"))
			mHawkMethod = mHawkMicroAgent.addActionMethod(methodName, description);
		else if (methodType.equals("ACTION_INFO"))
			mHawkMethod = mHawkMicroAgent.addActionInfoMethod(methodName, description, vendorData);
		else
			throw new MInvalidInputException("AESDKJ-0498", methodType, "INFO, ACTION, ACTION_INFO");
		return mHawkMethod;
	}

	/**
	 * Add input parameter to hawk method component
	 * 
	 * @param method
	 *            the hawk method component.
	 * @param paramName
	 *            name of the parameter
	 * @param description
	 *            description of the parameter
	 * @param paramType
	 *            type of the parameter.
	 * @param dataRange
	 *            data range of the parameter.
	 * @param defaultValue
	 *            default value of the parameter.
	 */
	public void addHawkMethodInputParam(Object method, String paramName, String description, String paramType,
			String dataRange, String defaultValue) throws MException
	{
		MComponentRegistry registry = requireComponentRegistry();
		MHawkMethod mHawkMethod = null;
		if (method instanceof MHawkMethod)
			mHawkMethod = (MHawkMethod) method;
		else
			throw new MInvalidInputException("AESDKJ-0499", method.toString());
		if (registry.getComponent(paramName) != null)
			throw new FormattedException("AESDKJ-0436", paramName);
		// Both lists are parsed with the parameter type before the type is validated. For integer,
		// 1, 5,,10 becomes [1, 5, 10]. A null string stays null rather than becoming an empty
		// list.
		Vector dataRangeVector = parseTypedValues(paramType, dataRange);
		Vector defaultValueVector = parseTypedValues(paramType, defaultValue);
		// Type names match ignoring case; an unknown type throws MInvalidInputException only after
		// parsing.
		if (paramType.equalsIgnoreCase("boolean"))
			mHawkMethod.addInputBooleanParameter(paramName, description, dataRangeVector, defaultValueVector);
		else if (paramType.equalsIgnoreCase("integer"))
			mHawkMethod.addInputIntegerParameter(paramName, description, dataRangeVector, defaultValueVector);
		else if (paramType.equalsIgnoreCase("real"))
			mHawkMethod.addInputRealParameter(paramName, description, dataRangeVector, defaultValueVector);
		else if (paramType.equalsIgnoreCase("string"))
			mHawkMethod.addInputStringParameter(paramName, description, dataRangeVector, defaultValueVector);
		else
			throw new MInvalidInputException("AESDKJ-0498", paramType, "boolean, integer, real, string");
	}

	/**
	 * Add output parameter to hawk method component
	 * 
	 * @param method
	 *            the hawk method component.
	 * @param paramName
	 *            name of the parameter
	 * @param description
	 *            description of the parameter
	 * @param paramType
	 *            type of the parameter.
	 */
	public void addHawkMethodOutputParam(Object method, String paramName, String description, String paramType)
			throws MException
	{
		MComponentRegistry registry = requireComponentRegistry();
		MHawkMethod mHawkMethod = null;
		if (method instanceof MHawkMethod)
			mHawkMethod = (MHawkMethod) method;
		else
			throw new MInvalidInputException("AESDKJ-0499", method.toString());
		if (registry.getComponent(paramName) != null)
			throw new FormattedException("AESDKJ-0436", paramName);
		// Output parameters take no range or default, so null is passed as the third argument of
		// every add call.
		if (paramType.equalsIgnoreCase("boolean"))
			mHawkMethod.addOutputBooleanParameter(paramName, description, null);
		else if (paramType.equalsIgnoreCase("integer"))
			mHawkMethod.addOutputIntegerParameter(paramName, description, null);
		else if (paramType.equalsIgnoreCase("real"))
			mHawkMethod.addOutputRealParameter(paramName, description, null);
		else if (paramType.equalsIgnoreCase("string"))
			mHawkMethod.addOutputStringParameter(paramName, description, null);
		else
			throw new MInvalidInputException("AESDKJ-0498", paramType, "boolean, integer, real, string");
	}

	/**
	 * Builds a publisher with deliveryMode 1 on the named session from plain arguments, bypassing
	 * the shared try-and-cleanup pattern of the create methods above.
	 */
	public MComponent createRvPublisher(String pubName, String session, String subject, String replySubject,
			String msgFormat) throws MException
	{
		MPublisher component = null;
		MComponentRegistry reg = requireComponentRegistry();
		String defaultSessionName = session;
		// An empty session name falls back to the settings identity, the value createStartup
		// stores from defaultUser. With no settings the empty name is kept.
		if (session.equals("") && app.getSettings() != null)
			defaultSessionName = app.getSettings().getIdentity();
		if (reg.getComponent(pubName) != null)
			throw new FormattedException("AESDKJ-0436", pubName + "(MPublisher)");
		MRvEndpointSpec spec = new MRvEndpointSpec();
		spec.sessionName = defaultSessionName;
		spec.destinationName = subject;
		spec.deliveryMode = 1;
		// The format name is turned into the spec's message format by SdkUtil.formatFromName.
		spec.messageFormat = com.tibco.sdk.internal.SdkUtil.formatFromName(msgFormat);
		component = new MPublisher(app.getComponentRegistry(), pubName, spec);
		// The publisher is deactivated right after construction and the reply subject set
		// afterwards. A constructor failure propagates without removing the name.
		component.deactivate();
		component.setReplySubject(replySubject);
		return component;
	}

	/**
	 * Same as createRvPublisher but with deliveryMode 2, which addRvCmPublisherPreRegister later
	 * requires.
	 */
	public MComponent createRvCmPublisher(String pubName, String session, String subject, String replySubject,
			int timeLimit, String msgFormat) throws MException
	{
		MPublisher component = null;
		MComponentRegistry reg = requireComponentRegistry();
		String defaultSessionName = session;
		if (session.equals("") && app.getSettings() != null)
			defaultSessionName = app.getSettings().getIdentity();
		if (reg.getComponent(pubName) != null)
			throw new FormattedException("AESDKJ-0436", pubName + "(MPublisher)");
		MRvEndpointSpec spec = new MRvEndpointSpec();
		spec.sessionName = defaultSessionName;
		spec.destinationName = subject;
		spec.deliveryMode = 2;
		spec.messageFormat = com.tibco.sdk.internal.SdkUtil.formatFromName(msgFormat);
		component = new MPublisher(app.getComponentRegistry(), pubName, spec);
		component.deactivate();
		component.setReplySubject(replySubject);
		// A time limit of zero or less leaves the publisher's CM time limit untouched.
		if (timeLimit > 0)
			component.setCmTimeLimit(timeLimit);
		// Message validation is turned off only for the format name rvmsg, matched ignoring case;
		// other formats keep the publisher's own setting.
		if (msgFormat.equalsIgnoreCase("rvmsg"))
			component.validateMessage(false);
		return component;
	}

	/**
	 * The method adds listener names to be pre-registered with the CM
	 * transport.
	 * 
	 * @param listenerName
	 *            the listener names
	 * @exception MException
	 *                if method calls with parameters inconsistent with delivery
	 *                mode
	 */
	public void addRvCmPublisherPreRegister(MComponent component, String listenerName) throws MException
	{
		MPublisher attachment = (MPublisher) component;
		if (attachment instanceof MPublisher)
		{
			// Pre-registration is accepted only for publishers whose delivery mode is 2, as set by
			// createRvCmPublisher. Other modes throw MInvalidInputException naming the component.
			if (attachment.getDeliveryMode() != 2)
				throw new MInvalidInputException("AESDKJ-0426", component.toString(),
						"CM Publisher");
			attachment.preRegisterListener(listenerName);
		}
		else
			throw new MInvalidInputException("AESDKJ-0426", component.toString(), "CM Publisher");
	}

	/**
	 * Builds a subscriber with deliveryMode 1. These helpers always pass true as the last
	 * MSubscriber argument, while the JMS builder reads it from /autoConfirm.
	 */
	public MComponent createRvSubscriber(String subName, String session, String subject, int timeOut, String msgFormat)
			throws MException
	{
		MComponent component = null;
		MComponentRegistry reg = requireComponentRegistry();
		String defaultSessionName = session;
		if (session.equals("") && app.getSettings() != null)
			defaultSessionName = app.getSettings().getIdentity();
		if (reg.getComponent(subName) != null)
			throw new FormattedException("AESDKJ-0436", subName + "(MSubscriber)");
		MRvEndpointSpec spec = new MRvEndpointSpec();
		spec.sessionName = defaultSessionName;
		spec.destinationName = subject;
		spec.deliveryMode = 1;
		spec.timeout = timeOut;
		spec.messageFormat = com.tibco.sdk.internal.SdkUtil.formatFromName(msgFormat);
		// No cleanup on failure, as with the publisher helpers; the constructor's exception
		// propagates as is.
		component = new MSubscriber(app.getComponentRegistry(), subName, spec, true);
		return component;
	}

	public MComponent createRvCmSubscriber(String subName, String session, String subject, int timeOut, String msgFormat)
			throws MException
	{
		MSubscriber component = null;
		MComponentRegistry reg = requireComponentRegistry();
		String defaultSessionName = session;
		if (session.equals("") && app.getSettings() != null)
			defaultSessionName = app.getSettings().getIdentity();
		if (reg.getComponent(subName) != null)
			throw new FormattedException("AESDKJ-0436", subName + "(MSubscriber)");
		MRvEndpointSpec spec = new MRvEndpointSpec();
		spec.sessionName = defaultSessionName;
		spec.destinationName = subject;
		// deliveryMode 2 selects the CM flavour, the same value the CM publisher helper uses.
		spec.deliveryMode = 2;
		spec.timeout = timeOut;
		spec.messageFormat = com.tibco.sdk.internal.SdkUtil.formatFromName(msgFormat);
		component = new MSubscriber(app.getComponentRegistry(), subName, spec, true);
		return component;
	}

	public MComponent createRvCmqSubscriber(String subName, String session, String subject, int timeOut,
			String msgFormat) throws MException
	{
		MSubscriber component = null;
		MComponentRegistry reg = requireComponentRegistry();
		String defaultSessionName = session;
		if (session.equals("") && app.getSettings() != null)
			defaultSessionName = app.getSettings().getIdentity();
		if (reg.getComponent(subName) != null)
			throw new FormattedException("AESDKJ-0436", subName + "(MSubscriber)");
		MRvEndpointSpec spec = new MRvEndpointSpec();
		spec.sessionName = defaultSessionName;
		spec.destinationName = subject;
		// The distributed-queue mode comes from MRvEndpointSpec.DELIVERY_DIST_Q rather than a
		// literal, unlike the CM and plain helpers.
		spec.deliveryMode = MRvEndpointSpec.DELIVERY_DIST_Q;
		spec.timeout = timeOut;
		spec.messageFormat = com.tibco.sdk.internal.SdkUtil.formatFromName(msgFormat);
		component = new MSubscriber(app.getComponentRegistry(), subName, spec, true);
		return component;
	}

	/**
	 * Resolves an empty session to the settings identity, then delegates to createRpcClient with
	 * invocation type 1. The name is checked here and again in the delegate, so the error is the
	 * same either way.
	 */
	public MComponent createRvRpcClient(String clientName, String session, String subject, int timeOut, String className)
			throws MException
	{
		MComponent component = null;
		MComponentRegistry reg = requireComponentRegistry();
		String defaultSessionName = session;
		if (session.equals("") && app.getSettings() != null)
			defaultSessionName = app.getSettings().getIdentity();
		if (reg.getComponent(clientName) != null)
			throw new FormattedException("AESDKJ-0436", clientName + "(RPC Client)");
		component = createRpcClient(clientName, defaultSessionName, 1, subject, timeOut, className);
		return component;
	}

	public MComponent createRvCmRpcClient(String clientName, String session, String subject, String className,
			int invocationTimeout) throws MException
	{
		MComponent component = null;
		MComponentRegistry reg = requireComponentRegistry();
		String defaultSessionName = session;
		if (session.equals("") && app.getSettings() != null)
			defaultSessionName = app.getSettings().getIdentity();
		if (reg.getComponent(clientName) != null)
			throw new FormattedException("AESDKJ-0436", clientName + "(RPC Client)");
		// Invocation type 2 with invocationTimeout as the client timeout; the other overload of
		// createRpcClient is not used.
		component = createRpcClient(clientName, defaultSessionName, 2, subject, invocationTimeout,
				className);
		return component;
	}

	public MComponent createRvRpcServer(String serverName, String session, String subject, String className)
			throws MException
	{
		MComponent component = null;
		MComponentRegistry reg = requireComponentRegistry();
		String defaultSessionName = session;
		if (session.equals("") && app.getSettings() != null)
			defaultSessionName = app.getSettings().getIdentity();
		if (reg.getComponent(serverName) != null)
			throw new FormattedException("AESDKJ-0436", serverName + "(RPC Server)");
		// Server invocation type 1, copied into the spec's deliveryMode.
		component = createRpcServer(serverName, defaultSessionName, 1, subject, className);
		return component;
	}

	public MComponent createRvCmRpcServer(String serverName, String session, String subject, String className)
			throws MException
	{
		MComponent component = null;
		MComponentRegistry reg = requireComponentRegistry();
		String defaultSessionName = session;
		if (session.equals("") && app.getSettings() != null)
			defaultSessionName = app.getSettings().getIdentity();
		if (reg.getComponent(serverName) != null)
			throw new FormattedException("AESDKJ-0436", serverName + "(RPC Server)");
		// Server invocation type 2, copied into the spec's deliveryMode.
		component = createRpcServer(serverName, defaultSessionName, 2, subject, className);
		return component;
	}

	public MComponent createRvCmqRpcServer(String serverName, String session, String subject, String className)
			throws MException
	{
		MComponent component = null;
		MComponentRegistry reg = requireComponentRegistry();
		String defaultSessionName = session;
		if (session.equals("") && app.getSettings() != null)
			defaultSessionName = app.getSettings().getIdentity();
		if (reg.getComponent(serverName) != null)
			throw new FormattedException("AESDKJ-0436", serverName + "(RPC Server)");
		// Server invocation type 3, accepted because createRpcServer does not range-check the
		// type.
		component = createRpcServer(serverName, defaultSessionName, 3, subject, className);
		return component;
	}

	/**
	 * Creates Start up settings
	 * 
	 * @param debug
	 *            the debug attribute
	 * @param enabled
	 *            the enable
	 * @param defaultCon
	 *            the default connection value
	 * @param defaultStatus
	 *            the default status value
	 * @param defaultGroup
	 *            the default group name
	 * @param defaultHost
	 *            the default host name
	 * @param defaultUser
	 *            the default user setting
	 * @param defaultOwner
	 *            the default owner name
	 * @param timeout
	 *            the timeout
	 * @param startTimeout
	 *            the start timeout
	 */
	public SessionConfig createStartup(boolean debug, boolean enabled, String defaultCon, boolean defaultStatus,
			String defaultGroup, String defaultHost, String defaultUser, String defaultOwner, int timeout,
			int startTimeout) throws MException
	{
		// Reuses the app's existing SessionConfig when there is one, so repeated calls overwrite
		// fields on the same object. Otherwise a new one is built from the application name, and
		// stored on the app before any field is set.
		SessionConfig sett = app.getSettings();
		if (sett == null)
		{
			sett = new SessionConfig(app.getAppParameters().getAppName(), 2);
			app.setSettings(sett);
		}
		sett.setDebug(debug);
		sett.setEnabled(enabled);
		// timeout becomes the connect timeout and startTimeout the request timeout.
		sett.setConnectTimeout(timeout);
		sett.setRequestTimeout(startTimeout);
		// All string arguments must be non-null. defaultCon and defaultGroup apply only when
		// non-blank after trimming, defaultUser and defaultOwner whenever non-empty without
		// trimming; so a single space replaces the user but not the group. defaultHost always goes
		// to setDefaultStatus.
		if (defaultCon.trim().length() > 0)
			sett.setDomain(defaultCon);
		sett.setActive(defaultStatus);
		if (defaultGroup.trim().length() > 0)
			sett.setName(defaultGroup);
		sett.setDefaultStatus(defaultHost);
		// The identity set here is the fallback session name for the createRv* helpers. The
		// session name set below is what createRvSession compares against and createHawkMicroAgent
		// falls back to.
		if (defaultUser.length() > 0)
			sett.setIdentity(defaultUser);
		if (defaultOwner.length() > 0)
			sett.setSessionName(defaultOwner);
		return sett;
	}

	/**
	 * Add component to the global settings
	 * 
	 * @param componentName
	 *            the component Name
	 * @param compoenentStatus
	 *            the component status
	 */
	public void addComponentStartupState(String componentName, String compoenentStatus) throws MException
	{
		MComponentRegistry reg = requireComponentRegistry();
		// The state must be recorded before the component exists: once the name is registered this
		// call throws. createPlugin reads the recorded state to decide whether to build at all.
		if (reg.getComponent(componentName) != null)
			throw new FormattedException("AESDKJ-0436", componentName);
		// Without settings the call does nothing and raises no error.
		if (app.getSettings() != null)
			app.getSettings().setStatus(componentName, compoenentStatus);
	}

	/**
	 * create a plugin component
	 * 
	 * @param componentName
	 *            the name of the plugin to create
	 * @param className
	 *            the classname of the plugin
	 * @param props
	 *            the properties for the plugin
	 * @returns MComponent
	 * @exception MException
	 *                if the plugin could not be created.
	 */
	public MComponent createPlugin(String componentName, String className, MProperties props) throws MException
	{
		MComponent comp = null;
		MComponentRegistry reg = requireComponentRegistry();
		if (reg.getComponent(componentName) != null)
			throw new FormattedException("AESDKJ-0436", componentName + "(MPlugin)");
		// When settings exist and do not report the name as not inactive, null is returned and no
		// plugin is built. With no settings every plugin is built.
		if (app.getSettings() != null)
			if (!app.getSettings().isStatusNotInactive(componentName))
				return comp;
		Constructor constructor = null;
		// The constructor is looked up by the superclass of the app's runtime class, not by MApp.
		// Example: if app is a MyApp that extends MApp, the plugin needs a public constructor
		// taking (MApp, String, MProperties). For a deeper subclass the first type must be its
		// direct parent, since getConstructor matches exact public signatures.
		Class[] constArgs = new Class[] { app.getClass().getSuperclass(), String.class, MProperties.class };
		Object[] args = new Object[] { app, componentName, props };
		try
		{
			Class component = Class.forName(className);
			constructor = component.getConstructor(constArgs);
			try
			{
				// The result is cast to MPlugin; a class that is not one fails with
				// ClassCastException, which reaches the final catch and gets the generic message.
				comp = (MPlugin) constructor.newInstance(args);
			}
			catch (InstantiationException e)
			{
				// Remove Component
				reg.removeComponent(componentName);
				app.getTrace().sdkTrace("Cannot instantiate plugin " + componentName + " with class " + className);
				// Each reflection failure removes the name, writes the reason to the app's trace
				// and wraps the cause in MNestedException.
				throw new MNestedException("AESDKJ-0410", e, "");
			}
			catch (IllegalAccessException e)
			{
				// Remove Component
				reg.removeComponent(componentName);
				app.getTrace().sdkTrace("Cannot access plugin " + componentName + " with class " + className);
				throw new MNestedException("AESDKJ-0410", e, "");
			}
			catch (IllegalArgumentException e)
			{
				// Remove Component
				reg.removeComponent(componentName);
				app.getTrace()
						.sdkTrace("Cannot found valid arguments for plugin " + componentName + " with class "
								+ className);
				throw new MNestedException("AESDKJ-0410", e, "");
			}
			catch (InvocationTargetException e)
			{
				// Remove Component
				reg.removeComponent(componentName);
				app.getTrace().sdkTrace("Cannot invoke plugin " + componentName + " with class " + className);
				throw new MNestedException("AESDKJ-0410", e, "");
			}
		}
		catch (MException e)
		{
			// Remove Component
			reg.removeComponent(componentName);
			throw e;
		}
		catch (MRuntimeException e2)
		{
			// Remove Component
			reg.removeComponent(componentName);
			throw new MException(e2);
		}
		catch (ClassNotFoundException e)
		{
			// Remove Component
			reg.removeComponent(componentName);
			app.getTrace().sdkTrace("Plugin class " + className + " not found.");
			throw new MNestedException("AESDKJ-0410", e, "");
		}
		catch (NoSuchMethodException e)
		{
			// Remove Component
			reg.removeComponent(componentName);
			app.getTrace().sdkTrace("Constructor in plugin class " + className + " not found: ");
			throw new MNestedException("AESDKJ-0410", e, "");
		}
		catch (Exception f)
		{
			// Anything else is stack-traced on the default trace before the generic MException
			// naming the component and class is thrown.
			MTrace.getDefaultTrace().stackTrace(f);
			MTrace.getDefaultTrace().sdkTrace("Unable to create component");
			// Remove Component
			reg.removeComponent(componentName);
			throw new MException("AESDKJ-0511", "MPlugin(" + componentName + ", " + className + ')');
		}
		return comp;
	}

	/**
	 * Returns the parent MApp class instance
	 * 
	 * @return MApp The parent application instance
	 */
	public MApp getApp()
	{
		return app;
	}

	/**
	 * Adds a subject to be advised on by MAdvisory.
	 * 
	 * @param subject
	 *            The subject to be advised on
	 */
	public void addAdvisorySubject(String subject) throws MException
	{
		// Fails with MException when the app has no MAdvisory; the subject is passed on as given.
		requireAdvisory().addSubject(subject);
	}

	/**
	 * Adds a subject/session to be advised on by MAdvisory.
	 * 
	 * @param subject
	 *            The subject to be advised on
	 * @param sessionName
	 *            The RvSession component name
	 */
	public void addAdvisorySubjectSession(String subject, String sessionName) throws MException
	{
		// sessionName names an RvSession component; whether it is registered is not checked here.
		requireAdvisory().addSubjectSession(subject, sessionName);
	}

	/**
	 * Maps a configured endpoint type to its counterpart: a publisher entry builds a subscriber on
	 * the same subject, a subscriber entry builds a publisher, an RPC client builds a server and
	 * an RPC server builds a client. RVCM and RVCMQ subscriber entries both produce a transport-2
	 * publisher, and JMS types stay JMS. Unknown types throw MException naming the path.
	 */
	private MComponent createEndpointForType(MProperties consumableProperties, String path, String objectType,
			String customSessionName) throws MException
	{
		if (objectType.equalsIgnoreCase(RV_PUBLISHER_TYPE))
			return createRvSubscriberEndpoint(consumableProperties, path, 1, customSessionName);
		else if (objectType.equalsIgnoreCase(RVCM_PUBLISHER_TYPE))
			return createRvSubscriberEndpoint(consumableProperties, path, 2, customSessionName);
		else if (objectType.equalsIgnoreCase(JMS_PUBLISHER_TYPE))
			return createJmsSubscriberEndpoint(consumableProperties, path, customSessionName);
		else if (objectType.equalsIgnoreCase(RV_SUBSCRIBER_TYPE))
			return createRvPublisherEndpoint(consumableProperties, path, 1, customSessionName);
		else if (objectType.equalsIgnoreCase(RVCM_SUBSCRIBER_TYPE))
			return createRvPublisherEndpoint(consumableProperties, path, 2, customSessionName);
		else if (objectType.equalsIgnoreCase(RVCMQ_SUBSCRIBER_TYPE))
			return createRvPublisherEndpoint(consumableProperties, path, 2, customSessionName);
		else if (objectType.equalsIgnoreCase(JMS_SUBSCRIBER_TYPE))
			return createJmsPublisherEndpoint(consumableProperties, path, customSessionName);
		else if (objectType.equalsIgnoreCase(RV_RPC_CLIENT_TYPE))
			return createRvRpcServerEndpoint(consumableProperties, path, 1, customSessionName);
		else if (objectType.equalsIgnoreCase(RVCM_RPC_CLIENT_TYPE))
			return createRvRpcServerEndpoint(consumableProperties, path, 2, customSessionName);
		else if (objectType.equalsIgnoreCase(RV_RPC_SERVER_TYPE))
			return createRvRpcClientEndpoint(consumableProperties, path, 1, customSessionName);
		else if (objectType.equalsIgnoreCase(RVCM_RPC_SERVER_TYPE))
			return createRvRpcClientEndpoint(consumableProperties, path, 2, customSessionName);
		else if (objectType.equalsIgnoreCase(JMS_RPC_SERVER_TYPE))
			return createJmsRpcClientEndpoint(consumableProperties, path, customSessionName);
		else if (objectType.equalsIgnoreCase(JMS_RPC_CLIENT_TYPE))
			return createJmsRpcServerEndpoint(consumableProperties, path, customSessionName);
		else
			throw new MException("AESDKJ-0438", path);
	}

	/**
	 * Walks the property tree depth-first. A node with an objectType is built by
	 * loadComponentByType and its children are not visited. A node without one is a container, and
	 * each child MPropertyElement is visited in enumeration order.
	 */
	private void loadComponentTree(MProperties consumableProperties, String path) throws MException
	{
		String objectType = null;
		try
		{
			objectType = consumableProperties.getString(path + OBJECT_TYPE_SUFFIX);
		}
		catch (Exception e)
		{
		}
		if (objectType != null)
		{
			loadComponentByType(consumableProperties, path, objectType);
			return;
		}
		Object object = null;
		MPropertyElement element = null;
		try
		{
			// If the node cannot be read, the walk stops silently for this branch.
			object = consumableProperties.get(path);
		}
		catch (Exception e)
		{
			return;
		}
		// The cast relies on the node being an MPropertyElement; loadComponents checks this for
		// the root.
		element = (MPropertyElement) object;
		object = null;
		for (Enumeration children = element.elements(); children.hasMoreElements();)
		{
			object = children.nextElement();
			if (object instanceof MPropertyElement)
			{
				element = (MPropertyElement) object;
				// The child path is rebuilt from the parent path plus the last segment of the
				// child's own path, so recursion stays relative to the properties object passed
				// in.
				loadComponentTree(consumableProperties, path + '/' + com.tibco.sdk.internal.SdkUtil.afterLastSeparator(element.getPath()));
			}
		}
	}

	/**
	 * Unlike createEndpointForType, builds exactly the configured component, with a null container
	 * session, so names carry no _sdk suffix and sessions load as non-duplicates. RVCMQ
	 * subscribers get transport 3 here. Session entries are created directly, and when the
	 * registry already holds that name the session create method throws FormattedException.
	 */
	private void loadComponentByType(MProperties consumableProperties, String path, String objectType)
			throws MException
	{
		if (objectType.equalsIgnoreCase(RV_PUBLISHER_TYPE))
			createRvPublisherEndpoint(consumableProperties, path, 1, null);
		else if (objectType.equalsIgnoreCase(RVCM_PUBLISHER_TYPE))
			createRvPublisherEndpoint(consumableProperties, path, 2, null);
		else if (objectType.equalsIgnoreCase(JMS_PUBLISHER_TYPE))
			createJmsPublisherEndpoint(consumableProperties, path, null);
		else if (objectType.equalsIgnoreCase(RV_SUBSCRIBER_TYPE))
			createRvSubscriberEndpoint(consumableProperties, path, 1, null);
		else if (objectType.equalsIgnoreCase(RVCM_SUBSCRIBER_TYPE))
			createRvSubscriberEndpoint(consumableProperties, path, 2, null);
		else if (objectType.equalsIgnoreCase(RVCMQ_SUBSCRIBER_TYPE))
			createRvSubscriberEndpoint(consumableProperties, path, 3, null);
		else if (objectType.equalsIgnoreCase(JMS_SUBSCRIBER_TYPE))
			createJmsSubscriberEndpoint(consumableProperties, path, null);
		else if (objectType.equalsIgnoreCase(RV_RPC_CLIENT_TYPE))
			createRvRpcClientEndpoint(consumableProperties, path, 1, null);
		else if (objectType.equalsIgnoreCase(RVCM_RPC_CLIENT_TYPE))
			createRvRpcClientEndpoint(consumableProperties, path, 2, null);
		else if (objectType.equalsIgnoreCase(JMS_RPC_CLIENT_TYPE))
			createJmsRpcClientEndpoint(consumableProperties, path, null);
		else if (objectType.equalsIgnoreCase(RV_RPC_SERVER_TYPE))
			createRvRpcServerEndpoint(consumableProperties, path, 1, null);
		else if (objectType.equalsIgnoreCase(RVCM_RPC_SERVER_TYPE))
			createRvRpcServerEndpoint(consumableProperties, path, 2, null);
		else if (objectType.equalsIgnoreCase(JMS_RPC_SERVER_TYPE))
			createJmsRpcServerEndpoint(consumableProperties, path, null);
		else if (objectType.equalsIgnoreCase(RV_SESSION_TYPE))
			loadRvSession(consumableProperties, path, 1, null, false);
		else if (objectType.equalsIgnoreCase(RVCM_SESSION_TYPE))
			loadRvSession(consumableProperties, path, 2, null, false);
		else if (objectType.equalsIgnoreCase(RVCMQ_SESSION_TYPE))
			loadRvSession(consumableProperties, path, 3, null, false);
		else if (objectType.equalsIgnoreCase(JMS_SESSION_TYPE))
			loadJmsSession(consumableProperties, path, null, false);
		else
			throw new MException("AESDKJ-0438", path);
	}

	private MComponent createRvPublisherEndpoint(MProperties consumableProperties, String path, int transportType,
			String containerSessionName) throws MException
	{
		String name = null;
		String session = "";
		String subject = null;
		String replySubject = "";
		String wireFormat = "aeRvMsg";
		try
		{
			// The component name is the last segment of /name; with a container session it gains
			// _sdk, distinct from the name loadComponentByType would give the same entry.
			name = com.tibco.sdk.internal.SdkUtil.afterLastSeparator(getRequiredString(consumableProperties, path + NAME_SUFFIX));
			if (containerSessionName != null)
				name = name + SDK_SUFFIX;
			// Resolving the session may load and register it as a side effect, before the subject
			// is read; a later failure here does not undo that.
			session = resolveSessionName(consumableProperties, path, containerSessionName);
			subject = getRequiredString(consumableProperties, path + SUBJECT_SUFFIX);
			replySubject = getStringOrDefault(consumableProperties, path + REPLY_SUBJECT_SUFFIX, "");
			// Validation is on only when wireFormat equals aeRvMsg exactly, case included; an
			// absent wireFormat counts as aeRvMsg.
			wireFormat = getStringOrDefault(consumableProperties, path + WIRE_FORMAT_SUFFIX, WIRE_FORMAT_RV_MSG);
			// transportType goes into createPublisher's int format argument; the duplicate check
			// for the name happens there, after the session is resolved.
			MPublisher component = (MPublisher) createPublisher(name, session, transportType, subject, false);
			component.setReplySubject(replySubject);
			component.validateMessage(WIRE_FORMAT_RV_MSG.equals(wireFormat));
			return component;
		}
		catch (MException e)
		{
			throw e;
		}
	}

	private MComponent createJmsPublisherEndpoint(MProperties consumableProperties, String path,
			String containerSessionName) throws MException
	{
		String name = null;
		String session = "";
		name = com.tibco.sdk.internal.SdkUtil.afterLastSeparator(getRequiredString(consumableProperties, path + NAME_SUFFIX));
		if (containerSessionName != null)
			name = name + SDK_SUFFIX;
		MComponentRegistry reg = app.getComponentRegistry();
		// This duplicate check runs before the session is resolved, so a clashing name fails
		// without loading any session. The RV builders check inside createPublisher, after
		// resolution.
		if (reg.getComponent(name) != null)
			throw new FormattedException("AESDKJ-0436", name + "(MPublisher)");
		session = resolveSessionName(consumableProperties, path, containerSessionName);
		MJmsEndpointSpec spec = new MJmsEndpointSpec();
		// The resolved session name passes through afterLastSeparator a second time before use.
		spec.sessionName = com.tibco.sdk.internal.SdkUtil.afterLastSeparator(session);
		spec.destinationName = getRequiredString(consumableProperties, path + DESTINATION_SUFFIX);
		String replySubject = getStringOrDefault(consumableProperties, path + REPLY_DESTINATION_SUFFIX, "");
		// The timeout comes from /messageTimeout with default 0. deliveryMode is required; a
		// missing or non-numeric value leaves as NumberFormatException, not MException.
		spec.timeout = getIntOrDefault(consumableProperties, path + MESSAGE_TIMEOUT_SUFFIX, 0);
		spec.deliveryMode = getRequiredInt(consumableProperties, path + DELIVERY_MODE_SUFFIX);
		MPublisher component = new MPublisher(app.getComponentRegistry(), name, spec);
		// The reply destination is the empty string when /replyDestination is absent.
		component.setReplyDestinationName(replySubject);
		return component;
	}

	private MComponent createRvSubscriberEndpoint(MProperties consumableProperties, String path, int transportType,
			String containerSessionName) throws MException
	{
		String name = null;
		String session = "";
		String subject = null;
		String wireFormat = "aeRvMsg";
		try
		{
			name = com.tibco.sdk.internal.SdkUtil.afterLastSeparator(getRequiredString(consumableProperties, path + NAME_SUFFIX));
			if (containerSessionName != null)
				name = name + SDK_SUFFIX;
			session = resolveSessionName(consumableProperties, path, containerSessionName);
			subject = getRequiredString(consumableProperties, path + SUBJECT_SUFFIX);
			wireFormat = getStringOrDefault(consumableProperties, path + WIRE_FORMAT_SUFFIX, WIRE_FORMAT_RV_MSG);
			// The listen timeout is read as an int with default 0; a present but non-numeric value
			// also gives 0.
			MSubscriber component = (MSubscriber) createSubscriber(name, session, transportType, subject,
					getIntOrDefault(consumableProperties, path + LISTEN_TIMEOUT_SUFFIX, 0));
			component.validateMessage(WIRE_FORMAT_RV_MSG.equals(wireFormat));
			return component;
		}
		catch (MException e)
		{
			throw e;
		}
	}

	private MComponent createJmsSubscriberEndpoint(MProperties consumableProperties, String path,
			String containerSessionName) throws MException
	{
		String name = null;
		String session = "";
		name = com.tibco.sdk.internal.SdkUtil.afterLastSeparator(getRequiredString(consumableProperties, path + NAME_SUFFIX));
		if (containerSessionName != null)
			name = name + SDK_SUFFIX;
		MComponentRegistry reg = app.getComponentRegistry();
		if (reg.getComponent(name) != null)
			throw new FormattedException("AESDKJ-0436", name + "(MSubscriber)");
		session = resolveSessionName(consumableProperties, path, containerSessionName);
		MJmsEndpointSpec spec = new MJmsEndpointSpec();
		spec.sessionName = com.tibco.sdk.internal.SdkUtil.afterLastSeparator(session);
		spec.destinationName = getRequiredString(consumableProperties, path + DESTINATION_SUFFIX);
		spec.timeout = getIntOrDefault(consumableProperties, path + LISTEN_TIMEOUT_SUFFIX, 0);
		spec.deliveryMode = getRequiredInt(consumableProperties, path + DELIVERY_MODE_SUFFIX);
		// autoConfirm defaults to true; a present value other than true, ignoring case, turns it
		// off.
		boolean autoConfirm = getBooleanOrDefault(consumableProperties, path + AUTO_CONFIRM_SUFFIX, true);
		MSubscriber component = new MSubscriber(app.getComponentRegistry(), name, spec, autoConfirm);
		return component;
	}

	private MComponent createRvRpcClientEndpoint(MProperties consumableProperties, String path, int transportType,
			String containerSessionName) throws MException
	{
		String name = null;
		String subject = null;
		try
		{
			name = com.tibco.sdk.internal.SdkUtil.afterLastSeparator(getRequiredString(consumableProperties, path + NAME_SUFFIX));
			if (containerSessionName != null)
				name = name + SDK_SUFFIX;
			String session = resolveSessionName(consumableProperties, path, containerSessionName);
			subject = getRequiredString(consumableProperties, path + SUBJECT_SUFFIX);
			// invocationTimeout defaults to 0, and the client class to the empty string when
			// /class is absent.
			int invocationTimeout = getIntOrDefault(consumableProperties, path + INVOCATION_TIMEOUT_SUFFIX, 0);
			String clientClass = getStringOrDefault(consumableProperties, path + "/class", "");
			return createRpcClient(name, session, transportType, subject, invocationTimeout, clientClass);
		}
		catch (MException e)
		{
			throw e;
		}
	}

	private MComponent createJmsRpcClientEndpoint(MProperties consumableProperties, String path,
			String containerSessionName) throws MException
	{
		String name = null;
		String session = "";
		name = com.tibco.sdk.internal.SdkUtil.afterLastSeparator(getRequiredString(consumableProperties, path + NAME_SUFFIX));
		if (containerSessionName != null)
			name = name + SDK_SUFFIX;
		MComponentRegistry reg = app.getComponentRegistry();
		if (reg.getComponent(name) != null)
			throw new FormattedException("AESDKJ-0436", name + "(Rpc Client)");
		session = resolveSessionName(consumableProperties, path, containerSessionName);
		MJmsEndpointSpec spec = new MJmsEndpointSpec();
		// Unlike the JMS publisher and subscriber builders, the resolved session name is used
		// without a second afterLastSeparator.
		spec.sessionName = session;
		spec.destinationName = getRequiredString(consumableProperties, path + DESTINATION_SUFFIX);
		spec.deliveryMode = getRequiredInt(consumableProperties, path + DELIVERY_MODE_SUFFIX);
		String className = getStringOrDefault(consumableProperties, path + "/class", "");
		// The class name comes from /class, and only when that is empty or absent from
		// /class/name; when both are absent the empty string is passed on.
		if (className.length() == 0)
			className = getStringOrDefault(consumableProperties, path + "/class" + NAME_SUFFIX, "");
		MComponent component = createRpcClient(name, spec, className);
		return component;
	}

	private MComponent createRvRpcServerEndpoint(MProperties consumableProperties, String path, int transportType,
			String containerSessionName) throws MException
	{
		String name = null;
		String subject = null;
		try
		{
			name = com.tibco.sdk.internal.SdkUtil.afterLastSeparator(getRequiredString(consumableProperties, path + NAME_SUFFIX));
			if (containerSessionName != null)
				name = name + SDK_SUFFIX;
			String session = resolveSessionName(consumableProperties, path, containerSessionName);
			subject = getRequiredString(consumableProperties, path + SUBJECT_SUFFIX);
			// The server class defaults to the empty string; the invocation type is the
			// transportType chosen by the caller.
			String serverClass = getStringOrDefault(consumableProperties, path + "/class", "");
			return createRpcServer(name, session, transportType, subject, serverClass);
		}
		catch (MException e)
		{
			throw e;
		}
	}

	private MComponent createJmsRpcServerEndpoint(MProperties consumableProperties, String path,
			String containerSessionName) throws MException
	{
		String name = null;
		String session = "";
		MJmsEndpointSpec spec = new MJmsEndpointSpec();
		name = com.tibco.sdk.internal.SdkUtil.afterLastSeparator(getRequiredString(consumableProperties, path + NAME_SUFFIX));
		if (containerSessionName != null)
			name = name + SDK_SUFFIX;
		MComponentRegistry reg = app.getComponentRegistry();
		if (reg.getComponent(name) != null)
			throw new FormattedException("AESDKJ-0436", name + "(Rpc Server)");
		session = resolveSessionName(consumableProperties, path, containerSessionName);
		spec.sessionName = session;
		spec.destinationName = getRequiredString(consumableProperties, path + DESTINATION_SUFFIX);
		spec.deliveryMode = getRequiredInt(consumableProperties, path + DELIVERY_MODE_SUFFIX);
		// Same two-step class lookup as the JMS RPC client: /class first, then /class/name.
		String className = getStringOrDefault(consumableProperties, path + "/class", "");
		if (className.length() == 0)
			className = getStringOrDefault(consumableProperties, path + "/class" + NAME_SUFFIX, "");
		MComponent component = createRpcServer(name, spec, className);
		return component;
	}

	private String resolveSessionName(MProperties consumableProperties, String path, String containerSessionName)
			throws MException
	{
		boolean isSdkDuplicate = false;
		String session = null;
		// The configured /session/name is read only when no non-blank container name is given.
		if (containerSessionName == null || containerSessionName.trim().length() == 0)
			session = com.tibco.sdk.internal.SdkUtil.afterLastSeparator(getStringOrDefault(consumableProperties, path + SESSION_NAME_SUFFIX, ""));
		// Null container: the configured name is kept and the session loads as a normal one. Blank
		// container: _sdk is appended to the configured name. Any other container replaces it.
		// Both container cases mark the session as a duplicate. Example: configured RvConn with
		// container "" gives RvConn_sdk; with container Custom it gives Custom.
		if (containerSessionName != null)
		{
			if (containerSessionName.trim().length() == 0)
				session = session + SDK_SUFFIX;
			else
				session = containerSessionName;
			isSdkDuplicate = true;
		}
		// The session is loaded from path/session only when no component of that name is
		// registered yet, so endpoints sharing a session trigger one load.
		MComponent object = app.getComponentRegistry().getComponent(session);
		if (object == null)
			loadRvSessionOrJms(consumableProperties, path + "/session", session, isSdkDuplicate);
		return session;
	}

	private void loadRvSessionOrJms(MProperties consumableProperties, String path, String containerSessionName,
			boolean isSdkDuplicate) throws MException
	{
		String objectType = null;
		try
		{
			// Unlike the other lookups, a failure to read objectType here is reported as an
			// MException naming objectType and the path.
			objectType = consumableProperties.getString(path + OBJECT_TYPE_SUFFIX);
		}
		catch (Exception e)
		{
			throw new MException("AESDKJ-0448", "objectType", path);
		}
		if (objectType == null)
			throw new MException("AESDKJ-0438", path);
		if (objectType.equalsIgnoreCase(RV_SESSION_TYPE))
			loadRvSession(consumableProperties, path, 1, containerSessionName, isSdkDuplicate);
		else if (objectType.equalsIgnoreCase(RVCM_SESSION_TYPE))
			loadRvSession(consumableProperties, path, 2, containerSessionName, isSdkDuplicate);
		else if (objectType.equalsIgnoreCase(RVCMQ_SESSION_TYPE))
		{
			// A duplicate of an RVCMQ session is loaded as a plain CM session (type 2). This
			// matches createEndpointForType, which turns an RVCMQ subscriber into a transport-2
			// publisher.
			if (isSdkDuplicate)
				loadRvSession(consumableProperties, path, 2, containerSessionName,
						isSdkDuplicate);
			else
				loadRvSession(consumableProperties, path, 3, containerSessionName,
						isSdkDuplicate);
		}
		else if (objectType.equalsIgnoreCase(JMS_SESSION_TYPE))
			loadJmsSession(consumableProperties, path, containerSessionName, isSdkDuplicate);
		else
			throw new MException("AESDKJ-0438", path);
		// Clears the RV SSL spec that loadRvSslSpec may have stored on the app while this session
		// was loaded, so it is not left in place for the next one.
		getApp().setRvSslSpec(null);
	}

	private void loadRvSslSpec(MProperties consumableProperties, String path) throws MException
	{
		MRvSslConnectionSpec rvSslSpec = null;
		String identityClass;
		// The daemon entry is read as a required string before the identity type is looked at.
		String service = getRequiredString(consumableProperties, path + DAEMON_SUFFIX);
		String data = null;
		// Certificate bytes from /ssl/cert/data become a String with the platform default charset;
		// without them TibrvSdContext.TIBRV_SECURE_DAEMON_ANY_CERT is used.
		Object objData = getOptionalBytes(consumableProperties, path + M_RV_SSL_DAEMON_CERT, null);
		if (objData != null)
		{
			data = new String((byte[]) objData);
		}
		else
		{
			data = TibrvSdContext.TIBRV_SECURE_DAEMON_ANY_CERT;
		}
		identityClass = getStringOrDefault(consumableProperties, path + M_SSL_IDENTITY_OBJECT_TYPE, null);
		// With no identity type, or one other than usernamePassword or url, the method returns
		// without touching the app's spec.
		if (identityClass == null)
			return;
		if (identityClass.equals("usernamePassword"))
		{
			// Password and username are both required. The password goes through
			// SdkUtil.decryptIfEncrypted, and any construction failure becomes an MException
			// carrying the exception text.
			String password = getRequiredString(consumableProperties, path + M_SSL_IDENTITY_PASSWORD);
			String username = getRequiredString(consumableProperties, path + M_SSL_IDENTITY_USER_NAME);
			try
			{
				rvSslSpec = new MRvSslConnectionSpec(service, data, username, com.tibco.sdk.internal.SdkUtil
						.decryptIfEncrypted(password));
			}
			catch (Exception e)
			{
				throw new MException("AESDKJ-0410", e.toString());
			}
		}
		else if (identityClass.equals(URL_TYPE))
		{
			try
			{
				// The url identity reads the file type, passphrase and certificate URL. The URL
				// has its file prefix stripped, and the last flag is true only when fileType
				// equals PKCS12 exactly.
				String fileType = getRequiredString(consumableProperties, path + "/ssl/identity/fileType");
				String decodedPassword = com.tibco.sdk.internal.SdkUtil.decryptIfEncrypted(getRequiredString(
						consumableProperties, path + M_SSL_IDENTITY_PASSPHRASE));
				String certUrl = getRequiredString(consumableProperties, path + M_SSL_IDENTITY_CERT);
				rvSslSpec = new MRvSslConnectionSpec(service, data, com.tibco.sdk.internal.SdkUtil
						.stripFilePrefix(certUrl), decodedPassword, fileType.equals("PKCS12"));
			}
			catch (Exception e)
			{
				throw new MException("AESDKJ-0410", e.toString());
			}
		}
		else
			return;
		// The spec is stored on the app; loadRvSessionOrJms clears it again after the session is
		// created.
		getApp().setRvSslSpec(rvSslSpec);
	}

	private void loadRvSession(MProperties consumableProperties, String path, int transportType,
			String containerSessionName, boolean isSdkDuplicate) throws MException
	{
		String name = null;
		String service = null;
		String network = null;
		String daemon = null;
		String cmName = null;
		String ledgerFile = null;
		boolean reqOldMsgs = false;
		int timeLimit = 0;
		String relayName = null;
		boolean syncLedger = false;
		int syncLedgerInterval = 0;
		String cmqName = null;
		int listenerWeight = 0;
		int listenerCloseWorkerTasks = 0;
		int taskWeight = 0;
		int taskHeartbeat = 0;
		int taskActivation = 0;
		int completeTime = 0;
		try
		{
			// A container name, when given, is used as the session name unchanged; otherwise the
			// last segment of /name is used.
			name = containerSessionName;
			if (name == null)
				name = com.tibco.sdk.internal.SdkUtil.afterLastSeparator(getRequiredString(consumableProperties, path + NAME_SUFFIX));
			service = getStringOrDefault(consumableProperties, path + SERVICE_SUFFIX, "");
			network = getStringOrDefault(consumableProperties, path + NETWORK_SUFFIX, "");
			daemon = getStringOrDefault(consumableProperties, path + DAEMON_SUFFIX, "");
			loadRvSslSpec(consumableProperties, path);
			// Type 1 uses only service, network and daemon, each defaulting to the empty string.
			if (transportType == 1)
				createRvSession(name, service, network, daemon);
			else if (transportType == 2)
			{
				cmName = getStringOrDefault(consumableProperties, path + CM_NAME_SUFFIX, null);
				// A duplicate session also gets _sdk on its CM name, so its CM name differs from
				// the configured one.
				if (isSdkDuplicate)
					cmName = cmName + SDK_SUFFIX;
				ledgerFile = getStringOrDefault(consumableProperties, path + LEDGER_FILE_SUFFIX, "");
				reqOldMsgs = false;
				try
				{
					// requireOldMessages is required for a normal session. For a duplicate, an
					// MException while reading it is ignored and false is kept.
					reqOldMsgs = getRequiredBoolean(consumableProperties, path + REQUIRE_OLD_MESSAGES_SUFFIX);
				}
				catch (MException e)
				{
					if (!isSdkDuplicate)
						throw e;
				}
				// The time limit and sync interval default to 0, the relay agent to null and
				// syncLedger to true.
				timeLimit = getIntOrDefault(consumableProperties, path + DEFAULT_TIME_LIMIT_SUFFIX, 0);
				relayName = getStringOrDefault(consumableProperties, path + RELAY_AGENT_SUFFIX, null);
				syncLedger = getBooleanOrDefault(consumableProperties, path + SYNC_LEDGER_SUFFIX, true);
				syncLedgerInterval = getIntOrDefault(consumableProperties, path + SYNC_LEDGER_INTERVAL_SUFFIX, 0);
				createRvCmSession(name, service, network, daemon, cmName, ledgerFile, reqOldMsgs, timeLimit, relayName,
						syncLedger, syncLedgerInterval);
			}
			else if (transportType == 3)
			{
				// The CM queue name defaults to the session name and gets _sdk for a duplicate.
				// Worker weight and tasks default to 1, and the three scheduler values are
				// required.
				cmqName = getStringOrDefault(consumableProperties, path + CMQ_NAME_SUFFIX, name);
				if (isSdkDuplicate)
					cmqName = cmqName + SDK_SUFFIX;
				listenerWeight = getIntOrDefault(consumableProperties, path + WORKER_WEIGHT_SUFFIX, 1);
				listenerCloseWorkerTasks = getIntOrDefault(consumableProperties, path + WORKER_TASKS_SUFFIX, 1);
				taskWeight = getRequiredInt(consumableProperties, path + SCHEDULER_WEIGHT_SUFFIX);
				taskHeartbeat = getRequiredInt(consumableProperties, path + SCHEDULER_HEARTBEAT_SUFFIX);
				taskActivation = getRequiredInt(consumableProperties, path + SCHEDULER_ACTIVATION_SUFFIX);
				completeTime = getIntOrDefault(consumableProperties, path + COMPLETE_TIME_SUFFIX, 0);
				// The returned session's transport is cast to CmQueueTransport to set the complete
				// time. That value is converted by SdkUtil.toSeconds from the configured value,
				// default 0.
				MRvSession component = (MRvSession) createRvCmqSession(name, service, network, daemon, cmqName,
						listenerWeight, listenerCloseWorkerTasks, taskWeight, taskHeartbeat, taskActivation);
				// complete time related
				((CmQueueTransport) component.getTransport()).setCompleteTime(com.tibco.sdk.internal.SdkUtil.toSeconds((long) completeTime));
			}
		}
		catch (MException e)
		{
			throw e;
		}
		catch (TibrvException e)
		{
			// Rendezvous exceptions are wrapped in MNestedException; other runtime exceptions pass
			// through unwrapped.
			throw new MNestedException("AESDKJ-0407", e);
		}
	}

	private void loadJmsSession(MProperties consumableProperties, String path, String containerSessionName,
			boolean isSdkDuplicate) throws MException
	{
		String name = null;
		String sessionName = null;
		String providerCtxFactory = null;
		String providerURL = null;
		Hashtable envParameters = null;
		MJmsConnectionSpec spec;
		spec = new MJmsConnectionSpec();
		name = containerSessionName;
		// A container name, when given, replaces /name; either way only its last segment becomes
		// the session name.
		if (name == null)
			name = com.tibco.sdk.internal.SdkUtil.afterLastSeparator(getRequiredString(consumableProperties, path + NAME_SUFFIX));
		sessionName = com.tibco.sdk.internal.SdkUtil.afterLastSeparator(name);
		// The provider context factory has a fixed default and is used only with JNDI.
		providerCtxFactory = getStringOrDefault(consumableProperties, path + PROVIDER_CTX_FACTORY_SUFFIX,
				"com.tibco.tibjms.naming.TibjmsInitialContextFactory");
		// jndiLookups defaults to true. With JNDI the provider URL goes into the environment
		// table; without it the same key is read into spec.serverUrl with a tcp default instead.
		spec.isUsingJndi = getBooleanOrDefault(consumableProperties, path + M_JNDI_LOOKUP, true);
		envParameters = new Hashtable();
		if (spec.isUsingJndi)
		{
			providerURL = getStringOrDefault(consumableProperties, path + PROVIDER_URL_SUFFIX,
					"tibjmsnaming://localhost:7222");
			JmsEnvironmentHelper.setInitialContextFactory(envParameters, providerCtxFactory);
			JmsEnvironmentHelper.setProviderUrl(envParameters, providerURL);
		}
		else
		{
			spec.serverUrl = getStringOrDefault(consumableProperties, path + PROVIDER_URL_SUFFIX, "tcp://localhost:7222");
		}
		// The factory name and type are required; the type must parse as an int.
		spec.connFactoryName = getRequiredString(consumableProperties, path + CONN_FACTORY_NAME_SUFFIX);
		spec.connFactoryType = getRequiredInt(consumableProperties, path + CONN_FACTORY_TYPE_SUFFIX);
		spec.connUsername = getStringOrDefault(consumableProperties, path + CONN_USERNAME_SUFFIX, null);
		// The connection password passes through decryptIfEncrypted. An empty user name or
		// password is then turned into null, so later steps test for null only.
		spec.connPassword = com.tibco.sdk.internal.SdkUtil.decryptIfEncrypted(getStringOrDefault(consumableProperties, path + CONN_PASSWORD_SUFFIX, null));
		if (spec.connUsername != null && spec.connUsername.length() == 0)
			spec.connUsername = null;
		if (spec.connPassword != null && spec.connPassword.length() == 0)
			spec.connPassword = null;
		boolean isEfAuth = true;
		String identity = null;
		// Identity selection: /sslParameters/identity, when readable as a String, selects
		// configureJmsSslParameters. If that read throws, /ssl/identity/objectType is tried, and
		// when present selects configureJmsSslEnv. If neither exists, no SSL is configured.
		try
		{
			identity = getRequiredString(consumableProperties, path + M_JMS_SSL_IDENTITY);
		}
		catch (Exception e)
		{
			identity = getStringOrDefault(consumableProperties, path + M_SSL_IDENTITY_OBJECT_TYPE, null);
			if (identity != null)
				isEfAuth = false;
		}
		if (identity == null)
		{
			// Plain credentials go into the environment only with JNDI; in direct mode they stay
			// on the spec alone.
			if (spec.isUsingJndi)
			{
				if (spec.connUsername != null)
				{
					JmsEnvironmentHelper.setSecurityPrincipal(envParameters, spec.connUsername);
				}
				if (spec.connPassword != null)
				{
					JmsEnvironmentHelper.setSecurityCredentials(envParameters, spec.connPassword);
				}
			}
		}
		else if (isEfAuth)
		{
			configureJmsSslParameters(consumableProperties, path, spec, envParameters, identity);
		}
		else
		{
			// decode password
			spec.connPassword = com.tibco.sdk.internal.SdkUtil.decryptIfEncrypted(spec.connPassword);
			configureJmsSslEnv(consumableProperties, path, spec, envParameters, identity);
		}
		// An initial context is created only with JNDI, after every environment entry is set. In
		// direct mode spec.envParameters is set only by the SSL helpers.
		if (spec.isUsingJndi)
			spec.initialCtx = JmsEnvironmentHelper.createInitialContext(envParameters);
		// The application parameter tibco.jmsclientid.<sessionName> is stored in spec.jndiName;
		// for session JmsConn the key is tibco.jmsclientid.JmsConn.
		spec.jndiName = app.getAppParameters().get("tibco.jmsclientid." + sessionName);
		// The constructed session is not stored by this method.
		new MJmsSession(app, sessionName, spec);
	}

	private void configureJmsSslEnv(MProperties consumableProperties, String path, MJmsConnectionSpec spec,
			Hashtable envParameters, String identity) throws MException
	{
		// The passphrase is required in both modes and goes through decryptIfEncrypted when it is
		// put into the table.
		String password = getRequiredString(consumableProperties, path + M_SSL_IDENTITY_PASSPHRASE);
		boolean trace = getBooleanOrDefault(consumableProperties, path + M_SSL_TRACE, false);
		boolean debugTrace = getBooleanOrDefault(consumableProperties, path + M_SSL_DEBUG_TRACE, false);
		String privateKey = null;
		boolean verifyHostName = getBooleanOrDefault(consumableProperties, path + M_SSL_ENABLE_VERIFY_HOST, true);
		String hostName = getStringOrDefault(consumableProperties, path + M_SSL_EXPECTED_HOST_NAME, "");
		// cipherSuites true or absent selects MDeploymentDeserializer.STRONG_CIPHER_SUITES; any
		// other value selects WEAK_CIPHER_SUITES.
		int[] cipherSuites = getBooleanOrDefault(consumableProperties, path + M_SSL_CIPHER_SUITES, true) ? MDeploymentDeserializer.STRONG_CIPHER_SUITES
				: MDeploymentDeserializer.WEAK_CIPHER_SUITES;
		String cert;
		// A url identity supplies one certificate URL. Any other identity type needs a private key
		// URL and a certificate-plus-key URL, both with the file prefix stripped.
		if (identity.equals(URL_TYPE))
		{
			cert = com.tibco.sdk.internal.SdkUtil.stripFilePrefix(getRequiredString(consumableProperties, path + M_SSL_IDENTITY_CERT));
		}
		else
		{
			privateKey = com.tibco.sdk.internal.SdkUtil.stripFilePrefix(getRequiredString(consumableProperties, path + M_SSL_ISSUER_PRIVATE_KEY));
			cert = com.tibco.sdk.internal.SdkUtil.stripFilePrefix(getRequiredString(consumableProperties, path + M_SSL_IDENTITY_CERT_PLUS_KEY));
		}
		// JNDI mode sets the ssl-prefixed keys plus protocol ssl. Direct mode sets the plain keys
		// and attaches the table to the spec.
		if (spec.isUsingJndi)
		{
			JmsEnvironmentHelper.setSecurityProtocol(envParameters, "ssl");
			JmsEnvironmentHelper.setSslIdentity(envParameters, cert);
			if (!identity.equals(URL_TYPE))
				JmsEnvironmentHelper.setSslPrivateKey(envParameters, privateKey);
			JmsEnvironmentHelper.setSslPassword(envParameters, com.tibco.sdk.internal.SdkUtil.decryptIfEncrypted(password));
			JmsEnvironmentHelper.setSslTrace(envParameters, trace);
			JmsEnvironmentHelper.setSslDebugTrace(envParameters, debugTrace);
			JmsEnvironmentHelper.setSslEnableVerifyHost(envParameters, verifyHostName);
			JmsEnvironmentHelper.setSslExpectedHostname(envParameters, hostName);
			JmsEnvironmentHelper.setSslCipherSuites(envParameters, cipherSuites);
		}
		else
		{
			JmsEnvironmentHelper.setIdentity(envParameters, cert);
			if (!identity.equals(URL_TYPE))
				JmsEnvironmentHelper.setPrivateKey(envParameters, privateKey);
			JmsEnvironmentHelper.setPassword(envParameters, com.tibco.sdk.internal.SdkUtil.decryptIfEncrypted(password));
			JmsEnvironmentHelper.setTrace(envParameters, trace);
			JmsEnvironmentHelper.setDebugTrace(envParameters, debugTrace);
			JmsEnvironmentHelper.setEnableVerifyHost(envParameters, verifyHostName);
			JmsEnvironmentHelper.setExpectedHostname(envParameters, hostName);
			JmsEnvironmentHelper.setCipherSuitesArray(envParameters, cipherSuites);
			spec.envParameters = envParameters;
		}
		// Trusted certificates are added last, to the same table, in either mode.
		loadTrustedCertificates(consumableProperties, path, spec, envParameters);
	}

	/**
	 * Name of the entry, in the parent directory of the certificate node, whose contents are read
	 * as trusted certificates.
	 */
	private final String trustedCertName = "trustedcert";

	private void loadTrustedCertificates(MProperties consumableProperties, String path, MJmsConnectionSpec spec,
			Hashtable envParameters) throws MException
	{
		// The navigator needs the full property path, so the properties' own path is put before
		// the relative one.
		String propertyPath = consumableProperties.getPath() + path;
		PropertyNavigator navigator = new PropertyNavigator(consumableProperties, propertyPath, "/ssl/cert",
				true, true);
		Object obj = navigator.getValue();
		// Only a repository-backed /ssl/cert element is handled; any other value leaves the table
		// without trusted certificates.
		if (obj instanceof MRepoObjPropertyElement)
		{
			RepoObjectNode node = ((MRepoObjPropertyElement) obj).getRepoObjectNode();
			Vector trustedCerts = new Vector();
			try
			{
				// The certificates sit beside the cert node: the parent directory's trustedcert
				// contents are listed, and each entry's data bytes are collected.
				RepoDirNode parent = (RepoDirNode) node.getParent();
				Assoc certs = parent.getDirContents(trustedCertName);
				int count = certs.getCount();
				byte[] certBytes = null;
				for (int i = 0; i < count; i++)
				{
					obj = certs.getNth(i).getValue();
					if (obj instanceof Assoc)
					{
						Assoc item = (Assoc) obj;
						obj = item.get("data");
						// Entries that are not an Assoc, or whose data is not a byte[], are
						// skipped.
						if (obj instanceof byte[])
						{
							certBytes = (byte[]) obj;
							trustedCerts.add(certBytes);
						}
					}
				}
				// The vector is set whenever the listing has entries, even if none gave data, in
				// which case it is empty. The same call serves JNDI and direct mode.
				if (count > 0)
				{
					if (spec.isUsingJndi)
						JmsEnvironmentHelper.setTrustedCertsVector(envParameters, trustedCerts);
					else
						JmsEnvironmentHelper.setTrustedCertsVector(envParameters, trustedCerts);
				}
			}
			catch (RepoException re)
			{
				// Repository errors become an MException naming the full property path.
				throw new MException("AESDKJ-0438", propertyPath);
			}
		}
	}

	private void configureJmsSslParameters(MProperties consumableProperties, String path, MJmsConnectionSpec spec,
			Hashtable envParameters, String identity) throws MException
	{
		// All values come from /sslParameters. The vendor defaults to j2se, renegotiate size to 0
		// and interval to 15, both verify flags to true, and the lists and expected host name to
		// empty; only the password is required.
		String vendor = getStringOrDefault(consumableProperties, path + M_JMS_SSL_VENDOR, "j2se");
		boolean trace = getBooleanOrDefault(consumableProperties, path + M_JMS_SSL_TRACE, false);
		boolean debugTrace = getBooleanOrDefault(consumableProperties, path + M_JMS_SSL_DEBUG_TRACE, false);
		String trustedCertsList = getStringOrDefault(consumableProperties, path + M_JMS_SSL_TRUSTED, "");
		String issuerCertsList = getStringOrDefault(consumableProperties, path + M_JMS_SSL_ISSUER, "");
		// The password is put into the table as read, without decryptIfEncrypted.
		String password = getRequiredString(consumableProperties, path + M_JMS_SSL_PASSWORD);
		String privateKey = getStringOrDefault(consumableProperties, path + M_JMS_SSL_PRIVATE_KEY, "");
		int renegotiateSize = getIntOrDefault(consumableProperties, path + M_JMS_SSL_RENEGOTIATE_SIZE, 0);
		int renegotiateInterval = getIntOrDefault(consumableProperties, path + M_JMS_SSL_RENEGOTIATE_INTERVAL, 15);
		boolean enableVerifyHostName = getBooleanOrDefault(consumableProperties, path + M_JMS_SSL_ENABLE_VERIFY_HOST_NAME,
				true);
		boolean enableVerifyHost = getBooleanOrDefault(consumableProperties, path + M_JMS_SSL_ENABLE_VERIFY_HOST, true);
		String expectedHostName = getStringOrDefault(consumableProperties, path + M_JMS_SSL_EXPECTED_HOST_NAME, "");
		String cipherSuiteList = getStringOrDefault(consumableProperties, path + M_JMS_SSL_CIPHER_SUITES, "");
		if (spec.isUsingJndi)
		{
			// JNDI mode also requires /sslParameters/securityProtocol. The identity string from
			// loadJmsSession is passed as the SSL identity.
			JmsEnvironmentHelper.setSecurityProtocol(envParameters, getRequiredString(consumableProperties, path
					+ M_JNDI_SECURITY_PROTOCOL));
			JmsEnvironmentHelper.setSslIdentity(envParameters, identity);
			JmsEnvironmentHelper.setSslVendor(envParameters, vendor);
			JmsEnvironmentHelper.setSslTrace(envParameters, trace);
			JmsEnvironmentHelper.setSslDebugTrace(envParameters, debugTrace);
			JmsEnvironmentHelper.setSslTrustedCertsList(envParameters, trustedCertsList);
			JmsEnvironmentHelper.setSslIssuerCerts(envParameters, issuerCertsList);
			JmsEnvironmentHelper.setSslPassword(envParameters, password);
			JmsEnvironmentHelper.setSslPrivateKey(envParameters, privateKey);
			JmsEnvironmentHelper.setSslRenegotiateSize(envParameters, renegotiateSize);
			JmsEnvironmentHelper.setSslRenegotiateInterval(envParameters, renegotiateInterval);
			JmsEnvironmentHelper.setSslEnableVerifyHostname(envParameters, enableVerifyHostName);
			JmsEnvironmentHelper.setSslEnableVerifyHost(envParameters, enableVerifyHost);
			JmsEnvironmentHelper.setSslExpectedHostname(envParameters, expectedHostName);
			JmsEnvironmentHelper.setSslCipherSuiteList(envParameters, cipherSuiteList);
		}
		else
		{
			JmsEnvironmentHelper.setIdentity(envParameters, identity);
			JmsEnvironmentHelper.setVendor(envParameters, vendor);
			JmsEnvironmentHelper.setTrace(envParameters, trace);
			JmsEnvironmentHelper.setDebugTrace(envParameters, debugTrace);
			JmsEnvironmentHelper.setTrustedCerts(envParameters, trustedCertsList);
			JmsEnvironmentHelper.setIssuerCerts(envParameters, issuerCertsList);
			JmsEnvironmentHelper.setPassword(envParameters, password);
			JmsEnvironmentHelper.setPrivateKey(envParameters, privateKey);
			JmsEnvironmentHelper.setRenegotiateSize(envParameters, renegotiateSize);
			JmsEnvironmentHelper.setRenegotiateInterval(envParameters, renegotiateInterval);
			JmsEnvironmentHelper.setEnableVerifyHostname(envParameters, enableVerifyHostName);
			JmsEnvironmentHelper.setEnableVerifyHost(envParameters, enableVerifyHost);
			JmsEnvironmentHelper.setExpectedHostname(envParameters, expectedHostName);
			JmsEnvironmentHelper.setCipherSuiteList(envParameters, cipherSuiteList);
			// Only direct mode attaches the table to the spec; in JNDI mode loadJmsSession builds
			// the initial context from it.
			spec.envParameters = envParameters;
		}
	}

	private String getRequiredString(MProperties consumableProperties, String path) throws MException
	{
		Object value = null;
		value = consumableProperties.get(path);
		// Returns the value only when it is a String; any other type throws MException naming its
		// class and the path.
		if (value instanceof String)
			return (String) value;
		throw new MException("AESDKJ-0503", value.getClass().getName() + '(' + path + ')', "String");
	}

	private int getRequiredInt(MProperties consumableProperties, String path) throws MException
	{
		int value = 0;
		// Integer.parseInt makes a missing value or text such as 12a throw NumberFormatException;
		// a non-String value throws ClassCastException. Neither is wrapped in MException.
		value = Integer.parseInt((String) consumableProperties.get(path));
		return value;
	}

	private boolean getRequiredBoolean(MProperties consumableProperties, String path) throws MException
	{
		boolean value = false;
		// Only true, ignoring case, gives true; yes or 1 give false.
		value = ((String) consumableProperties.get(path)).equalsIgnoreCase("true");
		return value;
	}

	private String getStringOrDefault(MProperties consumableProperties, String path, String defaultValue)
	{
		String value = null;
		try
		{
			// Any exception from getString counts as absent and yields the default, which may
			// itself be null.
			value = consumableProperties.getString(path);
		}
		catch (Exception e)
		{
		}
		return value != null ? value : defaultValue;
	}

	private int getIntOrDefault(MProperties consumableProperties, String path, int defaultValue)
	{
		String buffer = null;
		int value = 0;
		try
		{
			// The default applies only when the value is missing or not a String; a present text
			// that fails to parse gives 0. Example: absent with default 15 gives 15, abc gives 0,
			// 7 gives 7.
			buffer = (String) consumableProperties.get(path);
			value = Integer.parseInt(buffer);
		}
		catch (Exception e)
		{
		}
		return buffer != null ? value : defaultValue;
	}

	private boolean getBooleanOrDefault(MProperties consumableProperties, String path, boolean defaultValue)
	{
		String value = null;
		try
		{
			// A missing or non-String value gives the default; a present one is true only for
			// true, ignoring case.
			value = (String) consumableProperties.get(path);
		}
		catch (Exception e)
		{
		}
		return value != null ? value.equalsIgnoreCase("true") : defaultValue;
	}

	protected byte[] getOptionalBytes(MProperties consumableProperties, String path, byte[] defaultValue)
	{
		byte[] value = null;
		try
		{
			// Values that are not a byte[] count as absent, and the default is returned.
			value = (byte[]) consumableProperties.get(path);
		}
		catch (Exception e)
		{
		}
		return value != null ? value : defaultValue;
	}

	private String lastPathSegment(String path)
	{
		String value = "";
		// One trailing slash is dropped first, so a/b/metadata/ and a/b/metadata both give
		// metadata. A path with no slash gives the empty string, and an empty path throws
		// StringIndexOutOfBoundsException from charAt.
		if (path.charAt(path.length() - 1) == '/')
			path = path.substring(0, path.length() - 1);
		int pos = path.lastIndexOf('/');
		if (pos > -1)
			value = path.substring(pos + 1);
		return value;
	}

	private Vector parseTypedValues(String paramType, String values) throws MException
	{
		if (values == null)
			return null;
		Vector returnVector = new Vector();
		// Tokens are split on commas, trimmed, and empty ones skipped, so true, ,false yields two
		// Booleans.
		StringTokenizer tokenizer = new StringTokenizer(values, ",");
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken().trim();
			if (token.length() < 1)
				continue;
			Object theObject = null;
			// Boolean parsing never fails: any token other than true, ignoring case, becomes
			// false. Integer and real tokens that do not parse throw NumberFormatException from
			// the conversion itself. For an unknown type a null element is added for each token.
			if (paramType.equalsIgnoreCase("boolean"))
				theObject = new Boolean(token);
			else if (paramType.equalsIgnoreCase("integer"))
				theObject = new Integer(token);
			else if (paramType.equalsIgnoreCase("real"))
				theObject = new Double(token);
			else if (paramType.equalsIgnoreCase("string"))
				theObject = token;
			try
			{
				returnVector.addElement(theObject);
			}
			catch (Exception ex)
			{
				throw new MException("AESDKJ-0498", token, paramType);
			}
		}
		return returnVector;
	}

	/**
	 * Returns the MComponentRegistry with checks for null
	 * 
	 * @return MComponentRegistry
	 * @exception MException
	 *                if MComponentRegistry is null
	 */
	private MComponentRegistry requireComponentRegistry() throws MException
	{
		// Shared guard at the start of most public methods; a null registry raises MException
		// before any lookup or construction.
		MComponentRegistry reg = app.getComponentRegistry();
		if (reg == null)
			throw new MException("AESDKJ-0425", "null " + "MComponentRegistry");
		return reg;
	}

	/**
	 * Returns the MAdvisory with checks for null
	 * 
	 * @return MAdvisory
	 * @exception MException
	 *                if MAdvisory is null
	 */
	private MAdvisory requireAdvisory() throws MException
	{
		// Guard for the two advisory methods; a null MAdvisory raises MException.
		MAdvisory advisory = app.getAdvisory();
		if (advisory == null)
			throw new MException("AESDKJ-0425", "null " + "MAdvisory");
		return advisory;
	}

	// FIELDS
	private MApp app;
	/**
	 * Properties for every overload without an MProperties argument; null until given to the
	 * constructor or setDefaultProperties.
	 */
	private MProperties defaultProperties;
	/**
	 * Suffixes are appended to a component's path to read its entries; for example path conf/pub1
	 * plus /objectType reads conf/pub1/objectType.
	 */
	private static final String OBJECT_TYPE_SUFFIX = "/objectType";
	private static final String NAME_SUFFIX = "/name";
	private static final String SESSION_NAME_SUFFIX = "/session/name";
	private static final String SUBJECT_SUFFIX = "/subject";
	private static final String REPLY_SUBJECT_SUFFIX = "/replySubject";
	private static final String WIRE_FORMAT_SUFFIX = "/wireFormat";
	private static final String WIRE_FORMAT_RV_MSG = "aeRvMsg";
	/**
	 * objectType values recognised by the endpoint dispatchers, matched ignoring case.
	 */
	private static final String RV_PUBLISHER_TYPE = "endpoint.RVPublisher";
	private static final String RVCM_PUBLISHER_TYPE = "endpoint.RVCMPublisher";
	private static final String JMS_PUBLISHER_TYPE = "endpoint.JMSPublisher";
	private static final String RV_SUBSCRIBER_TYPE = "endpoint.RVSubscriber";
	private static final String RVCM_SUBSCRIBER_TYPE = "endpoint.RVCMSubscriber";
	private static final String RVCMQ_SUBSCRIBER_TYPE = "endpoint.RVCMQSubscriber";
	private static final String JMS_SUBSCRIBER_TYPE = "endpoint.JMSSubscriber";
	private static final String LISTEN_TIMEOUT_SUFFIX = "/listenTimeout";
	private static final String RV_RPC_CLIENT_TYPE = "endpoint.RVRPCClient";
	private static final String RVCM_RPC_CLIENT_TYPE = "endpoint.RVCMRPCClient";
	private static final String JMS_RPC_CLIENT_TYPE = "endpoint.JMSRPCClient";
	private static final String RV_RPC_SERVER_TYPE = "endpoint.RVRPCServer";
	private static final String RVCM_RPC_SERVER_TYPE = "endpoint.RVCMRPCServer";
	private static final String JMS_RPC_SERVER_TYPE = "endpoint.JMSRPCServer";
	/**
	 * objectType values for session entries, dispatched by loadComponentByType and
	 * loadRvSessionOrJms.
	 */
	private static final String RV_SESSION_TYPE = "session.RV";
	private static final String RVCM_SESSION_TYPE = "session.RVCM";
	private static final String RVCMQ_SESSION_TYPE = "session.RVCMQ";
	private static final String INVOCATION_TIMEOUT_SUFFIX = "/invocationTimeout";
	private static final String SERVICE_SUFFIX = "/service";
	private static final String NETWORK_SUFFIX = "/network";
	private static final String DAEMON_SUFFIX = "/daemon";
	private static final String CM_NAME_SUFFIX = "/cmName";
	private static final String LEDGER_FILE_SUFFIX = "/ledgerFile";
	private static final String REQUIRE_OLD_MESSAGES_SUFFIX = "/requireOldMessages";
	private static final String DEFAULT_TIME_LIMIT_SUFFIX = "/defaultTimeLimit";
	private static final String RELAY_AGENT_SUFFIX = "/relayAgent";
	private static final String SYNC_LEDGER_SUFFIX = "/syncLedger";
	private static final String SYNC_LEDGER_INTERVAL_SUFFIX = "/syncLedgerInterval";
	private static final String CMQ_NAME_SUFFIX = "/cmqName";
	private static final String SCHEDULER_WEIGHT_SUFFIX = "/schedulerWeight";
	private static final String SCHEDULER_HEARTBEAT_SUFFIX = "/schedulerHeartbeat";
	private static final String SCHEDULER_ACTIVATION_SUFFIX = "/schedulerActivation";
	private static final String COMPLETE_TIME_SUFFIX = "/completeTime";
	private static final String WORKER_WEIGHT_SUFFIX = "/workerWeight";
	private static final String WORKER_TASKS_SUFFIX = "/workerTasks";
	private static final String TX_NAME_SUFFIX = "/txName";
	/**
	 * Appended to component, session, CM and CM queue names built for a container session, keeping
	 * them apart from the names used for the same entries otherwise.
	 */
	private static final String SDK_SUFFIX = "_sdk";
	private static final String DESTINATION_SUFFIX = "/destination";
	private static final String DELIVERY_MODE_SUFFIX = "/deliveryMode";
	private static final String DESTINATION_TYPE_SUFFIX = "/destinationType";
	private static final String JMS_SESSION_TYPE = "session.JMS";
	private static final String PROVIDER_CTX_FACTORY_SUFFIX = "/providerCtxFactory";
	private static final String CONN_USERNAME_SUFFIX = "/connUsername";
	private static final String CONN_PASSWORD_SUFFIX = "/connPassword";
	private static final String CONN_FACTORY_TYPE_SUFFIX = "/connFactoryType";
	private static final String CONN_FACTORY_NAME_SUFFIX = "/connFactoryName";
	private static final String PROVIDER_URL_SUFFIX = "/providerUrl";
	private static final String AUTO_CONFIRM_SUFFIX = "/autoConfirm";
	private static final String REPLY_DESTINATION_SUFFIX = "/replyDestination";
	private static final String MESSAGE_TIMEOUT_SUFFIX = "/messageTimeout";
	/**
	 * Package-visible keys under /sslParameters, read by loadJmsSession and
	 * configureJmsSslParameters.
	 */
	static final String M_JNDI_SECURITY_PROTOCOL = "/sslParameters/securityProtocol";
	static final String M_JMS_SSL_VENDOR = "/sslParameters/vendor";
	static final String M_JMS_SSL_TRACE = "/sslParameters/trace";
	static final String M_JMS_SSL_DEBUG_TRACE = "/sslParameters/debugTrace";
	static final String M_JMS_SSL_TRUSTED = "/sslParameters/trusted";
	static final String M_JMS_SSL_ISSUER = "/sslParameters/issuer";
	static final String M_JMS_SSL_IDENTITY = "/sslParameters/identity";
	static final String M_SSL_IDENTITY_ENCODING = "/sslParameters/identityEncoding";
	static final String M_JMS_SSL_PASSWORD = "/sslParameters/password";
	static final String M_JMS_SSL_PRIVATE_KEY = "/sslParameters/privateKey";
	static final String M_SSL_PRIVATE_KEY_ENCODING = "/sslParameters/privateKeyEncoding";
	static final String M_JMS_SSL_RENEGOTIATE_SIZE = "/sslParameters/renegotiateSize";
	static final String M_JMS_SSL_RENEGOTIATE_INTERVAL = "/sslParameters/renegotiateInterval";
	static final String M_JMS_SSL_ENABLE_VERIFY_HOST_NAME = "/sslParameters/enableVerifyHostName";
	static final String M_JMS_SSL_ENABLE_VERIFY_HOST = "/sslParameters/enableVerifyHost";
	static final String M_JMS_SSL_EXPECTED_HOST_NAME = "/sslParameters/expectedHostName";
	static final String M_JMS_SSL_CIPHER_SUITES = "/sslParameters/cipherSuites";
	static final String M_JNDI_LOOKUP = "/jndiLookups";
	/**
	 * Public keys under /ssl, read by loadRvSslSpec, loadJmsSession and configureJmsSslEnv.
	 */
	public static final String M_SSL_IDENTITY_OBJECT_TYPE = "/ssl/identity/objectType";
	public static final String M_SSL_IDENTITY_USER_NAME = "/ssl/identity/username";
	public static final String M_SSL_IDENTITY_PASSWORD = "/ssl/identity/password";
	public static final String M_SSL_IDENTITY_CERT = "/ssl/identity/url";
	public static final String M_SSL_IDENTITY_PASSPHRASE = "/ssl/identity/passPhrase";
	public static final String M_SSL_TRUSTED_URL = "/ssl/trustedStored/url";
	public static final String M_SSL_ISSUER_CERT = "/ssl/issuer/certUrl";
	public static final String M_SSL_ISSUER_PRIVATE_KEY = "/ssl/identity/privateKeyUrl";
	public static final String M_SSL_IDENTITY_CERT_PLUS_KEY = "/ssl/identity/certUrl";
	public static final String M_SSL_TRACE = "/ssl/trace";
	public static final String M_SSL_DEBUG_TRACE = "/ssl/debugTrace";
	public static final String M_SSL_ENABLE_VERIFY_HOST = "/ssl/enableVerifyHost";
	public static final String M_SSL_EXPECTED_HOST_NAME = "/ssl/expectedHostName";
	public static final String M_SSL_CIPHER_SUITES = "/ssl/cipherSuites";
	/**
	 * Identity type that selects a single certificate URL in both the RV and the JMS SSL readers.
	 */
	private static final String URL_TYPE = "url";
	/**
	 * Relative key of the daemon certificate bytes read by loadRvSslSpec.
	 */
	public static final String M_RV_SSL_DAEMON_CERT = "/ssl/cert/data";
}
