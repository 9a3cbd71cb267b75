// Stand-in for the monitoring console library (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.jshma.plugin;

import COM.TIBCO.hawk.jshma.util.NamedArray;
import COM.TIBCO.hawk.jshma.util.NamedTabularData;
import COM.TIBCO.hawk.talon.MicroAgentException;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.ServiceContainerBindingRuntimeConfiguration;
import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.util.SystemEnvironment;
import com.tibco.tra.tsm.TSMVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Console to the machines' monitoring agents. The agents are outside programs; here one plain agent
 * answers in this process for this machine (its host names, "localhost" and the configured agent
 * name). Told to deploy or undeploy the bindings of runtime configurations, it carries the
 * deployment out on this machine through the domain (which records the deploy status of each
 * container and binding), commits, and answers with the number of its commit. It keeps the
 * component instances deployed here, STOPPED until started; start and stop change their state,
 * undeploy and the deploy of a binding marked for deletion remove them. It also keeps the
 * monitoring rulebases it was sent. Like an agent that outlives the tools, it keeps the instances
 * in agentinstances.properties in the domain home. Other hosts have no agent.
 */
public class HawkConsoleBase {
    private static final String RUNTIME_AGENT = "TIBCORuntimeAgent";
    private static final Set<String> METHODS = new HashSet<>(Arrays.asList("getReleaseVersion", "deploy",
            "asyncDeploy", "undeploy", "asyncUndeploy", "startComponentInstanceFromUAC", "stopComponentInstance",
            "getComponentInstanceStatus", "activateMachineMonitoring", "deactivateMachineMonitoring"));

    private final Set<String> hosts = new HashSet<>();
    private final Properties instanceStates = new Properties();
    private final Map<String, Object> rulebases = new HashMap<>();

    public HawkConsoleBase(HashMap initParameters, String domain, String security, boolean flag) {
        hosts.add("localhost");
        try {
            InetAddress local = InetAddress.getLocalHost();
            hosts.add(local.getHostName().toLowerCase());
            hosts.add(local.getCanonicalHostName().toLowerCase());
        } catch (IOException e) {
            // only the names given below
        }
        Object agentName = initParameters == null ? null : initParameters.get("agentName");
        if (agentName != null) {
            hosts.add(agentName.toString().toLowerCase());
        }
    }

    /**
     * Reads an agent configuration file: each "-option value..." becomes option (without the dash)
     * mapped to its values joined by spaces. A missing file gives an empty map.
     */
    public static HashMap getConsoleInitParameters(String cfgFile) {
        HashMap parameters = new HashMap();
        try (BufferedReader in = new BufferedReader(new FileReader(cfgFile))) {
            String option = null;
            for (String line; (line = in.readLine()) != null;) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                for (String token : line.split("\\s+")) {
                    if (token.startsWith("-")) {
                        option = token.substring(1);
                        parameters.put(option, "");
                    } else if (option != null) {
                        String value = (String) parameters.get(option);
                        parameters.put(option, value.isEmpty() ? token : value + " " + token);
                    }
                }
            }
        } catch (IOException e) {
            // no configuration
        }
        return parameters;
    }

    public boolean isAgentAlive(String host) {
        return host != null && hosts.contains(host.toLowerCase());
    }

    public boolean hasMethod(String host, String microagent, String method) throws HawkConsoleException {
        agent(host);
        return RUNTIME_AGENT.equals(microagent) && METHODS.contains(method);
    }

    public NamedTabularData asyncInvokeHawkMethod(String host, String microagent, String method, NamedArray args,
            int timeoutMillis) throws MicroAgentException, HawkConsoleException {
        return invokeHawkMethod(host, microagent, method, args);
    }

    public synchronized NamedTabularData invokeHawkMethod(String host, String microagent, String method,
            NamedArray args) throws MicroAgentException, HawkConsoleException {
        String agent = agent(host);
        if (!hasMethod(host, microagent, method)) {
            throw new MicroAgentException("No method " + microagent + "." + method + " on " + host);
        }
        String instance = args == null ? null
                : agent + "/" + args.get(0, "Deployment") + "/" + args.get(0, "Component Instance");
        switch (method) {
        case "getReleaseVersion":
            return new NamedTabularData(new String[] {"Version"}, new Object[] {TSMVersion.TIBCO_VERSION_MAJOR + "."
                    + TSMVersion.TIBCO_VERSION_MINOR + "." + TSMVersion.TIBCO_VERSION_PATCH});
        case "deploy":
        case "asyncDeploy":
            return carryOut(agent, (List) args.get(0, "ContainerConfigurationURI"), true);
        case "undeploy":
        case "asyncUndeploy":
            return carryOut(agent, (List) args.get(0, "ContainerConfigurationURI"), false);
        case "startComponentInstanceFromUAC":
            deployed(instance).put(instance, "RUNNING");
            save();
            return new NamedTabularData();
        case "stopComponentInstance":
            deployed(instance).put(instance, "STOPPED");
            save();
            return new NamedTabularData();
        case "getComponentInstanceStatus":
            return new NamedTabularData(new String[] {"State"}, new Object[] {deployed(instance).get(instance)});
        case "activateMachineMonitoring":
            rulebases.put(agent, args.get(0, "rulebases"));
            return new NamedTabularData();
        default:
            rulebases.remove(agent);
            return new NamedTabularData();
        }
    }

    /**
     * Deploys or undeploys the bindings of the runtime configurations named by their URIs on this
     * machine; returns the number of the commit that records it.
     */
    private NamedTabularData carryOut(String agent, List uris, boolean deploy) throws MicroAgentException {
        load();
        MutableAdminDomain domain = AdministrationDomain.getMutableDomain();
        try {
            for (Object uri : uris) {
                ServiceContainerBindingRuntimeConfiguration runtime =
                        (ServiceContainerBindingRuntimeConfiguration) domain.getEntityByURI((String) uri);
                String instance = agent + "/" + runtime.getServiceRuntimeConfiguration().getDeployment()
                        .getApplicationConfiguration().getDeploymentName() + "/"
                        + runtime.getServiceContainerBinding().getName();
                if (deploy && !runtime.getServiceContainerBinding().isMarkedForDeletionOnNextRevision()) {
                    instanceStates.putIfAbsent(instance, "STOPPED");
                } else {
                    instanceStates.remove(instance);
                }
            }
            save();
            if (deploy) {
                domain.deployOnClient(uris);
            } else {
                domain.undeployOnClient(uris);
            }
            return new NamedTabularData(new String[] {"Commit Number"}, new Object[] {domain.commit()});
        } catch (EntityInvalidSyntaxException e) {
            throw new MicroAgentException("The domain did not take the deployment: " + e);
        } finally {
            domain.destroy();
        }
    }

    private File instancesFile() {
        return new File(SystemEnvironment.getDomainHome(), "agentinstances.properties");
    }

    private void load() {
        instanceStates.clear();
        try (InputStream in = new FileInputStream(instancesFile())) {
            instanceStates.load(in);
        } catch (IOException e) {
            // nothing deployed here yet
        }
    }

    private void save() throws MicroAgentException {
        try (OutputStream out = new FileOutputStream(instancesFile())) {
            instanceStates.store(out, "component instances deployed on this machine");
        } catch (IOException e) {
            throw new MicroAgentException("Cannot keep the deployed instances: " + e);
        }
    }

    /** The instances deployed here, when the given one is among them. */
    private Map<Object, Object> deployed(String instance) throws MicroAgentException {
        load();
        if (!instanceStates.containsKey(instance)) {
            throw new MicroAgentException("No component instance " + instance + " is deployed");
        }
        return instanceStates;
    }

    private String agent(String host) throws HawkConsoleException {
        if (!isAgentAlive(host)) {
            throw new HawkConsoleException("No agent answers on " + host);
        }
        return host.toLowerCase();
    }
}
