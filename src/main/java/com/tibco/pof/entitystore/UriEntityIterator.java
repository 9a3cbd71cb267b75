/*
 * Lazily yields the relative URI of each row of an EntityResultSet, reading one row per
 * resolveNextOne call and closing the result set on release.
 */
package com.tibco.pof.entitystore;

import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.util.AbstractLazyEntityIterator;

import java.io.IOException;

/**
* UriEntityIterator iterates over the relative URIs of an EntityResultSet.
*/
class UriEntityIterator extends AbstractLazyEntityIterator {

    UriEntityIterator(EntityResultSet results) {
        mResultSet = results;
    }

    @Override
    public void release() {
        super.release();
        // The null check lets release run even when no result set was given.
        if(null != mResultSet) mResultSet.close();
    }

    @Override
    protected Object resolveNextOne() {
        // Returns null once next() reports no more rows; read failures are rethrown as unchecked
        // EntityStoreException.
        if(mResultSet.next()) {
            try {
                return mResultSet.getEntityInputStream().getRelativeURI();
            } catch(IOException e) {
                throw new EntityStoreException("Iterator", e);
            } catch(ClassNotFoundException e) {
                throw new EntityStoreException("Iterator", e);
            }
        }
        return null;
    }

    EntityResultSet mResultSet;
}
