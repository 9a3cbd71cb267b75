/*
 * Handles references to missing nodes while object data is set. For a local reference it creates,
 * or fetches if it exists, a directory or an empty object at the referenced name. It then stores
 * that node's id in the Data or IntPair holder that held the reference. The reference-directory
 * collection may hold GlobalNames or strings, and the constructor decides which by the first
 * element.
 */
package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.NodeExistsException;
import com.tibco.infra.repository.NodeRefNotFoundException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoNullRefBase;
import com.tibco.repo.Data;
import com.tibco.repo.IntPair;
import com.tibco.repo.RepoLog;
import com.tibco.repo.RepoMessageBundle;

import java.util.Collection;

/**
 * Processes null references during data object setting.
 */
public class RepoAddNullRefObj implements RepoNullRefBase {
    RepoClient mClient;
    Collection mRefDirs;
    /**
     * True when the reference directories are GlobalNames; false for strings or for an empty or
     * null collection.
     */
    boolean mRefTypeGn;

    public RepoAddNullRefObj() {
    }

    public RepoAddNullRefObj( RepoClient client, Collection refDirs) {
        mClient = client;
        mRefDirs = refDirs;
        if ( null == mRefDirs || mRefDirs.size() == 0) {
            mRefTypeGn = false;
            return;
        }
        Object firstRef = mRefDirs.iterator().next();
        // The type of the first element decides how every later lookup compares names.
        mRefTypeGn = ( firstRef instanceof GlobalName) ? true : false;
    }

    @Override
    public void processNullRef( Object object, String name,
                                GlobalName valueName, Data data) throws NodeRefNotFoundException {
        RepoNode node =  null;
        // References that are not local are left unchanged.
        if( !mClient.isLocalRef(valueName)) {
            return;
        }
        try {
            if( isReferenceDirectory( valueName)) {
                try {
                    node = mClient.createDirectory( valueName);
                } catch (NodeExistsException e) {
                    node = mClient.getNode(valueName, false, false, false, false);
                }
                if( node == null) {
                    throw new NodeRefNotFoundException( valueName);
                }
                // The id is added to Data under name, or set into an IntPair; any other holder
                // type gets nothing.
                if( object instanceof Data) {
                    ((Data)object).add(name, node.getId());
                } else if( object instanceof IntPair) {
                      ((IntPair)object).setValue(new Integer(node.getId()));
                }
            } else {
                try {
                    node = mClient.createObject( valueName, new Assoc());
                } catch (NodeExistsException e) {
                    node = mClient.getNode(valueName, false, false, false, false);
                }
                if( node == null) {
                    throw new NodeRefNotFoundException( valueName);
                }
                if( object instanceof Data) {
                    ((Data)object).add(name, node.getId());
                } else if( object instanceof IntPair) {
                      ((IntPair)object).setValue(new Integer(node.getId()));
                }
                // The warning is logged only for objects created this way, and only when the
                // directories were given as GlobalNames.
                if ( mRefTypeGn) {
                    RepoLog.warning(RepoMessageBundle.getMessage(
                        "AEREPO-200072", name,
                        valueName.toString()));
                }
            }
        } catch (RepoException e) {
            // Any repository failure is reported as NodeRefNotFoundException for the same name.
            if (RepoImport.toolsPrintStackTrace.on) {
                RepoImport.toolsPrintStackTrace.trace(e);
            }
            throw new NodeRefNotFoundException( valueName);
        }
    }

    /**
     * Compares against the collection as GlobalNames or as strings, depending on mRefTypeGn; a
     * null collection means no name is a directory.
     */
    private boolean isReferenceDirectory( GlobalName valueName) {
        if ( null == mRefDirs) {
            return false;
        }
        if ( mRefTypeGn) {
            return mRefDirs.contains( valueName);
        }
        return mRefDirs.contains( valueName.toString());
    }
} /* RepoAddNullRefObj */
