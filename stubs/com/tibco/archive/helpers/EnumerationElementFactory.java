// Stand-in for the application archive library (not the original); see README "Stand-ins".
package com.tibco.archive.helpers;

import java.util.List;

/** Gives the values a name/value pair may take. */
public interface EnumerationElementFactory {
    List getEnumerationElements();
}
