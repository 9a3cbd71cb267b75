/*
 * Wraps a stream VFile so content reads go to the effective VFile held by the ImportVFile base.
 * Writes are applied only when that VFile comes from the primary factory.
 */
package com.tibco.objectrepo.vfile.sharedlibrary;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileStream;

import java.io.InputStream;

/**
 * ImportVFile implementation of VFileStream
 */
public class ImportVFileStream extends ImportVFile implements VFileStream {
	
	/**
	 * Constructor for VFileStream
	 * @param importFactory
	 * @param parent
	 * @param vfile
	 * @throws ObjectRepoException
	 */
	public ImportVFileStream(ImportVFileFactoryImpl importFactory, ImportVFileDirectory parent,
			VFile vfile) throws ObjectRepoException {
		super(importFactory, parent, vfile);
	}
	
	/**
	 * @return InputStream
	 */
	public InputStream getInputStream() throws ObjectRepoException {
		
		// Returns null when the effective VFile is not a stream.
		if ( mEffVFile instanceof VFileStream ) {
			
			return ((VFileStream) mEffVFile).getInputStream();	
		}
			
		return null;
	}

	/**
	 * update
	 */
	public void update( InputStream is ) throws ObjectRepoException {
		
		
		// Updates to imported content are silently ignored, so only primary-owned streams change.
		if ( mEffVFile instanceof VFileStream && mEffVFile.getFactory() == mFactory.getPrimaryFactory() ) {
			((VFileStream) mEffVFile).update(is);
		}
	}

	/**
	 * getSize 
	 */
	public long getSize() throws ObjectRepoException {
		
		
		if ( mEffVFile instanceof VFileStream ) {
			return ((VFileStream) mEffVFile).getSize();	
		}
		// Reports zero size when no stream backs the wrapper.
		return 0;
	}

	/**
	 * getType
	 */
	public String getType() {
		
		if ( mEffVFile instanceof VFileStream ) {
			return ((VFileStream) mEffVFile).getType();	
		}
		
		return null;
	}

	/**
	 * Streams have no children, so there is nothing to clear.
	 */
	@Override
	protected void clearChildren() {		
	}

	@Override
	protected void refreshPrimary() {		
	}

}
