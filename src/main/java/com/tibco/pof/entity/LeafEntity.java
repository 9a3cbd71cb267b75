/*
 * Declares an entity that sits under TreeEntity parents and reports its display name, parents,
 * full and abbreviated paths, TreeEntityPath objects, tree class and tree collection.
 */
package com.tibco.pof.entity;

import com.tibco.pof.entity.impl.EntityCollection;

import java.util.List;

public interface LeafEntity extends Entity {
    //display name at specified level.
    public String getDisplayName(TreeEntity level);
    public boolean allowDuplicates();
    public List getParents();
    public boolean isChild(TreeEntity parent, boolean checkAncestors);
    public String getFullPath();
    public String getAbbreviatedPath();
    public TreeEntityPath getPrimaryPath();
    public List getAllPaths();
    public Class getTreeClass();
    public EntityCollection getTreeCollection();
}
