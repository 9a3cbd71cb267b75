package com.tibco.infra.repository.importexport;

import java.util.HashMap;

public class ConverterManager 
{
	/********************* interface Method*************************/
	/**
	 * return the Class object registered for the given key, or the default converter class
	 */
	public static Class getConverterClass(String key)
	{
		Class converterClass ;
		String methodKey = key.intern();
		
		converterClass = (Class)converters.get(methodKey);
		try {
			if(null == converterClass)
				converterClass = Class.forName("com.tibco.infra.repository.importexport.DefaultConverter");
		}catch(ClassNotFoundException e){}
		return  converterClass;
	}
	/**
	 * add namespace as key & Class object as value into the hashtable
	 */
	public static void addConverterClass(Class converterClass, String[] namespaces)
	{
		// Each namespace maps to one class; registering a namespace again replaces its earlier
		// class.
		for(int i = 0; i < namespaces.length; i ++)
			converters.put(namespaces[i],converterClass);
	}
	static HashMap converters=new HashMap();
	
}
