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

    static final int defaultCapacity = 8;
    /** The MClassRegistry used by this list. */
    MClassRegistry registry;
    /** An array of MNameValuePairs that represents the name/value pairs. */
    private MNameValuePair pairs[];
    private int count;
	private Vector nullKeys = new Vector(defaultCapacity);
	MTrackingInfo trackingInfo = null;

    /**
     * Creates a new, empty DefaultAssocList
     * @param aregistry the MClassRegistry from the application's perspective
     */
    public DefaultAssocList(MClassRegistry aregistry) {
        registry = aregistry;
        pairs = new MNameValuePair[defaultCapacity];
        count = 0;
    }

    /**
     * Constructs an empty DefaultAssocList with a given initial capacity.
     * This constructor should only be used by clone()
     * @param aregistry the MClassRegistry from the application's perspective
     * @param initialCapacity the number of MNameValuePair references
     * that the DefaultAssocList should be able to hold.
     */
    private DefaultAssocList(MClassRegistry aregistry, int initialCapacity) {
        registry = aregistry;
        pairs = new MNameValuePair[initialCapacity];
        count = 0;
    }

    /**
     * With checkExistence, an existing pair at the key's last component is overwritten in place.
     * Without it, a new pair is always appended, which lets one name hold several values.
     */
    private void store(AssocKey assockey, Object obj, boolean checkExistence)
        throws MException {
        if(null == assockey)
            throw new MException("AESDKJ-0413", "MAssocKey");
        if(!isSupportedValue(obj))
            if(obj == null)
                throw new MException("AESDKJ-0413", "value");
            else
                throw new MException("AESDKJ-0432", obj.getClass().getName(), "byte[]/Boolean/Number/String/Character/Date/MInterval/MInstance/MUnion/MSequence/MAssocList");
        // A key with more than one component is routed through getOrCreateList, so missing parent
        // lists are created as a side effect even if the value then fails to store.
        int i = assockey.length();
        if(0 == i)
            throw new MException("AESDKJ-0413", "MAssocKey");
        DefaultAssocList defaultassoclist;
        if(1 == i)
            defaultassoclist = this;
        else
            defaultassoclist = getOrCreateList(assockey, 0, i);
        String s = assockey.lastName();
        if(checkExistence) {
            int j = defaultassoclist.indexOf(s, assockey.indexAt(i - 1), false);
            if(0 <= j) {
                defaultassoclist.pairs[j].setValue(obj);
                return;
            }
        }
        defaultassoclist.addPair(s, obj);
    }

    private void addPair(String s, Object obj) {
        // The array grows by 8 slots at a time. For example, the ninth add to a default list
        // copies the 8 pairs into a 16-slot array.
        if(count >= pairs.length) {
            MNameValuePair amnamevaluepair[] = pairs;
            pairs = new MNameValuePair[count + 8];
            for(int i = 0; i < count; i++)
                pairs[i] = amnamevaluepair[i];

        }
        pairs[count] = new MNameValuePair(s, obj);
        count++;
    }

    public void add(AssocKey assockey, Object obj)
        throws MException {
        store(assockey, obj, false);
    }

    public void append(String s, Object obj)
        throws MException
    {
        try {
            add(new AssocKey(s), obj);
			return;
        }
        catch(MException exception) {
            throw exception;
        }
        catch(Exception exception) {
            throw new MException("AESDKJ-0433", exception.getMessage());
        }
    }

    public void clear() {
        if(null != pairs) {
            for(int i = count - 1; 0 <= i; i--)
                pairs[i] = null;

        }
        count = 0;
    }

    public Object clone()
            throws CloneNotSupportedException {
        Object obj = null;
        if(0 == count) {
            // An empty list clones to a fresh list of default capacity rather than a zero-length
            // array, so later adds do not need to grow it at once.
            DefaultAssocList defaultassoclist1 = new DefaultAssocList(null);
            defaultassoclist1.registry = registry;
            return (Object) defaultassoclist1;
        }
        DefaultAssocList defaultassoclist = new DefaultAssocList(null, count);
        defaultassoclist.registry = registry;
        for(int i = 0; i < count; i++) {
            // The pairs are cloned one by one, so the copy's array and pair objects are separate
            // from this list's. How deep the copy goes then depends on MNameValuePair.clone.
            defaultassoclist.pairs[i] = (MNameValuePair)pairs[i].clone();
        }
        defaultassoclist.count = count;
        return defaultassoclist;
    }

    public boolean containsAssocKey(AssocKey assockey) {
        try {
            // Any failure, including a null key or a path running through a non-list value, is
            // reported as not present instead of being thrown.
            return null != findPair(assockey, 0, assockey.length());
        }
        catch(Exception exception) {
            return false;
        }
    }

    public boolean containsKey(String s) {
        return containsAssocKey(new AssocKey(s));
    }

    public boolean containsValue(Object obj) {
        for(int i = 0; i < count; i++) {
            Object obj1 = pairs[i].getValue();
            // Values are checked by identity or equals, and nested lists are then searched
            // recursively, so a match anywhere in the tree counts.
            if(obj1 == obj || null != obj && null != obj1 && obj.equals(obj1))
                return true;
            if(obj1 instanceof DefaultAssocList) {
                DefaultAssocList defaultassoclist = (DefaultAssocList)obj1;
                if(defaultassoclist.containsValue(obj))
                    return true;
            }
        }

        return false;
    }

    public boolean equals(Object obj) {
        if(!(obj instanceof DefaultAssocList))
            return false;
        DefaultAssocList defaultassoclist = (DefaultAssocList)obj;
        if(defaultassoclist.count != count)
            return false;
        // Equality is order-sensitive: the same pairs in a different order are not equal. hashCode
        // sums the pair hashes, so it stays consistent with this.
        for(int i = 0; i < count; i++)
            if(!pairs[i].equals(defaultassoclist.pairs[i]))
                return false;

        return true;
    }

    public Object getByKey(AssocKey assockey)
        throws MException {
        return lookupValue(assockey, 0, assockey.length());
    }

    private Object lookupValue(AssocKey assockey, int i, int j)
      throws MException {
        MNameValuePair amnamevaluepair = findPair(assockey, i, j);
        return (Object)(null == amnamevaluepair ? null : amnamevaluepair.getValue());
    }

    public Object get(String s)
        throws MException {
    	FieldPath path = new FieldPath(s);
			// For a nested path, the parent value is fetched first; if it is MData, the lookup is
			// handed to it. A sequence gets the whole original path, while other data gets only
			// the subfield.
			if(path.isNested()) {
				String subfield = path.getSubField();
				path.getBaseName();
				String rest = path.getPath();
				Object obj = get(rest);
				if(obj instanceof MData) {
				    MData data = (MData)get(rest);
					if(data instanceof MSequence)
						if(path.isNested())
							throw new MException("AESDKJ-0482", "MSequence", "MAssocList");
						else
							return data.get(s);
					else
						return data.get(subfield);
				}
			}
        // Nested paths whose parent is not MData fall through to the plain key lookup below.
        return getByKey(new AssocKey(s));
    }

    public MNameValuePair getAt(int i)
        throws MException {
        // No bounds check is made against count, so slots from count up to the array's length
        // return null and larger indexes throw.
        return (MNameValuePair)pairs[i];
    }

    public MNameValuePair getAt(String s, int i)
        throws MException {
        return (MNameValuePair)getByKeyIndex(new AssocKey(s), i);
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

    public int countMatches(AssocKey assockey)
        throws MException {
        return countMatchesAt(assockey, 0, assockey.length());
    }

    private int countMatchesAt(AssocKey assockey, int i, int j)
        throws MException {
        if(null == assockey)
            throw new MException("AESDKJ-0413", "MAssocKey");
        if(0 == count)
            return 0;
        String s = assockey.nameAt(i);
        int k = 0;
        int l = assockey.indexAt(i);
        // This is the last key component. Without an index, every pair with the name is counted;
        // with an index, at most one pair matches.
        if(j <= ++i) {
            if(0 > l) {
                for(int i1 = 0; i1 < count; i1++)
                    if(pairs[i1].getName() == s || null == s)
                        k++;

            } else
            if(0 <= indexOf(s, l, false))
                k++;
        } else
        if(0 > l) {
            for(int j1 = 0; j1 < count; j1++) {
                MNameValuePair amnamevaluepair = pairs[j1];
                if((amnamevaluepair.getName() == s || null == s) && amnamevaluepair.getValue() instanceof DefaultAssocList)
                    k += ((DefaultAssocList)amnamevaluepair.getValue()).countMatchesAt(assockey, i, j);
            }

        } else {
            int i2 = indexOf(s, l, false);
            if(0 <= i2) {
                MNameValuePair amnamevaluepair1 = pairs[i2];
                if(!(amnamevaluepair1.getValue() instanceof DefaultAssocList))
                    throw new MException("AESDKJ-0432", assockey.subKey(0, i).toString(), "MDefaultAssocList");
                k += ((DefaultAssocList)amnamevaluepair1.getValue()).countMatchesAt(assockey, i, j);
            }
        }
        return k;
    }

    public int getCount(String s)
        throws MException {
        return countMatches(new AssocKey(s));
    }

    private MNameValuePair findPair(AssocKey assockey, int i, int j)
        throws MException {
        if(null == assockey)
            throw new MException("AESDKJ-0413", "MAssocKey");
        String s = assockey.nameAt(i);
        int k = assockey.indexAt(i);
        // At the last component, the pair itself is returned. For intermediate components, the
        // walk descends into the matching nested list.
        if(j <= ++i) {
            int l = indexOf(s, k, false);
            if(0 <= l)
                return pairs[l];
            else
                return null;
        }
        int i1 = indexOf(s, k, true);
        if(0 <= i1) {
            MNameValuePair amnamevaluepair = pairs[i1];
            if(amnamevaluepair.getValue() instanceof DefaultAssocList)
                return ((DefaultAssocList)amnamevaluepair.getValue()).findPair(assockey, i, j);
            else
            if(amnamevaluepair.getValue() instanceof MInstance) {
				String str = assockey.toString();
			    Object tmp = (Object)((MInstance)amnamevaluepair.getValue()).get(str);
			    return new MNameValuePair("obj", tmp);
            }
			else
			if(amnamevaluepair.getValue() instanceof MSequence) {
				String str = assockey.toString();
			    Object tmp = (Object)((MSequence)amnamevaluepair.getValue()).get(str);
			    return new MNameValuePair("obj", tmp);
            }
			else
			if(null != s)
                throw new MException("AESDKJ-0432", assockey.subKey(0, i).toString(), "MDefaultAssocList");
        }
        return null;
    }

    // Returns the position of the i-th pair named s (any name if s is null);
    // without an index (i < 0) and with flag set, only nested lists match.
    private int indexOf(String s, int i, boolean flag) {
        // An explicit index always counts every pair with that name, nested list or not, so the
        // nested-list filter applies only to unindexed lookups.
        if(0 <= i)
            flag = false;
        for(int j = 0; j < count; j++) {
            // A pair matches when its name is the same String object as s, not an equal one, so
            // lookups rely on the names being shared instances. With an index of 2, the third
            // match is returned: i is decremented after each match and reaches 0 on the third.
            MNameValuePair amnamevaluepair = pairs[j];
            if((amnamevaluepair.getName() == s || null == s) && (!flag || amnamevaluepair.getValue() instanceof DefaultAssocList) && 0 >= i--)
                return j;
        }

        return -1;
    }

    public Object getByKeyIndex(AssocKey assockey, int i)
        throws MException {
        return (Object)findPairDeep(assockey, i, 0, assockey.length());
    }

    private MNameValuePair findPairDeep(AssocKey assockey, int i, int j, int k)
        throws MException {
        if(null == assockey)
            throw new MException("AESDKJ-0413", "MAssocKey");
        String s = assockey.nameAt(j);
        // The caller's index i selects among same-named pairs only at the last component; parent
        // components use the key's own indexes.
        if(k <= ++j) {
            int l = indexOf(s, i, false);
            if(0 <= l)
                return pairs[l];
            else
                return null;
        }
        int i1 = indexOf(s, assockey.indexAt(j - 1), true);
        if(0 <= i1) {
            MNameValuePair amnamevaluepair = pairs[i1];
            if(amnamevaluepair.getValue() instanceof DefaultAssocList)
                return ((DefaultAssocList)amnamevaluepair.getValue()).findPairDeep(assockey, i, j, k);
            else
                throw new MException("AESDKJ-0432", assockey.subKey(0, j).toString(), "MDefaultAssocList");
        } else {
            return null;
        }
    }

    // Walks the key's parent components, creating missing nested lists on the way.
    private DefaultAssocList getOrCreateList(AssocKey assockey, int i, int j)
        throws MException
    {
        String s = assockey.nameAt(i);
        int k = assockey.indexAt(i);
        // At the last component, the current list is the parent that will hold the new value.
        if(j <= ++i)
            return this;
        int l = indexOf(s, k, false);
        if(0 <= l) {
            MNameValuePair amnamevaluepair = pairs[l];
            if(amnamevaluepair.getValue() instanceof DefaultAssocList)
                return ((DefaultAssocList)amnamevaluepair.getValue()).getOrCreateList(assockey, i, j);
            else
                throw new MException("AESDKJ-0432", assockey.subKey(0, i).toString(), "MDefaultAssocList");
        }
        if(count >= pairs.length) {
            MNameValuePair amnamevaluepair1[] = pairs;
            pairs = new MNameValuePair[count + 8];
            for(int i1 = 0; i1 < count; i1++)
                pairs[i1] = amnamevaluepair1[i1];

        }
        // A missing parent gets a new empty list, which inherits this registry.
        DefaultAssocList defaultassoclist = new DefaultAssocList(registry);
        pairs[count] = new MNameValuePair(s, defaultassoclist);
        count++;
        return defaultassoclist.getOrCreateList(assockey, i, j);
    }

    public int hashCode() {
        int i = 0;
        for(int j = 0; j < count; j++)
            i += pairs[j].hashCode();

        return i;
    }

    public void putAt(AssocKey assockey, Object obj, int i)
      throws MException {
      setAtPosition(assockey, obj, i);
    }

    private void addPairAt(String s, Object obj, int i) 
        throws MException {
		// The pair is always appended first. When an index is given and an existing i-th
		// same-named pair sits before the end, the new pair is rotated into that pair's slot and
		// shifts the others right; otherwise it stays last.
		addPair(s, obj);
		if(0 > i)
			return;
		int j = indexOf(s, i, false);
		// If j is count - 1, the match found is the new pair itself, so no move is needed.
		if((0 <= j) && (count - 1) > j) {
		    MNameValuePair amnamevaluepair = pairs[count - 1];
		    for(int k = count - 1; j < k; k--)
			    pairs[k] = pairs[k - 1];
		    pairs[j] = amnamevaluepair;
			return;
		}
    }

    private void setAtPosition(AssocKey assockey, Object obj, int i)
      throws MException {
        if(null == assockey)
            throw new MException("AESDKJ-0413", "MAssocKey");
        if(!isSupportedValue(obj))
            if(obj == null)
                 throw new MException("AESDKJ-0413", "value");
            else
                 throw new MException("AESDKJ-0432", obj.getClass().getName(), "byte[]/Boolean/Number/String/Character/Date/MInterval/MInstance/MUnion/MSequence/MAssocList");
        int j = assockey.length();
        if(0 == j)
            throw new MException("AESDKJ-0413", "MAssocKey");
        DefaultAssocList defaultassoclist;
        if(1 == j)
            defaultassoclist = this;
        else
            defaultassoclist = getOrCreateList(assockey, 0, j);
        String s = assockey.lastName();
		defaultassoclist.addPairAt(s, obj, i);
    }
	
    private boolean isSupportedValue(Object obj) {
        if(null == obj)
            return false;
        // Only these value types are accepted; null is rejected separately by the callers with a
        // different message.
        if(!(obj instanceof byte[]) && !(obj instanceof Boolean) && !(obj instanceof Number) && !(obj instanceof String) && !(obj instanceof Character) && !(obj instanceof Date) && !(obj instanceof MInterval) && !(obj instanceof MInstance) && !(obj instanceof MUnion) && !(obj instanceof MSequence) && !(obj instanceof MAssocList))
            return false;
        else
            return true;
    }

    public boolean isEmpty() {
        return 0 == count;
    }

    public void dumpToConsole()
    {
        dumpTo(new PrintWriter(System.out, true));
    }

    public void dump(PrintStream printstream)
    {
        dumpTo(new PrintWriter(printstream, true));
    }

    public void dumpWithIndent(PrintStream printstream, String prefix)
    {
        dumpWithPrefix(new PrintWriter(printstream, true), prefix);
    }

    public void dumpTo(PrintWriter out)
    {
        dumpWithPrefix(out, "");
    }

    public void dumpWithPrefix(PrintWriter out, String prefix)
    {
        dumpNested(out, prefix, true);
    }

    public void dumpNested(PrintWriter out, String prefix, boolean flag)
    {
        // Nested lists are indented four spaces per level.
        String s = prefix + "    ";
        if(flag)
            out.print(prefix);
        out.println("{");
        for(int i = 0; i < count; i++)
        {
            MNameValuePair nameValue = pairs[i];
            String key = nameValue.getName();
            Object value = nameValue.getValue();
            if(value instanceof DefaultAssocList)
            {
                DefaultAssocList tmp = (DefaultAssocList)value;
                out.print(s + key + "=");
                // With a false flag, the nested opening brace goes on the same line as "key=".
                tmp.dumpNested(out, s, false);
                continue;
            }
            if(value instanceof byte[])
                out.println(s + key + "=byte[" + ((byte[])(byte[])value).length + "]");
            else
                out.println(s + key + "=" + value);
        }

        out.println(prefix + "}");
    }

    public void dumpPrefixedToConsole(String prefix)
    {
        dumpWithPrefix(new PrintWriter(System.out, true), prefix);
    }

    private void appendTo(StringBuffer sb)
    {
        sb.append('{');
        sb.append(' ');
        for(int i = 0; i < count; i++) {
            MNameValuePair aname = (MNameValuePair)pairs[i];
            String s = aname.getName();
            Object tmp = aname.getValue();
            sb.append(s);
            sb.append('=');
            if(tmp instanceof DefaultAssocList) {
                DefaultAssocList el = (DefaultAssocList)tmp;
                el.appendTo(sb);
            } else if(null == tmp) {
                sb.append("null");
            } else if (tmp instanceof byte[]) {
                sb.append("byte[");
                sb.append(Integer.toString(((byte[])(byte[])tmp).length));
                sb.append(']');
            } else {
                sb.append(tmp.toString());
            }
            sb.append(' ');
        }

        sb.append('}');
    }

    public void put(AssocKey assockey, Object obj)
        throws MException {
        store(assockey, obj, true);
    }

    private void readFields(ObjectInputStream objectinputstream) throws IOException, ClassNotFoundException {
        // The read order must mirror writeFields: the count first, then the array.
        count = objectinputstream.readInt();
        pairs = (MNameValuePair[])(MNameValuePair[])objectinputstream.readObject();
    }

    public Object removeByKey(AssocKey assockey)
        throws MException {
        return removeAtKey(assockey, 0, assockey.length());
    }

    private Object removeAtKey(AssocKey assockey, int i, int j)
        throws MException {
        if(null == assockey)
            throw new MException("AESDKJ-0413", "MAssocKey");
        String s = assockey.nameAt(i);
        int k = assockey.indexAt(i);
        if(j <= ++i) {
            int l = indexOf(s, k, false);
            if(0 <= l) {
                Object obj = (Object)pairs[l].getValue();
                // Removal shifts the later pairs left and clears the freed slot, so pair order is
                // kept.
                count--;
                for(; l < count; l++)
                    pairs[l] = pairs[l + 1];

                pairs[count] = null;
                return obj;
            } else {
                return null;
            }
        }
        int i1 = indexOf(s, k, true);
        if(0 <= i1) {
            MNameValuePair amnamevaluepair = pairs[i1];
            if(amnamevaluepair.getValue() instanceof DefaultAssocList)
                return ((DefaultAssocList)amnamevaluepair.getValue()).removeAtKey(assockey, i, j);
            else
                throw new MException("AESDKJ-0432", assockey.subKey(0, i).toString(), "MDefaultAssocList");
        } else {
            return null;
        }
    }

    public Object remove(String s)
        throws MException {
        return removeByKey(new AssocKey(s));
    }

    public Object removeAt(int i)
        throws MException {
        MNameValuePair amnamevaluepair = getAt(i);
        if(null == amnamevaluepair)
            return null;
        // getAt throws for an index beyond the array, and returns null for a free slot at or past
        // count.
        for(int j = i; j < count - 1; j++)
            pairs[j] = pairs[j + 1];

        pairs[count - 1] = null;
        count--;
        return (Object)amnamevaluepair;
    }

    public Object removeAt(String s, int i)
      throws MException {
      try {
        AssocKey assockey = new AssocKey(s);
        return removeDeep(assockey, i, 0, assockey.length());
      } catch(Exception ex) {
        return null;
      }
    }

    // Removes the i-th pair named by the key's last component; parent components use the key's own indexes.
    private Object removeDeep(AssocKey assockey, int i, int j, int k)
        throws MException {
        String s = assockey.nameAt(j);
        if(k <= ++j) {
            int l = indexOf(s, i, false);
            if(0 > l)
                return null;
            return ((MNameValuePair)removeAt(l)).getValue();
        }
        int i1 = indexOf(s, assockey.indexAt(j - 1), true);
        if(0 <= i1 && pairs[i1].getValue() instanceof DefaultAssocList)
            return ((DefaultAssocList)pairs[i1].getValue()).removeDeep(assockey, i, j, k);
        return null;
    }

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
        // The tree is tagged with the registry of the assoc-list class description, not
        // necessarily this list's registry.
        MTree mtree = (MTree)marshaller.marshal(this, encoding);
        mtree.setClassRegistry(getClassDescription().getClassRegistry());
        return mtree;
    }

    public void set(String s, Object obj)
        throws MException {
    	
    	FieldPath path = new FieldPath(s);
		if(path.isNested()) {
			String subfield = path.getSubField();
			path.getBaseName();
			String rest = path.getPath();
			// For a nested path, the value goes to the parent MData, or is silently dropped if the
			// parent is not MData; the null-key set is not touched.
			if(get(rest) instanceof MData) {
				MData data = (MData)get(rest);
				if(data instanceof MSequence)
					data.set(s,obj);
				else
					data.set(subfield, obj);
			}
			return;
		}
        try {
            store(new AssocKey(s), obj, true);
            // A successful set clears any null marker for this name.
            if(nullKeys.contains(s))
                nullKeys.removeElement(s);
			return;
        }
        catch(MException exception) {
            throw exception;
        }
        catch(Exception exception) {
            throw new MException("AESDKJ-0433", exception.getMessage());
        }
    }

    public void setAt(String s, Object obj, int i)
        throws MException {
        try {
            setAtPosition(new AssocKey(s), obj, i);
			return;
        }
        catch(MException exception) {
            throw exception;
        }
        catch(Exception exception) {
            throw new MException("AESDKJ-0433", exception.getMessage());
        }
    }

    public void setRegistry(MClassRegistry mclassregistry) {
        registry = mclassregistry;
		return;
    }

    /**
     * Every pair counts as one, plus the recursive size of each nested list, so a list holding one
     * empty sublist has size 1.
     */
    public int size() {
        int i = 0;
        for(int j = 0; j < count; j++) {
            MNameValuePair amnamevaluepair = pairs[j];
            if(amnamevaluepair.getValue() instanceof DefaultAssocList) {
                DefaultAssocList defaultassoclist = (DefaultAssocList)amnamevaluepair.getValue();
                i += defaultassoclist.size();
            }
            i++;
        }

        return i;
    }

    public int sizeOfKey(AssocKey assockey)
        throws MException {
        return sizeOfKeyAt(assockey, 0, assockey.length());
    }

    private int sizeOfKeyAt(AssocKey assockey, int i, int j)
        throws MException {
        if(null == assockey)
            throw new MException("AESDKJ-0413", "MAssocKey");
        if(0 == count) {
            return 0;
        } else {
            String s = assockey.nameAt(i);
            int k = 0;
            int l = assockey.indexAt(i);
            // At the last component, nested lists contribute their full recursive size instead of
            // 1.
            if(j <= ++i) {
                if(0 > l) {
                    for(int i1 = 0; i1 < count; i1++) {
                        MNameValuePair amnamevaluepair = pairs[i1];
                        if(amnamevaluepair.getName() == s || null == s)
                            if(amnamevaluepair.getValue() instanceof DefaultAssocList)
                                k += ((DefaultAssocList)amnamevaluepair.getValue()).size();
                            else
                                k++;
                    }

                } else {
                    int j1 = indexOf(s, l, false);
                    if(0 <= j1) {
                        Object obj = pairs[j1].getValue();
                        if(obj instanceof DefaultAssocList)
                            k += ((DefaultAssocList)obj).size();
                        else
                            k++;
                    }
                }
            } else if(0 > l) {
                for(int k1 = 0; k1 < count; k1++) {
                    MNameValuePair amnamevaluepair1 = pairs[k1];
                    Object obj1 = amnamevaluepair1.getValue();
                    if((amnamevaluepair1.getName() == s || null == s) && obj1 instanceof DefaultAssocList)
                        k += ((DefaultAssocList)obj1).sizeOfKeyAt(assockey, i, j);
                }

            } else {
                int l1 = indexOf(s, l, false);
                if(0 <= l1) {
                    Object obj2 = pairs[l1].getValue();
                    if(!(obj2 instanceof DefaultAssocList))
                        throw new MException("AESDKJ-0432", assockey.subKey(0, i).toString(), "MDefaultAssocList");
                    k += ((DefaultAssocList)obj2).sizeOfKeyAt(assockey, i, j);
                }
            }
            return k;
        }
    }

    public int size(String s)
        throws MException {
        return sizeOfKey(new AssocKey(s));
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        appendTo(sb);
        return new String(sb);
    }

    /**
	 * Writes the count and the pairs of this DefaultAssocList to the given ObjectOutputStream.
	 */
    private void writeFields(ObjectOutputStream objectoutputstream) throws IOException {
        objectoutputstream.writeInt(count);
        objectoutputstream.writeObject(pairs);
    }
	
    public boolean isNullData(String s) 
        throws MException {
        if(nullKeys.contains(s))
           return true;
		return false;
    }

    public void setNullData(String s) 
        throws MException {
        if(!nullKeys.contains(s)) {
            int count = 0;
            // At most 50 same-named values are removed before the name is recorded as null.
            while(count < 50) {
                if(remove(s) == null)
                    break;
                count += 1;
            }
            nullKeys.addElement(s);
        }
    }

	public void clearEntry(String s) {
		nullKeys.addElement(s);
	}

    public MTree serializeTree() 
        throws MException {
        // Null is returned when no keys are marked null, so callers must handle a missing tree.
        if(nullKeys.size() == 0)
           return null;
		MTree nullNode = new MTree("nullList");
		Enumeration e= nullKeys.elements();
		while(e.hasMoreElements())
			nullNode.append(((String)e.nextElement()), "");
		return nullNode;
    }

    public Vector getEntries() {
        // The live vector is returned, so changes by callers affect this list's null-key tracking.
        return nullKeys;
    }

    public final int getKind() {
        return 3;
    }
	
	public void setTrackingInfo(MTrackingInfo info) {
		trackingInfo = info;
	}

	public MTrackingInfo getTrackingInfo() {
		// Tracking info is created on first request.
		if(trackingInfo == null)
		   trackingInfo = new MTrackingInfo();
		return trackingInfo;
	}

    public java.lang.String toXML()
        throws MException {
      // The encoding 4 is passed straight to serialize, and the XML text is taken from the
      // resulting tree's body.
      return serialize(4).getTextBody();
    }


}
