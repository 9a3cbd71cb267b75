/*
 * Records, for each service name, an endpoint name and its schemas as a ValueList in a Hashtable.
 * Each set replaces any earlier entry for that name, and the getters answer null or an empty
 * enumeration for a null or unknown name instead of throwing.
 */
package com.tibco.sdk;

import com.tibco.sdk.internal.EmptyEnumeration;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MAdapterServiceInfo 
{
	private Hashtable serviceMap;

	public MAdapterServiceInfo()
	{
		serviceMap = new Hashtable();
	} // MAdapterServiceInfo
	
	public void set(String serviceName, String endpointName, String schema)
	{
		// Null names are rejected here with an MRuntimeException; schema is not checked and is
		// passed to addValue even when null.
		if (serviceName == null)
			throw new MRuntimeException("AESDKJ-0515", "serviceName");
		if (endpointName == null)
			throw new MRuntimeException("AESDKJ-0515", "endpointName");
		ValueList value = new ValueList(endpointName);
		value.addValue(schema);
		serviceMap.put(serviceName, value);
	} // set

	public void set(String serviceName, String endpointName, Vector schemas)
	{
		if (serviceName == null)
			throw new MRuntimeException("AESDKJ-0515", "serviceName");
		if (endpointName == null)
			throw new MRuntimeException("AESDKJ-0515", "endpointName");
		ValueList value = new ValueList(endpointName, schemas); 
		serviceMap.put(serviceName, value); 
	} // set

	public String getEndpointName(String serviceName)
	{
		if (serviceName == null) 
			return null;
			 
		ValueList vl = (ValueList)serviceMap.get(serviceName);
		if (vl == null)		return null;
		return vl.name;
	} // getEndpointName
	
	public Enumeration getSchemas(String serviceName)
	{
		if (serviceName == null) 
			return EmptyEnumeration.getInstance();
			 
		ValueList vl = (ValueList)serviceMap.get(serviceName);
		// An entry whose values list is null is treated like a missing entry.
		if (vl == null || vl.values == null) 
			return EmptyEnumeration.getInstance();

		return vl.values.elements();
	} // getSchemas

	public Enumeration getServicesNames()
	{
		return serviceMap.keys();
	} // getServicesNames

} // class MAdapterServiceInfo
