/*
 * Keeps a file-based object store in step with a repository server. migrate runs the inherited
 * processData pass, then deletes stored files that pass did not record, adds the mark file and
 * saves the factory. create, an override of the base migrator's hook, writes new objects. In
 * append-override mode it also rewrites existing objects, but only when their bytes differ. It
 * records each file URI in objectMap and each ancestor directory in dirMap. removeDeletedObjects
 * and deleteObjectInDir rely on those two maps, so pruning only makes sense after the pass that
 * fills them.
 */
package com.tibco.objectrepo.tool;

import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.mapper.MapperRegistry;
import com.tibco.objectrepo.mapper.UriStreamWrapper;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.streamfile.FileFactory;
import com.tibco.objectrepo.vfile.streamfile.FilteredFiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class VCRepoServerMigrator extends VCMigrator
{
	/**
	 * Used as a set of file URIs created or seen during the current pass; the shown puts store
	 * only null values. Pruning keeps only files found here.
	 */
	protected HashMap objectMap = new HashMap();
	
	/**
	 * Constructor for VCRepoServerMigrator.
	 * @throws ObjectRepoException
	 */
	public VCRepoServerMigrator(
        RepoClient aClient,
        String dest, 
        String[] connPrefixes, 
        int options, 
        int rcsOption,
        DefaultSchemaProvider typeFieldPath,
        MapperRegistry mappings,
        FileFilter filter,
        boolean trailingSLash,
        String mInstanceName) throws ObjectRepoException {
		super(aClient, dest, connPrefixes, options, typeFieldPath, mappings, filter, trailingSLash);
        this.rcsOption = rcsOption;
        this.mInstanceName = mInstanceName;
        // A null name and the default name "vcrepo" both use defaultPatterns. Any other name also
        // excludes that instance's own files; for example, the name "prod" adds "/prod.dat" and
        // "/prod.lck".
        if(null == this.mInstanceName || this.mInstanceName.equals("vcrepo")) {
            patterns = defaultPatterns;
        } else {
            String copy_patterns[] = new String []{"/vcrepo.dat", "/vcrepo.lck", "/"+this.mInstanceName+".dat", 
                                                    "/"+this.mInstanceName+".lck", "/nodeIdMap.map"};
            patterns = copy_patterns;
        }
	}
	
	/**
	 * Run the migrator
	 * @throws RepoException
	 * @throws ObjectRepoException
	 */
	@Override
	public void migrate() throws RepoException, ObjectRepoException {

		// Without a repository client, nothing is read or pruned and the factory is not saved.
		if (mClient != null) {
			processData(false);
            // Pruning must follow processData, because create fills objectMap and dirMap during
            // that pass. Run on empty maps, it would delete every unfiltered entry that is not a
            // bookkeeping file.
            removeDeletedObjects();
			addMarkFile();
			((FileFactory)mFactory).save();
		}
	}
    
    /** 
     * Remove the vFile object whose corresponding gn does not exist in 
     * the repoServer anymore. 
     */ 
    protected void removeDeletedObjects() {
        String tempURI = "";
        try {
            // A null instance name becomes empty, so the instance check then compares against
            // ".dat" and ".lck".
            String instanceName = mFactory.getInstanceInfo().getName();
            if(null == instanceName) {
                instanceName = "";
            }
            Iterator li = mFactory.getRootDirectory().getChildren();
            while (li.hasNext()) {
                VFile f = (VFile) li.next();
                tempURI = f.getURI();
                // The store's bookkeeping files are never deleted. Unlike the entries in patterns,
                // these URIs have no leading slash.
                if(tempURI.equals("vcrepo.dat")    || tempURI.equals("vcrepo.lck") ||
                        tempURI.equals(instanceName+".dat") || tempURI.equals(instanceName+".lck") ||
                        tempURI.equals("nodeIdMap.map")) {
                    continue; 
                } 
                if(!(f instanceof VFileDirectory)) {
                    if (!objectMap.containsKey(f.getURI())) {
                        String vcrepogn = mReg.uriToGN(f.getURI(), mContext);
                        
                        // A file whose gn matches the repository node filter is kept, even though
                        // this pass did not record it.
                        if(null != RepoFactory.getNodeFilter() 
                           && FilteredFiles.simpleFileFilter(vcrepogn, RepoFactory.getNodeFilter())) {
                            continue;
                        }
                        f.delete(); 
                    }
                } else { // vfileDir
                    // Directories are looked up by full URI. An unrecorded directory is deleted
                    // whole; a recorded one is searched for stale entries.
                    if(!dirMap.containsKey(f.getFullURI())) {
                            f.delete();
                    } else {
                        deleteObjectInDir((VFileDirectory)f);
                    }
                }
            }
            ((FileFactory)mFactory).save();
        } catch(ObjectRepoException oe) {
            // Any store error stops the walk, leaves the remaining entries and skips the save.
            // Only the last URI reached is traced.
            if (trace.on) {
                trace.trace("Encountered error in deleting vFile "+tempURI);
            }
        } 
    }
    
    /** 
     * recursively go through the directory and until no directory 
     */ 
    protected void deleteObjectInDir(VFileDirectory f) throws ObjectRepoException {
        // go through the children of this directory
        Iterator li = f.getChildren();
        // Applies the same rules as removeDeletedObjects, without the bookkeeping-file check, and
        // recurses into each recorded subdirectory. Errors propagate to the caller.
        while (li.hasNext()) { 
            VFile vFile = (VFile) li.next();
            if(!(vFile instanceof VFileDirectory)) {
                if (!objectMap.containsKey(vFile.getURI())) {
                    String vcrepogn = mReg.uriToGN(vFile.getURI(), mContext);
                    if(null != RepoFactory.getNodeFilter() 
                           && FilteredFiles.simpleFileFilter(vcrepogn, RepoFactory.getNodeFilter())) {
                        continue;
                    }
                    vFile.delete(); 
                }
            } else { // vfileDir
                if(!dirMap.containsKey(vFile.getFullURI())) {
                    vFile.delete();
                } else {
                    deleteObjectInDir((VFileDirectory)vFile);
                }
            }
        }
    }
    
    
    
	/**
	 * Creates the file for the given uri, or updates an existing one when its content differs
	 */
	@Override
	protected void create(UriStreamWrapper stream) throws ObjectRepoException {
		if (stream != null) {
			InputStream is = stream.getIs();
			String uri = stream.getUri();
			if (uri != null) {
				if (mFactory.exists( uri )) {
					boolean differs = false;
						// check for a fragment in the uri
						int fragpos = uri.indexOf('#');
						// Only a fragment after the first character is stripped: "a/b.xml#x"
						// becomes "a/b.xml", while "#x" stays as it is.
						if (fragpos > 0) {
							uri = uri.substring(0,fragpos);
						}
						VFile file = mFactory.get(uri);
                        
                        // The existing file is recorded whether or not it is rewritten, so pruning
                        // keeps it.
                        addDirComponentsToMap(file);
                        objectMap.put(file.getURI(),null);
					// In any other mode, an existing file is left unchanged.
					if (mMgOption == OPTION_APPEND_OVERRIDE) {
                        
						String temp = file.getName();
						if (mFilter == null) {
							// Without a given filter, the factory decides which names are
							// accepted, and it stays in mFilter for later calls.
							mFilter = (FileFactory)mFactory;
						}
						if (!mFilter.accept(new File(temp))) {
							return;
						}

						// With rcsOption 1, a file that is not writable is skipped; the default
						// value of 2 never skips.
						if (rcsOption == 1) {
							if (!file.isWritable()) return;
						}

						if (file instanceof com.tibco.objectrepo.vfile.VFileStream) {
							VFileStream sFile = (VFileStream) file;
							InputStream org = sFile.getInputStream();
							BufferedInputStream bis = new BufferedInputStream(org);
							int i=0;
							int j=0;
							differs = false;
							Exception rewindFailure = null;
							// without mark support the content cannot be compared, so update directly
							try {
								if (is.markSupported()) {
									// The mark limit is 10000000 bytes, so reset can fail on
									// longer content; that failure is caught below, and the file
									// is then left as it is and the failure reported.
									is.mark(MAX_FILE_BYTES);
								} else {
									bis.close();
									sFile.update(is);
									return;
								}
							} catch (Exception e) {
							}
							byte[] buff1 = new byte[1024];
							byte[] buff2 = new byte[1024];
							try {
								// first check once around, then reset
								while ((i=is.read(buff1,0,1024)) != -1) {
									j=bis.read(buff2,0,1024);
									if (j == -1) {
										differs = true;
										break;
									}
									if (i != j) {
										differs = true;
										break;
									}
									// A full chunk is compared whole. A short chunk is compared
									// only over its first i bytes, because the rest of each buffer
									// holds data from the previous read.
									if (i == 1024) {
											if (! Arrays.equals(buff1, buff2)) {
												differs = true;
												break;
											}
									} else {
										for (j=0;j<i;j++) {
											if (buff1[j] != buff2[j]) {
												differs = true;
												break;
											}
										}
									}
								}
								// The incoming data has ended, so any byte still left in the
								// stored file means the stored copy is longer.
								if (!differs && bis.read() != -1) {
									differs = true;
								}
								if (differs) {
									// Rewinds to the mark so update receives the content from its
									// start. When the content is unchanged, the stream is left
									// consumed.
									is.reset();
								}
							} catch (Exception e) {
								differs = true;
								// The stream is partly read; unless it can be rewound, update
								// would write only the rest of it.
								try {
									is.reset();
								} catch (Exception e2) {
									rewindFailure = e2;
								}
							}
							try {
								bis.close();
							} catch (Exception e) {
							}
							// The stored file's stream is closed before this throw, so it is
							// released on this path too.
							if (rewindFailure != null) {
								throw new OperationFailedException("Could not rewind the content for comparison", uri, rewindFailure);
							}
							if (differs) {  // update indicated
								sFile.update(is);
							}
						}
					}
				} else { // new object
					VFile file = mFactory.create(uri, true);
                    // New files are recorded like existing ones, and their ancestors are added to
                    // dirMap below.
                    objectMap.put(file.getURI(),null);
                    
                    VFileDirectory parent = file.getParent();
                    String rootUri = mFactory.getRootDirectory().getFullURI();
                    // Walks up to, but not including, the root, so the root directory itself is
                    // never put into dirMap.
                    while(!(parent == null || parent.getFullURI().equals(rootUri))) {
                        dirMap.put(parent.getFullURI(),null);
                        parent = parent.getParent();
                    }

					if (file instanceof com.tibco.objectrepo.vfile.VFileStream) {
						if (trace.on) trace.trace("Processing file: " + uri);
						((VFileStream)file).update(is);
					}
				}
			}
		}
	}
	
	/**
	 * Override this function to recognize any files that we're excluding
	 */
	@Override
	protected boolean qualify(String uri) {
		// Matching is exact only. Patterns are leading-slash URIs such as "/vcrepo.dat"; anything
		// else falls through to the base class rules.
		if (patterns != null) {
			for (int i=0; i<patterns.length; i++) {
				String pattern = patterns[i];
				if (pattern.equals(uri)) return false;
			}
		}
		return super.qualify(uri);
	}
    
    
    /**
     * Records every ancestor directory below the root in dirMap, then the file's own full URI. A
     * null file is ignored.
     */
    protected void addDirComponentsToMap(VFile file) throws ObjectRepoException {
        if (file == null) return;
        VFileDirectory parent = file.getParent();
        String rootUri = mFactory.getRootDirectory().getFullURI();
        while(!(parent == null || parent.getFullURI().equals(rootUri))) {
            dirMap.put(parent.getFullURI(),null);
            parent = parent.getParent();
        }
        if(!dirMap.containsKey(file.getFullURI())) {
            dirMap.put(file.getFullURI(), null);
        }
        
    }

	/**
	 * Set by the constructor; it selects the instance-specific exclusion patterns.
	 */
	String mInstanceName=null;
	
	static final String[] defaultPatterns = new String[]{"/vcrepo.dat", "/vcrepo.lck", "/nodeIdMap.map"};

    String[] patterns;
    /**
     * Read-ahead limit passed to mark on the incoming stream.
     */
    public static final int MAX_FILE_BYTES = 10000000;

	/**
	 * Overwritten by the constructor. Only the value 1 changes what create does.
	 */
	protected int rcsOption = 2;

}
