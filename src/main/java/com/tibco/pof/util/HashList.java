/*
 * Keeps a List paired with a HashSet of the same elements, so contains and containsAll are
 * answered by hashing while order, indexing and iteration come from the list. Every mutating
 * method updates both collections. When duplicates are disallowed, add, addAll and set refuse an
 * element the set already holds by throwing RuntimeException. With duplicates allowed, the set
 * holds one entry per distinct value, so removals drop a value from the set only once the list no
 * longer contains it. listIterator, subList and getEmbeddedList return the list's own objects, so
 * changes made through them do not reach the set.
 */
package com.tibco.pof.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.function.UnaryOperator;

public class HashList
		implements List, Cloneable
{
	/**
	 * Backing list that holds order and any duplicates; a list passed to a constructor is used as
	 * is, not copied.
	 */
	protected List mList;

	protected boolean mDuplAllowed;

	/**
	 * One entry per distinct element of mList, kept in step by each mutator of this class.
	 */
	protected HashSet mSet;

	public HashList()
	{
		this(false);
	}

	public HashList(boolean duplAllowed)
	{
		this(new ArrayList(), duplAllowed);
	}

	public HashList(List list)
	{
		this(list, false);
	}

	/**
	 * The set is built from the given list; with duplicates disallowed, a set smaller than the
	 * list means a repeat, e.g. [a, b, a] gives a set of size 2 against a list of size 3, so the
	 * constructor throws.
	 */
	public HashList(List list, boolean duplAllowed)
	{
		mList = list;
		mSet = new HashSet(mList);
		mDuplAllowed = duplAllowed;
		if (!mDuplAllowed && mSet.size() != mList.size())
		{
			throw new RuntimeException(
					"Hashed List that does not allow duplicates, contains duplicates");
		}
	}

	public List getEmbeddedList()
	{
		return mList;
	}

	public boolean add(Object o)
	{
		// The check runs before either collection changes, so a refused add leaves both untouched.
		if (!mDuplAllowed && mSet.contains(o))
		{
			throw new RuntimeException(
					"Cannot add a duplicate to the Hashed List that does not allow duplicates.");
		}
		mSet.add(o);
		return mList.add(o);
	}

	public void add(int index, Object o)
	{
		if (!mDuplAllowed && mSet.contains(o))
		{
			throw new RuntimeException(
					"Cannot add a duplicate to the Hashed List that does not allow duplicates.");
		}
		mSet.add(o);
		mList.add(index, o);
	}

	public boolean addAll(Collection c)
	{
		if (!mDuplAllowed)
		{
			checkDuplicates(c);
		}
		mSet.addAll(c);
		return mList.addAll(c);
	}

	public boolean addAll(int index, Collection c)
	{
		if (!mDuplAllowed)
		{
			checkDuplicates(c);
		}
		mSet.addAll(c);
		return mList.addAll(index, c);
	}

	/**
	 * Checks the whole batch before anything is added, rejecting an element already in the set or
	 * repeated within c itself; e.g. adding [x, x] to an empty list throws at the second x.
	 */
	protected void checkDuplicates(Collection c)
	{
		HashSet keys = new HashSet();
		for (Iterator itr = c.iterator(); itr.hasNext();)
		{
			Object key = itr.next();
			if (mSet.contains(key) || keys.contains(key))
			{
				throw new RuntimeException(
						"Cannot add a duplicate to the Hashed List that does not allow duplicates.");
			}
			keys.add(key);
		}
	}

	public void clear()
	{
		mSet.clear();
		mList.clear();
	}

	public boolean contains(Object o)
	{
		return mSet.contains(o);
	}

	public boolean containsAll(Collection c)
	{
		return mSet.containsAll(c);
	}

	/**
	 * Compares element by element, in order, with any List, so a HashList equals a plain ArrayList
	 * holding the same sequence; a length mismatch is caught by the final hasNext test.
	 */
	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}
		if (!(o instanceof List))
		{
			return false;
		}
		ListIterator e1 = listIterator();
		ListIterator e2 = ((List) o).listIterator();
		while (e1.hasNext() && e2.hasNext())
		{
			Object o1 = e1.next();
			Object o2 = e2.next();
			if (!(o1 == null ? o2 == null : o1.equals(o2)))
			{
				return false;
			}
		}
		return !(e1.hasNext() || e2.hasNext());
	}

	public Object get(int index)
	{
		return mList.get(index);
	}

	public int hashCode()
	{
		// Uses the list hash only, so lists that are equal by equals() give equal hash codes.
		return mList.hashCode();
	}

	public int indexOf(Object o)
	{
		return mList.indexOf(o);
	}

	public boolean isEmpty()
	{
		return mList.isEmpty();
	}

	public Iterator iterator()
	{
		// Wraps the list iterator so that remove also updates the set; mLast keeps the element
		// last returned by next for that purpose.
		final Iterator itr = mList.iterator();
		return new Iterator()
		{
			private Object mLast;

			public boolean hasNext()
			{
				return itr.hasNext();
			}

			public Object next()
			{
				mLast = itr.next();
				return mLast;
			}

			public void remove()
			{
				itr.remove();
				// With duplicates allowed, the value stays in the set while another copy remains
				// in the list.
				if (!mDuplAllowed || !mList.contains(mLast))
				{
					mSet.remove(mLast);
				}
			}
		};
	}

	public int lastIndexOf(Object o)
	{
		return mList.lastIndexOf(o);
	}

	public ListIterator listIterator()
	{
		return mList.listIterator();
	}

	public ListIterator listIterator(int index)
	{
		return mList.listIterator(index);
	}

	/**
	 * E.g. with duplicates allowed, [a, b, a] and remove(0) leaves [b, a]; a is still in the list,
	 * so it stays in the set.
	 */
	public Object remove(int index)
	{
		Object removed = mList.remove(index);
		if (!mDuplAllowed || !mList.contains(removed))
		{
			mSet.remove(removed);
		}
		return removed;
	}

	public boolean remove(Object o)
	{
		// The set test answers an absent element without scanning the list.
		if (!mSet.contains(o))
		{
			return false;
		}
		// List.remove(Object) removes only the first occurrence, so other copies may remain.
		mList.remove(o);
		if (!mDuplAllowed || !mList.contains(o))
		{
			mSet.remove(o);
		}
		return true;
	}

	public boolean removeAll(Collection c)
	{
		boolean modified = false;
		for (Iterator itr = c.iterator(); itr.hasNext();)
		{
			Object o = itr.next();
			// Delete all instances of the objects if dups are allowed
			while (true)
			{
				boolean removed = remove(o);
				if (!removed)
				{
					break;
				}
				modified = true;
				// Without duplicates, one successful removal is enough, since no second copy can
				// exist.
				if (!mDuplAllowed)
				{
					break;
				}
			}
		}
		return modified;
	}

	public boolean retainAll(Collection c)
	{
		boolean modified = false;
		// Uses this class's own iterator so that each removal also updates the set.
		for (Iterator itr = iterator(); itr.hasNext();)
		{
			Object o = itr.next();
			if (!c.contains(o))
			{
				itr.remove();
				modified = true;
			}
		}
		// The set is rebuilt from the list once all removals are done.
		mSet = new HashSet(mList);
		return modified;
	}

	public void replaceAll(UnaryOperator operator)
	{
		mList.replaceAll(operator);
		// The operator may map elements to any values, so the set is rebuilt from the list rather
		// than patched.
		mSet = new HashSet(mList);
	}

	public Object set(int index, Object element)
	{
		// An element equal to the one already at index passes, because replacing it with itself
		// adds no copy; e.g. set(2, x) with x at index 2 is allowed, while x at index 0 throws.
		if (!mDuplAllowed && mSet.contains(element) && mList.indexOf(element) != index)
		{
			throw new RuntimeException(
					"Cannot add a duplicate to the Hashed List that does not allow duplicates.");
		}
		Object previous = mList.set(index, element);
		// The replaced value leaves the set only if no other copy remains; with duplicates
		// disallowed, an element already present at another index is refused above.
		if (!mDuplAllowed || !mList.contains(previous))
		{
			mSet.remove(previous);
		}
		mSet.add(element);
		return previous;
	}

	public int size()
	{
		return mList.size();
	}

	public List subList(int fromIndex, int toIndex)
	{
		return mList.subList(fromIndex, toIndex);
	}

	public Object[] toArray()
	{
		return mList.toArray();
	}

	public Object[] toArray(Object[] a)
	{
		return mList.toArray(a);
	}

	public String toString()
	{
		return mList.toString();
	}

	public Object clone()
	{
		// Cheat by attempting to clone the underlying list
		Object copy = null;
		// For ArrayList, LinkedList and Vector, the list's own clone gives a new list of the same
		// elements, so later adds and removes on the clone do not change this list.
		if (mList instanceof ArrayList)
		{
			copy = ((ArrayList) mList).clone();
		}
		else
		if (mList instanceof LinkedList)
		{
			copy = ((LinkedList) mList).clone();
		}
		else
		if (mList instanceof Vector)
		{
			copy = ((Vector) mList).clone();
		}
		if (copy != null)
		{
			return new HashList((List) copy, mDuplAllowed);
		}
		// Any other list type is shared with the new HashList, so list changes through either show
		// up in both, while each keeps its own set.
		return new HashList(mList, mDuplAllowed);
	}

	/**
	 * @param args
	 *            the command line argument
	 */
	public static void main(String args[])
	{
		testFunc();
		testPerf(1000);
	}

	/**
	 * Prints the list's state after a series of removes and adds on a list that allows duplicates;
	 * after "two" is added twice and removed once, contains("two") is still true.
	 */
	public static void testFunc()
	{
		ArrayList l = new ArrayList();
		l.add("one");
		l.add("two");
		System.out.println("l " + l);

		HashList hl = new HashList(l,
				true);
		printList(hl);

		// remove "one"
		hl.remove("one");
		printList(hl);

		// remove "two"
		hl.remove("two");
		printList(hl);

		hl.add("one");
		printList(hl);

		hl.add("two");
		printList(hl);

		hl.add("two");
		printList(hl);

		hl.remove("two");
		printList(hl);
	}

	public static void printList(List l)
	{
		System.out.println();
		System.out.println("list " + l);
		System.out.println("list.size " + l.size());
		System.out.println("list.isEmpty " + l.isEmpty());
		System.out.println("list.contains(one) " + l.contains("one"));
		System.out.println("list.contains(two) " + l.contains("two"));
	}

	/**
	 * Times building an ArrayList and one linear contains on it, then building a HashList from a
	 * second list of the same size and one hashed contains.
	 */
	public static void testPerf(int iterations)
	{
		System.out.println();
		long timeStart, timeStop;
		timeStart = System.currentTimeMillis();
		ArrayList l = new ArrayList();
		for (int i = 0; i < iterations; i++)
		{
			l.add(new Integer(i));
		}
		timeStop = System.currentTimeMillis();
		System.out
				.println("Time in creating ArrayList = "
						+ (timeStop - timeStart) + " msec");

		timeStart = System.currentTimeMillis();
		boolean found = l.contains(new Integer(iterations - 1));
		timeStop = System.currentTimeMillis();
		System.out.println("ArrayList with size " + iterations + ", takes: "
				+ (timeStop - timeStart) + " msec, result = " + found);

		l = new ArrayList();
		for (int i = 0; i < iterations; i++)
		{
			l.add(new Integer(i));
		}
		timeStart = System.currentTimeMillis();
		HashList hl = new HashList(l);
		timeStop = System.currentTimeMillis();
		System.out.println("Time in creating HashList  = "
				+ (timeStop - timeStart) + " msec");

		timeStart = System.currentTimeMillis();
		found = hl.contains(new Integer(iterations - 1));
		timeStop = System.currentTimeMillis();
		System.out.println("HashList  with size " + iterations + ", takes: "
				+ (timeStop - timeStart) + " msec, result = " + found);
	}
}
