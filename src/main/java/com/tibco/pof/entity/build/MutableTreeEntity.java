package com.tibco.pof.entity.build;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.LeafEntity;
import com.tibco.pof.entity.TreeEntity;

/**
 * Mutable tree node that is also a leaf, so it can both hold children and be a child. The
 * one-argument add and remove forms recurse into the child's parent list, keeping both sides of
 * the link consistent.
 */
public interface MutableTreeEntity extends MutableLeafEntity, TreeEntity, Entity
{
    /**
     * Adds the passed child to this tree entity's list of children.
     * <p/>
     * This is the same as calling {@link #addChild (com.tibco.pof.entity.LeafEntity, boolean)} with
     * the second parameter as true.
     *
     * @param pChild the child
     */
    public void addChild (LeafEntity pChild);

    /**
     * Adds the passed child to this tree entity's list of children.
     *
     * @param pChild the child
     * @param pRecurse if true, the child will also be added to the child's parent list
     */
    public void addChild (LeafEntity pChild, boolean pRecurse);

    /**
     * Removes the passed child to this tree entity's list of children.
     * <p/>
     * This is the same as calling {@link #removeChild (com.tibco.pof.entity.LeafEntity, boolean)}
     * with the second parameter as true.
     *
     * @param pChild the child
     */
    public void removeChild (LeafEntity pChild);

    /**
     * Removes the passed child from this tree entity's list of children.
     *
     * @param pChild the child
     * @param pRecurse if true, the child will also be removed from the child's parent list
     */
    public void removeChild (LeafEntity pChild, boolean pRecurse);

    /**
     * Set if this entity is a root.
     *
     * @param pIsRoot is root
     */
    public void setIsRoot (boolean pIsRoot);
}
