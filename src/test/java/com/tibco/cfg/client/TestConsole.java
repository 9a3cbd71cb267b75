/*
 * Builds a console session for tests without the login dialog, all by reflection on
 * ConfigurationManager's static fields. start installs a fresh manager and the given properties,
 * then creates the Context and names its user; open attaches an editor; stop releases the client.
 * Call start before open, and stop at the end so the instance lock is given back.
 */
package com.tibco.cfg.client;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Sets up the console's session the way ConfigurationManager.main and run() do, without opening
 * the login dialog, so that editors and the Context can be driven headless.
 */
public final class TestConsole {

    private TestConsole() {
    }

    /**
     * Installs a console with the given properties and a Context for the user "tester", logged in
     * on the instance named by repoFactory.defaultInstanceName.
     */
    public static void start(Properties properties) throws Exception {
        Constructor<ConfigurationManager> c = ConfigurationManager.class.getDeclaredConstructor();
        // setAccessible lets the test call a constructor that is not public.
        c.setAccessible(true);
        set("instance", c.newInstance());
        set("properties", properties);
        // Runs only after both static fields are set; the user name "tester" is applied to the
        // Context it creates.
        Context.createInstance(true, true);
        Context.getInstance().setName("tester");
    }

    /** Registers an editor with the console and initializes it, as connect() does. */
    public static ConfigurationServices open(ConfigurationEditor editor) {
        ConfigurationServices services = new ConfigurationServices(editor, true);
        services.initialize();
        return services;
    }

    /** Releases the session's client, so the instance lock is given back. */
    public static void stop() {
        // Does nothing when start never got as far as creating the Context.
        if (Context.getInstance() != null) {
            Context.getInstance().release();
        }
    }

    /**
     * The target is null because both fields written through this helper are static.
     */
    private static void set(String field, Object value) throws Exception {
        Field f = ConfigurationManager.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
