/*
 * Adds the ObjectMatcher marker to the string matcher, so its matches rejects every DirAssoc.
 */
package com.tibco.objectrepo.mapper;

public class StringPatternObjectMatcher extends StringPatternMatcher implements ObjectMatcher {
}
