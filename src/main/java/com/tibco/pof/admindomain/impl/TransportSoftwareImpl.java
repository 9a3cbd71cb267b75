/*
 * Stores a transport runtime class name for component software; it stays null until
 * setTransportRuntime records Class.getName() and marks the entity for storage.
 */
package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.build.MutableTransportSoftware;

public class TransportSoftwareImpl extends ComponentSoftwareImpl implements MutableTransportSoftware
{
	protected  String  mTransportRuntimeClassName      =   null;

	public void setTransportRuntime(Class mClazz)
	{
		markForStorage();
		mTransportRuntimeClassName =    mClazz.getName();
	}

	public String getTransportRuntimeClassName()
	{
		return mTransportRuntimeClassName;
	}

}
