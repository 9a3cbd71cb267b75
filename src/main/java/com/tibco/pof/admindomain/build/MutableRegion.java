package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.Region;
import com.tibco.pof.entity.Lockable;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableExtendible;

/** 
 * A mutable version of {@link Region}
 * @see Region
 */
public interface MutableRegion extends MutableEntity, MutableExtendible, Lockable, Region {
}
