/*
 * Adds URI bookkeeping to ShallowObjectProvider. getUriForObject maps a loaded object back to its
 * URI, while setObject, deleteObject and refresh act on a URI. refresh can also fail with
 * NotAllowedException or NotFoundException.
 */
package com.tibco.objectrepo.object;

import com.tibco.objectrepo.ErrorCollectionException;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.ObjectRepoException;

/**
 * A provider that keeps track of the objects it loaded and knows the URI of each.
 */
public interface TrackedProvider extends ShallowObjectProvider {
	public String getUriForObject(Object obj);

	public void setObject(String uri, Object object) throws ObjectRepoException;

	public void flush(Object object);

	public void deleteObject(String uri) throws ObjectRepoException;

	public void refresh(String uri)
			throws ErrorCollectionException, NotAllowedException, NotFoundException;
}
