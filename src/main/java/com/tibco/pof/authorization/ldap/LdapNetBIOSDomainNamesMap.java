/*
 * Builds and caches a two-way lookup between Active Directory domain names in DN form and their
 * NetBIOS names, plus a list of the DN domains ordered from deepest to shallowest. Callers get the
 * shared object from instance() and must call initialize with a bound connection before the
 * getters return anything; until then each getter returns null. initialize reads the configuration
 * naming context from the root entry, finds the partitions container one level below it, and reads
 * every crossRef entry under that container. It then refills the three cached collections. Keys
 * are lowercased on both store and lookup, so lookups ignore letter case, and a static connection
 * helper plus main let the mapping be built and printed from the command line.
 */
package com.tibco.pof.authorization.ldap;

import com.tibco.pof.log.Logger;
import com.tibco.pof.util.ldap.LDAPDNCompliant;
import com.tibco.runtime.pool.ldap.LdapConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.util.DN;

/**
 * This class builds the Mapping between Domain Names used
 * in DN names mapped to NetBIOS names in the MS Active Directory
 * It caches the Map of this info.
 */
public class LdapNetBIOSDomainNamesMap {
	// constants
    public final static String ATTR_NAME_CONFIG_NAMING_CONTEXT = "configurationNamingContext";

    /**
     * Searched one level below the configuration naming context to find the container that holds
     * the partition entries.
     */
    public final static String SEARCH_CROSS_REF_CONTAINER = "objectclass=crossRefContainer";    
    /**
     * Matches each partition entry below the container; initialize reads only the nCName and
     * nETBIOSName values of each match.
     */
    public final static String SEARCH_CROSS_REF = "objectclass=crossRef";    

    public final static String ATTR_NAME_DNS_ROOT = "dnsRoot";
    /**
     * An entry lacking either this attribute or the NetBIOS one is skipped when the maps are
     * built.
     */
    public final static String ATTR_NAME_DN_NAME = "nCName";
    public final static String ATTR_NAME_NETBIOS_NAME = "nETBIOSName";

    // singleton
    private static LdapNetBIOSDomainNamesMap instance = null;

    // store the mapping info
    private Map domainByNetBIOS = new HashMap();
    /**
     * Maps a normalized, lowercased domain DN to its lowercased NetBIOS name; domainByNetBIOS
     * holds the same pairs reversed.
     */
    private Map domainByDN = new HashMap();
    /**
     * Domain DNs ordered so that those with more RDNs come first, as produced by
     * getSortedDomainList.
     */
    private List sortedDomainList = new ArrayList();

    // make sure it is done only once 
    private boolean initialized = false;
    /**
     * Serializes the build so only one thread queries LDAP; initialized is tested both before and
     * after taking this lock.
     */
    private Object initLock = new Object();
    
    /**
     * Once set, every later initialize call only logs and returns, so a failed build is never
     * retried on this instance.
     */
    private boolean initFailed = false;
    
    // Log Category	
    private static final String LOG_CATEGORY = "LdapNetBIOSDomainNamesMap"; 
    
    /**
     * Lazily creates the single shared instance; synchronized so concurrent first callers all get
     * the same object.
     */
    static public synchronized LdapNetBIOSDomainNamesMap instance() {
        if ( instance == null )
            instance = new LdapNetBIOSDomainNamesMap();
        return instance;
    }

    private LdapNetBIOSDomainNamesMap() {
    }    

    public boolean isInitialized() {    	
    	return initialized;
    }    
    
    /**
     * Returns the cached map itself, not a copy, so a caller holding it sees the contents that
     * initialize clears and refills.
     */
    public Map getDomainMapForNetBIOS() {
    	if ( !initialized )
    		return null;
    		
        return domainByNetBIOS;
    }    
    
    public Map getDomainMapForDN() {
    	if ( !initialized )
    		return null;
    		
        return domainByDN;
    }    
    
    /**
     * Same live-reference behaviour as the map getters; the list is in deepest-first order.
     */
    public List getDomainListForDN() {
    	if ( !initialized )
    		return null;
    		
        return sortedDomainList;
    }    
    
    /**
     * Return the NetBIOS name Equivalent for a given Domain name in DN format. 
     */    
    final public String getNetBIOSForDNName(String iDNDomainName) {
        if (iDNDomainName == null) {
            return null;
        }
        
        if ( !initialized )
        	return null;
        	
        // The argument is normalized and lowercased the same way initialize stored its keys, so an
        // input that differs only in letter case still finds the entry.
        return (String) domainByDN.get(LDAPDNCompliant.normalize(iDNDomainName).toLowerCase());
    }    
    
    /**
     * Return the DN Domain Name for a given MS AD style NetBIOS Name 
     */    
    final public String getDNForNetBIOSName(String iMSADDomainName) {
        if (iMSADDomainName == null) {
            return null;
        }
        
        // Returns null before initialization instead of consulting the still-empty map.
        if ( !initialized )
        	return null;

        // convert to the lower case to make sure case does not create a problem
        return (String) domainByNetBIOS.get(iMSADDomainName.toLowerCase());
    }    
    
    /**
     * Loads All the Domain Names from the Active Directory by querying the crossRef objects in the
     * Partition Container and caches them in 2 maps for faster retrieval
     */
    public void initialize(LDAPConnection iDomainNamesLDAPConn) {
        
        // Checked before the lock so repeated calls after a failure return quickly without
        // contending.
        if ( initFailed ) {
            Logger.getLogger().debug(
                    "errorRole", LOG_CATEGORY,
                    "Initialization of Domain Names Map has previously failed",
                    null);
            
            return;
        }
        
        // Fast path that skips the lock once a build has finished; the check is repeated inside
        // the lock.
        if ( initialized )
            return;

        synchronized (initLock) {
            // double check
            if ( initialized )
                return;
                
            try {            
                // A null connection marks failure; the finally block still sets initialized, so
                // the getters then return the empty collections rather than null.
                if ( iDomainNamesLDAPConn == null ) { 
                    initFailed = true;                    
                    Logger.getLogger().debug(
                        "errorRole", LOG_CATEGORY,
                        "Could not initialize Domain Names Map since connection to Corp LDAP is not found.",
                        null);
                      
                    return;
                }
                
                
                // Begin by finding Partition Container entry.
                // 1. get Config Naming Context
                String lConfigNamingContextDN = getConfigurationNamingContext(iDomainNamesLDAPConn);
                
                Logger.getLogger().debug("debugRole",
                        LOG_CATEGORY,
                        "configNamingContextDN = [" + lConfigNamingContextDN + ']',
                        null);
                        
                // getConfigurationNamingContext returns null when the root entry has no such
                // attribute.
                if ( lConfigNamingContextDN == null ) {
                    initFailed = true;
                    Logger.getLogger().debug(
                            "errorRole", LOG_CATEGORY,
                            "Could not initialize Domain Names Map since unable to find configuration Naming Context",
                            null);
              
                    return;
                }
                
                // 2. search for partitions container below config Naming context
                // the first entry found is used
                LDAPSearchResults lPartitionsList = iDomainNamesLDAPConn.search( 
                        lConfigNamingContextDN, 
                        LDAPConnection.SCOPE_ONE, 
                        SEARCH_CROSS_REF_CONTAINER, 
                        null, 
                        false);

                // Only the first non-null result is kept as the partitions container; any further
                // results are ignored.
                LDAPEntry lCrossRefContainerEntry = null;
                while ( lPartitionsList.hasMoreElements() ) {
                    lCrossRefContainerEntry = lPartitionsList.next();
                    if ( lCrossRefContainerEntry != null )
                        break;
                }
                    
                if ( lCrossRefContainerEntry == null ) {    
                    initFailed = true;
                    Logger.getLogger().debug(
                            "errorRole", LOG_CATEGORY,
                            "Could not initialize Domain Cross References since unable to locate Partition Container in the Configuarion Naming Context",
                            null);
              
                    return;
                }
                
                Logger.getLogger().debug("debugRole",
                                LOG_CATEGORY,
                                "crossRefContainer = [" + lCrossRefContainerEntry + ']',
                                null);

                // now query this found Container for subordinate crossRef objects
                LDAPSearchResults lCrossRefsList = iDomainNamesLDAPConn.search( 
                        lCrossRefContainerEntry.getDN(), 
                        LDAPConnection.SCOPE_SUB, 
                        SEARCH_CROSS_REF, 
                        new String[] { ATTR_NAME_DNS_ROOT, ATTR_NAME_DN_NAME, ATTR_NAME_NETBIOS_NAME }, 
                        false);
            
                // Results go into local maps first, so the cached maps change only after the whole
                // search succeeds; an LDAPException midway leaves the cached contents unchanged.
                HashMap lDomainDNMap = new HashMap();
                HashMap lDomainNetBIOSMap = new HashMap();
                LDAPEntry lEntry = null;
                while( lCrossRefsList.hasMoreElements() ) {
                    lEntry = lCrossRefsList.next();
                    if ( lEntry != null ) {
                        String lDomainDN = getAttribute( lEntry, ATTR_NAME_DN_NAME );
                        String lDomainNetBIOS = getAttribute( lEntry, ATTR_NAME_NETBIOS_NAME );
                
                        // Both values must be present; if two entries give the same key, the later
                        // put overwrites the earlier one.
                        if ( lDomainDN != null && lDomainNetBIOS != null ) {
                            lDomainDN = LDAPDNCompliant.normalize(lDomainDN).toLowerCase();
            
                            lDomainNetBIOS = lDomainNetBIOS.toLowerCase();
                
                            // cache to HashMap
                            lDomainDNMap.put(lDomainDN, lDomainNetBIOS);
            
                            lDomainNetBIOSMap.put(lDomainNetBIOS, lDomainDN);
                        }
                    }
                }
            
                // now re-order to store the DN Names in order of longest hierarchy first
                List lSortedDomainDNNames = getSortedDomainList( lDomainDNMap.keySet() );

                Logger.getLogger().debug("debugRole",
                        LOG_CATEGORY,
                        "Sorted Domain List: " + lSortedDomainDNNames,
                        null);

                // update the Maps
                synchronized(domainByDN) {
                    // Each cached collection is cleared and refilled in place, so references
                    // already handed out by the getters see the new contents.
                    domainByDN.clear();
                    domainByDN.putAll(lDomainDNMap);
                }
                
                synchronized(domainByNetBIOS) {
                    domainByNetBIOS.clear();
                    domainByNetBIOS.putAll(lDomainNetBIOSMap);
                }
                
                synchronized(sortedDomainList) {
                    sortedDomainList.clear();
                    sortedDomainList.addAll(lSortedDomainDNNames);
                }
            }
            catch( LDAPException e ) {
                // Only LDAPException is caught here; any other exception propagates to the caller,
                // although the finally block still runs.
                initFailed = true;
                Logger.getLogger().debug(
                        "errorRole", LOG_CATEGORY,
                        "Could not initialize Domain Names Map due to exception: " + e,
                        null);
            }
            finally {
            	// Runs on every exit, including the early returns, so isInitialized reports true
            	// after a failed build as well; initFailed is what records the failure.
            	initialized = true;
            }
        }
    }

    /**
     * Return the incoming collection of Domain DN Names as a sorted List,
     * those with more RDNs first.
     */
    protected List getSortedDomainList(Collection iDomainList) {
        Iterator iDomains = iDomainList.iterator();
        
        // The TreeSet orders elements with DomainDN.compareTo, so iterating it yields domains with
        // the most RDNs first.
        SortedSet sortedDomains = new TreeSet();
        
        while( iDomains.hasNext() ) {
            String lDomain = (String) iDomains.next();            
            sortedDomains.add(new DomainDN(lDomain));
        }
                    
        // now just iterate over the sorted domains
        Iterator iSortedDomains = sortedDomains.iterator();
        
        List lSortedDomainLst = new ArrayList();
        while( iSortedDomains.hasNext() ) {
            // Unwraps each DomainDN back to its plain DN string, keeping the sorted order.
            lSortedDomainLst.add( ((DomainDN) iSortedDomains.next()).getDN());
        }    
        
        return lSortedDomainLst;
    }
    
    /**
     * Pairs a DN string with its RDN count so the sorted set can order domains by depth.
     */
    class DomainDN implements Comparable {
        String mDN;
        final int mNumRDNs;
        
        DomainDN(String iDN) {
            mDN = iDN;
            // The count is computed once by the library's DN parser; for example
            // "dc=child,dc=corp,dc=com" gives 3.
            mNumRDNs = new DN( iDN ).countRDNs();
        }
        
        String getDN() {
            return mDN;
        }        

        int getNumRDNs() {            
            return mNumRDNs;
        }
        
        @Override
        public int compareTo(Object iOther)  throws ClassCastException {
            // For "dc=child,dc=corp,dc=com" (3 RDNs) compared with "dc=corp,dc=com" (2 RDNs),
            // lDiff is 2 - 3 = -1, so the deeper child domain sorts first.
            int lDiff = ((DomainDN) iOther).getNumRDNs() - getNumRDNs();
            // equal RDN counts are ordered by name so that no domain is lost in the sorted set
            return lDiff != 0 ? lDiff : mDN.compareTo(((DomainDN) iOther).mDN);
        }
        
        @Override
        public final String toString() {
            return mDN;
        }
    }
    
	/**
	 * Query and return the path of Naming Context where
	 * Config attributes exist
	 */
	public final String getConfigurationNamingContext( LDAPConnection iLdapConnection ) 
	throws LDAPException 
	{
	    // get it from the Very Top Root
		LDAPEntry lRootDSE = LdapConnection.getRootEntryForConnection(iLdapConnection);
        
        // Returns null when the root entry has no configuration naming context attribute, which
        // initialize treats as failure.
        return getAttribute( lRootDSE, ATTR_NAME_CONFIG_NAMING_CONTEXT );
	}
	
    /**
     * Returns the first string value of the attribute, trimmed; returns null when the attribute is
     * absent or has no values, and ignores any further values.
     */
    protected static String getAttribute( LDAPEntry iOnLdapEntry, String iAttrName ) {
        LDAPAttribute lAttr = iOnLdapEntry.getAttribute(iAttrName);
        
        if ( lAttr != null ) {
            Enumeration strVals = lAttr.getStringValues();
            if (strVals.hasMoreElements())
                return ((String) strVals.nextElement()).trim();        
        }    
        
        return null;        
    }		    
    
    /**
    * to Test the whole thing from command line
    */
    public static LDAPConnection prepareLDAPConnection(String ldapHost, int ldapPort, 
                                            String ldapBindDN, String ldapBindPasswd)
    throws LDAPException
    {
        // prepare LDAP
        netscape.ldap.LDAPConnection lLDAP = new netscape.ldap.LDAPConnection(); // default
        
        // Options are set before connecting; each failure here is logged and rethrown to the
        // caller.
        try {
            // option 3 is the size limit, 0 means no limit
            lLDAP.setOption( 3, new Integer( 0 ) );
        }
        catch( LDAPException e ) {
            Logger.getLogger().debug(
                    "errorRole", LOG_CATEGORY, 
                    "While Connection set sizelimit: " + e,
                    null );
                    
            throw e;
        }
       
        LDAPSearchConstraints cons = lLDAP.getSearchConstraints();
        // A batch size of 1 makes search results come back as each entry arrives rather than after
        // the whole result set.
        cons.setBatchSize(1);
        lLDAP.setSearchConstraints(cons);
        
          
        try {
            lLDAP.connect(3, ldapHost, ldapPort, ldapBindDN, ldapBindPasswd);
        }
        catch( LDAPException e ) {
            Logger.getLogger().debug(
                    "errorRole", LOG_CATEGORY, 
                    "While Connection being connected: " + e,
                    null );
            
            throw e;
        }
        
        return lLDAP;    
    }

    public static void main(String[] args) {
        // Exactly four arguments are required; otherwise usage is printed and the program exits
        // with status 0.
        if ( args.length != 4 ) {
            System.out.println("Usage: thisProg <host> <port> <bind DN> <bind password>");
            System.exit(0);
        }
        
        // command line syntax for test code
        String lHost = null;
        String lBindDN = null;
        String lBindPassword = null;
        int lPort = 0;
        // This test always passes once the length check above has let execution continue.
        if (args.length > 0) {
            lHost = args[0];
            
            try {
                // A non-numeric port prints the usage text and exits before any connection is
                // attempted.
                lPort = Integer.parseInt( args[1] );
            }
            catch( NumberFormatException e ) {
                System.err.println("Please specify port in Numeric.");
                System.out.println("Usage: thisProg <host> <port> <bind DN> <bind password>");
                System.exit(0);
            }
            lBindDN = args[2];
            lBindPassword = args[3];
        }
        
        
        // create a LDAPConn
        try {

            LDAPConnection lLDAPConn = prepareLDAPConnection(lHost, lPort, lBindDN, lBindPassword);
            
            // Builds a separate instance through the private constructor, so the shared singleton
            // is left unpopulated.
            LdapNetBIOSDomainNamesMap lNetBIOSMap = new LdapNetBIOSDomainNamesMap();
            
            lNetBIOSMap.initialize( lLDAPConn );
            
            // Iterate the DN Domain Name 
            System.out.println();
            System.out.println("MAPPING of DN Names to NetBIOS Names");
            // If the build failed, this map is empty and the loop prints nothing.
            Map lDomainMapForDN = lNetBIOSMap.getDomainMapForDN();
            Iterator iDNs = lDomainMapForDN.keySet().iterator(); 
            while( iDNs.hasNext() ) {
                String lDN = (String) iDNs.next();
                System.out.println( new StringBuffer("[").append(lDN).append("]: ")
                .append("[").append(lDomainMapForDN.get(lDN)).append("]").toString() );
            }

            System.out.println();
            System.out.println("Reverse Sorted DN Names List");

            // Prints the domain DNs deepest first, as getSortedDomainList ordered them.
            Iterator iDnLst = lNetBIOSMap.getDomainListForDN().iterator();

            while( iDnLst.hasNext() ) {
                System.out.println( new StringBuffer("[").append( iDnLst.next() ).append("]").toString() );
            }
        }
        catch ( Exception e ) {
            // Any exception, including connection failures rethrown by prepareLDAPConnection, ends
            // the run with this message.
            System.err.println("Exception while getting Domain Names Sorted List: " + e);
        }        
    }

}
