package com.tibco.sdk.metadata;

import com.tibco.sdk.MRuntimeException;

/**
 * A DottedPath consists of a sequence of components separated by a '.', like
 * this:  "*.name[1].first_name".  Some components may be indexable as if they
 * were arrays: "name[1]".  A component named '*' and an empty component are
 * both stored as a wildcard.
 *
 */
public final class DottedPath
{
    /**
     * Construct an "empty" path.  A path always matches this path.
     */
    public
    DottedPath()
    {
        // Null elements mean the empty path, which every path starts with.
        elements = null;
    }

    /**
     * Construct a dotted path from its {@link String} representation.
     * <OL>
     * <LI>An empty component, as between two adjacent separators, is treated
     * like "*".
     * <LI>A trailing name followed by brackets, as in "name[n]", means that
     * the given name is indexable.  The brackets must contain an integer.
     * <LI>A component name of "*" is stored as a wildcard.
     * </OL>
     *
     * @param pathstr the string containing a dotted path.
     */
    public
    DottedPath(String pathstr)
    {
        // Both null and "" give the empty path.
        if (null == pathstr)
        {
            elements = null;
            return;
        }
        // Components collect here, starting with room for 8. Each component is a String, null for
        // a wildcard, or a MemberKey for "name[n]".
        Object[] smart = new Object[8];
        int length = pathstr.length();
        int offset = 0;
        int index = 0;
        boolean last = false;
        if (0 == length)
        {
            elements = null;
            return;
        }
        // Break the dotted path into component names and, for indexable
        // components, an integer.
        do
        {
            // A missing '.' marks the final component. Adjacent or trailing dots give empty names,
            // so "a..b" becomes [a, *, b] and "x." becomes [x, *].
            int endix = pathstr.indexOf('.', offset);
            if (0 > endix)
            {
                endix = length;
                last = true;
            }
            String name = pathstr.substring(offset, endix);
            int namelen = name.length();
            int nextoff = endix + 1;
            int ix = -1;

            // An index is taken only when the component ends in ']' and contains '['. "name[1]"
            // becomes MemberKey("name", 1), while "name[x]" fails to parse and is kept whole as
            // the plain name "name[x]".
            if (0 < namelen && ']' == name.charAt(namelen - 1))
            {
                int ixo = name.indexOf('[');
                if (0 <= ixo)
                {
                    // name includes index, as in "element[1]".
                    try
                    {
                        ix = Integer.parseInt(name.substring(ixo + 1, namelen - 1));
                        // Names are interned so that they can be compared with == against
                        // WILDCARD, EMPTY_NAME and other path components.
                        name = name.substring(0, ixo).intern();
                    }
                    catch (Exception ex)
                    {
                        name = name.intern();
                    }
                } else
                {
                    name = name.intern();
                }
            } else
            {
                name = name.intern();
            }
            offset = nextoff;

            // The buffer grows by half once full: 8 to 12, then 12 to 18. Since it starts at 8,
            // index is at least 8 whenever this runs.
            if (smart.length <= index)
            {
                // allocate bigger array
                Object[] newbuff = smart;
                int newlen = index + index / 2;

                smart = new Object[newlen];
                // copy the old into the new
                for ( int ii = 0 ; ii < index ; ++ii)
                {
                    smart[ii] = newbuff[ii];
                }
            }
            // "*" and "" both become null. "*[2]" is stored as MemberKey(null, 2).
            if (WILDCARD == name || EMPTY_NAME == name)
            {
                name = null;
            }
            if (-1 == ix)
            {
                smart[index++] = name;
            } else
            {
                smart[index++] = new MemberKey(name, ix);
            }
        } while (!last);
        // If the allocated buffer is exactly the size needed, use it for the
        // dotted path array.  Otherwise, truncate it.
        if (smart.length == index)
            elements = smart;
        else if (0 == index)
            elements = null;
        else
        {
            // The array is trimmed to the exact component count, so elements.length is the path
            // size.
            elements = new Object[index];
            for (int ii = 0; ii < index; ++ii)
            {
                elements[ii] = smart[ii];
            }
        }
    }

    /**
     * Determines whether this path begins with the indicated path.
     */
    public
    boolean startsWith(DottedPath path)
    {
        return matchesAt(path, 0);
    }

    /**
     * Returns true if and only if our path uses the given path object starting
     * at the given index.
     */
    public
    boolean matchesAt(DottedPath path, int start)
    {
        if (this == path)
        {
            return true;
        }
        // An empty argument matches any path at any start, even an empty one.
        if (null == path.elements)
        {
            return true;
        }
        Object[] otherelements = path.elements;
        if (null == elements)
        {
            if (null == otherelements)
                return true;
            else
                return false;
        }
        int length = otherelements.length;
        // The argument must fit entirely within this path from start onward, so a negative start,
        // as endsWith gives for a longer argument, never matches.
        if (0 > start || length + start > elements.length)
        {
            return false;
        }
        for (int ii = 0; ii < length; ++ii)
        {
            Object cmp = otherelements[ii];
            Object mt = elements[start + ii];
            // Identity is tested first since names are interned. A null (wildcard) here matches
            // only another null, not an arbitrary name.
            if (mt != cmp && (null == mt || null == cmp || !mt.equals(cmp)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Determines whether this path ends with the given path.  The path components
     * that match are flush to the end of this path.
     */
    public
    boolean endsWith(DottedPath path)
    {
        // The start is the size difference. For example, "a.b.c" ends with "b.c" when matched at 3
        // - 2 = 1.
        return matchesAt(path, size() - path.size());
    }

    /**
     * Determines if two dotted path objects represent the same dotted path.
     *
     * @param arg the object to be compared with this one.
     *
     * @return true if both represent the same dotted path.
     */
    @Override
    public boolean
    equals(Object arg)
    {
        if (this == arg)
        {
            return true;
        }
        if (arg instanceof DottedPath)
        {
            DottedPath that = (DottedPath) arg;

            if (null == elements)
            {
                if (null == that.elements)
                    return true;
                else
                    return false;
            }
            if (null == that.elements)
            {
                return false;
            }
            Object[] otherelements = that.elements;
            int length = elements.length;
            if (otherelements.length != length)
            {
                return false;
            }
            for (int ii = 0; ii < length; ++ii)
            {
                // Identity covers two wildcards and equal interned names; a wildcard equals only
                // another wildcard.
                if (elements[ii] == otherelements[ii])
                {
                    continue;
                }
                if (null == elements[ii] || !elements[ii].equals(otherelements[ii]))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Computes a hash code that agrees with equals: equal names, indexes and wildcards give equal
     * codes.
     */
    @Override
    public int
    hashCode()
    {
        return java.util.Arrays.hashCode(elements);
    }

    /**
     * Produce a new subpath from this path, starting at the given index.
     */
    public DottedPath
    subpath(int startIndex)
    {
        if (null != elements)
        {
            return subpath(startIndex, elements.length);
        } else
        {
            // An empty path has no valid start index.
            throw new MRuntimeException("AESDKJ-0444", Integer.toString(startIndex), "0");
        }
    }

    /**
     * Produce a new subpath from this path, starting at the given index and ending
     * just before the end index.
     */
    public DottedPath
    subpath(int startIndex, int end)
    {
        if (0 > startIndex)
        {
            throw new MRuntimeException("AESDKJ-0443", Integer.toString(startIndex));
        }
        int length = (null == elements) ? 0 : elements.length;
        // startIndex must lie inside the path, so subpath(length, length) throws rather than
        // returning an empty path.
        if (length <= startIndex)
        {
            throw new MRuntimeException("AESDKJ-0444", Integer.toString(startIndex), Integer.toString(length));
        }
        if (length < end)
        {
            throw new MRuntimeException("AESDKJ-0446", Integer.toString(end), Integer.toString(length));
        }
        int ii;
        int newLen = end - startIndex;
        if (0 > newLen)
        {
            throw new MRuntimeException("AESDKJ-0445", Integer.toString(startIndex), Integer.toString(end));
        } else if (0 == newLen)
        {
            // startIndex equal to end gives the empty path.
            return new DottedPath();
        } else
        {
            Object[] newel = new Object[newLen];

            for (ii = 0; ii < newLen; ++ii)
            {
                newel[ii] = elements[startIndex + ii];
            }
            // The new array is handed over directly; the protected constructor does not copy it.
            return new DottedPath(newel);
        }
    }

    /**
     * Produces a new DottedPath object that is the same as this one except
     * that all occurrences of the first name have been replaced by the second
     * name.
     *
     * @param oldName the name to be replaced in the path elements
     *
     * @param newName the name with which the old name will be replaced
     *
     * @see #replaceAt
     */
    public DottedPath
    replaceName(String oldName, String newName)
    {
        if (null == elements)
        {
            return this;
        } else
        {
            int length = elements.length;
            Object[] newel = new Object[length];

            // null, "*" and "" all mean wildcard, for both the old and the new name.
            if (null != oldName)
            {
                oldName = oldName.intern();
                if (WILDCARD == oldName  || EMPTY_NAME == oldName)
                {
                    oldName = null;
                }
            }
            if (null != newName)
            {
                newName = newName.intern();
                if (WILDCARD == newName  || EMPTY_NAME == newName)
                {
                    newName = null;
                }
            }
            for (int ii = 0; ii < length; ++ii)
            {
                Object curelt = elements[ii];
                // A wildcard oldName replaces every component. A MemberKey match is replaced by
                // the bare name, so its index is lost: "a[1].b" with "a" replaced by "c" gives
                // "c.b".
                if (oldName == curelt || null == oldName)
                {
                    newel[ii] = newName;
                } else if (curelt instanceof MemberKey)
                {
                    if (((MemberKey) curelt).name == oldName)
                    {
                        newel[ii] = newName;
                    } else
                    {
                        newel[ii] = curelt;
                    }
                } else
                {
                    newel[ii] = curelt;
                }
            }
            return new DottedPath(newel);
        }
    }

    /**
     * Creates a new dotted path that is the same as the original except for the
     * indicated name.
     *
     * @param index index (0 based) of the element to change
     *
     * @param newName the name to change to
     *
     * @see #replaceName
     */
    public DottedPath
    replaceAt(int index, String newName)
    {
        if (0 > index)
        {
            throw new MRuntimeException("AESDKJ-0447", Integer.toString(index));
        }
        int length = (null == elements) ? 0 : elements.length;
        if (length <= index)
        {
            throw new MRuntimeException("AESDKJ-0442", Integer.toString(index), Integer.toString(length));
        }
        // Cannot be null here because length was checked above.
        length = elements.length;
        Object[] newel = new Object[length];
        int ii;

        for (ii = 0; ii < index; ++ii)
        {
            newel[ii] = elements[ii];
        }

        if (null != newName)
        {
            newName = newName.intern();
            if (WILDCARD == newName  || EMPTY_NAME == newName)
            {
                newName = null;
            }
        }
        // The replaced component becomes a plain name, dropping any index it had.
        newel[ii++] = newName;
        for (; ii < length; ++ii)
        {
            newel[ii] = elements[ii];
        }
        return new DottedPath(newel);
    }

    /**
     * Creates a new dotted path with the given name added at the beginning.
     *
     * @param name the name to be added
     *
     * @return a DottedPath object that starts with the given name followed
     * by all of the elements that are part of this path
     */
    public DottedPath
    prepend(String name)
    {
        Object[] newel;

        if (null == elements)
        {
            newel = new Object[1];
        } else
        {
            int length = elements.length;
            newel = new Object[length + 1];
            for (int ii = 0; ii < length; ++ii)
            {
                newel[1 + ii] = elements[ii];
            }
        }
        // As in append, null, "*" and "" become a wildcard.
        if (null != name)
        {
            name = name.intern();
            if (WILDCARD == name  || EMPTY_NAME == name)
            {
                name = null;
            }
        }
        newel[0] = name;
        return new DottedPath(newel);
    }

    /**
     * Creates a new dotted path with the given name added at the end.
     *
     * @param name the name to be added
     *
     * @return a DottedPath object that starts with all of the elements that
     * are part of this path followed by the given name
     */
    public DottedPath
    append(String name)
    {
        if (null != name)
        {
            name = name.intern();
            if (WILDCARD == name  || EMPTY_NAME == name)
            {
                name = null;
            }
        }
        Object[] newel;

        if (null == elements)
        {
            newel = new Object[1];
            newel[0] = name;
        } else
        {
            int length = elements.length;
            newel = new Object[length + 1];
            for (int ii = 0; ii < length; ++ii)
            {
                newel[ii] = elements[ii];
            }
            newel[length] = name;
        }
        return new DottedPath(newel);
    }

    /**
     * Produces a new DottedPath by appending the given DottedPath to the end of
     * this one.
     */
    public DottedPath
    concat(DottedPath arg)
    {
        // Returns this or arg itself without copying. Nothing in this class writes into elements
        // after construction, so paths can share arrays.
        if (null == arg)
        {
            return this;
        }
        if (null == arg.elements)
        {
            return this;
        }
        if (null == elements)
        {
            return arg;
        }
        Object[] otherelements = arg.elements;
        int length = elements.length;
        int total = length + otherelements.length;
        Object[] newelements = new Object[total];
        int ii;

        for (ii = 0; ii < length; ++ii)
        {
            newelements[ii] = elements[ii];
        }
        for (; ii < total; ++ii)
        {
            newelements[ii] = otherelements[ii - length];
        }
        return new DottedPath(newelements);
    }

    /**
     * Reveals the number of elements in the dotted path.
     *
     * @return the size of the dotted path
     */
    public int
    size()
    {
        return (null == elements) ? 0 : elements.length;
    }

    /**
     * Obtain the name of the component at a given position in the path.
     * This will be null if the component is a wildcard component.
     *
     * @param index the index of the desired component
     *
     * @return the name of the component at the given position
     *
     * @exception <code>MRuntimeException</code> if the given index is less than zero or greater than or
     * equal to the length
     */
    public String
    getNameAt(int index)
    {
        int length = (null == elements) ? 0 : elements.length;
        if (0 > index)
        {
            throw new MRuntimeException("AESDKJ-0447", Integer.toString(index));
        } else if (length <= index)
        {
            throw new MRuntimeException("AESDKJ-0442", Integer.toString(index), Integer.toString(length));
        } else
        {
            Object elt = elements[index];
            // A wildcard returns null. A MemberKey returns its name, which is null for "*[n]".
            if (elt instanceof String || null == elt)
            {
                return (String) elt;
            }
            return ((MemberKey) elt).name;
        }
    }

    /**
     * Determine the index of the component at a given position in the path.
     *
     * @param index the index of the desired component
     *
     * @return the index of the component at the given position in the path;
     * -1 if there is no index
     *
     * @exception <code>MRuntimeException</code> if the given index is less than zero or greater than or
     * equal to the length
     */
    public int
    getIndexAt(int index)
    {
        int length = (null == elements) ? 0 : elements.length;
        if (0 > index)
        {
            throw new MRuntimeException("AESDKJ-0447", Integer.toString(index));
        } else if (length <= index)
        {
            throw new MRuntimeException("AESDKJ-0442", Integer.toString(index), Integer.toString(length));
        } else
        {
            Object elt = elements[index];

            // Plain names and wildcards carry no index.
            if (elt instanceof String)
            {
                return -1;
            }
            if (null == elt)
            {
                return -1;
            }
            return ((MemberKey) elt).index;
        }
    }

    /**
     * Returns the final name in the path.
     */
    public final String
    getLastName()
    {
        if (null == elements)
        {
            return null;
        }
        // Any non-null elements array has at least one component, because every construction path
        // that would leave it empty stores null instead.
        Object elt = elements[elements.length  - 1];
        if (elt instanceof String || null == elt)
        {
            return (String) elt;
        }
        return ((MemberKey) elt).name;
    }

    /**
     * Determine if this path refers to an empty path.  It either was a null
     * object, or no names were found when parsing it from a string.
     */
    public final boolean
    isEmpty()
    {
        return null == elements;
    }

    /**
     * Computes the string representation of the dotted path.
     *
     * @return the representation of this dotted path as a string.
     */
    @Override
    public String
    toString()
    {
        if (null == elements)
        {
            // The empty path prints as "", which the String constructor reads back as the empty
            // path.
            return "";
        }
        StringBuffer sbuf = new StringBuffer();
        int length = elements.length;
        for ( int ii = 0; ii < length ; ++ii)
        {
            if (0 < ii)
            {
                sbuf.append('.');
            }
            Object elt = elements[ii];
            if (elt instanceof String)
            {
                sbuf.append(elt.toString());
            } else if (null == elt)
            {
                // Wildcards print as "*", so "*[2]" round-trips through toString and the String
                // constructor.
                sbuf.append('*');
            } else
            {
                if (null == ((MemberKey) elt).name)
                {
                    sbuf.append('*');
                } else
                {
                    sbuf.append(((MemberKey) elt).name);
                }
                sbuf.append('[');
                sbuf.append(Integer.toString(((MemberKey) elt).index));
                sbuf.append(']');
            }
        }
        return new String(sbuf);
    }

    /**
     * Produces a dotted path from an array that is assumed to have interned
     * strings in all of the elements.
     */
    protected
    DottedPath(Object[] list)
    {
        // Callers must pass interned names and null for wildcards, since comparisons elsewhere
        // rely on ==.
        elements = list;
    }

    private Object[] elements;

    /**
     * Interned so that == comparisons in parsing and replacement match these constants.
     */
    static final String WILDCARD = "*".intern();
    static final String EMPTY_NAME = "".intern();
}
