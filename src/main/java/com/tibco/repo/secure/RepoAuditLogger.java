/*
 * Sends the repository server's authentication and authorization events to an audit-log client.
 * First a one-time static setup runs: it works out the audit file path, generation size and
 * generation count from repository properties and passes them by reflection to an audit log
 * manager. The first constructor call runs that setup, and each instance then only fetches the
 * default client. If the client can't be obtained, the logging methods do nothing, and audit and
 * reflection errors are swallowed instead of reaching the caller.
 */
package com.tibco.repo.secure;

import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.client.AuditLogClient;
import com.tibco.security.audit.client.impl.DefaultAuditLogClient;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public class RepoAuditLogger {

	private static final String componentName = "TIBCO-Repository-Server";
	private static final String defaultLogFileName = "audit.log";
	private static final String logDirName = "logs";
	private static final String defaultAuditFileNum = "20";
	private static final String defaultAuditFileSize = "20000000";
	
	private static String auditLogPath;
	private static String auditFileSize;
	private static String auditFileNum;
	
	
	public RepoAuditLogger(Properties prop) {
		// The static flag makes init run only for the first instance; later instances reuse the
		// stored path, size and count.
		if(!initialized) {
			init(prop);	
			initialized = true;
		}
		if(initialized) {
			try {
				auditLogClient = DefaultAuditLogClient.getDefaulClient();
			} catch (AuditSecurityException e) {
				// ignored
			}
		}
	}
	private static boolean initialized = false;
	
	private AuditLogClient auditLogClient;
	
	static void init(Properties prop) {
		
		String repoPath = prop.getProperty("repo.directory");
		if(repoPath != null) {
			repoPath = repoPath.trim();
			// Keeps the directory part, including its trailing slash. With defaults,
			// "/opt/repo/data.dat" becomes "/opt/repo/", so the log path is
			// "/opt/repo/logs/audit.log".
			int lastSlashPos = repoPath.lastIndexOf('/');
			if(lastSlashPos >= 0) {
				repoPath = repoPath.substring(0, lastSlashPos+1);
			}
		}
		
		String auditFileSize = prop.getProperty("repo.auditFileSize");
		if(auditFileSize != null) {
			auditFileSize = auditFileSize.trim();
		}
		
		String auditFileNum = prop.getProperty("repo.auditFileNum");
		if(auditFileNum != null) {
			auditFileNum = auditFileNum.trim();
		}
		
		String auditFileName = prop.getProperty("repo.auditFileName");
		if(auditFileName != null) {
			auditFileName = auditFileName.trim();
		}
		
	
		
		// Creates the logs directory next to the repository path when it is absent.
		File f = new File(repoPath+logDirName);
		if(!f.exists()) {
			f.mkdir();
		}
		
		auditLogPath = repoPath+logDirName+"/"+(auditFileName!=null?auditFileName:defaultLogFileName);
		// Size and count stay as strings because they are passed on as property values; the
		// defaults are 20000000 and 20.
		RepoAuditLogger.auditFileSize = (auditFileSize!=null?auditFileSize:defaultAuditFileSize);
		RepoAuditLogger.auditFileNum = (auditFileNum!=null?auditFileNum:defaultAuditFileNum);

		initAuditLogManager();
	}
	
	private static void initAuditLogManager() {
		//LogGenerationSize, LogGenerations and LogFile and "LogEnabled"
		try {
			Properties prop = new Properties();
			prop.setProperty("LogGenerationSize", auditFileSize);
			prop.setProperty("LogGenerations", auditFileNum);
			prop.setProperty("LogFile", auditLogPath);
			prop.setProperty("LogEnabled", "true");
			// The manager class is looked up by name and its static init(Properties) is called
			// with a null target. If the class or method can't be found or called, the audit file
			// settings are simply not applied.
			Class clazz = Class.forName("com.tibco.administrator.audit.server.AuditLogManager");
			Method method = clazz.getDeclaredMethod("init", new Class[]{Properties.class});
			method.invoke(null, new Object[]{prop});
		} catch (ClassNotFoundException e) {
			// ignored
		} catch (NoSuchMethodException e) {
			// ignored
		} catch (SecurityException e) {
			// ignored
		} catch (IllegalAccessException e) {
			// ignored
		} catch (IllegalArgumentException e) {
			// ignored
		} catch (InvocationTargetException e) {
			// ignored
		}
	}

	public void logAuthenticationEvent(String loginName, boolean passed, String clientAdress){
		// A null client means getDefaulClient failed in the constructor, so the event is dropped.
		if(auditLogClient != null) {
			try {
				auditLogClient.logAuthenticationEvent(componentName, loginName, passed, clientAdress);
			} catch (AuditSecurityException e) {
				// ignored
			}
		}
	}
	
	public void logAuthorizationEvent(String loginName, String resourceName, boolean passed, String clientAdress){
		if(auditLogClient != null) {
			try {
				auditLogClient.logAuthorizationEvent(componentName, loginName, resourceName, passed, clientAdress);
			} catch (AuditSecurityException e) {
				// ignored
			}
		}
	}


}
