/*
 * Keeps an ordered, growable array of name/value pairs whose values may themselves be nested
 * DefaultAssocList objects, so a multi-part AssocKey addresses a path through the nesting. Each
 * keyed operation resolves the key one component at a time: a name picks same-named pairs at one
 * level, an optional per-component index chooses among them, and the walk descends into nested
 * lists until the last component. Writes go through store or setAtPosition, which create missing
 * parent lists, while reads, counts, sizes and removals use parallel recursive walkers. A separate
 * list of keys records entries marked as null data, and output is produced by dumping, by string
 * building or by a Marshaller from the registry.
 */
package com.tibco.sdk.metadata;

import com.tibco.infra.repository.AssocKey;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTrackingInfo;
import com.tibco.sdk.MTree;
import com.tibco.sdk.marshalling.Marshaller;
import com.tibco.sdk.tools.MNameValuePair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The default implementation of the MAssocList interface: a dynamic list of
 * name/value pairs of heterogeneous data types.
 */
public class DefaultAssocList implements MAssocList {

    /**
     * Initial length of the pair array and of nullKeys; when the array fills it grows by a fixed 8
     * slots, not by this constant.
     */
    static final int defaultCapacity = 8;
    /** The MClassRegistry used by this list. */
    MClassRegistry registry;
    /** An array of MNameValuePairs that represents the name/value pairs. */
    private MNameValuePair pairs[];
    /**
     * Number of used slots; pairs[0] to pairs[count - 1] hold the pairs in insertion order, and
     * removal code nulls the slots it vacates.
     */
    private int count;
	/**
	 * Keys marked as null data, matched by String equality through Vector.contains, unlike the
	 * identity matching used for pair names.
	 */
	private Vector nullKeys = new Vector(defaultCapacity);
	/**
	 * Created on the first call of getTrackingInfo when no value has been set.
	 */
	MTrackingInfo trackingInfo = null;

    /**
     * Creates a new, empty DefaultAssocList
     * @param classRegistry the MClassRegistry from the application's perspective
     */
    public DefaultAssocList(MClassRegistry classRegistry) {
        registry = classRegistry;
        pairs = new MNameValuePair[defaultCapacity];
        count = 0;
    }

    /**
     * Constructs an empty DefaultAssocList with a given initial capacity.
     * This constructor should only be used by clone()
     * @param classRegistry the MClassRegistry from the application's perspective
     * @param initialCapacity the number of MNameValuePair references
     * that the DefaultAssocList should be able to hold.
     */
    private DefaultAssocList(MClassRegistry classRegistry, int initialCapacity) {
        registry = classRegistry;
        // Sizing the array to initialCapacity lets clone fill an array of exactly count slots; the
        // next addPair then grows it by 8.
        pairs = new MNameValuePair[initialCapacity];
        count = 0;
    }

    /**
     * Shared by add and put. With checkExistence false a pair is always appended, so several pairs
     * with one name can build up; with it true the selected existing pair has its value replaced.
     * For key a/b, getOrCreateList finds or creates list a, and the existence check and append
     * then run inside that list.
     */
    private void store(AssocKey key, Object value, boolean checkExistence)
        throws MException {
        if(null == key)
            throw new MException("AESDKJ-0413", "MAssocKey");
        // The null check comes first, so a null value reports the missing-value error rather than
        // the unsupported-type error.
        if(!isSupportedValue(value))
            if(value == null)
                throw new MException("AESDKJ-0413", "value");
            else
                throw new MException("AESDKJ-0432", value.getClass().getName(), "byte[]/Boolean/Number/String/Character/Date/MInterval/MInstance/MUnion/MSequence/MAssocList");
        int keyLength = key.length();
        if(0 == keyLength)
            throw new MException("AESDKJ-0413", "MAssocKey");
        DefaultAssocList parent;
        if(1 == keyLength)
            parent = this;
        else
            parent = getOrCreateList(key, 0, keyLength);
        String name = key.lastName();
        if(checkExistence) {
            // A key component without an index gives a negative index, which indexOf treats as the
            // first same-named pair, so put on an unindexed key replaces the first match.
            int found = parent.indexOf(name, key.indexAt(keyLength - 1), false);
            if(0 <= found) {
                parent.pairs[found].setValue(value);
                return;
            }
        }
        parent.addPair(name, value);
    }

    /**
     * The array grows from length 8 to 16, then 24, copying the used slots each time; because
     * count is checked against the array length first, the append never overwrites a used slot.
     */
    private void addPair(String name, Object value) {
        if(count >= pairs.length) {
            MNameValuePair oldPairs[] = pairs;
            pairs = new MNameValuePair[count + 8];
            for(int i = 0; i < count; i++)
                pairs[i] = oldPairs[i];

        }
        pairs[count] = new MNameValuePair(name, value);
        count++;
    }

    /**
     * Appends even when a pair with this key already exists; put replaces instead.
     */
    public void add(AssocKey key, Object value)
        throws MException {
        store(key, value, false);
    }

    public void append(String key, Object value)
        throws MException
    {
        // Converting the String to an AssocKey may throw something other than MException; that is
        // wrapped as AESDKJ-0433, while an MException passes through unchanged.
        try {
            add(new AssocKey(key), value);
			return;
        }
        catch(MException exception) {
            throw exception;
        }
        catch(Exception exception) {
            throw new MException("AESDKJ-0433", exception.getMessage());
        }
    }

    /**
     * Nulls the used slots so the array holds no old pairs; the array keeps its current length,
     * and nullKeys is left as it is.
     */
    public void clear() {
        if(null != pairs) {
            for(int i = count - 1; 0 <= i; i--)
                pairs[i] = null;

        }
        count = 0;
    }

    /**
     * An empty list gets a fresh default-capacity array; otherwise each pair is cloned into an
     * array of exactly count slots. The registry is shared by reference, and nullKeys and
     * trackingInfo are not carried over.
     */
    public Object clone()
            throws CloneNotSupportedException {
        if(0 == count) {
            DefaultAssocList emptyCopy = new DefaultAssocList(null);
            emptyCopy.registry = registry;
            return emptyCopy;
        }
        DefaultAssocList copy = new DefaultAssocList(null, count);
        copy.registry = registry;
        for(int i = 0; i < count; i++) {
            copy.pairs[i] = (MNameValuePair)pairs[i].clone();
        }
        copy.count = count;
        return copy;
    }

    /**
     * Any exception during lookup, including one from a null key or from a key whose parent
     * component is not a list, is reported as false.
     */
    public boolean containsAssocKey(AssocKey key) {
        try {
            return null != findPair(key, 0, key.length());
        }
        catch(Exception exception) {
            return false;
        }
    }

    public boolean containsKey(String key) {
        return containsAssocKey(new AssocKey(key));
    }

    /**
     * Matches by identity or equals and also searches nested lists recursively, so a value stored
     * at a/b makes containsValue true on the outer list.
     */
    public boolean containsValue(Object value) {
        for(int i = 0; i < count; i++) {
            Object pairValue = pairs[i].getValue();
            if(pairValue == value || null != value && null != pairValue && value.equals(pairValue))
                return true;
            if(pairValue instanceof DefaultAssocList) {
                DefaultAssocList nested = (DefaultAssocList)pairValue;
                if(nested.containsValue(value))
                    return true;
            }
        }

        return false;
    }

    /**
     * The comparison is order-sensitive: two lists with the same pairs in different orders are not
     * equal. Only the pairs are compared, not the registry or the null-data keys.
     */
    public boolean equals(Object obj) {
        if(!(obj instanceof DefaultAssocList))
            return false;
        DefaultAssocList other = (DefaultAssocList)obj;
        if(other.count != count)
            return false;
        for(int i = 0; i < count; i++)
            if(!pairs[i].equals(other.pairs[i]))
                return false;

        return true;
    }

    public Object getByKey(AssocKey key)
        throws MException {
        return lookupValue(key, 0, key.length());
    }

    private Object lookupValue(AssocKey key, int start, int end)
      throws MException {
        MNameValuePair pair = findPair(key, start, end);
        return null == pair ? null : pair.getValue();
    }

    /**
     * For a nested field path, the value at the parent path is looked up first. If it is MData the
     * lookup is handed to it, with the whole key for an MSequence and only the sub-field name
     * otherwise. In any other case the key is resolved as a plain AssocKey.
     */
    public Object get(String key)
        throws MException {
    	FieldPath path = new FieldPath(key);
			if(path.isNested()) {
				String subfield = path.getSubField();
				path.getBaseName();
				String rest = path.getPath();
				Object parentValue = get(rest);
				if(parentValue instanceof MData) {
				    MData data = (MData)get(rest);
					if(data instanceof MSequence)
						return data.get(key);
					else
						return data.get(subfield);
				}
			}
        return getByKey(new AssocKey(key));
    }

    /**
     * Reads the array slot directly without comparing index to count; a slot past count but inside
     * the array is null, which removeAt relies on, and an index outside the array throws.
     */
    public MNameValuePair getAt(int index)
        throws MException {
        return pairs[index];
    }

    public MNameValuePair getAt(String key, int index)
        throws MException {
        return (MNameValuePair)getByKeyIndex(new AssocKey(key), index);
    }

    public MClassDescription getClassDescription() {
        return MPrimitiveClassDescription.m_assocList;
    }

    public MClassRegistry getRegistry() {
        return registry;
    }

    public int getCount() {
        return count;
    }

    public int countMatches(AssocKey key)
        throws MException {
        return countMatchesAt(key, 0, key.length());
    }

    /**
     * With no index on a component, every same-named pair counts (every pair when name is null):
     * at the last component each match adds 1, and at a parent component each matching nested list
     * adds its own recursive count. With an index, at most one pair is followed. For key a/b over
     * {a={b,b}, a={b}}, the result is 2 + 1 = 3.
     */
    private int countMatchesAt(AssocKey key, int pos, int end)
        throws MException {
        if(null == key)
            throw new MException("AESDKJ-0413", "MAssocKey");
        if(0 == count)
            return 0;
        String name = key.nameAt(pos);
        int matches = 0;
        int index = key.indexAt(pos);
        if(end <= ++pos) {
            if(0 > index) {
                for(int i1 = 0; i1 < count; i1++)
                    if(pairs[i1].getName() == name || null == name)
                        matches++;

            } else
            if(0 <= indexOf(name, index, false))
                matches++;
        } else
        if(0 > index) {
            for(int j1 = 0; j1 < count; j1++) {
                MNameValuePair pair = pairs[j1];
                if((pair.getName() == name || null == name) && pair.getValue() instanceof DefaultAssocList)
                    matches += ((DefaultAssocList)pair.getValue()).countMatchesAt(key, pos, end);
            }

        } else {
            int found = indexOf(name, index, false);
            if(0 <= found) {
                MNameValuePair foundPair = pairs[found];
                // An indexed parent that is not a list raises an exception here, while unindexed
                // parents that are not lists are simply skipped.
                if(!(foundPair.getValue() instanceof DefaultAssocList))
                    throw new MException("AESDKJ-0432", key.subKey(0, pos).toString(), "MDefaultAssocList");
                matches += ((DefaultAssocList)foundPair.getValue()).countMatchesAt(key, pos, end);
            }
        }
        return matches;
    }

    public int getCount(String key)
        throws MException {
        return countMatches(new AssocKey(key));
    }

    /**
     * Parents are searched with listsOnly set, so an unindexed parent name skips same-named scalar
     * pairs and takes the first nested list.
     */
    private MNameValuePair findPair(AssocKey key, int pos, int end)
        throws MException {
        if(null == key)
            throw new MException("AESDKJ-0413", "MAssocKey");
        String name = key.nameAt(pos);
        int index = key.indexAt(pos);
        if(end <= ++pos) {
            int found = indexOf(name, index, false);
            if(0 <= found)
                return pairs[found];
            else
                return null;
        }
        int listPos = indexOf(name, index, true);
        if(0 <= listPos) {
            MNameValuePair pair = pairs[listPos];
            if(pair.getValue() instanceof DefaultAssocList)
                return ((DefaultAssocList)pair.getValue()).findPair(key, pos, end);
            else
            if(pair.getValue() instanceof MInstance) {
				String str = key.toString();
			    Object value = ((MInstance)pair.getValue()).get(str);
			    return new MNameValuePair("obj", value);
            }
			else
			if(pair.getValue() instanceof MSequence) {
				String str = key.toString();
			    Object value = ((MSequence)pair.getValue()).get(str);
			    return new MNameValuePair("obj", value);
            }
			else
			if(null != name)
                throw new MException("AESDKJ-0432", key.subKey(0, pos).toString(), "MDefaultAssocList");
        }
        // Reached when no parent list matches, or when the selected parent holds a scalar and the
        // name is null; both cases yield null.
        return null;
    }

    // Returns the position of the index-th pair named name (any name if name is null);
    // without an index (index < 0) and with listsOnly set, only nested lists match.
    private int indexOf(String name, int index, boolean listsOnly) {
        if(0 <= index)
            listsOnly = false;
        for(int j = 0; j < count; j++) {
            // A pair matches when its name is the same String object as name, not an equal one, so
            // lookups rely on the names being shared instances. With an index of 2, the third
            // match is returned: index is decremented after each match and reaches 0 on the third.
            MNameValuePair pair = pairs[j];
            if((pair.getName() == name || null == name) && (!listsOnly || pair.getValue() instanceof DefaultAssocList) && 0 >= index--)
                return j;
        }

        return -1;
    }

    public Object getByKeyIndex(AssocKey key, int index)
        throws MException {
        return findPairDeep(key, index, 0, key.length());
    }

    private MNameValuePair findPairDeep(AssocKey key, int index, int pos, int end)
        throws MException {
        if(null == key)
            throw new MException("AESDKJ-0413", "MAssocKey");
        String name = key.nameAt(pos);
        // The caller's index selects among same-named pairs only at the last component; parent
        // components use the key's own indexes.
        if(end <= ++pos) {
            int found = indexOf(name, index, false);
            if(0 <= found)
                return pairs[found];
            else
                return null;
        }
        // Uses the index stored in the key for this parent component; a parent pair that is not a
        // list raises AESDKJ-0432.
        int listPos = indexOf(name, key.indexAt(pos - 1), true);
        if(0 <= listPos) {
            MNameValuePair pair = pairs[listPos];
            if(pair.getValue() instanceof DefaultAssocList)
                return ((DefaultAssocList)pair.getValue()).findPairDeep(key, index, pos, end);
            else
                throw new MException("AESDKJ-0432", key.subKey(0, pos).toString(), "MDefaultAssocList");
        } else {
            return null;
        }
    }

    // Walks the key's parent components, creating missing nested lists on the way.
    private DefaultAssocList getOrCreateList(AssocKey key, int pos, int end)
        throws MException
    {
        String name = key.nameAt(pos);
        int index = key.indexAt(pos);
        if(end <= ++pos)
            return this;
        // Unlike findPair, this search does not skip non-list pairs, so if the selected same-named
        // pair holds a scalar, an exception is thrown instead of a list being created.
        int found = indexOf(name, index, false);
        if(0 <= found) {
            MNameValuePair pair = pairs[found];
            if(pair.getValue() instanceof DefaultAssocList)
                return ((DefaultAssocList)pair.getValue()).getOrCreateList(key, pos, end);
            else
                throw new MException("AESDKJ-0432", key.subKey(0, pos).toString(), "MDefaultAssocList");
        }
        // Uses the same growth step as addPair; the new list shares this list's registry and is
        // appended last.
        if(count >= pairs.length) {
            MNameValuePair oldPairs[] = pairs;
            pairs = new MNameValuePair[count + 8];
            for(int i1 = 0; i1 < count; i1++)
                pairs[i1] = oldPairs[i1];

        }
        DefaultAssocList created = new DefaultAssocList(registry);
        pairs[count] = new MNameValuePair(name, created);
        count++;
        // Recursion continues into the new, empty list, so each remaining parent component is
        // created in turn.
        return created.getOrCreateList(key, pos, end);
    }

    /**
     * Summing is order-independent, so lists equal under equals always give equal hashes, while
     * reordered lists can share a hash without being equal.
     */
    public int hashCode() {
        int hash = 0;
        for(int j = 0; j < count; j++)
            hash += pairs[j].hashCode();

        return hash;
    }

    /**
     * A negative index leaves the new pair last among the pairs of its list.
     */
    public void putAt(AssocKey key, Object value, int index)
      throws MException {
      setAtPosition(key, value, index);
    }

    private void addPairAt(String name, Object value, int index) 
        throws MException {
		// The pair is always appended first. When an index is given and an existing index-th
		// same-named pair sits before the end, the new pair is rotated into that pair's slot and
		// shifts the others right; otherwise it stays last.
		addPair(name, value);
		if(0 > index)
			return;
		int found = indexOf(name, index, false);
		// If found is count - 1, the match found is the new pair itself, so no move is needed.
		if((0 <= found) && (count - 1) > found) {
		    MNameValuePair added = pairs[count - 1];
		    for(int k = count - 1; found < k; k--)
			    pairs[k] = pairs[k - 1];
		    pairs[found] = added;
			return;
		}
    }

    /**
     * Runs the same validation as store but never replaces: the value is always added as a new
     * pair and then moved to the index-th same-named position by addPairAt.
     */
    private void setAtPosition(AssocKey key, Object value, int index)
      throws MException {
        if(null == key)
            throw new MException("AESDKJ-0413", "MAssocKey");
        if(!isSupportedValue(value))
            if(value == null)
                 throw new MException("AESDKJ-0413", "value");
            else
                 throw new MException("AESDKJ-0432", value.getClass().getName(), "byte[]/Boolean/Number/String/Character/Date/MInterval/MInstance/MUnion/MSequence/MAssocList");
        int keyLength = key.length();
        if(0 == keyLength)
            throw new MException("AESDKJ-0413", "MAssocKey");
        DefaultAssocList parent;
        if(1 == keyLength)
            parent = this;
        else
            parent = getOrCreateList(key, 0, keyLength);
        String name = key.lastName();
		parent.addPairAt(name, value, index);
    }
	
    /**
     * Accepts only the listed value types and rejects null; callers turn a null value into the
     * missing-value error.
     */
    private boolean isSupportedValue(Object value) {
        if(null == value)
            return false;
        if(!(value instanceof byte[]) && !(value instanceof Boolean) && !(value instanceof Number) && !(value instanceof String) && !(value instanceof Character) && !(value instanceof Date) && !(value instanceof MInterval) && !(value instanceof MInstance) && !(value instanceof MUnion) && !(value instanceof MSequence) && !(value instanceof MAssocList))
            return false;
        else
            return true;
    }

    public boolean isEmpty() {
        return 0 == count;
    }

    /**
     * Each dump wraps its target in an auto-flushing PrintWriter, so output appears as each line
     * is printed.
     */
    public void dumpToConsole()
    {
        dumpTo(new PrintWriter(System.out, true));
    }

    public void dump(PrintStream stream)
    {
        dumpTo(new PrintWriter(stream, true));
    }

    public void dumpWithIndent(PrintStream stream, String prefix)
    {
        dumpWithPrefix(new PrintWriter(stream, true), prefix);
    }

    public void dumpTo(PrintWriter out)
    {
        dumpWithPrefix(out, "");
    }

    public void dumpWithPrefix(PrintWriter out, String prefix)
    {
        dumpNested(out, prefix, true);
    }

    /**
     * Prints one pair per line, indented four spaces deeper than prefix, then a closing brace at
     * prefix level. For {a=1, b={c=x}} with an empty prefix the lines are "{", "    a=1", "
     * b={", "        c=x", "    }", "}". Byte arrays print only their length.
     */
    public void dumpNested(PrintWriter out, String prefix, boolean indentFirst)
    {
        String indent = prefix + "    ";
        if(indentFirst)
            out.print(prefix);
        out.println("{");
        for(int i = 0; i < count; i++)
        {
            MNameValuePair nameValue = pairs[i];
            String key = nameValue.getName();
            Object value = nameValue.getValue();
            if(value instanceof DefaultAssocList)
            {
                DefaultAssocList nested = (DefaultAssocList)value;
                out.print(indent + key + "=");
                // With a false indentFirst, the nested opening brace goes on the same line as "key=".
                nested.dumpNested(out, indent, false);
                continue;
            }
            if(value instanceof byte[])
                out.println(indent + key + "=byte[" + ((byte[])value).length + "]");
            else
                out.println(indent + key + "=" + value);
        }

        out.println(prefix + "}");
    }

    public void dumpPrefixedToConsole(String prefix)
    {
        dumpWithPrefix(new PrintWriter(System.out, true), prefix);
    }

    /**
     * Builds the single-line form used by toString: {a=1, b={c=x}} becomes "{ a=1 b={ c=x } }",
     * with null values written as "null" and byte arrays as byte[length].
     */
    private void appendTo(StringBuffer sb)
    {
        sb.append('{');
        sb.append(' ');
        for(int i = 0; i < count; i++) {
            MNameValuePair pair = pairs[i];
            String name = pair.getName();
            Object value = pair.getValue();
            sb.append(name);
            sb.append('=');
            if(value instanceof DefaultAssocList) {
                DefaultAssocList nested = (DefaultAssocList)value;
                nested.appendTo(sb);
            } else if(null == value) {
                sb.append("null");
            } else if (value instanceof byte[]) {
                sb.append("byte[");
                sb.append(Integer.toString(((byte[])value).length));
                sb.append(']');
            } else {
                sb.append(value.toString());
            }
            sb.append(' ');
        }

        sb.append('}');
    }

    public void put(AssocKey key, Object value)
        throws MException {
        store(key, value, true);
    }

    /**
     * Restores only count and pairs; registry, nullKeys and trackingInfo keep whatever values they
     * already hold.
     */
    private void readFields(ObjectInputStream in) throws IOException, ClassNotFoundException {
        count = in.readInt();
        pairs = (MNameValuePair[])in.readObject();
    }

    public Object removeByKey(AssocKey key)
        throws MException {
        return removeAtKey(key, 0, key.length());
    }

    /**
     * Removal shifts the later pairs one slot left and nulls the last used slot, keeping the
     * remaining pairs in order.
     */
    private Object removeAtKey(AssocKey key, int pos, int end)
        throws MException {
        if(null == key)
            throw new MException("AESDKJ-0413", "MAssocKey");
        String name = key.nameAt(pos);
        int index = key.indexAt(pos);
        // Here the last component's index comes from the key itself, unlike removeDeep, which
        // takes it as a parameter.
        if(end <= ++pos) {
            int found = indexOf(name, index, false);
            if(0 <= found) {
                Object removed = pairs[found].getValue();
                count--;
                for(; found < count; found++)
                    pairs[found] = pairs[found + 1];

                pairs[count] = null;
                return removed;
            } else {
                return null;
            }
        }
        int listPos = indexOf(name, index, true);
        if(0 <= listPos) {
            MNameValuePair pair = pairs[listPos];
            if(pair.getValue() instanceof DefaultAssocList)
                return ((DefaultAssocList)pair.getValue()).removeAtKey(key, pos, end);
            else
                throw new MException("AESDKJ-0432", key.subKey(0, pos).toString(), "MDefaultAssocList");
        } else {
            return null;
        }
    }

    public Object remove(String key)
        throws MException {
        return removeByKey(new AssocKey(key));
    }

    /**
     * getAt returns null for a slot past count, so such an index yields null without changing the
     * list. The returned object is the pair itself, not its value.
     */
    public Object removeAt(int index)
        throws MException {
        MNameValuePair removed = getAt(index);
        if(null == removed)
            return null;
        for(int j = index; j < count - 1; j++)
            pairs[j] = pairs[j + 1];

        pairs[count - 1] = null;
        count--;
        return removed;
    }

    /**
     * Any exception, including one from an invalid key or from a parent that is not a list,
     * results in null.
     */
    public Object removeAt(String name, int index)
      throws MException {
      try {
        AssocKey key = new AssocKey(name);
        return removeDeep(key, index, 0, key.length());
      } catch(Exception ex) {
        return null;
      }
    }

    // Removes the index-th pair named by the key's last component; parent components use the key's own indexes.
    private Object removeDeep(AssocKey key, int index, int pos, int end)
        throws MException {
        String name = key.nameAt(pos);
        if(end <= ++pos) {
            int found = indexOf(name, index, false);
            if(0 > found)
                return null;
            // removeAt returns the removed pair, so its value is extracted here.
            return ((MNameValuePair)removeAt(found)).getValue();
        }
        int listPos = indexOf(name, key.indexAt(pos - 1), true);
        if(0 <= listPos && pairs[listPos].getValue() instanceof DefaultAssocList)
            return ((DefaultAssocList)pairs[listPos].getValue()).removeDeep(key, index, pos, end);
        return null;
    }

    /**
     * Requires a registry. The registry chooses the Marshaller for the given encoding, and
     * serializeWith rejects a null Marshaller.
     */
    public MTree serialize(int encoding)
        throws MException {
		if(registry == null) 
           throw new MException("AESDKJ-0413", "MClassRegistry");
        Marshaller marshaller = null;
		marshaller = registry.getDataSerializerByMessageFormat(encoding);
		return serializeWith(marshaller, encoding);
    }

    public MTree serialize()
        throws MException {
		if(registry == null) 
           throw new MException("AESDKJ-0413", "MClassRegistry");
		return serialize(registry.getDefaultMessageForamt());
    }

    public MTree serializeWith(Marshaller marshaller, int encoding)
        throws MException
    {
        if(marshaller == null)
            throw new MException("AESDKJ-0409", "MDataSerializer");
        MTree mtree = (MTree)marshaller.marshal(this, encoding);
        // The tree takes the class registry of the description returned by getClassDescription,
        // not this list's own registry field.
        mtree.setClassRegistry(getClassDescription().getClassRegistry());
        return mtree;
    }

    /**
     * A nested path is handed to the MData at the parent path, as in get; if the parent value is
     * not MData, nothing is stored. Otherwise the pair is stored or replaced, and the key's
     * null-data mark is removed only after a successful store.
     */
    public void set(String key, Object value)
        throws MException {
    	
    	FieldPath path = new FieldPath(key);
		if(path.isNested()) {
			String subfield = path.getSubField();
			path.getBaseName();
			String rest = path.getPath();
			if(get(rest) instanceof MData) {
				MData data = (MData)get(rest);
				if(data instanceof MSequence)
					data.set(key,value);
				else
					data.set(subfield, value);
			}
			return;
		}
        try {
            store(new AssocKey(key), value, true);
            if(nullKeys.contains(key))
                nullKeys.removeElement(key);
			return;
        }
        catch(MException exception) {
            throw exception;
        }
        catch(Exception exception) {
            throw new MException("AESDKJ-0433", exception.getMessage());
        }
    }

    public void setAt(String key, Object value, int index)
        throws MException {
        try {
            setAtPosition(new AssocKey(key), value, index);
			return;
        }
        catch(MException exception) {
            throw exception;
        }
        catch(Exception exception) {
            throw new MException("AESDKJ-0433", exception.getMessage());
        }
    }

    public void setRegistry(MClassRegistry classRegistry) {
        registry = classRegistry;
		return;
    }

    /**
     * Counts every pair plus, recursively, every pair inside nested lists: {a=1, b={c=2, d=3}} has
     * count 2 but size 4.
     */
    public int size() {
        int total = 0;
        for(int j = 0; j < count; j++) {
            MNameValuePair pair = pairs[j];
            if(pair.getValue() instanceof DefaultAssocList) {
                DefaultAssocList nested = (DefaultAssocList)pair.getValue();
                total += nested.size();
            }
            total++;
        }

        return total;
    }

    public int sizeOfKey(AssocKey key)
        throws MException {
        return sizeOfKeyAt(key, 0, key.length());
    }

    /**
     * Mirrors countMatchesAt, except that a matched nested list at the last component contributes
     * its size() instead of 1, while a scalar contributes 1. For key b on {a=1, b={c=2, d=3}}, the
     * result is 2.
     */
    private int sizeOfKeyAt(AssocKey key, int pos, int end)
        throws MException {
        if(null == key)
            throw new MException("AESDKJ-0413", "MAssocKey");
        if(0 == count) {
            return 0;
        } else {
            String name = key.nameAt(pos);
            int total = 0;
            int index = key.indexAt(pos);
            if(end <= ++pos) {
                if(0 > index) {
                    for(int i1 = 0; i1 < count; i1++) {
                        MNameValuePair pair = pairs[i1];
                        if(pair.getName() == name || null == name)
                            if(pair.getValue() instanceof DefaultAssocList)
                                total += ((DefaultAssocList)pair.getValue()).size();
                            else
                                total++;
                    }

                } else {
                    int found = indexOf(name, index, false);
                    if(0 <= found) {
                        Object value = pairs[found].getValue();
                        if(value instanceof DefaultAssocList)
                            total += ((DefaultAssocList)value).size();
                        else
                            total++;
                    }
                }
            } else if(0 > index) {
                for(int k1 = 0; k1 < count; k1++) {
                    MNameValuePair pair = pairs[k1];
                    Object value = pair.getValue();
                    if((pair.getName() == name || null == name) && value instanceof DefaultAssocList)
                        total += ((DefaultAssocList)value).sizeOfKeyAt(key, pos, end);
                }

            } else {
                int found = indexOf(name, index, false);
                if(0 <= found) {
                    Object value = pairs[found].getValue();
                    if(!(value instanceof DefaultAssocList))
                        throw new MException("AESDKJ-0432", key.subKey(0, pos).toString(), "MDefaultAssocList");
                    total += ((DefaultAssocList)value).sizeOfKeyAt(key, pos, end);
                }
            }
            return total;
        }
    }

    public int size(String key)
        throws MException {
        return sizeOfKey(new AssocKey(key));
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        appendTo(sb);
        return new String(sb);
    }

    /**
	 * Writes the count and the pairs of this DefaultAssocList to the given ObjectOutputStream.
	 */
    private void writeFields(ObjectOutputStream out) throws IOException {
        out.writeInt(count);
        out.writeObject(pairs);
    }
	
    public boolean isNullData(String key) 
        throws MException {
        if(nullKeys.contains(key))
           return true;
		return false;
    }

    /**
     * Removes up to 50 pairs under key, stopping early once remove returns null, and then records
     * the key. A key that is already marked is left alone, so no pairs are removed in that case.
     */
    public void setNullData(String key) 
        throws MException {
        if(!nullKeys.contains(key)) {
            int count = 0;
            while(count < 50) {
                if(remove(key) == null)
                    break;
                count += 1;
            }
            nullKeys.addElement(key);
        }
    }

	/**
	 * Records the key as null without removing any pairs and without checking whether it is
	 * already listed, so a key can appear more than once.
	 */
	public void clearEntry(String key) {
		nullKeys.addElement(key);
	}

    /**
     * Returns null when no key is marked; otherwise the tree has one child per marked key, in
     * marking order, each with an empty value.
     */
    public MTree serializeTree() 
        throws MException {
        if(nullKeys.size() == 0)
           return null;
		MTree nullNode = new MTree("nullList");
		Enumeration e= nullKeys.elements();
		while(e.hasMoreElements())
			nullNode.append(((String)e.nextElement()), "");
		return nullNode;
    }

    /**
     * Returns the internal Vector itself, so changes made through it alter which keys count as
     * null data.
     */
    public Vector getEntries() {
        return nullKeys;
    }

    public final int getKind() {
        return 3;
    }
	
	public void setTrackingInfo(MTrackingInfo info) {
		trackingInfo = info;
	}

	/**
	 * Creates an MTrackingInfo on demand so callers never receive null; a value explicitly set to
	 * null is replaced on the next call.
	 */
	public MTrackingInfo getTrackingInfo() {
		if(trackingInfo == null)
		   trackingInfo = new MTrackingInfo();
		return trackingInfo;
	}

    /**
     * Serializes with encoding 4 through the registry and returns the tree's text body, so a
     * registry must be set.
     */
    public java.lang.String toXML()
        throws MException {
      return serialize(4).getTextBody();
    }


}
