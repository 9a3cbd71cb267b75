package com.tibco.repo;

/**
 * Property names shared by the repository's security context; implementers read them through
 * this interface.
 */
public interface PropNames {
}
