/*
 * Marks a streaming iterator as an entity iterator and adds no behavior of its own.
 */
package com.tibco.pof.entity.impl;

import com.tibco.pof.entity.EntityIterator;
import com.tibco.pof.util.AbstractStreamingIterator;

import java.util.Iterator;

public class AbstractEntityIterator extends AbstractStreamingIterator implements EntityIterator {

	public AbstractEntityIterator(Iterator iter) {
		super(iter);
	}
}
