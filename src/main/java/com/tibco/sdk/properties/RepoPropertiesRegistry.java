package com.tibco.sdk.properties;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.VariableNotFoundException;
import com.tibco.sdk.MAppProperties;
import com.tibco.sdk.MException;
import com.tibco.sdk.MInvalidInputException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MProperties;
import com.tibco.sdk.MPropertiesRegistry;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * A properties registry backed by repository objects and their properties.
 */

public class RepoPropertiesRegistry extends MPropertiesRegistry {      

    private static final String userNameKey = "userName";
    private static final String passwordKey = "password";
    private static final String embeddedTicketKey = "embeddedTicket";

    HashMap propertyCache = new HashMap();
    HashMap elementCache  = new HashMap();
    
    RepoClient client     = null;
    /**
     * Neither limit is read by the code in this class.
     */
    static final int batchLimit = 30;
    static final int retryLimit = 5;
    
    Vector pendingWrites = new Vector(); // references not yet resolvable
    /**
     * Static, so this size is shared across every registry instance and thread.
     */
    static int lastBatchSize = 0; // for flushing pending writes
    
    /**
     * Creates a registry backed by the RepoClient 
     * 
     * @param rc RepoClient
     * @throws MException
     */
    public RepoPropertiesRegistry(RepoClient rc) throws MException {
        
        if (rc == null) {
            throw new MInvalidInputException("AESDKJ-0459");
        }
        client = rc;        
    }

    /** 
     * Constructs a registry backed by the repository at the specified URL
     * No authentication is done to the repository.
     * @param repoURL URL for the repository.
     * @throw MException Thrown when an error has occured.
     */
    public RepoPropertiesRegistry(String repoURL) throws MException {
         this(repoURL, null, null, null);
    }

    /**
     * Constructor to create a RepoPropertiesRegistry from the repository URL,
     * embedded ticket, tibco.username and tibco.password of the application
     * properties.
     * 
     * @param properties The properties object containing the configuration data.
     * @throws MException Thrown when an error has occured.
     */
    public RepoPropertiesRegistry(MAppProperties properties) throws MException {
        this(properties.getRepoURL(),
                properties.getRvEmbeddedTicket(),
                properties.get("tibco.username"),
                properties.get("tibco.password"));
    }
    
    /** 
     * Constructs a registry backed by the repository at the specified URL
     * Authenication will be done to the repository.
     * @param repoURL URL for the repository.
     * @param embeddedTicket If not null, is used in the call to the repository
     *                       if the embedded ticket feature is enabled.
     * @param userName Username used for authentication
     * @param password User password
     * 
     * @throw MException Thrown when an error has occured.
     */
    public RepoPropertiesRegistry(String repoURL, 
                                  String embeddedTicket,
                                  String userName,
                                  String password) throws MException {
        
        if (repoURL == null) {
            throw new MException("AESDKJ-0438", "null");
        }
        
        String url = repoURL;

        try {
            int length = url.length() - 1;
            //truncate trailing slash off url
            if(url.charAt(length) == '/' || url.charAt(length) == '\\'){
                url = url.substring(0, length);
            }
            
		    // Credentials are appended as colon-separated key=value pairs only for URLs containing
		    // "tibcr"; other URLs ignore them.
		    if (url.indexOf("tibcr") >= 0) {
		        
		        if (embeddedTicket != null) {
		            url += ":" + embeddedTicketKey + "=" + embeddedTicket;
		        }

		        if (userName != null) {
		            url += ":" + userNameKey + "=" + userName;
		        }

		        if (password != null) {
		            url += ":" + passwordKey + "=" + password;
		        }
		        
		    }
            client = RepoFactory.newClient(url);
            
        } catch (OperationFailedException ofe) {
            throw new MNestedException("AESDKJ-0439", ofe);
        } catch (RepoSecurityException rse) {
            throw new MNestedException("AESDKJ-0512", rse);
        } catch (RepoException re) {
            throw new MNestedException("AESDKJ-0439", re);
        }
        
        if (this.client == null) {
            throw new MException("AESDKJ-0429", repoURL);
        }
    }

    /**
     * Commits any outstanding changes in this registry.
     * @throws MException
     */
    @Override
    public synchronized void commit() throws MException {
        
        try{
                       
           // Pending references are resolved before the client commit so placeholders written by
           // set and append are replaced in the same commit.
           if(!pendingWrites.isEmpty()) {
               flushPending(pendingWrites);
            }         
            
            client.commit();
            
        } catch(Exception e) {
            throw new MNestedException("AESDKJ-0439", e);
        }
        
    }

    @Override
    public void close() {
        // The caches are cleared before the client is destroyed; pending writes are left
        // untouched.
        this.clear();
        client.destroy();
    }

    /**
     * Returns the global registry.
     * @return Default MPropertiesRegistry for this application.
     */
    @Override
    public synchronized MPropertiesRegistry getDefaultRegistry() {
        return defaultRegistry;
    }
    
    /**
     * Gets the node for a Repository path.
     *
	 * @param repoPath Repository object path.
     * @returns RepoNode Repository node for the specified path.
     * @throws throws MException if does not exist.
     */
    public RepoNode getNode(GlobalName repoPath) throws MException {
        
        try {
            // Uses the default flags: read-only, not assumed to exist, not required to exist,
            // unlocked.
            return client.getNode(repoPath, false, false, false, false);
            
        } catch (RepoSecurityException rse) {
            throw new MNestedException("AESDKJ-0513", rse);
        } catch (Exception e) {
            throw new MNestedException("AESDKJ-0439", e);
        }
    }
    
    /**
     * Gets the node with the Repository path specified, passing the given
     * flags to the repository client.
	 * @param repoPath Repository object path.
     * @param writable Sets it to writable.
     * @param assumeExists Passed to the repository client.
     * @param mustExist Passed to the repository client.
     * @param locked Passed to the repository client.
     * @return Returns the node if it exists.
     * @throws MException
     */
    public RepoNode getNode(GlobalName repoPath, boolean writable,
            boolean assumeExists, 
                boolean mustExist,
                      boolean locked) throws MException {
        
        try {
            return client.getNode(repoPath, writable, assumeExists, mustExist, locked);     
            
        } catch (RepoSecurityException rse) {
            throw new MNestedException("AESDKJ-0513", rse);
        } catch (Exception e) {
            throw new MNestedException("AESDKJ-0439", e);
        }
    }
 
    /**
     * Gets the timeout (in milliseconds) for repository-related operations on this
     * client 
     * @return Operation timeout (in milliseconds).
     * @throws MException
     */
    @Override
    public int getOperationTimeout() throws MException {
        try {
            return client.getOperationTimeout();
        } catch (Exception e) {
            throw new MNestedException("AESDKJ-0439", e);
        }
    }

    /**
     * Gets an interface-compatible RepoClient implementation
     * @return RepoClient implementation
     */
    public RepoClient getClient() {
        return client;
    }

    // Writes pending references whose targets now resolve; repeats while progress is made.
    private synchronized void flushPending(Vector pending){
        
        if( pending.isEmpty() ) return;
        // The size at the start of this pass is compared with the size afterwards to decide
        // whether another pass can make progress.
        lastBatchSize = pending.size(); // remember how many actually needed resolving
        Enumeration listO = pending.elements();
        while( listO.hasMoreElements() ) {
            PendingGlobalName pgn = (PendingGlobalName) listO.nextElement();
            
            try{                      
                RepoObjectNode ponode = (RepoObjectNode) getNode(pgn.name, true, false, false, false);                
                ponode.setDataValue(pgn.path,pgn.value);                
                // Removing from the Vector while enumerating it shifts later entries down, so the
                // enumeration can skip the entry right after a removed one; such skipped entries
                // are retried only by the recursive pass.
                pending.removeElement(pgn);
            } catch(Exception ex) {
                // save it to try again (forwardref)
            }
        }
        
        int chkDone = pending.size();
        // Recursion continues only while a pass resolved something; a pass with no progress stops
        // it, guaranteeing termination.
        if( chkDone != 0 && chkDone != lastBatchSize ) {
            flushPending(pending);
        }                
               
        // Whatever still fails after the last pass is discarded, leaving its placeholder string in
        // the object.
        pending.removeAllElements();
    }
    
    /**
     * Creates a new MProperties object at the specified path
     * @param propertyPath Path for the new MProperties object
     * @return MProperties object at path <code>propertyPath</code> 
     * @throws MException
     */
    @Override
    public MProperties newProperties(String propertyPath) throws MException {
        return newProperties(propertyPath, true);        
    }

    /**
     * New MProperties.
     * @param propertyPath Path of the newly created properties.
     * @param expandFlag expand properties other object's with names.
     * @return The newly created properties at the specified path.
     * @throws MException Thrown if unable to create new properties at the path.
     */
    @Override
    public MProperties newProperties(String propertyPath, boolean expandFlag) throws MException {
        return createProperties(propertyPath, expandFlag, true);
    }
    
    /**
     * New MProperties.
     * @param propertyPath Path of the newly created properties.
     * @param expandFlag passed as the created flag of the properties, which their navigators
     *        and elements take as the flag to follow links.
     * @param createObjectIfNotExist passed as the expand flag of the properties.
     * @return The newly created properties at the specified path.
     * @throws MException Thrown if unable to create new properties at the path.
     */
    public MProperties createProperties(String propertyPath, boolean expandFlag, boolean createObjectIfNotExist) throws MException {
        // Returned properties are read-only, so a missing path is looked up as a nested property
        // and fails if absent rather than being created.
        return (new RepoProperties(this, propertyPath, false, false, expandFlag, createObjectIfNotExist));
    }

    /**
     * Creates a new settable properties rooted at propertyPath.  This will
     * create an empty properties if necessary.
     *
     * @param propertyPath path to new object-based properties
     * @return new properties rooted at propertyPath
     * @throws MException
     */
    @Override
    public MProperties newSettableProperties(String propertyPath) throws MException {
        // With these arguments the properties are unlocked and kept when empty.
        return createSettableProperties(propertyPath,false,true,true,true);
    }

    /**
     * Creates a new locked settable properties rooted at propertyPath.  This will
     * create an empty properties if necessary.
     *
     * @param propertyPath path to new object-based properties
     * @param created - keep the object even if all of its properties are removed
     * @return new properties rooted at propertyPath
     * @throws MException
     */
    @Override
    public MProperties newSettableProperties(String propertyPath,boolean created) throws MException {
        return new RepoProperties(this, propertyPath,true,true,created,true);
    }    

    /**
     * Creates a new locked settable properties rooted at propertyPath.  This will
     * create an empty properties if necessary.
     *
     * @param propertyPath path to new object-based properties
     * @param created - keep the object even if all of its properties are removed
     * @param expand - expand indirect object refs
     * @return new properties rooted at propertyPath
     * @throws MException
     */
    public MProperties newSettableProperties(String propertyPath,boolean created,boolean expand) throws MException {
        return new RepoProperties(this, propertyPath,true,true,created,expand);
    }    
        
    /**
     * Creates new settable properties, expanding indirect object refs.
     * @param propertyPath Path for the settable properties.
     * @param locked passed as the lock state of the properties.
     * @param createIffNotExist passed as the created flag of the properties.
     * @param emptyok not used.
     * @throws MException
     */
    public MProperties createSettableProperties(String propertyPath, boolean locked, boolean createIffNotExist, boolean emptyok) throws MException {
        return createSettableProperties(propertyPath, locked, createIffNotExist, emptyok, true /*def*/);
    }

    /**
     * Creates new settable properties.
     * @param propertyPath Path for the settable properties.
     * @param locked passed as the lock state of the properties.
     * @param createIffNotExist passed as the created flag of the properties.
     * @param emptyok not used.
     * @param expand - expand indirect object refs
     * @throws MException
     */
    public MProperties createSettableProperties(String propertyPath, boolean locked, boolean createIffNotExist, boolean emptyok, boolean expand) throws MException {
        // emptyok is dropped.
        return new RepoProperties(this, propertyPath,true,locked,createIffNotExist,expand);
    }    
    
    /**
     * Removes the properties and its contents.
     *
     * @param propertyPath Path of the properties to remove.
     * @throws MException
     */
    @Override
    public void removeProperties(String propertyPath) throws MException {
        try {
            // Deleting a missing path fails with a wrapped error rather than doing nothing.
            RepoNode node = client.getNode(new GlobalName(propertyPath), false,false,false,false);
            node.deleteNode();
        } catch(RepoSecurityException rse) {
            throw new MNestedException("AESDKJ-0513", rse);
        } catch(Exception e) {
            throw new MNestedException("AESDKJ-0439", e);
        }
    }
    
    /**
     * Removes objects created or parsed by previous operations from the registry
     * @throws MException
     */
    @Override
    public synchronized void rollback() throws MException {
        try {
            // Unresolved references are dropped first so a later commit cannot write them after
            // the rollback.
            pendingWrites.clear(); // discard unresolved references
            this.clear();
            client.rollback();
        } catch (Exception e) {
            throw new MNestedException("AESDKJ-0439", e);
        }
    }
    
    /**
     * Sets this as the default registry for the application.
     * @param ppr The registry you want to set as the default.
     * @throws MException
     */
    @Override
    public synchronized void setDefaultRegistry(MPropertiesRegistry ppr) throws MException {
         defaultRegistry = ppr;
    }

    /**
     * Sets the timeout (in milliseconds) for repository-related operations on this
     * client 
     * @param timeout Timeout (in milliseconds).
     * @throws MException
     */
    @Override
    public void setOperationTimeout(int timeout) throws MException {
        try {
            client.setOperationTimeout(timeout);
        } catch (Exception e) {
            throw new MNestedException("AESDKJ-0439", e);
        }
    }

    @Override
    public void clear() {
        propertyCache.clear();
        elementCache.clear();        
    }

    /**
     * Gets the values of all the global variables defined in this RepoClient. 
     * 
     * @return values of all the global variables
     * @throws MException
     */
    public String[][] getAllGlobalVars() throws MException {
        try {
            return client.getAllGlobalVarVals();      
         } catch (RepoException re) {
             throw new MNestedException("AESDKJ-0439", re);
         }
    }
    
    /**
     * Gets the value of a global variable in this RepoClient. 
     * 
     * @param name of the desired global variable
     * @return value of the desired global variable
     * @throws MException if the variable cannot be read
     */
    public String getGlobalVar(String name) throws MException {
        try {
            return client.getGlobalVar(name);
        } catch (RepoException re) {
            throw new MNestedException("AESDKJ-0439", re);
        }        
    }

    /**
     * Get all client vars
     * @return All client variables.
     */
    public String[][] getAllClientVars() {
        return client.getAllClientVarVals();
    }

    /**
     * Get client var
     * @return The client variable.
     * @throws MException
     */
    public String getClientVar(String name) throws MException
    {
        try
        {
            return client.getClientVar(name);
        }
        catch (NotAllowedException nae)
        {
            throw new MNestedException("AESDKJ-0439", nae);
        }
        catch (VariableNotFoundException vnfe)
        {
            throw new MNestedException("AESDKJ-0439", vnfe);
        }        
    }
}
