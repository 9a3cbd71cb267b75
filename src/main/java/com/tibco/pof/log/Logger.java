/*
 * Holds the process-wide default MTrace logger and builds file loggers from an optional properties
 * file. getLogger creates the default once, using double-checked locking on Logger.class. It first
 * tries getMTrace and falls back to a stdout logger for the error, info and warn roles on any
 * exception. setLogger installs a logger and traces JVM and environment details when infoRole is
 * active. getMTrace finds the properties file and log directory, applies overrides and maps every
 * enabled role onto every sink.
 */
package com.tibco.pof.log;

import com.tibco.pof.util.Strings;
import com.tibco.pof.util.SystemEnvironment;
import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.tools.MFileSink;
import com.tibco.sdk.tools.MSink;
import com.tibco.sdk.tools.MStdoutSink;
import com.tibco.sdk.tools.MTrace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Logger {
  /** log properties key for the name of the shared log file */
  public static final String LOG_FILE = "LogFile";

  /** log properties key for the enabled role names (default errorRole,infoRole,warnRole) */
  public static final String LOG_ENABLED_ROLES = "LogEnabledRoles";

  /** log properties key for the number of generations (default 5) */
  public static final String LOG_GENERATIONS = "LogGenerations";

  /** log properties key for the size of a log generation in KB (default 20000) */
  public static final String LOG_GENERATION_SIZE = "LogGenerationSize";

  /** log properties key to indicate that debug logging is enabled (default false) */
  public static final String LOG_DEBUG = "LogDebug";

  /** log properties key to indicate that screen logging is enabled (default false) */
  public static final String LOG_SCREEN = "LogScreen";

  /**
   * This one registry is shared by every sink created in this class.
   */
  static MComponentRegistry mComponentRegistry = new MComponentRegistry();

  /**
   * The field is volatile so the unlocked first null check in getLogger sees a fully assigned
   * logger.
   */
  static transient volatile MTrace mDefault = null;
  /**
   * Set to true before the first getMTrace attempt and never cleared here. A re-entrant getLogger
   * on the same thread passes the reentrant lock and takes the stdout branch; the outer call's
   * final null check then keeps that logger.
   */
  public static transient volatile boolean mInsideAllocate = false;
  /**
   * Stays null until getMTrace runs.
   */
  static transient volatile String mFileName = null;

  public static MTrace getLogger() {
    if(mDefault == null) {
      synchronized (Logger.class) {
      if(mDefault == null) {
      MTrace mlogger = null;
      try {
        if(!mInsideAllocate) {
                    mInsideAllocate = true;
                    // The file name comes from the LOG_FILE_NAME system property, or
                    // Administrator.log when that property is absent.
                    mlogger = getMTrace(System.getProperty("LOG_FILE_NAME","Administrator.log"));
                } else {
                      mlogger = new MTrace();
                      MStdoutSink sink = new MStdoutSink(mComponentRegistry, "stdout");
                      mlogger.addMapping("errorRole", sink);
                      mlogger.addMapping("infoRole", sink);
                      mlogger.addMapping("warnRole", sink);
                      mlogger.enable("errorRole");
                      mlogger.enable("infoRole");
                      mlogger.enable("warnRole");
                      setLogger(mlogger);
                }
      } catch (Exception e) {
        // Any exception from getMTrace lands here, including a bad name, an unreadable properties
        // file or a failing sink.
        mlogger = new MTrace();
        MStdoutSink sink = new MStdoutSink(mComponentRegistry, "stdout");
        mlogger.addMapping("errorRole", sink);
        mlogger.addMapping("infoRole", sink);
        mlogger.addMapping("warnRole", sink);
        mlogger.enable("errorRole");
        mlogger.enable("infoRole");
        mlogger.enable("warnRole");
        e.printStackTrace();
      }
      // Skips installing when a re-entrant call has already set the default.
      if(mDefault == null) {
        setLogger(mlogger);
      }
      }
      }
    }
    return mDefault;
  }

  /**
   * log must be non-null, because isRoleActive is called on it.
   */
  public static void setLogger (MTrace log) {
    mDefault = log;
    // log startup properties
    if (mDefault.isRoleActive("infoRole")) {
      mDefault.trace("POF-12056", null, new Object[] {});
      mDefault.trace("POF-12057", null, new Object[] {
        System.getProperty("java.vendor"),
        System.getProperty("java.version"),
        System.getProperty("user.name"),
        System.getProperty("os.name"),
        System.getProperty("os.arch"),
        System.getProperty("os.version") });
      mDefault.trace("POF-12058", null, new Object[] { System.getProperty("java.class.path") });
      // This line appears only if debugRole is also active.
      mDefault.debug("debugRole", "Initialization", "user.dir=" + System.getProperty("user.dir"), null);
    }
  }

  private Logger() {}

  public static MTrace getMTrace(String log_file_name) throws FileNotFoundException, IOException, MException {
        // getLogger catches this IllegalArgumentException like any other failure and uses its
        // stdout fallback.
        if (log_file_name == null || log_file_name.length() == 0)
          throw new IllegalArgumentException("Missing log file name.");
    // The LOG_PROPERTIES_FILE_NAME system property takes priority. Otherwise, when a domain name
    // is set, AdministrationDomain.properties under the domain home is used. An error from
    // SystemEnvironment is swallowed, leaving no file.
    String log_properties_file = System.getProperty("LOG_PROPERTIES_FILE_NAME");
    String logDir = null;
    if (log_properties_file == null) {
        try {
            if(null != com.tibco.pof.util.SystemEnvironment.getDomainName()) {
                log_properties_file = com.tibco.pof.util.SystemEnvironment.getDomainHome() + "/AdministrationDomain.properties";
            }
        } catch (Exception e) {
            //ignore
        }
    }
    Properties properties = new Properties();
    if (log_properties_file != null) {
      File f = new File(log_properties_file);
      // If the file is missing, the properties stay empty and every default applies. A read
      // failure throws IOException out of this method.
      if (f.exists()) {
        FileInputStream fis = new FileInputStream(f);
        properties.load(fis);
        fis.close();
      }
        }
            // The log directory is domain home plus /logs when a domain exists. It is the TRA home
            // otherwise, or if the lookup throws.
            try {
                if(null != com.tibco.pof.util.SystemEnvironment.getDomainName()) {
                    logDir = com.tibco.pof.util.SystemEnvironment.getDomainHome() + "/logs";
                } else {
                    logDir = SystemEnvironment.getTRAHome();
                }
            } catch (Exception e) {
                //ignore
                logDir = SystemEnvironment.getTRAHome();
            }
        // A LogFile property replaces this whole path and is used as given, not joined with
        // logDir.
        String file = logDir+"/"+log_file_name;
        File ld = new File(logDir);
        if(!ld.exists()) {
            // The directory is created even when LogFile points somewhere else.
            ld.mkdirs();
        }
        // The default is 20,480,000 bytes. LogGenerationSize is given in KB and multiplied by
        // 1024, so 20000 gives the same 20,480,000. Because the product is an int, values must
        // stay at or below 2,097,151 KB.
        int    max_file_size    = 20*1024*1000;
        int    max_file_count   = 5;
        boolean append_flag      = true;


    List role_names = new ArrayList(11);
    role_names.add("errorRole");
    role_names.add("infoRole");
    role_names.add("warnRole");
    List sinks = new ArrayList(11);

    if (properties.containsKey(Logger.LOG_FILE)) {
      file = properties.getProperty(Logger.LOG_FILE);
    }
    // LogEnabledRoles replaces the three default roles entirely.
    if (properties.containsKey(Logger.LOG_ENABLED_ROLES)) {
      role_names.clear();
      role_names.addAll(Strings.getList((properties.getProperty(Logger.LOG_ENABLED_ROLES))));
    }
    if (properties.containsKey(Logger.LOG_DEBUG)) {
      try {
        // Boolean(String) is true only for "true", ignoring case; debugRole is added at most once.
        Boolean debug = new Boolean(properties.getProperty(Logger.LOG_DEBUG));
        if (debug.booleanValue()) {
          if (role_names.indexOf("debugRole")==-1) {
            role_names.add("debugRole");
          }
        }
      } catch (Exception x) {
        x.printStackTrace();
      }
    }
    // The key's presence alone adds stdout output, whatever its value, even "false".
    if (properties.containsKey(Logger.LOG_SCREEN)) {
      sinks.add(new MStdoutSink (mComponentRegistry, "stdout"));
    }
    if (properties.containsKey(Logger.LOG_GENERATIONS)) {
      try {
        // A value that is not a number prints a stack trace and keeps 5 generations. Only a valid
        // value is copied to the system property.
        max_file_count = new Integer(properties.getProperty(Logger.LOG_GENERATIONS)).intValue();
        System.setProperty("TIBCO_APP_LOG_FILE_MAX_COUNT",Integer.toString(max_file_count));
      } catch (Exception x) {
        x.printStackTrace();
      }
    }
    if (properties.containsKey(Logger.LOG_GENERATION_SIZE)) {
      try {
        max_file_size = new Integer(properties.getProperty(Logger.LOG_GENERATION_SIZE)).intValue();
        max_file_size = max_file_size * 1024; // convert KB to bytes
        System.setProperty("TIBCO_APP_LOG_FILE_MAX_SIZE",Integer.toString(max_file_size));
      } catch (Exception x) {
        x.printStackTrace();
      }
    }
    MTrace logger = new MTrace();

    // add thread name to log entries
    logger.printThreadName();

    // Recorded before MFileSink is built, so it holds the path even if that constructor throws.
    mFileName = file;
    MFileSink mfs = new MFileSink (mComponentRegistry, "file", mFileName, max_file_size, max_file_count, append_flag);
    sinks.add (mfs);

    // Every role is mapped to every sink. For example, four roles with LogScreen set give eight
    // mappings.
    MSink sink;

    // iterate over sinks, adding mapping for each enabled role
    for (int i=0;i<sinks.size();i++) {
      sink = (MSink)sinks.get(i);
      for (int j=0;j<role_names.size();j++) {
        logger.addMapping((String)role_names.get(j),sink);
      }
    }

    // iterate over roles
    for (int j=0;j<role_names.size();j++)  {
      logger.enable((String)(role_names.get(j)));
    }

    return logger;
  }

  public static String getFileName() {
    return mFileName;
  }

    public static String getExceptionStackTrace(Throwable ex)
    {
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      // printStackTrace ends with println, so the auto-flushing PrintWriter pushes the text into
      // the buffer before toString.
      ex.printStackTrace(new PrintWriter(bs, true));
      String message = bs.toString();
      try {
          // If that class cannot be loaded, the exception is ignored and the plain trace is
          // returned. The class name is prefixed only when ex is of that type.
          if(Class.forName("com.tibco.infra.repository").isAssignableFrom(ex.getClass())) {
              message = ex.getClass().getName() + ": " + message;
          }
      } catch (Exception e) {
          //ignore
      }
      return message;
    }
}
