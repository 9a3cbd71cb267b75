/*
 * Loads repository objects from VFile streams through registered ObjectFactory instances and keeps
 * them in two caches: objectCache maps each object to its ObjectCacheElement, and uriCache maps an
 * interned URI to the elements stored there, one per type string. getObject resolves a URI to a
 * VFileFactory through the project map or the VFF registry, picks a factory by file type and class
 * closure, builds a shallow instance, then drives startLoading and finishLoading through
 * startQueue and waitQueue so objects whose dependencies are not yet loaded wait their turn.
 * Threads that meet an unloaded element block on it until markLoaded notifies. setObject,
 * deleteObject, renameObject and the VFile listener callbacks keep both caches in step with
 * storage, while a separate layer holds per-project default substitution variables read from the
 * defaultVars tree plus one runtime set, which substitute expands in %%name%% references. destroy
 * nulls the shared maps, after which the provider cannot be used.
 */
package com.tibco.objectrepo.object;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.SessionValues;
import com.tibco.objectrepo.ErrorCollectionException;
import com.tibco.objectrepo.ExtensibleErrorCollectionException;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.NotSupportedException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.RepoSecurityException;
import com.tibco.objectrepo.mapper.GSVMapper;
import com.tibco.objectrepo.object.infra.SimpleVFFRegistry;
import com.tibco.objectrepo.tool.DefaultSchemaProvider;
import com.tibco.objectrepo.tool.ObjAssoc;
import com.tibco.objectrepo.tool.XMLNodeTools;
import com.tibco.objectrepo.vfile.ImportVFileFactory;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileEvent;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileFactoryEvent;
import com.tibco.objectrepo.vfile.VFileListener;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.objectrepo.vfile.sharedlibrary.ImportVFile;
import com.tibco.objectrepo.vfile.streamfile.FileFactory;
import com.tibco.objectrepo.vfile.tibrepo.RepoVFileFactory;
import com.tibco.objectrepo.vfile.zipfile.ZipVFileFactory;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;
import com.tibco.util.StringUtilities;
import com.tibco.xml.datamodel.XiNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Loads objects from VFile streams through registered object factories, caches
 * them by object and by URI, writes them back, and manages the default and
 * runtime substitution variables of the registered projects.
 * 
 * @see com.tibco.objectrepo.object.ObjectFactory
 * @see com.tibco.objectrepo.vfile.VFileFactory
 */
@SuppressWarnings("unchecked")
public class ObjectProvider implements TrackedProvider, VFileListener,
										UnregisterVFF, ObjectProviderInterface {
	/**
	 * File type of variable files; loadDefaultVars and loadImportDefaultVars compare a child's
	 * type to it ignoring case, so "SubstVar" files are read too.
	 */
	public static final String SUBSTITUTION_VAR_TYPE = "substvar";

	/**
	 * Directory under each project root whose tree holds the default variables; each subdirectory
	 * level becomes one "name/" segment of the variable names read from it.
	 */
	public static final String DEFAULT_VAR_DIRECTORY = "defaultVars";
	/**
	 * Name of the variable file in every directory of the defaultVars tree;
	 * getRelFileUriForDefaultVar and saveDefaultVars build paths that end with it, and pruneFiles
	 * leaves alone any stream whose URI does not end with it.
	 */
	public static final String DEFAULT_VAR_FILE = "defaultVars.substvar";
     /**
      * Shared trace switch; when trace.on is set, read and parse failures in the variable loaders
      * print their stack traces instead of being dropped silently.
      */
     static RepoTraceType trace = new RepoTraceType( "ObjectProvider" );

	static {
		// Registration with RepoTrace lets the trace switch be turned on at run time.
		RepoTrace.register(trace);
	}

	/**
	 * Creates a provider that resolves projects through the given registry.
	 * registerFactory must be called to fully populate the object provider.
	 * 
	 * @param vffRegistry
	 */
	public ObjectProvider(SimpleVFFRegistry vffRegistry) {
		// With no default factory, relative URIs are rejected by getVFileFactoryForURI until
		// registerProject is called with setDefaultVFF true; absolute URIs resolve through the
		// given registry.
		primaryVFF = null;
		this.vffRegistry = vffRegistry;
	}
	

	/**
	 * Creates a provider with the given factory as its default project.
	 * registerFactory must be called to fully populate the object provider.
	 * 
	 * @param primaryVFF - the default VFileFactory, loaded as project "DEFAULT_PROJECT"
	 */
	public ObjectProvider(VFileFactory primaryVFF) {
		this.primaryVFF = primaryVFF;
		// A null factory leaves vffRegistry null as well, so only project URIs registered later
		// through registerProject can be resolved.
		if (null == primaryVFF) return;
		
		try {
			// The empty group is mapped to the factory before any reading, so getDefaultVarArray
			// returns this array even when the defaultVars directory is missing or a read fails
			// part way.
			SubstitutionVarArray defGroup = new SubstitutionVarArray();
			defaultVarMap.put(primaryVFF, defGroup);
			VFile dir = primaryVFF.get(DEFAULT_VAR_DIRECTORY + "/");
			// A missing defaultVars entry, or one that is a plain file, leaves the group empty.
			if (null == dir || !(dir instanceof VFileDirectory)) {
				primaryVFF.addVFileListener(this);
			} else if (primaryVFF instanceof ImportVFileFactory) {
				loadImportDefaultVars(defGroup, (VFileDirectory)dir, "");
			} else {
				loadDefaultVars(defGroup, (VFileDirectory)dir, "");
			}

		} catch (ObjectRepoException orEx) {
		}
		
		
		primaryVFF.addVFileListener(this);
		try {
			// The registry built here lets getVFileFactoryForURI match absolute URIs against the
			// factory, and the DEFAULT_PROJECT_ID entry lets project lookups by that id reach it.
			vffRegistry = new SimpleVFFRegistry();
			vffRegistry.register(this.primaryVFF);
			projectCache.put(DEFAULT_PROJECT_ID, this.primaryVFF);
		} catch (NotAllowedException neaEx) {
		}
	}
	
	
	/**
	 * Per-provider key/value store; entries set here win over the resolver, which is asked only
	 * when the stored value for a key is null.
	 */
	private HashMap sessionObjects = new HashMap();
	private SessionObjectResolver sessionResolver	= null;
	
	/**
	 * A key whose stored value is null is treated like a missing key, so the resolver is consulted
	 * in both cases.
	 */
	public synchronized Object getSessionObject(String key) {
		Object value = sessionObjects.get(key);
		if (null == value && null != sessionResolver) {
			value = sessionResolver.getSessionObject(key);	
		}
		return value;
	}
	
	/**
	 * Returns the previous value for the key, or null if there was none.
	 */
	public Object setSessionObject(String key, Object value) {
		return sessionObjects.put(key,value);
	}
	
	public void setSessionObjectResolver(SessionObjectResolver resolver) {
		sessionResolver = resolver;	
	}

	/**
	 * Delegates with the file's full URI, so the lookup goes through the same cache keys as a URI
	 * call.
	 */
	public Object getObject(VFile file, Class desiredType,
			boolean create) throws ObjectRepoException {
		if (null == file) {
			throw new NotAllowedException("Illegal null parameter");
		}
		return getObject(file.getFullURI(), desiredType, create);
	}

	/**
	 * Attempts to get the specified object.
	 * 
	 * @param uri - URI, absolute or relative, of the resource.  May optionally contain a
	 * fragment.
	 * @param type - the type of object that is desired back.
	 * @param create - true indicates we should try to create the object if it does not 
	 * already exist.
	 * @return instantiated object.
	 * @throws NotSupportedException - This exception occurs when there is no object
	 * 	factory defined for the requested uri and object type.
	 * @throws ObjectRepoException - a superclass for more specific exceptions containing
	 * 	the cause of the failure.
	 * @throws ErrorCollectionException - this exception occurs when there are multiple
	 * 	failures caused by this invocation.
	 */
	public Object getObject(String uri, Class desiredType,
			boolean create) throws ObjectRepoException {
		// Lookup path: the URI is reduced to a cache key without its fragment, a cached element is
		// returned after waiting for it to finish loading, and otherwise the object is created,
		// queued and loaded through loadPending before the cache is read again.
		Object object = null;
		if (null == uri) {
			throw new NotAllowedException("Null URI is illegal");
		}
		
		if (null == desiredType) {
			throw new NotAllowedException("Null object type is illegal");
		}
		
		uri = stripImportUriPrefix(uri);
		VPath vp = new VPath(uri);
		// A project URI is rebuilt under the project factory's root URI so its key matches the
		// absolute URIs the cache stores; an unknown project stops here with NotFoundException.
		String projId = getProjectId(uri);
		if(null != projId) {
			VFileFactory factory = getVFFFromProjectId(projId);
			if (null == factory) {
				throw new NotFoundException("Factory not defined for project " + projId,uri);	
			}
			vp = new VPath(factory.getURI(), vp.getLocalPath(), vp.getInternalPath());
		}
		
		// The internal path is the fragment part; the cache is keyed without it and the factory's
		// resolve picks the inner piece out of the whole loaded object.
		boolean doInternal = null != (vp.getInternalPath()); 
		
		// A cached element may still be loading on another thread, in which case waitForLoad
		// blocks until markLoaded or a failed load releases it.
		ObjectCacheElement ocEl = getByURI(vp.toNonInternalString(),desiredType);
		if (null != ocEl) {
			object = ocEl.object;
			if (!ocEl.isLoaded) {
				object = waitForLoad(ocEl.object);
			}
			if (doInternal) {
				object = ocEl.factory.resolve(object, vp.getInternalPath());
			}
			return object;
		}

		// File type comes from the URI's extension as parsed by VPath; the lookup also tries
		// superclasses and interfaces of the desired type before the resolver.
		ObjectFactory factory = findObjectFactory(desiredType, vp.getType());
		if (factory == null) {
			throw new NotSupportedException("Cannot find object factory for "
					+ desiredType.getName() + ", " + vp.getType());
		}
		
		try {
			// loadAndCacheObject only creates the shallow object and queues it; the actual reading
			// happens in loadPending below.
			loadAndCacheObject(vp.toString(), factory, create, desiredType);
		} catch (ErrorCollectionException ecEx) {
			// When the first collected error is a NotFoundException it is rethrown alone, so
			// callers can tell a missing resource from other load failures.
			Iterator errors = ecEx.getErrors();
			if (null == errors || !errors.hasNext()) throw ecEx;
			Object nextEx = errors.next();
			if (nextEx instanceof NotFoundException) {
				throw (NotFoundException) nextEx;	
			}
			throw ecEx;
		}
		// Runs the queue until both queues are empty, loading this object and any others queued by
		// factories during startLoading.
		loadPending();
		// Only an element marked loaded is accepted; null comes back when no loaded element of the
		// type is cached under the URI.
		ObjectCacheElement loadedEl = getByURI(vp.removeInternal().toString(),desiredType, true);
		
		if (null != loadedEl) {
			if (!doInternal) {
				return loadedEl.object;
			} else {
				return factory.resolve(loadedEl.object, vp.getInternalPath());
			}
		} else {
			return null;
		}
	}
	
	/**
	 * This retrieves the next loading state is available, using a set of rules
	 * that will hopefully get loading of the objects correctly sequenced.
	 * @return the next LoadingState if there is one, or null if we are done.
	 * @throws ErrorCollectionException thrown if there is a cycle in the
	 * objects.
	 */
	private LoadingState nextLoadingState() throws ErrorCollectionException {
		// The startQueue monitor guards both queues, so requeueLoading and queueLoad cannot change
		// them while a state is being chosen.
		synchronized(startQueue) {
			LoadingState nextState = null;
			if (!startQueue.isEmpty()) {
				// Fresh states are served first in arrival order, so every object gets its
				// startLoading call before any waiting object is finished.
				return (LoadingState)startQueue.removeFirst();
			}
			
			// ================================================================
			// Since there were no fresh objects, we are now cycling through
			// to list, trying to find a class that has no dependencies.
			// ================================================================

			// ================================================================
			// Make sure that we have to do something.
			// ================================================================
			if (waitQueue.isEmpty() ) {
				// Both queues empty means all loading is done and loadPending ends.
				return null;
			}
			
			// ================================================================
			// Iterate through the pending queue and try to find an object to
			// start that has all dependencies already met
			// ================================================================
			Iterator loadingItr = waitQueue.iterator();
			LoadingState nextTry = null;
			try {
				// The loop ends either with a state whose dependencies are met or when next throws
				// NoSuchElementException at the end of the queue, which leaves nextState null.
				while(null == nextState) {
					nextTry = (LoadingState)loadingItr.next();
					// Null dependencies mean the state is ready; requeueLoading puts such states
					// at the head so they are picked on the next pass.
					if (null == nextTry.dependencies) {
						nextState = nextTry;
						break;
					}
					Iterator depItr = nextTry.dependencies.iterator();
					boolean foundAll = true;
					
					while (foundAll && depItr.hasNext()) {
						// Each dependency must be a cached object that is already loaded;
						// getByObject is called with false so an unloaded element is found and
						// then rejected by the isLoaded test.
						ObjectCacheElement dep = getByObject(depItr.next(),false);
						if (null == dep || !dep.isLoaded) {
							foundAll = false;	
						}
					}
					
					if (foundAll) {
						nextState = nextTry;
					}
				}
			} catch (NoSuchElementException exh) {
				
			}

			// ================================================================
			// If nothing can be started, the pending objects form a cycle:
			// empty the queue, wake up any waiters and report the URIs.
			// ================================================================
			if (null == nextState) {
				// The queue is swapped for a fresh one first so that a later loadPending starts
				// clean, then each stuck state's shallow object is notified.
				LinkedList tmp = waitQueue;
				waitQueue = new LinkedList();
				//========================================================
				// Build up the list of URIs that are in the cycle
				//========================================================
				String uriList = null;
				while(!tmp.isEmpty()) {
					LoadingState ls = (LoadingState)tmp.removeFirst();
					if (null == uriList) {uriList = ls.uri;}
					else {uriList = uriList + "\n" + ls.uri;}

					synchronized(ls.shallowObject) {
						ls.shallowObject.notifyAll();
					}

				}
				// For example, if A depends on B and B depends on A, neither can start, both are
				// drained here and the message lists "uriA" and "uriB" on separate lines.
				throw new ErrorCollectionException("There is a cycle in the pending objects: " + uriList);
			} else {
				// remove the state
				loadingItr.remove();
				return nextState;	
			}
		}
	}
	
	/** 
	 * This method will put LoadingState back on the queue and set
	 * the dependency list
	 * @param state
	 * @param dependencies - If equal to null, the state goes to the head of the
	 * wait queue, otherwise to its tail
	 */
	private void requeueLoading(LoadingState state, Collection dependencies) {
		// Clearing waitingStart makes loadPending call finishLoading on the next visit; states
		// with no dependencies go to the head so they finish right away, others to the tail behind
		// states already waiting.
		state.waitingStart = false;
		state.dependencies = dependencies;
		synchronized(startQueue) {
			if (null == dependencies) {
				waitQueue.addFirst(state);	
			} else {
				waitQueue.addLast(state);	
			}
		}
	}
	
	/**
	 * States enter startQueue with no dependencies; loadPending calls startLoading on a state
	 * while its waitingStart flag is set and finishLoading after requeueLoading clears it.
	 */
	private void queueLoad(String uri, InputStream stream, Object obj, VFileStream vfs) {
		LoadingState state = new LoadingState();
		state.uri = uri;
		state.stream = stream;
		state.shallowObject = obj;
		state.vfs = vfs;
		state.dependencies = null;
		synchronized(startQueue) {		
			startQueue.add(state);
		}
	}
		
	/**
	 * Two passes per object: startLoading returns its dependencies and requeues it, then
	 * finishLoading completes it once nextLoadingState finds those dependencies loaded.
	 */
	private void loadPending() throws ErrorCollectionException {
		ExtensibleErrorCollectionException ecEx = null;
		while (!startQueue.isEmpty()||!waitQueue.isEmpty()) {
			LoadingState loadingState = nextLoadingState();
			// Null from nextLoadingState means nothing is left to load.
			if (null == loadingState) return;
			ObjectFactory factory = getFactory(loadingState.shallowObject);
			try {
				if (loadingState.waitingStart) {
					// The same input stream and file properties given to newInstance are passed
					// again, so the factory continues reading where it left off.
					requeueLoading(loadingState,factory.startLoading(loadingState.shallowObject, loadingState.stream, loadingState.vfs.getAllProperties(),this));
				} else {
					factory.finishLoading(loadingState.shallowObject, loadingState.stream, loadingState.vfs.getAllProperties(),this);
					// Marking loaded wakes every thread blocked in waitForLoad on this element.
					markLoaded(loadingState.shallowObject);
					if (loadingState.shallowObject instanceof TrackedSupport) {
						((TrackedSupport)loadingState.shallowObject).setTrackedProvider(this);
					}
				}
			} catch (ErrorCollectionException subEx) {
				// Errors are collected rather than thrown at once, so one bad object does not stop
				// the rest of the queue from loading.
				if (null == ecEx) ecEx = new ExtensibleErrorCollectionException(subEx);
				else ecEx.addError(subEx);
				// The failed element is dropped from objectCache and its waiters are woken so they
				// do not block on a load that will never finish.
				ObjectCacheElement ocEl = getByObject(loadingState.shallowObject, false);
				if (null != ocEl) {
					objectCache.remove(loadingState.shallowObject);
					synchronized(ocEl) {
						ocEl.notifyAll();
					}
				}
			
			}
		}
		
 		// Thrown only after both queues are drained, carrying every failure of this run.
 		if (null != ecEx) throw ecEx;
	}
	
	/**
	 * Objects created but not yet started; guarded by its own monitor, which also guards
	 * waitQueue.
	 */
	private LinkedList startQueue = new LinkedList();
	/**
	 * Objects started and waiting to finish, each with the dependency collection from
	 * startLoading.
	 */
	private LinkedList waitQueue = new LinkedList();
	
	
	/* The protocol string to be stripped from an URI. */
	public static final String IMPORT_PROTOCOL = "imp:///";

	/* The project ID prefix length */
	public static final int PROJECTID_PREFIX_LEN;
	
	/**
	 * Prefix of project-form URIs; the segment after it up to the next '/' is the project id and
	 * the rest is a path inside that project.
	 */
	public static final String projectIDPrefix = "tibco-project://";
	
	public static final int LEN;

	static {
		// Cached so getProjectId and stripProjectId can cut the prefix without measuring it each
		// call.
		PROJECTID_PREFIX_LEN = projectIDPrefix.length();
	}
	
	static {
		// Length of IMPORT_PROTOCOL, used by stripImportUriPrefix to cut it off.
		LEN = IMPORT_PROTOCOL.length();
	}

	
	/**
	 * Loads and caches the object at the specified URI in the repository.  This call
	 * does not create an object if there is not already one at the specified
	 * location.
	 * 
	 * @param uri - Absolute or relative URI of location of object in the repository
	 * @throws ErrorCollectionException
	 */
	private void loadObject(String uri, ObjectFactory factory,
			Class desiredType) throws ErrorCollectionException {
		
		// Passing create false makes a missing file an error instead of creating an empty one.
		loadAndCacheObject(uri, factory, false, desiredType);
	}
	
	/**
	 * Creates the shallow object for a URI, caches it unloaded and queues it; callers run
	 * loadPending afterwards to finish it.
	 */
	private void loadAndCacheObject(String uri, ObjectFactory factory,
			boolean create, Class type) throws ErrorCollectionException {
		
		VFileStream file = null;
		Object object;
		try {
			// A missing file comes back as null or NotFoundException and is handled below through
			// the create flag; a directory URI raises NotAllowedException, which is wrapped and
			// thrown.
			file = getVFileStreamForURI(uri);
		} catch (NotFoundException nfEx) {
		} catch (NotAllowedException noallowEx) {
			throw new ErrorCollectionException(noallowEx);
		}
		if (null == file) {
			if (!create) {
				throw new ErrorCollectionException(new NotFoundException(
						"Specified uri does not exist", uri));
			}
			// Create a new file
			try {
				VFileFactory fileFactory = getVFileFactoryForURI(uri);
				if (null == fileFactory) {
					throw new NotFoundException("Factory not defined for specified URI", uri);
				}
				
				// The new file is cast to VFileStream, so the factory must create a stream for a
				// non-directory URI.
				file = (VFileStream) fileFactory.create(uri, true);

			} catch (Exception e) {
				throw new ErrorCollectionException(e);
			} 
		}

		InputStream is = null;
		try {
			is = file.getInputStream();

			// A file with no content gets zero bytes written to it, so the factory receives an
			// empty stream instead of null.
			if (is == null) {
				file.update(new ByteArrayInputStream(new byte[0]));
				is = file.getInputStream();
			}
		} catch (ObjectRepoException eorEx) {
			throw new ErrorCollectionException(eorEx);			
		}

		// newInstance returns the shallow object; its content is read later by startLoading and
		// finishLoading from the same stream.
		object = factory.newInstance(uri, is, file.getAllProperties(), type, this);
		if (object == null) {
			throw new ErrorCollectionException(new NotFoundException(
					"Can not instantiate the specified object", uri));
		}
		// Caching with isLoaded false before queueing lets other threads find the object and block
		// in waitForLoad instead of loading it a second time.
		cacheObject(new ObjectCacheElement(uri, object, factory,
				false, file));
		queueLoad(uri, is, object, file);
	}

	  /**
	   * Wraps a null file into ObjectReadException like the URI form does, so both overloads fail
	   * the same way.
	   */
	  public Object getShallow(VFile file, Class desiredType) throws 
                                                       ObjectReadException {
          if (null == file) {
              throw new ObjectReadException(new NotAllowedException("Null file is illegal"),null);
          }
          return getShallow(file.getFullURI(), desiredType);
      }

	  /**
	   * Attempts to get a shallow version of the desired object.
	   * @param uri - required URI, absolute or relative, of the resource.
	   * @param desiredType - the type of object that is desired back. 
	   * @return instantiated shallow object
	   * @throws ObjectReadException - This is a wrapping exception that contains 
	   * 	the object loading error, e.g. NotSupportedException if there is no
	   * 	object factory defined for the requested type.
	   */
	  public Object getShallow(String uri, Class desiredType) throws 
                                                       ObjectReadException {
          // Unlike getObject, no loadPending runs here, so an object created by this call is
          // returned shallow and stays queued until some later getObject or getTemporaryObject
          // drains the queue.
          if (null == uri) {
              throw new ObjectReadException(new NotAllowedException("Null URI is illegal"),null);
          }

          if (null == desiredType) {
              throw new ObjectReadException(new NotAllowedException("Null type is illegal"),null);
          }
          
          // The raw URI is tried first and the normalized absolute form second, since elements are
          // cached under whichever form loaded them.
          ObjectCacheElement ocEl = getByURI(uri,desiredType,false);
          if (ocEl == null) {
              uri = normalizeUri(uri);
              ocEl = getByURI(uri,desiredType,false);
          }
          if (ocEl == null) {
       
          VPath vp = new VPath(uri);
    
          ObjectFactory factory = findObjectFactory(desiredType,vp.getType());
          if (factory == null) {
              throw new ObjectReadException(new NotSupportedException("cannot find " + 
                                                                      "factory for " + 
                                                                      desiredType.getName() + 
                                                                      ", " + 
                                                                      vp.getType()),
                                            null);
          }
    
          try {
              loadObject(uri,factory,desiredType);
          } catch (ErrorCollectionException ectiExp) {
              throw new ObjectReadException("Object shallow load failed",ectiExp);
          }
          ocEl = getByURI(uri,desiredType,false);
          }
          return ocEl.object;
      }
	
	
	/**
	 * Resolves a URI to its stream file, returning null when neither the raw nor the normalized
	 * URI can be read from the factory.
	 */
	public VFileStream getVFileStreamForURI(String uri) throws NotFoundException, NotAllowedException {
		VPath p = new VPath(uri);
		// Directory paths are rejected before any factory call, so a trailing slash never reaches
		// fileFactory.get.
		if (p.isDirectory()) {
			throw new NotAllowedException("Can not call getVFileStreamForURI with a directory");
		}
		VFileFactory fileFactory = getVFileFactoryForURI(uri);
		if (null == fileFactory) {
			throw new NotFoundException("No VFileFactory for this URI ",uri);
		}
		VFile file = null;
		try {
			// A failure on the raw URI is retried with the normalized absolute form; a second
			// failure is reported as null rather than as an exception.
			file = fileFactory.get(uri);
	     } catch (ObjectRepoException nfEx1) {
	    	 	try {
	    	 		file = fileFactory.get(normalizeUri(uri));
	    	 	} catch (ObjectRepoException nfEx2) {
				return null;
	    	 	}
		}
		if (null != file) {
			// A non-stream result is a directory, which cannot back an object.
			if (!(file instanceof VFileStream)) {
				throw new NotAllowedException("Illegal argument.  Specified uri is a directory",uri);	
			}
			return (VFileStream)file;
		}
		return null;
	}
	
	/**
	 * This method is called to find an object factory that can handle the given
	 * type.  It looks up the class, then its superclasses and interfaces, and
	 * finally asks the object factory resolver, if one is set.
	 * @param objectType - required, the class of the object requested
	 * @param fileType - optional, the type the file must match
	 * @return the ObjectFactory that can handle this type of data, or null.
	 */
	private ObjectFactory findObjectFactory(Class objectType, String fileType) {
		// Names and file types are interned because FactoryRegistry.equals compares them with ==,
		// so a non-interned probe would never match.
		String objType = objectType.getName().intern();
		
		// File types are stored lower case by registerFactory, so the probe is lowered the same
		// way.
		if (null != fileType) fileType = fileType.toLowerCase().intern();
		// A probe with a null factory matches any factory registered for the pair, because equals
		// treats a null factory as a wildcard.
		FactoryRegistry matderr = new FactoryRegistry(fileType,objType,null,false);
		
		if (null == factoryRegCache) {
			throw new RuntimeException("Illegal use of a destroyed ObjectProvider");
		}
		
		FactoryRegistry ffear = (FactoryRegistry)factoryRegCache.get(matderr);
		if (null != ffear) return ffear.factory;
		
		// The class closure is computed once per class and kept in classClosureMap for later
		// lookups.
		Collection closure = (Collection)classClosureMap.get(objectType);
		if (null == closure) {
			closure = getClassClosure(objectType);
			classClosureMap.put(objectType,closure);
		}
		Iterator closureItr = closure.iterator();
		
		while(closureItr.hasNext()) {
			String obType = (String)closureItr.next();
			matderr = new FactoryRegistry(fileType,obType,null,false);
			ffear = (FactoryRegistry)factoryRegCache.get(matderr);
			if (null != ffear) return ffear.factory;
		}
		
		// The resolver is asked last and only when no registration matched the class or any
		// ancestor.
		if(mObjectFactoryResolver != null) {
			return mObjectFactoryResolver.getObjectFactory(fileType, objectType.getName());
		}
		return null;
		
	}
		
	/**
	 * Null selects the default factory; project URIs go through projectCache; absolute URIs go
	 * through the registry, exact match first and then ignoring case; relative URIs need a default
	 * factory.
	 */
	public VFileFactory getVFileFactoryForURI(String uri) throws NotAllowedException {
		if (null == uri) return primaryVFF;
		// A project URI resolves through its registered project
		String projectId = getProjectId(uri);
		if(null != projectId) {
			return getVFFFromProjectId(projectId);	
		}

		VPath vp = new VPath(uri);

		VFileFactory retval = null;
		
		// The registry is created on first use from the default factory when only the default
		// exists.
		if (vp.isAbsolute()) {
			if (null == vffRegistry) {
				if (null == primaryVFF) {
					return null;
				} 
				vffRegistry = new SimpleVFFRegistry();
				vffRegistry.register(primaryVFF);
			}
			
			retval = vffRegistry.retrieve(uri, null);
			
			// If that fails, then try again with no case
			if (null == retval) {
				retval = vffRegistry.retrieveIgnoreCase(uri);
			}
			
			if(null == primaryVFF && null != defaultVarMap.get(primaryVFF)) { 
				primaryVFF = retval;
				if (null != primaryVFF) {
					SubstitutionVarArray defGroup = new SubstitutionVarArray();
					defaultVarMap.put(primaryVFF, defGroup);
					try {
						String localPath = DEFAULT_VAR_DIRECTORY + "/";
						if (primaryVFF instanceof ImportVFileFactory) {
							loadImportDefaultVars(defGroup, (VFileDirectory)primaryVFF.get(localPath), null );
						} else {
							loadDefaultVars(defGroup, (VFileDirectory)primaryVFF.get(localPath), null );
						}
					} catch (ObjectRepoException orEx) {
					}
				}
			} 
		} else {
			// Without a default factory a relative path has no root to resolve against, so it is
			// rejected.
			if (null == primaryVFF) {
				throw new NotAllowedException("May not use relative paths without defining a default factory");
			}
			retval = primaryVFF;
		}
		return retval;
	}
	
	/**
	 * Builds the project form of a URI: the project prefix, the project id and the path relative
	 * to the factory root, or just the relative path with a leading '/' when the URI belongs to
	 * the given project.
	 */
	public String convertFullToStandardUri(String uri, String projectId) throws 
			OperationFailedException {
		VFileFactory vff = null;
		try {
			vff = getVFileFactoryForURI(uri);
		} catch (NotAllowedException nsEx) {
		}
		if (null == vff) {
			throw new OperationFailedException("No project defined for the uri " + uri, uri);
		}
		boolean isSameProject = false;
		// isSameProject drops the prefix and id, so the result is relative to the caller's own
		// project; for root "/r", id P, and "/r/a/b.x", a null projectId gives "<prefix>P/a/b.x"
		// while projectId P gives "/a/b.x".
		if (projectId != null) {
			if(projectId.equals(getProjectId(vff))) {
				isSameProject = true;
			}
		}		
		
		// A URI already in project form for another project is returned unchanged.
		if (uri.startsWith(projectIDPrefix) && !isSameProject) {
			return uri;	
		}

		String absUri = normalizeUri(vff, uri);
		
		VPath relPath = null;
		try {
			// A failure to relativize leaves relPath null, and the result is then just the prefix,
			// id and '/'.
			relPath = new VPath(absUri).getPathRelativeTo(vff.getURI());
		} catch (NotAllowedException e) {
		}
		StringBuffer sb = new StringBuffer();
		if(!isSameProject) {
			sb.append(projectIDPrefix);
			sb.append(getProjectId(vff));
		}
		sb.append('/');
		if (null != relPath) {
			sb.append(relPath.getLocalPath());
			if(relPath.isDirectory()) {
				sb.append('/');
			}
			
			// Add a fragment, if needed
			String objSpec = relPath.getInternalPath();
			// The internal path is kept as a "#" fragment so it still names the inner object.
			if(null != objSpec && !objSpec.equals("")) {
				sb.append("#");
				sb.append(objSpec);
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * URIs with no factory, and relative URIs, are returned as given; absolute ones are made
	 * relative to the factory root.
	 */
	public String getProjectRelativeURI(String uri) throws NotAllowedException {
		VFileFactory vff = getVFileFactoryForURI(uri);
		
		if (null == vff) {
			return uri;
		}

		VPath retPath = new VPath(uri);
		if (retPath.isAbsolute()) {
			return retPath.getPathRelativeTo(vff.getURI()).toString();
		} else {
			return uri;	
		}
		
		
	}
	/**
	 * This returns the URI that would be used to identify the object.
	 * @param obj
	 * @return uri, if it exists, or null if we don't know about it
	 */
	public String getUriForObject(Object obj) {
		// Same as the two-argument form with forImport false, so the cached URI is returned as
		// stored.
		return getUriForObject(obj,false);
	}


	/**
	 * Waits for a loading object before answering; with forImport the cached URI is converted to
	 * project form, falling back to the stored URI if the conversion fails.
	 */
	public String getUriForObject(Object obj, boolean forImport) { 
		if (null == obj) {
			return null;
		}
		ObjectCacheElement ocEl = getByObject(obj,false);
		if (null == ocEl) {
			return null;
		}
		synchronized(ocEl) {
			if (!ocEl.isLoaded) {
				waitForLoad(ocEl);	
			}
		}
			
		if (forImport) {
			try {
				return convertFullToStandardUri(ocEl.uri, null);
			} catch (OperationFailedException e) {
			}	
		}
		return ocEl.uri;
	}
	
	
	/**
	 * Any failure, including no factory for the URI, yields null instead of an exception.
	 */
	public String getRootUri(String uri) {
		try { 
			return getVFileFactoryForURI(uri).getURI();	
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Given an object guid, return the associated object.<br>
	 * It is up to the programmer to cast the return value.<br>
	 * @throws NotFoundException 
	 */
	public Object getObject(GID guid) throws ObjectRepoException {
		// A linear scan over every cached element, comparing each GID object to the guid with
		// equals; the end of the iterator becomes NotFoundException.
		Iterator ocElvalues = objectCache.values().iterator();
		ObjectCacheElement ocEl;
		try {	
			do {
				ocEl = (ObjectCacheElement)ocElvalues.next();
			} while (!(ocEl.object instanceof GID)||(!ocEl.object.equals(guid)));
		} catch (NoSuchElementException exh) {	
			throw new NotFoundException("GID not found",guid.toString());
		}
		return ocEl.object;
	}
	
	/**
	 * A relative reference is resolved against the URI of the referencing object, which must be
	 * cached here; an absolute one is used as given.
	 */
	public Object getReferencedObject(Object referencingObject,
			String referencedObjectUri, Class desiredType)
			throws NotSupportedException, ObjectRepoException {

		VPath vp  = new VPath(referencedObjectUri);

		if (!vp.isAbsolute()) {
			String parentUri = null;
			try {
				parentUri = getUriForObject(referencingObject);
			} catch (Exception e) {
				
			}
			if (null == parentUri) {
				throw new NotSupportedException("Illegal argument.  Must use object served by this object provider");	
			}
			VPath pVp = new VPath(parentUri);
			// VPath.append combines the parent URI with the relative reference, for example a
			// sibling file next to the referencing object.
			vp = pVp.append(referencedObjectUri);
		}
		
		return getObject(vp.toString(),desiredType, false);
	}

	/**
	 * Delegates with the file's full URI so the object is cached under that key.
	 */
	public void setObject(VFile file, Object object)
			throws ObjectRepoException {
		if (null == file) {
			throw new NotAllowedException("Illegal null parameter");
		}
		setObject(file.getFullURI(), object);
	}

	/**
	 * sets the object at the location specified by URI, creating the
	 * file if needed and writing the object to it.
	 * 
	 * @param uri
	 * @param object
	 */
	public void setObject(String uri, Object object)
			throws ObjectRepoException {
			// Defaults create to true, so a missing file is created and the object is written to
			// it.
			setObject(uri,object,true);
	}

	public void setObject(VFile file, Object object, boolean create)
			throws ObjectRepoException {
		if (null == file) {
			throw new NotAllowedException("Illegal null parameter");
		}
		setObject(file.getFullURI(), object, create);
	}

	/**
	 * Writes an object: checks the target and its registration, replaces any cached element for
	 * the same URI or object, caches the object as loaded, then has the factory serialize it.
	 */
	public void setObject(String uri, Object object, boolean create)
			throws ObjectRepoException {
		// The import prefix is removed so import and local URIs write to the same file.
		uri = stripImportUriPrefix(uri);
		VPath vp = new VPath(uri);
		if (vp.isDirectory())
			throw new NotSupportedException(
				"May not specify directory as target URI"); 
		
		VFileFactory fileFactory = getVFileFactoryForURI(uri);
		if (null == fileFactory) {
			throw new NotSupportedException(
					"No factory defined for requested URI",uri);
		}
		
		// The factory is chosen by the object's runtime class and the target's file type, with the
		// same ancestor search as getObject.
		ObjectFactory factory = findObjectFactory(object.getClass(),vp.getType());
		if (null == factory) {
			throw new NotSupportedException("No object factory defined for " + object.getClass().getName() + "," + vp.getType() + " requested URI",uri);	
		}
		FactoryRegistry matchingReg = getRegistration(vp.getType(), object.getClass().getName(), factory);
		// A registration made with isRW false blocks writes when create is set; with create false
		// the file is not written below either.
		if (create && null != matchingReg && !matchingReg.isRW) {
			throw new RepoSecurityException("Can not update a read only object",uri);
		}

		// The factory-local absolute URI is used as both the file name and the cache key, so later
		// lookups by that URI find the object.
		String localFileName = normalizeUri(fileFactory, uri);
		VFile vFile = fileFactory.get(localFileName); 

		boolean deleteFileIfInvalid = false;
		// With create, a missing file is made and remembered so it can be deleted again if it
		// turns out not to be a stream.
		if (create) {
			if (null == vFile) {
				vFile = fileFactory.create(localFileName, true);
				deleteFileIfInvalid = true;
			} else {
				if (false == vFile.isWritable()) {
					throw new RepoSecurityException("Can not update a read only object", localFileName);	
				}
			}
			if (!(vFile instanceof VFileStream)) {
				if (deleteFileIfInvalid) vFile.delete();
				throw new NotSupportedException(
					"May not specify directory as target URI"); 
			}
		} else {
			// Without create, the file must already exist.
			if (null == vFile) {
				throw new NotFoundException("Can not find a file with target URI", localFileName);
			}
			if (!(vFile instanceof VFileStream)) {
				vFile.delete();
				throw new NotSupportedException(
					"May not specify directory as target URI"); 
			}
		}
		
		// First the element cached at this URI for the object's class, or if none the element
		// already holding this object, is removed after any load in progress ends.
		ObjectCacheElement oldOCEl = getByURI(localFileName,object.getClass());
		if (null == oldOCEl) {
			oldOCEl = getByObject(object, false);
		}

		if (null != oldOCEl) {
			synchronized(oldOCEl) {
				if (!oldOCEl.isLoaded) {
					waitForLoad(oldOCEl);	
				}
			}
			uncacheObject(oldOCEl);
		}
		
		// A second pass catches the case where the object is also cached under a different URI
		// from the element removed above.
		oldOCEl = getByObject(object,false);
		if (null != oldOCEl) {
			synchronized(oldOCEl) {
				if (!oldOCEl.isLoaded) {
					waitForLoad(oldOCEl);	
				}
			}
		
			uncacheObject(oldOCEl);
		}
	
		// The new element is cached as loaded, since the object already exists in memory and is
		// the source for the file.
		cacheObject(new ObjectCacheElement(localFileName, object,
				factory, true, (VFileStream) vFile));

		VFileStream stream = (VFileStream)vFile;
		
		// The factory turns the object into a write state whose stream becomes the file content.
		ObjectWriteState ows = factory.write(object,this);
		if (null == ows) {
			throw new OperationFailedException("Problem with factory creating a stream for object",localFileName);
		}

		// Without create the object is cached and serialized, but the file keeps its current
		// content.
		if (create) stream.update(ows.getStream());

	}

	/**
	 * The cache entries are purged, with factory.delete for each object, before the file is
	 * deleted, so no cached object outlives its file.
	 */
	public void deleteObject(String uri) throws ObjectRepoException {
		if (null == uri) {
			throw new NotAllowedException("Illegal null parameter");
		}
		
		String localFileName = normalizeUri(uri);
		// The normalized URI is used for the factory lookup and the cache key, so relative and
		// absolute forms remove the same entry.
		VFileFactory fileFactory = getVFileFactoryForURI(localFileName);
		if (null == fileFactory) {
			throw new NotSupportedException(
					"No factory defined for requested URI",localFileName);
		}

		VFile vFile = fileFactory.get(localFileName); 

		if (null == vFile) {
			throw new NotFoundException("Delete target not found", localFileName);	
		}
		if (!vFile.isWritable()) {
			throw new NotAllowedException("Can not delete a read only object");	
		}
		removeFromCache(localFileName);
		
		vFile.delete();
	}

	/**
	 * The file's full URI is the cache key removed before the file itself is deleted.
	 */
	public void deleteObject(VFile file) throws ObjectRepoException {
		if (null == file) {
			throw new NotAllowedException("Illegal null parameter");
		}
		
		if (!file.isWritable()) {
			throw new NotAllowedException("Can not delete a read only object");	
		}
		removeFromCache(file.getFullURI());
		
		file.delete();
	}
	
	
	/**
	 * Moves a cached object to a new URI, both in the caches and in storage, restoring the old
	 * cache entry if the move fails.
	 */
	public void renameObject(String uri, Object object) throws ObjectRepoException {
		if (null == object || null == uri) {
			throw new NotAllowedException("Illegal null parameter");
		}
		if (isReadOnly(object)) {
			throw new NotAllowedException("Can not rename read only object");
		}
		ObjectCacheElement ocEl = getByObject(object,false);
		
		if (null == ocEl) {
			throw new NotAllowedException("May not rename objects not defined to this ObjectProvider");
		}

		synchronized(ocEl) {
			if (!ocEl.isLoaded) {
				waitForLoad(ocEl);	
			}
		}
		// Both sides are interned, so the == test below detects a rename to the same URI.
		if (null != uri) uri = normalizeUri(uri).intern();
		
		if (ocEl.uri == uri) return;
		// Any object already cached at the target URI blocks the rename.
		if (null != uriCache.get(uri)) {
			throw new NotAllowedException("Can not rename to a URI with existing objects",uri);
		}
		
		uncacheObject(ocEl);

		// The new element reuses the factory, file and type of the old one, so only its URI
		// differs.
		ObjectCacheElement newOC = new ObjectCacheElement(uri, object, ocEl.factory, true, ocEl.file, ocEl.type);
		cacheObject(newOC);
		try {
			// moveTo is called with true; on failure the new entry is removed and the old one
			// restored before the error is passed on.
			newOC.file.moveTo(uri,true);
		} catch(ObjectRepoException orEx) {
			uncacheObject(newOC);
			cacheObject(ocEl);
			throw orEx;
		}
		catch(Exception e) {
			uncacheObject(newOC);
			cacheObject(ocEl);
			throw new OperationFailedException("Rename failed", uri, e);
		}
	}

	
	
	/**
	 * A pure path test through VPath; storage is not consulted.
	 */
	public boolean isDirectory(String uri) throws ObjectRepoException {
		return new VPath(uri).isDirectory();
	}

	
	/**
	 * This method provides a validation of all loaded files of a specified
	 * type
	 * @param desiredType - the class of the file to validate (if desiredType is null, this
	 * behaves as the no parameter version of validate).
	 * @throws ErrorCollectionException packaging all validation exceptions.
	 */
	public void validate(Class desiredType) throws ErrorCollectionException {
		// Validates each loaded object that is an instance of the type; unloaded objects are
		// skipped, and every failure is gathered into one exception thrown at the end.
		if (null == desiredType) {
			validate();
			return;
		}
		Iterator ocEls = objectCache.values().iterator();
		ExtensibleErrorCollectionException ecEx = null;
		ObjectCacheElement ocEl;
		try {	
			do {
				ocEl = (ObjectCacheElement)ocEls.next();
				if (ocEl.isLoaded) {
					if (desiredType.isInstance(ocEl.object)) {
						try {
							validate(ocEl.object);
						} catch (ErrorCollectionException ecex) {
							if (null == ecEx) ecEx = new ExtensibleErrorCollectionException(ecex);
							else ecEx.addError(ecex);
						}
					}
				}
			} while (true);
		} catch (NoSuchElementException exh) {	
		}
		if (null != ecEx) throw ecEx;
	}

	/**
	 * This method provides a validation of all loaded files.
	 * @throws ErrorCollectionException packaging all validation exceptions.
	 */
	public void validate() throws ErrorCollectionException {
		// Runs the single-object validate on every loaded cached object, collecting each failure
		// instead of stopping at the first; the loop ends when next throws NoSuchElementException.
		Iterator ocEls = objectCache.values().iterator();
		ExtensibleErrorCollectionException ecEx = null;
		ObjectCacheElement ocEl;
		try {	
			do {
				ocEl = (ObjectCacheElement)ocEls.next();
				if (ocEl.isLoaded) {
					try {
						validate(ocEl.object);
					} catch (ErrorCollectionException ecex) {
						if (null == ecEx) ecEx = new ExtensibleErrorCollectionException(ecex);
						else ecEx.addError(ecex);
					}
				}
			} while (true);
		} catch (NoSuchElementException exh) {	
		}
		if (null != ecEx) throw ecEx;
	}
	
	/**
	 * This method provides a validation of a single object for the 
	 * purpose of detecing unbound external references.
	 * @param object - the object to check
	 * @throws ErrorCollectionException when passed a null object or an object
	 * unknown to this provider, or when validation fails
	 */
	public void validate(Object object) throws ErrorCollectionException {
		// Only objects cached by this provider can be validated, since the factory is found
		// through their cache element.
		if (null == object) {
			throw new ErrorCollectionException(new NotAllowedException("null object"));
		}
		ObjectCacheElement ocEl = getByObject(object, false);
		if (null == ocEl) {
			throw new ErrorCollectionException(new NotAllowedException("invalid object"));	
		}
		ocEl.factory.validate(object);
	}
	
	/**
	 * This method retrieves all objects of a given type in the
	 * registered projects.
	 * @param objectType
	 * @param fileType
	 * @param load - true loads temporary objects that are not cached
	 * @throws NotSupportedException
	 * @throws ObjectRepoException
	 */
	public Iterator getAllObjectsInProjects(Class objectType, String fileType, boolean load) throws 
					NotSupportedException, ObjectRepoException {
	 
        // Collects objects of a type from every registered project; files that fail to load are
        // skipped, and each result pairs the file's full URI with the object.
        LinkedList results = new LinkedList();

        Iterator iter = getAllProjects();
        
        // One factory is resolved for the type and file type and used for every temporary load
        // across all projects.
        ObjectFactory factory = findObjectFactory(objectType,fileType);
        if (factory == null) {
            throw new NotSupportedException("Cannot find object factory for "
                    + objectType.getName() + ", " + fileType);
        }
		while (iter.hasNext()) {
			// retrieveVFiles walks the whole project tree and returns only files whose type
			// matches exactly.
			Collection fileUris = retrieveVFiles(fileType,((VFileFactory)iter.next()).getRootDirectory());
			if (null == fileUris) {
				continue;
			}
			Iterator fileUriItr = fileUris.iterator();
			
			while(fileUriItr.hasNext()) {
				VFile file = (VFile)fileUriItr.next();
				if (!(file instanceof VFileStream)) {
					continue;
				}
				
				try {
					Object o = null;
					// With load false each object comes through the normal cached getObject; with
					// load true it is built by getTemporaryObject and not cached.
					if (!load) {
						o = getObject(file, objectType, false);
					} else {
						o = getTemporaryObject((VFileStream)file, objectType, factory);
					}
					if (null != o) {
						results.add(new UriObject(file.getFullURI(),o));
					}
				} catch (ObjectRepoException orEx) {
					// Skip files that cannot be loaded.
				}
			}
		}
		return results.iterator();
	}
	
	
	/**
	 * This method loads an object of a type and URI, but doesn't actually
	 * place it in the registry
	 */
	protected Object getTemporaryObject(VFileStream file, Class desiredType, ObjectFactory factory) {
		// Runs the same steps as the cached path, newInstance then startLoading then
		// finishLoading, but never caches the object; any ErrorCollectionException makes the
		// result null.
		try {
	        InputStream is = null;
	        try {
	            is = file.getInputStream();
	            if (is == null) {
	                // An empty file gets zero bytes written so the factory receives a stream
	                // rather than null.
	                file.update(new ByteArrayInputStream(new byte[0]));
	                is = file.getInputStream();
	            }
	        } catch (ObjectRepoException eorEx) {
	            throw new ErrorCollectionException(eorEx);          
	        }
	        Iterator props = file.getAllProperties();

	        Object retval = factory.newInstance(file.getFullURI(), is, 
	                props, desiredType, this);
	        if (retval == null) {
	            throw new ErrorCollectionException(new NotFoundException(
	                    "Can not instantiate the specified object", file.getFullURI()));
	        }
	        Collection dependencies = factory.startLoading(retval, is, 
	        		props,this);
	            
	        // When startLoading reports dependencies, loadPending drains the queues so anything
	        // those dependencies queued is loaded before finishLoading.
	        if (null != dependencies) {
	            loadPending();	
	        }
	        factory.finishLoading(retval, is, 
	        		props, this);
	        if (retval instanceof TrackedSupport) {
	        		((TrackedSupport)retval).setTrackedProvider(this);
	        }
	        return retval;
	    } catch (ErrorCollectionException ecEx) {
	    		return null;
	    }
	}
	
	/**
	 * Depth-first walk collecting stream files whose type equals fileType with case-sensitive
	 * comparison; a read error stops the walk of that directory and returns what was gathered.
	 */
	protected static Collection retrieveVFiles(String fileType, VFileDirectory startDir) {
		if (null == startDir||null == fileType) return null;
		LinkedList results = new LinkedList();
		
		try {
			Iterator children = startDir.getChildren();
			while(children.hasNext()) {
				VFile child = (VFile)children.next();
				if (child instanceof VFileDirectory) {
					results.addAll(retrieveVFiles(fileType, (VFileDirectory)child));
				} else {
					VFileStream childStream = (VFileStream)child;
					if (fileType.equals(childStream.getType())) {
						results.add(child);	
					}
				}
			}
		} catch (ObjectRepoException orEx) {
		}
		return results;
	}
	
	
	
	/**
	 * Returns a snapshot list of loaded cached objects that are instances of the type, so changes
	 * to the cache after the call do not affect it; null type returns every loaded object.
	 */
	public Iterator getObjects(Class objectType) {
		if (null == objectType) {
			return getObjects();	
		}
		Iterator objectCacheItr = objectCache.values().iterator();
		ObjectCacheElement ocEl;
		ArrayList returnVals = new ArrayList();
		try {	
			do {
				ocEl = (ObjectCacheElement)objectCacheItr.next();
				if (ocEl.isLoaded) {
					if (objectType.isInstance(ocEl.object)) {
						returnVals.add(ocEl.object);	
					}
				}
			} while (true);
		} catch (NoSuchElementException exh) {
			
		}
		
		return returnVals.iterator();

	}
	/**
	 * Get all loaded objects
	 * @see com.tibco.objectrepo.object.ObjectProviderInterface.getObjects
	 * @return an object enumeration
	 */
	public Iterator getObjects() {
		// Unloaded elements are left out, so objects still in the load queue are not returned.
		Iterator objectCacheItr = objectCache.values().iterator();
		ObjectCacheElement ocEl;
		ArrayList returnVals = new ArrayList();
		try {	
			do {
				ocEl = (ObjectCacheElement)objectCacheItr.next();
				if (ocEl.isLoaded) {
					returnVals.add(ocEl.object);	
				}
			} while (true);
		} catch (NoSuchElementException exh) {
			
		}
		
		return returnVals.iterator();
	}

	/**
	 * With a null type the count is the cache size, which includes objects still loading; with a
	 * type only loaded instances are counted, so the two can differ while loads are pending.
	 */
	public int getCount(Class objectType) {
		if (null == objectType) {
			return objectCache.size();	
		}
		Iterator objectCacheItr = objectCache.values().iterator();
		ObjectCacheElement ocEl;
		int count = 0;
		try {	
			do {
				ocEl = (ObjectCacheElement)objectCacheItr.next();
				if (ocEl.isLoaded) {
					if (objectType.isInstance(ocEl.object)) {
						count++;
					}
				}
			} while (true);
		} catch (NoSuchElementException exh) {
			
		}
		
		return count;

	}
	
	/**
	 * A null factory returns the iterator of the cache's element values directly, not a snapshot
	 * of objects; otherwise loaded objects made by that factory are collected.
	 */
	public Iterator getObjects(ObjectFactory factory) {
		Iterator objectCacheItr = objectCache.values().iterator();
		if (null == factory) {
			return objectCacheItr;
		}
		ObjectCacheElement ocEl;
		ArrayList returnVals = new ArrayList();
		try {	
			do {
				ocEl = (ObjectCacheElement)objectCacheItr.next();
				if (ocEl.isLoaded) {
					if (factory == ocEl.factory) {
						returnVals.add(ocEl.object);	
					}
				}
			} while (true);
		} catch (NoSuchElementException exh) {
			
		}
		
		return returnVals.iterator();

	}

	/**
	 * Counts loaded objects made by exactly this factory instance; a null factory gives the whole
	 * cache size as in getCount by type.
	 */
	public int getCount(ObjectFactory factory) {
		if (null == factory) {
			return objectCache.size();	
		}
		Iterator objectCacheItr = objectCache.values().iterator();
		ObjectCacheElement ocEl;
		int count = 0;
		try {	
			do {
				ocEl = (ObjectCacheElement)objectCacheItr.next();
				if (ocEl.isLoaded) {
					if (factory == ocEl.factory) {
						count++;
					}
				}
			} while (true);
		} catch (NoSuchElementException exh) {
			
		}
		
		return count;

	}

    
    /**
     * Get the object factory used to manage this object.
     * @param editObject the object to be managed.
     * @return the factory, or null if the object is unknown
     */
    public ObjectFactory getFactory(Object editObject) {
        // Only cached objects have a known factory; the lookup accepts objects that are still
        // loading.
        ObjectCacheElement ocEl = getByObject(editObject, false);
        if (null == ocEl) return null;
        return ocEl.factory;
    }

	/**
	 * Resolves through the same ancestor search as getObject, so a factory registered for a
	 * superclass or interface is returned.
	 */
	public ObjectFactory getFactory(Class objectType, String fileType) throws NotAllowedException {
		if (null == objectType || null == fileType) {
			throw new NotAllowedException("illegal null parameter");	
		}
		if (null == factoryRegCache) {
			throw new NotAllowedException("Can not use a destroyed ObjectProvider");
		}
		return findObjectFactory(objectType,fileType);
	}

	/**
	 * This determines whether or not the resource exists in persistent storage.
	 * @param uri - full URI of the resource to check for existence
	 * @return true if the resource exists, false if no factory serves the URI
	 * @throws NotAllowedException if the provider is destroyed, or a VFF has a problem
	 * @see com.tibco.objectrepo.object.ObjectProviderInterface#exists(java.lang.String)
	 */
	public boolean exists(String uri) throws ObjectRepoException {
		// Persistence is checked through the URI's factory, so an object only cached in memory
		// does not count.
		if (null == factoryRegCache) {
			throw new NotAllowedException("Can not use a destroyed ObjectProvider");
		}
		VFileFactory vff = getVFileFactoryForURI(uri);
		
		if (null == vff) return false;
		return vff.existsPersistently(uri);			
	}
	
	/**
	 * Returns true if the factory registration for this object says that it
	 * cannot be written, or if the file that backs this object is not writable.
	 */
	public boolean isReadOnly(Object checkObject) throws ObjectRepoException { 
		// A read-only registration answers true without touching storage; otherwise the backing
		// file's writability decides.
		if (null == checkObject) {
			throw new NotAllowedException(
					"Illegal parameter, can not pass a null object");	
		}
		
		if (null == factoryRegCache) {
			throw new NotAllowedException("Can not use a destroyed ObjectProvider");
		}
		ObjectCacheElement ocEl = getByObject(checkObject, false);
		if (null == ocEl) {
			throw new NotAllowedException("Can not call isReadOnly for an object unknown to this ObjectProvider");
		}
		VPath vp = new VPath(ocEl.uri);
 		FactoryRegistry matchingReg = getRegistration(vp.getType(), checkObject.getClass().getName(), ocEl.factory);
		if (null != matchingReg && !matchingReg.isRW) {
			return true;	
		}
	
		VFileFactory vff = getVFileFactoryForURI(ocEl.uri);
		if (null == vff) {
			throw new NotFoundException("Can not find factory for object's URI",ocEl.uri);
		}
		VFile file = vff.get(ocEl.uri);

		if (null == file) {
			throw new NotFoundException("File not found",ocEl.uri);
		}
		return !file.isWritable();
	}
	
	/**
	 * Refreshes the objects loaded from the given file.
	 */
	public void refresh(VFile file) throws NotFoundException, NotAllowedException, ErrorCollectionException {
		// The full URI of the file selects the cached objects to refresh.
		if (null == file) {
			throw new NotAllowedException(
					"Illegal null parameter");
		}
		
		if (null == factoryRegCache) {
			throw new NotAllowedException("Can not use a destroyed ObjectProvider");
		}
		refresh(file.getFullURI());
	}

	/**
	 * This is called to refresh the objects at a URI from their underlying store.
	 * @param uri
	 */
	public void refresh(String uri) throws ErrorCollectionException, NotAllowedException, NotFoundException {
		// Re-reads every cached object at the URI from its file; no cached objects means nothing
		// to refresh.
		if (null == uri) {
			throw new NotAllowedException(
					"Illegal parameter, can not pass a null uri");	
		}
		
		Collection ocElCollection = getAllForURI(normalizeUri(uri));
		if (null == ocElCollection) {
			return;
		}
		Iterator ocElItr = ocElCollection.iterator();
		boolean needPurge = false;
		
		while(ocElItr.hasNext()) {
			ObjectCacheElement ocEl = (ObjectCacheElement)ocElItr.next();
			
			InputStream is = null;
			try {
				// The file is reset with update(null) once per URI, before the first element, and
				// every element then reads the new content.
				if (!needPurge) {
					ocEl.file.update(null);
					needPurge = true;
				}
				is = ocEl.file.getInputStream();
			} catch (ObjectRepoException orEx) {
				throw new ErrorCollectionException(orEx);
			}
			// startReload may return a different object; when it does, the old one is released
			// through the factory and the element is pointed at the new one.
			Object newObject = ocEl.factory.startReload(ocEl.object, is, ocEl.file.getAllProperties(), this);
			if (newObject != ocEl.object) {
				ocEl.factory.delete(ocEl.object,this);
				ocEl.object = newObject;
			}
			ocEl.factory.finishReload(newObject, is,
					ocEl.file.getAllProperties(), this);
		}
	}
	
	/**
	 * Drops one object from both caches after any pending load ends and after the factory releases
	 * it; an object not cached here is ignored.
	 */
	public void flush(Object o) {
		if (null == waitForLoad(o)) return;
		ObjectCacheElement ocEl = getByObject(o, true);
		
		ocEl.factory.delete(o,this);
		objectCache.remove(o);
	
		synchronized(uriCache) {
			ArrayList al = (ArrayList)uriCache.get(ocEl.uri);
			if (null != al) {
				al.remove(ocEl);
				if (al.isEmpty()) {
					uriCache.remove(ocEl.uri);
				}
			}
		}	
	}

	/**
	 * Returns a clone, so changes by the caller do not reach the stored info.
	 */
	public InstanceInfo getInstanceInfo(String projectId) {
		InstanceInfo instanceInfo = (InstanceInfo)instanceInfoMap.get(projectId);
		if (null == instanceInfo) return null;
		return (InstanceInfo)instanceInfo.clone();
	}
	
	public String getInstanceInfoValue(String key, String projectId) {
		InstanceInfo instanceInfo = (InstanceInfo)instanceInfoMap.get(projectId);
		if (null == instanceInfo) return null;
		
		return (String)instanceInfo.get(key);
	}

	/**
	 * The stored info is changed in place and handed to saveInstanceInfo, which has an empty body
	 * in this class.
	 */
	public void setInstanceInfo(String key, String value, String projectId) throws ObjectRepoException {
		InstanceInfo info = (InstanceInfo)instanceInfoMap.get(projectId);
		if (null == info) {
			throw new NotFoundException("ProjectId was not found",projectId);
		}
		VFileFactory vff = (VFileFactory)projectCache.get(projectId);
		if (null == vff) {
			throw new NotFoundException("ProjectId was not found", projectId);	
		}
		String oldValue = (String)info.put(key,value);
		saveInstanceInfo(vff, info);
	}

	/**
	 * Replaces the whole info for the project and passes it to saveInstanceInfo.
	 */
	public void setInstanceInfo(InstanceInfo newInfo, String projectId) throws ObjectRepoException {
		VFileFactory vff = (VFileFactory)projectCache.get(projectId);
		if (null == vff) {
			throw new NotFoundException("ProjectId was not found", projectId);	
		}			
		instanceInfoMap.put(projectId, newInfo);
		
		saveInstanceInfo(vff,newInfo);

	}
	
	/**
	 * Null when either the info or the project factory is unknown; otherwise the removed value.
	 */
	public String removeInstanceInfo(String key, String projectId) {
		InstanceInfo instanceInfo = (InstanceInfo)instanceInfoMap.get(projectId);
		if (null == instanceInfo) return null;

		VFileFactory vff = (VFileFactory)projectCache.get(projectId);
		if (null == vff) return null;	
		String retval = (String)instanceInfo.remove(key);

		saveInstanceInfo(vff,instanceInfo);
		return retval;
	}
	
	/**
	 * Decrypts password values by default.
	 */
	public SubstitutionVariable getDefaultVar(String name, String projectId) {
		return getDefaultVar(name,projectId,true);
	}
	
	
	/**
	 * Leading slashes are stripped so "/a/x" and "a/x" name the same variable; an unknown project
	 * or any other failure gives null.
	 */
	public SubstitutionVariable getDefaultVar(String name,
			String projectId,boolean doPasswordDecrypt) {
		/* Strip all leading slash, if any */
		name = stripLeadingSlashes(name);
		try {
			SubstitutionVarArray svArray = getDefaultVarArray(projectId);
			SubstitutionVariable retval = svArray.findName(name);
			if (doPasswordDecrypt && null != retval) {
				String oldValue = retval.getValue();
				// A Password-typed value starting with "#!" is decrypted into a new variable
				// object; the stored variable keeps its stored form.
				if (null != oldValue && oldValue.startsWith("#!") 
				  && "Password".equals(retval.getType())) {
					char[] newValueArray = ObfuscationEngine.decrypt(oldValue);
					String newValue = new String(newValueArray);
					retval = new SubstitutionVariable(retval.getName(), newValue, retval.getDescription(), 
							retval.isDeploymentSettable(), retval.isServiceSettable(), retval.getType(),
							retval.getConstraint(), retval.getModTime());	
				}
			}
			
			return retval;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * With no default project there is no file to find.
	 */
	public VFile getVFileForDefaultVar(String name) {
		if (primaryVFF == null)
		return null;
		
		return getVFileForDefaultVar(name, primaryVFF);
	}

	public VFile getVFileForDefaultVar(String name, String projectId) {
		return getVFileForDefaultVar(name, getVFFFromProjectId(projectId));
	}

	/**
	 * Missing files and lookup errors both give null.
	 */
	static VFile getVFileForDefaultVar(String name, VFileFactory vff) {
		if (name == null )
		return null;

		String uri = getRelFileUriForDefaultVar(name);
		VFile file = null;
		
		try {
			file = vff.get(uri);
		} catch (ObjectRepoException orEx) {
			// not exist
		}
		return file;
	}
	

	/**
	 * Return the relavtive file uri for default vars using the substituion variable name which
	 * supports hierarchical modelling. It is like "defaultVars/prefix2/prefix3/defaultVars.substvar" 
	 * assuming name begins with prefix2/prefix3/
	 */
	public static String getRelFileUriForDefaultVar(String name) {
		// Every segment but the last becomes a directory under defaultVars; for "a/b/x" the result
		// is "defaultVars/a/b/defaultVars.substvar" and for "x" it is
		// "defaultVars/defaultVars.substvar".
		String vals[] = StringUtilities.split(name, "/");
		
		// concatenate all blindly except the last one using "/" as delimitor
		StringBuffer sb = new StringBuffer();
		sb.append(ObjectProvider.DEFAULT_VAR_DIRECTORY);
		for ( int i = 0, lastIndex = vals.length - 1; i < lastIndex; i++ ) {
			sb.append("/");
			sb.append(vals[i]);
		}

		sb.append("/");
		
		sb.append(DEFAULT_VAR_FILE);

		return sb.toString();
	}	
	
	
	/**
	 * Null project means the default project.
	 */
	public SubstitutionVariable getDefaultVar(String name) {
		/* Strip all leading slash, if any */
		name = stripLeadingSlashes(name);
		return getDefaultVar(name, null);
	}
	
	/**
	 * Runtime variables are shared by all projects; names are matched after stripping leading
	 * slashes.
	 */
	public SubstitutionVariable getRuntimeVar(String name) {
		/* Strip all leading slash, if any */
		name = stripLeadingSlashes(name);
		return runTimeVars.findName(name);
	}
	
	
	/**
	 * Copies every field except the value.
	 */
	SubstitutionVariable updateVal( SubstitutionVariable var, String value ) {
		
		return new SubstitutionVariable( var.getName(), 
			  value, var.getDescription(), var.isDeploymentSettable(), 
			  var.isServiceSettable(), var.getType(), var.getConstraint(), var.getModTime() );
	}
		
		
	/** 
	 * Get Default Vars for the substitution variable name which has hierarchical property.
	 */
	public SubstitutionVariable[] getDefaultVars(String prefix, String projectId) {
	
		// Variables are found by prefix with recursion set, and password values starting with "#!"
		// are decrypted in the returned array; any failure leaves the result null.
		SubstitutionVariable[] retval = null;
		try {
			SubstitutionVarArray svArray = getDefaultVarArray(projectId);
			retval = svArray.getByPrefix(prefix, true);
			if (null != retval) {
				for (int x = 0; x < retval.length; x++) {
					String oldValue = retval[x].getValue();
					
					if( oldValue != null && oldValue.startsWith("#!") 
					  && "Password".equals( retval[x].getType()) )                  {
						  
						char[] newValueArray = ObfuscationEngine.decrypt(oldValue);
						String newValue = new String(newValueArray);
						retval[x] = updateVal( retval[x], newValue );
					}
				}
			}
		} catch (Exception e) {
		}
		
		return retval;
	}
			
			
	

	/**
	 * Rebuilds a project's default variables from storage into a new group and swaps it in; a read
	 * failure leaves an empty or partial group mapped.
	 */
	public void refreshDefaultVars(String projectId) throws NotFoundException {
		VFileFactory vff = getVFFFromProjectId(projectId);

		if (null == vff) {
			throw new NotFoundException("Can not find factory for specified project",projectId);
		}
		SubstitutionVarArray defGroup = new SubstitutionVarArray();
		try {
			VFile file = vff.get(DEFAULT_VAR_DIRECTORY + "/");
			if (null != file) {
				// The directory is refreshed first so the reload sees the current files.
				file.refresh();
				if (vff instanceof ImportVFileFactory) {
					loadImportDefaultVars(defGroup, (VFileDirectory)file, null );
				} else {
					loadDefaultVars(defGroup, (VFileDirectory)file, null );
				}
			} 

				
		} catch (ObjectRepoException orEx) {
		}
		defaultVarMap.put(vff,defGroup);
		
	}
	
	

	public SubstitutionVariable[] getDefaultVars(String prefix) {
		
		return getDefaultVars(prefix, null);
	}
	
	/**
	 * Recursive prefix lookup over the runtime set; no decryption is applied.
	 */
	public SubstitutionVariable[] getRuntimeVars(String prefix) {
		return runTimeVars.getByPrefix(prefix, true);
	}
	
	
	
	/**
	 * A null prefix selects all of the project's default variables.
	 */
	public SubstitutionVariable[] getAllDefaultVars(String projectId) {
		return getDefaultVars(null,projectId);
	}
	
	public SubstitutionVariable[] getAllDefaultVars() {
		return getAllDefaultVars(null);
	}
	
	public SubstitutionVariable[] getAllRuntimeVars() {
		return getRuntimeVars(null);
	}
	
	/**
	 * The project's defaults are cloned and the runtime set is added on top with putAll under its
	 * lock, so the stored groups are not changed; an unknown project gives null.
	 */
	public SubstitutionVariable[] getEffectiveVars(String projectId) {
		SubstitutionVariable[] retval = null;
		
		SubstitutionVarArray svArray;
		try {
			svArray = getDefaultVarArray(projectId);
		} catch (NotFoundException nfEx) {
			return null;
		}
		SubstitutionVarArray sm = (SubstitutionVarArray)svArray.clone();
		synchronized(runTimeVars) {
			sm.putAll(runTimeVars);
		}

		
		retval = sm.getArray();
		return retval;	
	}
	
	public SubstitutionVariable[] getEffectiveVars() {
		return getEffectiveVars(null);
	}
	
	/**
	 * Null when the name is neither a runtime nor a default variable.
	 */
	public String getVarValue(String name, String projectId) {
		SubstitutionVariable sv = getEffectiveVar(name, projectId);
		if (null != sv) return sv.getValue();
		return null;
	}
	
	public String getVarValue(String name) {
		return getVarValue(name, null);	
	}
	
	public SubstitutionVariable getEffectiveVar(String name) {
		return getEffectiveVar(name,null);	
	}
	
	/**
	 * Runtime variables are looked up first, so a runtime value hides the default with the same
	 * name.
	 */
	public SubstitutionVariable getEffectiveVar(String name, String projectId) {
		
		SubstitutionVariable retval = null;
		
		retval = getRuntimeVar(name);
			
		if (null == retval) retval = getDefaultVar(name,projectId);
		if (null != retval) return retval;
		
		
		return null;	
	}
	
	/**
	 * True when the default variable lists any conflicting import factories.
	 */
	public boolean hasImportedConflicts(String name) {
		SubstitutionVariable var = getDefaultVar(name);
		
		VFileFactory importConflicts[] = var.getImportConflicts();
		if (importConflicts != null && importConflicts.length > 0) {
			return true;
		}
		return false;	
	}
	
	
	
	public VFileFactory[] getImportConflicts(String name) {
		SubstitutionVariable var = getDefaultVar(name);	
		
		return var.getImportConflicts();
	}
	
	public boolean hasImportedConflicts(String name, String projectId) {
		SubstitutionVariable var = getDefaultVar(name, projectId);
		
		VFileFactory importConflicts[] = var.getImportConflicts();
		if (importConflicts != null && importConflicts.length > 0) {
			return true;
		}
		return false;	
	}
	
	public VFileFactory[] getImportConflicts(String name, String projectId) {
		SubstitutionVariable var = getDefaultVar(name, projectId);	
		
		return var.getImportConflicts();
	}
	
	/**
	 * Conflicts are read from the variable's file in the default project; files that are not
	 * import files give null.
	 */
	public VFileFactory[] getImportConflicts(SubstitutionVariable var, String name) {
		String varName = var.getName();
		if (primaryVFF == null)
			return null;
		VFile file = getVFileForDefaultVar(varName, primaryVFF);
		VFileFactory importVFileFactories[] = null;
		if (file != null && (file instanceof ImportVFile)) {
			importVFileFactories = ((ImportVFile)file).getImportConflicts();				
		}
		return importVFileFactories;
	}
	
	
	/**
	 * Unknown variables raise NotFoundException.
	 */
	public String substitute(String rawString, String projectId) throws
																	 NotFoundException {
		
		return substitute(rawString,projectId, false);
	}
	
	
	/**
	 * This method substitutes a variable in a given input string,
	 * returning the result.  throws an exception if the variable
	 * is not found.
	 */
	public String substitute(String rawString, String projectId, boolean allowUnknown) throws
			NotFoundException {
		// Scans from the end of the string for "%%name%%" references, replacing each in a buffer;
		// right-to-left order keeps the indices of earlier text valid after a replacement changes
		// length.
		SubstitutionVariable gVar = null;
		int idxPercent = rawString.length();
	
		if (idxPercent < 0) return rawString;

		boolean strChanged = false;
		StringBuffer sb = new StringBuffer(rawString);
		// Finds the last "%%" starting at or before idxPercent, which is taken as a closing
		// marker.
		while((idxPercent = rawString.lastIndexOf("%%",idxPercent)) >= 0) {
			// A backslash before the marker escapes it: "\%%" is replaced by a plain "%%" and
			// scanning moves on to the left.
			if (idxPercent > 0 && 
					rawString.charAt(idxPercent-1) == '\\') {
					sb.replace(idxPercent-1, idxPercent+2, 
					"%%");
					idxPercent -= 2;
					continue;
			}
			// In a run of unescaped '%' characters the marker is moved to the leftmost pair.
			while( idxPercent >= 1 && '%' == rawString.charAt(idxPercent-1) &&
					(idxPercent == 1 || '\\' != rawString.charAt(idxPercent-2))) {
				--idxPercent;
			}
			
			int idxCheck = idxPercent-1;
				
			boolean hasOpen = false;
			// Walks left from the marker looking for the opening "%%"; whitespace ends the search,
			// since a name cannot contain it, and escaped openings are unescaped in the buffer on
			// the way.
			while (idxCheck >= 1) {
				char checkChar = rawString.charAt(idxCheck);
				if (Character.isWhitespace(checkChar)) {
					idxPercent = idxCheck;
					break;
				} else if (checkChar == '%' && rawString.charAt(idxCheck-1) == '%') {
					if (idxCheck == 1 || rawString.charAt(idxCheck-2) != '\\') {
						hasOpen = true;
						break;	
					} else {
						if (idxCheck != 1) {
							sb.replace(idxCheck-2,idxCheck+1,
								"%%");
							strChanged = true;
						}
						idxCheck--;
					}
				} else {
					idxCheck--;
				}
			}
			
			// No opening, or nothing between the markers as in "%%%%", means no reference here and
			// scanning resumes left of the checked text.
			if (!hasOpen || idxCheck == idxPercent - 1) {
				idxPercent = idxCheck - 1;
				continue;	
			}
			// For "a %%X%% b" the closing marker sits at index 5 and the opening one at 2 and 3,
			// so the name is substring(4,5), "X".
			String varName = rawString.substring(idxCheck+1,idxPercent);

			gVar = 
				getEffectiveVar(varName,projectId);
			// With allowUnknown the reference stays as written; otherwise the error says whether
			// the project or the variable is unknown.
			if (null == gVar) {
				if (!allowUnknown) {
					VFileFactory vff = getVFFFromProjectId(projectId);
					if (null == vff) {
						throw new NotFoundException("Unknown project:  " + projectId,projectId);
					} else {
						throw new NotFoundException("Unknown substitution variable:  " + varName, varName);
					}
				}
				idxPercent = idxCheck - 1;
			} else {
				// The whole reference including both markers is replaced; for "a %%X%% b" with X
				// set to 1 the buffer becomes "a 1 b" and scanning continues left of index 2.
				sb.replace(idxCheck-1, idxPercent+2, gVar.getValue());
				idxPercent = idxCheck-3;
				strChanged = true;
			}
		}


		String retval = null;
		if (strChanged) {
			retval = sb.toString();
			// A result that is itself wrapped in "%%" is substituted again, so a variable whose
			// value is another reference is resolved in turn.
			if (retval.startsWith("%%")&&retval.endsWith("%%")) {
				return substitute(retval,projectId, allowUnknown);
 			} else {
					return retval;
				}
		}
		return rawString;
	}
	
	
	public String substitute(String rawString) throws
			NotFoundException {
		return substitute(rawString,null,false);
	}
	
	public String substitute(String rawString, boolean allowUnknown) throws
			NotFoundException {
		return substitute(rawString,null,allowUnknown);
	}
	
	
	/**
	 * The id whose projectCache entry is the default factory, or null when there is none or it is
	 * not registered under an id.
	 */
	public String getDefaultProjectId() {
		if (null != primaryVFF) {
			return getProjectId(primaryVFF);
		}
		return null;
	}
	
	/**
	 * Keeps the existing description, flags and constraint of a known variable, but the type
	 * passed on is "String" in every case.
	 */
	public void setDefaultVar(String name, String value, 
		String projectId) throws NotAllowedException {
		String description = null;
		boolean isDeploymentVar = true;
		boolean isServiceVar = false;
		String typeVal = "String";
		String constraintVal = null;
		
		SubstitutionVariable var = getDefaultVar(name, projectId);
		
		if (null != var) {
			description = var.getDescription();
			isDeploymentVar = var.isDeploymentSettable();
			isServiceVar = var.isServiceSettable();
			constraintVal = var.getConstraint();
		}
		setDefaultVar(name,value,description,isDeploymentVar,
    		  isServiceVar,typeVal,constraintVal,projectId);
	}
	
	/**
	 * Stores a variable in the project's default group, marks the project dirty for
	 * saveDefaultVars, and keeps any import factories of the replaced variable so removal can
	 * bring back the imported value.
	 */
	public void setDefaultVar(String name, String value, 
	String description, boolean isDeploymentVar, boolean isServiceVar,
	String type, String constraint, String projectId) throws NotAllowedException {
		/* Strip all leading slash, if any */
		name = stripLeadingSlashes( name );
		
		try {
			VFile file = getVFileForDefaultVar(name, projectId);

			// For import files only a non-imported file that is not writable blocks the change; an
			// imported file may be overridden by a local copy at save time.
			if (file instanceof ImportVFile) {
				if ( !(((ImportVFileFactory)file.getFactory()).isImported(file)) &&
					   file != null && !file.isWritable())	{
					  throw new NotAllowedException("Can not set this variable because persistent storage is not writable", name);
				}
			  } else if( file != null && !file.isWritable()) {
					  throw new NotAllowedException("Can not set this variable because persistent storage is not writable", name);
			 }
		
		
			SubstitutionVarArray svArray = getDefaultVarArray(projectId);
			if (null != svArray) {
				SubstitutionVariable var = new SubstitutionVariable(name,value, description,
					isDeploymentVar, isServiceVar,type,constraint, System.currentTimeMillis());
				// put with true replaces an existing variable of the same name and returns it.
				SubstitutionVariable replaced = svArray.put(var,true);
				if( replaced != null) {
					var.setImportVFileFactories(replaced.getImportVFileFactories());
				}
				// The new value is local, so writeImportDefaultVars writes it instead of skipping
				// it.
				var.setIsImported(false);			
				/* mark the project's variables (the default project if projectId is null) as dirty */
				 
				String dirty_id = null;
				 
				// The dirty mark is keyed by the trimmed id, the same key saveDefaultVars reads.
				if (null == projectId && null != primaryVFF) {
					 dirty_id = getProjectId(primaryVFF);
				} else if( null != projectId) {
					 dirty_id = trimProjectId(projectId);
				}
				 
				if( dirty_id != null){
					  mDirtyVarMap.put(dirty_id, Boolean.TRUE);
				}
							
			}
			
		} catch (NotFoundException nfEx) {
			// Unknown project: nothing to set.
		}
	}
	
	
	/**
	 * Runtime variables live only in memory and replace any runtime variable with the same name.
	 */
	public void setRuntimeVar(String name, String value) {
		/* Strip all leading slash, if any */
		name = stripLeadingSlashes( name );
		runTimeVars.put( new SubstitutionVariable
			(name, value,System.currentTimeMillis()),true);
	}


	
	/**
	 * Removes a default variable; if it shadowed imported copies, the value from the first import
	 * factory is read back in its place, and the project is marked dirty.
	 */
	public void removeDefaultVar(String name, String projectId) throws NotAllowedException {
		/* Strip all leading slash, if any */
		name = stripLeadingSlashes( name );
		
		VFile file = getVFileForDefaultVar(name, projectId);
		if (file instanceof ImportVFile
				&& !(((ImportVFileFactory)file.getFactory()).isImported(file))
				&& file != null && !file.isWritable() ) {
			throw new NotAllowedException("Can not set this variable because persistent storage is not writable", name);
		}
		if( file != null && !file.isWritable() ) {
			throw new NotAllowedException("Can not set this variable because persistent storage is not writable", name);
		}

		try {
			SubstitutionVarArray svArray = getDefaultVarArray(projectId);
			
			if (null != svArray) {
				SubstitutionVariable var = svArray.remove(name);
				if (var != null) {
					List importedFactories = var.getImportVFileFactories();
					if ( importedFactories != null && importedFactories.size() > 0) {
						// readImportedVar reads from the first listed factory only.
						var = readImportedVar(importedFactories,  name);					 
						if( var != null ) {
							svArray.put(var,true);
						}
					}
				}
				/*
				*  mark the project's variables as dirty
				*/
				
				String dirty_id = null;
				
				if (null == projectId && null != primaryVFF) {
					dirty_id = getProjectId( primaryVFF );
				} else if( null != projectId) {
					dirty_id = trimProjectId(projectId);
				}
					if( dirty_id != null ) { 				  
						mDirtyVarMap.put(dirty_id, Boolean.TRUE);
					}
				
			}
		} catch (NotFoundException nfExp) {
		}
	}
	
	/**
	 * Leading slashes are stripped so the name matches how it was stored.
	 */
	public void removeRuntimeVar(String name) {
		/* Strip all leading slash, if any */
		name = stripLeadingSlashes( name );
		runTimeVars.remove(name);
	}
	
	/**
	 * Writes a dirty project's default variables, one file per name prefix, deleting variable
	 * files whose prefix no longer has variables; a clean project returns without touching
	 * storage.
	 */
	public void saveDefaultVars(String projectId) throws ObjectRepoException {
		
		if (null == projectId && null == primaryVFF) {
			throw new NotAllowedException("Default VFileFactory required to save variables ");
		}
		String pureProjectId = null;
		
		if ( null == projectId ) {
			pureProjectId = getProjectId(primaryVFF);
			
		} else {
			pureProjectId = trimProjectId(projectId);
		}
		
		Boolean isdirty = (Boolean)mDirtyVarMap.get(pureProjectId);
		
		/* check if projectId exists in dirty var list, if not, just return	 
		 */	
		if( isdirty != Boolean.TRUE ) return;
		
		VFileFactory vff = getVFFFromProjectId(projectId);

		if (null == vff) {
			throw new NotAllowedException("Trying to save variables for undefined project",projectId);
		}

		// Absolute URI of the defaultVars directory in the project root.
		String defPath = vff.getURI() + "/" + DEFAULT_VAR_DIRECTORY + "/";

		String[] defaultVarPaths = null;
		
		SubstitutionVarArray svArray = getDefaultVarArray(projectId);
		Collection prefixList = svArray.getPrefixList();
		
		
		if (null != svArray) {
			Iterator itP = prefixList.iterator();
			ArrayList prefixes = new ArrayList(); 
			while (itP.hasNext()) {
				String name = (String)itP.next();
				if( null != name) {
					// Each prefix gives a kept path; "a/b/" becomes
					// "defaultVars/a/b/defaultVars.substvar" and "/" becomes
					// "defaultVars/defaultVars.substvar".
					prefixes.add (( name.startsWith("/") ?
					DEFAULT_VAR_DIRECTORY + name +
						DEFAULT_VAR_FILE
					: DEFAULT_VAR_DIRECTORY + "/" + name +
						DEFAULT_VAR_FILE));
				}
			}
			defaultVarPaths= new String[prefixes.size()];
			prefixes.toArray(defaultVarPaths);
		} else {
			defaultVarPaths = new String[0];	
		}
		try {
			// Files not on the keep list are deleted before writing, which removes files of
			// prefixes that lost all their variables.
			if (vff.exists(defPath)) {
				pruneFiles(vff.get(defPath), defaultVarPaths); 	
			}
		} catch (NotFoundException nfEx) {
		}
		if (null != svArray) {
			synchronized(svArray) {
				Iterator itP = prefixList.iterator();
				String uri = null;
				
				try {			
					while(itP.hasNext()) {
						String name = (String)itP.next();	
						
						// The root prefix "/" maps to the file directly in defaultVars.
						if( !name.equals("/")) {	
							uri = defPath + name + DEFAULT_VAR_FILE;
						} else { 
							uri = defPath + DEFAULT_VAR_FILE;
						 }
						
						InputStream stream = null;	
						
						VFile file = null;
						
						if (vff instanceof ImportVFileFactory) {
							stream = 
								writeImportDefaultVars(svArray, name, 
								 (ImportVFileFactory)vff);
						} else {
							stream = 
								writeDefaultVars(svArray,name);
						}
			
						// An empty stream, meaning no variables or only imported ones for the
						// prefix, leaves storage untouched.
						if (stream != null && stream.available() > 0) {
							try {
								file = vff.get(uri);
							} catch (NotFoundException nfEx) {
							}
							if (null == file) {
								file = vff.create(uri, true);								 
							}
			
							if (file instanceof VFileStream) {
								if (vff instanceof ImportVFileFactory) {
									// An imported file is replaced by a newly created local file,
									// so the project's own values override the import.
									if (((ImportVFileFactory)vff).isImported(file)) {
										file = vff.create(uri, true);
									}
									if (file.isWritable()) {
										((VFileStream)file).update(stream);
									}
								} else {
									if (file.isWritable()) {
										((VFileStream)file).update(stream);
									}
								}
							} else {
								throw new OperationFailedException("Directory exists with file name needed for DefaultVariable",uri);
							}
						}
						
					}
				}
				catch(Exception e) {
									throw new OperationFailedException("Problem saving DefaultVars", uri, e);
				}
			}
		}
		// The dirty mark is cleared only after every prefix was written.
		mDirtyVarMap.remove(pureProjectId);
	}
	

	
	/**
	 * Deletes variable files whose URI is not a prefix of any kept path, then removes directories
	 * left empty; streams not named like variable files are left alone.
	 */
	private void pruneFiles(VFile baseFile, String[] keep) throws ObjectRepoException {
		if (null == baseFile || baseFile.isDeleted() || !baseFile.isValid()) return;
		String baseUri = baseFile.getURI();
		if (null == baseUri||(baseFile instanceof VFileStream)&&
			!baseUri.endsWith(DEFAULT_VAR_FILE)) return;

		if (null == keep) {
			keep = new String[0];
		}
		boolean inKeep = false;
		int keplen = keep.length;
		for(int x = 0; x < keplen; x++) {
          // A kept path starting with this URI keeps the file, and also keeps directories on the
          // way to it.
          if (keep[x].startsWith(baseUri)) {
          	inKeep = true;
			break;
          }
		}
		if (baseFile instanceof VFileStream && !inKeep) {
			baseFile.delete();
			return;	
		} else if (baseFile instanceof VFileDirectory){
	
          VFileDirectory dir = (VFileDirectory)baseFile;
          Iterator children = dir.getChildren();
          while(children.hasNext()) {
          	pruneFiles((VFile)children.next(),keep);
		}
	
		// Checked after the children were pruned, so a directory emptied by this pass is deleted
		// too.
		if (dir.getChildCount() == 0) {
			dir.delete();	
		}
        }
		
	}

	/**
	 * Linear scan over registrations comparing the lower-cased, interned file type.
	 */
	public boolean isFactoryRegisteredForType(String fileType) throws NotAllowedException {
		if (null == fileType) {
			throw new NotAllowedException("Illegal null parameter");
		}
		
		String fileTypeLC = fileType.toLowerCase().intern();
		Iterator itr = factoryRegCache.keySet().iterator();
			
		while(itr.hasNext()) {
			FactoryRegistry er = (FactoryRegistry)itr.next();
			if (null == er) continue;
			if (er.fileType.equals(fileTypeLC)) {
				return true;	
			}
		}
		return false;
	}
	/**
	 * Registers a factory for a file type and object class name.
	 * @param fileType
	 * @param objectType
	 * @param factory
	 * @param isRW - whether objects served by this registration may be written
	 * @throws NotAllowedException on null parameters or a duplicate registration
	 */
	public void registerFactory(String fileType, String objectType,
			ObjectFactory factory, boolean isRW) throws NotAllowedException {
		// Registers a factory for a file type and class name pair; a pair already registered to
		// any factory is rejected, and the factory's listener is added once.
		if (null ==  fileType || null == objectType || null == factory) {
			throw new NotAllowedException("Illegal null parameter");	
		}
		
		String normalizedFile = fileType.toLowerCase().intern();
		String normalizedType = objectType.intern();
		synchronized(factoryRegCache) {
			// The null factory in the probe makes the lookup match any factory on the same pair.
			FactoryRegistry fr = new FactoryRegistry(normalizedFile,
				normalizedType,null,false);
			FactoryRegistry existingReg = (FactoryRegistry)factoryRegCache.get(fr);
			if (existingReg != null) {
				throw new NotAllowedException("Can not register 2 factories for the same fileType/ObjectType combination: "
                        +  normalizedFile + ", " + normalizedType);
			}
			fr.factory = factory;
			fr.isRW = isRW;
			// The registration is both key and value, so lookups by an equal probe return the
			// stored entry with its factory and isRW.
			factoryRegCache.put(fr,fr);
			ObjectListener listener = factory.getObjectListener();
			if (null != listener) {
				addListener(listener);	
			}
		}
	}


	/**
	 * Removes a factory registration, and its listener if no other
	 * registration uses the factory.
	 * @param fileType
	 * @param objectType
	 * @param factory
	 * @throws NotAllowedException on null parameters
	 */
	public void unregisterFactory(String fileType, String objectType,
			ObjectFactory factory) throws NotAllowedException {
		// Removes only the registration held by this factory; its listener is removed once no
		// other registration uses the factory.
		if (null ==  fileType || null == objectType || null == factory) {
			throw new NotAllowedException("Illegal null parameter");	
		}
		
		synchronized(factoryRegCache) {
			FactoryRegistry er = getRegistration(fileType, objectType, factory);
			if (null == er) return;
		
			factoryRegCache.remove(er);
			ObjectListener listener = factory.getObjectListener();
			if (null != listener) {
				boolean otherRef = false;
				Iterator itr = factoryRegCache.keySet().iterator();
				while(!otherRef&&itr.hasNext()) {
					FactoryRegistry otherReg = (FactoryRegistry)itr.next();
					if (null != otherReg && otherReg.factory == factory) {
						otherRef = true;	
					}
				}
				if (!otherRef) removeListener(listener);	
			}
		}
	}
	
	/**
	 * Fallback asked by findObjectFactory when no registration matches; while set,
	 * ObjectCacheElement also falls back to the runtime class name for its type.
	 */
	protected ObjectFactoryResolver mObjectFactoryResolver = null;
	public void setObjectFactoryResolver(ObjectFactoryResolver resolver)
	{
		mObjectFactoryResolver = resolver;
	}
	
	/**
	 * Extension of factory configuration files found by doRegistration.
	 */
	public static final String OF_CONFIG = "ofcfg";
	/**
	 * Project id under which the single-factory constructor stores its factory.
	 */
	public static final String DEFAULT_PROJECT_ID = "DEFAULT_PROJECT";
	
	/**
	 * Scans each entry of the path, or of java.class.path when null, for ".ofcfg" resources and
	 * registers the factories they describe.
	 */
	public void doRegistration(String systemPath) {
		if( null == systemPath )
			systemPath = System.getProperty("java.class.path", ".");
		ConfigLoader loader = new OFConfigLoader( this );
		ConfigPathLoader cpl = new ConfigPathLoader();
		cpl.getResourcesOfType( systemPath, OF_CONFIG, loader );
	}
	
	/**
	 * Walks path entries, treating directories as folders of config files and everything else as a
	 * jar.
	 */
	class ConfigPathLoader
	{
		/**
		 * Entries are separated by the platform path separator.
		 */
		public void getResourcesOfType( String systemPath, String resourceType, ConfigLoader configLoader )
		{
			String[] paths = splitPaths( systemPath );
			if( null == paths ) return;
			
			for( int i = 0; i < paths.length; i++ )
				processFileResources( paths[i], resourceType, configLoader );
		}
		
		/**
		 * A path that is not a directory is opened as a jar; a non-jar file fails to open and is
		 * skipped.
		 */
		public void processFileResources(String fileName, String resourceType,
				ConfigLoader configLoader) {
			File path = new File(fileName);
			String postFix = "." + resourceType;

			if (path.isDirectory()) {
				loadFromDirectory(path, postFix, configLoader);
			} else {
				loadFromJar(path, postFix, configLoader);
			}
			return;
		}
		
		/**
		 * Only the top level of the directory is read, and the suffix test is case-sensitive here;
		 * unreadable files are skipped.
		 */
		private void loadFromDirectory(File path, String postFix,
				ConfigLoader configLoader) {
			File[] files = path.listFiles();
			int flen = files.length;
			for (int x = 0; x < flen; x++) {
				String fileName = files[x].getName();
				if (fileName.endsWith(postFix)) {
					try {
						InputStream is = new FileInputStream(files[x]);
						configLoader.load(is);
						is.close();
					} catch (IOException ioExh) {

					}
				}
			}
			return;
		}

		/**
		 * The last character is compared first as a cheap filter, then the whole suffix ignoring
		 * case; "x.OFCFG" passes because 'G' lowers to 'g' and the lowered name ends with
		 * ".ofcfg".
		 */
		private void loadFromJar(File path, String postFix,
				ConfigLoader configLoader) {
			try {
				JarFile jarFile = new JarFile(path);
				Enumeration entries = jarFile.entries();
				String pfLC = postFix.toLowerCase();
				char endLC = pfLC.charAt(pfLC.length()-1); 

				while (entries.hasMoreElements()) {
					JarEntry entry = (JarEntry) entries.nextElement();
					String entryName = entry.getName();
					char entryEnd = entryName.charAt(entryName.length()-1);
					if (!(Character.toLowerCase(entryEnd) == endLC)) {
						continue;	
					}
					if (entryName.endsWith(pfLC)||entryName.toLowerCase().endsWith(pfLC)) {
						try {
							InputStream is = jarFile.getInputStream(entry);
							configLoader.load(is);
							is.close();
						} catch (IOException ioExh) {
							continue;
						}
					}
				}
				jarFile.close();
			} catch (IOException ioExh) {

			}
			return;
		}
		
	    /**
	     * Splits on the path.separator property; empty entries are dropped by StringTokenizer.
	     */
	    private String[] splitPaths(String pathString) {
	    	String sep = System.getProperty("path.separator");
	        StringTokenizer st = new StringTokenizer(pathString, sep);
	        ArrayList paths = new ArrayList();
	        try {
	            while(true) {
	                paths.add(st.nextToken());
	            }
	        } catch(NoSuchElementException nseEx) {
	        
	        }
	        return (String[])paths.toArray(new String[paths.size()]);	
	    }
	}
	
	/**
	 * Registers a project factory under its trimmed id, optionally as the default, loads its
	 * default variables and starts listening to its file events.
	 */
	public void registerProject(VFileFactory vff, boolean setDefaultVFF, String projectId) throws NotAllowedException{
		if (null == vff) {
			throw new NotAllowedException("May not register null VFileFactories");
		}
		// The registry is created when absent unless the new factory becomes the default, in which
		// case getVFileFactoryForURI can build it later from that default.
		if (null == vffRegistry &&
			!setDefaultVFF) {
			vffRegistry = new SimpleVFFRegistry();
		}
		if (null != vffRegistry) {
			vffRegistry.register(vff);
			if (setDefaultVFF) {
				// The current default is registered again before being replaced, so its absolute
				// URIs still resolve.
				if (null != primaryVFF) {
					vffRegistry.register(primaryVFF);
				}
			}
		}

		if (setDefaultVFF) primaryVFF = vff;
		String tPid = trimProjectId(projectId);
		projectCache.put(tPid,vff);
		try {
			// An empty group is mapped first so the project always has a variable array, even if
			// reading fails.
			SubstitutionVarArray defGroup = new SubstitutionVarArray();
			defaultVarMap.put(vff,defGroup);
			VFile dir = vff.get(DEFAULT_VAR_DIRECTORY + "/");
			if (vff instanceof ImportVFileFactory) {
				loadImportDefaultVars(defGroup, (VFileDirectory)dir, null );
			} else {
				loadDefaultVars(defGroup, (VFileDirectory)dir, null );
			}


		} catch (ObjectRepoException orEx) {
		}
		
		vff.addVFileListener(this);	
	}
	
	/* Removes a project: purges every cached object under its URI, its
	 * default variables and its registration.
	 */
	public void unregisterProject(final VFileFactory projFactory) {
		// Removes a project: every cached object whose URI starts with the project root is
		// released and dropped, then its variables, registry entry and id mapping go.
		if (null == projFactory) return;
		String projId = getProjectId(projFactory);
		
		if (projFactory == this.primaryVFF) this.primaryVFF = null;
		// Next, cycle through everything in memory for this factory
		// and purge it
		String purgePrefix = projFactory.getURI();
		// Iterates over the URI keys and removes each purged key through the iterator.
		Iterator allUris = uriCache.keySet().iterator();
		try {
			while(true) {
				String nextUri = (String)allUris.next();
				
				if (nextUri.startsWith(purgePrefix)) {
					// purge this chain
					List ocCollection = (List)uriCache.get(nextUri);
					if (null == ocCollection) continue;	
					Iterator oceItr = ocCollection.iterator();
					ObjectCacheElement ocEl = null;
					while(oceItr.hasNext()) {
						ocEl = (ObjectCacheElement)oceItr.next();
						synchronized(ocEl) {
							if (!ocEl.isLoaded) {
								// Pending loads are waited for before the factory releases the
								// object.
								waitForLoad(ocEl);
							}
							ocEl.factory.delete(ocEl.object, this);
							objectCache.remove(ocEl.object);
						}
					}
					try {
						allUris.remove();	
					} catch (ConcurrentModificationException cmeEx) {
						// On a concurrent change the scan restarts from the start; keys already
						// purged are gone, so only the rest are visited again.
						allUris = uriCache.keySet().iterator();
					}
				}
			}
		} catch (NoSuchElementException nseEx) {
			// done
		}
        SubstitutionVarArray defGroup = 
            (SubstitutionVarArray)defaultVarMap.remove(projFactory);
        if (null != defGroup) {
            defGroup.clear();
        }
        if (null != vffRegistry) vffRegistry.unregisterFactory(projFactory);
        projectCache.remove(projId);
	}

    /**
     * This is the standard model for construction of project by a system
     * that dedicates control of configuration items to the Object Provider.
     * <br>
     * This method may throw an ObjectRepoException for reasons other than
     * an illegal argument, but illegal arguments should be resolved prior
     * to use.
     * @param uri
     * @return the VFileFactory for the project uri
     * @throws IllegalArgumentException
     * @throws ObjectRepoException
     */
    public static VFileFactory createVFF(String uri) throws IllegalArgumentException,
            ObjectRepoException {
        // Picks a VFileFactory by the form of the URI: repository scheme prefixes and http or
        // https give a repository factory, existing directories a file factory, ".zip" files a zip
        // factory, and other forms are resolved through SessionValues.
        if (null == uri) {
            throw new IllegalArgumentException("Must specify project uri");
        }
        String lcuri = uri.trim();

        if (lcuri.startsWith("tibcr://") || lcuri.startsWith("tibcr@") || 
                lcuri.startsWith("http:") || lcuri.startsWith("https:")) {
            return new RepoVFileFactory(lcuri);
        }
        // A local repository URI naming a version-controlled instance maps to a file factory over
        // its directory.
        if (lcuri.startsWith("localrepo@")) {
             if (RepoVFileFactory.isVCInstance(lcuri,null)) {
                 String vcName = RepoVFileFactory.getVCDirName(lcuri);
                 return new FileFactory(vcName, false);
             }
             return new RepoVFileFactory(lcuri);
        }
        
        // If we get here, then we have to decide between a file factory 
        // and a wfarch repo file factory.
        boolean isRepoFile = false;
        // An existing directory is served directly from the file system.
        File possibleFile = new File(lcuri);
        if (possibleFile.exists()) {
            if (possibleFile.isDirectory()) {
                return new FileFactory(lcuri, false);
            } else {
            		if (lcuri.endsWith(".zip")) {
            			return new ZipVFileFactory(lcuri);
            		}
            }
        }
        
        // Otherwise the URI is parsed as session values: a ".dat" file beside the derived
        // directory selects a repository factory, and an existing directory a file factory.
        try {
            SessionValues sv = new SessionValues(lcuri, true);
            if (RepoVFileFactory.isVCInstance(lcuri, null)) {
                String vcName = RepoVFileFactory.getVCDirName(lcuri);
                return new FileFactory(vcName, false);
            } else {
                String potentialDir =  RepoVFileFactory.getVCDirName(sv);
                File possibleDatFile = new File(potentialDir + ".dat");
                if (possibleDatFile.exists()) {
                    isRepoFile = true;
                } else {
                    File possibleDir = new File(potentialDir);
                    if (possibleDir.exists() && possibleDir.isDirectory()) {
                        return new FileFactory(potentialDir, false);
                    }
                }
            }
        } catch (com.tibco.infra.repository.OperationFailedException ofEx) {
        }
        // Anything not matched by the rules above is rejected.
        if (!isRepoFile) {
            throw new IllegalArgumentException("Unrecognized URI: " + lcuri);
        }
        return new RepoVFileFactory(lcuri);
    }

	/** 
	 * Return the projectId from the given URI.<br>
	 * The URI must start with "tibco-project://".
	 * 
	 * @param uri the uri contains the projectId
	 * 
	 * @return the project ID
	 */
	public static String getProjectId(String uri) {
		
		// The id is the text after the project prefix up to the next '/', or to the end; for
		// "<prefix>P/a/b" it is "P", interned so == comparisons work.
		if (uri == null || !uri.startsWith(projectIDPrefix)){
			return null;
		}
		
		/* find the next '/' after the prefix */
		int idx = uri.indexOf('/',PROJECTID_PREFIX_LEN);
		if ( -1 == idx ) {
			return uri.substring(PROJECTID_PREFIX_LEN).intern();
		} else {
			return uri.substring(PROJECTID_PREFIX_LEN,idx).intern();
		}
	}
	
    /**
     * For "<prefix>P/a" the result is "/a"; URIs without the prefix are returned unchanged.
     */
    public static String stripProjectId(String localUri) {
        String projId =  getProjectId(localUri);
        if (null != projId) {
            localUri = localUri.substring(PROJECTID_PREFIX_LEN + projId.length());
        }
        return localUri;
    }

	/** 
	 * Strip the "imp:///" prefix from the given URI.
	 * 
	 * @param localUri full URI.
	 * 
	 * @return resolved local URI, e.g. "a/b#c"
	 */
	public static String stripImportUriPrefix(String localUri) {
		// Cuts the first LEN characters when the URI starts with IMPORT_PROTOCOL.
		if (localUri.startsWith(IMPORT_PROTOCOL)){
			localUri = localUri.substring(LEN);
		}
		return localUri;
	}
	
	
	/**
	 * Reverse lookup by identity over projectCache; the first id mapped to this factory is
	 * returned.
	 */
	public String getProjectId(VFileFactory vff) {
		Iterator projs = projectCache.keySet().iterator();
		try {
			do {
				String pName = (String)projs.next();
				if (vff == (VFileFactory)projectCache.get(pName)) {
					return pName;	
				}
			} while (true);
		} catch (NoSuchElementException nseEx) {
			// all done
		}
		return null;
	}

	/**
	 * Reduces a project URI to its bare id, dropping the prefix and one trailing '/'; "<prefix>P/"
	 * gives "P", and a bare "P" is returned interned.
	 */
	public static String trimProjectId(String pid) {
		if (null == pid) return null;
		if (pid.startsWith("tibco-project://")) {
			int len = pid.length();
			if (pid.endsWith("/")) {
				len--;
			}
			pid = pid.substring(PROJECTID_PREFIX_LEN,len);
		}
		return pid.intern();
	}
	/**
	 * The inverse of trimProjectId: "P" and "<prefix>P" both become "<prefix>P/".
	 */
	public static String expandProjectId(String pid) {
		if (null == pid) return null;
		if (pid.startsWith("tibco-project://")) {
			if (pid.endsWith("/")) {
				return pid;
			}
			return pid + '/';
		} else {
			return "tibco-project://" + pid + '/';
		}
	}
	
	/**
	 * Null selects the default factory; other ids are trimmed first, so the bare and the prefixed
	 * form find the same project.
	 */
	public VFileFactory getVFFFromProjectId(String projId) {
		if (projId == null) {
			if (primaryVFF != null) {
				return primaryVFF;		
			}
			return null;
		}
		projId = trimProjectId(projId);
			return (VFileFactory)projectCache.get(projId);
	}
	
	/**
	 * Null when no registry has been created yet.
	 */
	public Iterator getAllProjects() {
		if (vffRegistry == null)
			return null;
			
		return vffRegistry.getAllFactories();

	}

	
	/**
	 * Release all object factories and local data.
	 *
	 * After this method is called, the provider can no longer be used and
	 * may throw a NullPointerException if you call some methods.
	 */
	public void destroy() {
		// The null objectCache doubles as the destroyed flag, so a second call returns at once.
		if (null == objectCache) return;
		
		Iterator itr = objectCache.entrySet().iterator();
		
		try {
			do {
				Map.Entry mapEntry = (Map.Entry)itr.next();
				ObjectCacheElement ocEl = (ObjectCacheElement)mapEntry.getValue();
				// Every cached object is released through its factory before the maps are cleared.
				ocEl.factory.delete(ocEl.object,this);
				
			} while (true);
		} catch (NoSuchElementException ex) {
		}

        if (null != vffRegistry) {
            Iterator allFactories = vffRegistry.getAllFactories();
            try {
                do {
                    VFileFactory vff = (VFileFactory)allFactories.next();
                    // Listeners are removed from every registered factory so no further file
                    // events reach this provider.
                    vff.removeVFileListener(this);
                } while (true);
            } catch (NoSuchElementException nseEx) {
            }
        }
            
		objectCache.clear();
		objectCache = null;
        sessionObjects.clear();
        sessionObjects = null;
        sessionResolver = null;
		vffRegistry = null;
		factoryRegCache.clear();
		factoryRegCache = null;

		mObjectFactoryResolver = null;
		defaultVarMap.clear();
		defaultVarMap = null; 
		startQueue.clear();
		startQueue = null;
		waitQueue.clear();
		waitQueue = null;
		primaryVFF = null;
		runTimeVars = null;
		uriCache.clear();
		uriCache = null;

		mListenerList.clear();
		if (null != projectCache) {
			projectCache.clear();
		}
	}
	
	/**
	 * Releases everything if the provider was not destroyed explicitly.
	 */
	protected void finalize() {
		destroy();
	}


    // ==========================================
    // Event Listener Methods
    // ==========================================
    
	public void added(VFileEvent myEvent) {
		
		// Additions and changes are forwarded to object listeners; the caches are not touched.
		notifyListeners(myEvent,null,null);
	}

    public void changed(VFileEvent myEvent) {

    	notifyListeners(myEvent,null,null);
    }


    /**
     * Dispatches a single file event by type; other types are ignored.
     */
    public void singleEvent(VFileEvent event, String oldUri, String newUri) {
        switch(event.getType()) {
            case VFileEvent.OBJECT_ADDED:
                added(event); break;
            case VFileEvent.OBJECT_REMOVED:
                removed(event);break;
            case VFileEvent.OBJECT_CHANGED:
                changed(event);break;
            case VFileEvent.OBJECT_RENAMED:
				renamed(event, oldUri, newUri);break;
            case VFileEvent.OBJECT_PROPERTY_CHANGED:
                propertyChanged(event);break;
            default:
        }
    }

    /**
     * Old and new cache key of one entry moved by a directory rename.
     */
    private class NamePairs {
    		String oldVal;
    		String newVal;
    		
    		NamePairs(String oldVal, String newVal) {
    			this.oldVal = oldVal;
    			this.newVal = newVal;
    		}
    }
    
    /**
     * Moves cache entries from the old URI to the new one and updates each element's uri, then
     * forwards the event.
     */
    public void renamed(VFileEvent myEvent, String oldUri, String newUri) {
       if (null == uriCache) {
			throw new RuntimeException("Can not use destroyed Object Provider");
		}
       oldUri = normalizeUri(oldUri).intern();
       newUri = normalizeUri(newUri).intern();
	   	// A trailing '/' marks a directory rename, so every key under it moves; "/r/a/" to "/r/b/"
	   	// turns "/r/a/x.y" into "/r/b/x.y".
	   	if (oldUri.endsWith("/")) {
	   		Iterator uriIterator = uriCache.keySet().iterator();
	   		int slen = oldUri.length();
	   		ArrayList keys = new ArrayList();
	   		while (uriIterator.hasNext()) {
	   			String nextUri = (String)uriIterator.next();
	   			if (nextUri.startsWith(oldUri)) {
	   				String newKey = (newUri + nextUri.substring(slen)).intern();
	   				Iterator oces = ((ArrayList)uriCache.get(nextUri)).iterator();
	   				while(oces.hasNext()) {
	   					((ObjectCacheElement)oces.next()).uri = newKey;	
	   				}
	   				keys.add(new NamePairs(nextUri, newKey));
	   			}
	   		}		
	   		// Keys are collected during the scan and moved afterwards, so the map is not changed
	   		// while its key set is being iterated.
	   		for (int x = 0; x < keys.size(); x++) {
	   			NamePairs np = (NamePairs)keys.get(x);
	   			ArrayList al = (ArrayList)uriCache.remove(np.oldVal);
	   			uriCache.put(np.newVal,al);
	   		}
	   	} else {
	   		ArrayList ocList = getAllForURI(oldUri);
	   		if (null == ocList) {
	   		} else {
	   			Iterator ocListItr = ocList.iterator();
	   			while(ocListItr.hasNext()) {
	   				ObjectCacheElement ocEl = (ObjectCacheElement)ocListItr.next();
						ocEl.uri = newUri;	   					
	   			}
	   			uriCache.remove(oldUri);
	   			uriCache.put(newUri,ocList);
	   		}
	   		
	   	}
	   	notifyListeners(myEvent,oldUri,newUri);


    }
    

    /**
     * A removed file's objects are released and dropped from the caches before listeners hear of
     * it.
     */
    public void removed(VFileEvent myEvent) {
        VFile vfile = myEvent.getVFile();
        
		if (null != vfile) {
	        removeFromCache(vfile.getFullURI());
		}
        notifyListeners(myEvent,null,null);
	}
    

 	public void propertyChanged(VFileEvent myEvent) {
 		
		notifyListeners(myEvent,null,null);
    } 
    
    

	public void factoryEvent(VFileFactoryEvent vffEv) {
		if (vffEv.getType() != VFileEvent.OBJECT_SAVED) {
			return;
		}
		if (vffEv.getType() == VFileEvent.OBJECT_SAVED) {
			return;
		}
		VFile vFile = vffEv.getVFile();
		
		VFileFactory vff = vFile.getFactory();
		
		try {
			SubstitutionVarArray svArray = getDefaultVarArray(getProjectId(vff));
	        Iterator itr;
	        Object file_uri;
			String suffix = ObjectProvider.DEFAULT_VAR_FILE;
			itr = vffEv.getAdded();
			if (null != itr) {
				try {
					do { 
						file_uri = itr.next();
						if (null != file_uri && ((String)file_uri).endsWith(suffix)) {
						VFile defaultVarFile = vff.get((String)file_uri);
							if (null != defaultVarFile) {
								if (vff instanceof ImportVFileFactory) {
								loadImportDefaultVars(svArray, defaultVarFile.getParent(), defaultVarFile.getParent().getParent().getName() + "/" );
							 } else {
								loadDefaultVars(svArray, defaultVarFile.getParent(), defaultVarFile.getParent().getParent().getName() + "/" );
						
							  }
							} else {
							System.out.println("Could not find added default var file: " + (String)file_uri);
							}
						}
					} while (true);
				} catch (NoSuchElementException nseEx) {
				}
			}
	
			itr = vffEv.getUpdated();
			if (null != itr) {
				try {
					do { 
						file_uri = itr.next();	
						if (null != file_uri && ((String)file_uri).endsWith(suffix)) {
							VFile defaultVarFile = vff.get((String)file_uri);
							if (null != defaultVarFile) { 
								if (vff instanceof ImportVFileFactory) {
								loadImportDefaultVars(svArray, defaultVarFile.getParent(), defaultVarFile.getParent().getParent().getName() + "/" );
								} else {
									loadDefaultVars(svArray, defaultVarFile.getParent(), defaultVarFile.getParent().getParent().getName() + "/" );
								}
							} else {
								System.out.println("Could not find updated default var file: " + (String)file_uri);
							}
						}
					} while(true);
				} catch (NoSuchElementException nseEx) {
				}
			}
	
			itr = vffEv.getRemoved();
			if (null != itr) {
				try {
					do { 
						file_uri = itr.next();
						if (null != file_uri && ((String)file_uri).endsWith(suffix)) {
                            file_uri = ((String)file_uri).substring(0,
                            ((String)file_uri).length() - suffix.length());
                            
							svArray.removeByPrefix((String)file_uri,false);    	
						}
					} while(true);
				} catch (NoSuchElementException nseEx) {
				}
			}
		} catch (ObjectRepoException orEx) {
		}
	}
	

    /**
     * Add an object listener.
     * @param listener ObjectListener
     */
    public void addListener(ObjectListener listener) {
        // A listener already present is not added twice.
        if(!(mListenerList.contains(listener)))
			mListenerList.add(listener);
    }


    /**
     * Remove an object listener.
     * @param listener ObjectListener
     */

    public void removeListener(ObjectListener listener) {
        mListenerList.remove(listener);
    }

    /**
     * fire an object event converted from the given VFile event
     * @param myEvent VFileEvent
     */
    protected void notifyListeners(VFileEvent myEvent, String oldUri, String newUri) {
	// With no listeners the event is not even converted.
	if (null == mListenerList || mListenerList.isEmpty()) return;

	ObjectEvent objEv = convertEvent(myEvent,oldUri, newUri);
	
	if (null == objEv) return;
	
	Iterator itr = mListenerList.iterator();

	try {
		do {
			((ObjectListener)itr.next()).event(objEv);
		} while (true);
	} catch (NoSuchElementException nseEx){
	}
    }


    /**
     * Add, remove, change and property events carry the file's full URI; renames carry the old and
     * new URIs.
     */
    protected static ObjectEvent convertEvent(VFileEvent vfileEvent, String oldUri, String newUri) {
	if (null == vfileEvent) return null;
	ObjectEvent retval = null;
	VFile vfile;
	String objectName = null;
	
	switch (vfileEvent.getType()) {
		case VFileEvent.OBJECT_ADDED:
		case VFileEvent.OBJECT_REMOVED:
		case VFileEvent.OBJECT_CHANGED:
		case VFileEvent.OBJECT_PROPERTY_CHANGED:
			vfile = vfileEvent.getVFile();
			objectName = null;
			if (null != vfile) {
				objectName = vfile.getFullURI();
			}
			retval = new ObjectEvent(objectName,vfileEvent.getTime(),vfileEvent.getType());
			break;
		case VFileEvent.OBJECT_RENAMED:       
			retval = new ObjectEvent(oldUri,newUri,vfileEvent.getTime());
		default:
    	}
        return retval;
    }


	/**
	 * The whole URI list is unlinked first, then each element waits for its load, leaves
	 * objectCache and is released by its factory; errors from the factory are ignored.
	 */
	protected void removeFromCache(String uri) {
		uri = uri.intern();
		ArrayList al = (ArrayList)uriCache.get(uri);

		if (null == al) return;
		uriCache.remove(uri);
		Iterator itr = al.iterator();
		ObjectCacheElement ocEl;
		while(itr.hasNext()) {
			ocEl = (ObjectCacheElement)itr.next();
			if (null == ocEl) continue;
			synchronized(ocEl) {
				if (!ocEl.isLoaded) {
					waitForLoad(ocEl);	
				}
						
				objectCache.remove(ocEl.object);
				try {
					ocEl.factory.delete(ocEl.object,this);
				} catch (Exception e) {
				// If a factory throws an exception on delete, we can ignore it
				// here.
				}
			}
			
		}
	}
	
	
	

	/**
	 * Instance info per project id, filled and saved through the hooks below, which do nothing in
	 * this class.
	 */
	HashMap instanceInfoMap = new HashMap();
	
	
    protected void loadInstanceInfo(VFileFactory vff, String pid) {
    }
    protected void saveInstanceInfo(VFileFactory vff, InstanceInfo instanceInfo) {
    }

	/**
	 * Cache record tying an object to its URI, factory, backing file, load state and the type
	 * string used to keep one element per type at a URI.
	 */
	protected class ObjectCacheElement {
		String uri;
		Object object;
		String type;
		ObjectFactory factory;
		boolean isLoaded;
		VFileStream file;
		
		ObjectCacheElement(String uri, Object obj, ObjectFactory factory, boolean loaded,VFileStream file) {
			this(uri,obj,factory,loaded,file,null);
		}
		
		
		ObjectCacheElement(String uri, Object obj, ObjectFactory factory,
				boolean loaded, VFileStream file,String type) {
			// The URI is interned because renameObject and the caches compare keys by identity.
			this.uri = uri.intern();
			this.object = obj;
			this.factory = factory;
			this.isLoaded = loaded;
			this.file = file;
			if (null == type && null != obj) {
				// The type is the registered class name that matched the object, from
				// getFactoryClass, or the runtime class name when only the resolver could supply
				// the factory.
				this.type = getFactoryClass(file, factory, obj);
				if (null == this.type && null != mObjectFactoryResolver) {
					this.type = obj.getClass().getName().intern();
				}
					
				
			} else this.type = type;
		}
	}
	
	/**
	 * Runtime variables shared by every project; getEffectiveVar prefers them over defaults.
	 */
	SubstitutionVarArray runTimeVars = new SubstitutionVarArray();
	/**
	 * Default variable group per VFileFactory, not per project id.
	 */
	HashMap defaultVarMap = new HashMap();
	/**
	 * Trimmed project ids whose default variables changed since the last saveDefaultVars.
	 */
	HashMap mDirtyVarMap = new HashMap();

	protected static final String GROUPING_GLOBALVALS = "globalVariables";
	
	/**
	 * Unknown projects raise NotFoundException; a known project whose group was never mapped gives
	 * null.
	 */
	protected SubstitutionVarArray getDefaultVarArray(String projectId) throws NotFoundException {
		VFileFactory vff = getVFFFromProjectId(projectId);
		if (null == vff) throw new NotFoundException("Can not find factory for specified project",projectId);
		return (SubstitutionVarArray)defaultVarMap.get(vff);
	}
	
	/**
	 * Recurses through the defaultVars tree, building the prefix "a/", "a/b/" from directory names
	 * and reading each variable file with that prefix.
	 */
	protected void loadDefaultVars(SubstitutionVarArray groupMap, VFileDirectory dir, String curPrefix) {
		 if(null == dir) return;
		 
		 try {
			 Iterator itr = dir.getChildren();
			 while(itr.hasNext()) {
				 VFile child = (VFile)itr.next();
				 if (child instanceof VFileDirectory) {
					String newPrefix = null; 
					if (null == curPrefix) {
						newPrefix = child.getName() + "/";
					} else {
						newPrefix = curPrefix + child.getName() + "/";
					}
					 
					 loadDefaultVars(groupMap,(VFileDirectory)child,newPrefix);
					 continue;
				 }
				 
				 VFileStream defaultVarFile = (VFileStream)child;
				 String fileType = defaultVarFile.getType();
				 if (null != fileType && fileType.equalsIgnoreCase(SUBSTITUTION_VAR_TYPE)) {
					 try {
						 // The prefix is passed as the file URI; readDefaultVars takes everything
						 // up to its last '/', so "a/b/" yields names like "a/b/x" and a null
						 // prefix yields bare names.
						 SubstitutionVariable[] vars = readDefaultVars(defaultVarFile.getInputStream(), curPrefix);
						 if(vars != null) {
							 for(int x = 0; x < vars.length; x++) {
								 groupMap.put(vars[x],true);
							 }
						 }
					 } catch (ObjectRepoException orEx) {
						 // skip files that cannot be read
					 }
				 }
			 }
		 } catch (ObjectRepoException orEx) {
		 }	
	}
	
	/**
	 * Same walk as loadDefaultVars, but each file is read through the stream form so imported
	 * copies are merged.
	 */
	protected void loadImportDefaultVars(SubstitutionVarArray groupMap, VFileDirectory dir, String curPrefix) {
		 if(null == dir) return;
		 
		 try {
			 Iterator itr = dir.getChildren();
			 while(itr.hasNext()) {
				 VFile child = (VFile)itr.next();
				 if (child instanceof VFileDirectory) {
					String newPrefix = null; 
					if (null == curPrefix) {
						newPrefix = child.getName() + "/";
					} else {
						newPrefix = curPrefix + child.getName() + "/";
					}
					 
					 loadImportDefaultVars(groupMap,(VFileDirectory)child,newPrefix);
					 continue;
				 }
				 
				 VFileStream defaultVarFile = (VFileStream)child;
				 String fileType = defaultVarFile.getType();
				 if (null != fileType && fileType.equalsIgnoreCase(SUBSTITUTION_VAR_TYPE)) {
					 SubstitutionVariable[] vars = readDefaultVars(defaultVarFile, curPrefix);
					 if(vars != null) {
						 for(int x = 0; x < vars.length; x++) {
							 groupMap.put(vars[x],true);
						 }
					 }
				 }
			 }
		 } catch (ObjectRepoException orEx) {
		 }	
	}

	
	
	/**
	 * Parses a variable file into an Assoc and turns each "globalVariable" entry into a variable
	 * named with the file's prefix; a parse failure gives null.
	 */
	protected SubstitutionVariable[] readDefaultVars(InputStream is,
			String fileUri) {
		ArrayList retStorage = new ArrayList();
		
		Assoc assoc = null;
		try {
			assoc = gsvMapper.map(is,fileUri,null);
		} catch (ObjectRepoException orEx) {
            if (trace.on ) { 
                orEx.printStackTrace();
            }
			return null;
		}
	 	 String curPrefix = "";
		if (null != fileUri) {
			// For "defaultVars/a/defaultVars.substvar" the start is 12 and the last '/' is at 13,
			// so the prefix is "a/".
			int fileIdx = fileUri.lastIndexOf('/');
			int startIdx = 0;
			if (fileUri.startsWith(ObjectProvider.DEFAULT_VAR_DIRECTORY + "/")) {
				startIdx = ObjectProvider.DEFAULT_VAR_DIRECTORY.length()+1;
			}
			if (startIdx < fileIdx) {
				curPrefix = fileUri.substring(startIdx,fileIdx+1);   
			}
		}	
		 int objectCount = assoc.getCount();
		 for (int x = 0; x < objectCount; x++) {
		 		try {
		 			AssocPair ap = assoc.getNth(x);
		 			if (!"globalVariable".equals(ap.getName())
		 				|| !(ap.getType().equals(AssocPair.assocName))) {
		 				continue;
		 			}
		 			Assoc svAssoc = (Assoc)ap.getValue();
		 			String newPrefixedName = curPrefix + (String)svAssoc.get("name");
					String newValue = (String)svAssoc.get("value");
		 			String description = (String)svAssoc.get("description");
		 			String isDeploymentVar = (String)svAssoc.get("deploymentSettable");
		 			String isServiceVar = (String)svAssoc.get("serviceSettable");
		 			String typeVal = (String)svAssoc.get("type");
		 			String constraintVal = (String)svAssoc.get("constraint");
		 			String modTimeVal = (String)svAssoc.get("modTime");
		 			
		 			//checking and set the default values
		 			
		 			boolean isDeploy = 
		 				  ( null == isDeploymentVar ? true : Boolean.valueOf( isDeploymentVar ).booleanValue() );
		 			boolean isService = null != isServiceVar && Boolean.valueOf( isServiceVar ).booleanValue() ;

		 			long modTime = null == modTimeVal ? 
		 			 ( System.currentTimeMillis()) :( Long.parseLong(modTimeVal)) ;
					
					SubstitutionVariable subVar = new SubstitutionVariable(newPrefixedName,newValue, description, 
						isDeploy, isService, typeVal, constraintVal,modTime);
						retStorage.add(subVar);	
		 		} catch (Exception ex) {
		 		}
		 }
		 SubstitutionVariable[] stringArray = new SubstitutionVariable[retStorage.size()];
		 retStorage.toArray(stringArray);
		 return stringArray;		
	}
	
	/**
	 * For import factories the local file is read first and then each conflicting factory's copy;
	 * a name seen first keeps its values and later copies only add their factory to it.
	 */
	protected SubstitutionVariable[] readDefaultVars(VFileStream defaultVarFile, String fileUri) {
		VFileFactory vff = defaultVarFile.getFactory();
		if (vff instanceof ImportVFileFactory) {
			 String curPrefix = "";
			 String filePrefix = fileUri;
		 	 if (null != filePrefix) {
			int fileIdx = filePrefix.lastIndexOf('/');
			int startIdx = 0;
			if (filePrefix.startsWith(ObjectProvider.DEFAULT_VAR_DIRECTORY + "/")) {
				startIdx = ObjectProvider.DEFAULT_VAR_DIRECTORY.length()+1;
			}
			if (startIdx < fileIdx) {
				curPrefix = filePrefix.substring(startIdx,fileIdx+1);   
			}
		 	 }
		 	 Map retStorage = new HashMap();
		 	 Assoc assoc = null;
		 	 try {
		 	 	InputStream is = defaultVarFile.getInputStream();
		 	 	if (is != null) {
		 	 		assoc = gsvMapper.map(is,fileUri,null);
		 	 	}
		 	 	if (assoc != null) {
		 	 		putDefaultVars(retStorage, assoc, curPrefix, ((ImportVFileFactory)vff).isImported(defaultVarFile) , null);
		 	 	}
		 	 } catch (Exception e) {
	             if ( trace.on ) {
                 e.printStackTrace();
             }
		 	 }
		 	 
		 	 ImportVFileFactory ivff = (ImportVFileFactory)vff;
		 	try {
				 VFileFactory vffs[] = ivff.getImportConflicts(defaultVarFile);			 
				if (vffs != null) {
					for(int x = 0; x < vffs.length; x++) {
						if (vffs[x] != null) {
							VFile file = vffs[x].get(defaultVarFile.getURI());
							if (file instanceof VFileStream) {
								InputStream is = ((VFileStream)file).getInputStream();
								assoc = null;
								if (is != null) {
									assoc = gsvMapper.map(is,fileUri,null);
								}
								if (assoc != null) {
									putDefaultVars(retStorage, assoc, curPrefix, true, vffs[x]);
								}
							}
						}
					}
				}
		 	 	} catch (ObjectRepoException orEx) {
	                if ( trace.on ) {
                    orEx.printStackTrace();
                }	
		 	 	}
		 	SubstitutionVariable[] stringArray = new SubstitutionVariable[retStorage.size()];
		// Results come from a HashMap, so their order is not that of the files.
		return (SubstitutionVariable[])retStorage.values().toArray(stringArray);
		} else {
			InputStream is = null;
			try {
				is = defaultVarFile.getInputStream();
			} catch (ObjectRepoException orEx) {
	            if ( trace.on ) {
                orEx.printStackTrace();
            }	
			}
			return readDefaultVars(is,fileUri);
		}	
	}
	
	/**
	 * Adds new variables marked with the import flag and source factory; for a name already
	 * present only the factory is added.
	 */
	private void putDefaultVars(Map retStorage, Assoc assoc, String curPrefix, boolean isImport, VFileFactory vff) {
		
	 	int objectCount = assoc.getCount();
	 	for (int x = 0; x < objectCount; x++) {
	 		try {
	 			AssocPair ap = assoc.getNth(x);
	 			if (!"globalVariable".equals(ap.getName())
	 				|| !(ap.getType().equals(AssocPair.assocName))) {
	 				continue;
	 			}
	 			Assoc svAssoc = (Assoc)ap.getValue();
	 			String newPrefixedName = curPrefix + (String)svAssoc.get("name");
	 			Object obj = retStorage.get(newPrefixedName);
	 			if (obj == null) {
					String newValue = (String)svAssoc.get("value");
		 			String description = (String)svAssoc.get("description");
		 			String isDeploymentVar = (String)svAssoc.get("deploymentSettable");
		 			String isServiceVar = (String)svAssoc.get("serviceSettable");
		 			String typeVal = (String)svAssoc.get("type");
		 			String constraintVal = (String)svAssoc.get("constraint");
		 			String modTimeVal = (String)svAssoc.get("modTime");
		 			
		 			//checking and set the default values
		 			
		 			boolean isDeploy = 
		 				  ( null == isDeploymentVar ? true : Boolean.valueOf( isDeploymentVar ).booleanValue() );
		 			boolean isService = null != isServiceVar && Boolean.valueOf( isServiceVar ).booleanValue() ;
		 			long modTime = null == modTimeVal ? 
		 			 ( System.currentTimeMillis()) :( Long.parseLong(modTimeVal)) ;
					SubstitutionVariable subVar = new SubstitutionVariable(newPrefixedName,newValue, description, 
						isDeploy, isService, typeVal, constraintVal,modTime);
					subVar.setIsImported(isImport);
					subVar.setImportVFileFactory(vff);
					retStorage.put(newPrefixedName, subVar);	
	 			} else {
	 				((SubstitutionVariable)obj).setImportVFileFactory(vff);
	 			}
	 	 	} catch (Exception ex) {
	 	 	}
	 	}
	}
	
	/**
	 * Reads the variable's file from the first import factory and returns the first
	 * "globalVariable" entry whose name field equals the given name, marked as imported.
	 */
	private SubstitutionVariable readImportedVar(List importVFileFactories,  String name) {
		SubstitutionVariable var = null;
		String uri = getRelFileUriForDefaultVar(name);
		if (importVFileFactories != null && importVFileFactories.size() > 0) {
			try {
				VFileFactory vff = (VFileFactory)importVFileFactories.get(0);
				VFile file = null;
				if (vff != null) {
					file = vff.get(uri);
				}
				if (file instanceof VFileStream) {
					InputStream is = ((VFileStream)file).getInputStream();
					Assoc assoc = null;
					if (is != null) {
						assoc = gsvMapper.map(is,uri,null);
					}
			if (assoc != null) {
				int objectCount = assoc.getCount();
				for (int x = 0; x < objectCount; x++) {
						AssocPair ap = assoc.getNth(x);
						if (!"globalVariable".equals(ap.getName())
							|| !(ap.getType().equals(AssocPair.assocName))) {
							continue;
						}
						Assoc svAssoc = (Assoc)ap.getValue();
						String n = (String)svAssoc.get("name");
						if (n != null && n.equals(name)) {
							
							String newValue = (String)svAssoc.get("value");
							String description = (String)svAssoc.get("description");
							String isDeploymentVar = (String)svAssoc.get("deploymentSettable");
							String isServiceVar = (String)svAssoc.get("serviceSettable");
							String typeVal = (String)svAssoc.get("type");
							String constraintVal = (String)svAssoc.get("constraint");
							String modTimeVal = (String)svAssoc.get("modTime");
							
							//checking and set the default values
							
							boolean isDeploy = 
								( null == isDeploymentVar ? true : Boolean.valueOf( isDeploymentVar ).booleanValue() );
							boolean isService = null != isServiceVar && Boolean.valueOf( isServiceVar ).booleanValue() ;
							long modTime = null == modTimeVal ? 
								( System.currentTimeMillis()) :( Long.parseLong(modTimeVal)) ;
							var = new SubstitutionVariable(name,newValue, description, 
								isDeploy, isService, typeVal, constraintVal,modTime);
							var.setIsImported(true);
							var.setImportVFileFactories(importVFileFactories);
							return var;
						}
					}
					}
				}
			} catch (ObjectRepoException orEx) {
	            if ( trace.on ) {
                orEx.printStackTrace();
            }	
			}
		}
		return var;
	}
	
	
	
	/**
	 * Serializes the variables of one prefix group; names are cut to the part after their last '/'
	 * because the directory carries the prefix, so "a/b/x" is written as "x".
	 */
	protected InputStream writeDefaultVars(SubstitutionVarArray storageVar, String groupToSave) throws ObjectRepoException {
		ByteArrayOutputStream bais = new ByteArrayOutputStream();
		SubstitutionVariable[] storageThings = storageVar.getByPrefix(groupToSave,false);

		if (null != storageThings &&
			storageThings.length > 0) {
			GlobalName nGName = (null == groupToSave ? null : new GlobalName(groupToSave));
		    ObjAssoc ownerObjectAssoc = new ObjAssoc(nGName);
		    for (int x = 0; x < storageThings.length; x++) {
		    	if (null == storageThings[x]) continue;
		    	String objectName = storageThings[x].getName();
				Assoc newAssoc = new Assoc();
				int namePrefixIdx = 0;
				if ((namePrefixIdx = objectName.lastIndexOf('/')) > 0) {
					newAssoc.append("name", objectName.substring(namePrefixIdx + 1));
				} else {
					newAssoc.append("name",objectName);
				}
				String value = storageThings[x].getValue();
				
				// Password values not already starting with "#!" are encrypted before writing, so
				// stored passwords keep that form.
				if (storageThings[x].getType().equals("Password")) {
				  if (value != null) {
				  	if (value.startsWith("#!")) {
				  	} else {
				  		try {
				  			value = ObfuscationEngine.encrypt(value.toCharArray());
				  		} catch (AXSecurityException axseEx) {
				  		}
				  	}
				  }
				}
				newAssoc.append("value",value);
				if (null != storageThings[x].getDescription()) {
					newAssoc.append("description",storageThings[x].getDescription());
				}
				newAssoc.append("deploymentSettable", 
					 storageThings[x].isDeploymentSettable() ? "true":"false");
				newAssoc.append("serviceSettable", 
					  storageThings[x].isServiceSettable() ? "true":"false");
				if (null != storageThings[x].getType()) {
					newAssoc.append("type",storageThings[x].getType());
				}
				if (null != storageThings[x].getConstraint()) {
					newAssoc.append("constraint",storageThings[x].getConstraint());
				}
				newAssoc.append("modTime", 
					Long.toString(storageThings[x].getModTime()));
				
				ownerObjectAssoc.append("globalVariable", newAssoc);
		    }
		    gsvMapper.map(ownerObjectAssoc, bais, null);
		}

		// No variables give an empty stream, which saveDefaultVars skips.
		ByteArrayInputStream retval = new ByteArrayInputStream(bais.toByteArray());
		return retval;
	}
	
	/**
	 * Like writeDefaultVars, but imported variables are left out so only local overrides are
	 * written; the stream is empty when none remain.
	 */
	protected InputStream writeImportDefaultVars(SubstitutionVarArray				storageVar, String groupToSave, ImportVFileFactory ivff) throws ObjectRepoException {
		ByteArrayOutputStream bais = new ByteArrayOutputStream();
		SubstitutionVariable[] storageThings = storageVar.getByPrefix(groupToSave,false);

		if (null != storageThings &&
			storageThings.length > 0) {
			GlobalName nGName = (null == groupToSave ? null : new GlobalName(groupToSave));
		    ObjAssoc ownerObjectAssoc = new ObjAssoc(nGName);
		    for (int x = 0; x < storageThings.length; x++) {
		    	if (null == storageThings[x]) continue;
		    	String objectName = storageThings[x].getName();
		    	if ( storageThings[x].isImported()) {
		    		continue;
		    	}
				Assoc newAssoc = new Assoc();
				int namePrefixIdx = 0;
				if ((namePrefixIdx = objectName.lastIndexOf('/')) > 0) {
					newAssoc.append("name", objectName.substring(namePrefixIdx + 1));
				} else {
					newAssoc.append("name",objectName);
				}
				String value = storageThings[x].getValue();
				
				if (storageThings[x].getType().equals("Password")) {
				  if (value != null) {
				  	if (value.startsWith("#!")) {
				  	} else {
				  		try {
				  			value = ObfuscationEngine.encrypt(value.toCharArray());
				  		} catch (AXSecurityException axseEx) {
				  		}
				  	}
				  }
				}
				newAssoc.append("value",value);
				if (null != storageThings[x].getDescription()) {
					newAssoc.append("description",storageThings[x].getDescription());
				}
				newAssoc.append("deploymentSettable", 
					 storageThings[x].isDeploymentSettable() ? "true":"false");
				newAssoc.append("serviceSettable", 
					  storageThings[x].isServiceSettable() ? "true":"false");
				if (null != storageThings[x].getType()) {
					newAssoc.append("type",storageThings[x].getType());
				}
				if (null != storageThings[x].getConstraint()) {
					newAssoc.append("constraint",storageThings[x].getConstraint());
				}
				newAssoc.append("modTime", 
					Long.toString(storageThings[x].getModTime()));
				
				ownerObjectAssoc.append("globalVariable", newAssoc);
				
		    }
		    if (ownerObjectAssoc.size() > 0) {
		    	gsvMapper.map(ownerObjectAssoc, bais, null);
		    }
		}

		ByteArrayInputStream retval = new ByteArrayInputStream(bais.toByteArray());
		return retval;
	}
	
    /**
     * Get local project expression for a given URI.  Retrieve the VFileFactory for the given uri,
     * and change relative URI's to absolute.  If the URI starts with tibco-project: then the URI is
     * just valid, as is.  This is a convenience, and can handle uri's for any registered project
     * of this ObjectProvider.
     * <br>
     * For any relative path specified in the uri, the output result will be
     * tibco-project://projectname/fullpathtofile
     * @param uri to convert
     * @return the project id form of the uri
     * @throws NotAllowedException if there is no registered project for the uri
     */
    public String getProjectIdUri(String uri) throws NotAllowedException {
    	// Null and project-form URIs are returned as given; other URIs need a registered project.
    	if (null == uri || uri.startsWith("tibco-project://")) return uri;
        VFileFactory vff = getVFileFactoryForURI(uri);
        
       
        String projName = getProjectId(vff);
        if (null == projName) {
            throw new NotAllowedException("Uri must be associated with a " +
                    "registered project, but is not");
        }
        
        String retval = "tibco-project://" + projName + '/';
        String simpleExpression = null;
        VPath vp = new VPath (uri);
        // An absolute URI is expressed relative to the project root; a relative one is appended as
        // it is.
        if (vp.isAbsolute()) {
            VPath pathRelativeToVFF = new VPath(vff.getURI());
            VPath projectPath = vp;
            try {
            	projectPath = vp.getProjectPath(pathRelativeToVFF);
            } catch (ObjectRepoException orEx) {
            	
            }
            if (null == projectPath) {
                simpleExpression = retval;
            } else {
                simpleExpression = retval + projectPath.toString();
            }
        } else {
            simpleExpression = retval + uri;
        }
        return simpleExpression;
    }
    

	/**
	 * Accepts elements that are still loading.
	 */
	protected ObjectCacheElement getByURI(String uri, Class type) {
		return getByURI(uri,type,false);
	}

	/**
	 * A URI with no factory is returned unchanged, and a relative URI with no default factory
	 * gives null.
	 */
	public String normalizeUri(String uri) {
		try {
			VFileFactory vff = getVFileFactoryForURI(uri);
			if (null == vff) {
				return uri;	
			}
			return normalizeUri(vff, uri);
		} catch (NotAllowedException nae) {
		}
		return null;
	}

	/**
	 * Turns a URI into the factory-local absolute form: already-rooted URIs are kept, project URIs
	 * lose their prefix and id, and the rest are joined to the root with '/'; root "/r" and
	 * "a/b.x" give "/r/a/b.x".
	 */
	protected String normalizeUri(VFileFactory vff, String uri) {
		if (null == uri || uri.startsWith(vff.getURI())) return uri;
		
		if (uri.startsWith(ObjectProvider.projectIDPrefix)) {
			int subUriStart = uri.indexOf('/', ObjectProvider.PROJECTID_PREFIX_LEN);
			if (subUriStart > 0) {
				uri = uri.substring(subUriStart+1);	
			}
		}
		
        VPath vp = new VPath(uri);
		String normalizedUri = null;
		String localUri = vff.getURI();
		
		if (null != localUri) {
			if (!localUri.endsWith("/")) {
				localUri +='/';	
			}
		}
		
        if (vp.isAbsolute()) {
            VPath pathRelativeToVFF = new VPath(vff.getURI());
            VPath projectPath = vp;
            try {
            	projectPath = vp.getProjectPath(pathRelativeToVFF);
            } catch (ObjectRepoException orEx) {
            	
            }
            if (null == projectPath) {
                normalizedUri = localUri;
            } else {
                normalizedUri =  localUri + projectPath.toString();
            }
        } else {
            normalizedUri = localUri + uri;
        }
        return normalizedUri;
	}
	
	/**
	 * Looks up the exact interned URI, then for relative URIs the default root joined with it,
	 * then the file-system absolute path with the fragment reattached; the first element whose
	 * object matches the type, and is loaded if asked, is returned.
	 */
	protected ObjectCacheElement getByURI(String uri, Class type,
			boolean isLoaded) {
		ObjectCacheElement foundObj = null;
		uri = uri.intern();
		
		ArrayList uriList = (ArrayList)uriCache.get(uri);
		if (null == uriList) {
			VPath vp = new VPath(uri);
			String altUri = null;
			if (!vp.isAbsolute() && null != primaryVFF) {
				altUri = primaryVFF.getURI() + '/' + vp.toString();
				uriList = (ArrayList)uriCache.get(altUri);
				if (null == uriList) {
					altUri = primaryVFF.getURI() + '/' + vp.toNonInternalString();	
				}
			} else {
				altUri = vp.toNonInternalString();
			}
			if (null == uriList) {
				// File.getAbsolutePath lets a URI written in another file-system form find the
				// same cache key.
				altUri = new File(altUri).getAbsolutePath();
				String objectSpecific = vp.getObjectSpecific();
				if (null != objectSpecific) {
					altUri += '#' + objectSpecific;
				}
				uriList = (ArrayList)uriCache.get(altUri);
			}
		
			if (null == uriList) {
				return null;
			}
		}
		
		Iterator objects = uriList.iterator();
		
		
		while(foundObj == null && objects.hasNext()) {
			ObjectCacheElement ocEl = (ObjectCacheElement)objects.next();
			
			boolean finishCheck = true;
			if (null != type) {
				if (!type.isInstance(ocEl.object)) {
					finishCheck = false;
				}
			}
			if (finishCheck&&isLoaded&&!ocEl.isLoaded) {
				finishCheck = false;	
			}
			if (finishCheck) {
				foundObj = ocEl;	
			}
		} 
		
		return foundObj;
	}

	/**
	 * Returns the live list, not a copy, so callers see later cache changes.
	 */
	protected ArrayList getAllForURI(String uri) {
		if (uriCache == null) throw new RuntimeException("Can not use destroyed Object Provider");
		
		
		ArrayList uriList = (ArrayList)uriCache.get(uri.intern());
		return uriList;
	}

	/**
	 * With loadedOnly true an element still loading is reported as absent.
	 */
	protected ObjectCacheElement getByObject(Object retVal,
			boolean loadedOnly) {
		
		ObjectCacheElement ocEl  = (ObjectCacheElement)objectCache.get(retVal);
		if (null == ocEl) return ocEl;
		
		if (!loadedOnly||ocEl.isLoaded) {
			return ocEl;
		} else {
			return null;
		}
	}
	
    /**
     * Returns at once for loaded or unknown objects; otherwise blocks on the element's monitor
     * until markLoaded or a failed load notifies it.
     */
    protected Object waitForLoad(Object object) {
		if(null == objectCache) {
            return null;
        }
		ObjectCacheElement ocEl;
		
		synchronized(objectCache) {
			ocEl = (ObjectCacheElement)objectCache.get(object);
			if (null == ocEl) {
				return null;	
			} else {
				if (ocEl.isLoaded) {
					return ocEl;	
				}
			}
		}
		// Object can not be null;
		synchronized(ocEl) {
			try {
				
				// The state is checked again inside the monitor, so a notify sent between the two
				// synchronized blocks is not missed.
				if (!ocEl.isLoaded) {
					ocEl.wait();
				}
			} catch (InterruptedException intExh) {
			}
		}

		return object;
    }
    
	
	/**
	 * "//a" becomes "a", and a name made only of slashes becomes null.
	 */
	private String stripLeadingSlashes(String name) {
		if (null == name) return name;
		if(name.startsWith("/")) {
		    int len = name.length();
		    int idx = 1;
		    for(;idx < len ; idx++) {
				if(name.charAt(idx) != '/') break;
			}
			if(idx < len) {
				name = name.substring(idx);
	    	} else {
	    		name = null;
	    	}
		}
		return name;
	}
    
    
	/**
	 * objectCache keeps the first element recorded for an object; at a URI one element is kept per
	 * type string, so a second element of the same type is ignored.
	 */
	protected synchronized void cacheObject(ObjectCacheElement cacheElement) {
		if (null == objectCache.get(cacheElement.object)) {
			objectCache.put(cacheElement.object, cacheElement);			
		}
		
		synchronized(uriCache) {
			ArrayList listVal = (ArrayList)uriCache.get(cacheElement.uri);
			if (null != listVal) {
				Iterator objs = listVal.iterator();
				boolean exists = false;
				while(!exists && objs.hasNext()) {
					ObjectCacheElement ocEl = (ObjectCacheElement)objs.next();
					// Type strings are interned, so identity comparison matches equal types.
					if (ocEl.type == cacheElement.type) {
						exists = true;	
					}
				}
				if (!exists) {
					listVal.add(cacheElement);
				}
			} else {	
				listVal = new ArrayList();
				listVal.add(cacheElement);
				uriCache.put(cacheElement.uri, listVal);
			}	
		}
	}
	
	/**
	 * Removes the object's entry and the first element at its URI with the same type string,
	 * dropping the URI key once its list is empty.
	 */
	protected synchronized void uncacheObject(ObjectCacheElement cacheElement) {
        ObjectCacheElement removeCE = (ObjectCacheElement)objectCache.remove(
                cacheElement.object);
		synchronized(uriCache) {
			ArrayList al = (ArrayList)uriCache.get(cacheElement.uri);
			if (null != al) {
				Iterator itr = al.iterator();
				boolean removed = false;
				while(!removed&&itr.hasNext()) {
					ObjectCacheElement nextEl = (ObjectCacheElement)itr.next();
					if (nextEl.type == cacheElement.type) {
						removed = true;
					}
				}
				if (removed) {
					itr.remove();		
					if (al.isEmpty()) {
						uriCache.remove(cacheElement.uri);	
					}
				}
			}
		}
	}
		
	/**
	 * The flag is set and waiters notified while holding objectCache, the same lock waitForLoad
	 * takes for its first check.
	 */
	protected void markLoaded(Object object) {
		ObjectCacheElement ocEl;
		synchronized(objectCache) {
			ocEl = getByObject(object,false);
			if (null == ocEl) {
				return;
			}
			ocEl.isLoaded = true;
			synchronized(ocEl) {
				ocEl.notifyAll();
			}
		}
	}
	
	/**
	 * Object to cache element, by the object's equals and hashCode.
	 */
	protected HashMap objectCache = new HashMap(101);
	/**
	 * Interned URI to the list of elements stored at it.
	 */
	protected HashMap uriCache = new HashMap(51);
	/**
	 * Factory used for relative URIs and null project ids.
	 */
	protected VFileFactory primaryVFF = null;
	protected SimpleVFFRegistry vffRegistry = null;
	/**
	 * Trimmed project id to its VFileFactory.
	 */
	protected HashMap projectCache = new HashMap();
	
    /**
     * Object listeners that receive converted file events.
     */
    protected ArrayList mListenerList = new ArrayList();
    
    
    /**
     * Registration record used as both key and value in factoryRegCache; file type and class name
     * are interned and compared by identity.
     */
    protected class FactoryRegistry {
    	public String fileType;
    	public String objectType;
    	public ObjectFactory factory;
    	public boolean isRW;
    	FactoryRegistry(String file,String object, ObjectFactory fact,boolean ISRW) {
    		if (null != file) fileType = file.toLowerCase().intern();
    		if (null != object) objectType = object.intern();
     		factory = fact;
    		isRW = ISRW;
    	}
    	
    	/**
    	 * A null factory on either side matches any factory, so probes without a factory find the
    	 * registration for the pair.
    	 */
    	public boolean equals(Object obj) {
    		if(!(obj instanceof FactoryRegistry)) return false;
    		FactoryRegistry other = (FactoryRegistry)obj;
    		if (other.fileType == this.fileType &&
    			other.objectType == this.objectType &&
    			(null == this.factory || null == other.factory || other.factory == this.factory)) {
    			return true;
    		}
    		return false;
    	}
    	
    	/**
    	 * The factory is left out of the hash so that wildcard probes land in the same bucket as
    	 * the stored entry.
    	 */
    	public int hashCode() {
    		int retval = 17;
    		
    		if (null != fileType) retval += fileType.hashCode();
    		if (null != objectType) retval += objectType.hashCode();
   		
    		return retval;
    	}
    }

    /**
     * With a non-null factory only a registration for that factory on the pair matches.
     */
    protected FactoryRegistry getRegistration(String fileType, String objectType, ObjectFactory factory) { 
    	FactoryRegistry tmp = new FactoryRegistry(fileType,objectType,factory,false);
    	return (FactoryRegistry)factoryRegCache.get(tmp);
    }
    
    
    /**
     * Registrations keyed by themselves; a null value here marks a destroyed provider.
     */
    protected HashMap factoryRegCache = new HashMap(101);
    
    /**
     * Lists the names of all superclasses and interfaces, direct ones first and then each one's
     * own closure; names reached along two routes appear twice, which only repeats a lookup.
     */
    Collection getClassClosure(Class origin) {
    	LinkedList decompStore = new LinkedList();
		LinkedList retval = new LinkedList();
		Class child;
		child = origin.getSuperclass();
		
		if (null != child) {
			decompStore.add(child);
			retval.add(child.getName().intern());
		}
		
		Class[] allInterfaces = origin.getInterfaces();
		if (null != allInterfaces){
			for (int x = 0; x < allInterfaces.length; x++) {
				decompStore.add(allInterfaces[x]);
				retval.add(allInterfaces[x].getName().intern());	
			}
		}
		Iterator itr = decompStore.iterator();
		Class nextClass = null;
		while(itr.hasNext()) {
			nextClass = (Class)itr.next();
			retval.addAll(getClassClosure(nextClass));
		}
		return retval;
    }
    
    /**
     * Memoized class closures, keyed by class.
     */
    HashMap classClosureMap = new HashMap();
	/* Config code */	
	protected static GSVMapper gsvMapper = new GSVMapper();
	/**
	 * Schema handed to the config loader's schema provider: an OFRegistration element naming a
	 * factory class and one or more Map elements with file type, object class name and an optional
	 * isRW that defaults to true.
	 */
	protected static String ofXSDBuf = 
	"<?xml version = \"1.0\" encoding = \"UTF-8\"?>" +
	"<xsd:schema xmlns:xsd = \"http://www.w3.org/2001/XMLSchema\"" +
	"elementFormDefault = \"qualified\">" + 
	" <xsd:element name = \"OFRegistration\">" +
	" \t<xsd:complexType>" +
	" \t\t<xsd:attribute name = \"FactoryClassName\" use = \"required\" " +
	"type = \"xsd:string\"/>" +
	" \t\t<xsd:sequence>" +
	" \t\t\t<xsd:element ref = \"Map\" maxOccurs = \"unbounded\"  " +
	"minOccurs = \"1\"/>" +
	" \t\t</xsd:sequence>" +
	" \t</xsd:complexType>" +
	" </xsd:element>" +
	" <xsd:element name = \"Map\">" +
	" \t<xsd:complexType>" +
	" \t\t<xsd:sequence/>" +
	" \t\t<xsd:attribute name = \"FileType\" use = \"required\" " +
	"type = \"xsd:string\"/>" +
	" \t\t<xsd:attribute name = \"ObjectClassName\" use = \"required\" " +
	"type = \"xsd:string\"/>" +
	" \t\t<xsd:attribute name = \"isRW\" default = \"true\" " +
	"type = \"xsd:boolean\"/>" +
	" \t</xsd:complexType>" +
	" </xsd:element>" +
	" </xsd:schema>";
	
	private static final ErrorHandler silentErrorHandler = 
		new ErrorHandler() {
			public void warning(SAXParseException ex) throws SAXException {
			}
			public void error(SAXParseException ex) throws SAXException {
			}
			public void fatalError(SAXParseException ex) throws SAXException {
		}
	};


	 /**
	  * Parses one config resource, builds the factory class through its no-argument constructor
	  * and registers it for each Map entry.
	  */
	 class OFConfigLoader implements ConfigLoader {
		private DefaultSchemaProvider schemaProvider;
		private ObjectProvider owner = null;
		OFConfigLoader(ObjectProvider master) {
			super();
			owner = master;
			schemaProvider = new DefaultSchemaProvider();
			// The schema is parsed once per loader and reused for every resource it loads.
			try {
				schemaProvider.parse( 
					new InputSource(new ByteArrayInputStream(ofXSDBuf.getBytes("UTF-8"))), true);
			} catch (UnsupportedEncodingException e) {
			}
		}
		public void load(InputStream is) {
			try {
				XiNode ofReg = XMLNodeTools.getDataFrom(is, schemaProvider);
				XiNode objectFactCN = XMLNodeTools.get(ofReg, "name");
				String factoryClassName = objectFactCN.getStringValue();
				Class factoryClass = Class.forName(factoryClassName);
				Object factoryObj = factoryClass.newInstance();
				ObjectFactory oFact = (ObjectFactory)factoryObj;
				XiNode Map = XMLNodeTools.get(ofReg, "Map" );
				Iterator itr = Map.getChildren();
				while(itr.hasNext()) {
					XiNode OFReg = (XiNode)itr.next();
					String fileType = XMLNodeTools.get(OFReg, "FileType").getStringValue();
					String objectType = XMLNodeTools.get(OFReg, "ObjectClassName").getStringValue();
					// Each entry is registered as it is read, so an error partway leaves the
					// earlier entries registered; every exception ends the file quietly.
					boolean isRW = Boolean.valueOf(XMLNodeTools.get(OFReg, "isRW").getStringValue()).booleanValue();
					owner.registerFactory(fileType, objectType, oFact, isRW);
				}
			} catch (Exception ex) {
			}
		}
	}
    
    /**
     * Finds the registered class name that matched an object: its own class when registered with
     * this factory, otherwise the first ancestor in its closure registered with this factory and
     * file type, else null.
     */
    protected String getFactoryClass(VFileStream file, ObjectFactory factory, Object obj) {
    	Class objClass = obj.getClass();
    	
    	String fileType = file.getType();
    	if (null != fileType) fileType = fileType.toLowerCase().intern();
    	
    	String objectType = objClass.getName().intern();
    	
    	FactoryRegistry fr = getRegistration(fileType, objectType, factory);
    	if (null != fr) {
    		return objectType;
    		
    	}
    	
    	Collection closure = (Collection)classClosureMap.get(objClass);
    	if (null == closure) { 
    		closure = getClassClosure(objClass);
    		classClosureMap.put(objClass,closure);
    	}
    	
    	Set fileTypes = factoryRegCache.keySet();
    	Iterator ftItr = fileTypes.iterator();
    	while(ftItr.hasNext()) {
    		FactoryRegistry fres = (FactoryRegistry)ftItr.next();
    		if (fres.factory != factory) {
    			continue;	
    		}
    		
    		if (!(fres.fileType == fileType)) continue;
    		
    		Iterator itr = closure.iterator();
    		String objTypeToTest = null;
    		
								while(itr.hasNext()) {
									objTypeToTest = (String)itr.next();
									if (objTypeToTest == fres.objectType) {
										return objTypeToTest;	
									}
								}	
							}
    	
            
		return null;
}

	/**
	 * Takes a path and a string, builds a provider over a file factory at that path and prints the
	 * substituted string, with unknown variables left as written.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Give path to repo file as first argument and variable to be substituted as second variable.");
			return;
		}
		String repoPath = args[0];
		String rawString = args[1];
		FileFactory factory = new FileFactory(repoPath);
		String result = new ObjectProvider(factory).substitute(rawString, true);
		System.out.println("Return value of " + rawString + " is " + result);
	}

}
