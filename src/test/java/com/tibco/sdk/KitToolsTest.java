/*
 * Exercises the kit's utility classes end to end: trace roles routed to file, stdout and bus
 * sinks, tracking ids, the stats tracker's timing and value records, plugins built by class name
 * from configuration, XML and properties files, date-time text with a zone offset, and lookups in
 * repository-backed properties. Tests that need a running application build one through
 * SdkTestSupport.TestApp and keep it in the app field, so the AfterEach hook can stop it whatever
 * the outcome. Other tests create their own registries, sinks or property objects and close them
 * themselves. CountingPlugin's static counter is shared by every instance, so the plugin test
 * resets it before starting.
 */
package com.tibco.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.sdk.AETypedData.DataTypes;
import com.tibco.sdk.AETypedData.DateTimeTz;
import com.tibco.sdk.events.MDataEvent;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.properties.RepoProperties;
import com.tibco.sdk.properties.RepoPropertiesRegistry;
import com.tibco.sdk.tools.DateTimeParser;
import com.tibco.sdk.tools.MFileSink;
import com.tibco.sdk.tools.MNameValuePair;
import com.tibco.sdk.tools.MRvSink;
import com.tibco.sdk.tools.MStdoutSink;
import com.tibco.sdk.tools.MTrace;
import com.tibco.sdk.tools.StatsSnapshot;
import com.tibco.sdk.tools.StatsTracker;
import com.tibco.testsupport.LocalRepos;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Trace sinks, tracking ids, performance statistics, plugins by class name, XML property files. */
class KitToolsTest {

    /**
     * A fresh directory per test for logs, property files, exported configurations and
     * repositories.
     */
    @TempDir
    Path dir;

    /**
     * Set only by tests that start an application; stop() reads it after each test.
     */
    SdkTestSupport.TestApp app;

    @AfterEach
    void stop() throws Exception {
        // Null when the test never started an application, so the guard skips those tests.
        if (app != null) app.stop();
    }

    /** A plugin as the configuration names it by class. */
    public static class CountingPlugin extends MPlugin {
        /**
         * Static because the test never constructs the plugin and cannot hold the instance;
         * volatile so the count written during start is seen by the test thread. The test sets it
         * to 0 before starting and expects exactly 1.
         */
        static volatile int initialized;

        /**
         * Public constructor taking the application, the plugin's name and its properties, passed
         * straight to MPlugin.
         */
        public CountingPlugin(MApp app, String name, MProperties props) {
            super(app, name, props);
        }

        @Override
        public void onInitialization() {
            // Counts each initialization; a second initialization of the same plugin would make
            // the test's check for exactly 1 fail.
            initialized++;
        }
    }

    @Test
    void traceRolesWriteToFileStdoutAndBusSinks() throws Exception {
        // A daemon on a free port, so the test's bus traffic does not meet another run's.
        String daemon = SdkTestSupport.daemon(SdkTestSupport.freePort());
        SdkTestSupport.Events onBus = new SdkTestSupport.Events();
        // The init callback opens a session named "rv" and subscribes to "trace.out"; MRvSink
        // below names that session and that subject, so the bus sink depends on this setup having
        // run during start.
        app = new SdkTestSupport.TestApp(SdkTestSupport.props("TraceTest"), MApp.THIN_APP, a -> {
            MRvSession s = new MRvSession(a, "rv", null, null, daemon);
            s.activate();
            MSubscriber sub = new MSubscriber(a, "traceSub", s, 1, "trace.out", 0);
            sub.addListener(onBus);
            sub.activate();
        });
        app.start(false);
        MComponentRegistry reg = app.getComponentRegistry();
        Path log = dir.resolve("adapter.log");
        MTrace trace = new MTrace("TraceTest");
        // System.out is swapped for a buffer before the sinks are mapped and written, and restored
        // in finally, so stdout output is captured and a failure does not leave System.out
        // redirected.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // All three sinks are mapped to the INFO role only; the DEBUG message has no mapping
            // and so must reach none of them.
            trace.addMapping(MTrace.INFO, new MFileSink(reg, "file", log.toString()));
            trace.addMapping(MTrace.INFO, new MStdoutSink(reg, "stdout"));
            trace.addMapping(MTrace.INFO, new MRvSink(reg, "bus", "rv", "trace.out"));
            trace.trace(MTrace.INFO, "started ok");
            trace.trace(MTrace.DEBUG, "not mapped");
        } finally {
            System.setOut(old);
        }
        // The file sink may buffer its output, so it is flushed first; the registry finds it by
        // the name "file" given when it was created.
        reg.getSink("file").flushSink();
        // The file line carries the trace's name followed by " : " as well as the message text.
        assertTrue(Files.readString(log).contains("TraceTest : "), Files.readString(log));
        assertTrue(Files.readString(log).contains("started ok"));
        assertTrue(out.toString().contains("started ok"), out.toString());
        assertTrue(!out.toString().contains("not mapped"));
        // Bus delivery is asynchronous; pump drives the application until the listener has an
        // event, and returns false if none arrives.
        assertTrue(SdkTestSupport.pump(app, () -> !onBus.events.isEmpty()));
        assertTrue(((MDataEvent) onBus.events.get(0)).getData().toString().contains("started ok"));
    }

    @Test
    void trackingInfoCarriesUniqueIdsAndApplicationInfo() {
        MTrackingInfo a = new MTrackingInfo();
        MTrackingInfo b = new MTrackingInfo();
        // Two new objects must get distinct tracking ids.
        assertNotEquals(a.getTrackingId(), b.getTrackingId());
        a.addApplicationInfo("one");
        // A null entry is skipped: the string below shows only "one" and "two", and the count
        // stays 2.
        a.addApplicationInfo(null);
        a.addApplicationInfo("two");
        // The id comes first, and every entry, the id included, is framed by '#'.
        assertEquals("#" + a.getTrackingId() + "#one#two#", a.toString());
        assertEquals(2, a.getApplicationInfoCount());
        // Index 0 is the tracking id itself, so application entries start at index 1: index 2 is
        // "two", and index 3, past the end, gives an empty string rather than an exception.
        assertEquals(a.getTrackingId(), a.getApplicationInfo(0));
        assertEquals("two", a.getApplicationInfo(2));
        assertEquals("", a.getApplicationInfo(3));
    }

    @Test
    void statsTrackerTimesCallsAndRecordsValues() throws Exception {
        // THIN_APP with no init callback, since only the component registry is needed.
        app = new SdkTestSupport.TestApp(SdkTestSupport.props("StatsTest"), MApp.THIN_APP, null);
        app.start(false);
        StatsTracker stats = new StatsTracker(app.getComponentRegistry());
        // While tracking is disabled, getId hands out INVALID_ID instead of registering the name.
        assertEquals(StatsTracker.INVALID_ID, stats.getId("server"));
        stats.setEnabled(true);
        int id = stats.getId("server");
        // Once enabled, a second lookup of the same name returns the same id.
        assertEquals(id, stats.getId("server"));
        double t = stats.markStart(id);
        Thread.sleep(20);
        // The first markEnd with the start time records a positive duration; a second markEnd with
        // the same start returns 0.0, so one start yields one timed sample.
        assertTrue(stats.markEnd(id, t) > 0);
        assertEquals(0.0, stats.markEnd(id, t));
        // Values are kept apart from durations: 100 and 300 give maxValue 300 and averageValue
        // (100 + 300) / 2 = 200.0.
        stats.recordValue(id, 100);
        stats.recordValue(id, 300);
        StatsSnapshot snap = stats.getSnapshot("server");
        // Only the first markEnd counted as a sample, so the count is 1.
        assertEquals(1, snap.sampleCount);
        // durations in seconds, as markStart and markEnd measure them
        assertTrue(snap.averageDuration >= 0.015 && snap.averageDuration < 5, "" + snap.averageDuration);
        // With a single sample, the average and maximum durations are the same value.
        assertEquals(snap.averageDuration, snap.maxDuration);
        assertEquals(2, snap.callCount);
        assertEquals(300, snap.maxValue);
        assertEquals(200.0, snap.averageValue);
        // resetStats clears the samples for this id; the name still resolves in getSnapshot
        // afterwards.
        stats.resetStats(id);
        assertEquals(0, stats.getSnapshot("server").sampleCount);
    }

    /** The example's configuration with a plugins section naming CountingPlugin. */
    @Test
    void pluginIsLoadedByClassNameAndInitialized() throws Exception {
        Path exp = dir.resolve("plugin.exp");
        // Copies the example configuration and splices a plugins section just before its reporting
        // section, naming the plugin "counter" and giving CountingPlugin's binary class name, so
        // the start loads it by class name.
        Files.writeString(exp, Files.readString(SdkTestSupport.EXAMPLE_EXP.toPath()).replace(
                "<assoc name=\"reporting\">", "<assoc name=\"plugins\"><assoc name=\"plugin\">"
                + "<string name=\"name\" value=\"counter\"/><string name=\"className\" value=\""
                + CountingPlugin.class.getName() + "\"/></assoc></assoc><assoc name=\"reporting\">"));
        // Imports the edited configuration into a local repository and returns its URL for
        // -system:repourl.
        String url = LocalRepos.imported(dir.resolve("repo"), "plugin", exp.toFile());
        // Reset because the counter is static and keeps its value from earlier tests in the same
        // JVM.
        CountingPlugin.initialized = 0;
        // DEFAULT_APP reads the repository configuration; the RvDaemon client variable supplies a
        // daemon on a free port.
        app = new SdkTestSupport.TestApp(SdkTestSupport.props("ExampleAdapter", "-system:repourl", url,
                "-system:clientVar", "RvDaemon=" + SdkTestSupport.daemon(SdkTestSupport.freePort())),
                MApp.DEFAULT_APP, null);
        app.start(false);
        assertTrue(app.getComponentByName("counter") instanceof CountingPlugin);
        assertEquals(1, CountingPlugin.initialized);
        MConfigurationUtilities u = new MConfigurationUtilities(app);
        // A second plugin under the existing name "counter" is refused with error code
        // AESDKJ-0436.
        MException dup = assertThrows(MException.class,
                () -> u.createPlugin("counter", CountingPlugin.class.getName(), null));
        assertEquals("AESDKJ-0436", dup.getErrorCode());
        // A class name that cannot be loaded throws, and no component named "other" is left
        // registered afterwards.
        assertThrows(MException.class, () -> u.createPlugin("other", "no.such.Plugin", null));
        assertEquals(null, app.getComponentByName("other"));
    }

    @Test
    void xmlPropertyFileIsReadByPath() throws Exception {
        // Selects the SAX parser class through a system property; it is never cleared, so it stays
        // set for later tests in the same JVM.
        System.setProperty("org.xml.sax.parser", "org.apache.xerces.parsers.SAXParser");
        Path xml = dir.resolve("props.xml");
        // Two session elements, of which only the first has a daemon attribute.
        Files.writeString(xml, "<config><session name=\"a\" daemon=\"tcp:1\"/><session name=\"b\"/></config>");
        FileProperties props = new FileProperties(xml.toString());
        // Paths name elements and then attributes: getCount counts the repeated session elements,
        // an unindexed step means the first element, and "|1" selects the second.
        assertEquals(2, props.getCount("/config/session"));
        assertEquals("a", props.get("/config/session/name"));
        assertEquals("b", props.get("/config/session|1/name"));
        assertEquals("tcp:1", props.getString("/config/session/daemon"));
        // A missing file is reported as MException when the object is constructed.
        assertThrows(MException.class, () -> new FileProperties(dir.resolve("missing.xml").toString()));
    }
    @Test
    void fileSinkWritesOnAfterItsFileIsRemovedBeforeTimeRollover() throws Exception {
        Path log = dir.resolve("roll.log");
        MFileSink sink = new MFileSink(new MComponentRegistry(), "roll", log.toString(), 0, 1, 2,
                "UTF-8", true);
        // Writes "first", deletes the file from under the sink, then writes twice more; the sink
        // must recreate the file, and both later lines must land in it without a rollover between
        // them.
        sink.write("first", true);
        Files.delete(log);
        // The interval counts from the file's whole second, so 2 s keeps "third" in the new file.
        Thread.sleep(2500);
        sink.write("second", true);
        sink.write("third", true);
        sink.closeSink();
        // Carriage returns are stripped so the check holds with either line separator.
        assertEquals("second\nthird\n", Files.readString(log).replace("\r", ""));
    }

    @Test
    void commandLineClientVariableOutranksPropertyFile() throws Exception {
        Path file = dir.resolve("adapter.properties");
        Files.writeString(file, "tibco.clientVar.RvDaemon=tcp:7500\n");
        // The file gives tcp:7500 and the command line tcp:7600; the command-line value wins even
        // though -system:propFile comes after it.
        MAppProperties props = SdkTestSupport.props("Vars", "-system:clientVar", "RvDaemon=tcp:7600",
                "-system:propFile", file.toString());
        assertEquals("tcp:7600", props.getClientVariable("RvDaemon"));
    }

    @Test
    void propertyFileWithBlankAppVersionIsRead() throws Exception {
        Path file = dir.resolve("adapter.properties");
        // An empty tibco.appversion value must not stop the rest of the file from being read.
        Files.writeString(file, "tibco.appversion=\ntibco.appinfo=from file\n");
        MAppProperties props = SdkTestSupport.props("Blank", "-system:propFile", file.toString());
        assertEquals("from file", props.getAppInfo());
    }

    @Test
    void dateTimeTzStringCarriesTheSummerOffset() {
        // Paris in summer uses +02:00, so the text must carry that offset rather than the winter
        // +01:00, and parsing the text back must give the same instant.
        DateTimeTz summer = new DateTimeTz(1183280400000L, TimeZone.getTimeZone("Europe/Paris"));
        String text = DateTimeParser.toDateTimeTzString(summer, DataTypes.dateTime_tz_type);
        assertEquals("2007-07-01T11:00:00+02:00", text);
        assertEquals(summer.getTime(), DateTimeParser.parseDateTimeTz(text).getTime());
    }

    @Test
    void nameValuePairsWithEqualNamesAreEqual() {
        // Built at run time, so the two names are equal but distinct String objects; equality must
        // compare contents, not references.
        String name = new StringBuilder("ho").append("st").toString();
        assertEquals(new MNameValuePair("host", "a"), new MNameValuePair(name, "a"));
    }

    @Test
    void sinkMappedOnTheSharedTraceGetsEachMessageOnce() throws Exception {
        Path log = dir.resolve("shared.log");
        MFileSink sink = new MFileSink(new MComponentRegistry(), "shared", log.toString());
        // s_sdkTrace is the shared static trace; the mapping is removed in finally, by role and
        // sink name, so it does not leak into other tests.
        MTrace.s_sdkTrace.addMapping("onceRole", sink);
        try {
            MTrace.s_sdkTrace.trace("onceRole", "only once");
        } finally {
            MTrace.s_sdkTrace.removeMapping("onceRole", "shared");
        }
        sink.flushSink();
        // One line in the file means the message was written once, even though the sink is mapped
        // on the shared trace.
        assertEquals(1, Files.readAllLines(log).size(), Files.readString(log));
    }

    @Test
    void callRateStaysPositivePastTwoMillionCalls() throws Exception {
        app = new SdkTestSupport.TestApp(SdkTestSupport.props("RateTest"), MApp.THIN_APP, null);
        app.start(false);
        StatsTracker stats = new StatsTracker(app.getComponentRegistry());
        stats.setEnabled(true);
        int id = stats.getId("busy");
        // 2,200,000 records take the call count past two million; the rate must still come out
        // positive after that many calls.
        for (int i = 0; i < 2200000; i++) {
            stats.recordValue(id, 1);
        }
        // A short pause, so some time passes between the last record and the snapshot.
        Thread.sleep(10);
        assertTrue(stats.getSnapshot("busy").ratePerSecond > 0);
    }

    @Test
    void dataPathWithBadIndexBelowADirectoryIsReportedNotCrashed() throws Exception {
        RepoPropertiesRegistry reg = new RepoPropertiesRegistry(SdkTestSupport.exampleRepository(dir));
        MProperties props = reg.newProperties("/tibco/private/adapter/example");
        // An index "x" that is not a number, on a step below a directory, must surface as
        // MException.
        assertThrows(MException.class, () -> props.get("ExampleAdapter/startup|x/banner"));
        reg.close();
    }
    @Test
    void childLookedUpInADirectoryHasTheSamePathAsListed() throws Exception {
        RepoPropertiesRegistry reg = new RepoPropertiesRegistry(SdkTestSupport.exampleRepository(dir));
        MPropertyElement example = (MPropertyElement) reg.newProperties("/tibco/private/adapter").get("example");
        MPropertyElement listed = (MPropertyElement) example.elements().nextElement();
        // The child found by name and index 0 must report the same path as the first child listed
        // by elements().
        assertEquals(listed.getPath(), ((MPropertyElement) example.get("ExampleAdapter", 0)).getPath());
        reg.close();
    }

    @Test
    void settablePropertiesAskedForUnlockedAndCreatedAreSo() throws Exception {
        // The repository URL carries userName=test; the properties are asked for as unlocked and
        // newly created, and must start empty.
        RepoPropertiesRegistry reg = new RepoPropertiesRegistry(SdkTestSupport.exampleRepository(dir) + ":userName=test");
        RepoProperties props = (RepoProperties) reg.createSettableProperties("/tibco/private/adapter/example/extra", false, true, true);
        assertFalse(props.isLocked());
        assertTrue(props.isEmpty());
        reg.close();
    }

    @Test
    void inboundRunWithAnUnregisteredPluginReportsIt() throws Exception {
        app = new SdkTestSupport.TestApp(SdkTestSupport.props("PluginTest"), MApp.THIN_APP, null);
        app.start(false);
        // A raw Vector holding a single name that no registered plugin has.
        Vector names = new Vector(List.of("noSuchPlugin"));
        MException e = assertThrows(MException.class, () -> MTransformationPlugin.runTransformations(
                app.getComponentRegistry(), "sub", names, new MTree("msg"), MTransformationPlugin.INBOUND));
        // The run must fail with this error code for the unregistered plugin.
        assertEquals("AESDKJ-0418", e.getErrorCode());
    }
}
