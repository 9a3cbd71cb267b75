package com.tibco.pof.entity;

import com.tibco.pof.util.StreamingIterator;

/**
 * Interface to denote EntityIterator.
 *
 */
public interface EntityIterator extends StreamingIterator {

}
