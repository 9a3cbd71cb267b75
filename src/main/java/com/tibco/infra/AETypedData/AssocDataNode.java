/*
 * An ordered list of named attributes in which a name may repeat, backed by a Vector of
 * NamedDataAttribute entries. Lookups scan from the front with equals on the name, so get, put and
 * remove act on the first match, and getNth(name, level) reaches later duplicates. Only append and
 * insert add entries.
 */
package com.tibco.infra.AETypedData;

import java.util.Enumeration;
import java.util.Vector;

public class AssocDataNode extends DataNode
{
    Vector entries;

    public AssocDataNode()
    {
        super (DataTypes.assocList_type);
        entries = new Vector();
    }

    /**
     * Replaces only the first entry with this name, keeping its position, and returns the entry it
     * replaced; when no entry has the name, nothing is stored and null is returned.
     */
    public NamedDataAttribute put (String name, DataAttribute value)
    {
        NamedDataAttribute result = null;

        for (int i=0; i < entries.size(); i++)
        {
            if (((NamedDataAttribute)entries.elementAt(i)).getName().equals(name))
            {
                result = (NamedDataAttribute)entries.elementAt(i);
                entries.setElementAt(new NamedDataAttribute(name, value), i);
                break;
            }
        }
        return result;
    }

    public void append (String name, DataAttribute value)
    {
        entries.addElement(new NamedDataAttribute(name, value));
    }

    public void insert (String name, DataAttribute value, int start)
    {
        entries.insertElementAt(new NamedDataAttribute(name, value), start);
    }

    public NamedDataAttribute get (String name)
    {
        Enumeration e = entries.elements();

        while (e.hasMoreElements())
        {
            NamedDataAttribute entry = (NamedDataAttribute)e.nextElement();
            if (entry.getName().equals(name))
                return entry;
        }
        return null;
    }

    public NamedDataAttribute getNth (int index)
    {
        return (NamedDataAttribute)entries.elementAt(index);
    }

    /**
     * Only entries with a matching name are counted, so for entries a, b, a the call getNth("a",
     * 1) returns the third entry, and an unused level gives null.
     */
    public DataAttribute getNth (String name, int level)
    {
        int inx = 0;

        Enumeration e = entries.elements();

        while (e.hasMoreElements())
        {
            NamedDataAttribute entry = (NamedDataAttribute)e.nextElement();
            if (entry.getName().equals(name))
                if (inx++ == level)
                    return entry;
        }
        return null;
    }

    /**
     * inx tracks the position of the entry being examined so removeElementAt can drop it; only the
     * first match is removed, and the method returns before the enumeration goes on over the
     * changed Vector.
     */
    public DataAttribute remove(String name)
    {
        int inx = 0;

        Enumeration e = entries.elements();

        while (e.hasMoreElements())
        {
            NamedDataAttribute entry = (NamedDataAttribute)e.nextElement();
            if (entry.getName().equals(name))
            {
                entries.removeElementAt(inx);
                return entry;
            }
            inx++;
        }
        return null;
    }

    public int getCount()
    {
        return entries.size();
    }

    public boolean isEmpty()
    {
        return (0 == getCount());
    }

    public boolean containsKey(String key)
    {
        return (null != get(key));
    }

    /**
     * Equal only when both hold the same number of entries and the entries at each position are
     * equal, so order matters.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof AssocDataNode))
        {
            return false;
        }
        AssocDataNode otherValue = (AssocDataNode)o;
        if (otherValue.getCount() != this.entries.size())
        {
            return false;
        }
        for (int i=0; i < this.entries.size(); i++)
        {
            if (!(this.entries.elementAt(i).equals(otherValue.entries.elementAt(i))))
            {
                return(false);
            }
        }
        return true;
    }

    /**
     * Sums the entry hash codes, so the result does not depend on entry order.
     */
    public int hashCode() {
        int key = 0;
        Enumeration e = entries.elements();
        while (e.hasMoreElements())
        {
            key += e.nextElement().hashCode();
        }
        return key;
    }
}
