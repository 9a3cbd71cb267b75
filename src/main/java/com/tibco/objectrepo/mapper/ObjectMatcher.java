/*
 * Marker interface with no members, implemented by NodesMatcher.
 */
package com.tibco.objectrepo.mapper;

public interface ObjectMatcher {
}
