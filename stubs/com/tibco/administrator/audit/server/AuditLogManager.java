/*
 * Stand-in (stubs/) for the maker's audit log manager, which the repository server starts by name
 * with the settings LogFile, LogEnabled, LogGenerationSize and LogGenerations. It keeps those
 * settings for DefaultAuditLogClient and rolls the file over (file.1 ... file.N-1) at the size.
 */
package com.tibco.administrator.audit.server;

import java.io.File;
import java.util.Properties;

public class AuditLogManager {

    private static File sLogFile;
    private static long sGenerationSize;
    private static int sGenerations;

    public static synchronized void init(Properties props) {
        String file = props.getProperty("LogFile");
        boolean enabled = "true".equalsIgnoreCase(props.getProperty("LogEnabled", "true"));
        sLogFile = (enabled && file != null) ? new File(file) : null;
        sGenerationSize = parse(props.getProperty("LogGenerationSize"), 0);
        sGenerations = (int) parse(props.getProperty("LogGenerations"), 1);
        if (sLogFile != null && sLogFile.getParentFile() != null) sLogFile.getParentFile().mkdirs();
    }

    public static synchronized boolean isInitialized() {
        return sLogFile != null;
    }

    public static synchronized File getLogFile() {
        return sLogFile;
    }

    /** When the file has reached the generation size, shifts it to file.1 (older ones up by one). */
    public static synchronized void rollOver(File file) {
        if (sGenerationSize <= 0 || file.length() < sGenerationSize) return;
        if (sGenerations <= 1) {
            file.delete();
            return;
        }
        new File(file.getPath() + "." + (sGenerations - 1)).delete();
        for (int i = sGenerations - 2; i >= 1; i--) {
            new File(file.getPath() + "." + i).renameTo(new File(file.getPath() + "." + (i + 1)));
        }
        file.renameTo(new File(file.getPath() + ".1"));
    }

    private static long parse(String s, long dflt) {
        try {
            return s == null ? dflt : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
