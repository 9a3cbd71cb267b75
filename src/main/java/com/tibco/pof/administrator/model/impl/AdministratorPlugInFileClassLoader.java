/*
 * Copies a plug-in archive from a stream into temporary files and serves classes and resources
 * from them, looking in its own archives before asking its parent. The constructor spools the
 * stream to a raw temp file so it can be read twice. isWarArchive reads it first, then extractWar
 * or copyToJarUrl turns it into jar URLs that are added to the search path. Every temp file comes
 * from createTempFile, which records it in m_tempFiles so finalize can delete it; the raw spool
 * file is deleted at the end of the constructor.
 */
package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.log.Logger;
import com.tibco.pof.util.TempFileManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A ClassLoader for a AdministratorPlugInFile.
 * Manages a temporary copy of the Plug-In's jar and also any jars found within a war file.
 * All jars in the war file's WEB-INF/lib directory are extracted into temporary files
 * and added to the classpath in the order in which they appear in the war file.
 * The war file's WEB-INF/classes entries and its manifest are packed into a temporary
 * jar that is included as the first entry in the classpath of this ClassLoader.
 */
public class AdministratorPlugInFileClassLoader 
	extends URLClassLoader
{
	/**
	 * Holds every temp file this loader creates, in creation order; only createTempFile adds to it
	 * and only finalize walks it.
	 */
	List m_tempFiles = new ArrayList();

	/**
	 * These prefixes are matched with startsWith; the trailing slash restricts a match to entries
	 * inside the directory, so WEB-INF/libx/a.jar is not a library.
	 */
	protected static String WAR_LIB_PATH     = "WEB-INF/lib/";
	protected static String WAR_CLASSES_PATH = "WEB-INF/classes/";

	public AdministratorPlugInFileClassLoader(ClassLoader parent, InputStream inStream)
		throws IOException
	{
		// The search path starts empty; URLs are added once the archive type is known.
		super(new URL[0], parent);

				
		// A stream can be read only once, but the archive has to be scanned and then copied, so it
		// is spooled to disk first.
		File tempRawFile = copyToTempFile(inStream);
	
		// Anything without a WEB-INF entry, including input that cannot be read as a zip, takes
		// the plain-jar branch.
		if(isWarArchive(new FileInputStream(tempRawFile)))
		{
			List extractedUrls = extractWar(new FileInputStream(tempRawFile));
			for (Iterator iter = extractedUrls.iterator(); iter.hasNext();) 
			{
				URL nextUrl = (URL) iter.next();
				this.addURL(nextUrl);
			}
		}
		else
		{
			FileInputStream in = new FileInputStream(tempRawFile);
			this.addURL(
				copyToJarUrl(in)
				);
			in.close();
		}
		
		// Only the extracted or copied jars are on the search path, so the raw copy is no longer
		// needed.
		tempRawFile.delete();
	}
	
	private File copyToTempFile(InputStream in)
		throws IOException
	{
		File result = createTempFile();
		InputStream inB = new BufferedInputStream(in);
		OutputStream out = new BufferedOutputStream(new FileOutputStream(result));
		
		while (true)
		{
			int c = inB.read();
			if (c == -1)
				break;
			out.write(c);
		}
		
		inB.close();
		out.close();
		
		return result;
	}
	
	private List extractWar(InputStream in)
		throws IOException
	{
		File jarTemp = createTempFile();
		ZipOutputStream out = 
			new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(jarTemp)));
		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
		List result = new ArrayList();
		
		while (true)
		{
			// getNextEntry skips whatever was left unread of the previous entry, so entries that
			// are neither copied nor extracted are passed over.
			ZipEntry ze = zin.getNextEntry();
			String outputName = null;
			if (null == ze)
				break;

			if(ze.isDirectory())
				continue;

			// Each library jar becomes its own temp file and URL, appended in archive order.
			if (ze.getName().startsWith(WAR_LIB_PATH))
			{
				result.add(copyToJarUrl(zin));
			}
			else if (ze.getName().startsWith(WAR_CLASSES_PATH))
			{
				// Strips the classes prefix, so WEB-INF/classes/com/x/A.class is stored in the
				// temp jar as com/x/A.class.
				outputName = ze.getName().substring(WAR_CLASSES_PATH.length());
			}
			else if (ze.getName().startsWith("META-INF/MANIFEST.MF"))
			{
				outputName = ze.getName();
			}
			
			if (outputName != null)
			{
				JarEntry oze = new JarEntry(outputName);
				out.putNextEntry(oze);
				// zin.read returns -1 at the end of the current entry, not at the end of the
				// archive.
				while (true)
				{
					int c = zin.read();
					if (c == -1)
						break;
					
					out.write(c);
				}
			}
						
			// This runs for every file entry; for library and skipped entries no jar entry is
			// open, and closeEntry then does nothing.
			out.closeEntry();
		}
		
		// Closing writes the jar's central directory, which has to exist before the loader reads
		// classes from it.
		out.close();
		zin.close();
		
		result.add(0, toJarUrl(jarTemp));

		return result;
	}

	private File createTempFile()
		throws IOException
	{
		File result = TempFileManager.createTempFile();
		m_tempFiles.add(result);
		return result;
	}
	
	/**
	 * Used for a whole non-war archive and for each library entry of a war. In the war case, in is
	 * the shared zip stream positioned at that entry, so reading to -1 copies just the entry, and
	 * the wrapper is not closed so later entries stay readable.
	 */
	private URL copyToJarUrl(InputStream in)
		throws IOException
	{
		File tempFile = createTempFile();
		OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));
		InputStream inB = new BufferedInputStream(in);
		
		while (true)
		{
			int i = inB.read();
			if (i == -1)
				break;
			out.write(i);
		}
		
		out.close();
		
		return toJarUrl(tempFile);
	}
	
	/**
	 * Deletes each recorded temp file when the loader is collected; the boolean results of
	 * File.delete are not checked.
	 */
	protected void finalize()
		throws Throwable
	{
		for (Iterator iter = m_tempFiles.iterator(); iter.hasNext();) 
		{
			File temp = (File) iter.next();
			temp.delete();
		}

		super.finalize();
	}
	
	protected void addURL(URL url) 
	{
		super.addURL(url);
	}

	
    /**
     * Delegation is child-first: a class already loaded or found in this loader's own jars wins,
     * and the parent is asked only after findClass fails. With no parent, the original exception
     * is rethrown. Being final, this order cannot be changed by subclasses.
     */
    public final synchronized Class loadClass(String name, boolean resolve)
       throws ClassNotFoundException 
    {
        Class c = findLoadedClass(name);
        if (c == null) 
        {
            try 
            {
                c = findClass(name);
            } 
            catch (ClassNotFoundException e) 
            {
                if (getParent() == null)
                    throw e;
                
                c = getParent().loadClass(name);
            }
        }
        if (resolve)
            resolveClass(c);
        return c;
    }

    /**
     * Resources use the same child-first order as classes.
     */
    public final URL getResource(String name)
    {
        URL url = findResource(name);
        if (url == null && getParent() != null)
            url = getParent().getResource(name);
        return url;
    }
	
	/**
	 * Reads entries only until the first name beginning with WEB-INF. Any exception is logged at
	 * debug level and answered with false, and the stream is closed in every case.
	 */
	private boolean isWarArchive(InputStream in)
	{
		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
		try
		{
			while(true)
			{
				ZipEntry ze = zin.getNextEntry();
				if (ze == null)
				{
					return false;
				}
				else
				{
					if(ze.getName().startsWith("WEB-INF"))
					{
						return true;
					}
					else
					{
						continue;
					}
				}
			}			
		}
		catch (Exception e)
		{
			Logger.getLogger().debug("errorRole",getClass().getName(),Logger.getExceptionStackTrace(e),null);
			return false;
		}
		finally
		{
			try
			{
				if(null != zin)
					zin.close();
			}
			catch (IOException e)
			{
			}
		}
	}
	
	private URL toJarUrl(File jarFile)
		throws IOException
	{
		// The trailing !/ points at the jar's root, so class and resource names resolve inside the
		// archive.
		return new URL("jar:file:///" + jarFile.getCanonicalPath() + "!/");
	}

}
