package com.tibco.sdk.tools;

import java.util.Vector;

/**
 * Subclass to java.util.Vector that adds functions for maintaining vector in sorted order.
 *
 * The Vector is sorted based on a seperate non-native comparison of Object element's.
 */
public class MSortedVector extends Vector
{
	private Compare comparator;

	/**
	 * Create an empty Vector.
	 *
	 *  @param compareFunction - The comparator function applied to each element. 
	 */
	public MSortedVector(Compare compareFunction) {
		super();
		comparator = compareFunction;
	}

	/**
	 * Sort vector elements.
	 */
	public void sort()
	{
		// Lazily defaults to case-insensitive string ordering, which throws ClassCastException if
		// elements are not Strings.
		if(comparator == null)		{
			// if comparator is null, build default comparator that does
			// case insensitive comparison on strings
			comparator = new StringCompare();
		}
		// An empty or single-element vector gives end <= start, so nothing is sorted.
		quickSort(0, size()-1);
	}

	/**
	 * Lomuto-style partition around the last element; recursion depth can reach the vector size on
	 * already-sorted input.
	 */
	private void quickSort(int start, int end)
	{ // recursive quickSort on subsection of vector
		if (end > start)
		{
			// The scans stop at the pivot itself on the left, since an element is never less than
			// itself.
			Object pivot = elementAt(end);
			int l = start - 1; // lower scan loop
			// The r > 0 guard stops the right scan at index 0 when every element is greater than
			// the pivot.
			int r = end; // upper scan loop

			while (true)
			{
				while (comparator.lessThan(elementAt(++l), pivot));
				while (r > 0 && !comparator.lessThanOrEqual(elementAt(--r), pivot));

				if (l >= r) break;
				swap(l,r);
			}
			// Moves the pivot into its final slot l; everything left of l is ordered before it.
			swap(l,end); // swap in pivot
			quickSort(start, l-1); // recursively sort lower subsection
			quickSort(l+1,end); // recursively sort upper subsection
		}
	}

	private void swap(int a, int b)
	{
		Object temp = elementAt(a);
		setElementAt(elementAt(b),a);
		setElementAt(temp,b);
	}

	/**
	 * Comparable interface for arbitrary objects to support MSortedVector.
	 */
	public static interface Compare
	{
		/**
		 * Return TRUE if obj1 LESS THAN obj2.
		 *
		 *  @param obj1 - The object compared to obj2.
		 *  @param obj2 - The object compared to obj1.
		 *  @return boolean
		 *
		 * @see #lessThanOrEqual(Object obj1, Object obj2)
		 */
		boolean lessThan(Object obj1, Object obj2);
		
		/**
		 * Return TRUE if obj1 LESS THAN OR EQUALS obj2.
		 *
		 *  @param obj1 - The object compared to obj2.
		 *  @param obj2 - The object compared to obj1.
		 *  @return boolean
		 *
		 * @see #lessThan(Object obj1, Object obj2)
		 */
		boolean lessThanOrEqual(Object obj1, Object obj2);
	}

	/**
	 * Helper Comparator class to compare string elements case-insensitively.
	 */
	public static class StringCompare implements Compare
	{
		/**
		 * Compare toLowerCase's and return TRUE if cmp1 LESS THAN cmp2.
		 *
		 *  @param cmp1 - The String compared to cmp2.
		 *  @param cmp2 - The String compared to cmp1.
		 *  @return boolean 
		 *
		 * @see #lessThanOrEqual(Object cmp1, Object cmp2)
		 */
		public boolean lessThan(Object cmp1, Object cmp2)
		{
			// Lower-cases both sides, so "B" sorts after "a".
			return ( ((String)cmp1).toLowerCase()).compareTo((((String)cmp2).toLowerCase())) < 0;
		}

		/**
		 * Compare toLowerCase's and return TRUE if cmp1 LESS THAN OR EQUALS cmp2.
		 *
		 *  @param cmp1 - The String compared to cmp2.
		 *  @param cmp2 - The String compared to cmp1.
		 *  @return boolean 
		 *
		 * @see #lessThan(Object cmp1, Object cmp2)
		 */
		public boolean lessThanOrEqual(Object cmp1, Object cmp2)
		{
			return ( ((String)cmp1).toLowerCase()).compareTo((((String)cmp2).toLowerCase())) <= 0;
		}
	}
	
	/**
	 * Compares strings by the number that follows the first '-'.
	 */
	public static class SpecStringCompare implements Compare	{
		/**
		 * Orders by the integer after the first '-', e.g. "log-10" after "log-9"; without a '-'
		 * the whole string is parsed, and non-numeric text throws NumberFormatException.
		 */
		public boolean lessThan(Object cmp1, Object cmp2) {
			String str1 = (String)cmp1;
			String str2 = (String)cmp2;
			int i1 = Integer.parseInt(str1.substring(str1.indexOf("-")+1));
			int i2 = Integer.parseInt(str2.substring(str2.indexOf("-")+1));
			return(i1<i2);
		}

		public boolean lessThanOrEqual(Object cmp1, Object cmp2) {
			String str1 = (String)cmp1;
			String str2 = (String)cmp2;
			int i1 = Integer.parseInt(str1.substring(str1.indexOf("-")+1));
			int i2 = Integer.parseInt(str2.substring(str2.indexOf("-")+1));
			return(i1<=i2);
		}
	}
}
