package com.tibco.pof.entitystore.tibrepo;

import com.tibco.infra.repository.Assoc;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entitystore.AbstractEntityOutputStream;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes entity fields as string entries into a repository association; null values are skipped,
 * so they read back as absent.
 */
public class TibRepoEntityOutputStream
	extends AbstractEntityOutputStream
{
//	this special name holds a list's size and a map's keys with null values;
//	prefixed to an element name it holds the value of a map's null key.
//	it would be REALLY bad if a map key ends up being this.
	final static String NULL_KEY = "__nullkey";
	Assoc mAssoc = null;
	

	TibRepoEntityOutputStream(Assoc assoc, Entity entity)
	{
		mAssoc = assoc;
		mEntity = entity;
	}


	/**
	 * Skipping null means a stored field's old value is not cleared by writing null to it.
	 */
	protected void put(String fullName, String value)
		throws IOException
	{
		if (value == null)
		{
			return;
		}
		mAssoc.put(fullName, value);
	}


	public void setEntityClassName(String value)
		throws IOException
	{
		writeString("__C", value);
	}

	public void setEntityTypeClassName(String value)
		throws IOException
	{
		writeString("__H", value);
	}


	
	public void writeBytes(String fName, byte[] value)
		throws IOException
	{
		if (value == null)
		{
			return;
		}
		mAssoc.put(fName, value);
	}


	public void writeAssoc(String fName, Assoc value) 
		throws IOException
	{
		if (value == null)
		{
			return;
		}
		mAssoc.put(fName, value);
	}


	public void writeList(
		String elemName,
		List list
		)
		throws IOException
	{
		if (list == null)
		{
			return;
		}
		Assoc assoc = new Assoc();
		int size = list.size();
		//Need to handle the case if last element in the list is a null
		assoc.put(NULL_KEY, ""+size);
		for (int i=0; i<size; i++) {
			Object o = list.get(i);
			if (o != null)
					assoc.put(String.valueOf(i), o.toString());
		}
		mAssoc.put(elemName, assoc);
	}


	public void writeMap(
		String elemName,
		Map map 
		)
		throws IOException
	{
		if (map == null)
		{
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> map2 = (Map<String, Object>)map;
		if (map2 != null)
		{
			Assoc assoc = new Assoc();
			Assoc nullKeys = null;
			String nullKeyVal = null;
			for (String key : map2.keySet()) {
				Object o = null;
				o = map2.get(key);
				
				if(o != null) 
					o = o.toString();
				
				if (o == null) {					
					if (nullKeys == null)					
						nullKeys = new Assoc();

					// Null-valued keys are kept in the map's own entry and listed under the
					// null key inside it, so each map keeps its own.
					nullKeys.put(TibRepoEntityStore.escapeAssocKey(key), (String) null);
					assoc.put(TibRepoEntityStore.escapeAssocKey(key), (String) null);
				} else {
					if (key == null) {
						// The null key cannot be escaped as an association key, so its value is
						// stored outside the map under the null-key prefix plus the element name.
						nullKeyVal = (String) o;
					} else {
						assoc.put(TibRepoEntityStore.escapeAssocKey(key), (String)o);
					}
				}				
			}
//	 put the value of the null key and the keys with no values
			if (nullKeyVal != null) {				
				mAssoc.put(NULL_KEY + elemName, nullKeyVal);			
			}
			if (nullKeys != null)				
				assoc.put(NULL_KEY, nullKeys);
			mAssoc.put(elemName, assoc);			
		}
	}


	
}
