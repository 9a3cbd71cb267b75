/*
 * Maps the ACLs of an admin domain's authorization tree to readable paths, and maps readable paths
 * back to ACL URIs. The constructor walks every authorizable root and its children recursively,
 * filling mACLMap with trimmed ACL URIs as keys. getDisplayPath looks URIs up in that map and
 * falls back to parsing "Data Access" URIs directly. getACLUri goes the other way, either building
 * a Data Access URI as text or walking the administrator tree by child name. Both directions
 * depend on mMad and aclPrefixLen, which the constructor sets only when it is given a domain.
 */
package com.tibco.pof.util;

import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.administrator.model.AdministratorModel;
import com.tibco.pof.administrator.model.helpers.DataAccessAuthorizableRoot;
import com.tibco.pof.authorization.ACL;
import com.tibco.pof.authorization.AccessControlList;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.impl.UriFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * ACLMapper acts as a wrapper of mapping between paths with 'Data Access' prefix
 * and their related ACLs.
 *
 */
public class ACLMapper {

    /**
     * Full Data Access ACL URIs start with ACL_URI_PREFIX, then "/tibcr@", then the domain name;
     * aclPrefixLen below relies on this layout.
     */
    protected final static String ACL_URI_PREFIX = "pof:/com.tibco.pof.authorization.AccessControlList/";
    protected final static String DATA_ACCESS_ACL_KEY_PREFIX = "/tibcr@";
    protected final static String DATA_ACCESS_ACL_PREFIX = ACL_URI_PREFIX+DATA_ACCESS_ACL_KEY_PREFIX;
    public final static String DATA_ACCESS = "Data Access/";
    public final static String DOMAIN_TAG = "__DOMAIN";
    protected final static String ADMIN_MODEL = "com.tibco.pof.administrator.model.AdministratorModel/";
    
    /**
     * Keys are ACL URIs with their trailing "|operation" removed; values are the Authorizable they
     * belong to. A later registration under the same key replaces the earlier one.
     */
    protected Map mACLMap = null;
    MutableAdminDomain mMad = null;
    /**
     * Length of DATA_ACCESS_ACL_PREFIX plus the length of the domain name. It stays 0 when the
     * constructor gets a null domain.
     */
    int aclPrefixLen;
    /**
     * Create an instance of ACLMapper.  It maps paths with 'Data Access' prefix and their related ACLs.
     * @param mmad  MutableAdminDomain
     */
    ACLMapper(MutableAdminDomain mmad) {
        
        mACLMap = new HashMap();
        
        // With a null domain the map stays empty, and mMad stays null.
        if (null != mmad) {
            AdministratorModel mod = (AdministratorModel)mmad.getChildByName(AdministratorModel.class,
                    AdministratorModel.class.getName());
            List auths = mod.getAuthorizationConsole().getAuthorizableRoots();

            for (Iterator itr = auths.iterator(); itr.hasNext(); ) {
                Authorizable auth = (Authorizable)itr.next();
                registerAuthorizable(auth);
            }
    
            mMad = mmad;
            aclPrefixLen = DATA_ACCESS_ACL_PREFIX.length()+mmad.getName().length();
        }
    }

    /**
     * Order matters: registerAuthorizable stops at the first of these operations that has an ACL,
     * so Read wins over Write and Admin.
     */
    static final String ops[] = {
        "Read", "Write", "Admin"
    };
    private void registerAuthorizable(Authorizable auth) {
        
        if (null == auth)
            return;

        // Stays null for DataAccessAuthorizableRoot instances and for authorizables with none of
        // the three ACLs. Both of those cases fall through to the URI-based key below.
        String aclUri = null;
        // add Authorizables which have at least one effective ACL
        if (!(auth instanceof DataAccessAuthorizableRoot)) {
            for (int j=0; j<ops.length; j++) {
                ACL acl = auth.getACLByOperation(ops[j]);
                if (acl != null) {
                    aclUri = trimACLUri(((Entity)acl).getURI());
                    mACLMap.put (aclUri, auth);
                    break;
                }
            }
        }

        // no effective ACL found: register under the authorizable's own URI
        if (null == aclUri) {
            aclUri = trimACLUri(auth.getAuthorizableURI());
            mACLMap.put (aclUri, auth);
        }             

        // Recursion registers the whole subtree. Child list entries that are not Authorizable are
        // skipped.
        List children = auth.getAuthorizableChildren();
        if (null != children) {
           for (Iterator itr = children.iterator(); itr.hasNext(); ) {
                Object eachObj = itr.next();

                if (eachObj instanceof Authorizable)
                    registerAuthorizable((Authorizable)eachObj);
            }
        }
    }

    /**
     * Unescapes the URI and cuts it at the last '|'. For example "X|Read" becomes "X". A '|' at
     * index 0 is kept, because idx must be greater than 0.
     */
    protected String trimACLUri(String aclUri) {
        String trim = UriFactory.unescapeKeyElement(aclUri);

        int idx = trim.lastIndexOf('|');
        if (idx>0)
            trim = trim.substring(0,idx);
        return trim;
    }

    /**
     * Returns null when the URI is not in the map and does not start with DATA_ACCESS_ACL_PREFIX.
     */
    protected String getDisplayPath(String aclUri) {
        String trim = trimACLUri(aclUri);
        String path = null;
        Authorizable auth = (Authorizable)mACLMap.get(trim);

        if (null == auth) {
            int start = 0;
            if (        (trim != null) &&
                        (trim.startsWith(DATA_ACCESS_ACL_PREFIX))
            ) {
                // When the domain name appears at aclPrefixLen+1, that part is replaced by
                // DOMAIN_TAG, so the path reads "Data Access/__DOMAIN..." whatever the domain is
                // called.
                if (    (null != mMad) &&
                        (trim.startsWith(mMad.getName(), aclPrefixLen+1)) 
                        ) {
                    start = aclPrefixLen+1+mMad.getName().length();
                    path = DATA_ACCESS+DOMAIN_TAG+trim.substring(start);                    
                }
                else {
                    start = aclPrefixLen;
                    // A '@' at aclPrefixLen is skipped so it does not appear in the displayed
                    // path.
                    if (trim.charAt(start) == '@') // code paths
                        ++start;
                    path = DATA_ACCESS+trim.substring(start);
                }
            }
        }
        else {
            // Data Access roots are rendered from their toString text, using the same prefix rules
            // as unmapped URIs. Other authorizables are rendered by their ancestry.
            if (auth instanceof DataAccessAuthorizableRoot) {
                int start = 0;
                path = auth.toString();
                if (        (path != null) &&
                            (path.startsWith(DATA_ACCESS_ACL_PREFIX))
                ) {
                    if (    (null != mMad) &&
                            (path.startsWith(mMad.getName(), aclPrefixLen+1)) 
                            ) {
                        start = aclPrefixLen+1+mMad.getName().length();
                        path = DATA_ACCESS+DOMAIN_TAG+path.substring(start);                    
                    }
                    else {
                        start = aclPrefixLen;
                        if (trim.charAt(start) == '@') // code paths
                            ++start;
                        path = DATA_ACCESS+path.substring(start);
                    }
                }
            }
            else {
                path = buildAuthParentPath(auth);
            }
        }
        return path;
    }

    /**
     * Recursively follows only the first parent of each node and joins the toString values with
     * '/'. For example, a root "R" with child "C" gives "R/C".
     */
    protected String buildAuthParentPath(Authorizable auth) {

        String path = null;
        List parents = auth.getAuthorizableParents();
        if (null == parents || parents.isEmpty()) 
            path = auth.toString();
        
        else {
            path = buildAuthParentPath((Authorizable)parents.get(0))+'/'+auth.toString();
        }
        return path;
    }

    /**
     * Reverses getDisplayPath. Returns null when nodeName is neither a Data Access path nor under
     * the administrator root. Throws EntityNotFoundException when a path segment or the
     * operation's ACL is missing.
     */
    protected String getACLUri(String nodeName, String ops)
        throws EntityNotFoundException
    {
        if (null == nodeName)
            throw new IllegalArgumentException();
        
        String aclUri = null;
        String paths[] = nodeName.split("/");

        if (nodeName.startsWith(DATA_ACCESS)) {
            StringBuffer buf = new StringBuffer(DATA_ACCESS_ACL_KEY_PREFIX);
            buf.append(mMad.getName());
            String pathName;
            // offset is 12, the length of "Data Access/". For "Data Access/__DOMAIN/x" in domain
            // "D", the substring after the 8-character tag is "/x", so pathName becomes "D/x".
            int offset = DATA_ACCESS.length();
            if (    (null != mMad) &&
                    (nodeName.startsWith(DOMAIN_TAG, offset)) 
                    ) {
                pathName = mMad.getName()+nodeName.substring(offset+DOMAIN_TAG.length());
            }
            else {
                pathName = nodeName.substring(offset);
            }

            // A pathName of exactly "/" gets no '@' separator. For the example above, the buffer
            // becomes "/tibcr@" + "D" + "@" + "D/x".
            if (!pathName.equals("/")) {// Adjust for root of tree
                buf.append('@');
            }
            buf.append(pathName);

            // Only the key part is escaped. The operation is appended after '|', which is the
            // suffix that trimACLUri removes.
            aclUri = ACL_URI_PREFIX+UriFactory.escapeKeyElement(buf.toString())+'|'+ops;
        }
        else {
            AdministratorModel mod = (AdministratorModel)mMad.getChildByName( AdministratorModel.class,
                                                                    AdministratorModel.class.getName());
            Authorizable auth = mod.getAuthorizationConsole().getAdministratorAuthorizableRoot();

            if (    nodeName.startsWith(auth.toString()) ||
                    nodeName.startsWith(ADMIN_MODEL)
            ) {

                // Index 0 is skipped, so the first path segment stands for the root itself. Each
                // later segment must match a child's toString exactly.
                for (int i=1; i<paths.length; i++) {
                    auth = getChildAuthorizable(auth, paths[i]);
                    if (null == auth)
                        throw new EntityNotFoundException(nodeName);
                }

                AccessControlList acl = (AccessControlList)auth.getACLByOperation(ops);
                if (null == acl)
                    throw new EntityNotFoundException(nodeName);
                aclUri = acl.getURI();
            }
        }
        return aclUri;
    }
  
    /**
     * Re-escapes only the part after ACL_URI_PREFIX. A URI without that prefix is returned
     * unchanged.
     */
    public String reescape(String ureId) {
        if (null == ureId)
            return null;
        
        if (ureId.startsWith(ACL_URI_PREFIX)) {
            return ACL_URI_PREFIX+UriFactory.escapeKeyElement(ureId.substring(ACL_URI_PREFIX.length()));
        }
        return ureId;
    }

    public static Authorizable getChildAuthorizable(
        Authorizable parent,
        String name
    ) {
        if (null == parent)
            return null;

        if (null == name)
            return null;

        List arrAuths = parent.getAuthorizableChildren();
        if (null == arrAuths) {
            return null;
        }
        Iterator itr = arrAuths.iterator();

        while (itr.hasNext()) {
            Object obj = itr.next();
            // Returns the first child whose toString equals name. Later children with the same
            // name are never reached.
            if (name.equals(obj.toString())) {
                return (Authorizable)obj;
            }
        }
        return null;
    }

}
