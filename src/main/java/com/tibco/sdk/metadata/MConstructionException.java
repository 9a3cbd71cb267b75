/*
 * Checked MException subtype that MDataFactory's creation methods declare, so callers can catch
 * data-construction failures apart from other SDK errors. Each constructor passes its arguments
 * unchanged to the matching MException constructor: none, a wrapped MException, a message string
 * with zero to eight format arguments, or a message with an argument array.
 */
package com.tibco.sdk.metadata;

import com.tibco.sdk.MException;

public class MConstructionException extends MException
{
    public MConstructionException()
    {
    }

    /**
     * Wraps an existing SDK exception through MException's own wrapping constructor.
     */
    public MConstructionException( MException e )
    {
        super(e);
    }

    public MConstructionException( String e )
    {
        super(e);
    }

    public MConstructionException( String e, Object args0 )
    {
        super(e,args0);
    }

    public MConstructionException( String e, Object args0, Object args1 )
    {
        super(e,args0,args1);
    }

    public MConstructionException( String e, Object args0, Object args1, Object args2 )
    {
        super(e,args0,args1,args2);
    }

    public MConstructionException( String e, Object args0, Object args1, Object args2, Object args3 )
    {
        super(e,args0,args1,args2,args3);
    }

    public MConstructionException( String e, Object args0, Object args1, Object args2, Object args3, Object args4 )
    {
        super(e,args0,args1,args2,args3,args4);
    }

    public MConstructionException( String e, Object args0, Object args1, Object args2, Object args3, Object args4, Object args5 )
    {
        super(e,args0,args1,args2,args3,args4,args5);
    }

    public MConstructionException( String e, Object args0, Object args1, Object args2, Object args3, Object args4, Object args5, Object args6 )
    {
        super(e,args0,args1,args2,args3,args4,args5,args6);
    }

    public MConstructionException( String e, Object args0, Object args1, Object args2, Object args3, Object args4, Object args5, Object args6, Object args7 )
    {
        super(e,args0,args1,args2,args3,args4,args5,args6,args7);
    }

    /**
     * For argument counts beyond eight, or ones built at run time.
     */
    public MConstructionException( String e, Object[] args )
    {
        super(e,args);
    }
}
