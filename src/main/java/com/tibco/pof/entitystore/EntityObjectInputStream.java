/*
 * Narrows getEntity so it no longer declares ClassNotFoundException.
 */
package com.tibco.pof.entitystore;

import com.tibco.pof.entity.Entity;

import java.io.IOException;

public  interface EntityObjectInputStream extends EntityInputStream
{
	Entity getEntity() throws IOException;
	
}
