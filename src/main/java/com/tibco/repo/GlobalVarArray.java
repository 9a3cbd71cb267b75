/*
 * Keeps GlobalVar entries in an array sorted by name, where cnt says how many leading slots are in
 * use, and finds them with a binary search on interned names. put and remove keep that order as
 * entries are added, replaced or dropped, and put grows the array when it is full. On top of the
 * per-entry locks it runs a per-user edit session. getUserView filters what a user sees,
 * getCommitData gathers that user's locked changes, commit applies them, and rollback drops the
 * user's new entries and releases their locks. setArray is where an incoming array is sorted and
 * checked for duplicate names.
 */
package com.tibco.repo;

import java.util.ArrayList;
import java.util.Arrays;

public class GlobalVarArray {
	//////////////////////////////////////////////////////////////////////////
	//	GlobalVarArray
	////////////////////////////////////////////////////////////////////////////
	public GlobalVarArray() {
		cnt=0;
	}

	/**
	 * Allocates capacity without entries; removeNew and getUserView size a result this way and
	 * fill its slots directly. A count of 0 or less leaves the array null.
	 */
	public GlobalVarArray(int count) {
		cnt=0;
		if (count > 0) {
			varArray = new GlobalVar[count];
		}
	}

	//////////////////////////////////////////////////////////////////////////
	//	GlobalVarArray
	//	throws NotAllowedException if there are duplicate names
	////////////////////////////////////////////////////////////////////////////
	public GlobalVarArray(
		GlobalVar[] locarray)
		throws com.tibco.infra.repository.NotAllowedException {

		setArray(locarray);
	}
	/**
	 * Wraps a single entry; null gives an empty set.
	 */
	public GlobalVarArray(GlobalVar var) {
		if (var != null) {
			varArray = new GlobalVar[1];
			varArray[0]=var;
			cnt = 1;
		} else {
			cnt = 0;
		}
		
	}
	/**
	 * Copies references into an array exactly cnt long, so the entries themselves are shared with
	 * vArray.
	 */
	public GlobalVarArray(GlobalVarArray vArray) {
		cnt = (vArray != null) ? vArray.cnt : 0;
		if (vArray != null && vArray.cnt != 0) {
			varArray = new GlobalVar[vArray.cnt];
			for(int i=0;i<cnt;i++) {
				varArray[i] = vArray.varArray[i];
			}
		} else {
			varArray = null;
		}
	}
	///////////////////////////////////////////////////////////////
	//
	//			public
	//
	///////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	//	setArray
	//	throws NotAllowedException if there are duplicate names
	////////////////////////////////////////////////////////////////////////////
	public void setArray(GlobalVar[] locarray)
			throws com.tibco.infra.repository.NotAllowedException {

		// The given array is kept and sorted in place, not copied.
		varArray = locarray;

		if (null != varArray) {
			// The comparator sorts null slots last, so trimming trailing nulls leaves cnt counting
			// only the real entries; for example [c, null, a] sorts to [a, c, null] and cnt
			// becomes 2.
			Arrays.sort(varArray, sortVar);
			cnt = locarray.length;
			while ((cnt > 0) && (null == varArray[cnt - 1])) {
				cnt--;
			}
			// After sorting, equal names sit next to each other, so one pass over neighbours finds
			// duplicates. The array has already been replaced by the time the exception is thrown.
			for (int i = cnt - 1; i > 0; i--) {
				if (varArray[i].getName().equals(varArray[i - 1].getName())) {
					throw new com.tibco.infra.repository.NotAllowedException(
							"Can not have Global Variables with duplicate names");
				}
			}
		} else {
			cnt = 0;
		}
	}

	//////////////////////////////////////////////////////////////////////////
	//	put
	////////////////////////////////////////////////////////////////////////////
	//	this routine assumes that if it finds a record then it is an existing record
	//	return the variable if there was one before or null if there was not one.
	public GlobalVar put(GlobalVar record,boolean clockUpdate) {
		if (null == record) {
			return null;
		}

		if (null == varArray) {
			varArray = new GlobalVar[1];
			varArray[0] = record;
			cnt = 1;
			return null;
		}

		// index returns the match, or the slot just before where the name belongs, so a new record
		// goes to iv.index + 1.
		IndexVal iv = index(record.name);

		try {
			// An existing entry is updated in place and takes the record's locker; the caller gets
			// a clone of its previous state.
			if (iv.found) {
				GlobalVar obj = (GlobalVar) varArray[iv.index].clone();
				varArray[iv.index].setValue(record, clockUpdate);
				return obj;
			}
		} catch (java.lang.CloneNotSupportedException e) {
		}

		int len = varArray.length;
		int loop = cnt -1;

		// When a free slot remains, entries after the insertion point shift up one. With names [a,
		// c, e] in an array of length 4, putting "d" gets index 1, so e moves to slot 3 and d
		// lands in slot 2.
		if (loop < (len - 1)) {
			for (; loop > iv.index; loop--) {
				varArray[loop + 1] = varArray[loop];
			}
			varArray[iv.index + 1] = record;
		} else {
			// { length needs to be expanded

			GlobalVar larray[] = new GlobalVar[len * 2 + 1];

			// A full array grows to len * 2 + 1 (length 3 becomes 7). Entries up to the insertion
			// point are copied first, then the record, then the rest one slot later.
			for (loop = 0; loop <= iv.index; loop++) {
				larray[loop] = varArray[loop];
			}

			larray[loop] = record;

			for (; loop < len; loop++) {
				larray[loop + 1] = varArray[loop];
			}

			// make sure the array is null out after the last entry
			int llen = larray.length;
			for (; (loop + 1) < llen; loop++) {

				larray[loop + 1] = null;
			}
			varArray = larray;

		} // end of length needing to be expanded
		cnt++;
		return null;
	}

	//////////////////////////////////////////////////////////////////////////
	//	remove (void)
	////////////////////////////////////////////////////////////////////////////
	public void remove(String name) {
		// A null or unknown name is ignored.
		if (null == name || null == varArray) {
			return;
		}
		IndexVal iv;
		iv = index(name);
		if (!iv.found) {
			return;
		}
		remove(iv.index);
	}

	//////////////////////////////////////////////////////////////////////////
	//	getArray
	////////////////////////////////////////////////////////////////////////////
	public GlobalVar[] getArray() {
		return (varArray);
	}

	//////////////////////////////////////////////////////////////////////////
	//	getCount
	////////////////////////////////////////////////////////////////////////////
	public int getCount() {
		return cnt;
	}

	//////////////////////////////////////////////////////////////////////////
	//	getNth
	////////////////////////////////////////////////////////////////////////////
	public GlobalVar getNth(int element) {

		// Positions outside 0..cnt-1 return null rather than throwing.
		if ((null == varArray) || (element < 0) || (element >= cnt)) {
			return (null);
		} else {
			return (varArray[element]);

		}
	}

	//////////////////////////////////////////////////////////////////////////
	//	findName
	////////////////////////////////////////////////////////////////////////////
	public GlobalVar findName(String nameToMatch) {
		IndexVal iv = index(nameToMatch);
		if (!iv.found) {
			return (null);
		}
		return (varArray[iv.index]);
	}

	//////////////////////////////////////////////////////////////////////////
	//	rollback
	//
	//	remove array records locked by user who hasn't committed yet
	//
	//////////////////////////////////////////////////////////////////////////

	public void rollback(String user) {
		if ( (null == varArray) || (null == user)) {
			return;
		}

		// Lockers are compared by identity, so only entries whose locker is the interned user name
		// match. Committed ones keep their value but lose the lock and any pending delete, while
		// new ones are removed.
		String locker = user.intern();

		// Runs backward so removing slot i only shifts entries that were already visited.
		for (int i = cnt-1; i >= 0; i--) {
			if (varArray[i].locker == locker) {
				if (varArray[i].notNew()) {
					// { just release the lock on it

					varArray[i].deleted = false;
					varArray[i].locker = null;

				} else {
					this.remove(i); // remember that cnt is getting
									// modified by this routine

				} // else of entry that was new and locked

			} // on remove or unlock of object

		} // for loop through entire container
	}
	//////////////////////////////////////////////////////////////////////////
	//	removeNew
	////////////////////////////////////////////////////////////////////////////
	public GlobalVarArray removeNew() {

		// The result has capacity cnt and shares the committed entries without cloning them.
		GlobalVarArray buildArray = new GlobalVarArray(cnt);

		for (int loop = 0; loop < cnt; loop++) {
			if (varArray[loop].notNew()) {
				buildArray.varArray[buildArray.cnt++] = varArray[loop];
			}
		}

		return (buildArray);
	}

	//////////////////////////////////////////////////////////////////////////
	//	commit
	////////////////////////////////////////////////////////////////////////////
	public void commit(String who, long now) {
		new CommitData(who);
		if (varArray == null || who == null) {
			return;
		}
		String locker = who.intern();
		// Removes the user's pending deletes and stamps the rest of their locked entries with now,
		// which also releases the locks.
		for (int loop = 0; loop < cnt; loop++) {
			if (varArray[loop].locker == locker) {
				if (varArray[loop].deleted) {
					this.remove(loop);
					// Steps back so the entry that remove shifted into this slot is checked as
					// well.
					loop--;
				} else {
					varArray[loop].prepareForCommit(now);
				}
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////
	//	commit
	////////////////////////////////////////////////////////////////////////////
	public void commit(CommitData commitData, Long modTime) {
		// Applies a change set. It removes the named deletions, then puts unlocked clones of the
		// modified entries, with modTime overriding their time when given. Finally it rolls back
		// the user's session, so their remaining locks are released and their still-new locked
		// entries are dropped.
		if (null == commitData) {
			return;
		}
		if (varArray != null && commitData.remVars != null) {
			for (int i=commitData.remVars.length - 1; i >= 0; i--) {
				this.remove(commitData.remVars[i]);
			}
		}
		// With no modifications the commit only removes the deletions and releases the user's
		// session.
		if (commitData.modVars == null || commitData.modVars.length == 0) {
			rollback(commitData.getUser());
			return;
		}
		
		try {
			if (varArray == null) {
				varArray = new GlobalVar[commitData.modVars.length];
			}

			for(int i=0;i<commitData.modVars.length;i++) {
				GlobalVar gv = commitData.modVars[i];
				if (null == gv) {
					continue;
				}
				// Works on a clone, so the entries held by commitData are neither stored nor
				// changed.
				gv = (GlobalVar)gv.clone();
				if (modTime != null) {
					gv.modTime = modTime.longValue();
				}
				gv.unlock();
				put(gv,true);
			}
		} catch (CloneNotSupportedException e) {
			
		}
		rollback(commitData.getUser());
	}
	
	//////////////////////////////////////////////////////////////////////////
	//	getCommitData
	////////////////////////////////////////////////////////////////////////////
	public CommitData getCommitData(String who) {
		// Builds the change set that commit(CommitData, Long) applies. Names of entries the user
		// marked deleted go to remVars, and unlocked clones of the user's other locked entries go
		// to modVars; an empty list is not passed on.
		CommitData commitData = new CommitData(who);
		if (varArray == null || who == null) {
			return commitData;
		}
		ArrayList obj = new ArrayList();
		ArrayList del = new ArrayList();
		String locker = who.intern();

		for (int loop = 0; loop < cnt; loop++) {
			if (varArray[loop].locker == locker) {
				if (varArray[loop].deleted) {
					del.add(varArray[loop].getName());
				} else {
					try {
						GlobalVar gv = (GlobalVar) varArray[loop].clone();
						gv.unlock();
						obj.add(gv);
					} catch (java.lang.CloneNotSupportedException e) {
					}
				}
			}
		}
		if (del.isEmpty() == false) {
			String names[] = new String[del.size()];
			del.toArray(names);
			commitData.setRemVars(names);
		}
		if (obj.isEmpty() == false) {
			GlobalVar mods[] = new GlobalVar[obj.size()];
			obj.toArray(mods);
			commitData.setModVars(mods);
		}
		return commitData;

	}

	//////////////////////////////////////////////////////////////////////////
	//	getUserView
	//
	// collect locked records also
	// remove deleted records
	////////////////////////////////////////////////////////////////////////////

	public GlobalVarArray getUserView(String who) {
		// Without a user, only committed entries are returned, and those are shared rather than
		// cloned.
		if (null == who) {
			return removeNew();
		}
		String locker  = who.intern();


		GlobalVarArray inArray = new GlobalVarArray(cnt);

		GlobalVar obj;

		try {

			for (int loop = 0; loop < cnt; loop++) {
			    obj = varArray[loop];
				// A committed entry is shown unless it is a pending delete locked by this user; a
				// new entry is shown only when this user holds its lock. Lockers are compared by
				// identity after interning.
				if ((( obj.notNew()) && 
				     (!obj.isDeleted() || 
				      (obj.getLocker() != locker)))
				    || (!obj.notNew() &&
				        (obj.getLocker() == locker))
				 ){
					GlobalVar objCopy = (GlobalVar) obj.clone();
					inArray.varArray[inArray.cnt++] = objCopy;
				}
			}
		} catch (java.lang.CloneNotSupportedException e) {
		}

		return (inArray);

	}

	//////////////////////////////////////////////////////////////////////////
	//		clone
	////////////////////////////////////////////////////////////////////////////
	@Override
	public synchronized Object clone() {

		// Deep copy: each non-null slot of the whole backing array is cloned, then setArray
		// re-sorts and trims to the real count; its duplicate-name exception is ignored here.
		GlobalVar rarray[] = null;

		GlobalVarArray larray = new GlobalVarArray(getCount());

		if (varArray != null) {
			int size = varArray.length;
			rarray = new GlobalVar[size];
			for (int i = 0; i < size; i++) {
				if (null == varArray[i]) {
					rarray[i] = null;
				} else {
					try {
						rarray[i] = (GlobalVar) varArray[i].clone();
					} catch (java.lang.CloneNotSupportedException e) {
					}
				}
			}
		}
		try {
			larray.setArray(rarray);
		} catch (com.tibco.infra.repository.NotAllowedException e) {
		}

		return (larray);

	}
	//////////////////////////////////////////////////////////////////////////
	//		merge
	////////////////////////////////////////////////////////////////////////////
	public synchronized void merge(GlobalVarArray inArray) {
		// Puts every non-null slot of inArray's backing array with clock update, so matching names
		// are overwritten (value, locker and time) and new names are inserted in order.
		if (inArray != null) {
			GlobalVar []array = inArray.getArray();
			if (array != null) {
				for(int i = 0; i < array.length; i++) {
					if (array[i] != null) {
						put(array[i], true);
					}
				}
			}
		}
	}
	///////////////////////////////////////////////////////////////
	//
	//			protected
	//
	///////////////////////////////////////////////////////////////

	//////////////////////////////////////////////////////////////////////////
	//	index
	//
	// 		return the exact match, or the position just before lookfor
	////////////////////////////////////////////////////////////////////////////
	protected IndexVal index(String name) {
		// Binary search over the first cnt entries. It returns (i, true) on a match, or (i, false)
		// where i is the last slot whose name sorts before the one sought, and -1 when that name
		// sorts before every entry. For names [a, c, e], "d" gives (1, false) and "f" gives (2,
		// false); matches use ==, so names must be interned.
		if (null == varArray || null == name || 0 == cnt) {
			return (new IndexVal(-1, false));
		}

		int top = cnt - 1;
		int bottom = 0;
		String lookinName = name.intern();
		String rname = varArray[bottom].getName();

		if (lookinName == rname) {
			return (new IndexVal(bottom, true));
		}
		if (null == rname) {
			return (new IndexVal(-1, false));
		}
		if (null == lookinName) {
			return (new IndexVal(top, false));
		}

		if (lookinName.compareTo(rname) < 0) {
			return (new IndexVal(-1, false));

		}

		rname = varArray[top].getName();

		if (lookinName == rname) {
			return (new IndexVal(top, true));
		}
		if (lookinName.compareTo(rname) > 0) {
			return (new IndexVal(top, false));
		}

		// Here bottom's name sorts before the name sought and top's after it; the loop stops once
		// they are adjacent, leaving bottom as the slot just before.
		while ((1 + bottom) < top) {
			int midpoint = (top + bottom) / 2;
			rname = varArray[midpoint].getName();

			if (rname == lookinName) {
				return (new IndexVal(midpoint, true));
			}

			int m = lookinName.compareTo(rname);
			if (m > 0) {
				bottom = midpoint;
			} else {
				top = midpoint;
			}
		}
		return (new IndexVal(bottom, false));
	}

	//////////////////////////////////////////////////////////////////////////
	//	remove
	//////////////////////////////////////////////////////////////////////////
	protected void remove(int indx) {
		// Shifts later entries down one and nulls the freed last slot, so slots from cnt on stay
		// null; out-of-range positions are ignored.
		if (indx < 0 || indx >= cnt) {
			return;
		}
		for (int i = indx; i < cnt - 1; i++) {
			varArray[i] = varArray[i + 1];
		}
		varArray[cnt - 1] = null;
		cnt--;

	}

	/**
	 * Shared instance used only as the name Comparator for Arrays.sort in setArray.
	 */
	static GlobalVar sortVar = new GlobalVar(null, null, null);

	/**
	 * Slots 0..cnt-1 hold entries sorted by name. The array may be null when empty and may be
	 * longer than cnt.
	 */
	GlobalVar[] varArray;
	int cnt;

}
