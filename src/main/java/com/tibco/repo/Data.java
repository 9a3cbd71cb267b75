package com.tibco.repo;

import com.tibco.infra.repository.AssocKey;
import com.tibco.infra.repository.OperationFailedException;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;

/** Hash table used in Document.
 *  Stores values for attribute names, where a value can be a
 *  String, an Integer, another Data or an array of bytes.
 */
public final class Data implements Cloneable {

	/** The array size is increased by this amount
	 *  each time it becomes full
	 */
	static final int ARRAY_INC = 8;
	
	/**
	 * Slots 0..cnt-1 hold entries in insertion order; slots at cnt and beyond are spare capacity
	 * and may be null.
	 */
	Pair[] entries;
	int cnt;

	/** Create a Data with no entries.
	 */ 
	public Data() {
		// An empty Data starts with room for ARRAY_INC (8) entries before the first growth.
		entries = new Pair[ARRAY_INC];
		cnt = 0;
	}
	
	/** Used by clone().
     * @param capacity
     */
    protected Data(int capacity) {
		// The capacity is taken as given; addEntry grows the array once it is full.
		entries = new Pair[capacity];
		cnt = 0;
	}
	
	/** Add a String element to the table.
	 *  @param name String name for the value
	 *  @param value the String value
	 */  
	public void add(String name, String value) {
		addEntry(new StrPair(name, value));
	}
	
	/** Add a byte array element.
	 *  @param name String name for the value
	 *  @param value the byte array value
	 */
	public void add(String name, byte[] value) {
		addEntry(new BytePair(name, value));
	}
	
	/** Add a Data element to the table.
	 *  @param name String name for the value
	 *  @param value the Data value
	 */  
	public void add(String name, Data value) {
		addEntry(new DataPair(name, value));
	}
	
	/** Add an Integer element to the table.
	 *  @param name String name for the value
	 *  @param value the int value
	 */  
	public void add(String name, int value) {
		addEntry(new IntPair(name, value));
	}

	/** Add an Integer element to the table.
	 *  @param name String name for the value
	 *  @param value the value as integer, or null
	 */
	public void add(String name, Integer value) {
		addEntry(new IntPair(name, value));			
	}
	
	/** Add an entry to the table.
	 *  @param pair A Pair (name, value)
	 */
	public void addEntry(Pair pair) {
		// Growth is linear, not doubling: a full array of 8 becomes 16, then 24, so filling n
		// entries copies O(n²/16) elements in all.
		if (cnt >= entries.length) {
			Pair[] oldEntries = entries;
			entries = new Pair[cnt + ARRAY_INC];
			for (int i = 0; i < cnt; i++) {
				entries[i] = oldEntries[i];
			}
		}
		// Duplicate names are allowed here; add never replaces, so a second add with the same name
		// makes a second entry that index-based lookup can reach.
		entries[cnt] = pair;
		cnt++;
	}
	
	/** Replace any value matching the key with a String value,
	 *  adding any data elements on the way if they don't exist.
	 * @param key AssocKey indicating the value - note a part of
	 *  the key may be ignored if the structure doesn't support it
	 *  at the corresponding level.
	 * @param value the replacement value
	 */
	public void replace(AssocKey key, String value) {
		// Only the last key name goes into the pair; the earlier parts of the key decide which
		// nested Data receives it.
		storeAt(key, new StrPair(key.lastName(), value));
	}
	
	/** Replace any value matching the key with a byte array value,
	 *  adding any data elements on the way if they don't exist.
	 * @param key AssocKey indicating the value - note a part of
	 *  the key may be ignored if the structure doesn't support it
	 *  at the corresponding level.
	 * @param value the replacement value
	 */	
	public void replace(AssocKey key, byte[] value) {
		storeAt(key, new BytePair(key.lastName(), value));
	}
	
	/** Replace any value matching the key with a Data value,
	 *  adding any data elements on the way if they don't exist.
	 * @param key AssocKey indicating the value - note a part of
	 *  the key may be ignored if the structure doesn't support it
	 *  at the corresponding level.
	 * @param value the replacement value
	 */	
	public void replace(AssocKey key, Data value) {
		storeAt(key, new DataPair(key.lastName(), value));
	}
	
	/** Replace any value matching the key with an Integer value,
	 *  adding any data elements on the way if they don't exist.
	 * @param key AssocKey indicating the value - note a part of
	 *  the key may be ignored if the structure doesn't support it
	 *  at the corresponding level.
	 * @param value the replacement value
	 */	
	public void replace(AssocKey key, int value) {
		storeAt(key, new IntPair(key.lastName(), value));
	}
	
    /** Replace any value matching the key with an Integer value,
     *  adding any data elements on the way if they don't exist.
     * @param key AssocKey indicating the value - note a part of
     *  the key may be ignored if the structure doesn't support it
     *  at the corresponding level.
     * @param value the replacement value
     */   
    protected void replace(AssocKey key, Integer value) {
        storeAt(key, new IntPair(key.lastName(), value));
    }

    /** Get the value of the element at this key in the table.
	 * @param key AssocKey indicating the value - note a part of
	 *  the key may be ignored if the structure doesn't support it
	 *  at the corresponding level.
	 * @return the value, or null if the key is not present
	 */
	public Object get(AssocKey key) {
		Pair pair = getEntry(key, 0, key.length());
		// A null result can mean either that the key is absent or that the pair holds a null
		// value; getEntry tells the two apart.
		return null == pair ? null : pair.getValue();
	}
	
	/** Get the Pair at specified key in the table.
	 * @param key AssocKey indicating the value - note a part of
	 *  the key may be ignored if the structure doesn't support it
	 *  at the corresponding level.
	 * @return the pair, or null if the key is not present
	 */
	public Pair getEntry(AssocKey key) {
		return getEntry(key, 0, key.length());
	}

	/** Get the Pair at an index nth in the array.
	 * @param nth a value >= 0 and < getCount()
	 * @return the pair
	 */
	public Pair getNth(int nth) {
		// nth is not checked against cnt, so an index from cnt up to the array length returns null
		// instead of throwing.
		return entries[nth];
	}
	
	/** Removes all entries from the table
	 */
	public void clear() {
		if (null != entries) {
			// Nulling the used slots lets the old pairs be collected; the array keeps its current
			// capacity.
			for (int i = cnt-1; 0 <= i; i--) {
				entries [ i ] = null;
			}
		}
		cnt = 0;
	}
	
	/** Get the number of elements in this table.
	 * @return the element count
	 */
	public int getCount() {
		return cnt;
	}

	/** Get list of entries in a Data.
	 * @return a single-line String
	 */
	public String toString() {
		StringBuffer b = new StringBuffer();
		appendTo(b);

		return new String(b);
	}

	/** Print out the contents of this Data, for debugging.
	 */
	public void list() {
		list(new PrintWriter(System.out, true));
	}

	/** Print out the contents of this Data, indenting
	 *  each line, for debugging.
	 * @param indent leading String - a standard indentation
	 *  thereof will also be output for sub-data indenting
	 */
	public void list(String indent) {
		list(new PrintWriter(System.out, true), indent);
	}

	/** Print out the contents of this Data, for debugging.
	 */
	public void list(PrintStream stream) {
		list(new PrintWriter(stream, true));
	}

	/** Print out the contents of this Data, indenting
	 *  each line, for debugging.
	 * @param indent leading String - a standard indentation
	 *  thereof will also be output for sub-data indenting
	 */
	public void list(PrintStream stream, String indent) {
		list(new PrintWriter(stream, true), indent);
	}
	
	/** Print out the contents of this Data, for debugging.
	 */
	public void list(PrintWriter s) {
		list(s, "");
	}

	/** Print out the contents of this Data, indenting
	 *  each line, for debugging.
	 * @param indent leading String - a standard indentation
	 *  thereof will also be output for sub-data indenting
	 */
	public void list(PrintWriter s, String indent) {
		list (s, indent, true);
	}
	
	/** Print out the contents of this Data, indenting
	 *  each line, for debugging.
	 * @param indent leading String - a standard indentation
	 *  thereof will also be output for sub-data indenting
	 */
	public void list(PrintWriter s, String indent, boolean doFirstIndent) {
		// Each nesting level adds four spaces to the indent.
		final String childIndentStr = indent + "    ";

		// A nested Data is printed after "name=" on the same line, so its opening brace must not
		// be indented again.
		if (doFirstIndent) {
		    s.print(indent);
        }
		s.println("{");
		for (int i = 0; i < cnt; i++) {
			Pair pair = entries[i];
			if (pair instanceof DataPair) {
				s.print(childIndentStr + pair.name + "=");
                if (((DataPair)pair).value == null) {
                    s.println("null");
                } else {
				    ((DataPair)pair).value.list(s, childIndentStr, false);
                }
			} else if (pair instanceof BytePair) {
				s.println(childIndentStr + pair.name + "=byte["
						+ (((BytePair)pair).value == null
						? "null" : Integer.toString(((BytePair)pair).value.length))
						+ "]");
			} else {
				s.println(childIndentStr + pair.name + "=" + pair.getValue());
			}
		}
		s.println(indent + "}");
	}

	/** Make a copy of this Data, cloning each entry
	 * @see java.lang.Object#clone()
	 */
	public Object clone()
	throws CloneNotSupportedException {
		// An empty source gives a Data with the default capacity, because new Data(0) would have
		// an array of length zero.
		if (0 == cnt) {
			return new Data();
		}

		// The clone is sized exactly to cnt, so its first add grows it to cnt + 8.
		Data clone = new Data(cnt);
		for (int i = 0; i < cnt; i++) {
			// Each pair is cloned too, so the copy shares no pair objects with this Data.
			clone.entries[i] = (Pair) entries[i].clone();
		}
		clone.cnt = cnt;

		return clone;
	}
	
	/**
	 * Sum of the sizes of the entries in this Data.
	 */
	public int size() {
		int totalsize = 0;
		
		// An empty Data has size 0 without looking at the array.
		if (0 == cnt) {
			return 0;
		}
		
		for (int i=0; i<cnt; i++) {
			totalsize += entries[i].size();
		}
		
		return totalsize;			
	}

	/** For each IntPair value in the Data with value
	 *  oldRef, update with the new value.
	 */
	public void updateReference(int oldRef, int newRef) {
		if (entries == null) {
			return;
		}
		Integer oldRefInteger = new Integer(oldRef);
		for (int i = 0; i < cnt; i++) {
			// getValue returns the pair's value, not the pair itself, so IntPair entries are
			// checked through the pair.
			Object ob = entries[i].getValue();
			if (null == ob) continue;
			if (ob instanceof Data) {
				((Data)ob).updateReference(oldRef, newRef);
			} else if (entries[i] instanceof IntPair) {
				if ((null != ((IntPair)entries[i]).value)
					 && ((IntPair)entries[i]).value.equals(oldRefInteger)) {
					((IntPair)entries[i]).value = new Integer(newRef);
				}
			}
		}
	}

	/** For each IntPair value in the Data matching a key
	 *  in updateTable, update with the corresponding new value.
	 */
	public void updateReference(Hashtable updateTable) {
		if (entries == null || updateTable == null
			 || updateTable.isEmpty()) {
			return;
		}
		
		for (int i = 0; i < cnt; i++) {
			Object ob = entries[i].getValue();
			if (null == ob) continue;
			if (ob instanceof Data) {
				((Data)ob).updateReference(updateTable);
			} else if (entries[i] instanceof IntPair) {
				// The table maps old Integer references to new Integer references, and the lookup
				// is keyed by the value in the table's own key type.
				Integer refInt = (Integer)updateTable.get(((IntPair)entries[i]).value);
				if (refInt != null) {
					((IntPair)entries[i]).value = new Integer(refInt.intValue());
				}
			}
		}
	}

	/** Replace the Pair at the nth entry with 'pair'
	 * @return the old value
	 */
	public Pair replaceNth(int nth, Pair pair) {
		// A null slot inside 0..cnt-1 would break the loops that read pair.name without a null
		// check.
		if (pair == null) {
			throw new NullPointerException("can not replace content of Data with given null pair");
		}
		// nth is not checked against cnt; an index of cnt or more writes outside the used range
		// without changing cnt.
		Pair oldPair = entries[nth];
		entries [ nth ] = pair;
		return oldPair;
	}
	
	/**
	 * String values that start with this prefix make getReferenced throw.
	 */
	final static String DELETED_NODE_REF = ExtendedClient.REMOTE_REF_SLASH_PREFIX+"__DELETED_NODE__";
	
	/** Set the value specified by 'key' to 'newPair'
	 *  inserting a new pair if it does not exist.
	 *  This will insert Data down intermediate structs
	 *  in the key if they don't exist as Data.
	 */
	private void storeAt(AssocKey key, Pair newPair) {
		if (null == key) {
			throw new NullPointerException("Key can not be null");
		}
		int keyLength = key.length();
		// An empty key is reported as a NullPointerException, the same as a null key.
		if (0 == keyLength) {
			throw new NullPointerException("Key can not be empty");
		}
	
		Data leafData;
		// A one-part key is stored directly in this Data; longer keys first create or walk the
		// intermediate Data entries.
		if (1 == keyLength) {
			leafData = this;
		} else {
			leafData = ensureDataAt(key, 0, keyLength);
		}

		// The match is made by name and occurrence index, and any type of pair can match, so the
		// new pair may replace a value of a different type.
		int replInd = leafData.indexOfName(key.lastName()
							 , key.indexAt(keyLength-1)
							 , false);
		if (0 <= replInd) {
			leafData.entries[replInd] = newPair;
		} else {
			leafData.addEntry(newPair);
		}
	}
	
	/** Get value specified by key from position start to end.
	 * @param key times and names of objects and sub-objects
	 * @param start starting element in key
	 * @param end ending element in key: start -> end-1
	 * @return the value or null if not found
	 */
	private Object getValueAt(AssocKey key, int start, int end) {
		Pair pair = getEntry(key, start, end);
		return null == pair ? null : pair.getValue();
	}

    /** Returns true if any IntPair value in the Data
     *  has the specified reference value.
     */
    protected boolean hasReference(int ref) {
        if (null == entries) {
            return false;
        }
        
        Integer refAsInt = new Integer(ref);
        // This loop runs over the whole array and skips nulls, so only slots 0..cnt-1 can match
        // because the others are null.
        for (int i = 0; i < entries.length; i++) {
        	Pair pair = entries[i];
        	if (pair == null) continue;
            if (pair instanceof DataPair) {
            	// A DataPair holding a null Data is skipped here, as in list
            	// and appendTo.
            	if (((DataPair)pair).value != null && ((DataPair)pair).value.hasReference(ref)) {
            		return true;
            	}
            } else if (pair instanceof IntPair) {
                if (null != ((IntPair)pair).value
                    && ((IntPair)pair).value.equals(refAsInt)) {
                    return true;
                }
            } 
        }

        return false;
    }

    /** If any IntPair values match a key in the array 
     *  return 'true', otherwise return 'false'.
     */
    protected boolean hasReference(int[] refs) {
        if (null == entries) {
            return false;
        }
        
        for (int i = 0; i < entries.length; i++) {
        	Pair pair = entries[i];
        	if (pair == null) continue;
            if (pair instanceof DataPair) {
            	if (((DataPair)pair).value != null && ((DataPair)pair).value.hasReference(refs)) {
            		return true;
            	}
            } else if (pair instanceof IntPair) {
                if (((IntPair)pair).valueEquals(refs)) {
                    return true;
                }
            } 
        }

        return false;
    }

    /** Returns a list of the references in this Data.
     *  Currently only IntPairs are returned as a proxy.
     */
    protected ArrayList getReferenced() throws OperationFailedException {
        final ArrayList refList = new ArrayList();
            if (null == entries) {
                return refList;
            }

            for (int i = 0; i < entries.length; i++) {
            	Pair pair = entries[i];
            	if (pair == null) continue;
                if (pair instanceof DataPair) {
                    if (((DataPair)pair).value != null) {
                        refList.addAll(((DataPair)pair).value.getReferenced());
                    }
                } else if (pair instanceof IntPair) {
                    // getValue gives the Integer itself, which may be null, so the list can hold
                    // null entries.
                    refList.add(((IntPair)pair).getValue());
                } else if (pair instanceof StrPair) {
                    String strPairStr = (String)pair.getValue();
                    // A StrPair holding a null String throws NullPointerException at startsWith.
                    if (strPairStr.startsWith(DELETED_NODE_REF)) {
                        String errmsg = "Encountered bogus ref " + strPairStr;
                        throw new OperationFailedException( errmsg );
                   }
                }   
            }

        return refList;
    }

	/** Get a Pair matching the AssocKey
	 *  from the given start position to end.
	 *  Entry names AND indices are used in matching names.
	 * @param key the key which contains keyName and keyIndex arrays
	 *  containing names and indices for each entry.
	 * @param start the start position in key
	 * @param end the end position in key (0..end-1)
	 * @return the Pair at this position, or null if not found
	 */
	protected Pair getEntry(AssocKey key, int start, int end) {
		if (null == key) {
			throw new NullPointerException("Key can not be null");
		}
		
		String element = key.nameAt(start);
		int idx = key.indexAt(start);
		// start now points to the next key part; when it reaches end, the current part is the last
		// one and is looked up directly.
		++ start;
		if (end <= start) {
			int entryInd = indexOfName(element, idx, false);
			if (0 <= entryInd) {
				return entries[entryInd];
			} else {
				return null;
			}
		} else {
			// For an intermediate part with a negative index, the first matching Data entry is
			// taken and other types with the same name are skipped.
			int entryInd = indexOfName(element, idx, true);
			if (0 <= entryInd) {
				Pair entry = entries[entryInd];
				if (entry instanceof DataPair) {
					return ((DataPair)entry).value.getEntry(key, start, end);
				} else if (null == element) {
					return null;
				} else {
					// The message names the key prefix up to and including the part that does not
					// resolve to a Data.
					throw new ClassCastException(key.subKey(0, start)+" is not a Data");
				}
			}
			return null;
		}
	}
	
	/** Ensure that Data exists at 'key' and return it.
	 * @param key times and names of objects and sub-objects
	 * @param start starting element in key
	 * @param end ending element in key: start -> end-1
	 * @return a Data at key
	 */
	private Data ensureDataAt(AssocKey key, int start, int end) {
		String element = key.nameAt(start);
		int idx = key.indexAt(start);
		++ start;

		// Only the last key part names the leaf value, so the Data that holds it is returned
		// without creating anything for that part.
		if (end <= start) {
			return this;
		} else {
			// Here sub is false, so the first entry with the name is used even if it is not a
			// Data, and that case throws.
			int entryInd = indexOfName(element, idx, false);
			if (0 <= entryInd) {
				Pair entry = entries[entryInd];
				if (entry instanceof DataPair) {
					return ((DataPair)entry).value.ensureDataAt(key, start, end);
				} else {
					throw new ClassCastException(key.subKey(0, start)+" is not a Data");
				}
			}

			// This is the same growth rule as addEntry, written inline.
			if (cnt >= entries.length) {
				Pair[] oldEntries = entries;
				entries = new Pair[cnt + ARRAY_INC];
				for (int i = 0; i < cnt; i++) {
					entries[i] = oldEntries[i];
				}
			}
			Data data = new Data();
			// A missing intermediate part is created as an empty Data under that name, even if the
			// key asked for a later occurrence.
			entries[cnt] = new DataPair(element, data);
			cnt++;

			// Recursing into the new Data creates every remaining intermediate level.
			return data.ensureDataAt(key, start, end);
		}
	}

	/** Finds the 'idx'th element matching 'element' name
	 *  in the Data element.
	 * @param element attribute name, or null to match any entry
	 * @param idx which match to return; a negative value returns the first
	 * @param sub only match Data entries (ignored when idx >= 0)
	 * @return the position or -1 if not found
	 */
	private int indexOfName(String element, int idx, boolean sub) {
		// Data-only matching applies only when no occurrence index is given.
		if (0 <= idx) {
			sub = false;
		}
		for (int i = 0; i < cnt; i += 1) {
			Pair pair = entries[i];
			// Names are compared by reference, not by equals, so only the same String instance
			// matches; equal but separately built names do not.
			if (pair.name == element || null == element) {
				if (sub) {
					if (!(pair instanceof DataPair)) {
						continue;
					}
				}
				// idx counts down on every match; with idx 2 the third match is returned, and with
				// a negative idx the first.
				if (0 >= idx--) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/** Construct a String of the Data structure.
	 * @param b the buffer used to construct the String
	 */
	private void appendTo(StringBuffer b) {
		b.append('{');
		b.append(' ');
		for (int i = 0; i < cnt; i++) {
			Pair pair = entries[i];
			b.append(pair.name);
			b.append('=');
			if (pair instanceof DataPair) {
                if (((DataPair)pair).value == null) {
                    b.append("null");
                } else {
				    ((DataPair)pair).value.appendTo(b);
                }
			} else if (pair instanceof BytePair) {
				b.append("byte[");
				if (((BytePair)pair).value == null) {
				    b.append("null");
				} else {
				    b.append(Integer.toString(((BytePair)pair).value.length));
				}
				b.append(']');
			} else {
				// Any other pair is printed through getValue, so a null value is printed as
				// "null".
				b.append(pair.getValue());
			}
			b.append(' ');
		}
		b.append('}');
	}

}
