/*
 * Holds one eagerly created instance shared by the whole process. The Hashtable behind it
 * synchronizes each put, get and remove, so components can register and look up applications from
 * different threads.
 */
package com.tibco.sdk.amx;

import com.tibco.sdk.MApp;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Process-wide table of the adapter applications that run as components of a service container,
 * keyed by "serviceUnit_component". The container finds the target application here.
 */
public class AmxRegistry {
    private static final AmxRegistry instance = new AmxRegistry();

    private final Hashtable apps = new Hashtable();

    private AmxRegistry() {
    }

    public static AmxRegistry getInstance() {
        return instance;
    }

    /**
     * A later registration under the same name replaces the earlier one.
     */
    public void registerApp(String suName_compName, MApp app) {
        // Hashtable rejects a null name or application with a NullPointerException.
        apps.put(suName_compName, app);
    }

    public MApp unregisterApp(String suName_compName) {
        // Returns the application that was removed, or null if none was registered under the name.
        return (MApp) apps.remove(suName_compName);
    }

    public MApp getApp(String suName_compName) {
        return (MApp) apps.get(suName_compName);
    }

    public Enumeration getAppNames() {
        return apps.keys();
    }
}
