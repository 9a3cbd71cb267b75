/*
 * Ties a repository node to a VFile name (mName) and container path (mPath), translating between
 * repository global names and slash-separated URIs through the factory's mapper registry. The
 * constructor derives the name and path from a URI, or from the node's global name when no URI is
 * given, and can register the instance with the factory. getURI and getFullURI rebuild paths from
 * those two fields. renameTo and moveTo rename the node (directories only), re-key the factory,
 * update subclass state through RepoObject or RepoDirectory, and then notify listeners. clear,
 * unAdded, unRenamed and unDeleted let package code reset the deleted and dirty flags or the
 * factory entry.
 */
package com.tibco.objectrepo.vfile.tibrepo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileEvent;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.xml.data.primitive.ExpandedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

class RepoNodeVFileImpl 
    implements  com.tibco.objectrepo.vfile.VFile {
    
    /**
     * Leaves every field at its default: null factory, node, name and path, and mValid false.
     * Nothing is registered with a factory.
     */
    RepoNodeVFileImpl(){}
    
    RepoNodeVFileImpl(RepoVFileFactory vfileFactory, RepoNode node,
            String uri) {
         // Delegates with register set to true, so the new instance is added to the factory.
         this(vfileFactory, node, true, uri);
    }
    
    RepoNodeVFileImpl(RepoVFileFactory vfileFactory, RepoNode node,
            boolean register, String uri) {
        mFactory = vfileFactory;
        mNode = node;
        // Every new instance starts dirty; only clear() resets the flag.
        mDirty = true;
        if (null != mNode) {
            
            // A global name of depth 0 is the root: name and path are both empty, and the uri
            // argument is ignored.
            if (0 == mNode.getName().depth()) {
                mName = "";
                mPath = "";
            } else {
                String myUri=uri;
                if (null == uri) {
                    // With no URI supplied, it is derived from the node's global name in the
                    // factory's mapper context.
                    myUri=vfileFactory.getMapperRegistry().globalNameToUri(node.getName(),vfileFactory.getMapperContext());
                }
                // A slash directly before '#' is removed, and pound moves back one place so it
                // still indexes the '#': "a/b/#f" becomes "a/b#f". Otherwise a trailing slash is
                // dropped: "a/b/" becomes "a/b".
                int pound=myUri.indexOf('#');
                if (pound>0 && myUri.charAt(pound-1)=='/') {
                    myUri= myUri.substring(0,pound-1) + myUri.substring(pound);
                    pound--;
                } else if (myUri.endsWith("/")) {
                    myUri=myUri.substring(0,myUri.length()-1);
                }
                // Example: for "proj/dir/file.x#frag", lastSlash is 8, mPath becomes "/proj/dir",
                // and mName is the text between index 9 and the '#', giving "file.x".
                int lastSlash=myUri.lastIndexOf('/');
                if (lastSlash >= 0) {
                    // A URI such as "/x" has its last slash at index 0, which gives an empty path
                    // and the name "x".
                    if (0 != lastSlash) {
                        if (myUri.startsWith("/")) {
                            mPath = myUri.substring(0,lastSlash);
                        } else {
                            mPath = "/" + myUri.substring(0,lastSlash);
                        }
                    } else {
                        mPath = "";
                    }
                    if (myUri.length() > lastSlash) {
                        // The fragment is cut off only when the '#' comes after the last slash; a
                        // '#' earlier in the URI leaves the whole last segment as the name.
                        if (pound>lastSlash)
                            mName = myUri.substring(lastSlash + 1,pound);
                        else
                            mName = myUri.substring(lastSlash + 1);
                    }
                } else {
                    // With no slash at all, the name is the URI up to any '#' at index 1 or later,
                    // and the path is empty.
                    mPath = "";                
                    if (pound>0)
                        mName = myUri.substring(0,pound);
                    else 
                        mName = myUri;
                }
                
            }
        } else if (null != uri){
            // With no node, the name and parent path come from parsing uri as a VPath, and a
            // trailing slash on the path is stripped. If both node and uri are null, mName and
            // mPath stay null.
            VPath fkpath=new VPath(uri);
            if (0 < fkpath.depth()) {
                mName=fkpath.getShortName();
            } else {
                mName="";
            }
            VPath parentPath=fkpath.getParent();
            if (null != parentPath && 0 < parentPath.depth()) {
                mPath=parentPath.toString();
            } else {
                mPath = "";
            }
            if (mPath.endsWith("/")) {
                mPath=mPath.substring(0,mPath.length()-1);
            }
        }
        
        // With register false the factory does not know about this instance, but it is still
        // marked valid.
        if (register)
            mFactory.add(this);
        mValid = true;
        
    }
    
    /**
     * Nothing is stored as a property; this and the other property accessors below all return
     * null.
     */
    public Object getProperty (ExpandedName property){
        return null;
    }
    
    public Object setProperty (ExpandedName property,Object value){
        return null;
    }
    
    public Object removeProperty (ExpandedName property){
        return null;
    }
    
    public Set getPropertyNames (){
        return null;
    }
    
    public Iterator getAllProperties (){
        return null;
    }
    
    /**
     * Concatenates the factory URI, the path without its leading slash plus '/', and the name. A
     * non-root directory gets a trailing '/'. Example: with factory URI U, mPath "/a/b" and
     * directory name "c", the result is U + "a/b/c/".
     */
    public String getFullURI(){
        StringBuffer fullpath = new StringBuffer(mFactory.getURI());
        if (!mPath.equals("")) {
            if (mPath.charAt(0) == '/'){
                fullpath.append(mPath.substring(1));
            } else {
                fullpath.append(mPath);
            }
            fullpath.append('/');
        }
        fullpath.append(mName);
        if ((this instanceof com.tibco.objectrepo.vfile.VFileDirectory) && !mName.equals(""))
            fullpath.append("/");
        return fullpath.toString();
    }
    
    
    /**
     * Builds the project-relative form with no leading slash. A directory always ends in '/', so
     * the root directory (empty path and name) yields "/".
     */
    public String getURI(){
        StringBuffer path=new StringBuffer();
        if ((null != mPath) && (mPath.startsWith("/"))) {
            path.append(mPath.substring(1));
        } else {
            path.append(mPath);
        }            
        
        if (0<path.length())  {
            path.append("/");
        }
        if ((this instanceof com.tibco.objectrepo.vfile.VFileDirectory) && !(mName.endsWith("/"))) {
            
            return  path.append(mName + "/").toString();
        }
        return path.append(mName).toString();
    }
    
    /**
     * A null target is rejected, and so is a stream target ending in '/'. On an invalid VFile the
     * method returns without doing anything.
     */
    public void moveTo(String newPath, boolean overwrite) throws ObjectRepoException {
        if (null == newPath) {
            throw new NotAllowedException("Illegal null parameter");
        }
        if (newPath.endsWith("/") && (this instanceof com.tibco.objectrepo.vfile.VFileStream)) {
            throw new NotAllowedException("May not rename a stream to a directory",newPath);            
        }
        if (mValid) {
            // Both old forms are captured before any field changes. The slash-prefixed URI is the
            // factory key and the full URI goes into the event.
            String oldfullpath="/" + getURI();
            String oldPath=getFullURI();
            VPath to=new VPath(newPath);
            VPath abs=null;
            try {
                // Resolves newPath against the factory root. A NotAllowedException and a null
                // result are both treated as a root or out-of-project target.
                abs=to.getAbsoluteProjectPath(mFactory.getRootVPath());
            } catch (com.tibco.objectrepo.NotAllowedException oops) {
                abs=null;
            }
            if (null == abs) {
                throw new NotAllowedException("May not rename to root or outside the project",newPath);
            }
            
            // The repository global name is computed from newPath as given, not from the resolved
            // abs.
            String newFullPathToGlobalName = mFactory.getMapperRegistry().uriToGN(newPath,mFactory.getMapperContext());
            VPath mvFrom=new VPath(oldfullpath);
            // A RepoObject loads its content before anything is renamed.
            if (this instanceof RepoObject) {
                ((RepoObject)this).loadIfNeeded();
            }
            mDirty = true;
            ArrayList dirRenames=null;
            // Only directories rename their repository node here. Repository exceptions become
            // objectrepo exceptions and stop the move before the factory or the fields change,
            // although mDirty is already set.
            if (this instanceof RepoDirectory) {
                try {
                    mNode.renameNode(new GlobalName(newFullPathToGlobalName));
                } catch (NodeNotFoundException oops) {
                    throw new NotFoundException("Node to move disappeared",newPath);
                } catch (NodeLockedException oops) {
                    throw new OperationFailedException("Can not move, node is locked",newPath,oops);
                } catch (com.tibco.infra.repository.OperationFailedException oops) {
                    throw new OperationFailedException("Can not move node",newPath,oops);
                } catch (RepoException oops) {
                    throw new OperationFailedException("Can not move node",newPath,oops);
                }
                // The list returned by moveChildren is held until this directory's own name and
                // path have been updated, then handed to updateObjs.
                dirRenames=((RepoDirectory)this).moveChildren(mvFrom,abs); 
            }
            // The factory is re-keyed first, and then mName and mPath are taken from abs. A target
            // with no parent leaves mPath null.
            mFactory.rename(mvFrom,abs);
            mName=abs.getShortName();
            VPath par=abs.getParent();
            if (null != par) {
                mPath=par.toStringNoTrailingSlash();
            } else {
                mPath=null;
            }
            if (this instanceof RepoObject) {
                ((RepoObject)this).updateNodes(mvFrom,abs);
            } else {
                ((RepoDirectory)this).updateObjs(dirRenames);
            }
            // event type 4: moved
            mFactory.notifyListeners(new VFileEvent(this,System.currentTimeMillis(),VFileEvent.OBJECT_RENAMED),oldPath,getFullURI());
        }
    }
    
    public String getName() {
        return mName;
    }
    
    /**
     * Rejects an invalid VFile and a null or empty name before looking at the name's contents.
     */
    public void renameTo(String newName) throws ObjectRepoException{
        if (!(mValid && (null != newName) && (0 < newName.length()))) {
            if (!mValid) {
                throw new NotAllowedException("May not rename an invalid VFile");
            } else {
                throw new NotAllowedException("Argument can not be null or empty");
            }
        }
        // Only the last segment of newName is used. For example, "x/y/" on a directory becomes
        // "x/y" and then "y". A stream given a trailing slash is rejected, and "x//" is rejected
        // because stripping one slash still leaves an empty final segment.
        int lastSlash=newName.lastIndexOf('/');
        if (lastSlash==(newName.length()-1)) {
            if ((this instanceof com.tibco.objectrepo.vfile.VFileStream) ) {
                throw new NotAllowedException("May not rename a stream to a directory",newName);
            }
            newName=newName.substring(0,lastSlash);
            lastSlash=newName.lastIndexOf('/');
        }
        if (lastSlash>=0) {
            if (lastSlash==(newName.length()-1)) {
                throw new NotAllowedException("Argument must not have an empty final path portion");
            }
            newName=newName.substring(lastSlash+1);
        }
        // Renaming to the current name returns at once, with no event and no change to mDirty.
        if (newName.equals(mName)) {
            return;
        }
        if (this instanceof RepoObject) {
            ((RepoObject)this).loadIfNeeded();
        }
        mDirty = true;
        
        // Both old paths are captured while mName still holds the old name.
        String path="/" + getURI();
        String oldPath=getFullURI();
        GlobalName gn=mNode.getName();
        // The new global name keeps the node's instance and every path element except the last,
        // which becomes newName.
        String[] nameParts=gn.getPathArray();
        nameParts[nameParts.length-1]=newName;
        VPath renameFromPath=new VPath(path);
        ArrayList dirRenames=null;
        if (this instanceof RepoDirectory) {
            ((RepoDirectory)this).checkForMissing(mNode);            
            try {
                // Repository errors from the node rename stop the VFile-side rename.
                mNode.renameNode(new GlobalName(gn.getInstance(), nameParts, true));
            } catch (NodeNotFoundException oops) {
                throw new NotFoundException("Node to rename disappeared",newName);
            } catch (NodeLockedException oops) {
                throw new OperationFailedException("Can not rename, node is locked",newName,oops);
            } catch (com.tibco.infra.repository.OperationFailedException oops) {
                throw new OperationFailedException("Can not rename node",newName,oops);
            } catch (RepoException oops) {
                throw new OperationFailedException("Can not rename node",newName,oops);
            }
            dirRenames=((RepoDirectory)this).renameChildren(renameFromPath.depth()-1,newName);
        } else {
            ((RepoObject)this).checkForMissing(null);
        }
        
        
        // mName must be set before the new VPath is built, because getURI reads it.
        mName=newName;
        VPath newPath=new VPath("/" + getURI());
        mFactory.rename(renameFromPath,newPath);
        if (this instanceof RepoObject) {
            ((RepoObject)this).updateNodes(renameFromPath,newPath);
        } else {
            ((RepoDirectory)this).updateObjs(dirRenames);
        }
        
        // event type 4: moved
        mFactory.notifyListeners(new VFileEvent(this,System.currentTimeMillis(),VFileEvent.OBJECT_RENAMED),oldPath,getFullURI());
        return;
    }
    
    public com.tibco.objectrepo.vfile.VFileDirectory getParent() throws ObjectRepoException{
        // Looks up the container by its path plus '/'. For example, mPath "/a" is looked up as
        // "/a/", and an empty path is looked up as "/".
        VFileDirectory dir=(VFileDirectory)mFactory.get(mPath + "/");        
        return dir;
    }
    
    /**
     * Only acts on a valid VFile. Every repository exception from deleteNode is discarded, so
     * listeners always receive OBJECT_REMOVED once the flags are set. The instance stays
     * registered until clear() runs.
     */
    public void delete(){
        if (mValid) {
            mDeleted = true;
            mDirty = true;
            try {
                if (null != mNode && !mNode.isDeleted())
                    mNode.deleteNode();
            } catch (NodeNotFoundException oops) {
            } catch (NodeLockedException oops) {
            } catch (com.tibco.infra.repository.OperationFailedException oops) {
            } catch (RepoException oops) {
            }
            // event type 2: deleted
            mFactory.notifyListeners(new VFileEvent(this,System.currentTimeMillis(),VFileEvent.OBJECT_REMOVED));
        }
    }
    
    public long getModificationTime() {
        // A node with no last-modified date reports 0.
        if (mNode.getLastModified()==null)  {
            return 0;
        }
        return mNode.getLastModified().getTime();
    }
    /**
     * setModificationTime does NOT adjust last mod nor touch the children, if any.
     */
    public void setModificationTime(long when) {
        
    }
    
    public boolean isNew() {
        // A node is new when its last-modified date is absent or equals 0.
        if (mNode.getLastModified()==null)  {
            return true;
        }
        return 0 == mNode.getLastModified().getTime();
    }
    
    /**
     * A read-only client is never writable, and an unsecured client always is. On a secured client
     * a non-deleted RepoObjectNode is locked as a side effect, and the outcome of that lock
     * decides the answer; any other node reports writable.
     */
    public boolean isWritable(){
        if (mFactory.getClient().isReadOnly()) {
            return false;
        } else if (!mFactory.getClient().isSecured()) { 
            return true;
        } else {
            try{
                if ((mNode instanceof com.tibco.infra.repository.RepoObjectNode) && 
                        !mNode.isDeleted()) {
                    ((com.tibco.infra.repository.RepoObjectNode)mNode).lock();
                }
                return true;
            }catch(RepoException repoException){
                return false;
            }
        }
    }
    
    /**
     * @return true if the VFile is out of synch with its backing store for any reason
     */
    public boolean isDirty() {
        return mDirty;
    }
    
    public boolean isDeleted() {
        return mDeleted;
    }
    
    public boolean isValid() {
        return mValid;
    }
    
    public VFileFactory getFactory() {
        return mFactory;
    }
    /**
     * @see VFile#refresh
     */
    public void refresh(){
        // Subclasses must override this method; the base version always throws.
        throw new RuntimeException("Base class implementation should not be called");
    }
    
     /**
      * The id is assigned on the first call by incrementing the factory's shared mCnt counter, and
      * stays the same after that. 0 means no id has been assigned yet.
      */
     int getId() {
        if (0 == mId) {
            mId=++mFactory.mCnt;
        }
        return mId;
    }
    
    /**
     * A deleted item becomes invalid and is removed from the factory. Both flags are reset in
     * every case.
     */
    void clear(){
        if (mDeleted) {
            mValid=false;
            mFactory.remove(this);
        }
        mDeleted = false;
        mDirty = false;
    }
    
    void unAdded(){
        // Marking the item deleted makes the following clear() invalidate it and remove it from
        // the factory.
        mDeleted = true;
        clear();
    }
    
    void unRenamed(String oldPath) {
        // Re-keys the factory entry from oldPath to the current "/" + getURI(); mName and mPath
        // are not changed.
        VPath prevPath=new VPath(oldPath);
        mFactory.rename(prevPath,new VPath("/" + getURI()));
    }
    
    void unDeleted(){
        // Only the flag is reset; the repository node is not restored.
        mDeleted = false;
    }
    
    protected static String DUMMY_ID = "dummyId";
    protected RepoVFileFactory mFactory;
    protected RepoNode mNode;
    protected boolean mDeleted; // set if item was deleted
    protected boolean mDirty; // set if item can't be held in unswapped memory
    protected boolean mValid; // set if item is in use
    protected String mName; // name of the item
    protected String mPath; // path of the container (not incl trailing slash)
    /**
     * 0 until getId assigns a value from the factory counter.
     */
    protected int mId=0;
}
