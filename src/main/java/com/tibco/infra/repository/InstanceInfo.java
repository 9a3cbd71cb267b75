package com.tibco.infra.repository;

import java.util.Properties;

/**
 * A class to represent the detailed information of an instance. This is 
 * just a collection of key-value pairs.
 *
 */
public final class InstanceInfo extends Properties 
{
	/**
	 * Name for the description property
	 */
	public static final String DESCRIPTION = "description";
	
	/**
	 * Name for the dir name property
	 */
	public static final String DIR_NAME = "dirName";
	
	/**
	 * Default dir name
	 */
	public static final String DEFAULT_DIR_NAME = ".";
	
	
	/**
	 * Name for the display name property
	 */
	public static final String DISPLAY_NAME = "displayName";
	
	/**
	 * Name for the file type property
	 */
	public static final String FILE_TYPE = "fileType";
	
	/**
	 * Possible value for the file type property
	 */
	public static final String FILE_TYPE_BIN = "BIN";
	
	/**
	 * Possible value for the file type property
	 */
	public static final String FILE_TYPE_XML = "XML";
	
	/**
	 * Underlying instance is VC format
	 */
	public static final String VC = "VC";
	
	/**
	 * Name for the instance name property
	 */
	public static final String INSTANCE_NAME = "instanceName";
	
	/**
	 * Name for the instance type property
	 */
	public static final String INSTANCE_TYPE = "instanceType";
	
	/**
	 * Value for the instance type property
	 */
	public static final String TYPE_LOCAL_FILE = "localFile";
	
	/**
	 * Value for the instance type property
	 */
	public static final String TYPE_REMOTE_RV = "remoteRV";
	
	/**
	 * Name for the IS DEFAULT property
	 */
	public static final String IS_DEFAULT = "isDefault";
	
	/**
	 * Name for the REQUEST SUBJECT PREFIX property
	 */
	public static final String REQUEST_SUBJECT_PREFIX = "requestSubjectPrefix";
	
	/**
	 * Name for the RESPONSIBLE PERSON property
	 */
	public static final String RESPONSIBLE_PERSON = "responsiblePerson";
	
	/**
	 * Name for the root dir property
	 */
	public static final String ROOT_DIR = "rootDir";
	
	/**
	 * Name for the SERVER NAME property
	 */
	public static final String SERVER_NAME = "serverName";
	
	/**
	 * Name for SUPPORT INFO property
	 */
	public static final String SUPPORT_INFO = "supportInfo";
	
	/**
	 * Name for the VERSION property
	 */
	public static final String VERSION = "version";
	
	/**
	 * Name for the ENCODING property, only used by localFile instance
	 */
	public static final String ENCODING = "encoding";
	
	/**
	 * Name for the isSecurityEnabled property
	 */
	public static final String IS_SECURITY_ENABLED = "isSecurityEnabled";
	
	/**
	 * Name for the checkSecurityOnlyOnPolicyManagement property
	 */
	public static final String CHECK_SECURITY_ONLY_ON_POLICY_MANAGEMENT = "checkSecurityOnlyOnPolicyManagement";
	
	/**
	 * Default value for isSecurityEnabled property
	 */
	public static final String DEFAULT_IS_SECURITY_ENABLED = "false";
	
	/**
	 * Name for the HEARTBEAT INTERVAL property
	 */
	public static final String HEARTBEAT_INTERVAL = "heartbeatInterval";
	
	/**
	 * Name for the SERVER VERSION property
	 */
	public static final String SERVER_VERSION = "serverVersion";
	
    /**
     * Name for the CREATION TIME property
     */
    public static final String CREATION_TIME = "creationTime";

	/**
	 * Value for the instance type property
	 */
	public static final String TYPE_REMOTE_HTTP = "remoteHttp";
	
	/**
	 * Name for the HTTP URL property
	 */
	public static final String HTTP_URL = "httpUrl";
	
	/**
	 * Name for the USER NAME property
	 */
	public static final String USER_NAME = "userName";
	
	/**
	 * Name for the PASSWORD property
	 */
	public static final String PASSWORD = "password";
	
	/**
	 * Value for the instance type property
	 */
	public static final String TYPE_IN_PROCESS = "InProcess";
	
    /**
     * Maximum length of any repository instance name.
     */
    public static final int MAX_INSTANCE_LEN = 64;
    
	/**
	 * Predicate to decide if the supplied uninterpreted string is a valid
	 * repository name. An instance name must be at most 64 characters
	 * long, and only contain alphanumerics (<code>A-Z</code>,
	 * <code>a-z</code> and <code>0-9</code>), hypens (<code>-</code>)
	 * and underscores (<code>_</code>).
	 *
	 * @param name the repository name. It must not be <code>null</code>
	 *
	 * @returns <code>true</code> if the supplied string is a valid
	 * repository name, <code>false</code> otherwise.
	 */
	public static boolean isValidInstanceName(String name)
	{
	    // A null name throws NullPointerException. An empty name passes, since it has no bad
	    // characters.
	    final int len = name.length();
	    if (len > MAX_INSTANCE_LEN) {
		return false;
	    }
	    for (int i=0; i<len; i++) {
		final char c = name.charAt(i);
		// Only ASCII letters, digits, '_' and '-' are accepted; any other character, non-ASCII
		// letters included, fails.
		if (	(c < '0' || c > '9') &&
			(c < 'A' || c > 'Z') &&
			(c < 'a' || c > 'z') &&
			c != '_' &&
			c != '-') {
		    return false;
		}
	    }
	    return true;
	}

	/**
	 * Constructor for the class
	 */
	public InstanceInfo()
	{
		super();
	}
	
	/**
	 * Only the entries of props are copied. Its defaults are not, because putAll copies just the
	 * table entries.
	 */
	public InstanceInfo(Properties props)
	{
		super();
		this.putAll(props);
	}
	
	public String toString()
	{
		// May return null when no instance name is set.
		return getName();
	}
	
	public String getName()
	{
		return getTrimmedProperty(INSTANCE_NAME);
	}
	
	public String getTrimmedProperty(String key)
	{
		String value = getProperty(key);
		
		if (value != null) {
			// Surrounding whitespace is removed from the stored value for every trimmed lookup,
			// including the instance name.
			value = value.trim();
		}
		
		return value;
	}
	
	/**
	 * Return true if instance is in VC format
	 * 
	 * @return
	 */
	public boolean isVCFormat()
	{
		// The format is inferred purely from whether the rootDir property is present.
		return getProperty(ROOT_DIR) != null;
	}
}
