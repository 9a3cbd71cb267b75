/*
 * Stand-in (stubs/) for the maker's default audit client: appends one line per event to the audit
 * file that the audit log manager (com.tibco.administrator.audit.server.AuditLogManager) was
 * initialised with, rolling the file over at the configured size.
 */
package com.tibco.security.audit.client.impl;

import com.tibco.administrator.audit.server.AuditLogManager;
import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.client.AuditLogClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DefaultAuditLogClient implements AuditLogClient {

    private static DefaultAuditLogClient sDefault;

    /** True once the audit log manager has been initialised with a file and logging enabled. */
    public static boolean isLogServerInitialized() {
        return AuditLogManager.isInitialized();
    }

    /** The shared client; fails when no audit file has been set up. */
    public static synchronized AuditLogClient getDefaulClient() throws AuditSecurityException {
        if (!isLogServerInitialized()) {
            throw new AuditSecurityException("The audit log is not initialized");
        }
        if (sDefault == null) sDefault = new DefaultAuditLogClient();
        return sDefault;
    }

    public void logAuthenticationEvent(String component, String user, boolean passed, String detail)
            throws AuditSecurityException {
        write(component, "Authentication", user, passed, new Object[] {detail});
    }

    public void logAuthorizationEvent(String component, String user, String resource, boolean passed, String detail)
            throws AuditSecurityException {
        write(component, "Authorization", user, passed, new Object[] {resource, detail});
    }

    public void logUserManagementEvent(String component, String user, String target, int eventCode,
            boolean passed, String detail) throws AuditSecurityException {
        write(component, "UserManagement", user, passed, new Object[] {Integer.valueOf(eventCode), target, detail});
    }

    public void logUserManagementEvent(String component, String user, String target, String related,
            int eventCode, boolean passed, String detail) throws AuditSecurityException {
        write(component, "UserManagement", user, passed,
            new Object[] {Integer.valueOf(eventCode), target, related, detail});
    }

    public void logACLManagementEvent(String component, String user, String resource, String target,
            int eventCode, boolean passed, String detail) throws AuditSecurityException {
        write(component, "ACLManagement", user, passed, new Object[] {Integer.valueOf(eventCode), resource, target, detail});
    }

    public void logDomainEvent(String component, String user, int eventCode, String application, boolean passed,
            String detail) throws AuditSecurityException {
        write(component, "Domain", user, passed, new Object[] {Integer.valueOf(eventCode), application, detail});
    }

    /** One line: time, component, event kind, user, outcome, then the event's fields (null ones left out). */
    private static synchronized void write(String component, String kind, String user, boolean passed,
            Object[] fields) throws AuditSecurityException {
        File file = AuditLogManager.getLogFile();
        if (file == null) throw new AuditSecurityException("The audit log is not initialized");
        StringBuffer line = new StringBuffer();
        line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        line.append(" [").append(component).append("] ").append(kind);
        line.append(" user=").append(user).append(passed ? " SUCCESS" : " FAILURE");
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null) line.append(" | ").append(fields[i]);
        }
        line.append(System.lineSeparator());
        try {
            AuditLogManager.rollOver(file);
            Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            try {
                w.write(line.toString());
            } finally {
                w.close();
            }
        } catch (IOException e) {
            throw new AuditSecurityException("Cannot write the audit log " + file, e);
        }
    }
}
