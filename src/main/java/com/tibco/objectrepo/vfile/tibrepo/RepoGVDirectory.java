/*
 * Presents the slash-separated global variable names from the repository client as a virtual
 * directory tree. Each directory's children are an optional defaultVars.substvar file plus one
 * subdirectory per distinct next name segment below its path. loadChildren builds that list once,
 * while mChildren is null, and getChildCount calls it before counting.
 */
package com.tibco.objectrepo.vfile.tibrepo;

import com.tibco.infra.repository.RepoException;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.VPath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

class RepoGVDirectory extends RepoDirectory {

    RepoGVDirectory(RepoVFileFactory factory, VPath uriPath) {
        super(factory, null, uriPath.toString());
        // The trailing slash is dropped so later append calls join segments with a single slash.
        if (uriPath.isDirectory())
            mUriPath = new VPath(uriPath.toStringNoTrailingSlash());
        else
            mUriPath = uriPath;
    }

    public synchronized int getChildCount() throws ObjectRepoException {
        if (mValid == false)
            throw new NotAllowedException("Attempting action on invalidated VFile");

        loadChildren(false);

        return mChildren.size();
    }

    void loadChildren(boolean recurse) {
        // Children are the defaultVars file plus one directory
        // per distinct variable-name prefix below this path.

        if (mChildren == null) {
            try {
                mChildren = new ArrayList();
                // The file is added only if the factory returns one; an ObjectRepoException skips
                // it, but the variable scan still runs.
                VFile vf = mFactory.get(mUriPath.append("defaultVars.substvar"));
                if (vf != null)
                  mChildren.add(vf);
            }
            catch (ObjectRepoException oe) {}

            try {
            int ix;

            // we're looking for all names following path (up to the next '/')
            HashSet h = new HashSet();

            String path = "";
            // For a path outside /defaultVars/, or at its root, path stays "" and every variable
            // name is scanned.
            VPath dirPath = mUriPath.getPathRelativeTo("/defaultVars/");

            if (null != dirPath) {
                path = dirPath.toString();
                // The trailing slash makes the prefix test match whole segments, so "a/" does not
                // match "ab/x".
                if ((path.length() > 0) && !path.endsWith("/"))
                    path = path + "/";
            }
            int pathLen = path.length();

            String[] vars = mFactory.getClient().getAllGlobalVars();

            if (null != vars) {
                for (int i = 0; i < vars.length; i++) {
                    // collect only the immediate child varNames
                    if ((0 != pathLen) && !(vars[i].startsWith(path)))
                        continue;

                    // With path "a/", the names "a/b/x", "a/b/y" and "a/z" yield the segment "b"
                    // twice and no directory for "a/z". At the root, a name starting with '/'
                    // gives index 0 and is skipped.
                    if ((ix = vars[i].indexOf('/', pathLen)) > 0) {
                        // intermediate name - add this to the list of unique names
                        String newDir = vars[i].substring(pathLen, ix);
                        // The HashSet keeps only the first occurrence of each segment, so each
                        // subdirectory is created once.
                        if (h.add(newDir)) {
                            VPath cpath = mUriPath.append(newDir+"/");
                            RepoGVDirectory vf = new RepoGVDirectory(mFactory, cpath);
                            if (null != vf) {
                                mChildren.add(vf);
                            }
                        }
                    }
                }
            }
            } catch (RepoException e) {
            } catch (NotAllowedException e) {
            }
        }

        if (recurse) {
            Iterator i = mChildren.iterator();
            while (i.hasNext()) {
                Object o = i.next();
                if (o instanceof RepoGVDirectory)
                    ((RepoGVDirectory)o).loadChildren(true);
            }
        }
    }

    public VFileStream createChild(String name, String type) throws ObjectRepoException {
        // "defaultVars" is matched ignoring case, and the type must be exactly "substvar"; any
        // other name or type throws.
        if ((null != name) && (null != type) && type.equals("substvar") &&
            name.equalsIgnoreCase("defaultVars"))
            return new RepoGV(mFactory, mUriPath.append("defaultVars.substvar").toString());
        throw new NotAllowedException("Illegal parameter");
    }

    public VFileDirectory createDirectory(String name) throws ObjectRepoException {
        return new RepoGVDirectory(mFactory, mUriPath.append(name));
    }

    public String getName() {
        return mName;
    }

    VPath mUriPath;

    int getId()
    {
        return Integer.MAX_VALUE;
    }

    int getParentId()
    {
        VFileDirectory dir = null;
        try
        {
            dir = getParent();
        }
        catch (ObjectRepoException e) {} // ignore
        if (null != dir)
        {
            // The parent is cast to RepoDirectory to read its id; if there is no parent or the
            // lookup fails, Integer.MAX_VALUE is returned.
            return ((RepoDirectory)dir).getId();
        }
        else return Integer.MAX_VALUE;
    }
}
