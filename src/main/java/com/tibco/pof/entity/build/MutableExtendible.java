/*
 * Marker type that joins Extendible with the mutable entity contract.
 */
package com.tibco.pof.entity.build;

import com.tibco.pof.entity.Extendible;

public interface MutableExtendible extends Extendible, MutableEntity
{
}
