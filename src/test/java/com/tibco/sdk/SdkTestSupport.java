/*
 * Provides the shared fixtures for the kit tests: a TestApp whose initialization step is a lambda
 * supplied by the test, an event collector, free local ports turned into daemon strings,
 * application properties built from command-line style arguments, and a repository instance
 * imported from the example configuration. Tests build props, pass them to TestApp, start it, and
 * then use pump to dispatch its events or await to poll a plain condition; both give up after ten
 * seconds.
 */
package com.tibco.sdk;

import com.tibco.sdk.events.MEvent;
import com.tibco.sdk.events.MEventListener;
import com.tibco.testsupport.LocalRepos;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Shared pieces of the adapter kit tests: a small adapter, free ports, a local repository. */
final class SdkTestSupport {

    /**
     * Only static helpers; never instantiated.
     */
    private SdkTestSupport() { }

    /** The example's repository import file. */
    static final File EXAMPLE_EXP = new File("examples/example.exp");

    /**
     * The test's initialization step, run with the app under construction so it can create
     * sessions and subscribers on it.
     */
    interface Init {
        void run(TestApp app) throws MException;
    }

    /** An adapter whose initialization is given by the test. */
    static class TestApp extends MApp {
        final Init init;
        /**
         * Set by onTermination; volatile so a read from another thread sees the write.
         */
        volatile boolean terminated;

        TestApp(MAppProperties props, int type, Init init) {
            super(props, type);
            this.init = init;
        }

        @Override
        protected void onInitialization() throws MException {
            // A null init means the app starts with nothing of its own to initialize.
            if (init != null) init.run(this);
        }

        @Override
        protected void onTermination() {
            terminated = true;
        }
    }

    /** Collects the events it receives. */
    static class Events implements MEventListener {
        /**
         * A copy-on-write list, so a test can read or iterate the events while the listener is
         * still adding to them.
         */
        final List<MEvent> events = new CopyOnWriteArrayList<>();

        public void onEvent(MEvent e) {
            events.add(e);
        }
    }

    /**
     * Binding to port 0 lets the OS choose a free port. The socket is closed on return, so the
     * port is free but not reserved, and another process could take it before the test uses it.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket()) {
            s.bind(new InetSocketAddress("127.0.0.1", 0));
            return s.getLocalPort();
        }
    }

    static String daemon(int port) {
        return "tcp:127.0.0.1:" + port;
    }

    static MAppProperties props(String name, String... args) throws MException {
        // Fixes the version "1.0", the description and "example" for every test, so only the name
        // and the extra arguments vary.
        return new MAppProperties(name, "1.0", "test adapter", "example", args);
    }

    /** Dispatches the app's events until the condition holds or ten seconds pass. */
    static boolean pump(MApp app, BooleanSupplier done) throws MException {
        // Each nextEvent call waits at most 100 ms, so the deadline is checked often.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            app.nextEvent(100);
        }
        // The condition is checked once more at the end, so an event dispatched on the last pass
        // still counts as success.
        return done.getAsBoolean();
    }

    /**
     * Like pump, but it sleeps 50 ms between checks instead of dispatching events, for conditions
     * met on other threads.
     */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /** A local instance in dir holding the example's configuration; returns its URL. */
    static String exampleRepository(Path dir) throws Exception {
        return LocalRepos.imported(dir, "example", EXAMPLE_EXP);
    }
}
