/*
 * Declares how an object reads its state from an EntityInputStream and writes it to an
 * EntityOutputStream.
 */
package com.tibco.pof.entity;

import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityOutputStream;

import java.io.IOException;

public interface ReflectionSerializable {

	public void readEntity(EntityInputStream is) throws IOException;
	public void writeEntity(EntityOutputStream es) throws IOException;
}
