/*
 * A LeafEntity that can also have children and be a root.
 */
package com.tibco.pof.entity;

import java.util.List;

public interface TreeEntity extends LeafEntity {
    public List getChildren();
    public boolean getIsRoot();
}
