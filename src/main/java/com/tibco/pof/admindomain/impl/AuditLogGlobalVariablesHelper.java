/*
 * Compares a deployment configuration's newly configured application archive with the archive of
 * its cached entity and writes a domain audit event for each kind of difference.
 * auditLogVariableChanged drives four passes in a fixed order: application global variables, the
 * set of service archives, per-service runtime variables and per-service instance variables. Each
 * pass sorts name/value pairs or service names into Changed, Added and Removed groups and formats
 * them as text such as " Changed:a=1 Added:b=2". Non-empty results go through logDomainEvent,
 * which does nothing while the audit log server is not initialized. Services are paired between
 * the two archives by name only.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.archive.ApplicationArchive;
import com.tibco.archive.ServiceArchive;
import com.tibco.archive.helpers.NVPair;
import com.tibco.archive.helpers.NameValuePairPassword;
import com.tibco.archive.helpers.NameValuePairs;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.client.AuditLogClient;
import com.tibco.security.audit.client.impl.DefaultAuditLogClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AuditLogGlobalVariablesHelper
{
    /**
     * The side being audited; when it is null, auditLogVariableChanged returns without logging
     * anything.
     */
    private ApplicationArchive newApplicationArchive = null;
    /**
     * Baseline taken from the cached entity; when null, global variables and services all count as
     * Added and the two per-service variable passes return early.
     */
    private ApplicationArchive oldApplicationArchive = null;
    private String userName = null;
    private String applicationName = null;
    /**
     * Fixed order of groups in every description: Changed, then Added, then Removed.
     */
    private String[] variableChangeTypes = null;
    private String[] serviceChangeTypes = null;
    
    public static final  String DIFF_TYPE_CHANGED        = "Changed";
    public static final  String DIFF_TYPE_ADDED          = "Added";
    public static final  String DIFF_TYPE_REMOVED        = "Removed";

    /**
     * Expects both the entity and its cached entity to be DeploymentConfigurationImpl; the user
     * name comes from the domain's default authentication context, so every event is attributed to
     * that user.
     */
    public AuditLogGlobalVariablesHelper(Entity application)
    {
        this.newApplicationArchive = ((DeploymentConfigurationImpl)application).getConfiguredApplicationArchive();
        this.oldApplicationArchive = ((DeploymentConfigurationImpl)application.getCachedEntity()).getConfiguredApplicationArchive();
        this.userName = application.getDomain().getDefaultAuthenticationContext().getUserName();
        
        if(newApplicationArchive != null)
        	this.applicationName = newApplicationArchive.getName();

        this.variableChangeTypes = new String[] { DIFF_TYPE_CHANGED, DIFF_TYPE_ADDED, DIFF_TYPE_REMOVED };
        this.serviceChangeTypes = new String[] { DIFF_TYPE_CHANGED, DIFF_TYPE_ADDED, DIFF_TYPE_REMOVED };        
    }
    
    /**
     * All four passes share one try, so an exception in any pass is swallowed, the later passes
     * are skipped, and the caller never sees the failure.
     */
    public void auditLogVariableChanged()
    {
    	if(newApplicationArchive == null)
    		return;
    	
        try {
            auditGlobalVariableChanges();
            auditServiceChanges();
            auditRuntimeVariableChanges();
            auditServiceInstanceVariableChanges();
        } catch (Exception e) {
        }
    }
    
    private void auditServiceChanges()
    {
        // Example: S3 added and S1 removed gives " Added:S3 Removed:S1", logged as "Change
        // services for application A. Service Added:S3 Removed:S1".
        String serviceChanges = describeServiceChanges();
        if (!serviceChanges.equals("")) {
            String event = "Change services for application " + applicationName + ". Service" + serviceChanges;
            logDomainEvent(event, userName, true, applicationName);
        }
    }
    
    /**
     * Returns early unless both archives hold at least one service; added or removed services are
     * reported by auditServiceChanges instead.
     */
    private void auditRuntimeVariableChanges()
    {    
        List newServices = null;
        List oldServices = null;
        
        if(newApplicationArchive != null)
            newServices = newApplicationArchive.getServiceArchives();
        if(oldApplicationArchive != null)
            oldServices = oldApplicationArchive.getServiceArchives();
    
        if(isNullOrEmpty(newServices) || isNullOrEmpty(oldServices))
            return;

        ServiceArchive ns = null;
        ServiceArchive os = null;
        NameValuePairs newDD = null;
        NameValuePairs oldDD = null;
        List serviceDiffs = new ArrayList();
        List serviceChanges = new ArrayList();
        // Each new service is compared against every old service, reading the descriptor named
        // "Runtime Variables" on both sides.
        for(int i=0; i<newServices.size(); i++) {
            ns = (ServiceArchive)newServices.get(i);
            if(ns != null)
                newDD = (NameValuePairs)ns.getDeploymentDescriptorByName(NameValuePairs.DEPLOYMENT_DESCRIPTOR_TYPE,
                    "Runtime Variables");
            
            for(int j=0; j<oldServices.size(); j++) {
                os = (ServiceArchive)oldServices.get(j);
                if(os != null) {
                    oldDD = (NameValuePairs)os.getDeploymentDescriptorByName(NameValuePairs.DEPLOYMENT_DESCRIPTOR_TYPE,
                        "Runtime Variables");
                }     
                // Only same-named pairs are diffed; a null service on either side never matches.
                if(isSameArchive(os, ns)) {
                    String tmpStr = describeVariableChanges(newDD, oldDD);
                    if (!tmpStr.equals("")) {
                        String event = "Change Runtime Variables for service " + ns.getName() + ". Value" + tmpStr;
                        // The full event text and the bare change text are kept in parallel lists
                        // so that identical changes across services can be merged below.
                        serviceDiffs.add(event);
                        serviceChanges.add(tmpStr);
                    }
                }
            }
        }
        // Example: S1 and S2 both changed only port=80, so both change texts are "
        // Changed:port=80" and one application-level event is logged; had S2 changed port=81
        // instead, two per-service events would be logged.
        if(serviceDiffs.size() == 1)
            logDomainEvent((String)serviceDiffs.get(0), userName, true, applicationName);
        else if(serviceDiffs.size() > 1) {
            boolean sameRuntimeVar = true;
            for(Iterator it = serviceChanges.iterator(); it.hasNext();) {
                String runtimeChange = (String)it.next();
                if(!((String)serviceChanges.get(0)).equals(runtimeChange)) {
                    sameRuntimeVar = false;
                    break;
                }
            }
            if(sameRuntimeVar) {
                String event = "Change service Runtime Variables for application " + applicationName + ". Value" + (String)serviceChanges.get(0);
                logDomainEvent(event, userName, true, applicationName);
            }
            else {
                for(Iterator it = serviceDiffs.iterator(); it.hasNext();) {
                    String runtimeChange = (String)it.next();
                    logDomainEvent(runtimeChange, userName, true, applicationName);
                }
            }
        }
    }
    
    /**
     * Uses the same name pairing as the runtime pass, but diffs service instance variables fetched
     * with a null argument and logs each service's change at once, without merging identical ones.
     */
    private void auditServiceInstanceVariableChanges()
    {
        List newServices = null;
        List oldServices = null;
        
        if(newApplicationArchive != null)
            newServices = newApplicationArchive.getServiceArchives();
        if(oldApplicationArchive != null)
            oldServices = oldApplicationArchive.getServiceArchives();
    
        if(isNullOrEmpty(newServices) || isNullOrEmpty(oldServices))
            return;
        
        ServiceArchive ns = null;
        ServiceArchive os = null;
        NameValuePairs newDD = null;
        NameValuePairs oldDD = null;
        for(int i=0; i<newServices.size(); i++) {
            ns = (ServiceArchive)newServices.get(i);
            if(ns != null)
                newDD = ns.getServiceInstanceVars(null);
            for(int j=0; j<oldServices.size(); j++) {
                os = (ServiceArchive)oldServices.get(j);
                if(os != null) 
                    oldDD = os.getServiceInstanceVars(null);
                     
                if(isSameArchive(os, ns)) {
                    String tmpStr = describeVariableChanges(newDD, oldDD);
                    if (!tmpStr.equals("")) {
                        String event = "Change Runtime Variables for service instance " + ns.getName() + ". Value" + tmpStr;
                        logDomainEvent(event, userName, true, applicationName);
                    }
                }    
            }
        }
    }
    
    /**
     * Either descriptor may be missing; collectVariableChanges treats a null as empty, so a new
     * archive with no old one reports all its global variables as Added.
     */
    private void auditGlobalVariableChanges()
    {
        NameValuePairs newDD = null;
     
        if(newApplicationArchive != null)
            newDD = (NameValuePairs)newApplicationArchive.getDeploymentDescriptorByName(NameValuePairs.DEPLOYMENT_DESCRIPTOR_TYPE, 
                "Global Variables");
        NameValuePairs oldDD = null;
        if(oldApplicationArchive != null)
            oldDD = (NameValuePairs)oldApplicationArchive.getDeploymentDescriptorByName(NameValuePairs.DEPLOYMENT_DESCRIPTOR_TYPE,
                "Global Variables");
            
        String vcs = describeVariableChanges(newDD, oldDD);
        if (!vcs.equals("")) {           
            String event = "Change Global Variables for application " + applicationName + ". Value" + vcs;
            logDomainEvent(event, userName, true, applicationName);
        }
    }
    
    /**
     * Adds one segment per non-empty group. Example: new {a=1, b=2} and old {a=0, c=5} give "
     * Changed:a=1 Added:b=2 Removed:c=5"; identical sides give the empty string, which callers use
     * to skip logging.
     */
    private String describeVariableChanges(NameValuePairs newDD, NameValuePairs oldDD)
    {
        String changes = "";
        for(int i=0; i<variableChangeTypes.length; i++) {
            String changeType = variableChangeTypes[i];
            
            List diffs = collectVariableChanges(newDD, oldDD, changeType);
            String curChange = formatVariableDiffs(diffs);
            if(!curChange.equals(""))
                changes = changes + " " + changeType + ":" + curChange;
        }
        return changes;
    }
    
    /**
     * Joins pairs as "name=value, " and then cuts the final ", "; the empty check before it keeps
     * substring from getting a negative end. Password pairs print **** in place of their value.
     */
    private String formatVariableDiffs(List diffs)
    {
        String changes = "";
        if(isNullOrEmpty(diffs))
            return changes;
        for(Iterator it = diffs.iterator(); it.hasNext();) {
            NVPair nvPair = (NVPair)it.next();
            if(nvPair instanceof NameValuePairPassword)
                changes = changes + nvPair.getName() + "=" + "****, ";
            else
                changes = changes + nvPair.getName() + "=" + nvPair.getValue() + ", ";
        }
        return changes.substring(0, changes.length()-2);
    }
    
    /**
     * findChangedServiceArchives adds entries only for Added and Removed, so the Changed group
     * stays empty here and service events list only additions and removals.
     */
    private String describeServiceChanges()
    {
        String changes = "";
        for(int i=0; i<serviceChangeTypes.length; i++) {
            String changeType = serviceChangeTypes[i];
            List diffs = findChangedServiceArchives(changeType);
            String curChange = formatServiceNames(diffs);
            if(!curChange.equals(""))
                changes = changes + " " + changeType + ":" + curChange;
        }
        return changes;
    }
    
    private String formatServiceNames(List archives)
    {
        String changes = "";
        if(isNullOrEmpty(archives))
            return changes;
        for(Iterator it = archives.iterator(); it.hasNext();) {
            ServiceArchive curService = (ServiceArchive)it.next();
            changes = changes + curService.getName() + ", ";
        }
        return changes.substring(0, changes.length()-2);
    }

    /**
     * Two service archives are the same when their names are equal; a null on either side never
     * matches, and any argument that is not a ServiceArchive fails the cast.
     */
    private boolean isSameArchive(Object archive1, Object archive2)
    {
        if(archive1 == null || archive2 == null)
            return false;

        if(((ServiceArchive)archive1).getName().equals(((ServiceArchive)archive2).getName())) {
            return true;
        }
        return false;
    }
    
    private boolean isNullOrEmpty(List list)
    {
        if(list == null || list.size() == 0)
            return true;
        return false;
    }
    
    /**
     * Sends only when the log server reports it is initialized; otherwise the event is dropped
     * silently, and an AuditSecurityException is swallowed the same way.
     */
    private void logDomainEvent(String event, String name, boolean status, String appName) {
        AuditLogClient auditLogClient = null;
        try{
            if(DefaultAuditLogClient.isLogServerInitialized())
                auditLogClient = DefaultAuditLogClient.getDefaulClient();
            if(auditLogClient != null){
                auditLogClient.logDomainEvent(EntityStoreManager.getAuditLogComponent(), name, 20, appName, status, event);
            }
        } catch (AuditSecurityException ase) {
        }
    }
    
    /**
     * Returns null when neither archive has services, which formatServiceNames treats as no
     * change. If only one side has services, all of them count as Removed or Added depending on
     * the side; otherwise names found only in new are Added and names found only in old are
     * Removed. Example: new {S1, S2} and old {S2, S3} give Added [S1] and Removed [S3].
     */
    private List findChangedServiceArchives(String changeType)
    {
        List changedArchives = new ArrayList();
        List newServices = null;
        List oldServices = null;
        
        if(newApplicationArchive != null)
            newServices = newApplicationArchive.getServiceArchives();
        if(oldApplicationArchive != null)
            oldServices = oldApplicationArchive.getServiceArchives();
    
        if(isNullOrEmpty(newServices)) {
            if(isNullOrEmpty(oldServices))
                return null;
            else {
                if(changeType.equals(DIFF_TYPE_REMOVED)) {
                    for(Iterator it = oldServices.iterator(); it.hasNext();) {
                        changedArchives.add((ServiceArchive)it.next());
                    }
                }
                return changedArchives;
            }
        } else {
            if(isNullOrEmpty(oldServices)) {
                if(changeType.equals(DIFF_TYPE_ADDED)) {
                    for(Iterator it = newServices.iterator(); it.hasNext();) {
                        changedArchives.add((ServiceArchive)it.next());
                    }
                }
                return changedArchives;
            }
        }
        
        for(Iterator it1 = newServices.iterator(); it1.hasNext();) {
            Object newArchive = it1.next();
            boolean matchFound = false;
            for(Iterator it2 = oldServices.iterator(); it2.hasNext();) {
                Object oldArchive = it2.next();
                if(isSameArchive(newArchive, oldArchive)) {
                    matchFound = true;
                    break;
                }
            }
            if(changeType.equals(DIFF_TYPE_ADDED) && !matchFound)
                changedArchives.add((ServiceArchive)newArchive);
        }
        
        for(Iterator it1 = oldServices.iterator(); it1.hasNext();) {
            Object oldArchive = it1.next();
            boolean matchFound = false;
            for(Iterator it2 = newServices.iterator(); it2.hasNext();) {
                Object newArchive = it2.next();
                if(isSameArchive(newArchive, oldArchive)) {
                    matchFound = true;
                    break;
                }
            }
            if(changeType.equals(DIFF_TYPE_REMOVED) && !matchFound)
                changedArchives.add((ServiceArchive)oldArchive);
        }
        return changedArchives;
    }
    
    /**
     * Pairs are matched by name through getNameValuePair. A name only in new is Added, a name in
     * both is Changed when the old pair's diff against the new one returns true, and a name only
     * in old is Removed. Changed and Added entries carry the new pair, Removed entries the old
     * one; null comes back when both sides are null or empty.
     */
    private List collectVariableChanges(NameValuePairs newDD, NameValuePairs oldDD, String changeType) 
    {
        List changedNV = new ArrayList();
        
        if(newDD == null || isNullOrEmpty(newDD.getNameValuePairs())) {
            if(oldDD == null || isNullOrEmpty(oldDD.getNameValuePairs())) {
                return null;
            }
            else {
                if(changeType.equals(DIFF_TYPE_REMOVED)) {
                    for(Iterator it = oldDD.getNameValuePairs().iterator(); it.hasNext();)
                        changedNV.add((NVPair)it.next());
                }
            }
        } else {
            if(oldDD == null || isNullOrEmpty(oldDD.getNameValuePairs())) {
                if(changeType.equals(DIFF_TYPE_ADDED))
                    for(Iterator it = newDD.getNameValuePairs().iterator(); it.hasNext();)
                        changedNV.add((NVPair)it.next());
            }
            else {
                for(Iterator it = newDD.getNameValuePairs().iterator(); it.hasNext();) {
                    NVPair curNV = (NVPair)it.next();

                    NVPair oldNVP = oldDD.getNameValuePair(curNV.getName());
                    
                    if(oldNVP == null) {
                        if(changeType.equals(DIFF_TYPE_ADDED))
                            changedNV.add(curNV);
                    }
                    else if(oldNVP.diff(curNV)) {
                        if(changeType.equals(DIFF_TYPE_CHANGED))
                            changedNV.add(curNV);
                    }
                }
                for(Iterator it = oldDD.getNameValuePairs().iterator(); it.hasNext();) {
                    NVPair curNV = (NVPair)it.next();
                    if(newDD.getNameValuePair(curNV.getName()) == null) {
                        if(changeType.equals(DIFF_TYPE_REMOVED))
                            changedNV.add(curNV);
                    }
                    
                }          
            }
        }
        return changedNV;
    }
}
