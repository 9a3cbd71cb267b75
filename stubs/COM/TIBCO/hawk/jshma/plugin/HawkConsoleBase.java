// Stand-in for the monitoring console library (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.jshma.plugin;

import COM.TIBCO.hawk.jshma.util.NamedArray;
import COM.TIBCO.hawk.jshma.util.NamedTabularData;
import COM.TIBCO.hawk.talon.MicroAgentException;
import com.tibco.tra.tsm.TSMVersion;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Console to the machines' monitoring agents. The agents are outside programs; here one plain agent
 * answers in this process for this machine (its host names, "localhost" and the configured agent
 * name). It keeps the state of the component instances it was told to start and stop and the
 * monitoring rulebases it was sent; deploy and undeploy answer with the commit number they were
 * given. Other hosts have no agent.
 */
public class HawkConsoleBase {
    private static final String RUNTIME_AGENT = "TIBCORuntimeAgent";
    private static final Set<String> METHODS = new HashSet<>(Arrays.asList("getReleaseVersion", "deploy",
            "asyncDeploy", "undeploy", "asyncUndeploy", "startComponentInstanceFromUAC", "stopComponentInstance",
            "getComponentInstanceStatus", "activateMachineMonitoring", "deactivateMachineMonitoring"));

    private final Set<String> hosts = new HashSet<>();
    private final Map<String, String> instanceStates = new HashMap<>();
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
        case "undeploy":
        case "asyncUndeploy":
            return new NamedTabularData(new String[] {"Commit Number"}, new Object[] {args.get(0, "commitNum")});
        case "startComponentInstanceFromUAC":
            instanceStates.put(instance, "RUNNING");
            return new NamedTabularData();
        case "stopComponentInstance":
            instanceStates.put(instance, "STOPPED");
            return new NamedTabularData();
        case "getComponentInstanceStatus":
            return new NamedTabularData(new String[] {"State"},
                    new Object[] {instanceStates.getOrDefault(instance, "STOPPED")});
        case "activateMachineMonitoring":
            rulebases.put(agent, args.get(0, "rulebases"));
            return new NamedTabularData();
        default:
            rulebases.remove(agent);
            return new NamedTabularData();
        }
    }

    private String agent(String host) throws HawkConsoleException {
        if (!isAgentAlive(host)) {
            throw new HawkConsoleException("No agent answers on " + host);
        }
        return host.toLowerCase();
    }
}
