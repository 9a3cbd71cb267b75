package com.tibco.pof.util;

import java.util.Iterator;

/**
 * Iterator that allows release of resources on finish.
 * This is may be needed for some implementation of StreamedSearch operations
 */

public interface StreamingIterator extends Iterator {
	
	/**
	* Release the resources that are being held for this streaming iterator.
	**/
	public void release();

	/**
	 * If inwaiting resources are being held by this streaming iterator,
	 * release them on finalize
	 * Note finalizing client must be smarter than finalizers!  $JL-FIN_DECL$
	 */
	public void finalize();

}
