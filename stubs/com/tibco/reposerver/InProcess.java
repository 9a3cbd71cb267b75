// Stand-in for the repository server program (not the original); see README "Stand-ins".
package com.tibco.reposerver;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.repo.CachedRepoServer;
import com.tibco.repo.MemoryClientBridge;
import com.tibco.repo.MemoryClientBridgeFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;

/**
 * The in-process side: sets repo.MemoryClientBridgeFactory's process proxy to a
 * MemoryClientBridge over the hosted engines, so that in-process URLs (memcr, MemoryRemoteClient)
 * reach them directly inside this program.
 */
final class InProcess implements InvocationHandler {
    private final Host host;
    private final String instance;

    private InProcess(Host host, String instance) {
        this.host = host;
        this.instance = instance;
    }

    static void install(Host host) throws Exception {
        Wire.setStatic(MemoryClientBridgeFactory.class, "processProxy", bridge(host, null));
    }

    private static MemoryClientBridge bridge(Host host, String instance) {
        return (MemoryClientBridge) Proxy.newProxyInstance(MemoryClientBridge.class.getClassLoader(),
                new Class<?>[] {MemoryClientBridge.class}, new InProcess(host, instance));
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
        switch (m.getName()) {
            case "getInstance":
                if (host.instance((String) a[0]) == null) {
                    throw new OperationFailedException("instance " + a[0] + " not found");
                }
                return bridge(host, (String) a[0]);
            case "contains":
                return host.instance((String) a[0]) != null;
            case "isRunningInsideServer":
            case "isMasterUp":
                return true;
            case "getDefaultServerTransport":
                return host.transport;
            case "getAuthStatement":
                return host.security().authenticate((String) a[0], (String) a[1]);
            case "isAdminDomainInstance":
            case "isAuthDomainInstance":
            case "isGlobalStateReadOnly":
            case "isReadOnly":
            case "isSlaveServer":
                return false;
            case "getThisServerName":
                return host.serverName;
            case "getRvProperties": {
                Properties p = new Properties();
                for (String k : host.cfg.stringPropertyNames()) {
                    if (k.startsWith("rv.")) {
                        p.setProperty(k, host.cfg.getProperty(k));
                    }
                }
                return p;
            }
            case "getInstanceInfo":
                return host.instance(a != null && a.length == 1 ? (String) a[0] : instance);
            case "deleteInstance":
                host.delete((String) a[0]);
                return null;
            case "getOrCreateServerInstance": {
                InstanceInfo ii = host.instance((String) a[0]);
                if (ii == null) {
                    ii = new InstanceInfo();
                    ii.setProperty("instanceName", (String) a[0]);
                    host.create(ii);
                    ii = host.instance((String) a[0]);
                }
                return ii;
            }
            case "dropData":
                return null;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == a[0];
            case "toString":
                return "in-process bridge " + host.serverName + (instance == null ? "" : "/" + instance);
            default:
                break;
        }
        if (instance == null) {
            throw new OperationFailedException("no instance selected for " + m.getName());
        }
        CachedRepoServer s = host.open(instance);
        Method target = s.getClass().getMethod(m.getName(), m.getParameterTypes());
        try {
            return target.invoke(s, a);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
