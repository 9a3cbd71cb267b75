package com.tibco.pof.entity;

/**
 * This "marker" interface is for Entities who by nature should only be referred to by their names in URIs.
 */
public interface KeyByName {
    //marker interface for Entities who should only be referred to by their names in URIs
    //i.e., never by using the ID.
}
