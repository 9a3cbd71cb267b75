package com.tibco.sdk.properties;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.RepoNode;
import com.tibco.sdk.MException;
import com.tibco.sdk.MProperties;
import com.tibco.sdk.MPropertyElement;
import com.tibco.sdk.internal.EmptyEnumeration;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * AssocElement
 *
 */

public class AssocElement extends AbstractPropertyElement
    implements MPropertyElement
{
    private String	name;
    private Assoc assoc;
    private boolean	followLinks;

    /** Construct a new AssocElement.
      * @param name Name of the node.
      * @param assoc The Assoc containing the data for the node.
      */
    public AssocElement(String name, Assoc assoc, String path,
        MProperties properties)
    {
        // Defaults to following links.
        this(name, assoc, path, properties, true);
    }

    /** Construct a new AssocElement.
      * @param name Name of the node.
      * @param assoc The Assoc containing the data for the node.
      */
    public AssocElement(String name, Assoc assoc, String path,
        MProperties properties, boolean followLinks)
    {
        super(path, properties);
        this.name = name;
        this.assoc = assoc;
        this.followLinks = followLinks;
    }


    /** Get the values contained in this element. 
      * @return An Enumeration containing values; the individual
      * values may be MPropertyElement, MPropertyAttribute or MPropertyText
      * objects.
      */

    public Enumeration elements()
    {
        // Counts how many times each name has been seen, so that repeated names get distinct ids.
        Hashtable lv_table = new Hashtable(7);
        
        int count = assoc.getCount();

        if (count==0)
            {
            return EmptyEnumeration.getInstance();
            }
        
        Vector lv_list = new Vector();
        String lv_key;
        
        for (int i=0; i<count; i++)
            {
            AssocPair lv_pair = null;
            
            lv_pair = this.assoc.getNth(i);

            lv_key = null;
				
            // Null pairs are skipped and produce no child.
            if (lv_pair != null)
                {
                lv_key = lv_pair.getName();
                Integer lv_last =
                    (Integer)lv_table.get(lv_key);
                StringBuffer lv_id = null;
                
                String path = getPath();
                // A null or root path gives ids directly under "/", e.g. "/port".
                if ((path==null)||(path.equals("/")))
                    lv_id = new StringBuffer();
                else
                    lv_id = new StringBuffer(path);
				
                lv_id.append('/');
                lv_id.append(lv_key);
				
                // Ids follow the form PropertyNavigator parses: children port, host, port under
                // "/cfg" give "/cfg/port", "/cfg/host" and "/cfg/port|1".
                if (lv_last != null)
                    {
                    // repeated name: append its index
                    lv_table.put(lv_key, new Integer(lv_last.intValue()+1));
                    lv_id.append('|');
                    lv_id.append(lv_last.intValue()+1);
                    }
                else
                    {
                    lv_table.put(lv_key, new Integer(0));
                    }
                
                String uniqueName = lv_id.toString();
                Object value = lv_pair.getValue();
								
                // "^text^" is the key AssocSaxHandler uses for character data; its value must be a
                // String.
                if (lv_key.equals("^text^"))
                    lv_list.addElement(new TextPropertyElement((String)value,
                        uniqueName, getProperties()));
                else
                if (value instanceof Assoc)
                    lv_list.addElement(new AssocElement(lv_key, 
                        (Assoc)value, uniqueName, getProperties()));
                else
                // A GlobalName value is resolved to the repository
                // node it names.
                if ((getProperties().isEmpty())&&(value instanceof GlobalName)
                    &&(this.properties instanceof RepoProperties))
                    {
                    try
                        {
                        RepoNode node = ((RepoPropertiesRegistry) 
                            ((RepoProperties)this.properties).getRegistry()).getNode((GlobalName)value);
                        MPropertyElement elem = 
                            PropertyNavigator.createElement(
                            node, uniqueName, getProperties(), followLinks);
                        lv_list.addElement(elem);
                        }
                    catch (MException e)
                        {
                        // One link that fails to resolve makes the whole result empty rather than
                        // partial.
                        return EmptyEnumeration.getInstance();
                        }
                    }
                else
                    lv_list.addElement(new NameValueAttribute(lv_key, value, uniqueName, getProperties()));
                }
            }
        return lv_list.elements();
    }

    /** Get the value contained in this element. 
      * @param name Name of the value to be returned.
      * @param index Index of the value to be returned.
      * @return The value indicated.
      */
    public Object get(String name, int index)
    {
        // Returns the AssocPair, not the bare value.
        return assoc.getNth(name, index);
    }

    /** Get the assoc contained in this element. 
      * @return The assoc indicated.
      */
    public Assoc getAssoc()
    {
        return assoc;
    }

    /** Return the number of values associated with the specified name in this 
      * AssocElement.
      * @param name Name of the values to be returned.
      * @return Count of values.
      */
    public int getCount(String name)
    {
        return assoc.getCount(name);
    }

	public String getName()
	{
		return name;
	}
	
	public String getFullName()
	{
		// Always null for this element type.
		return null;
	}
    
    public String toString()
    {
        StringBuffer buf = new StringBuffer("MAssocPropertyElement: ");
        buf.append(getName());
        buf.append(" : ");
        buf.append(getAssoc());
        return buf.toString();
    }
}
