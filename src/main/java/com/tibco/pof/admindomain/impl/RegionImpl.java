/*
 * Logical entity for a region that adds no state of its own; its one method reports the read-only
 * Region interface as its entity type.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.Region;
import com.tibco.pof.admindomain.build.MutableRegion;
import com.tibco.pof.entity.AbstractLogicalEntity;

public class RegionImpl extends AbstractLogicalEntity implements MutableRegion
{

	// ==============================================================
	// public methods implementing Region
	// ==============================================================

	public final Class getEntityType() {
		return Region.class;
	}

	

}
