/*
 * Yields values lazily by resolving each URI from an EntityIterator through a KeyResolver.
 */
package com.tibco.pof.entity.impl;

import com.tibco.pof.entity.EntityIterator;
import com.tibco.pof.util.AbstractLazyEntityIterator;
import com.tibco.pof.util.KeyResolver;

public class LazyEntityIterator extends AbstractLazyEntityIterator {

	EntityIterator	mURIs;
	
	KeyResolver mResolver;

    LazyEntityIterator(KeyResolver resolver, EntityIterator uris) {
        mResolver = resolver;
        mURIs = uris;
    }
	
	public void
	release()
	{
		super.release();
		
		// Releases the underlying URI iterator after the base class state.
		if (null != mURIs) {
			mURIs.release();
		}
	}
	
	protected Object
	resolveNextOne()
	{
		// Skips URIs that resolve to null and returns null only once every URI has been consumed.
		while (mURIs.hasNext()) {
			String uri = (String)mURIs.next();

			Object ret = mResolver.getValue(uri);

			// skip URIs that do not resolve to a value
			if (ret != null)
			{
				return ret;
			}
		}

		return null;
	}
}
