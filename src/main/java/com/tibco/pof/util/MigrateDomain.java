/*
 * Exports a whole entity store through a read-only domain. It walks each child class of the domain
 * and hands every top-level entity to the exporter, which accumulates the entities. Only then does
 * it write the exporter's XML to the file as UTF-8. The domain is destroyed once writing ends,
 * whether or not the write succeeded.
 */
package com.tibco.pof.util;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityExporter;
import com.tibco.pof.entitystore.EntityStoreManager;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;

/**
 * Writes the whole content of an entity store, as the entity importer reads it back, to an XML
 * file.
 */
public class MigrateDomain
{
    /**
     * Exports to the file named after the store properties, e.g. "AuthorizationDomain.xml" for
     * "AuthorizationDomain.properties", in the current directory.
     */
    public static void exportEntityStore(String relativePath, boolean verbose) throws Exception
    {
	String fileName = relativePath;
	if (fileName.endsWith(".properties"))
	{
	    // Only a trailing ".properties" is stripped; any other name just gets ".xml" appended,
	    // e.g. "store.cfg" gives "store.cfg.xml".
	    fileName = fileName.substring(0, fileName.length() - ".properties".length());
	}
	exportEntityStore(relativePath, fileName + ".xml", verbose);
    }

    /**
     * Every entity without a parent in the store is exported with all it holds; the others come
     * with their parents.
     */
    public static void exportEntityStore(String relativePath, String fileName, boolean verbose) throws Exception
    {
	EntityDomain domain = EntityStoreManager.getReadOnlyEntityDomain(relativePath, null, null);
	EntityExporter exporter = domain.getEntityExporter();
	int count = 0;
	for (Iterator types = domain.getChildrenClasses(); types.hasNext();)
	{
	    Iterator children = domain.getChildren((Class) types.next()).iterator();
	    try
	    {
		while (children.hasNext())
		{
		    Entity entity = (Entity) children.next();
		    // The domain itself and every entity with a store parent are skipped, so each entity
		    // is exported once, through its top-level ancestor.
		    if (!(entity instanceof EntityDomain) && entity.getEntityStoreParent() == null)
		    {
			exporter.export(entity);
			count++;
		    }
		}
	    }
	    finally
	    {
		// Streaming iterators are released even when an export throws, before the next class is
		// walked.
		if (children instanceof StreamingIterator)
		{
		    ((StreamingIterator) children).release();
		}
	    }
	}
	if (verbose)
	{
	    System.out.println("Writing " + count + " top-level entities of " + relativePath + " to " + fileName);
	}
	// The file is opened only after the whole walk, so an export that fails during the walk
	// creates no file.
	Writer writer = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
	try
	{
	    exporter.write(writer);
	}
	finally
	{
	    writer.close();
	    // releases the store, whose clients would otherwise keep the process running
	    domain.destroy();
	}
    }
}
