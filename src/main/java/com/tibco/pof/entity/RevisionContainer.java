/*
 * An entity that is also a ChildFactory and lists its revisions.
 */
package com.tibco.pof.entity;

import java.util.List;

public interface RevisionContainer extends Entity, ChildFactory {
    public List getRevisions();
}
