/*
 * Builds role path segments from tree entries. Leaf entries use their own name, or for the last
 * segment their display name relative to the root. Every non-leaf entry is named by its Role long
 * name, so non-leaf entries must be Role instances.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.Role;
import com.tibco.pof.entity.TreeEntity;
import com.tibco.pof.entity.impl.TreeEntityPathImpl;

import java.util.List;

public class RolePath extends TreeEntityPathImpl
{
  public RolePath(List entries)
  {
    super(entries);
  }

  protected String getEntityName(TreeEntity entity, TreeEntity root, boolean leaf)
  {
    return leaf ? entity.getName() : ((Role)entity).getLongName();
  }

  protected String getLastEntityName(TreeEntity entity, TreeEntity root, boolean leaf)
  {
    return leaf ? entity.getDisplayName(root) : ((Role)entity).getLongName();
  }
}
