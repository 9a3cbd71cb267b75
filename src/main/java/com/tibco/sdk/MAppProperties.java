package com.tibco.sdk;

import com.tibco.sdk.tools.CommandLineOptions;
import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
   This class provides access to MApp properties.
 * 
   <a name="properties">
   Here is a description of MApp properties:
   <br/><table cellpadding="2" cellspacing="0" border="1" bgcolor="#FFFFFF">
   <tr bgcolor="#CCCCFF" class="TableHeadingColor">
   <td><font size="+1"><b>Property</b></font></td>
   <td><font size="+1"><b>Description</b></font></td>
   <td><font size="+1"><b>Values</b></font></td>
   </tr>
   <tr>
   <td>tibco.clientvar.&lt;key&gt;</td>
   <td>Arbitrary client variable</td>
   <td>String</td>
   </tr>
   <tr>
   <td>tibco.configurl</td>
   <td>Repository config url</td>
   <td>String</td>
   </tr>
   <tr>
   <td>tibco.repourl</td>
   <td>Repository url</td>
   <td>String</td>
   </tr>
   <tr>
   <td>tibco.instanceid</td>
   <td>Repository application instance id</td>
   <td>String</td>
   </tr>
   <tr>
   <td>tibco.username</td>
   <td>User name</td>
   <td>String</td>
   </tr>
   <tr>
   <td>tibco.password</td>
   <td>Password</td>
   <td>String</td>
   </tr>
   <tr>
   <td>tibco.propfile</td>
   <td>Property file name</td>
   <td>String</td>
   </tr>
   <tr>
   <td>tibco.plugin</td>
   <td>Plugin list</td>
   <td>String</td>
   </tr>
   <tr>
   <td>tibco.messageFormat</td>
   <td>Used to specify which
   message format to use.
   </td>
   <td>aervmsg, xmlrvmsg,xmljmsmsg,xmlnmrmsg</td>
  </tr>
   <tr>
   <td>tibco.xsdGeneration</td>
   <td>Used to specify whether 
   schemas should be generated.
   </td>
   <td>on | off</td>
  </tr>
   <tr>
   <td>tibco.jmsReconnectCount</td>
   <td>JMS reconnect count
   </td>
   <td>String</td>
  </tr>
   <tr>
   <td>tibco.jmsReconnectDelay</td>
   <td>JMS reconnect delay
   </td>
   <td>String</td>
  </tr>
   <tr>
   <td>-system:*</td>
   <td>specify corresponding command line arguments.
   </td>
   <td></td>
  </tr>
   </table>
   <p>
   In a property file, a value starting with '#' is obfuscated, and a value
   starting with "#!" is encrypted.
 */


public class MAppProperties {
    /**
     * Keys of the properties table. The constructor, the command line and a property file all
     * store their values under these names.
     */
    public static final String USERNAME        = "tibco.username";
    public static final String PASSWORD        = "tibco.password";
    public static final String PROPFILE        = "tibco.propfile";
    public static final String CONFIGURL       = "tibco.configurl";
    public static final String REPOURL         = "tibco.repourl";
    public static final String INSTANCEID      = "tibco.instanceid";
    public static final String APPVERSION      = "tibco.appversion";
    public static final String APPINFO         = "tibco.appinfo";
    public static final String APPNAME         = "tibco.appname";
    // MessageFormat Keys for APPProperties
    public static final String MESSAGE_FORMAT_KEY = "tibco.messageFormat";
    public static final String AERV_MESSAGE_FORMAT = "aervmsg";
    public static final String XMLRV_MESSAGE_FORMAT = "xmlrvmsg";
    public static final String XMLJMS_MESSAGE_FORMAT = "xmljmsmsg";
    public static final String XMLNMR_MESSAGE_FORMAT = "xmlnmrmsg";
    // Schema Generation Key for APPProperties
    public static final String XSDGENERATION = "tibco.xsdGeneration";
    public static final String JMS_RECONNECT_COUNT_KEY = "tibco.jmsReconnectCount";
    public static final String JMS_RECONNECT_DELAY_KEY = "tibco.jmsReconnectDelay";
    /**
     * These have the same text as the _KEY constants above, so both pairs read and write one
     * entry.
     */
    public static final String JMS_RECONNECT_COUNT_PROPERTY = "tibco.jmsReconnectCount";
    public static final String JMS_RECONNECT_DELAY_PROPERTY = "tibco.jmsReconnectDelay";
    public static final String JMS_REPLY_TIMEOUT_PREFIX = "tibco.jmsReplyTimeout.";
    public static final String SDK_REPLY_NON_PERSISTENT_KEY = "tibco.sdkReply.endpoint.nonPersistent";

    public static final String XSDGENERATIONON = "on";
    public static final String XSDGENERATIONOFF = "off";
    
    private static final String SECURITY_VENDOR_KEY="tibco.securityVendor";
    public static final String HAWK_MICROAGENT_NAME_KEY = "tibco.hawk.microagent.name";
    public static final String PLUGIN_KEY      = "tibco.plugin";
    public static final String JMS_CLIENT_ID_PREFIX = "tibco.jmsclientid.";
    public static final String SERVICE_UNIT_NAME_KEY = "serviceUnitName";
    public static final String COMPONENT_NAME_KEY = "componentname";

    static final String CLIENT_VAR_PREFIX = "tibco.clientvar.";
    
    static final String PERF_MON_KEY = "tibco.perfMon";

    /**
     * Property-file keys that start with this are skipped.
     */
    static final String COMMENT_PREFIX = "#";

    /**
     * The length of CLIENT_VAR_PREFIX: "tibco." is 6 characters and "clientvar." is 10, giving 16.
     */
    static final int    CLIENT_VAR_PREFIX_LENGTH = 16;

    static final String SYSTEM_CONFIGURL_ARG = "-system:configurl";
    static final String SYSTEM_INSTANCEID_ARG = "-system:instanceid";
    static final String SYSTEM_REPOURL_ARG = "-system:repourl";
    static final String VERSION_ARG = "-version";
    static final String SYSTEM_VERSION_ARG = "-system:version";
    static final String SYSTEM_CLIENT_VAR_ARG = "-system:clientVar";
    static final String SYSTEM_PROPFILE_ARG="-system:propfile";
    static final String SYSTEM_USERNAME_ARG = "-system:username";
    static final String SYSTEM_PASSWORD_ARG = "-system:password";
    static final String SYSTEM_PLUGIN_ARG   = "-system:plugin";
    // MessageFormat Args for APPProperties
    static final String SYSTEM_MESSAGE_FORMAT_ARG="-system:messageFormat";
    // Schema Generation Arg for APPProperties
    static final String SYSTEM_XSD_GENERATION_ARG="-system:xsdGeneration";
    static final String SYSTEM_JMS_RECONNECT_COUNT_ARG="-system:jmsReconnectCount";
    static final String SYSTEM_JMS_RECONNECT_DELAY_ARG="-system:jmsReconnectDelay";

    private static String PLATFORM = "j2se";
    /** Separator character used within "-system:clientVar" values: the character between the variable name and value. */
    static final char KEY_VALUE_SEPARATOR = '=';

    static final String SYSTEM_CLIENT_VAR_FILE_ARG = "-system:clientVarFile";
    
    static final String SYSTEM_PERF_MON_ARG    = "-system:perfMon";

    String adapterPath = "/tibco/private/adapter";

    /**
     * Client variable name to value, kept apart from properties.
     */
    Hashtable clientVariables = new Hashtable();

    Hashtable properties = new Hashtable();

    String[] cmdlineArgs;
    CommandLineOptions cmdlineParser;
    private String rvEmbeddedTicket = "YOUR_RV_EMBEDDED_TICKET";

    boolean perfMonitoring = false;
    boolean enabled = true;
    
    /**
     * Same as the full constructor with no repository URL.
     */
    public MAppProperties(String appName, String appVersion, String appInfo,
	    		  String configURL, String[] args)
    throws MException {
	this(appName, appVersion, appInfo, configURL, null, args);
    }
    
    public MAppProperties(String appNameIn, String appVersionIn,
			  String appInfoIn, 
			  String configURLIn, String repoURLIn, 
			  String[] cmdlineArgsIn)
    throws MException {
	
	// The array is stored as passed, not copied.
	cmdlineArgs = cmdlineArgsIn;
	// Name and version are stored before parsing, so tibco.appname and tibco.appversion in a
	// property file overwrite them.
	if (appNameIn != null) {
	    properties.put(APPNAME, appNameIn);
	}
	if (appVersionIn != null) {
	    properties.put(APPVERSION, appVersionIn);
	}
	
	// Parsing may read a property file and, on -version, ends the process before this constructor
	// returns.
	parseCmdlineArgs();

	// These three arguments are fallbacks, used only when neither the command line nor the
	// property file supplied a value.
	if (appInfoIn != null && properties.get(APPINFO) == null) {
	    properties.put(APPINFO, appInfoIn);
	}
	if (configURLIn != null && properties.get(CONFIGURL) == null) {
	    properties.put(CONFIGURL, configURLIn);
	}
	if (repoURLIn != null && properties.get(REPOURL) == null) {
	    properties.put(REPOURL, repoURLIn);
	}
	// A second parser over the same array serves getCmdlineArg.
	cmdlineParser = new CommandLineOptions(cmdlineArgsIn);
    }

    /**
     * Gets the application instance name; <code>null</code> if not set.
     */

    public String getAppName() {
        return get(APPNAME);
    }

    /**
     * Gets the application instance version; <code>null</code> if not set.
     */
    
    public String getAppVersion() {
        return get(APPVERSION);
    }


    /**
     * Gets the application instance info; <code>null</code> if not set.
     */

    public String getAppInfo() {
	return get(APPINFO);
    }

    public String get(String keyName)
    { 
        return (String) properties.get(keyName);
    }

    public void set(String keyName, String value)
    {
        // User could have set the property with mapp command-line arguments. 
        
        if (properties.get(keyName) == null)
            properties.put(keyName, value);
    }

    /**
     * Gets the application instance repository config URL; <code>null</code> if not set.
     */

    public String getConfigURL() {
	return get(CONFIGURL);
    }

    /**
     * Gets the application instance repository URL; <code>null</code> if not set.
     */

    public String getRepoURL() {
	return get(REPOURL);
    }

    /**
     * Get null value.
     */

    public String getEmptyValue() {
	return null;
    }


    /**
     * Gets the application command line arguments as passed on creation.
     * @return command line arguments with which this MApp was created.
     */
    public String[] getCmdlineArgs() {
        return cmdlineArgs;
    }
    /**
        Gets an option passed on the command line.
     * @param optionName the name of the parameter to return
     * @return the optionName's value
     */
    public String getCmdlineArg(String optionName) {
        return cmdlineParser.getOptionValue(optionName);
    }

    
    /**
     * Gets the application instance id in repository; <code>null</code> if not set.
     */

    public String getAppInstanceId() {
	return get(INSTANCEID);
    }

    
    /**
     * Sets the application instance repository config URL;
     * <code>null</code> removes it.
     */

    public void setConfigURL(String urlIn) {
	// Null removes the entry because Hashtable cannot hold a null value.
	if (urlIn == null)
	    properties.remove(CONFIGURL);
	else
	    properties.put(CONFIGURL, urlIn);
    }

    /**
     * Sets the application instance repository URL;
     * <code>null</code> removes it.
     * @param urlIn Sets the Repository URL String
     */

    public void setRepoURL(String urlIn) {
	if (urlIn == null)
	    properties.remove(REPOURL);
	else
	    properties.put(REPOURL, urlIn);	
    }

    /**
     * @return the rv embedded ticket
     */
    public String getRvEmbeddedTicket() {
	return rvEmbeddedTicket;
    }

    /**
     * @param ticket the rv embedded ticket.
     */
    public void setRvEmbeddedTicket(String ticket) {
	rvEmbeddedTicket = ticket;
    }

    /**
     * Flags match case-insensitively. A value flag consumes the next element with ++i, so a value
     * flag in last position is ignored, as are unknown arguments. A repeated flag overwrites the
     * earlier value.
     */
    void parseCmdlineArgs()
    throws MException {
	String arg;
	
	if (cmdlineArgs == null)
	    return;
	
	String propFileName = null;
	int cmdLineLen = cmdlineArgs.length;
	for (int i = 0 ; i < cmdLineLen; i++) {
	    arg = cmdlineArgs[i];
	    if (i+1 < cmdLineLen && arg.equalsIgnoreCase(SYSTEM_CONFIGURL_ARG)) {
		properties.put(CONFIGURL, cmdlineArgs[++i].trim());
	    } else if (i+1 < cmdLineLen && arg.equalsIgnoreCase(SYSTEM_INSTANCEID_ARG)) {
		properties.put(INSTANCEID, cmdlineArgs[++i].trim());
	    } else if (i+1 < cmdLineLen && arg.equalsIgnoreCase(SYSTEM_CLIENT_VAR_ARG)) {
		String clientVar = cmdlineArgs[++i];
		addClientVariable(clientVar);
	    } else if (i+1 < cmdLineLen && arg.equalsIgnoreCase(SYSTEM_PROPFILE_ARG)) {
		// The file is read at its place in the list. Earlier flags win over most tibco.* keys in
		// the file, and later flags overwrite what the file set.
		propFileName = cmdlineArgs[++i];
		// Read property file, the tibco.* ones are separated from the user properties 
		loadPropertyFile(propFileName);
		// Stored untrimmed, as given.
		properties.put(PROPFILE, propFileName);
	    } else if (i+1 < cmdLineLen && arg.equalsIgnoreCase(SYSTEM_REPOURL_ARG)) {
		String repoURL = cmdlineArgs[++i];
		properties.put(REPOURL, repoURL.trim());
	    } else if (i+1 < cmdLineLen && arg.equalsIgnoreCase(SYSTEM_USERNAME_ARG)) {
		String username = cmdlineArgs[++i];
		properties.put(USERNAME, username.trim());
	    } else if (i+1 < cmdLineLen && arg.equalsIgnoreCase(SYSTEM_PASSWORD_ARG)) {
		String password = cmdlineArgs[++i];
		properties.put(PASSWORD, password.trim());	    
	    } else if (i+1 < cmdLineLen && arg.equalsIgnoreCase(SYSTEM_PLUGIN_ARG)) {
		String plugin = cmdlineArgs[++i];
		properties.put(PLUGIN_KEY, plugin.trim());

	     } else if (i+1 < cmdLineLen && arg.equalsIgnoreCase("serviceUnitName")) {
		String plugin = cmdlineArgs[++i];
		properties.put(SERVICE_UNIT_NAME_KEY, plugin.trim());
		
	    } else if (i+1 < cmdLineLen && arg.equalsIgnoreCase("componentname")) {
		String plugin = cmdlineArgs[++i];
		properties.put(COMPONENT_NAME_KEY, plugin.trim());
		
	    } else if (i+1 < cmdLineLen && arg.equalsIgnoreCase(SYSTEM_MESSAGE_FORMAT_ARG)) {
		setMessageFormat(cmdlineArgs[++i].trim());
	    } else if (i+1 < cmdLineLen && arg.equalsIgnoreCase(SYSTEM_XSD_GENERATION_ARG)) {
		setXsdGeneration(cmdlineArgs[++i].trim());
	    } else if (i+1 < cmdLineLen && arg.equalsIgnoreCase(SYSTEM_JMS_RECONNECT_COUNT_ARG)) {
		setJmsReconnectCount(cmdlineArgs[++i].trim());
	    } else if (i+1 < cmdLineLen && arg.equalsIgnoreCase(SYSTEM_JMS_RECONNECT_DELAY_ARG)) {
		setJmsReconnectDelay(cmdlineArgs[++i].trim());
	    } else if (arg.equalsIgnoreCase(VERSION_ARG) 
		       || arg.equalsIgnoreCase(SYSTEM_VERSION_ARG)) {
		// Ends the process with status 0 in the middle of construction.
		printUsageAndExit();
	    } else if (arg.equalsIgnoreCase(SYSTEM_PERF_MON_ARG)) {
		// An empty string marks presence, since Hashtable cannot store null.
		properties.put(PERF_MON_KEY, "");
		perfMonitoring = true;
	    }
	}	
    }

    /**
     * Splits on the first '=': "a=b=c" gives key "a" and value "b=c". "=x" gives an empty key. "a"
     * or "a=" throws AESDKJ-0520. A repeated key overwrites.
     */
    private void addClientVariable(String clientVarString)
    throws MException {
	// one string with '='
	int equalsIdx = clientVarString.indexOf(KEY_VALUE_SEPARATOR);
	if (equalsIdx < 0 || equalsIdx == clientVarString.length()-1)
	    throw new MException("AESDKJ-0520", clientVarString);
	String key = clientVarString.substring(0, equalsIdx);
	String value = clientVarString.substring(equalsIdx + 1);
	clientVariables.put(key, value);
    }
    
    private void loadPropertyFile(String fileName)
    throws MException {
	Properties props = new Properties();
	Enumeration e;
	
	try {
	    props.load(new FileInputStream(fileName));
	}
	catch (Exception x) {
	    // Any failure to open or parse the file is reported as AESDKJ-0516 with the file name.
	    throw new MNestedException("AESDKJ-0516", x, fileName);
	}

	String key=null, val=null, valLowerCase=null;

	// Most tibco.* keys are only taken if not already set; command-line args have more priority.
	e=props.propertyNames();
	while (e.hasMoreElements()) {
	    key=(String)e.nextElement();
	    val=props.getProperty(key);
	    if (key.startsWith(COMMENT_PREFIX))
		continue;
	    
	    // Despite its name, this is the lowercased key. It is used for the case-insensitive key
	    // matching below.
	    valLowerCase = key.toLowerCase();
	    // decode obfuscated or encrypted values
	    val = decodeProperty(val);
	    
	    // These keys need a non-blank value, else AESDKJ-0515 names the key.
	    if (val == null &&
		(valLowerCase.equalsIgnoreCase(CONFIGURL)  ||
		 valLowerCase.equalsIgnoreCase(INSTANCEID) ||
		 valLowerCase.startsWith(CLIENT_VAR_PREFIX) ||
		 valLowerCase.equalsIgnoreCase(REPOURL)    ||
		 valLowerCase.equalsIgnoreCase(USERNAME)  ||
		 valLowerCase.equalsIgnoreCase(PASSWORD)  ||
		 valLowerCase.equalsIgnoreCase(XSDGENERATION)  ||
		 valLowerCase.equalsIgnoreCase(JMS_RECONNECT_COUNT_PROPERTY)  ||
		 valLowerCase.equalsIgnoreCase(JMS_RECONNECT_DELAY_PROPERTY) ||
		 valLowerCase.startsWith(JMS_REPLY_TIMEOUT_PREFIX) ||
		 valLowerCase.equalsIgnoreCase(MESSAGE_FORMAT_KEY) ||
		 valLowerCase.equalsIgnoreCase(HAWK_MICROAGENT_NAME_KEY)))
		
	    // these keys require a value
		throw new MException("AESDKJ-0515", key);
		
	    if (valLowerCase.equalsIgnoreCase(CONFIGURL)) {
		if  (properties.get(CONFIGURL) == null)
		    properties.put(CONFIGURL, val.trim());
	    } else if (valLowerCase.equalsIgnoreCase(INSTANCEID)) {
		if  (properties.get(INSTANCEID) == null)
		    properties.put(INSTANCEID, val.trim());
	    } else if (valLowerCase.startsWith(CLIENT_VAR_PREFIX)) {
		// Rebuilt into "name=value" form: key "tibco.clientvar.host" with value "x" becomes
		// "host=x". The name keeps the file's case.
		String clientVarString = key.substring(CLIENT_VAR_PREFIX_LENGTH) + KEY_VALUE_SEPARATOR + val;
		if  (clientVariables.get(key.substring(CLIENT_VAR_PREFIX_LENGTH)) == null)
		    addClientVariable(clientVarString);
	    } else if (valLowerCase.equalsIgnoreCase(REPOURL)) {
		if  (properties.get(REPOURL) == null)
		    properties.put(REPOURL, val.trim());
	    } else if (valLowerCase.equalsIgnoreCase(MESSAGE_FORMAT_KEY)) {
	    	if (properties.get(MESSAGE_FORMAT_KEY) == null) {
		    setMessageFormat(val.trim());
                }
             } else if (valLowerCase.equalsIgnoreCase(XSDGENERATION)) {
	    	if (properties.get(XSDGENERATION) == null) {
		    setXsdGeneration(val.trim());
                }
	     } else if (valLowerCase.equalsIgnoreCase(JMS_RECONNECT_COUNT_PROPERTY)) {
	    	if (properties.get(JMS_RECONNECT_COUNT_PROPERTY) == null) {
		    setJmsReconnectCount(val.trim());
                }
            } else if (valLowerCase.equalsIgnoreCase(JMS_RECONNECT_DELAY_PROPERTY)) {
	    	if (properties.get(JMS_RECONNECT_DELAY_PROPERTY) == null) {
		    setJmsReconnectDelay(val.trim());
                }
            } else if (valLowerCase.startsWith(JMS_REPLY_TIMEOUT_PREFIX)) {
	    	if (properties.get(valLowerCase) == null) {
		    putProperty(valLowerCase, val.trim());
                }
	    } else if (valLowerCase.equalsIgnoreCase(USERNAME)) {
	    	if (get(USERNAME) == null) {
		    properties.put(USERNAME, val.trim());
                }
		
	    } else if (valLowerCase.equalsIgnoreCase(PASSWORD)) {
	    	if (get(PASSWORD) == null) {
		    properties.put(PASSWORD, val.trim());	    
                }
	    } else if (valLowerCase.equalsIgnoreCase(APPVERSION)) {
		// Version, info and name from the file always overwrite, including values set by the
		// constructor.
		properties.put(APPVERSION, val == null ? "" : val.trim());
		
	    } else if (valLowerCase.equalsIgnoreCase(APPINFO)) {
		properties.put(APPINFO, val == null ? "" : val.trim());
		
	    } else if (valLowerCase.equalsIgnoreCase(APPNAME)) {
		properties.put(APPNAME, val == null ? "" : val.trim());
		
	    } else if (valLowerCase.equalsIgnoreCase(HAWK_MICROAGENT_NAME_KEY)) {
		properties.put(HAWK_MICROAGENT_NAME_KEY, val.trim());

	    } else if (valLowerCase.equalsIgnoreCase(PERF_MON_KEY)) {
		    if ( get(SYSTEM_PERF_MON_ARG) == null ) {
			    perfMonitoring = true;
		    }
		    
	    } else if (valLowerCase.length() > JMS_CLIENT_ID_PREFIX.length() && 
				valLowerCase.substring ( 0 , JMS_CLIENT_ID_PREFIX.length() ).equalsIgnoreCase(JMS_CLIENT_ID_PREFIX )) {
		// The prefix is normalized to the constant's case and the suffix keeps the file's case.
		// The value is stored untrimmed and overwrites any earlier one.
		properties.put(JMS_CLIENT_ID_PREFIX + key.substring(JMS_CLIENT_ID_PREFIX.length() ), val == null ? "" : val);
	     } else {
		// Any other key is kept with its original case and untrimmed value, only if not already
		// set. A blank value is stored as "".
		if (get(key) == null) {
		    if (val != null) {
			properties.put(key, val);
		    } else {
			properties.put(key, new String(""));
		    }
		}
	    }
	}
    }

    
    /**
     * Deobfuscate or decrypt according to initial character(s).
     * @param property the raw property value
     * @return the decoded value, or <code>null</code> if the value is empty
     */
    private String decodeProperty(String property)
    throws MException {
	if (property == null || property.trim().length() == 0)
	    return null;

	if (property.charAt(0) != '#')
	    return property;

	// '#' is just obfuscation
	if (property.length() < 2 || property.charAt(1) != '!') {
	    try {
		// getBytes and new String both use the platform default charset.
		return new String(ObfuscationEngine.DeObfuscate(property.substring(1).getBytes()));
	    } catch (Exception ex) {
		throw new MNestedException("AESDKJ-0514", ex);
	    }
	}

	// else do proper decryption
	return decryptProperty(property);
    }

    private String decryptProperty(String property)
    throws MException {
	try {
	    return new String(ObfuscationEngine.decrypt(property));
	}
	catch (AXSecurityException ex) {
	    throw new MNestedException("AESDKJ-0514", ex);
	}
    }

    /**
     * Prints application name and version, then the SDK version.
     */
    private void printUsageAndExit()
    {
	System.out.println(properties.get(APPNAME) + ", " + 
			   properties.get(APPVERSION));
	System.out.println(MVersion.getVersion());
	System.exit(0);
    }


    public Enumeration getClientVariableNames() {
	return clientVariables.keys();
    }

    public boolean hasClientVariable(String key) {
        return clientVariables.containsKey(key);
    }

    public String getClientVariable(String key) {
        return (String)clientVariables.get(key);
    }
    
    /**
     * Unlike command-line or file input, no '=' parsing or validation happens here; an existing
     * name is overwritten.
     */
    public void setClientVariable(String key, String value) {
	clientVariables.put(key, value);
    }

    /**
     * Sets the instanceid; <code>null</code> removes it.
     * @param appInstanceId the application instance id
     */
    public void setAppInstanceId(String appInstanceId) {
	if (appInstanceId == null) {
	    properties.remove(INSTANCEID);
	} 
	else
	{
	    properties.put(INSTANCEID, appInstanceId);
	}
    }


    public void setAdapterPath(String adapterPath) {
	this.adapterPath = adapterPath;
    }
    public String getAdapterPath() {
	return adapterPath;
    }

    
    /** 
     * Get monitoring indicator for performance parameters.
     */

    public boolean isPerfMonitoring() {
	return perfMonitoring;
    }
      
    public void setEnabled(boolean b)
    {
        enabled = b;
    }
    public boolean isEnabled()
    {
        return enabled;
    }
    
    private void setMessageFormat (String messageFormat)
    throws MException
    {
        // Matching ignores case, but the value is stored as given; "XmlJmsMsg" stays mixed-case.
        if ((messageFormat.equalsIgnoreCase(AERV_MESSAGE_FORMAT)) 
        || (messageFormat.equalsIgnoreCase(XMLRV_MESSAGE_FORMAT))
        || (messageFormat.equalsIgnoreCase(XMLNMR_MESSAGE_FORMAT))
        || (messageFormat.equalsIgnoreCase(XMLJMS_MESSAGE_FORMAT))) {
            properties.put(MESSAGE_FORMAT_KEY, messageFormat);
        }
        else
        {
             // The same error code is used whether the value came from the command line or from
             // the file; the text always names the -system flag.
             throw new MException("AESDKJ-0520", SYSTEM_MESSAGE_FORMAT_ARG + " " + messageFormat);
        }    
    
    }

    private void setXsdGeneration (String xsdGen)
    throws MException
    {
        if ((xsdGen.equalsIgnoreCase(XSDGENERATIONON)) 
        || (xsdGen.equalsIgnoreCase(XSDGENERATIONOFF))) {
            properties.put(XSDGENERATION, xsdGen);
        }
        else
        {
             throw new MException("AESDKJ-0520", SYSTEM_XSD_GENERATION_ARG + " " + xsdGen);
        }    
    
    }
    /**
     * No numeric check; the text is stored as given.
     */
    private void setJmsReconnectCount (String jmsReconnectCount)
    throws MException
    {
        properties.put(JMS_RECONNECT_COUNT_KEY, jmsReconnectCount);
    
    }
    private void setJmsReconnectDelay (String jmsReconnectDelay)
    throws MException
    {
        properties.put(JMS_RECONNECT_DELAY_KEY, jmsReconnectDelay);
    
    }
    private void putProperty(String prop, String val)
    throws MException {
        properties.put(prop, val);
    }
}
