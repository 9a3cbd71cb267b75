package com.tibco.pof.util;

import COM.TIBCO.hawk.jshma.plugin.HawkConsoleBase;

import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

/**
 * Resolves installation and domain directories from system properties, environment variables and
 * the DomainHomes.properties file. Every path it returns uses '/' separators and has no trailing
 * '/'. It also keeps the process-wide domain name, domain home, VM name and cached Hawk console.
 */
public class SystemEnvironment {

	public static final String HAWK_CONSOLE_PROPERTY_SERVICE = "service";

	public static final String HAWK_CONSOLE_PROPERTY_NETWORK = "network";

	public static final String HAWK_CONSOLE_PROPERTY_DAEMON = "daemon";

	public static final String HAWK_CONSOLE_PROPERTY_EMSTRANSPORT = "emsTransport";

	public static final String HAWK_AMI_PROPERTY_SERVICE = "amiService";

	public static final String HAWK_AMI_PROPERTY_NETWORK = "amiNetwork";

	public static final String HAWK_AMI_PROPERTY_DAEMON = "amiDaemon";

	public static final String HAWK_CONSOLE_PROPERTY_SECURITY = "security";

	public static final String HAWK_CONSOLE_PROPERTY_DOMAIN_HOME = "domainHome";

	public static final String HAWK_CONSOLE_PROPERTY_AGENT_NAME = "agentName";

	public static final String HAWK_CONSOLE_PROPERTY_AGENT_HEARTBEAT_INTERVAL = "agentHeartbeatInterval";

	public static final String HAWK_CONSOLE_PROPERTY_CLUSTER_NAME = "cluster";

	private static final String sourceName = "SystemEnvironment";

	private static final String adminDomainHomeVariable = "TIBCO_ADMIN_DOMAIN_HOME";

	private static final String traDomainHomeVariable = "TIBCO_TRA_DOMAIN_HOME";

	private static final String domainHomesFileName = "DomainHomes.properties";

	private static final String[] tibcoHomeVariables = { "TIBCO_HOME",
			"tibco.home", "tibcodir", "tibco_home", "TIBCO.HOME", "TIBCODIR" };

	private static final String[] traVersionVariables = { "TIBCO_TRA_VERSION",
			"tibco_tra_version" };

	private static final String[] traDomainHomeVariables = {
			traDomainHomeVariable, "TIBCO_DOMAIN_HOME" };

	private static final String[] domainNameVariables = { "TIBCO_DOMAIN_NAME",
			"domainName" };

	private static final String[] adminHomeVariables = { "TIBCO_ADMIN_HOME",
			"tibco_admin_home" };

	private static HawkConsoleBase hawkConsole = null;

	private static String domainHome = null;

	private static boolean permitLoadingCodeFromPOF = true;

	private static String domainName = null;

	private static String virtualMachineName = null;

	/**
	 * Returns the TRA home directory as specified on the system property
	 * TIBCO_TRA_HOME or the environment variable TRA_HOME, falling back to the
	 * TRA installation directory below TIBCO_HOME. Always returns the
	 * directory without the final '/' character.
	 * 
	 * @return The TRA home directory
	 * @exception RuntimeException
	 *                if the TRA home directory cannot be determined
	 */
	public static String getTRAHome() {

		// The system property wins over the environment variable. An empty property is not
		// replaced by TRA_HOME, because only null falls through here. It is caught by the empty
		// check below and falls back to TIBCO_HOME.
		String traHome = System.getProperty("TIBCO_TRA_HOME");
		if (null == traHome) {
			traHome = System.getenv("TRA_HOME");
		}
		if (traHome == null || traHome.length() == 0) {
			// Builds TIBCO_HOME/<traDir>/<traVersion>. getTIBCOHome may itself call getTRAHome, so
			// this fallback only ends without recursion when a TIBCO home variable is set.
			traHome = getAbsolutePath(getPOFInstallationDirectory());
		}

		if (traHome == null || traHome.length() == 0) {
			throw new RuntimeException("TIBCO_TRA_HOME must be specified.");
		}
		// Paths are normalised to '/' and lose the trailing slash, so callers can always append
		// "/" + name. For example, "C:\\tibco\\tra\\5.3\\" becomes "C:/tibco/tra/5.3".
		traHome = traHome.replace('\\', '/');
		if (traHome.endsWith("/")) {
			traHome = traHome.substring(0, traHome.length() - 1);
		}

		return traHome;
	}

	/**
	 * Returns the TIBCO_ADMIN_DOMAIN_HOME/&lt;domainName&gt; directory. The
	 * TIBCO_ADMIN_DOMAIN_HOME directory is taken from the system variable
	 * TIBCO_ADMIN_DOMAIN_HOME or looked up in the DomainHomes.properties file.
	 * 
	 * @return The admin domain directory
	 * @exception RuntimeException
	 *                if the admin domain home cannot be resolved
	 */
	public static String getAdminDomainHome(String domainName) {
		// Only a non-empty system property is used directly. An empty one stays non-null, so the
		// properties-file lookup is skipped and the null domain-home branch below throws.
		String domainHome = System.getProperty("TIBCO_ADMIN_DOMAIN_HOME");
		if (null != domainHome && 0 < domainHome.length()) {
			domainHome = domainHome.replace('\\', '/');
			if (domainHome.endsWith("/")) {
				domainHome = domainHome.substring(0, domainHome.length() - 1);
			}
			// Only on the system-property path is a null argument replaced by the current domain
			// name. When the file is used instead, a null name looks up the key
			// "null.TIBCO_ADMIN_DOMAIN_HOME".
			if (null == domainName) {
				domainName = getDomainName();
			}
		}
		if (domainHome == null) {
			domainHome = lookupAdminDomainHome(domainName);
		}
		if (null != domainHome && null != domainName) {
			return domainHome + "/" + domainName;
		}
		// Failing here means no new-style domain home was found. The old per-domain .tra under the
		// admin home tells an unmigrated domain apart from a missing one.
		String configFile = "";
		configFile = getAdminHome() + "/bin/tibcoadmin_" + domainName
				+ ".tra";
		File f = new File(configFile);
		if (f.exists()) {
			RuntimeException ex = new RuntimeException(
					"Domain "
							+ domainName
							+ " must be upgraded to 5.3 configuration structure. Please run DU to upgrade domain");

			throw ex;

		} else {
			RuntimeException ex = new RuntimeException(
					"The TIBCO_ADMIN_DOMAIN_HOME of domain " + domainName
							+ "  does not exist.");

			Logger.getLogger().debug("errorRole", sourceName,
					Logger.getExceptionStackTrace(ex), null);
			throw ex;
		}
	}

	/**
	 * Returns the TIBCO_ADMIN_HOME.
	 * 
	 * @return The TIBCO_ADMIN_HOME directory
	 * @exception RuntimeException
	 *                if the system variable TIBCO_ADMIN_HOME is missing
	 */
	public static String getAdminHome() {

		String errorMessage = new String();
		// The first non-empty property in adminHomeVariables wins. Only system properties are
		// read, not environment variables.
		for (int i = 0; i < adminHomeVariables.length; i++) {
			String adminHome = System.getProperty(adminHomeVariables[i]);
			if (adminHome != null && adminHome.length() > 0) {
				adminHome = adminHome.replace('\\', '/');
				if (adminHome.endsWith("/")) {
					adminHome = adminHome.substring(0, adminHome.length() - 1);
				}

				return adminHome;
			} else {
				errorMessage += adminHomeVariables[i] + " ";
			}
		}

		throw new RuntimeException("One of The system variable " + errorMessage
				+ "must be define");
	}

	/**
	 * Returns the administrationDomain configuration file.
	 * 
	 * @return The configFile
	 * @exception RuntimeException
	 *                if the configuration file does not exist
	 */
	public static String getAdminConfigFile() {
		String domainName = getDomainName();
		String configFile = null;
		// An explicit config file property bypasses the domain-home lookup, but it must still
		// exist on disk.
		if (null != System.getProperty("TIBCO_ADMIN_DOMAIN_CONFIG_FILE")) {
			configFile = System
					.getProperty("TIBCO_ADMIN_DOMAIN_CONFIG_FILE");
		} else {
			configFile = getAdminDomainHome(domainName) + "/bin/tibcoadmin_"
					+ domainName + ".tra";
		}
		if (!new File(configFile).exists()) {
			String adminHome = getAdminHome();
			configFile = "";
			// With no domain name, the legacy check uses the generic tibcoadmin.tra.
			if (null == domainName) {
				configFile = adminHome + "/bin/tibcoadmin.tra";
			} else {
				configFile = adminHome + "/bin/tibcoadmin_" + domainName
						+ ".tra";
			}
			File f = new File(configFile);
			if (f.exists()) {
				RuntimeException ex = new RuntimeException(
						"Please use DU to upgrade domain " + domainName);
				throw ex;
			}
			throw new RuntimeException("configFile does not exist");
		}
		return configFile;
	}

	public static void setDomainName(String theName) {
		domainName = theName;
	}

	public static void setVirtualMachineName(String vmName) {
		virtualMachineName = vmName;
	}

	/**
	 * A name set through setDomainName overrides the system properties, which are re-read on every
	 * call while it is null.
	 */
	public static String getDomainName() {
		if (domainName == null) {
			for (int i = 0; i < domainNameVariables.length; i++) {
				String dn = System.getProperty(domainNameVariables[i]);
				if (dn != null && dn.length() > 0) {
					return dn;
				}
			}
			return null;
		}
		return domainName;
	}

	public static boolean getPermitLoadingCodeFromPOF() {
		return permitLoadingCodeFromPOF;
	}

	public static void setPermitLoadingCodeFromPOF(
			boolean permitLoadingCodeFromPOF) {

		SystemEnvironment.permitLoadingCodeFromPOF = permitLoadingCodeFromPOF;
	}

	/**
	 * Returns the domain home previously set with
	 * {@link #setDomainHome(String) setDomainHome}, or else the domain home
	 * resolved for the current domain name.
	 * 
	 * @return The domain home directory, or TIBCO_TRA_HOME if no domain home
	 *         can be resolved
	 * @exception RuntimeException
	 *                if the domain directory does not exist and cannot be
	 *                created
	 */
	public static String getDomainHome() {
		// A domain home set explicitly takes precedence even over a later setDomainName.
		if (domainHome != null) {
			return domainHome;
		}
		return getDomainHome(getDomainName());
	}

	/**
	 * Returns TIBCO_TRA_DOMAIN_HOME/<domainName> directory. Always returns the
	 * directory without the final '/' character. If the resulted
	 * TIBCO_TRA_DOMAIN_HOME/<domainName> directory does not exist, it is
	 * created.
	 * 
	 * @param domainName
	 *            The domain name
	 * 
	 * @return The resolved domain directory
	 * @exception RuntimeException
	 *                if the TIBCO_TRA_HOME is null or the domain directory
	 *                cannot be created
	 */
	public static String getDomainHome(String domainName) {
		String traDomainHome = resolveDomainHome(domainName, virtualMachineName);
		// A null domainName, or no resolvable TRA domain home, falls back to the TRA home rather
		// than failing. mkdir creates only the last level, so the parent must exist.
		if (traDomainHome != null && domainName != null) {
			String domainHome = traDomainHome + "/" + domainName;
			File dhf = new File(domainHome);
			if (dhf.exists()) {
				return domainHome;
			}
			if (dhf.mkdir()) {
				return domainHome;
			}
			RuntimeException ex = new RuntimeException(
					"The directory " + domainHome + " does not exist");

			Logger.getLogger().debug("errorRole", sourceName,
					Logger.getExceptionStackTrace(ex), null);
			throw ex;
		}
		// Neither a domain name nor a domain home was resolvable, so the TRA home is returned.
		return getTRAHome();
	}

	/**
	 * Returns TIBCO_TRA_DOMAIN_HOME/<domainName> directory for the given
	 * virtual machine. Always returns the directory without the final '/'
	 * character. If the resulted TIBCO_TRA_DOMAIN_HOME/<domainName> directory
	 * does not exist, it is created.
	 * 
	 * @param domainName
	 *            The domain name
	 * @param vmName
	 *            The virtual machine name
	 * 
	 * @return The resolved domain directory
	 * @exception RuntimeException
	 *                if the TIBCO_TRA_HOME is null or the domain directory
	 *                cannot be created
	 */
	public static String getDomainHome(String domainName, String vmName) {
		// Same as getDomainHome(String), but uses the given VM name instead of the stored one.
		String traDomainHome = resolveDomainHome(domainName, vmName);
		if (traDomainHome != null && domainName != null) {
			String domainHome = traDomainHome + "/" + domainName;
			File dhf = new File(domainHome);
			if (dhf.exists()) {
				return domainHome;
			}
			if (dhf.mkdir()) {
				return domainHome;
			}
			RuntimeException ex = new RuntimeException(
					"The directory " + domainHome + " does not exist");

			Logger.getLogger().debug("errorRole", sourceName,
					Logger.getExceptionStackTrace(ex), null);
			throw ex;
		}
		return getTRAHome();
	}

	public static void setDomainHome(String theDomainHome) {
		if (null != theDomainHome) {
			theDomainHome = theDomainHome.replace('\\', '/');
			if (theDomainHome.endsWith("/")) {
				theDomainHome = theDomainHome.substring(0,
						theDomainHome.length() - 1);
			}
		}
		domainHome = theDomainHome;
	}

	/**
	 * A property is used only if its directory exists; otherwise the next variable is tried before
	 * falling back to the file.
	 */
	private static String resolveDomainHome(String domainName, String vmName) {
		for (int i = 0; i < traDomainHomeVariables.length; i++) {
			String traDomainHome = System.getProperty(traDomainHomeVariables[i]);
			if (traDomainHome != null && traDomainHome.length() > 0) {
				traDomainHome = traDomainHome.replace('\\', '/');
				if (traDomainHome.endsWith("/")) {
					traDomainHome = traDomainHome.substring(0,
							traDomainHome.length() - 1);
				}
				if (new File(traDomainHome).exists()) {
					return traDomainHome;
				}
			}
		}
		return lookupDomainHomeInFile(domainName, vmName);
	}

	/**
	 * Keys take the form <domain>.<vm>.TIBCO_TRA_DOMAIN_HOME or <domain>.TIBCO_TRA_DOMAIN_HOME.
	 * Any failure to open or read the file is reported as the file not existing.
	 */
	private static String lookupDomainHomeInFile(String domainName, String vmName) {
		FileInputStream is = null;
		try {
			is = new FileInputStream(getTRAHome() + "/../domain/"
					+ domainHomesFileName);
			Properties props = new Properties();
			props.load(is);
			String traDomainHome = null;
			if (vmName == null) {
				traDomainHome = props.getProperty(domainName + "."
						+ traDomainHomeVariable);
				if (traDomainHome == null) {
					// With no VM name and no VM-less entry, the first VM-specific entry for the
					// domain is used. Properties key order is unspecified, so with several VMs the
					// choice is arbitrary. The domain name is used as a regex, so metacharacters
					// in it change the match.
					Enumeration en = props.keys();
					while (en.hasMoreElements()) {
						String key = (String) en.nextElement();
						if (key.matches(domainName + "\\..+\\."
								+ traDomainHomeVariable)) {
							traDomainHome = props.getProperty(key);
							break;
						}
					}
				}
			} else {
				traDomainHome = props.getProperty(domainName + "." + vmName
						+ "." + traDomainHomeVariable);
			}
			return traDomainHome;
		} catch (IOException ex) {
			RuntimeException ex1 = new RuntimeException("The file "
					+ domainHomesFileName + " does not exist");

			Logger.getLogger().debug("errorRole", sourceName,
					Logger.getExceptionStackTrace(ex), null);
			throw ex1;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ex) {
			}
		}
	}

	private static String lookupAdminDomainHome(String domainName) {
		FileInputStream is = null;
		try {
			is = new FileInputStream(getTRAHome() + "/../domain/"
					+ domainHomesFileName);
			Properties props = new Properties();
			props.load(is);
			String adminDomainHome = props.getProperty(domainName + "."
					+ adminDomainHomeVariable);

			return adminDomainHome;
		} catch (IOException ex) {
			RuntimeException ex1 = new RuntimeException("The file "
					+ domainHomesFileName + " does not exist");

			Logger.getLogger().debug("errorRole", sourceName,
					Logger.getExceptionStackTrace(ex), null);
			throw ex1;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Returns the TIBCO_HOME directory as specified on one of the TIBCO home
	 * system or environment variables, falling back to the directory two levels
	 * above TIBCO_TRA_HOME. Always returns the directory without the final '/'
	 * character, even if it is specified in the variable.
	 * 
	 * @return The TIBCO_HOME directory
	 * @exception RuntimeException
	 *                if the directory cannot be determined or does not exist
	 */
	public static String getTIBCOHome() {
		// Each variable is checked as a system property first, then as an environment variable. A
		// set but nonexistent directory throws at once instead of trying the next variable.
		String errorMessage = new String();
		for (int i = 0; i < tibcoHomeVariables.length; i++) {
			String tibcoHome = System.getProperty(tibcoHomeVariables[i]);
			if (null == tibcoHome) {
				tibcoHome = System.getenv(tibcoHomeVariables[i]);
			}
			if (tibcoHome != null && tibcoHome.length() > 0) {
				tibcoHome = tibcoHome.replace('\\', '/');
				if (tibcoHome.endsWith("/")) {
					tibcoHome = tibcoHome.substring(0, tibcoHome.length() - 1);
				}
				if (new File(tibcoHome).exists()) {
					return tibcoHome;
				}
				RuntimeException ex = new RuntimeException("The directory "
						+ tibcoHome + "(value of the system variable "
						+ tibcoHomeVariables[i] + ") does not exist");

				Logger.getLogger().debug("errorRole", sourceName,
						Logger.getExceptionStackTrace(ex), null);
				throw ex;
			} else {
				errorMessage += tibcoHomeVariables[i] + " ";
			}
		}

		try {
			String traHome = getTRAHome();

			// Strips the last two path components. For example, "/opt/tibco/tra/5.3" becomes
			// "/opt/tibco". Any failure, including recursion through getTRAHome, is reported as
			// missing variables.
			return traHome
					.substring(0, traHome.lastIndexOf('/', traHome
							.lastIndexOf('/') - 1));
		} catch (Exception ex) {
			RuntimeException ex1 = new RuntimeException(
					"One of the follownig system variable must be define :"
							+ errorMessage);

			Logger.getLogger().debug("errorRole", sourceName,
					Logger.getExceptionStackTrace(ex1), null);
			throw ex1;
		}
	}

	private static String getPOFInstallationDirectory() {
		String errorMessage = new String();
		for (int i = 0; i < traVersionVariables.length; i++) {
			String traVersion = System.getProperty(traVersionVariables[i]);
			if (traVersion != null && traVersion.length() > 0) {
				traVersion = traVersion.replace('\\', '/');
				if (traVersion.endsWith("/")) {
					traVersion = traVersion.substring(0,
							traVersion.length() - 1);
				}
				String traDir = System.getProperty("TIBCO_TRA_DIR_NAME");
				if (traDir == null || traDir.length() <= 0) {
					traDir = "tra";
				} else {
					traDir = traDir.replace('\\', '/');
					if (traDir.endsWith("/")) {
						traDir = traDir.substring(0, traDir.length() - 1);
					}
				}
				// Returns a path relative to TIBCO_HOME. For example, version "5.3" with no
				// TIBCO_TRA_DIR_NAME gives "tra/5.3".
				return traDir + "/" + traVersion;
			} else {
				errorMessage += traVersionVariables[i] + " ";
			}
		}
		RuntimeException ex = new RuntimeException(
				"One of The system variable " + errorMessage
						+ "must be define");

		Logger.getLogger().debug("errorRole", sourceName,
				Logger.getExceptionStackTrace(ex), null);
		throw ex;

	}

	private static String getAbsolutePath(String relativePath) {
		String tibcoHome = getTIBCOHome();
		// This condition is true for any string, because no string ends with both '/' and '\\'. So
		// a separator is always appended.
		if (!tibcoHome.endsWith("/") || !tibcoHome.endsWith("\\")) {
			tibcoHome = tibcoHome + '/';
		}
		return tibcoHome + relativePath;
	}

	public static HashMap getDomainHawkConsoleInitParameters()
			throws FileNotFoundException, IOException {

		// Check if domainHome is discoverable.
		String domainHome = null;
		try {
			domainHome = SystemEnvironment.getDomainHome();
		} catch (Throwable ex) {
			try {
				// If not, use tra Home to retrieve one
				String traHome = getTRAHome();
				String tibcoHome = traHome.substring(0, traHome
						.lastIndexOf('/'));
				domainHome = tibcoHome + "/domain/"
						+ AdministrationDomain.instance().getName();
			} catch (Throwable ex1) {
			}
		}
		HashMap initParameters = new HashMap(10);
		if (domainHome != null) {
			initParameters = HawkConsoleBase.getConsoleInitParameters(domainHome
					+ "/" + "hawkagent.cfg");
		}
		// domainHome is always put, even when it is null and no hawkagent.cfg was read.
		initParameters.put(
				SystemEnvironment.HAWK_CONSOLE_PROPERTY_DOMAIN_HOME, domainHome);

		return initParameters;
	}

	// Prefers the monitor's Hawk console when that class is available.
	public static final synchronized HawkConsoleBase getDomainHawkConsoleBase() {
		// The console is created once and cached. A failed creation leaves it null, so the next
		// call tries again.
		if (hawkConsole == null) {
			try {
				try {
					Class theClass = Class
							.forName("com.tibco.uac.monitor.MonitorHome");
					Method instance = theClass.getDeclaredMethod("instance");
					Object monitorHome = instance.invoke(null);

					Method getHawkConsole = theClass.getDeclaredMethod(
							"getHawkConsole");
					hawkConsole = (HawkConsoleBase) getHawkConsole.invoke(
							monitorHome);

				} catch (ClassNotFoundException e) {
				}
				// Also reached when MonitorHome exists but returns null.
				if (hawkConsole == null) {
					HashMap initParameters = SystemEnvironment
							.getDomainHawkConsoleInitParameters();
					hawkConsole = new HawkConsoleBase(initParameters,
							SystemEnvironment.getDomainName(),
							(String) initParameters.get(SystemEnvironment.HAWK_CONSOLE_PROPERTY_SECURITY),

							false);
				}
			} catch (Exception e) {

				throw new EntityStoreException(
						"HawkConsoleBase", e );
			}
		}

		return hawkConsole;
	}

	/**
	 * The next getDomainHawkConsoleBase call rebuilds the console.
	 */
	public static synchronized void resetDomainHawkConsoleBase() {
		hawkConsole = null;
	}

}
