package com.tibco.pof.admindomain;

import com.tibco.pof.entity.Extendible;

/**
 * This interface represents a region
 * 
 */
public interface Region extends Extendible {

}
