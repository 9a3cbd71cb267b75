package com.tibco.infra.repository.importexport;

import com.tibco.infra.repository.Assoc;

    /**
        <p>
        An instance of this class is used to represent a named association.
        </p>

    */

public class NamedAssoc
{
    String  mName;
    Assoc   mAssoc;

        /**
            <p>
            Creates a new <code>NamedAssoc</code> with the
            name <code>n</code> and value <code>a</code>.
            </p>
            @param n the name
            @param a the association
        */

    public NamedAssoc( String n, Assoc a)
    {
        // Stores the given Assoc itself rather than a copy, so later changes made by the caller
        // are visible through getAssoc.
        mName = n;
        mAssoc = a;
    }

        /**
        Returns the name of this object.
        @return This object's name.
        */

    public String getName()
    {
        return mName;
    }

        /**
        Returns the associations of this object.
        @return The associations of this object.
        */

    public Assoc getAssoc()
    {
        return mAssoc;
    }
} /* NamedAssoc */
