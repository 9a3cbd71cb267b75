package com.tibco.objectrepo.vfile.tibrepo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocKey;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.RepoSecurityException;
import com.tibco.objectrepo.mapper.GSVMapper;
import com.tibco.objectrepo.object.SubstitutionVarArray;
import com.tibco.objectrepo.object.SubstitutionVariable;
import com.tibco.objectrepo.tool.ObjAssoc;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileEvent;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.repo.ExtendedClient;
import com.tibco.repo.GlobalVar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Virtual file for one directory level of global variables. Its content is the GSVMapper form of
 * those variables, cached in cachedBytes.
 */
public class RepoGV extends RepoNodeVFileImpl implements VFileStream {

    public RepoGV(RepoVFileFactory factory, String uri) {
        super(factory, null, uri);
    }

    public InputStream getInputStream() throws ObjectRepoException {
        // Built only while the cache is empty; once cached, repository changes are not seen until
        // update(null) or refresh() clears it.
        if (null == cachedBytes) {

            String[][] gvVals = null;
            Assoc data = null;

            try {
                 // Each row holds the full variable name at [0] and its value at [1].
                 gvVals = mFactory.getClient().getAllGlobalVarVals();
            } catch (RepoException e) {
                throw new OperationFailedException("Error loading variables", '/' + getURI(), e);
            }

            // The node holds the per-variable metadata. If it can't be read, data stays null and
            // buildVariable falls back to defaults.
            try {
                RepoObjectNode node = (RepoObjectNode)(mFactory.getClient().getNode(getURI()));
                data = node.getData();
            }
            catch (RepoException e) {
                // doesn't exist (or isn't available)
                // assume no data - descriptions etc
            }

            // Strips the leading "/defaultVars/" (prefixLen 13). For example, parent URI
            // defaultVars/a/ gives path "a/", and the root defaultVars/ gives "".
            String path = ('/' + getParent().getURI()).substring(prefixLen);
            int pathLen = path.length();
            SubstitutionVarArray vars = new SubstitutionVarArray();

            // Keeps only names that start with path and have no further '/', so nested variables
            // belong to child directories.
            for (int i = 0; i < gvVals.length; i++) {
                // collect all the immediate child varNames
                if (gvVals[i][0].startsWith(path) && (gvVals[i][0].indexOf('/', pathLen) < 0)) {
                    vars.put(buildVariable(gvVals[i][0], gvVals[i][1], data), true);
                }   
            }

            // The cache now matches the repository, so it is not dirty.
            cachedBytes   = writeDefaultVars(vars).toByteArray();
            
            mDirty = false;
        }


        // Each call returns a new stream over the same cached bytes.
        return new ByteArrayInputStream(cachedBytes);
    }

    /**
     * Finds the "globalVariable" entry in the node data whose name equals varName or its last
     * segment and copies its metadata. With no data or no match, the variable is stamped with the
     * current time.
     */
    private SubstitutionVariable buildVariable(String varName, String varVal,
                                               Assoc data)
    {
        if (null == data)
            return new SubstitutionVariable(varName, varVal, System.currentTimeMillis());

        int size = data.getCount();

        for (int i = 0; i < size; i++) {
            // A malformed entry, such as a wrong type or a non-numeric modTime, throws here. It is
            // skipped and the search goes on.
            try {
                AssocPair pair = data.getNth(i);
                if (pair.getName().equals("globalVariable") && pair.getType().equals(AssocPair.assocName)) {
                    Assoc vdata = (Assoc) pair.getValue();
                    String cmpName = (String) vdata.get("name");
                    if (!varName.equals(cmpName) && !varName.substring(varName.lastIndexOf('/') + 1).equals(cmpName)) continue;
                    String desc      = (String) vdata.get("description");
                    String depl      = (String) vdata.get("deploymentSettable");
                    String serv      = (String) vdata.get("serviceSettable");
                    String type      = (String) vdata.get("type");
                    String constraint= (String) vdata.get("constraint");
                    String mt        = (String) vdata.get("modTime");
                    // An absent deploymentSettable means true, while an absent serviceSettable
                    // means false.
                    boolean deploy = ((null == depl) || (Boolean.valueOf(depl)));
                    boolean service = ((null != serv) && (Boolean.valueOf(serv)));
                    long modTime = (null == mt) ? System.currentTimeMillis() : Long.parseLong(mt);
                    return new SubstitutionVariable(varName, varVal, desc, deploy, service, type, constraint, modTime);
                }
            } catch (Exception e) {
                // FALL_THROUGH
            }
        }

        return new SubstitutionVariable(varName, varVal, System.currentTimeMillis());
    }


   /**
    * Updates the <code>VFileStream</code> object with the contents
    * of the <code>InputStream</code> object specified.  If the
    * corresponding vfile entry doesn't already exist, it will
    * automatically be created at this time.
    *
    * @param is the <code>InputStream</code> from which the data
    *            will be read to update the value
    */

    public void update(InputStream is) throws ObjectRepoException {
        // A null stream only drops the cache; refresh() relies on this to force a reload.
        if (null == is) {
            cachedBytes = null;
            mDirty = false;
            return;
        }
        // load the stream into the cached array
        try {
            // Copies the whole stream into memory in 2048-byte chunks.
            byte[] buf = new byte[2048];
            ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
            int count;

            baos.reset();

            while ((count = is.read(buf, 0, buf.length)) != -1) {
                baos.write(buf, 0, count);
            }

            cachedBytes = baos.toByteArray();
            baos.close();
        } catch (IOException e) {
            // On a read error the repository is left untouched and no exception is raised.
            cachedBytes = null;
            mDirty = false;
            return;
        }

        // put all of these variables into the repository
        mDirty = true;

        RepoClient client = mFactory.getClient();

        // first delete them all
        ArrayList al = getVarNames();

        // Every variable under this path is removed first, so names missing from the new content
        // do not survive. A lock or failure stops the loop with earlier removals already done.
        if (null != al) {
            Iterator i = al.iterator();
            while (i.hasNext()) {

                String varName = (String) i.next();
                try {
                    client.removeGlobalVar(varName);
                } catch (NodeLockedException e) {
                    throw new RepoSecurityException("GlobalName is locked", varName, e);
                } catch (RepoException e) {
                    throw new OperationFailedException("GlobalName removal failed",
                                                              varName, e);
                }
            }
        }

        // cachedBytes was just loaded from the caller's stream, so this returns the new content,
        // not repository data.
        InputStream stream = getInputStream();

        String uri = '/' + getURI();
        // A null result means the content could not be mapped, which leads to deleting the node
        // below.
        SubstitutionVariable[] vars = readDefaultVars(stream, uri);

        if (null != vars) {
            // then add them all back in
            for (int varIx = 0; varIx < vars.length; varIx++) {

                try {
                    String varName = vars[varIx].getName();
                    // Entries without a name are never written.
                    if ((null != varName) && !(varName.equals(""))) {
                        // An ExtendedClient stores the full GlobalVar including metadata, locked
                        // to the current user. A plain client stores only name and value.
                        if (client instanceof ExtendedClient) {
                            GlobalVar gv  = vars[varIx].createGlobalVar();
                            gv.lock(client.getUserId());
                            ((ExtendedClient)client).setGlobalVar(gv);
                        }
                        else
                            client.setGlobalVar(varName, vars[varIx].getValue());
                    }
                } catch (NodeLockedException e) {
                    throw new RepoSecurityException("GlobalName is locked", vars[varIx].getName(), e);
                } catch (RepoException e) {
                    throw new OperationFailedException("GlobalVariable setting failed",
                                                              vars[varIx].getName(), e);
                }
            }

            // Without an ExtendedClient, the metadata is kept as data on a node at uri, which is
            // created if missing.
            if (!(client instanceof ExtendedClient)) { // no extended attributes in this case
                RepoObjectNode node = null;

                try {
                    node = (RepoObjectNode)client.getNode(uri);
                }
                catch (NodeNotFoundException e) {
                    // try to create, and catch any errors
                    try {
                        node = client.createObject(new GlobalName(uri), new Assoc());
                    }
                    catch (RepoException e2) {
                        // ignore
                    }
                }
                catch (Exception e) {
                    // CREATEd or retrieved will both be null
                }

                // If the node could be neither read nor created, the metadata is silently not
                // stored.
                if (null != node) {//retrieved OK
                    // create the object with the correct assoc

                    InputStream newStream = getInputStream();
                    // Re-maps the new cached bytes into the assoc stored on the node.
                    Assoc data = gsvMapper.map(newStream, uri, mFactory.getMapperContext());

                    // strip the name paths from the variable names themselves
                    data = stripVarNamePaths(data);

                    try {
                        node.setData(data);
                    } catch (RepoException e) {
                        try {
                            // Removes the node after a failed write, then reports the original
                            // error.
                            node.deleteNode();
                        }
                        catch (RepoException e2) {
                            // ignore (rollback)
                        }
                        throw new OperationFailedException("Global Variable update failed", uri, e);
                    }
                }
            }
        } else {
            // Unreadable content deletes the node. A missing node also ends up as
            // OperationFailedException.
            try {
                client.getNode(uri).deleteNode();
            } catch (RepoException e) {
                throw new OperationFailedException("Global Variable removal failed", uri, e);
            }
        }
    }

    /**
     * Reduces each nested entry's "name" to its last segment: "a/b/x" becomes "x". Names with no
     * '/' after the first character, or ending in '/', are left as is.
     */
    private Assoc stripVarNamePaths(Assoc data) {
        // strip the name paths from the variable names themselves

        if (null == data) return null;

        AssocKey nameKey = new AssocKey("name");
        for (int i = 0; i < data.getCount(); i++) {
            AssocPair pair = data.getNth(i);
            if (pair.getType().equals(AssocPair.assocName)) {
                Assoc dataVals = (Assoc) pair.getValue();
                String name = (String) dataVals.get(nameKey);
                int slashIx = name.lastIndexOf('/');
                if ((slashIx > 0) && (slashIx < (name.length() - 1))) {
                    dataVals.put(nameKey, name.substring(slashIx + 1));
                }
            }
        }
        return data;
    }

   /**
    * Returns the size of the <code>VFileStream</code> object as
    * expressed in the number of bytes it contains.
    *
    * @return the size of the <code>VFileStream</code> object
    */

    public long getSize() throws ObjectRepoException {
        if (null == cachedBytes)
            getInputStream();
        return cachedBytes.length;
    }

    /**
    * Returns the type of this file
    *
    * @return the object's type
    */

    public String getType() {
        return "substvar";
    }

   /**
    * Returns the complete URI location of the <code>VFile</code>
    * object.
    *
    * @return the complete URI location of the <code>VFile</code> object
    */

    public String getFullURI() {
        // Built from the factory root plus mName; mPath is not used here.
        return mFactory.getRootVPath().toString() + '/' + mName;
    }


   /**
    * Returns the relative URI location of the <code>VFile</code>
    * object.
    *
    * @return the relative URI location of the <code>VFile</code>
    *         object
    */

    public String getURI() {
        if (null != mPath)
            return mPath + '/' + mName;
        else
            return mName;
    }


   /**
    * Moving is not supported for global variable files.
    *
    * @param dest the location to move the file
    */

    public void moveTo(String dest, boolean overwrite) throws ObjectRepoException {
        throw new RuntimeException("Not supported");
    }


   /**
    * Returns the name of the <code>VFile</code> object.
    *
    * @return the name of the <code>VFile</code> object
    */

    public String getName() {
        // Last path segment of mName, or all of it when there is no '/'.
        int slash = mName.lastIndexOf('/');

        if (slash >= 0)
            return mName.substring(slash+1);
        else
            return mName;
    }

   /**
    * Renaming is not supported for global variable files.
    *
    * @param newName the name of the <code>VFile</code> object
    */

    public void renameTo(String newName) {
        throw new RuntimeException("Not supported");
    }

   /**
    * Returns the parent for the <code>VFile</code>
    * object, falling back to the global variable root
    * directory if the parent path is not found.
    *
    * @return the parent for the <code>VFile</code> object
    */

    public VFileDirectory getParent() throws ObjectRepoException {
        // If the parent path does not resolve, this falls back to the defaultVars/ root. A parent
        // that is not a directory is an error.
        VPath path = new VPath(mName);
        VFile vf = mFactory.get(path.getParent());
        if (vf == null) {
           vf = mFactory.get("defaultVars/");
        }
        if ((vf instanceof VFileDirectory) == false)
           throw new OperationFailedException("Invalid parent", path.getParent().toString());
        return (VFileDirectory) vf;
    }

   /**
    * Deletes the <code>VFile</code> object from the
    * repository.
    */

    public void delete() {
        // An invalidated file is a no-op.
        if (!mValid)
            return;

        mDeleted = true;

        // remove all of these variables from the repository
        ArrayList al = getVarNames();

        if (null != al) {
            Iterator i = al.iterator();
            while (i.hasNext()) {

                String varName = (String) i.next();
                try {
                    // Removal errors are ignored, so delete() never throws.
                    if (null != varName)
                        mFactory.getClient().removeGlobalVar(varName);

                } catch (RepoException e) {
                    // ignore
                }
            }
        }
        // Clearing the cache makes the next read rebuild from the repository.
        cachedBytes = null;

        mFactory.notifyListeners(new VFileEvent(this, System.currentTimeMillis(),
                                                VFileEvent.OBJECT_REMOVED));
    }

	/**
	 * Names of variables at this file's level. For URI defaultVars/a/b/defaultVars.substvar, path
	 * is "a/b" (24 - 21 = 3 chars), matching "a/b/x" but not "a/b/c/x". At the root, path is ""
	 * and only names without '/' match.
	 */
	ArrayList getVarNames() {
        ArrayList ret = new ArrayList();

        String path = getURI().substring("defaultVars".length()+1);
        int pathLen = path.length() - ("defaultVars.substvar".length() + 1);
        if (pathLen > 0) {
            path = path.substring(0, pathLen);
        } else {
            path = "";
            pathLen = 0;
        }

        try {
            String[] vars = mFactory.getClient().getAllGlobalVars();

            // A null list from the client gives null; a RepoException gives whatever was collected
            // so far.
            if (null == vars) return null;

            // Runs from the end, so results come in reverse order of the client's list.
            for (int i = vars.length - 1; i >= 0; i--) {
                // collect the variables under this path
                int ix = vars[i].lastIndexOf('/');
                if ((path.equals("") && (ix == -1)) || (!path.equals("") && vars[i].startsWith(path) && (ix != -1) && (ix <= pathLen))) {
                    ret.add(vars[i]);
                }
            }
        } catch (RepoException e) {
            // ignore errors for now
        }
        return ret;
    }


   /**
    * Returns the modification time of this <code>VFile</code> object.
    * The modification time is expressed in terms of milliseconds since
    * January 1, 1970 (UTC), or 0 if does not exist.
    *
    * @return the modification time of this <code>VFile</code> object
    */

    public long getModificationTime() {
        return mModTime;
    }


   /**
    * Changes the modification time of this <code>VFile</code> object.
    * The modification time is expressed in terms of milliseconds since
    * January 1, 1970 (UTC).
    *
    * @param modTime the new modification time of the <code>VFile</code> object
    */

    public void setModificationTime(long modTime) {
        mModTime = modTime;
    }


   /**
    * Returns whether this <code>VFile</code> object is new
    * (not yet created).
    *
    * @return true if this <code>VFile</code> object is a new file
    */

    public boolean isNew() {
        // A zero modification time marks a file not yet created.
        return (mModTime == 0);
    }


   /**
    * Returns whether this <code>VFile</code> object is writable,
    * which is the case unless the client is read-only.
    *
    * @return true if this <code>VFile</code> object can be written
    */

   public boolean isWritable() {
        if (mFactory.getClient().isReadOnly())
            return false;
        else
            return true;
	}


	long        mModTime = 0;
    private byte[]      cachedBytes;
    protected final static String GROUPING_GLOBALVALS = "globalVariables";

    // cached shared properties
    static GSVMapper gsvMapper = new GSVMapper();
    /**
     * Length of "/defaultVars/", which is 13.
     */
    static int prefixLen = "defaultVars".length() +2;

    int getId()
    {
        // Global variables have no numeric id; MAX_VALUE stands for "none".
        return Integer.MAX_VALUE; // no id's for global variables;
    }

    int getParentId()
    {
        try
        {
            return ((RepoGVDirectory)getParent()).getId();
        }
        catch (ObjectRepoException e)
        {
            // The same sentinel is returned when the parent can't be resolved.
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Loads the cache only; it neither writes to the repository nor touches mDirty. On a read
     * error the previous cache is kept.
     */
    void setData(InputStream is)
    {
        if (null == is)
        {
            cachedBytes = null;
            return;
        }
        // load the stream into the cached array
        try {
            byte[] buf = new byte[2048];
            ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
            int count;

            baos.reset();

            while ((count = is.read(buf, 0, buf.length)) != -1) {
                baos.write(buf, 0, count);
            }

            cachedBytes = baos.toByteArray();
            baos.close();
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Reads the contents of the file to recover the array of variables and their values.
     *
     * @return the array of name / value pairs specified for substitution
     */
    public SubstitutionVariable[] readDefaultVars() throws ObjectRepoException {
        InputStream is = getInputStream();
        return readDefaultVars(is, '/' + getURI());
    }

    /**
     * Returns null if the stream can't be mapped. Entries without a name, or that fail to parse,
     * are skipped, so the array may be empty.
     */
    protected SubstitutionVariable[] readDefaultVars(InputStream is, String uri)
    {
        ArrayList l = new ArrayList();
        Assoc tree = null;
        ObjectRepoException ore = null;

        try {
            tree = gsvMapper.map(is, uri, mFactory.getMapperContext());
        } catch (ObjectRepoException e) {
            return null;
        }

        String prefix = "";
        int endPrefix = uri.lastIndexOf('/');
        int startPrefix = uri.startsWith("defaultVars/") ?
                            "defaultVars/".length() : 0;
        if (startPrefix < endPrefix) {
            prefix = uri.substring(startPrefix, endPrefix + 1);
        }

        int size = tree.getCount();

        for (int i = 0; i < size; i++) {
            try
            {
                // Any exception while reading one entry skips just that entry.
                AssocPair pair = tree.getNth(i);
                if (pair.getName().equals("globalVariable") && pair.getType().equals(AssocPair.assocName)) {
                    Assoc vdata = (Assoc) pair.getValue();
                    String name = (String) vdata.get("name");
                    if ((null == name) || name.equals("")) continue;
                    String value     = (String) vdata.get("value");
                    String desc      = (String) vdata.get("description");
                    String depl      = (String) vdata.get("deploymentSettable");
                    String serv      = (String) vdata.get("serviceSettable");
                    String type      = (String) vdata.get("type");
                    String constraint= (String) vdata.get("constraint");
                    String mt        = (String) vdata.get("modTime");
                    // Same defaults as buildVariable: deployable unless stated, not
                    // service-settable unless stated.
                    boolean deploy = ((null == depl) || (Boolean.valueOf(depl)));
                    boolean service = ((null != serv) && (Boolean.valueOf(serv)));
                    long modTime = (null == mt) ? System.currentTimeMillis() : Long.parseLong(mt);
                    SubstitutionVariable goober = new SubstitutionVariable(name, value, desc, deploy, service, type, constraint, modTime);
                    l.add(goober);
                }
            } catch (Exception e)
            {
            }
        }

        SubstitutionVariable[] ret = new SubstitutionVariable[l.size()];
        l.toArray(ret);

        return ret;
    }

    /**
     * Builds up the contents of the repository object (an assoc) from the SubstitutionVariable array provided
     * @param vars the list of variables to store, specified using relative names
     * @return the name / value pairs stored as an assoc in the vfile repository
     */
    public ByteArrayOutputStream writeDefaultVars(SubstitutionVarArray vars) throws ObjectRepoException {
        // With no variables under the path, nothing is mapped and the stream stays empty.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // binding name for the object is the URI path of this virtual file
        // but, the uri points to this file, so construct the directory URI
        String path = ('/' + getParent().getURI()).substring(prefixLen);
        SubstitutionVariable[] sv = vars.getByPrefix(path, false);

        if (!((null == sv) || (sv.length <= 0))) {
            GlobalName name = (null == path) ? null : new GlobalName(path);

            ObjAssoc metadata = new ObjAssoc(name);

            for (int i = 0; i < sv.length; i++) {
                if (null != sv[i]) { // ignore null entries
                    String varName = sv[i].getName();
                    Assoc a = new Assoc();

                    // may be an absolute URI!
                    int ix = 0;
                    // The check is "> 0", so only a name with a path before its last '/' is cut:
                    // "a/b/x" is stored as "x".
                    if ((ix = varName.lastIndexOf('/')) > 0) {
                        a.append("name", varName.substring(ix+1));
                    } else {
                        a.append("name", varName);
                    }

                    a.append("value", sv[i].getValue());

                    if (null != sv[i].getDescription())
                        a.append("description", sv[i].getDescription());
                    // Both flags are always written, so the read defaults never replace a stored
                    // false deploymentSettable.
                    a.append("deploymentSettable", sv[i].isDeploymentSettable() ? "true" : "false");
                    a.append("serviceSettable", sv[i].isServiceSettable() ? "true" : "false");

                    if (null != sv[i].getType())
                        a.append("type", sv[i].getType());
                    if (null != sv[i].getConstraint())
                        a.append("constraint", sv[i].getConstraint());

                    // Writing modTime keeps it across a reload; otherwise reading would stamp the
                    // current time.
                    a.append("modTime", Long.toString(sv[i].getModTime()));

                    metadata.append("globalVariable", a);
                }
            }
            gsvMapper.map(metadata, baos, mFactory.getMapperContext());
        }
        return baos;
    }

	/**
	 * Drops the cache so the next getInputStream() reloads from the repository.
	 */
	public void refresh() {
		try {
        	update(null);
		} catch (ObjectRepoException e) {
			// ignore
		}
	}
}
