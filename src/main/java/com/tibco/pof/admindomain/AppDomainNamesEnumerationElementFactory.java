/*
 * Builds the list of app domain names reported by the AdministrationDomain singleton for use as
 * enumeration elements.
 */
package com.tibco.pof.admindomain;

import com.tibco.archive.helpers.EnumerationElementFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Enumerates the names of all app domains managed by the administration domain.
 */
public class AppDomainNamesEnumerationElementFactory implements
			EnumerationElementFactory
{

    public AppDomainNamesEnumerationElementFactory()
    {
	}

	public List getEnumerationElements()
	{
		// A new list is built on each call, so callers may change it freely.
		List elements = new ArrayList();
		AdminDomain domain = AdministrationDomain.instance();

		for (Iterator itr = domain.getAllAppDomainNamess(); itr.hasNext();)
		{
			// The cast requires every element to be a String; any other type throws
			// ClassCastException.
			String name = (String) itr.next();
			elements.add(name);
		}

		return elements;
	}

}
