/*
 * Presents one repository object node as a virtual file that fetches its node again by global name
 * for each write, read and delete, rather than keeping the content in memory. The constructor
 * registers the object with its factory and takes its parent path from the node's parent. update,
 * delete and getInputStream all map "/" plus the URI to a global name through the mapper, load the
 * node from the factory's client and then act on it. moveTo renames the node in the repository
 * first, then updates the factory cache and this object's name and path, and finally notifies
 * listeners. renameTo and getSize are built on moveTo and getInputStream.
 */
package com.tibco.objectrepo.vfile.tibrepo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.mapper.BaseMapper;
import com.tibco.objectrepo.tool.ObjAssoc;
import com.tibco.objectrepo.vfile.VFileEvent;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.repo.RepoLog;

import java.io.IOException;
import java.io.InputStream;

public class LightRepoObject
extends RepoObject
{
	LightRepoObject(RepoVFileFactory pf,
			RepoNode node, String type, String name,
			BaseMapper mapper)
	{
		mFactory = pf;
		mNode = node;
		if (mNode!= null)
		{
			try {
				// A RepoException while reading the parent leaves mPath unset instead of failing
				// construction.
				RepoNode parnode = mNode.getParent();
				if (parnode != null)
					 mPath = parnode.getName().toString();
				else
					mPath = "";
			} catch (RepoException e) {
			}

		}
		mType = type;
		mMapper = mapper;
		mDirty = true;
		mName = name;
		// Adding to the factory puts this object in the factory cache and links it to a parent
		// directory, so the factory's cache must exist before any instance is built.
		mFactory.add(this);
		mValid = true;
	
		// No content is kept here; getInputStream always reads the node's data from the
		// repository.
		mRawData = null;
	}
	@Override
	public void update(InputStream is)
			throws OperationFailedException
	{
		if(mValid)
		{
			if(null == is)
			{
				// a null stream means there is nothing to write
				return;
			}
			try{
				// Prefixing the URI with "/" matches delete and getInputStream, so all three
				// methods address the same global name.
				GlobalName gn = new GlobalName(mMapper.uriToGN("/" + getURI(),mFactory.getMapperContext()));
				mNode = mFactory.getClient().getNode(gn, false, false, false, true);
				// A node that is not an object node, such as a directory, makes the write a silent
				// no-op.
				if (mNode instanceof RepoObjectNode) {
					Assoc a = mMapper.map(is,getURI(),mFactory.getMapperContext());
					((RepoObjectNode)mNode).setData(a);
				}
			}
			catch(RepoException e){
				if (RepoLog.isEnabled("debug")) {
					StringBuffer str = new StringBuffer(120);
					str.append(Thread.currentThread().toString());
					str.append("[");
		    		str.append(mFactory.getClient().getUserId());
		    		str.append(']');
					str.append("Error updating VFile");
					str.append(" /");
					str.append(getURI());
					str.append(" VFile mValid=");
					str.append(this.mValid);
					str.append(" VFile mDeleted=");
					str.append(this.mDeleted);
					str.append(" Node id=");
	 				str.append(mNode.getId());
					str.append(" Node mValid=");
					str.append(mNode.getName());
					str.append(" Node mDeleted=");
					str.append(mNode.isDeleted());
					RepoLog.verbose(str.toString());
				} 
				// Every RepoException from the lookup or setData is reported with the lock
				// message, whatever its actual type.
				throw new OperationFailedException("could not acquire lock for update","/" + getURI(), e);
			} catch (ObjectRepoException e) {
				// An ObjectRepoException here comes from the mapper while it converts the stream
				// into an Assoc.
				throw new OperationFailedException("Could not read input stream","/" + getURI(),e);
			}
				
		}
		else
		{
			throw new OperationFailedException("Can not update an invalid object","/" + getURI());
		}
	}
	@Override
	public void delete()
	{
		// Deleting an object that is not valid does nothing and raises no error.
		if(mValid)
		{
			// Both flags are set before the repository call, so they stay set even if the delete
			// fails.
			mDeleted = true;
			mDirty = true;
			try{
				GlobalName gn = new GlobalName(mMapper.uriToGN("/" + getURI(),mFactory.getMapperContext()));
				mNode = mFactory.getClient().getNode(gn, false, false, false, false);
				if (null != mNode){
					// A node that is already deleted is not deleted again, but the object is still
					// removed from the cache and the event still fires.
					if (!mNode.isDeleted()) {
						mNode.deleteNode();
						if (RepoLog.isEnabled("debug")) {
							StringBuffer str = new StringBuffer(120);
							str.append(Thread.currentThread().toString());
							str.append("[");
				    		str.append(mFactory.getClient().getUserId());
				    		str.append(']');
							str.append("Pass deleting VFile");
							str.append(" /");
							str.append(getURI());
							str.append(" VFile mValid=");
							str.append(this.mValid);
							str.append(" VFile mDeleted=");
							str.append(this.mDeleted);
							str.append(" Node id=");
			 				str.append(mNode.getId());
							str.append(" Node mValid=");
							str.append(mNode.getName());
							str.append(" Node mDeleted=");
							str.append(mNode.isDeleted());
							RepoLog.verbose(str.toString());
						}					
					}
				}
			}
			catch(RepoException e){ 
				if (RepoLog.isEnabled("debug")) {
					StringBuffer str = new StringBuffer(120);
					str.append(Thread.currentThread().toString());
					str.append("[");
		    		str.append(mFactory.getClient().getUserId());
		    		str.append(']');
					str.append("Error deleting VFile");
					str.append(" /");
					str.append(getURI());
					str.append(" VFile mValid=");
					str.append(this.mValid);
					str.append(" VFile mDeleted=");
					str.append(this.mDeleted);
					str.append(" Node id=");
	 				str.append(mNode.getId());
					str.append(" Node mValid=");
					str.append(mNode.getName());
					str.append(" Node mDeleted=");
					str.append(mNode.isDeleted());
					RepoLog.verbose(str.toString());
				}
				
				if (!(e instanceof NodeNotFoundException))
					return;
			}
			// Cache removal and the delete event (code 2) happen only when no repository error
			// other than a missing node occurred above; on such an error the method returns after
			// logging.
			mFactory.remove(this);
			mFactory.notifyListeners(new VFileEvent(this,System.currentTimeMillis(),VFileEvent.OBJECT_REMOVED));
		}
	}
	@Override
	public void renameTo(String newName) throws ObjectRepoException
	{
		String uri = getURI();
		// Only the last segment of the current URI is replaced, so the object stays in the same
		// directory; clobber is passed as false.
		String tNewName = new VPath(uri).getParent().append(newName).getLocalPath();
		moveTo(tNewName,false);
	}
	@Override
	public void moveTo(String target,boolean clobber)
		throws ObjectRepoException
	{
		if(null == target)
		{
			throw new NotAllowedException("Illegal null parameter");
		}

		// A target ending in "/" names a directory, which a stream object may not become.
		if(target.endsWith("/")&&(this instanceof VFileStream))
		{
			throw new NotAllowedException("May not rename a stream to a directory",target);
		}

		if(mValid)
		{

			String orURI = "/" + getURI();
			// The full URI is captured before the rename because getFullURI changes once mName and
			// mPath are updated below.
			String originURI = getFullURI();
			VPath vtarget = new VPath(target);
			
			VPath to = null;
			try
			{
				// Resolution against the factory root can fail in two ways, by throwing or by
				// returning null, and both are treated as "root or outside the project".
				to = vtarget.getAbsoluteProjectPath(mFactory.getRootVPath());
			}
			catch (NotAllowedException e)
			{
				to = null;
			}
			
			if(null == to)
			{
				throw new NotAllowedException("May not rename to root or outside the " +
						"project",target);
			}
			String sFplan=null;
			// The global name is mapped from the raw target string, while the cache rename below
			// uses the resolved path.
			sFplan = mMapper.uriToGN(target,mFactory.getMapperContext());
			VPath vFrom = new VPath(orURI);
			
			// Dirty is set before the rename, so it stays set even when the rename throws.
			mDirty = true;
			try{
				// The rename uses the node already held, without fetching it again, so a stale
				// node surfaces as NodeNotFoundException.
				mNode.renameNode(new GlobalName(sFplan));
			}
			catch(NodeNotFoundException e){
				throw new NotFoundException("Node to move disappeared",target);
			}
			catch(NodeLockedException e)
			{
				throw new OperationFailedException("Can not move, node is locked",
						target,e);
			}
			catch(com.tibco.infra.repository.OperationFailedException e)
			{
				throw new OperationFailedException("Can not move node",
						target,e);
			}
			catch(RepoException e)
			{
				throw new OperationFailedException("Can not move node",
						target,e);
			}
			
			// The cache, name and path change only after a successful repository rename; any
			// exception above leaves them as they were.
			mFactory.rename(vFrom,to);
			mName = to.getShortName();
			VPath vpNewPath = to.getParent();
			// A resolved path with no parent leaves mPath null rather than empty.
			if(null != vpNewPath)
				mPath = vpNewPath.toStringNoTrailingSlash();
			else
				mPath = null;

			// Notify listeners with the old and the new URI
			mFactory.notifyListeners(new VFileEvent(this,System.currentTimeMillis(),VFileEvent.OBJECT_RENAMED),originURI, getFullURI());
		}
		// An object that is not valid returns here untouched, after only the null and
		// stream-to-directory checks.
		return;
	}
	@Override
	public InputStream getInputStream() throws OperationFailedException
	{
			// Unlike update and delete, this method does not check mValid.
			GlobalName gn = new GlobalName(mMapper.uriToGN("/" + getURI(), mFactory.getMapperContext()));
			ObjAssoc a = null;
			
			try {
				mNode = mFactory.getClient().getNode(gn, false, false, false, false);
				if (mNode instanceof RepoObjectNode)
					a = new ObjAssoc(gn,((RepoObjectNode)mNode).getData());
			}
			catch (NodeNotFoundException e) {
				// A missing node yields null instead of an exception.
				return null;
			}
			catch (RepoException e) {
				// Other repository errors are only logged; a stays null, so the method falls
				// through and returns null.
				if (RepoLog.isEnabled("debug")) {
					StringBuffer str = new StringBuffer(120);
					str.append(Thread.currentThread().toString());
					str.append("[");
		    		str.append(mFactory.getClient().getUserId());
		    		str.append(']');
					str.append("Error retrieving VFile");
					str.append(" /");
					str.append(getURI());
					str.append(mNode.getId());
					str.append(" Node mValid=");
					str.append(mNode.getName());
					str.append(" Node mDeleted=");
					str.append(mNode.isDeleted());
					RepoLog.verbose(str.toString());
				} 
			}
				
			if (null != a)
				try {
					// The mapper turns the stored Assoc back into a stream.
					return mMapper.map(a, mFactory.getMapperContext()).getIs();
				} catch (ObjectRepoException e) {
					throw new OperationFailedException("Could not retrieve input stream", e.getURI(),e);
				}
			else {
				if (RepoLog.isEnabled("debug"))  
					RepoLog.verbose("Failed: stream is null for uri " + getURI());
				return null;
			}

	}

	@Override
	public long getSize() throws OperationFailedException {
		InputStream is = getInputStream();
		try {
			// Size is the count from available() on a freshly opened stream; a missing node or an
			// I/O error gives 0.
			return (is == null) ? 0 : is.available();
		} catch (IOException e) {
			return 0;
		}
	}
}
