/*
 * Creates data objects from class description names given as strings or GlobalName values:
 * instances, sequences, unions, association lists, and data rebuilt from an MTree. MClassRegistry
 * holds one, either a DefaultDataFactory or one passed to its constructor. Each kind also has a
 * Checked form that takes a boolean, and every method reports failure as MConstructionException.
 */
package com.tibco.sdk.metadata;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.MTree;

public interface MDataFactory
{
    public MInstance newInstance( String globalNameStr ) throws MConstructionException;
    public MInstance newInstance( GlobalName gName ) throws MConstructionException;

    public MSequence newSequence( String globalNameStr ) throws MConstructionException;
    public MSequence newSequence( GlobalName gName ) throws MConstructionException;

    public MUnion newUnion( String globalNameStr ) throws MConstructionException;
    public MUnion newUnion( GlobalName gName ) throws MConstructionException;

    /**
     * Association lists take no class name, unlike the other kinds.
     */
    public MAssocList newAssocList() throws MConstructionException;


    public MData newData(MTree metaDataTree) throws MConstructionException;
    public MInstance newInstanceChecked( GlobalName gName, boolean checked ) throws MConstructionException;
    public MInstance newInstanceCheckedByName( String globalNameStr, boolean checked ) throws MConstructionException;
    public MSequence newSequenceChecked( GlobalName gName, boolean checked ) throws MConstructionException;
    public MSequence newSequenceCheckedByName( String globalNameStr, boolean checked )
        throws MConstructionException;
    public MUnion   newUnionChecked( GlobalName gName, boolean checked ) throws MConstructionException;
    public MUnion   newUnionCheckedByName( String globalNameStr, boolean checked ) throws MConstructionException;
    public MAssocList newAssocListChecked(boolean checked) throws MConstructionException;


}
