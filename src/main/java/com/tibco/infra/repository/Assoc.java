package com.tibco.infra.repository;

import com.tibco.infra.base.GlobalName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * An ordered list of name/value pairs in which a name may repeat. Values are limited to String,
 * byte[], GlobalName, Assoc or null, and store and putAt enforce this. A multi-part AssocKey walks
 * down through nested Assoc values, one key part per level.
 */
public class Assoc implements Cloneable, Serializable {
    /**
     * The initial capacity, and the number of slots added each time the pairs array fills up.
     */
    static final int ARRAY_INC = 8;
    private AssocPair[] pairs;
    /**
     * The number of slots in use. Slots from count up to pairs.length are null, and every loop
     * stops at count rather than at pairs.length.
     */
    private int count;
    
    private static final String EMPTY_STRING = "";

    /**
     * Default constructor builds an empty Assoc.
     */
    public Assoc() 
    {
        this.pairs = new AssocPair[ARRAY_INC];
        this.count = 0;
    }

    /**
     * Shallow copy constructor
     * 
     * @param src Will be the source of the shallow copy.
     */
    protected Assoc(Assoc src) 
    {
        
        if (null != src) 
        {
            // The pairs array is shared, not copied, so changes made to its slots through either
            // object are seen by both. The two counts are separate, though, so an add made through
            // one object does not change the count of the other.
            this.pairs = src.pairs;
            this.count = src.count;
        } 
        else 
        {
            // With a null source the array is null. Any later store, indexOf or addPair on this
            // object would then dereference null, so callers must not use the result like a normal
            // Assoc.
            this.pairs = null;
            this.count = 0;
        }
    }
    
    
    public void put(String key, Object value) 
    {
        // The type recorded here is the fully qualified class name. The Object overload of append
        // records only the simple name instead.
        if (null != value) 
        {
            String type;
            if (value instanceof byte[]) {
                type = AssocPair.byteArrayName;
            } else {
                type = value.getClass().getName();
            }
            store(new AssocKey(key), value, true, type);
        } 
        else 
        {
            // A null value is stored as a null GlobalName, so it gets the GlobalName type.
            put(key, (GlobalName) null);
        }
    }

    public void put(String key, String value) 
    {
        // A null String is stored as the empty string, a null byte[] as a zero-length array and a
        // null Assoc as a new empty Assoc. Only GlobalName values are ever stored as null.
        if (value == null) {
            value = EMPTY_STRING;
        }
        store(new AssocKey(key), value, true, AssocPair.strName);
    }

    public void put(String key, byte[] value) 
    {
        if (value == null) 
        {
            value = new byte[0];
        }
        store(new AssocKey(key), value, true, AssocPair.byteArrayName);
    }

    public void put(String key, GlobalName value) 
    {
        store(new AssocKey(key), value, true, AssocPair.globalNameName);
    }

    public void put(String key, Assoc value) 
    {
        if (value == null) {
            value = new Assoc();
        }
        store(new AssocKey(key), value, true, AssocPair.assocName);
    }

    /**
     * This is the same as put(String, Object) but takes a key that has already been parsed.
     */
    public void put(AssocKey key, Object value) 
    {
        String type;
        if (null != value) 
        {
            if (value instanceof byte[]) 
            {
                type = AssocPair.byteArrayName;
            } 
            else 
            {
                type = value.getClass().getName();
            }
            store(key, value, true, type);
        } 
        else 
        {
            put(key, (GlobalName) null);
        }
    }

    public void put(AssocKey key, String value) 
    {
        if (value == null) 
        {
            value = EMPTY_STRING;
        }
        store(key, value, true, AssocPair.strName);
    }

    public void put(AssocKey key, byte[] value) 
    {
        if (value == null) 
        {
            value = new byte[0];
        }
        store(key, value, true, AssocPair.byteArrayName);
    }

    public void put(AssocKey key, GlobalName value) 
    {
        store(key, value, true, AssocPair.globalNameName);
    }

    public void put(AssocKey key, Assoc value) 
    {
        if (value == null) 
        {
            value = new Assoc();
        }
        store(key, value, true, AssocPair.assocName);
    }

    /**
     * append always adds a new pair, even when the name already exists, so names can repeat. put
     * replaces the first existing match instead.
     */
    public void append(String key, Object value) 
    {
        if (value == null) 
        {
            append(new AssocKey(key), (GlobalName) null);
        } 
        else 
        {
            append(new AssocKey(key), value);
        }
    }

    public void append(String key, String value) 
    {
        if (value == null) 
        {
            value = EMPTY_STRING;
        }
        append(new AssocKey(key), value);
    }

    public void append(String key, byte[] value) 
    {
        if (value == null) {
            value = new byte[0];
        }
        append(new AssocKey(key), value);
    }

    public void append(String key, GlobalName value) 
    {
        append(new AssocKey(key), value);
    }

    public void append(String key, Assoc value) 
    {
        if (value == null) {
            value = new Assoc();
        }
        append(new AssocKey(key), value);
    }

    public void append(AssocKey key, Object value) 
    {
        String type;
        int idx;
        String className;

        if (null != value) 
        {
            if (value instanceof byte[]) 
            {
                type = AssocPair.byteArrayName;
            }
            else 
            {
                // This keeps only the part after the last dot. For example,
                // "com.tibco.infra.repository.Assoc" becomes "Assoc", which matches the type
                // string ensureAssoc uses for Assoc pairs it creates.
                className = value.getClass().getName();
                idx = className.lastIndexOf('.');
                // A class name with no dot, or one whose only dot is at index 0, is used as it
                // stands.
                if (idx > 0) 
                {
                    type = className.substring(idx + 1);
                } 
                else 
                {
                    type = className;
                }
            }
            store(key, value, false, type);
        } 
        else 
        {
            // A null value is recorded with the literal type "GlobalName", which is the same as in
            // insert.
            store(key, null, false, "GlobalName");
        }
    }

    public void append(AssocKey key, String value) 
    {
        if (value == null) {
            value = EMPTY_STRING;
        }
        store(key, value, false, AssocPair.strName);
    }

    public void append(AssocKey key, byte[] value) 
    {
        if (value == null) 
        {
            value = new byte[0];
        }
        store(key, value, false, AssocPair.byteArrayName);
    }

    public void append(AssocKey key, GlobalName value) 
    {
        store(key, value, false, AssocPair.globalNameName);
    }

    public void append(AssocKey key, Assoc value) 
    {
        if (value == null) 
        {
            value = new Assoc();
        }
        store(key, value, false, AssocPair.assocName);
    }

    /**
     * Insert an object into the receiver at the specified index. For a key
     * consisting of more than one part, each part is inserted one-by-one upto,
     * but not including, the last part. The last part of the key is inserted at
     * the specified index. If an Assoc object is not contained at the index for
     * the last part of the key before inserting the value, a new one is
     * inserted.
     * 
     * @param k Key.
     * @param o Object to be inserted. Its type is recorded as byte[] for byte
     *            arrays, GlobalName for null, and its class name otherwise.
     * @param idx Index at which to insert.
     */
    public void insert(String k, Object o, int idx) 
    {
        String type;

        if (null != o) {
            if (o instanceof byte[]) {
                type = AssocPair.byteArrayName;
            } else {
                type = o.getClass().getName();
            }
        } else {
            type = "GlobalName";
        }
        // A negative index, or one past the existing pairs of that name, leaves the new pair at
        // the end (see addPairAt).
        putAt(new AssocKey(k), o, idx, type);
    }

    public void insert(String key, String value, int idx) 
    {
        if (value == null) {
            value = EMPTY_STRING;
        }
        putAt(new AssocKey(key), value, idx, AssocPair.strName);
    }

    public void insert(String key, byte[] value, int idx) 
    {
        if (value == null) {
            value = new byte[0];
        }
        putAt(new AssocKey(key), value, idx, AssocPair.byteArrayName);
    }

    public void insert(String key, GlobalName value, int idx) 
    {
        putAt(new AssocKey(key), value, idx, AssocPair.globalNameName);
    }

    public void insert(String key, Assoc value, int idx) 
    {
        if (value == null) 
        {
            value = new Assoc();
        }
        putAt(new AssocKey(key), value, idx, AssocPair.assocName);
    }

    public void insert(AssocKey key, Object value, int idx) 
    {
        String type;

        if (null != value) 
        {
            if (value instanceof byte[]) {
                type = AssocPair.byteArrayName;
            } else {
                type = value.getClass().getName();
            }
        } 
        else 
        {
            type = "GlobalName";
        }
        putAt(key, value, idx, type);
    }

    public void insert(AssocKey key, String value, int idx) 
    {
        if (value == null) 
        {
            // This gives an empty String, the same outcome as the EMPTY_STRING used by the other
            // overloads.
            value = new String();
        }
        putAt(key, value, idx, AssocPair.strName);
    }

    public void insert(AssocKey key, byte[] value, int idx) 
    {
        if (value == null) {
            value = new byte[0];
        }
        putAt(key, value, idx, AssocPair.byteArrayName);
    }

    public void insert(AssocKey key, GlobalName value, int idx) 
    {
        putAt(key, value, idx, AssocPair.globalNameName);
    }

    public void insert(AssocKey key, Assoc value, int idx) 
    {
        if (value == null) 
        {
            value = new Assoc();
        }
        putAt(key, value, idx, AssocPair.assocName);
    }

    /**
     * Get a contained object. The last part of the key is the one whose value
     * will be returned.
     * 
     * @param k Key.
     * @return The contained object; null if not found.
     */
    public Object get(String k) 
    {
        return get(new AssocKey(k));
    }

    /**
     * Get a contained object. The last part of the key is the one whose value
     * will be returned.
     * 
     * @param ak Key contained in an AssocKey object.
     * @return The contained object; null if not found.
     */
    public Object get(AssocKey ak) 
    {
        // All key parts are resolved, from part 0 up to ak.length().
        return getValue(ak, 0, ak.length());
    }

    public AssocPair getNth(int idx) 
    {
        // There is no bounds check against count. An index at or above count returns null while it
        // is still inside the array, and throws beyond it.
        return pairs[idx];
    }

    public java.util.Iterator getReferences() 
    {
        ArrayList references = new ArrayList();
        AssocPair value;

        // This collects the pairs whose type is the GlobalName type string, without descending
        // into nested Assoc values.
        for (int i=0; i < count; ++i) 
        {
            value = getNth(i);
            if (value.getType().equals(AssocPair.globalNameName)) 
            {
                references.add(value);
            }
        }
        return references.iterator();
    }
    
    public Object removeNth(int i) 
    {
       
        Object result;
   
        // An out-of-range index returns null instead of throwing. Note that null is also what
        // comes back for a stored null value.
        if (i >= count || 0 > i) 
        {
            return null;
        }
        result = pairs[i].value; 
        --count;
        // Later pairs shift left one slot to keep the order, and the freed last slot is cleared.
        for (; i < count; ++i) 
        {
            pairs[i] = pairs[i + 1];
        }
        pairs[count] = null;
        return result;
    }

    public AssocPair getNth(String k, int nth) 
    {
        // This cast succeeds only because findNthPair returns an AssocPair or null.
        return (AssocPair) getNth(new AssocKey(k), nth);
    }

    /**
     * nth picks among the matches for the last key part only. Earlier parts use the index carried
     * in the key itself.
     */
    public Object getNth(AssocKey ak, int nth) 
    {
        return findNthPair(ak, nth, 0, ak.length());
    }

    public void clear() 
    {
        if (null != pairs) 
        {
            // Only slots below count can be non-null, so clearing those is enough. The array keeps
            // its current capacity.
            for (int i = count - 1; 0 <= i; --i) 
            {
                pairs[i] = null;
            }
        }
        count = 0;
    }

    public Object remove(String k) 
    {
        return remove(new AssocKey(k));
    }

    public Object remove(AssocKey ak) 
    {
        return removeEntry(ak, 0, ak.length());
    }

    public int getCount() 
    {
        return count;
    }

    /**
     * Count all matches (similar to size) for the last part of the key.
     */
    public int getCount(String k) 
    {
        return getCount(new AssocKey(k));
    }

    /**
     * Count all matches (similar to size) for the last part of the key.
     */
    public int getCount(AssocKey ak) 
    {
        // For example, with pairs a, b, a and key "a" with no index, the result is 2.
        return countMatches(ak, 0, ak.length());
    }

    /**
     * Size of the Assoc, counting the contents of nested Assoc values.
     */
    public int size() 
    {
        int result = 0;
        AssocPair value;

        // Each pair counts as 1, and a nested Assoc adds its own size on top. So { x=1 y={ p=2 q=3
        // } } has size 4: x, y, p and q.
        for (int i=0; i < count; ++i) 
        {
            value = pairs[i];
            if (value.value instanceof Assoc)
            {
                result += ((Assoc) value.value).size();
            }
            ++result;
        }
        return result;
    }

    /**
     * Determine the size of an object in this AssocTable.
     */
    public int size(String k) 
    {
        return size(new AssocKey(k));
    }

    public int size(AssocKey ak) 
    {
        return sizeOf(ak, 0, ak.length());
    }

    public boolean isEmpty() 
    {
        return (0 == count);
    }

    public boolean containsKey(String key) 
    {
        return containsKey(new AssocKey(key));
    }

    public boolean containsKey(AssocKey key) 
    {
        // Any exception thrown while resolving the key, such as one from a malformed path, is
        // reported as "not found".
        try {
            return (null != findPair(key, 0, key.length()));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean containsValue(Object value) 
    {
        AssocPair pair;

        for (int i = 0; i < count; i++) 
        {
            pair = pairs[i];
            // A reference match covers a stored null. equals covers values that are equal but are
            // different objects. byte[] values compare by reference only.
            if (pair.value == value
                    || (null != value 
                            && null != pair.value 
                            && value.equals(pair.value))) 
            {
                return true;
            }
            // The search descends into nested Assoc values, so the result covers the whole tree
            // and not just this level.
            if (pair.value instanceof Assoc) 
            {
                if (((Assoc) pair.value).containsValue(value)) 
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) 
    {
        return this.equals(o, null);
    }

    public boolean equals(Object o, String name) 
    {
        int i;

        if (!(o instanceof Assoc)) 
        {
            return false;
        }
        Assoc that = (Assoc) o;

        // Pairs are compared position by position, so the same pairs in a different order are not
        // equal.
        if (that.count != count) 
        {
            return false;
        }
        if (name == null) 
        {
            for (i = 0; i < count; i++) 
            {
                if (!pairs[i].equals(that.pairs[i])) 
                {
                    return false;
                }
            }
        } 
        else 
        {
            for (i = 0; i < count; i++) 
            {
                if (!pairs[i].equals(that.pairs[i], name)) 
                {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() 
    {
        int hashCode = 0;

        for (int i = 0; i < count; i++) 
        {
            // A plain sum of the pair hashes does not depend on order. It is still consistent with
            // equals, because equal objects hold equal pairs.
            hashCode += pairs[i].hashCode();
        }
        return hashCode;
    }

    @Override
    public String toString() 
    {
        StringBuffer sb = new StringBuffer();
        listToBuffer(sb);
        return new String(sb);
    }
    
    public String toPrettyString() {
        StringBuffer sb = new StringBuffer();
        this.listToPrettyBuffer(sb, 0);
        return new String(sb);
    }

    public void list() 
    {
        list(new PrintWriter(System.out, true));
    }

    public void list(String prefix) 
    {
        list(new PrintWriter(System.out, true), prefix);
    }

    public void list(PrintStream anOut) 
    {
        list(new PrintWriter(anOut, true));
    }

    public void list(PrintStream anOut, String prefix) 
    {
        list(new PrintWriter(anOut, true), prefix);
    }

    public void list(PrintWriter aWriter) 
    {
        list(aWriter, EMPTY_STRING);
    }

    public void list(PrintWriter aWriter, String prefix) 
    {
        list(aWriter, prefix, true);
    }

    public void list(PrintWriter out, String prefix, boolean showPrefix) {
        AssocPair value;
        // Each nesting level indents four spaces more than its parent.
        String newPrefix = prefix + "    ";
        if (showPrefix) {
            out.print(prefix); 
        }
        out.println("{");
        for (int i = 0; i < count; i++) {
            value = pairs[i];
            // A nested Assoc prints its opening brace on the same line as "name=", so the prefix
            // is suppressed for it.
            if (value.value instanceof Assoc) {
                out.print(newPrefix + value.name + "=");
                ((Assoc) value.value).list(out, newPrefix, false);
            }
            else if (value.value instanceof byte[]) {
                out.println(newPrefix + value.name + "=byte[" + ((byte[])value.value).length + "]");
            } 
            else {
                out.println(newPrefix + value.name + "=" + value.value);
            }
        }
        out.println(prefix + "}");
    }

    @Override
    public Object clone() throws CloneNotSupportedException 
    {
        Assoc aTable;

        // An empty receiver gives a fresh Assoc with the default capacity. Otherwise the copy has
        // exactly count slots, so its next add grows the array.
        if (0 == count) 
        {
            return new Assoc();
        }
        aTable = new Assoc(count);
        for (int i = 0; i < count; i++) 
        {
            // Each pair is cloned, so the copy does not share AssocPair objects with the receiver.
            // The depth of copying below that depends on AssocPair.clone.
            aTable.pairs[i] = (AssocPair) pairs[i].clone();
        }
        aTable.count = count;
        return aTable;
    }

    /**
     * This method will take the parameter Assoc and return an Assoc which is
     * the union of the parameter Assoc and the Assoc on which the method was
     * invoked. The returned Assoc will be really be either the first two Assoc
     * merged or either of the parameter Assoc, so the original Assoc should be
     * discarded after this method is called.
     * 
     * @param src The Assoc to merge into the local Assoc.
     * @return An Assoc which is the merged Assoc.
     */
    public Assoc merge(Assoc src) 
    {
        // src.size() counts nested contents too. An src whose only pairs are empty nested Assoc
        // values still has a nonzero size.
        if (src == null || src.size() == 0) 
        {
            return this;
        } 
        else if (size() == 0) 
        {
            // The argument itself is returned, not a copy, so later changes to the result also
            // change src.
            return src;
        }
        boolean repeated;
        String[] srcNames = new String[src.getCount()];

        for (int i = 0; i < srcNames.length; i++) 
        {
            srcNames[i] = src.getNth(i).getName();
        }
        // Sorting puts repeated names next to each other. Both hasDuplicates and the repeat scan
        // below depend on that.
        Arrays.sort(srcNames);
        String[] localNames = new String[getCount()];

        for (int i = 0; i < localNames.length; i++) 
        {
            localNames[i] = getNth(i).getName();
        }
        Arrays.sort(localNames);
        // Even if the repeats are only among the local names, the source names are still walked
        // through this path.
        if (hasDuplicates(srcNames) || hasDuplicates(localNames)) 
        {
            //-- At least one of the two Assoc instances has repeated labels
            String previousName = srcNames[0];
            int iRepeats = 0;
            repeated = false;
            for (int i = 0; i < srcNames.length; i++) 
            {
                if (0 < i && srcNames[i].equals(previousName)) 
                { 
                    //-- The previous label was the same as this label
                    iRepeats++;
                    repeated = true;
                } 
                else 
                {
                    previousName = srcNames[i];
                    iRepeats = 0;
                    // This checks ahead so that the first name of a run already counts as repeated
                    // before its duplicate is reached.
                    if (i != srcNames.length - 1) 
                    {
                        repeated = previousName.equals(srcNames[i + 1]);
                    }
                }
                if (0 < iRepeats)
                {
                    continue;
                }
                if (repeated) 
                {
                    mergeRepeated(previousName, localNames, src, this);
                } 
                else 
                {
                    mergeSingle(previousName, localNames, src, this);
                }
            }
        } 
        else 
        {
            //-- None of the two Assoc instances has repeated labels
            for (int i = 0; i < srcNames.length; i++) 
            {
                // Both sides have unique names, so each source name is merged exactly once.
                mergeSingle(srcNames[i], localNames, src, this);
            }
        }
        return this;
    }

    /**
     * This method will do the merging of two Assoc instances for a particular
     * label in the case that the label appears only once in each of the two
     * Assoc instances.
     * 
     * Parameter atable will have no changes, but abasetable may have changes.
     * 
     * @param name The label whose values will be merged.
     * @param basenames A sorted list of the labels in abasetable.
     * @param atable An Assoc whose contents will be merged into abasetable.
     * @param abasetable The base or overriding Assoc for the merge operation.
     */
    private void mergeSingle(String name, String[] basenames, Assoc atable, Assoc abasetable) 
    {
        // basenames is the sorted snapshot taken before the merge began. Pairs appended during the
        // merge are not in it.
        int idx = indexOfName(name, basenames);
        if (-1 == idx) 
        {
            //-- The label is not in the base Assoc
            abasetable.append(name, atable.get(name));
        } 
        else 
        {
            //-- The label is in both the source and base Assoc, just once
            AssocPair abasevalue = abasetable.getNth(name, 0);
            AssocPair avalue = atable.getNth(name, 0);
            // Equal pairs need nothing. Two Assoc values merge recursively in place. In every
            // other case the source value is appended, so the base keeps its own value and the
            // name then repeats.
            if (!avalue.equals(abasevalue)) 
            {
                if (avalue.getValue() instanceof Assoc && abasevalue.getValue() instanceof Assoc) 
                {
                    AssocPair pair;

                    pair = abasevalue;
                    // The nested merge returns either the base Assoc, now changed, or the source
                    // Assoc. Whichever comes back is written into the base pair, along with the
                    // source pair's type.
                    pair.setValue(((Assoc) abasevalue.getValue()).merge((Assoc) avalue.getValue()), avalue.getType());
                } 
                else 
                {
                    abasetable.append(name, avalue.getValue());
                }
            }
        }
    }

    /**
     * This method will do the merging of two Assoc instances for a particular
     * label in the case that the label appears more than once in one or both of
     * the two Assoc instances.
     * 
     * Parameter atable will have no changes, but abasetable may have changes.
     * 
     * @param name The label whose values will be merged.
     * @param basenames A sorted list of the labels in abasetable.
     * @param atable An Assoc whose contents will be merged into abasetable.
     * @param abasetable The base or overriding Assoc for the merge operation.
     */
    private void mergeRepeated(String name, String[] basenames, Assoc atable, Assoc abasetable) 
    {
        boolean same;
        int idx = indexOfName(name, basenames);
        if (-1 == idx) 
        { //-- The label is not in the base Assoc
            int apos;
            // Every source occurrence is appended, in source order.
            int anames = atable.getCount(name);

            for (apos = 0; apos < anames; apos++) 
            {
                abasetable.append(name, atable.getNth(name, apos).getValue());
            }
        } 
        else 
        { //-- The label is in both the source and base Assoc
            int apos;
            int anames = atable.getCount(name);
            int bpos;
            int bnames = abasetable.getCount(name);
            ArrayList aAssocs = new ArrayList();
            ArrayList abaseAssocs = new ArrayList();

            // These lists record the positions, among the pairs of this name, that hold Assoc
            // values.
            for (apos = 0; apos < anames; apos++)
            {
                if (atable.getNth(name, apos).getValue() instanceof Assoc)
                {
                    aAssocs.add(new Integer(apos));
                }
            }
            for (bpos = 0; bpos < bnames; bpos++)
            {
                if (abasetable.getNth(name, bpos).getValue() instanceof Assoc)
                {
                    abaseAssocs.add(new Integer(bpos));
                }
            }
            int aassocnames = aAssocs.size();
            int abaseassocnames = abaseAssocs.size();
            int posn;
            AssocPair abasevalue;
            AssocPair avalue;
            
            // Assoc values are paired up by order of appearance, up to the smaller of the two
            // counts. For example, with 3 source Assocs and 2 base Assocs, the first two from each
            // side are merged and the third source Assoc is handled below.
            int setsize = (aassocnames <= abaseassocnames) ? aassocnames : abaseassocnames;
            int[] prevposn = new int[setsize];
            
            for (posn = 0; posn < setsize; posn++)
            {
                int aposn = ((Integer)aAssocs.get(posn)).intValue();
                int bposn = ((Integer)abaseAssocs.get(posn)).intValue();
                avalue = atable.getNth(name, aposn);
                abasevalue = abasetable.getNth(name, bposn);
                abasevalue.setValue(((Assoc)abasevalue.getValue()).merge((Assoc)avalue.getValue()), avalue.getType());
                // This records which source positions were consumed by the Assoc merge, so the
                // loop below skips them.
                prevposn[posn] = aposn;
            }
            for (apos = 0; apos < anames; apos++) 
            {
                same = false;
                for (posn = 0; posn < prevposn.length; posn++)
                {
                    if (apos == prevposn[posn])
                    {
                        same = true;
                        break;
                    }
                }
                if (!same)
                {
                    avalue = atable.getNth(name, apos);
                    same = false;
                    
                    // A leftover source value is appended only when no base pair of the same name
                    // is equal to it. bnames was captured before any appends, so the values
                    // appended here are not compared against each other.
                    for (bpos = 0; bpos < bnames; bpos++) 
                    {
                        abasevalue = abasetable.getNth(name, bpos);
                        
                        if (avalue.equals(abasevalue))
                        {
                            same = true;
                            break;
                        }
                    }
                    if (same == false) 
                    {
                        abasetable.append(avalue.getName(), avalue.getValue());
                    }
                }
            }
        }
    }

    /**
     * This method will tell the caller if a sorted array of strings has any
     * adjacent strings which are the same. As a special case, if there are no
     * entries at all or if only one string is in the array, it will return
     * false.
     * 
     * @param values A sorted list of strings to be checked for duplicates.
     * @return Whether there were any repeated labels.
     */
    private boolean hasDuplicates(String[] values) 
    {
        boolean result = false;

        // An empty, null or single-element array cannot contain a repeat.
        if (values == null || values.length <= 1) 
        {
            return result;
        }
        String previousValue = values[0];

        for (int i = 1; i < values.length; i++) 
        {
            // This assumes the array is sorted. Duplicates that are not adjacent are missed.
            if (previousValue.equals(values[i])) 
            {
                return true;
            }
            previousValue = values[i];
        }
        return result;
    }

    /**
     * This method will search an array of strings for a specific name and
     * return the index within the array if the string is found or it will
     * return -1 if the string is not in the array. A special case is if there
     * are no entries in the array, in which case -1 will be returned.
     * 
     * @param name String to be found in parameter values.
     * @param values An array of strings to be searched for parameter name.
     * @return The index of name within parameter values, or -1 if name is not
     *         in values.
     */
    private int indexOfName(String name, String[] values) 
    {
        int i;
        int result = -1;

        for (i = 0; i < values.length; i++) 
        {
            if (name.equals(values[i])) 
            {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * This constructor is used only by clone, to size the array to exactly the number of pairs
     * copied.
     */
    private Assoc(int defSize) 
    {
        pairs = new AssocPair[defSize];
        count = 0;
    }

    // Add key or replace value of existing key
    private void store(AssocKey ak, Object value, boolean replace, String type) 
    {

        // Validation happens before any change, so a rejected value never creates the intermediate
        // Assoc levels.
        if (null == ak) {
            throw new NullPointerException("Key can not be null");
        }
        if (null != value 
                && !(value instanceof String) 
                && !(value instanceof byte[])
                && !(value instanceof GlobalName) 
                && !(value instanceof Assoc)) 
        {
            throw new ClassCastException("Failed to cast " 
                    + (value.getClass()).getName() 
                    + " into a String, byte[], GlobalName, or Assoc");
        }
        final int l = ak.length();
        Assoc subAssoc;

        // An empty key is reported as a NullPointerException, not as an IllegalArgumentException.
        if (0 == l) {
            throw new NullPointerException("Key can not be empty");
        } else if (1 == l) {
            subAssoc = this;
        } else {
            // Missing intermediate levels are created here. An existing intermediate that is not
            // an Assoc throws ClassCastException.
            subAssoc = ensureAssoc(ak, 0, l);
        }
        String lastName = ak.lastName();

        if (replace) {
            // The match is made on the last part's name and index. A negative index selects the
            // first pair with that name.
            int i = subAssoc.indexOf(lastName, ak.indexAt(l - 1), false);
            if (0 <= i)
            {
                AssocPair ap = subAssoc.pairs[i];
                // Replacement keeps the pair's position and name and changes only its value and
                // type.
                ap.value = value;
                ap.type = type;
                return;
            }
        }
        subAssoc.addPair(lastName, value, type);
    }

    private Object getValue(AssocKey ak, int pos, int posMax) 
    {
        AssocPair pair = findPair(ak, pos, posMax);

        return (null == pair) ? null : pair.value;
    }

    private AssocPair findPair(AssocKey ak, int pos, int posMax) 
    {
        if (null == ak) 
        {
            throw new NullPointerException("Key can not be null");
        }
        String name = ak.nameAt(pos);
        int nth = ak.indexAt(pos);
        int i;

        // pos is moved forward here, and the recursive call below relies on the moved value.
        if (posMax <= ++pos) 
        { //-- Last part of key
            if (0 <= (i = indexOf(name, nth, false))) 
            {
                return pairs[i];
            }
        } 
        else 
        {
            // On intermediate parts without an index, isArray makes indexOf skip pairs of that
            // name that do not hold an Assoc.
            if (0 <= (i = indexOf(name, nth, true))) 
            {
                AssocPair ap = pairs[i];
                if (ap.value instanceof Assoc) 
                {
                    return ((Assoc)(ap.value)).findPair(ak, pos, posMax);
                }
                // A non-null name that leads to a non-Assoc value ends the search with null.
                // findNthPair throws in the same situation.
                if (null != name) 
                {
                    return null;
                }
            }
        }
        return null;
    }

    private AssocPair findNthPair(AssocKey ak, int i, int pos, int posMax) 
    {
        if (null == ak) 
        {
            throw new NullPointerException("Key can not be null");
        }
        String name = ak.nameAt(pos);
        int idx;

        // Only the last part uses the caller's index i. Intermediate parts use the index from the
        // key.
        if (posMax <= ++pos) 
        { //-- Last part of key
            if (0 <= (idx = indexOf(name, i, false))) 
            {
                return pairs[idx];
            }
        } 
        else 
        {
            if (0 <= (idx = indexOf(name, ak.indexAt(pos - 1), true))) 
            {
                AssocPair ap = pairs[idx];
                if (ap.value instanceof Assoc) 
                {
                    return ((Assoc) (ap.value)).findNthPair(ak, i, pos, posMax);
                } 
                else 
                {
                    throw new ClassCastException(ak.subKey(0, pos) + " is not an Assoc");
                }
            }
        }
        return null;
    }

    /**
     * Count all matches (similar to size) for the last part of the key.
     */
    private int countMatches(AssocKey ak, int pos, int posMax) 
    {
        String name;
        int nth;
        int result = 0;
        int idx;

        if (null == ak) 
        {
            throw new NullPointerException("Key can not be null");
        }
        if (0 == count) 
        {
            return result;
        }
        name = ak.nameAt(pos);
        nth = ak.indexAt(pos);
        if (posMax <= ++pos) 
        { // Last part of key
            // With no index on the last part, every pair with this name is counted. A null name
            // counts every pair.
            if (0 > nth) 
            {
                for (int i = 0; i < count; i++) 
                {
                    // Names are compared by reference, not with equals. The name in the key and
                    // the stored name must be the same String object for them to match.
                    if (pairs[i].name == name || null == name) 
                    {
                        ++result;
                    }
                }
            } 
            else 
            {
                if (0 <= (idx = indexOf(name, nth, false))) 
                {
                    ++result;
                }
            }
        } 
        else 
        {
            // With no index on an intermediate part, the count is summed over every nested Assoc
            // of that name. Pairs of that name that are not Assoc values are skipped.
            if (0 > nth) 
            {
                for (int i = 0; i < count; i++) 
                {
                    AssocPair pair = pairs[i];
                    if ((pair.name == name || null == name)
                            && (pair.value instanceof Assoc)) 
                    {
                        result += ((Assoc) pair.value).countMatches(ak, pos, posMax);
                    }
                }
            } 
            else 
            {
                if (0 <= (idx = indexOf(name, nth, false))) 
                {
                    AssocPair pair = pairs[idx];
                    if (pair.value instanceof Assoc) 
                    {
                        result += ((Assoc) pair.value).countMatches(ak, pos, posMax);
                    } 
                    else 
                    {
                        // With an explicit index, a path through a value that is not an Assoc is
                        // an error rather than a zero count.
                        throw new ClassCastException(ak.subKey(0, pos) + " is not an Assoc");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Determine the size of an object in this AssocTable.
     */
    private int sizeOf(AssocKey ak, int pos, int posMax) 
    {
        String name;
        int nth;
        int result = 0;
        int idx;

        if (null == ak) 
        {
            throw new NullPointerException("Key can not be null");
        }
        if (0 == count) 
        {
            return result;
        }
        name = ak.nameAt(pos);
        nth = ak.indexAt(pos);
        if (posMax <= ++pos) 
        { //-- Last part of key
            if (0 > nth) 
            {
                for (int i = 0; i < count; i++) 
                {
                    AssocPair pair = pairs[i];
                    if (pair.name == name || null == name) 
                    {
                        if (pair.value instanceof Assoc) 
                        {
                            // A nested Assoc contributes its full size here, without the extra 1
                            // that size() adds for the pair holding it.
                            result += ((Assoc) pair.value).size();
                        } 
                        else 
                        {
                            ++result;
                        }
                    }
                }
            } 
            else 
            {
                if (0 <= (idx = indexOf(name, nth, false))) 
                {
                    AssocPair pair = pairs[idx];
                    if (pair.value instanceof Assoc) 
                    {
                        result += ((Assoc) pair.value).size();
                    } 
                    else 
                    {
                        ++result;
                    }
                }
            }
        } 
        else
        {
            if (0 > nth) 
            {
                for (int i = 0; i < count; i++) 
                {
                    AssocPair pair = pairs[i];
                    if ((pair.name == name || null == name) 
                            && (pair.value instanceof Assoc)) 
                    {
                        result += ((Assoc) pair.value).sizeOf(ak, pos, posMax);
                    }
                }
            } 
            else 
            {
                if (0 <= (idx = indexOf(name, nth, false))) 
                {
                    AssocPair pair = pairs[idx];
                    if (pair.value instanceof Assoc) 
                    {
                        result += ((Assoc) pair.value).sizeOf(ak, pos, posMax);
                    } 
                    else 
                    {
                        throw new ClassCastException(ak.subKey(0, pos) + " is not an Assoc");
                    }
                }
            }
        }
        return result;
    }

    private Object removeEntry(AssocKey ak, int pos, int posMax) 
    {
        if (null == ak) 
        {
            throw new NullPointerException("Key can not be null");
        }
        String name = ak.nameAt(pos);
        int nth = ak.indexAt(pos);
        int idx;

        if (posMax <= ++pos) 
        { //-- Last part of key
            if (0 <= (idx = indexOf(name, nth, false))) 
            {
                Object result = pairs[idx].value;
                // This removes the pair and shifts later pairs left, as removeNth does.
                count--;
                for (; idx < count; idx++) 
                {
                    pairs[idx] = pairs[idx + 1];
                }
                pairs[count] = null;
                return result;
            }
        } 
        else
        {
            if (0 <= (idx = indexOf(name, nth, true))) 
            {
                AssocPair ap = pairs[idx];
                if (ap.value instanceof Assoc) 
                {
                    return ((Assoc) ap.value).removeEntry(ak, pos, posMax);
                } 
                else 
                {
                    // If the intermediate part is found but is not an Assoc, this throws, whereas
                    // findPair returns null in that case.
                    throw new ClassCastException(ak.subKey(0, pos) + " is not an Assoc");
                }
            }
        }
        return null;
    }

    // Might be duplicating tag.
    private void putAt(AssocKey ak, Object value, int idx, String type) 
    {
        Assoc subAssoc;

        if (null == ak) 
        {
            throw new NullPointerException("Key can not be null");
        }
        if (null != value 
                && !(value instanceof String) 
                && !(value instanceof byte[])
                && !(value instanceof GlobalName) 
                && !(value instanceof Assoc)) 
        {
            throw new ClassCastException("Failed to cast " 
                    + (value.getClass()).getName() 
                    + " into a String, byte[], GlobalName, or Assoc");
        }
        final int l = ak.length();
        if (0 == l) 
        {
            throw new NullPointerException("Key can not be empty");
        } 
        else if (1 == l) 
        {
            subAssoc = this;
        } 
        else 
        {
            subAssoc = ensureAssoc(ak, 0, l);
        }
        // Only the last key part's name is passed on. Its index is ignored here, and idx controls
        // the position instead.
        subAssoc.addPairAt(ak.lastName(), value, idx, type);
    }

    private Assoc ensureAssoc(AssocKey ak, int pos, int posMax) 
    {
        String name = ak.nameAt(pos);
        int nth = ak.indexAt(pos);
        int i;

        // The last part names the pair itself, so the Assoc that should hold it is this one.
        if (posMax <= ++pos) 
        { //-- Last part of key
            return this;
        } 
        else 
        {
            // isArray is false here, so a matching non-Assoc pair throws instead of being skipped.
            // The skipping applies in findPair.
            if (0 <= (i = indexOf(name, nth, false))) 
            {
                AssocPair ap = pairs[i];
                if (ap.value instanceof Assoc) 
                {
                    return ((Assoc) (ap.value)).ensureAssoc(ak, pos, posMax);
                } 
                else 
                {
                    throw new ClassCastException(ak.subKey(0, pos) + " is not an Assoc");
                }
            } 
            else 
            {
                // Capacity grows by a fixed ARRAY_INC of 8 slots, copying the existing pairs.
                if (count >= pairs.length) 
                {
                    AssocPair[] oldPairs = pairs;
                    pairs = new AssocPair[count + ARRAY_INC];
                    for (int j = 0; j < count; j++) 
                    {
                        pairs[j] = oldPairs[j];
                    }
                }
                Assoc value = new Assoc();
                // The type string is the literal "Assoc", the same simple name that append records
                // for Assoc values.
                pairs[count] = new AssocPair(name, value, "Assoc");
                count++;
                // The new Assoc is empty, so every deeper level of the path is created too.
                return value.ensureAssoc(ak, pos, posMax);
            }
        }
    }

    /**
     * Return the index within the Assoc for which a name and/or an index match.
     * Either name or nth is used individually or if both are non-blank, then
     * they are used to select from parts which have the same name.
     * 
     * @param name Object name.
     * @param nth Object index.
     * @param isArray When set and nth is negative, only pairs holding an Assoc
     *            match.
     * @return Index of the pair within the Assoc which matches the name and/or
     *         index. -1 is returned if a match is not found.
     */
    private int indexOf(String name, int nth, boolean isArray) 
    {
        int idx = 0;

        // An explicit index turns off the Assoc-only filter.
        if (0 <= nth) 
        {
            isArray = false;
        }
        for (int i = 0; i < count; i++) 
        {
            AssocPair ap = pairs[i];
            // Names are compared by reference. A null name matches every pair.
            if ((ap.name == name || null == name)
                    && (!isArray || (ap.value instanceof Assoc))) 
            {
                // nth counts down once per match. With nth = 2 the third match is returned. A
                // negative nth returns the first match.
                if (0 >= (nth--)) 
                {
                    return idx;
                }
            }
            // idx always equals i. It counts every pair, not only the matches.
            idx++;
        }
        return -1;
    }

    private void addPair(String name, Object value, String type) 
    {
        // The last key part must be non-empty even when the key as a whole was accepted.
        if (name == null || name.length() == 0) 
        {
            throw new NullPointerException("Key can not be empty");
        }
        if (count >= pairs.length) {
            AssocPair[] oldPairs = pairs;

            pairs = new AssocPair[count + ARRAY_INC];
            for (int i = 0; i < count; i++) 
            {
                pairs[i] = oldPairs[i];
            }
        }
        pairs[count] = new AssocPair(name, value, type);
        count++;
    }

    /**
     * Insert a pair into the Assoc at the specified nth. If the specified
     * insert point is not found, the pair stays at the end of the Assoc.
     * 
     * @param name Name of the pair.
     * @param value Value of the pair.
     * @param nth Position where the pair should be inserted.
     * @param type Type identifier
     */
    private void addPairAt(String name, Object value, int nth, String type) 
    {
        // The pair is first appended to the end. The index lookup below then finds the existing
        // pair of that name that it should come before.
        addPair(name, value, type);
        if (0 > nth) 
        {
            return;
        }
        int idx = indexOf(name, nth, false);
        // If no such pair exists, or the match is the new pair itself, the pair stays at the end.
        // For example, if the name occurs twice already and nth = 5, nothing moves.
        if (0 > idx || (count - 1) <= idx) 
        {
            return;
        }
        AssocPair ap = pairs[count - 1];

        // Pairs from idx onward shift right one slot, and the new pair takes slot idx. For
        // example, [a, b, a*] with nth 1 stays unchanged, and with nth 0 it becomes [a*, a, b].
        for (int i = count - 1; idx < i; --i) 
        {
            pairs[i] = pairs[i - 1];
        }
        pairs[idx] = ap;
    }

    protected void listToBuffer(StringBuffer aBuf) 
    {
        aBuf.append('{');
        aBuf.append(' ');
        for (int i = 0; i < count; i++) 
        {
            AssocPair value = pairs[i];
            aBuf.append(value.name);
            aBuf.append('=');
            // Values print in place: nested Assoc values recursively, null as "null" and byte
            // arrays as their length only.
            if (value.value instanceof Assoc) {
                ((Assoc) value.value).listToBuffer(aBuf);
            }
            else if (null == value.value) {
                aBuf.append("null");
            } 
            else if (value.value instanceof byte[]) {
                aBuf.append("byte[");
                aBuf.append(Integer.toString(((byte[])value.value).length));
                aBuf.append(']');
            }
            else {
                aBuf.append(value.value.toString());
            }
            aBuf.append(' ');
        }
        aBuf.append('}');
    }
    
    protected void listToPrettyBuffer(StringBuffer aBuf, int level) {
        
        char[] spc = {' '};
        StringBuffer prefix = new StringBuffer(level * 2);
        for (int j = 0; j < level; j++) {
            prefix.append("  ");
        }
        
        aBuf.append("{");
        for (int i = 0; i < count; ++i) {
            aBuf.append('\n');
            aBuf.append(prefix);
            aBuf.append("  ");
            AssocPair value = pairs[i];
            aBuf.append(value.name);
            aBuf.append('=');
            // Values that are not an Assoc, null, byte[], String or GlobalName print nothing after
            // the "=".
            if (value.value instanceof Assoc) {
                ((Assoc) value.value).listToPrettyBuffer(aBuf, level + 1);
            }
            else if (null == value.value) {
                aBuf.append("null");
            } 
            else if (value.value instanceof byte[]) {
                aBuf.append("byte[");
                aBuf.append(Integer.toString(((byte[])value.value).length));
                aBuf.append(']');
            }
            else if (value.value instanceof String) {
                aBuf.append(value.value);
            }
            else if (value.value instanceof GlobalName) {
                // Calls GlobalName.toString(false), not the plain toString().
                aBuf.append(((GlobalName) value.value).toString(false));
            }
            aBuf.append(' ');
        }
        aBuf.append('\n');
        aBuf.append(prefix);
        aBuf.append('}');
    }

    private void readState(ObjectInputStream anIn) throws IOException, ClassNotFoundException 
    {
        // Fields are read in the same order that writeState writes them: count first, then the
        // array.
        count = anIn.readInt();
        pairs = (AssocPair[])anIn.readObject();
    }

    private void writeState(ObjectOutputStream anOut) throws IOException {
        anOut.writeInt(count);
        anOut.writeObject(pairs);
    }
}
