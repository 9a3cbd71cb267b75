/*
 * Represents a repository directory node as a virtual-file directory, keeping a lazily built list
 * of child file wrappers in mChildren. On first use the list is started empty and the global names
 * of the node's child objects are handed to the factory's migrateToStream. createChild and
 * createDirectory make new repository nodes, wrap them and add them to that list. refresh
 * re-fetches the node and, when children were already loaded, rebuilds the list and diffs it by
 * name against the old one, telling the factory which files were added, kept or removed.
 * renameChildren and moveChildren walk the loaded subtree depth first, rewriting each child's path
 * and returning RenamedChild records that updateObjs applies afterwards.
 */
package com.tibco.objectrepo.vfile.tibrepo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.ClientResetException;
import com.tibco.infra.repository.InstanceLockedException;
import com.tibco.infra.repository.NodeExistsException;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.objectrepo.ExistsException;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.RepoSecurityException;
import com.tibco.objectrepo.mapper.BaseMapper;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.VPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/* default */ class RepoDirectory extends RepoNodeVFileImpl implements VFileDirectory {

    /* default */ ArrayList mChildren;
    /* default */ ArrayList mDeletedChildren;

    /* default */ RepoDirectory(){}

    /* default */ RepoDirectory(RepoVFileFactory f, RepoNode node, String uri){
        super(f, node, uri);
    }

    /* default */ RepoDirectory(RepoVFileFactory f, RepoNode node, boolean partialMetaData, String uri){
        super(f, node, partialMetaData, uri);
    }

    /*
    * returns the number of children of this directory.
    */
    public synchronized int getChildCount() throws ObjectRepoException {
        // Rejects calls on an invalidated wrapper, or one with no repository node, before the
        // child list is touched.
        if(!mValid || null == mNode)
            throw new NotAllowedException("Attempting action on invalidated VFile");

        try{
            // Builds the list only if it has not been built yet; a repository failure is rewrapped
            // with this directory's URI.
            loadChildren(false);
        }catch(RepoException re){
            throw new OperationFailedException("Could not retrieve child count", getURI(),
                    re);
        }
            
        return (mChildren == null ? 0 : mChildren.size());
    }

    /*
    * returns the file contained by this compound.
    */
    public Iterator getChildren() throws ObjectRepoException {
        // Uses the cached list when one exists.
        return getChildren(false);
    }
    /**
     * Unlike getChildCount this is not synchronized and does not check mValid, and it iterates the
     * cached list itself rather than a copy.
     */
    public Iterator getChildren(boolean toForceReload) throws ObjectRepoException {
        try{
            // toForceReload reaches the factory only when the list is first built; an already
            // loaded list is returned as it is.
            loadChildren(toForceReload);
        }catch(RepoException re){
            throw new OperationFailedException("Could not retrieve children", getURI(),
                    re);
        }
        if(null == mChildren)
            return new ArrayList(0).iterator();
        return mChildren.iterator();
    }

    public VFileStream createChild(String fileName, String className) throws ObjectRepoException {
        GlobalName gn = null;
        RepoNode createdNode;
        RepoObject newVFile;

        // An invalidated directory returns null here instead of throwing, unlike getChildCount.
        if(!mValid)
            return null;

        /*
        * I have a few minor syntax checks.
        */
        String tuoUri = null;
        // The child URI is built by plain concatenation, so the directory URI is expected to end
        // with a separator: URI proj/dir/ with fileName a gives /proj/dir/a, while the root gives
        // /a.
        if(getURI().equals("/"))
            tuoUri = getURI() + fileName;
        else
            tuoUri = "/" + getURI() + fileName;

        // Appends the type as an extension unless it is already there: a with className xml
        // becomes a.xml, and a.xml stays a.xml. A null fileName or className appends nothing.
        if(fileName != null && className != null && !fileName.endsWith("." + className))
            tuoUri += "." + className;

        BaseMapper foundMapper = null;
        try{
            // A null className selects the registry's binary mapper; otherwise the mapper
            // registered for that type converts the URI.
            if (className == null) {
                foundMapper = mFactory.getMapperRegistry().getBinaryMapper();
            } else {
                foundMapper = mFactory.getMapperRegistry().getMapperByType(className);
            }

            // The new node lives in the same repository instance as this directory, and the mapper
            // turns the child URI into its name within that instance.
            gn = new GlobalName(mNode.getName().getInstance(),
                    foundMapper.uriToGN(tuoUri, mFactory.getMapperContext()));

            RepoNode node = null;
            // For mappers whose top node is a directory, an existing directory with the same name
            // is reused, but an existing non-directory node still fails as a name clash.
            if (null != foundMapper && foundMapper.topRepoNodeIsDir()) {
                try {
                    node = mFactory.getClient().createDirectory(gn);
                } catch (NodeExistsException exists) {
                    RepoNode alternate = mFactory.getClient().getNode(gn, false, false, false, false);
                    if (alternate instanceof RepoDirNode) {
                        node = alternate;
                    } else {
                        throw exists;
                    }
                }
            } else {
                // Other mappers get a plain object node with an empty Assoc.
                node = mFactory.getClient().createObject(gn, new Assoc());
            }

            createdNode = node;
        }catch(NodeLockedException nle){
            // The specific repository exceptions are caught before RepoException, each mapped to
            // the matching object-repo exception with the global name as context; putting
            // RepoException first would send them all to the generic branch.
            throw new ExistsException("Can not create, node exists and is locked",
                    gn.toString(), nle);
        }catch(NodeExistsException ne){
            throw new ExistsException("Can not create, node exists", gn.toString(), ne);
        }catch(InstanceLockedException ile){
            throw new RepoSecurityException("Project is locked", gn.toString(), ile);
        }catch(ClientResetException cre){
            throw new OperationFailedException("Server reset", gn.toString(), cre);
        }catch(com.tibco.infra.repository.OperationFailedException ofe){
            throw new OperationFailedException("general failure during create", gn.toString(),
                    ofe);
        }catch(com.tibco.infra.repository.NotAllowedException nae){
            throw new NotAllowedException("Create not allowed", gn.toString(),
                    nae);
        }catch(RepoException re){
            throw new OperationFailedException("Failure during create", gn.toString(), re);
        }

        // The wrapper keeps the mapper chosen above and the extended URI, starts dirty, and is
        // registered in the cached child list.
        newVFile = new RepoObject(mFactory, createdNode, className, tuoUri, foundMapper);
        newVFile.mDirty = true;
        if(null == mChildren)
            mChildren = new ArrayList();
        addChild(newVFile);
        
        return newVFile;
    }

    public VFileDirectory createDirectory(String dirName) throws ObjectRepoException {
        if(!mValid)
            return null;

        // No mapper is involved here: the directory's global name is this node's name with dirName
        // appended.
        GlobalName gn = mNode.getName().append(dirName);
        RepoNode createdNode = null;

        try{
            createdNode = mFactory.getClient().createDirectory(gn);
        }catch(NodeLockedException nle){
            /* the node already exists.*/
            throw new ExistsException("Can not create, node exists and is locked",
                    gn.toString(), nle);
        }catch(NodeExistsException ne){
            /* the node already exists.*/
            throw new ExistsException("Can not create, node exists", gn.toString(), ne);
        }catch(InstanceLockedException ile){
            throw new RepoSecurityException("Project is locked", gn.toString(), ile);
        }catch(ClientResetException cre){
            throw new OperationFailedException("Server reset", gn.toString(), cre);
        }catch(com.tibco.infra.repository.OperationFailedException ofe){
            throw new OperationFailedException("general failure during create", gn.toString(),
                    ofe);
        }catch(com.tibco.infra.repository.NotAllowedException nae){
            throw new NotAllowedException("Create not allowed", gn.toString(),
                    nae);
        }catch(RepoException re){
            throw new OperationFailedException("Failure during create", gn.toString(), re);
        }

        // The child URI gets a leading and a trailing slash: at the root this gives /sub/, and
        // under proj/ it gives /proj/sub/.
        RepoDirectory newDir = new RepoDirectory(mFactory, createdNode,
                (getURI().equals("/") ? "" : "/") + getURI() + dirName + "/");
        if(null == mChildren)
            mChildren = new ArrayList();
        addChild(newDir);
        return newDir;
    }

    /**
     * Flags every available file whose recorded references contain newNode as having missing
     * references; a null node is ignored. Each entry of the factory's list is cast to RepoObject,
     * and the scan is linear in the number of available files.
     */
    protected void checkForMissing(RepoNode newNode){
        if(null == newNode)
            return;
        ArrayList allFiles = mFactory.getAllAvailFiles();
        int size = allFiles.size();
        for(int i = 0; i < size; i++){
            RepoObject rf = (RepoObject)allFiles.get(i);
            if(rf.mReferencedNodes != null && rf.mReferencedNodes.contains(newNode))
                rf.markHasMissingRefs();
        }
    }

    /**
     * Deletes depth first: children are loaded, files referring to this node are flagged, and each
     * child deletes itself before super.delete removes this node. If loading fails, mChildren is
     * left null and no child is deleted.
     */
    public void delete(){
        try{
            loadChildren(false);
        }catch(RepoException re){
        }
        checkForMissing(mNode);
        if(null != mChildren){
            for(Iterator itr = (mChildren.iterator()); itr.hasNext(); ){
                RepoNodeVFileImpl file = (RepoNodeVFileImpl)itr.next();
                file.delete();
            }
            mChildren.clear();
        }

        /*
        * remove the directory last.
        */
        super.delete();
    }

    /**
     * Matches by equals; an unloaded list or a file that is not in the list is a no-op.
     */
    synchronized void removeChild(RepoNodeVFileImpl file){
        if(null == mChildren)
            return;
        mChildren.remove(file);
    }

    /**
     * Creates the list on demand and skips a file already present by equals, so repeated adds
     * never duplicate an entry.
     */
    synchronized void addChild(RepoNodeVFileImpl file){
        if(null == mChildren)
            mChildren = new ArrayList();
        if(!mChildren.contains(file))
            mChildren.add(file);
    }

    /**
     * Does nothing once mChildren exists, whatever force is. Otherwise it starts an empty list and
     * passes the global names of this node's child objects, with force, to migrateToStream. With
     * no node, the subtree under this URI is migrated instead.
     */
    synchronized void loadChildren(boolean force) throws RepoException {
        if(null != mChildren)
            return;

        mChildren = new ArrayList();

        if(null != mNode){
            /*
            * this goes through the repo.
            */
            try{
                // Null entries from the repository iterator are skipped.
                Iterator list = ((RepoDirNode)mNode).getChildObjects(false, false);

                RepoNode tmpNode;
                ArrayList tmpList = new ArrayList();
                while(list.hasNext()){
                    if(null != (tmpNode = (RepoNode)list.next())){
                        tmpList.add(tmpNode.getName().toString());
                    }
                }
                /*
                * pass to migrate.  
                */
                String[] childList = new String[tmpList.size()];
                tmpList.toArray(childList);

                mFactory.migrateToStream(childList, force);
            }catch(RepoException re){
                /* detach me, I'm throwing.  */
                mChildren = null;
                // Resetting to null lets a later call retry the load instead of treating the empty
                // list as loaded.
                throw re;
            }
        }else{
            // Without a node the subtree path is passed with force set to false.
            mFactory.migrateSubtreeToStream("/" + getURI(), false);
        }
    }

    public void refresh(){
        /*
        * this is a deep refresh.
        */
        if(!mValid)
            return;

        // The deleted flag is cleared even when the node cannot be re-read below.
        mDeleted = false;
        try{
            if(null != mNode){
                GlobalName gn = mNode.getName();
                // The client is reloaded before the node is fetched again by its global name; any
                // repository failure is swallowed, so the old mNode stays in place.
                mFactory.reloadClient();
                mNode = mFactory.getClient().getNode(gn, false,
                        false, false, false);
            }
        }catch(RepoException re){
        }
        
        /*
        * if my children are not loaded, then their states will load just fine
        * off the store.  If they are loaded, I need to do some resyncing, to
        * correctly add and remove children.
        */
        if(mChildren != null){
            refreshChildren();
        }
    }

    synchronized void refreshChildren(){
        if(null == mChildren)
            return;
        
        // Nulling the field makes loadChildren rebuild it. If that load fails, mChildren ends up
        // null again, newList is null, and compareChildren reports every old child as deleted.
        ArrayList oldList = mChildren;
        mChildren = null;

        try{
            loadChildren(false);
        }catch(RepoException re){
        }
        ArrayList newList = mChildren;
        ArrayList intersect = new ArrayList();
        ArrayList added = new ArrayList();
        ArrayList deleted = new ArrayList();

        // The intersect list holds the old instances, so wrappers that still exist survive the
        // refresh.
        compareChildren(newList, oldList, added, intersect, deleted);

        /*
        * alright, distribute the news.
        */
        for(Iterator itr = added.iterator(); itr.hasNext(); ){
            // Newly seen files are refreshed, kept ones are re-registered with the factory, and
            // vanished ones are removed from it.
            VFile file = (VFile)itr.next();
            file.refresh();
        }
        for(Iterator itr = intersect.iterator(); itr.hasNext(); ){
            RepoNodeVFileImpl file = (RepoNodeVFileImpl)itr.next();
            mFactory.add(file);
        }
        for(Iterator itr = deleted.iterator(); itr.hasNext(); ){
            RepoNodeVFileImpl file = (RepoNodeVFileImpl)itr.next();
            mFactory.remove(file);
        }
    }

    /**
     * Diffs two child lists by name with a sorted merge: both are copied to arrays, sorted and
     * walked together. Example: new [a,c,d] and old [a,b,d] give common [a,d] taken from old,
     * deleted [b] and added [c]. A null newList counts as empty, but oldList must not be null.
     * Each name pairs at most once, so duplicate names match one to one.
     */
    public void compareChildren(ArrayList newList, ArrayList oldList,
            ArrayList addedChildren,
            ArrayList commonChildren, ArrayList deletedChildren){

        RepoNodeVFileImpl[] sortedNewList = null;
        if(null != newList){
            sortedNewList = new RepoNodeVFileImpl[newList.size()];
            newList.toArray(sortedNewList);
        }else
            sortedNewList = new RepoNodeVFileImpl[0];
        RepoNodeVFileImpl[] sortedOldList = new RepoNodeVFileImpl[oldList.size()];
        oldList.toArray(sortedOldList);

        VFileNameComparator comparator = new VFileNameComparator();

        // Sorting the copies leaves the caller's lists in their original order.
        Arrays.sort(sortedNewList, comparator);
        Arrays.sort(sortedOldList, comparator);

        int idxnew = 0;
        int idxold = 0;

        while(idxnew < sortedNewList.length && idxold < sortedOldList.length){

            int order = sortedNewList[idxnew].getName().compareTo(
                    sortedOldList[idxold].getName());
            // A smaller new name has no partner in old, so it was added; a smaller old name has no
            // partner in new, so it was removed.
            if(order < 0){
                addedChildren.add(sortedNewList[idxnew]);
                idxnew += 1;
                continue;
            }
            if(order > 0){
                deletedChildren.add(sortedOldList[idxold]);
                idxold += 1;
                continue;
            }
            commonChildren.add(sortedOldList[idxold]);
            idxold += 1;
            idxnew += 1;
        }
        /*
        * some of old, some of new leftover?
        * everything left in old is gone, everything left in new is added.
        */
        for(int i = idxnew; i < sortedNewList.length; i += 1)
            addedChildren.add(sortedNewList[i]);
        for(int i = idxold; i < sortedOldList.length; i += 1)
            deletedChildren.add(sortedOldList[i]);
    }

    /**
     * Replaces the path element at pathPosition with newDirName for every loaded descendant, depth
     * first, and tells the factory each old and new full URI. Returns a flat list of RenamedChild
     * records for RepoObjects only; a directory contributes just its descendants' records, and an
     * unloaded child list contributes nothing.
     */
    synchronized ArrayList renameChildren(int pathPosition, String newDirName)
            throws OperationFailedException {
        /*
        * I'm renaming one of my children directories.
        */

        /* save a bit of space if I'm empty.  */
        ArrayList movedObjs = new ArrayList();
        if(null == mChildren)
            return movedObjs;
        RepoNodeVFileImpl file = null;

        for(int i = 0; i < mChildren.size(); i += 1){
            file = (RepoNodeVFileImpl)mChildren.get(i);
            /*
            * the following only applies to a file in memory.
            */
            if(file instanceof RepoObject){
                ((RepoObject)file).loadIfNeeded();
            }
            /*
            * I changed my name to a new value, both in memory and against the
            * repo.  Affect my family as well according to my new naming.
            */
            VPath oldFullPath = new VPath("/" + file.getURI());
            // The same pathPosition is passed unchanged into the recursion, so it indexes the same
            // element in every descendant's path.
            VPath newPath = new VPath(file.mPath).replacePathElement(pathPosition,
                    newDirName);
            if(file instanceof RepoDirectory){
                RepoDirectory rd = (RepoDirectory)file;
                /* do the children first, I'm gonna whack myself.  */
                rd.checkForMissing(file.mNode);
                // Descendants are renamed while this child's mPath still holds the old value.
                movedObjs.addAll(rd.renameChildren(pathPosition, newDirName));
            }
            file.mPath = newPath.toString();
            file.mDirty = true;

            // getURI is read again after mPath changes, so the factory receives the URI as it
            // stands after the update.
            mFactory.renameChild(oldFullPath, new VPath("/" + file.getURI()) );
            if(file instanceof RepoObject){
                ((RepoObject)file).checkForMissing(null);
                movedObjs.add(new RenamedChild((RepoObject)file, oldFullPath,
                        newPath));
            }
        }
        return movedObjs;
    }

    /**
     * Holds one moved object with its full paths before and after, so that updateObjs can apply
     * them once the whole walk is done.
     */
    private class RenamedChild{
        RepoObject file;
        VPath oldPath;
        VPath newPath;

        RenamedChild(RepoObject theFile, VPath oldPath, VPath newPath){
            file = theFile;
            this.oldPath = oldPath;
            this.newPath = newPath;
        }
    }

    /**
     * Moves the loaded subtree from oldPath to newPath. For each child, the oldPath elements in
     * its containing path are replaced with newPath, and its new full path is that path plus its
     * name. Directories recurse using their own old and new full paths.
     */
    synchronized ArrayList moveChildren(VPath oldPath, VPath newPath)
            throws OperationFailedException {
        /*
        * I'm using children path elements to as the basis of re-binding.
        */

        /* save a bit of space if I'm empty.  */
        ArrayList movedObjs = new ArrayList();
        if(null == mChildren)
            return movedObjs;
        RepoNodeVFileImpl file = null;

        VPath oldChildPath = null;
        VPath newChildPath = null;

        for(int i = 0; i < mChildren.size(); i += 1){
            file = (RepoNodeVFileImpl)mChildren.get(i);
            oldChildPath = new VPath("/" + file.getURI());
            VPath newParentPath = null;
            newChildPath = null;

            try{
                VPath newPathTmp = new VPath(file.mPath);
                newParentPath = newPathTmp.replacePathElements(oldPath, newPath );
                String endDelim = "";
                if(file instanceof VFileDirectory)
                    endDelim = "/";

                // mPath is treated as the containing path and mName as the entry name: if
                // newParentPath prints as P and the child is a directory named d, the new full
                // path is P/d/, and for a file named f it is P/f.
                newChildPath = new VPath(newParentPath.toString() + "/" + file.mName + endDelim);
            }catch(NotAllowedException nae){
                // VPath errors become OperationFailedException carrying the child's URI and end
                // the walk, leaving the earlier children already rewritten.
                throw new OperationFailedException("Could not move child", file.getURI(), nae);
            }

            /*
            * the following only applies to a file in memory.
            */
            if(file instanceof RepoObject){
                ((RepoObject)file).loadIfNeeded();
            }
            /*
            * I changed my name to a new value, both in memory and against the
            * repo.  Affect my family as well according to my new naming.
            */
            if(file instanceof RepoDirectory){
                // The recursion uses this child's old and new full paths, computed before its
                // mPath changes, as the prefixes for its own children.
                RepoDirectory rd = (RepoDirectory)file;
                /* do the children first, I'm gonna whack myself.  */
                movedObjs.addAll(rd.moveChildren(oldChildPath, newChildPath));
            }
            else{
                /*
                * actually update the object in memory.
                */
                movedObjs.add(new RenamedChild((RepoObject)file, oldChildPath,
                        newChildPath));
            }
            /*
            * update the path.
            */
            file.mPath = newParentPath.toString();
            file.mDirty = true;
            
            // The factory re-keys the child from its old full path to its new one; for a directory
            // this happens after all of its descendants were moved.
            mFactory.renameChild(oldChildPath,
                    newChildPath);
        }
        return movedObjs;
    }

    /*
    * this is to enumerate all files and update all references to our
    * previously moved files.  I expect non-null arg.
    */
    void updateObjs(ArrayList renamedObjs) throws OperationFailedException{
        // Records are applied in list order, after the rename or move walk has finished, each
        // updating its object's nodes from the old path to the new one.
        for(int i = 0; i < renamedObjs.size(); i += 1){
            RenamedChild rc = (RenamedChild)renamedObjs.get(i);
            rc.file.updateNodes(rc.oldPath, rc.newPath);
        }
    }

    /**
     * Orders wrappers by getName: a null first name sorts before anything, and two null names are
     * equal.
     */
    class VFileNameComparator implements Comparator{
        public int compare(Object obj1, Object obj2){
            String name1 = ((RepoNodeVFileImpl)obj1).getName();
            String name2 = ((RepoNodeVFileImpl)obj2).getName();
            if(null == name1 && null == name2)
                return 0;
            if(null == name1)
                return -1;
            return name1.compareTo(name2);
        }
    }

}
