package com.tibco.pof.entity;

import com.tibco.pof.util.Strings;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Special Map implementation that stores more or less flat StringLists. All operations are delegated to the
 * underlying HashMap
 *
 * StringLists are written in the form A/B/C; "%" and "/" inside segments are escaped
 * as "%25" and "%2f", and a null segment is written as the reserved keyword.
 *
 */
public class StringListMap extends AbstractMap implements Serializable, Cloneable
{

    /**
     * List of string segments that prints itself in the escaped slash-separated form.
     */
    protected class StringList extends java.util.ArrayList
    {

        protected StringList(int size)
        {
            super(size);
        }

        protected StringList(String aString)
        {
            // Empty segments are kept, so "A//B" reads back as three segments; an empty string
            // reads back as an empty list.
            String[] segments = aString.length() == 0 ? new String[0] : aString.split("/", -1);

            for (int i = 0; i < segments.length; i++)
            {
                String segment = segments[i];
                //The reserved keyword stands for the null value
                if (segment != null && segment.equals(StringListMap.RESERVED_NULL_KEYWORD))
                {
                    // The reserved keyword stands for the null segment.
                    add(null);
                }
                else
                {
                    // Other segments are unescaped, so "a%2fb" gives back "a/b".
                    add(unescapeSegment(segment));
                }
            }
        }

        public String toString()
        {
            return joinSegments(this);
        }
    }

    private Map map;
    public static final String RESERVED_NULL_KEYWORD = "_null_";
    public StringListMap()
    {
        super();
        map = new HashMap();
    }

    public StringListMap(Map aMap)
    {
        super();
        map = new HashMap(aMap);
    }

    public Set entrySet()
    {
        return map.entrySet( );
    }

    /**
     * Every non-null value is stored as a StringList; null is stored as it is, and other types are
     * refused.
     */
    public Object put(Object key, Object value) {
        if (value == null) {
            return map.put(key, value);
        }
        if (value instanceof StringList) {
            return map.put(key, value);
        }
        if (value instanceof List) {
            // The list is joined and then parsed again, so its elements must be Strings or null
            // and are copied.
            return map.put(key, new StringList(joinSegments((List) value)));
        }
        if (value instanceof String) {
            return map.put(key, new StringList((String) value));
        }
        throw new RuntimeException("Cannot put a value of type " + value.getClass().getName() + " into a StringListMap");
    }

    //
    // Map specific helpers
    public void addToList(String key, String value) {
        // The reserved keyword would read back as null, so it cannot be stored as a value.
        if (null != value && value.equals(RESERVED_NULL_KEYWORD)) {
            throw new IllegalArgumentException("Cannot set value " + value + " for key " + key + ". This value is reserved");
        }
        List vList = (List)get(key);

        if (vList == null) {
            // The new list is put into the map before the value is added, so the value added is
            // held in the map.
            vList = new StringList(11);
            put(key, vList);
        }
        vList.add(value);
    }

    public void removeFromList(String aKey, String aValue) {

        List vList = (List)get(aKey);
        if (vList != null) {
            vList.remove(aValue);
        }
    }

    public List getList(String key) {
        return (List)get(key);
    }

    public Object clone() {
        // The new map holds the same StringList objects as this one, so changes to a list show in
        // both maps.
        return new StringListMap(this);
    }

    private static String escapeSegment(String segment) {

         // "%" must be escaped first, otherwise the "%" brought in by "%2f" would be escaped
         // again.
         segment = Strings.replaceAll(segment, "%", "%25"); //escape the escape char
         segment = Strings.replaceAll(segment, "/", "%2f"); //escape the path delim
         return segment;
    }

    private static String unescapeSegment(String segment) {
        // Unescaping runs in the reverse order, so "%252f" gives back "%2f" and not "/".
        segment = Strings.replaceAll(segment, "%2f", "/"); //unescape the path delim
        segment = Strings.replaceAll(segment, "%25", "%"); //unescape the escape char
        return segment;
    }

    private static String joinSegments(List segments) {
        StringBuffer sb = new StringBuffer();
        int size = segments.size();
        for(int i=0; i<size; i++) {

            String value = (String)segments.get(i);

            if (value == null)
            {
                //Null value encountered, add the reserved keyword
                sb.append(RESERVED_NULL_KEYWORD);
            }
            else
           {
               sb.append(escapeSegment(value));
            }

            // No slash follows the last segment.
            if((i + 1) < size) {
                sb.append('/');
            }
        }
        return sb.toString();
    }

}
