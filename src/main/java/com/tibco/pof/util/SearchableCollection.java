package com.tibco.pof.util;

import java.util.Iterator;

/**
 * Interface defining a collection that can be searched
 * 
 */

public interface SearchableCollection {
	/**
	 *  interface defining the data input to a search
	 */
	public interface SearchData {
	}

	/**
	 * This interface abstracts the operation of id lookup of arbitrary objects
	 * to look up an object with a unique Object Name 
	 */
	public interface SearchedObject {
		/**
		 * Get the ID of the object
		 * @return id of the object as an Object
		 */
		public Object getID();
	}

	/**
	 * Search this collection for items matching input data.
	 * @param  searchData the data used to drive the search
	 * @return Iterator to loop over the results.
	 * @exception Exception on search error
	 */
	public Iterator search(SearchData searchData) throws Exception;
}
