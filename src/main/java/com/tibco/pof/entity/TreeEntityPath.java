/*
 * A path of tree entities, given as entities, as names, or as a full or abbreviated string joined
 * with a chosen delimiter.
 */
package com.tibco.pof.entity;

import java.util.List;

public interface TreeEntityPath {
    public static final String PATH_DELIMITER = "/";

    public List getPathEntities();
    public List getPathEntityNames(boolean relative);

    public String getFullPath(String delimiter, boolean relative);
    public String getAbbreviatedPath(String delimiter, boolean relative);
}
