package com.tibco.objectrepo.tool;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;

/**
  *  This class links a node name to the node Assoc value.
  */
public class RemoteAssoc extends ObjAssoc
{

    public RemoteAssoc ()
    {
	super();
    }

    public RemoteAssoc(Assoc assoc)
    {
	super(assoc);
    }

    public RemoteAssoc(GlobalName name)
    {
	super(name);
    }


    public RemoteAssoc (GlobalName name, Assoc assoc)
    {
	super (name, assoc);
    }


    /**
     * Copies the Assoc data through super.clone () and shares the
     * name with the copy.
     */
    public Object clone ()
        throws CloneNotSupportedException
    {
        RemoteAssoc c = new RemoteAssoc ((Assoc)super.clone ());
	c.mGName = mGName;
	return c;
    }

    /**
     *  Only another RemoteAssoc can be equal; otherwise the
     *  ObjAssoc comparison applies.
     */
    public boolean equals(Object obj)
    {
	// Any non-RemoteAssoc, including a plain ObjAssoc, is unequal.
	if (!(obj instanceof RemoteAssoc)) 
	{
		return false;
	}
	return super.equals(obj);
    }

}
