/*
 * Checks how ConfigurationManager.loadProperties merges its layers into one static Properties set,
 * read back by reflection on the private static field "properties". Each test points user.home at
 * a fresh temporary directory, so the cache file tibcfg.txt is looked up there, and the hooks
 * snapshot and restore the system properties and System.in because loadProperties reads both. The
 * tests vary the three boolean arguments and assert which values survive, so each call is paired
 * with the assertions that show what it loaded.
 */
package com.tibco.cfg.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The property layers of the console: system properties, cfg.localFile, cfg.propsFile (nested),
 * standard input and the cache file in the home directory.
 */
class PropertyLayersTest {

    @TempDir
    Path dir;

    private Properties savedSystem;
    private InputStream savedIn;

    @BeforeEach
    void save() {
        // Properties.clone gives a separate table, so restore() can put back exactly the earlier
        // set, and keys a test adds or removes (cfg.localFile, cfg.noCache, user.home) do not
        // reach the next test.
        savedSystem = (Properties) System.getProperties().clone();
        savedIn = System.in;
        // Sends the home directory to the temp dir, so the tibcfg.txt cache the second test writes
        // is the one found, and a real user's cache is never read.
        System.setProperty("user.home", dir.toString());
    }

    @AfterEach
    void restore() {
        System.setProperties(savedSystem);
        System.setIn(savedIn);
    }

    /**
     * f.get(null) works only because the field is static; the tests need the merged result itself,
     * which has no public getter here.
     */
    static Properties properties() throws Exception {
        Field f = ConfigurationManager.class.getDeclaredField("properties");
        f.setAccessible(true);
        return (Properties) f.get(null);
    }

    @Test
    void localFileForcesLoginAndPropsFilesNestWithOuterWinning() throws Exception {
        // An empty .dat file is enough: the test expects its base name "work" and its parent
        // directory to become the default instance name and the local instance directory.
        Path dat = Files.createFile(dir.resolve("work.dat"));
        Path inner = dir.resolve("inner.properties");
        Files.writeString(inner, "a=inner\nb=inner\n");
        Path outer = dir.resolve("outer.properties");
        // Backslashes become forward slashes because a properties file treats backslash as an
        // escape, which would mangle a Windows path to inner.properties.
        Files.writeString(outer, "cfg.propsFile=" + inner.toString().replace("\\", "/") + "\na=outer\n");
        System.setProperty("cfg.localFile", dat.toString());
        System.setProperty("cfg.propsFile", outer.toString());
        System.setProperty("b", "system");

        // Expected: the local file forces login with local-file instance keys; "a" is "outer"
        // although inner also sets it, so the outer file wins over the file it nests; "b" is
        // "inner", so a file value beats the system property "b".
        ConfigurationManager.loadProperties(true, false, false);
        Properties p = properties();
        assertEquals("true", p.getProperty("cfg.forcedLogin"));
        assertEquals("local", p.getProperty("repoFactory.instanceFilter"));
        assertEquals("localFile", p.getProperty("repoFactory.defaultInstanceType"));
        assertEquals("work", p.getProperty("repoFactory.defaultInstanceName"));
        assertEquals(dir.toString(), p.getProperty("repoFactory.localInstanceDir"));
        assertEquals("outer", p.getProperty("a"));
        assertEquals("inner", p.getProperty("b"));
        // get checks only the table's own entries, not defaults, so cfg.propsFile must really be
        // gone from the merged set.
        assertNull(p.get("cfg.propsFile"));
    }

    @Test
    void cacheFileFollowsAForcedLoginWithoutItsInstanceKeys() throws Exception {
        // The cache carries one instance key and one user key; only the user key is expected to
        // survive a forced login.
        Files.writeString(dir.resolve("tibcfg.txt"),
            "repoFactory.defaultInstanceName=cached\ncfg.userName=cachedUser\n");
        Path dat = Files.createFile(dir.resolve("forced.dat"));
        System.setProperty("cfg.localFile", dat.toString());
        // The first call sets up the forced login from cfg.localFile; the second, with the third
        // flag true, layers the cache, and the forced name "forced" must beat the cached "cached"
        // while cfg.userName still comes from the cache.
        ConfigurationManager.loadProperties(true, false, false);
        ConfigurationManager.loadProperties(false, false, true);
        Properties p = properties();
        assertEquals("forced", p.getProperty("repoFactory.defaultInstanceName"));
        assertEquals("cachedUser", p.getProperty("cfg.userName"));

        // With cfg.localFile gone and cfg.noCache set, a load with the third flag true must skip
        // the cache, so cfg.userName is absent.
        System.getProperties().remove("cfg.localFile");
        System.setProperty("cfg.noCache", "true");
        ConfigurationManager.loadProperties(true, false, true);
        assertNull(properties().getProperty("cfg.userName"));
    }

    @Test
    void standardInputTakesOnlyPropertiesObjects() throws Exception {
        Properties in = new Properties();
        in.setProperty("cfg.editors", "x.Editor");
        // With the second flag true, loadProperties reads a Java-serialized object from System.in;
        // a Properties object is merged, as the first assertion shows.
        System.setIn(new ByteArrayInputStream(serialize(in)));
        ConfigurationManager.loadProperties(true, true, false);
        assertEquals("x.Editor", properties().getProperty("cfg.editors"));

        ArrayList<String> other = new ArrayList<>();
        other.add("cfg.editors");
        // A serialized ArrayList is not taken as properties, and the value from the previous load
        // is also gone, so a load does not keep the last one's entries.
        System.setIn(new ByteArrayInputStream(serialize(other)));
        ConfigurationManager.loadProperties(true, true, false);
        assertNull(properties().getProperty("cfg.editors"));
    }

    /**
     * Closing the ObjectOutputStream through try-with-resources flushes its buffer before
     * toByteArray; reading the bytes inside the block could return a truncated stream.
     */
    static byte[] serialize(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        return bytes.toByteArray();
    }
}
