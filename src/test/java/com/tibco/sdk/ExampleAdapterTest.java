/*
 * Runs the example adapter's main through `Mains.run` and checks its exit code and printed lines
 * in two ways. In the first, it imports the example export into a repository file in a temporary
 * directory and passes the daemon as a client variable. In the second, it runs as a thin app, with
 * the daemon and round count given on the command line.
 */
package com.tibco.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.testsupport.Mains;

import example.adapter.ExampleAdapter;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The example adapter's two runs: configured from a repository instance, and as a thin app. */
class ExampleAdapterTest {

    @TempDir
    Path dir;

    @Test
    void runsItsLifecycleFromTheRepositoryConfiguration() throws Exception {
        // A path in the per-test temporary directory, so each run imports into its own repository.
        String url = dir.resolve("example.dat").toString();
        Mains.Result r = Mains.run(ExampleAdapter.class, "ExampleAdapter", "-system:repourl", url,
                "-import", SdkTestSupport.EXAMPLE_EXP.getPath(),
                "-system:clientVar", "RvDaemon=" + SdkTestSupport.daemon(SdkTestSupport.freePort()));
        assertEquals(0, r.exitCode(), r.out());
        assertTrue(r.out().contains("Application : ExampleAdapter"), r.out());
        assertTrue(r.out().contains("ExampleAdapter initialized (repository)"), r.out());
        // The repository run handles three messages, as the termination line checks.
        assertTrue(r.out().contains("received: message 3"), r.out());
        assertTrue(r.out().contains("rpc reply: echo: request 3"), r.out());
        assertTrue(r.out().contains("ExampleAdapter terminating after 3 messages"), r.out());
    }

    @Test
    void runsAsThinAppWithoutRepository() throws Exception {
        // -rounds 2 limits the thin run to two messages, so message 2 is the last one expected.
        Mains.Result r = Mains.run(ExampleAdapter.class, "ExampleAdapter", "-thin",
                "-daemon", SdkTestSupport.daemon(SdkTestSupport.freePort()), "-rounds", "2");
        assertEquals(0, r.exitCode(), r.out());
        assertTrue(r.out().contains("received: message 2"), r.out());
        assertTrue(r.out().contains("ExampleAdapter stopped"), r.out());
    }
}
