package com.tibco.objectrepo.object;

import com.tibco.objectrepo.vfile.VFileStream;

import java.io.InputStream;
import java.util.Collection;

/**
 * Package-private record of one object's in-progress load: its shallow object, URI, streams and
 * dependencies. waitingStart begins as true.
 */
class LoadingState {
	protected Object shallowObject;
	protected String uri;
	protected InputStream stream;
	protected VFileStream vfs;
	protected Collection dependencies;
	protected boolean waitingStart = true;
}
