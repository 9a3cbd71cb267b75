package com.tibco.objectrepo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IOUtilitiesTest {

    @TempDir
    Path dir;

    /** A directory with files in it, registered for deletion on exit, is gone after the JVM exits. */
    @Test
    void nonEmptyDirectoryIsDeletedOnExit() throws Exception {
        Path root = Files.createDirectories(dir.resolve("root/sub"));
        Files.writeString(root.resolve("f"), "x");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            IOUtilitiesTest.class.getName(), dir.resolve("root").toString()).inheritIO().start();
        assertEquals(0, p.waitFor());
        assertFalse(Files.exists(dir.resolve("root")));
    }

    /** Replacing or removing a value in a SoftHashMap hands back the value it held. */
    @Test
    void softHashMapReturnsThePreviousValue() {
        SoftHashMap map = new SoftHashMap();
        String one = "one";
        map.put("k", one);
        assertEquals(one, map.put("k", "two"));
        assertEquals("two", map.remove("k"));
    }

    public static void main(String[] args) {
        IOUtilities.recursiveDeleteDirectoryOnExit(new File(args[0]));
    }
}
