/*
 * Keeps one static bridge and hands out per-instance bridges from it, returning null while none is
 * assigned.
 */
package com.tibco.repo;

/**
 * Holds the process-wide MemoryClientBridge.
 */
public class MemoryClientBridgeFactory {

    static MemoryClientBridge processProxy = null;

    public static MemoryClientBridge getProcessProxy() {
        return processProxy;
    }

    public static MemoryClientBridge getServerProxy(String instanceName) throws Exception {
        if (processProxy != null) {
            return processProxy.getInstance(instanceName);
        }
        return null;
    }
}
