/*
 * Drives the example adapter's standard micro agent through the `Agent` client on a private
 * daemon. The first test starts the adapter as a child JVM and waits until it prints its
 * initialized line. It then runs the agent tool once to read the status and once to stop the
 * adapter, and checks that the process exits with code 0. The second test starts the adapter
 * in-process as a default app from the example repository. It discovers the agent's inbox and
 * invokes methods directly, checking reply values, named arguments and error replies.
 */
package com.tibco.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.TIBCO.hawk.agent.Agent;

import com.tibco.testsupport.Mains;
import com.tibco.tibrv.TibrvMsg;

import example.adapter.ExampleAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The monitoring agent's stand-in on the bus with an adapter: it discovers the adapter's standard
 * micro agent, invokes its methods on the private inbox and stops the adapter through it.
 */
class HawkMicroAgentTest {

    @TempDir
    Path dir;

    @Test
    void agentReadsTheStatusOfTheRunningExampleAndStopsIt() throws Exception {
        String daemon = SdkTestSupport.daemon(SdkTestSupport.freePort());
        // Uses the test's own java executable and class path so the child finds the adapter
        // classes; stderr is merged into stdout, and 100 rounds keep it running until it is
        // stopped through the agent.
        Process example = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java", "-cp", System.getProperty("java.class.path"),
                ExampleAdapter.class.getName(), "ExampleAdapter", "-system:repourl",
                dir.resolve("example.dat").toString(), "-import", SdkTestSupport.EXAMPLE_EXP.getPath(),
                "-system:clientVar", "RvDaemon=" + daemon, "-rounds", "100").redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(example.getInputStream()));
        StringBuilder out = new StringBuilder();
        // The loop stops on the initialized line or on end of stream (null); the first pass
        // appends the empty starting string as a blank line.
        for (String l = ""; l != null && !l.startsWith("ExampleAdapter initialized"); l = lines.readLine()) {
            out.append(l).append('\n');
        }
        try {
            // Runs the Agent main against the same daemon; its output must name the discovered
            // micro agent and the adapter.
            Mains.Result status = Mains.tool(null, Agent.class, "-daemon", daemon, "getStatus");
            assertEquals(0, status.exitCode(), status.out() + out);
            assertTrue(status.out().contains("micro agent COM.EXAMPLE.ADAPTER (AMI 1.1)"), status.out());
            assertTrue(status.out().contains("Adapter Name = ExampleAdapter"), status.out());

            Mains.Result stop = Mains.tool(null, Agent.class, "-daemon", daemon, "stopApplicationInstance");
            assertTrue(stop.out().contains("stopApplicationInstance on COM.EXAMPLE.ADAPTER: micro agent stopped"),
                    stop.out());
            // Collects the rest of the child's output up to end of stream, so it is complete for
            // the assertions and failure messages below.
            lines.lines().forEach(l -> out.append(l).append('\n'));
            assertTrue(example.waitFor(30, TimeUnit.SECONDS), out.toString());
            assertEquals(0, example.exitValue(), out.toString());
            assertTrue(out.toString().contains("ExampleAdapter stopped\n"), out.toString());
        } finally {
            // Kills the child if an assertion failed before it exited.
            example.destroyForcibly();
        }
    }

    @Test
    void microAgentAnswersItsMethodsWithTheirArgumentsAndErrors() throws Exception {
        String daemon = SdkTestSupport.daemon(SdkTestSupport.freePort());
        String url = SdkTestSupport.exampleRepository(dir);
        // A default app loaded from the example repository, unlike the thin apps elsewhere,
        // started in-process on the private daemon.
        SdkTestSupport.TestApp app = new SdkTestSupport.TestApp(SdkTestSupport.props("ExampleAdapter",
                "-system:repourl", url, "-system:clientVar", "RvDaemon=" + daemon), MApp.DEFAULT_APP, null);
        app.start(true);
        Agent agent = new Agent(null, daemon);
        try {
            // Exactly one micro agent is expected on this daemon; its INBOX field addresses every
            // later invocation.
            List<TibrvMsg> found = agent.discover(1);
            assertEquals(1, found.size());
            String inbox = (String) found.get(0).get("INBOX");

            // Each reply carries a boolean ERROR field, with FALSE on success.
            TibrvMsg version = agent.invoke(inbox, "getVersion", null, 10);
            assertEquals(Boolean.FALSE, version.get("ERROR"), version.toString());
            assertTrue(version.toString().contains("ExampleAdapter"), version.toString());
            TibrvMsg components = agent.invoke(inbox, "getComponents", null, 10);
            assertTrue(components.toString().contains("examplePublisher"), components.toString());

            // arguments go by parameter name, typed as the method describes them
            TibrvMsg args = agent.arguments(inbox, "activateTraceRole",
                    List.of("Sink Name=exampleStdout", "Role Name=debugRole"), 10);
            // arguments builds the argument message from the name=value strings; the same role on
            // an unknown sink must return an error that names the sink.
            assertEquals(Boolean.FALSE, agent.invoke(inbox, "activateTraceRole", args, 10).get("ERROR"));
            assertTrue(agent.invoke(inbox, "getTraceSinks", null, 10).toString().contains("debugRole"));
            args = agent.arguments(inbox, "activateTraceRole",
                    List.of("Sink Name=noSuchSink", "Role Name=debugRole"), 10);
            TibrvMsg badSink = agent.invoke(inbox, "activateTraceRole", args, 10);
            assertEquals(Boolean.TRUE, badSink.get("ERROR"), badSink.toString());
            assertTrue(String.valueOf(badSink.get("ERROR_MSG")).contains("noSuchSink"), badSink.toString());

            // An unknown method still gets a reply, with ERROR true and a fixed message naming the
            // method.
            TibrvMsg missing = agent.invoke(inbox, "noSuchMethod", null, 10);
            assertEquals(Boolean.TRUE, missing.get("ERROR"));
            assertEquals("Method noSuchMethod not found", missing.get("ERROR_MSG"));
        } finally {
            // The agent client is destroyed before the app stops.
            agent.destroy();
            app.stop();
        }
    }
}
