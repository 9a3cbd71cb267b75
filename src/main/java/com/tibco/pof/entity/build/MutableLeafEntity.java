package com.tibco.pof.entity.build;

import com.tibco.pof.entity.LeafEntity;
import com.tibco.pof.entity.TreeEntity;

/**
 * A mutable entity that can have tree parents. The single-argument addParent and removeParent
 * forms act as if pRecurse were true, so the link is kept on both sides. Pass false only when the
 * parent side is being updated by the caller, otherwise one side is left stale.
 */
public interface MutableLeafEntity extends MutableEntity, LeafEntity
{
    /**
     * Adds the passed parent to this leaf entity's list of parents.
     * <p/>
     * This is the same as calling {@link #addParent} with the second parameter as true.
     *
     * @param pParent the parent
     */
    public void addParent (TreeEntity pParent);

    /**
     * Adds the passed parent to this leaf entity's list of parents.
     *
     * @param pParent the parent
     * @param pRecurse if true, the child will also be added to the parent's child list
     */

    public void addParent (TreeEntity pParent, boolean pRecurse);

    /**
     * Removes the passed parent to this leaf entity's list of parents.
     * <p/>
     * This is the same as calling {@link #removeParent (com.tibco.pof.entity.TreeEntity, boolean)} with
     * the second parameter as true.
     *
     * @param pParent the parent
     */
    public void removeParent (TreeEntity pParent);

    /**
     * Removes the passed parent from this leaf entity's list of parents.
     *
     * @param pParent the parent
     * @param pRecurse if true, the child will also be removed to the parent's child list
     */
    public void removeParent (TreeEntity pParent, boolean pRecurse);
}
