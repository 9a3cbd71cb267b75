/*
 * ServerInfo is a Properties table that describes one repository server, keyed by the string
 * constants declared here, plus an array of InstanceInfo objects that is kept outside the table.
 * getName, toString and isEnterpriseEdition read their answers from the properties. The two static
 * validators check server names and subject strings one character at a time. list prints the
 * inherited properties first and then each instance.
 */
package com.tibco.infra.repository;

import java.io.PrintStream;
import java.util.Properties;

public final class ServerInfo extends Properties {
	
    /**
     * Keys for entries in this table. getName reads the SERVER_NAME entry and isEnterpriseEdition
     * reads the EDITION entry; the remaining keys are only declared here.
     */
    public static final String SERVER_NAME              = "serverName";
    public static final String JDBC_DRIVER              = "jdbcDriver";
    public static final String JDBC_URL                 = "jdbcURL";

    public static final String DB_USERNAME              = "dbUsername";
    public static final String DB_TYPE                  = "dbType";
    public static final String DIR_NAME                 = "dirName";
    public static final String INSTANCE_DISCOVERY_SUBJECT = "instanceDiscoverySubject";
    public static final String INSTANCE_MGMT_SUBJECT_PREFIX = "instanceMgmtSubjectPrefix";
    public static final String ENCODING                 = "encoding";
    public static final String MASTER                   = "master";
    public static final String STATE                    = "state";
    public static final String MODE                     = "mode";
    public static final String IS_MASTER                = "ismaster";
    public static final String GLOBAL_STATE             = "globalState";
    public static final String IS_HAWK_ENABLED          = "isHawkEnabled";
    public static final String HAWK_DAEMON              = "hawkDaemon";
    public static final String HAWK_HOST                = "hawkHost";
    public static final String HAWK_NETWORK             = "hawkNetwork";
    public static final String HAWK_PORT                = "hawkPort";
    public static final String HAWK_SERVICE             = "hawkService";
    public static final String HAWK_TRANSPORT           = "hawkTransport";
    public static final String HAWK_IMPLANT_NAME        = "hawkImplantName";
    public static final String IS_SECURITY_ENABLED      = "isSecurityEnabled";
    public static final String IS_DOMAIN                ="isDomain";  
    public static final String CHECK_SECURITY_ONLY_ON_POLICY_MANAGEMENT       = "checkSecurityOnlyOnPolicyManagement";
    public static final String SECURE_SUBJECT           = "secureSubject";
    public static final String SECURE_DAEMON            = "secureDaemon";
    public static final String SECURE_HOST              = "secureHost";
    public static final String SECURE_NETWORK           = "secureNetwork";
    public static final String SECURE_PORT              = "securePort";
    public static final String SECURE_SERVICE           = "secureService";
    public static final String SECURE_TRANSPORT         = "secureTransport";
    public static final String HEARTBEAT_INTERVAL       = "heartbeatInterval";
    public static final String VERSION                  = "version";
    public static final String SERVER_ID                = "serverId";
    public static final String HTTP_URL                 = "httpUrl";
    public static final String EDITION                  = "edition";
    /**
     * Compared by exact, case-sensitive string equality against the EDITION property; it is not a
     * property key itself.
     */
    public static final String ENTERPRISE_EDITION_KEY   = "RJL352S";

    /**
     * Upper bound for isValidServerName: a 64-character name can pass, a 65-character name is
     * rejected before any character is checked.
     */
    public static final int    MAX_INSTANCE_LEN         = 64;
    /**
     * Held apart from the property entries, so Properties methods such as getProperty and the
     * inherited list never see it; it is only assigned through setInstances.
     */
    InstanceInfo[] mInstances;
    
    public boolean isEnterpriseEdition(){
     // The constant is the receiver of equals, so a missing EDITION property (getProperty returns
     // null) gives false instead of throwing.
     if(ENTERPRISE_EDITION_KEY.equals(getProperty(EDITION)) == true)
            return true;
     else 
            return false;
    }     
    
    /**
     * Accepts only ASCII letters, digits, '_' and '-', up to MAX_INSTANCE_LEN characters:
     * "repo_Srv-1" passes, "repo srv" fails at the space, and the empty string passes because the
     * loop never runs.
     */
    public static boolean isValidServerName(String name){
        int len = name.length();
        if(len > MAX_INSTANCE_LEN){
            return false;
        }
        for(int i=0; i<len ; i++){
            char c = name.charAt(i);
            // The allowed characters fall into the empty branch; any other character returns false
            // at once.
            if((c >= '0' && c <= '9') ||
                (c >= 'A' && c <= 'Z') ||
                (c >= 'a' && c <= 'z') ||
                c == '_' || c == '-'){
            }else{
                return false;
            }
        }
        return true;                
    }
    
    /**
     * Returns false for null; otherwise every character must lie between the space (32) and 127
     * inclusive, so a tab or any non-ASCII letter fails, and an empty string passes.
     */
    public static boolean isAsciiSubject(String subjectPrefix) {
        if (subjectPrefix == null) {
            return false;
        }
        int len = subjectPrefix.length();
        for (int i = 0; i < len; i++) {
            char c = subjectPrefix.charAt(i);
            if (c < ' ' || c > 127) {
                return false;
            }
        }
        return true;
    }
    public ServerInfo(){
        super();
    }
    /**
     * getProperty falls back to these defaults for keys absent from this table, so getName and
     * isEnterpriseEdition can take their values from the defaults.
     */
    public ServerInfo(Properties defaults) {
        super(defaults);
    }
    public String toString(){
        // The server name, so this is null when SERVER_NAME is set neither here nor in the
        // defaults.
        return getName();
    }
    public String getName(){
        return getProperty(SERVER_NAME);
    }
    public InstanceInfo[] getInstances(){
        return mInstances;
    }
    public void setInstances(InstanceInfo[] instances){
        mInstances = instances;
    }
    /**
     * Prints the property entries first, then a header line and the listing of each InstanceInfo
     * in array order.
     */
    public void list(PrintStream out) {
        super.list(out);
        for(int i = 0; i < mInstances.length; i++){
            out.println("---Instance " + mInstances[i] + "---");
            mInstances[i].list(out);
        }
    }
}
