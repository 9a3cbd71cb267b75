package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.DomainOSProcess;
import com.tibco.pof.entity.build.MutableEntity;

/** 
 * A mutable version of {@link DomainOSProcess}
 * 
 * @see DomainOSProcess
 */
public interface MutableDomainOSProcess
        extends DomainOSProcess, MutableEntity {
}
