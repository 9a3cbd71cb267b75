/*
 * Reads an entity's fields back from an Assoc of name/value entries, in the layout written by
 * TibRepoEntityOutputStream. Every reader returns null when no Assoc was given, and otherwise
 * looks values up by name and casts them to the expected type. The class and type-class names sit
 * under the reserved names __C and __H. readList and readMap rebuild collections from nested
 * Assocs, using the NULL_KEY entries that the output stream adds to carry a list's length, a map's
 * null-valued keys and the value of a map's null key.
 */
package com.tibco.pof.entitystore.tibrepo;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entitystore.AbstractEntityInputStream;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.log.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class TibRepoEntityInputStream
	extends AbstractEntityInputStream
{
	/**
	 * May be null; each reader checks it first and returns null rather than reading.
	 */
	Assoc mAssoc = null;
	
	
	TibRepoEntityInputStream(Assoc assoc, EntityStore entityStore, EntityDomain domain)
	{
		super(entityStore, domain);
		mAssoc = assoc;
	}


	protected String getValue(String fullName)
	{
		if (null == mAssoc)
			return null;
		return (String) mAssoc.get(fullName);
	}
	

	public String getEntityClassName()
		throws IOException
	{
		if (null == mAssoc)
			return null;
		return (String) mAssoc.get("__C");
	}

	public String getEntityTypeClassName()
		throws IOException
	{
		if (null == mAssoc)
			return null;
		return (String) mAssoc.get("__H");
	}
	
	public byte[] readBytes(String fName) throws IOException
	{
		if (null == mAssoc)
			return null;
		return (byte[]) mAssoc.get(fName);
	}

	
	public Assoc readAssoc(String fName) 
		throws IOException
	{
		if (null == mAssoc)
			return null;
		return (Assoc) mAssoc.get(fName);
	}

	
	public List readList(
		String elemName,
		List list,
		Class implClass)
		throws IOException
	{
		if (null == mAssoc)
			return null;

		Assoc assoc = (Assoc) mAssoc.get(elemName);
		if (assoc == null)
			return null;
		if (list == null)
		{
			try
			{
				// A caller-supplied list is appended to as it is; only when none is given is a new
				// one made from implClass, which then needs a public no-argument constructor.
				list = (List) implClass.newInstance();
			} catch (Exception e)
			{
				Logger.getLogger().debug(
					"errorRole",
					"EntityInputStream",
					Logger.getExceptionStackTrace(e),
					null);
				throw new IOException(e.toString());
			}
		}
//		the list's size, if stored, is kept under the null key
		Object val = assoc.get(TibRepoEntityOutputStream.NULL_KEY);
		int count = 0;
		if (val == null) {
			// Without a stored size, the entry count is used, which assumes the indices run from 0
			// with no gaps.
			count = assoc.getCount();
		} else  {
			// The stored size lets empty slots come back as nulls: a list written as [a, null, c]
			// stores size 3 with entries only under 0 and 2, so the loop reads a, null, c.
			count = new Integer((String)val).intValue();
		}
		for (int i = 0; i < count; i++) {
			list.add(assoc.get(String.valueOf(i)));
		}
		return list;
	}

	
	public Map readMap(
		String elemName,
		Map map,
		Class implClass)
		throws IOException
	{
		if (null == mAssoc)
			return null;

		Assoc assoc = (Assoc) mAssoc.get(elemName);
		if (assoc == null)
			return null;		
		if (map == null)
		{
			try
			{
				map = (Map) implClass.newInstance();
			} catch (Exception e)
			{
				Logger.getLogger().debug(
					"errorRole",
					"EntityInputStream",
					Logger.getExceptionStackTrace(e),
					null);
				throw new IOException(e.toString());
			}
		}
		
		// Keys with null values are listed under the null key inside this map's own entry.
		Assoc nullKeyVals = (Assoc) assoc.get(TibRepoEntityOutputStream.NULL_KEY);
		// getCount includes the NULL_KEY entry when present, which is why that entry is skipped by
		// name below.
		for (int i=0; i < assoc.getCount(); i++) {
			String tag;
			AssocPair nth = assoc.getNth(i);
			tag = nth.getName();

			// A key listed there is put with a null value; the list itself is no map key.
			if (tag.equals(TibRepoEntityOutputStream.NULL_KEY))
				continue;
			if (nullKeyVals != null && nullKeyVals.get(tag) != null) {
				// Keys are unescaped here because the output stream escaped them with
				// escapeAssocKey before storing.
				map.put(TibRepoEntityStore.unescapeAssocKey(tag), null);
			} else {				
				map.put(TibRepoEntityStore.unescapeAssocKey(tag), nth.getValue());
			}
		}
		
		// A value stored under the null key prefix plus the element name
		// belongs to the map's null key.
		String val = (String) mAssoc.get(TibRepoEntityOutputStream.NULL_KEY + elemName);
		if (val != null) {
			map.put(null, val);						
		}
		return map;
	}	


}
