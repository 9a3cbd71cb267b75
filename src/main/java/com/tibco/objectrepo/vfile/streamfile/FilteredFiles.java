/*
 * Loads named categories of filename patterns from a text file into a static map, built lazily on
 * first use, from category to compiled regular expressions. The file is looked for at the path in
 * the TIBCO_REPO_FILTER_FILE system property, then under the TRA lib directory, then as a
 * classpath resource. filterFile checks a name against every category not listed as skipped, while
 * simpleFileFilter compiles its own list of expressions on each call.
 */
package com.tibco.objectrepo.vfile.streamfile;

import com.tibco.objectrepo.mapper.MapperClassLoader;
import com.tibco.util.StringUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class FilteredFiles
{
	private static HashMap hiddenFileData;
	public static final String TIBCO_REPO_FILTER_FILE = "TIBCO_REPO_FILTER_FILE";
	
	private static void loadFilters()
	{
		hiddenFileData = new HashMap();
		InputStream istream = null;
		BufferedReader db = null;
		try
		{
			// Look for the file named by the system property or in the TRA lib directory first
			String f = System.getProperty(TIBCO_REPO_FILTER_FILE);
			if(null == f)
			{
				String baseDir = MapperClassLoader.getTRADirectory();
				if(null != baseDir)
				f = baseDir + "lib/filteredfiles.txt";
			}
			if(null != f)
			{
				try {
					istream = new FileInputStream(f);
				} catch(FileNotFoundException fnfe) { }
			}
			f = null;
			
			if(null == istream)
			{
				// No such file, look for it on the class path
				istream = ClassLoader.getSystemClassLoader().getResourceAsStream("com/tibco/objectrepo/vfile/streamfile/filteredfiles.txt" );
			}
			
			// With no source found the map stays empty, so filterFile returns false for every
			// name.
			if(null == istream) return;
			
			db = new BufferedReader(new InputStreamReader(new BufferedInputStream(istream)));
			f = null;
			while( (f=db.readLine()) != null )
			{
				if(f.length() == 0 || f.startsWith("#")) continue;
				
				// Each line reads "category:pattern:pattern"; piece 0 is the key. For "tmp:*.bak",
				// "*.bak" becomes "*\.bak", then ".*\.bak"; it starts with ".*" so no "^" is
				// added, and "$" is appended, giving ".*\.bak$".
				String [] pieces = StringUtilities.split(f, ":");
				ArrayList v = new ArrayList();
				for(int i=1,n=pieces.length; i<n; i++)
				{
					pieces[i] = StringUtilities.replace(pieces[i], ".", "\\.");
					pieces[i] = StringUtilities.replace(pieces[i], "*", ".*");
					if(!pieces[i].startsWith("^") && !pieces[i].startsWith(".*")) pieces[i] = "^"+pieces[i];
					if(!pieces[i].endsWith("$") && !pieces[i].endsWith("*")) pieces[i] += "$";

					v.add(new RE(pieces[i]));
				}
				// A repeated category line replaces the earlier pattern list for that key.
				hiddenFileData.put(pieces[0], v);
			}
		}
		catch (Exception fnfe) { }

		// Closing the reader also closes the wrapped file or resource stream.
		if (db != null)
			{
			try
				{
				db.close();
				}
			catch (Exception ex) {}
			}
		}

	/**
	 * Lazy creation of hidden file data map
	 */
	public static Map getHiddenFileData()
	{
		if(hiddenFileData == null) FilteredFiles.loadFilters();
		return hiddenFileData;
	}

	public static boolean filterFile(String name)
	{
		return filterFile(name, null);
	}

	/**
	 *	This method returns true if the passed in String represents a filename that
	 * should not be handled.
	 */
	public static synchronized boolean filterFile(String name, List skipCategories)
	{
		Map h = getHiddenFileData();

		boolean foundOne = false;
		for (String category : (Set<String>) h.keySet())
		{
			// Categories named in skipCategories are ignored; a null list checks them all.
			if(skipCategories != null && skipCategories.indexOf(category)>=0) continue;
			List v = (List)h.get(category);
			int n = v.size();
			for(int j=0; j<n; j++)
			{
				RE re = (RE)v.get(j);
				if( re.match(name) )
				{
					foundOne = true;
					break;
				}
			}
			// The first match in any category ends the search.
			if(foundOne == true) break;
		}

		return foundOne;
	}
	
	public static boolean simpleFileFilter(String name, List filterList)
	{
		boolean foundOne = false;
		for(int i=0,n=filterList.size(); i<n; i++)
		{
			try
			{
				// Expressions are used unescaped, and one with bad syntax is skipped rather than
				// failing the check.
				String expr = (String)filterList.get(i);
				RE re = new RE(expr);
				if( re.match(name) )
				{
					foundOne = true;
					break;
				}
			}
			catch(RESyntaxException rese) { }
		}
		return foundOne;
		
	}
}
