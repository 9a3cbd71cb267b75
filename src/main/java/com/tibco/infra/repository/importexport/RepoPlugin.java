package com.tibco.infra.repository.importexport;

import com.tibco.infra.base.Version;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
* Utility class to load plugin classes.
**/
class RepoPlugin
{
    private static ImportExportInfo pluginInfo = null;
    /* Lookup table for EX transformation classes, key is the wildcard pattern, value is the EX transformation classname*/
    private static HashMap exportPluginClassNames = null;
    /* Lookup table for IM transformation classes, key is the wildcard pattern, value is the IM transformation classname */
    private static HashMap importPluginClassNames = null;
    /* Map that contains the classname
    and the associated initialised instance as value.
    */
    private static HashMap pluginInstances = null;

    /**
     * Initialize structures for plugins.
     */
    public static void init()
    {
    	// Initialisation runs only while pluginInfo is null. A missing or unreadable plugin.ini
    	// leaves it null, so every call retries reading the file.
    	if (pluginInfo == null)
    	{
    		initPluginInfo();
    		initPluginInstances();
    	}
    }

    /**
    * Initialise the information for plugin classes.
    * It looks up the plugin.ini file in the current directory for a list of
    * transformation classes.
    **/
    public static void initPluginInfo()
    {
        FileInputStream fis = null;
        try {
	    String pluginName = "plugin.ini";
            // The file is resolved against the process working directory, and the stream is never
            // closed here.
            fis = new FileInputStream(pluginName);
			
            pluginInfo = new ImportExportInfo();
            pluginInfo.load(fis);
	    if (mRepoPluginTrace.on) {
		mRepoPluginTrace.trace("using plugin.ini in directory " + System.getProperty("user.dir"));
	    }
        } catch (Exception e) {
            // Any failure, including a bad file format, silently disables all plugins.
            pluginInfo = null;
        }
    }

    /**
    * Initialise the plugin instances. The plugin file is accessed to get the info,
    * the transformation classes are accessed, instantiated and the instances are
    * put into a lookup table.
    **/
    public static void initPluginInstances()
    {
        if (pluginInfo != null) {
            // Obtain the list of properties which are the plugin patterns
            Enumeration propertyNames = pluginInfo.propertyNames();
            while (propertyNames.hasMoreElements()) {
                String pluginRegExp = (String)propertyNames.nextElement();
                String value = pluginInfo.getProperty(pluginRegExp);
                if (value != null) {
                    String className = null;
                    String exType = null;
                    String imType = null;
                    String args = null;

                    // The plugin key is of the format ex name|im name, the value is classname(arguments list)
                    int imPos = pluginRegExp.indexOf("|");
                    if (imPos == -1) {
                        exType = pluginRegExp;
                    } else {
                        exType = pluginRegExp.substring(0, imPos);
                    }
                    // When the key has no "|", imPos is -1 and this takes the whole key as the
                    // import pattern. With a "|", it takes the text after the bar: "ab|cde" gives
                    // exType "ab" and imType "cde".
                    imType = pluginRegExp.substring(imPos+1, pluginRegExp.length());

                    // Try to obtain the class name in the plug-in
                    // This allows for initialisation of arguments.
                    className = null;
                    int classnamePos = value.indexOf("(");
                    if (classnamePos == -1) {
                        className = value;
                    } else {
                        className = value.substring(0, classnamePos);
                    }

                    // Try to get the arguments for the transformation
                    int startArgsPos = value.indexOf("(");
                    int endArgsPos = -1;
                    if (startArgsPos != -1) {
                        endArgsPos = value.indexOf(")",startArgsPos);
                    }

                    // Obtain the arguments
                    if ((startArgsPos > 0) && (endArgsPos > 0)) {
                        args = value.substring(startArgsPos+1, endArgsPos);
                    }

                    if (className != null) {
                        // Map the export and import patterns to the classname.
                        if (exportPluginClassNames == null) {
                            exportPluginClassNames = new HashMap();
                        }
                        // A later key that maps to the same pattern replaces the earlier class
                        // name. Both maps always get an entry together, even when the class cannot
                        // be loaded.
                        exportPluginClassNames.put(exType, className);
                        if (importPluginClassNames == null) {
                            importPluginClassNames = new HashMap();
                        }
                        importPluginClassNames.put(imType, className);

                        // Load the class
                        Class cl = null;
                        Object clObj = null;
                        try {
                            cl = Class.forName(className);
                        } catch (ClassNotFoundException ex) {
			  if (mRepoPluginTrace.on) {
			      mRepoPluginTrace.trace("class " + className + " is not in classpath");
			  }
                        }
                        if (cl != null) {
                            try {
                                clObj = cl.newInstance();
                            } catch (InstantiationException ex) {
			          if (mRepoPluginTrace.on) {
				      mRepoPluginTrace.trace(ex.toString());
                                      mRepoPluginTrace.trace("Failed in initializing instance from class " + className);
			          }
                            } catch (IllegalAccessException ex) {
			          if (mRepoPluginTrace.on) {
                                      mRepoPluginTrace.trace("Failed in initializing instance from class " + className);
			          }
                            }
                        }
                        // Set the context information if specified.
                        if (clObj != null) {
                            if (clObj instanceof ImportExportTransformer) {
                                if (pluginInstances == null) {
                                    pluginInstances = new HashMap();
                                }
                                // The instance is keyed by class name, so two patterns that name
                                // the same class share one instance. Only the last parsed argument
                                // list for that class reaches setContext.
                                pluginInstances.put(className, (ImportExportTransformer)clObj);

                                // These are the context args.
                                if (args != null) {
                                    ArrayList arrArgs = new ArrayList();
                                    String[] finalArgs = null;
                                    String tempStrArgs = args;
                                    String temp = null;
                                    // This splits on every comma with no trimming or quoting. "a,
                                    // b,,c" gives ["a", " b", "", "c"], and an empty argument
                                    // string still yields one empty argument.
                                    while (tempStrArgs.indexOf(",") != -1) {
                                        // Parse Out the , string and put into a new instance
                                        int index = tempStrArgs.indexOf(",");
                                        temp = tempStrArgs.substring(0, index); // get the argument

                                        arrArgs.add(temp);
                                        tempStrArgs = tempStrArgs.substring(index+1, tempStrArgs.length()); //move past the , and reset temp list
                                    }
                                    // Add the last element in to the list.
                                    arrArgs.add(tempStrArgs);

                                    // Change the list of arguments to an array args.
                                    finalArgs = new String[arrArgs.size()];
                                    arrArgs.toArray(finalArgs);

                                    ((ImportExportTransformer)clObj).setContext(finalArgs);

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**  Create a new instance of the specified class.
    * @param className Name of the class
    * @return Instance of the class, <code>null</code> if it is not found
    *         or cannot be instantiated.
    **/
    public static Object newInstance(String className)
    {
        Class cl = null;
        Object clObj = null;
        try {
            cl = Class.forName(className);
        } catch (ClassNotFoundException ex) {
	    if (mRepoPluginTrace.on) {
	        mRepoPluginTrace.trace("class " + className + " is not in classpath");
	    }
        }
        if (cl != null) {
            try {
                clObj = cl.newInstance();
            } catch (InstantiationException ex) {
	        if (mRepoPluginTrace.on) {
                    mRepoPluginTrace.trace("Failed in initializing instance from class " + className);
		}
            } catch (IllegalAccessException ex) {
	        if (mRepoPluginTrace.on) {
                    mRepoPluginTrace.trace("Failed in initializing instance from class " + className);
		}
            }
        }
        return clObj;
    }

    /** Obtain an export transformation plugin instance.
    * @param className Name of the class
    * @return Export plugin class instance.
     */
    public static Object getExportPluginInstance(String className)
    {
        if (exportPluginClassNames != null) {
            String[] keys = new String[exportPluginClassNames.size()];
            exportPluginClassNames.keySet().toArray(keys);
            for (int i=0;i<keys.length;i++) {
                boolean isExportClass = hasPluginClass(className, keys[i]);
                if (isExportClass) {
                    String exPluginName = (String)exportPluginClassNames.get(keys[i]);
                    if ((pluginInstances != null) && (exPluginName != null)) {
                        return pluginInstances.get(exPluginName);
                    }
                }
            }
        }
        return null;
    }

    /** Obtain an import transformation plugin instance.
    * @param className Name of the class
    * @return Import plugin class instance.
    **/
    public static Object getImportPluginInstance(String className)
    {
        if (importPluginClassNames != null) {
            String[] keys = new String[importPluginClassNames.size()];
            importPluginClassNames.keySet().toArray(keys);
            for (int i=0;i<keys.length;i++) {
                boolean isImportClass = hasPluginClass(className, keys[i]);
                if (isImportClass) {
                    String imPluginName = (String)importPluginClassNames.get(keys[i]);
                    if ((pluginInstances != null) && (imPluginName != null)) {
                        return pluginInstances.get(imPluginName);
                    }
                }
            }
        }
        return null;
    }

    /** Obtain an export transformation plugin class name (without instantiation).
    * @param className Name of the class
    * @return Export plugin class name
    **/
    public static Object getExportPluginClassName(String className)
    {
        if (exportPluginClassNames != null) {
            String[] keys = new String[exportPluginClassNames.size()];
            exportPluginClassNames.keySet().toArray(keys);
            for (int i=0;i<keys.length;i++) {
                boolean isExportClass = hasPluginClass(className, keys[i]);
                if (isExportClass) {
                    return exportPluginClassNames.get(keys[i]);
                }
            }
        }
        return null;
    }

    /** Obtain the default plugin instance for the specified className.
    * @param className Name of class
    * @return The plugin instance for the specified className or a substitute that
    *        is versioned later.
    **/
    public static Object getDefaultPluginInstance(String className)
    {
        Object instance = null;
	if (pluginInstances != null)
	{
            if (className != null)
            {
                instance = pluginInstances.get(className);
            }
	}

	// If the classname isn't found, then do an extra check. The version number on the received className
	// is checked against the versions in the pluginInstances matching the class name without version.
	// A plugin is used if the incoming version is greater and the plugin declares itself compatible.
	if (instance == null)
	{
            if (pluginInstances != null)
            {
                String[] keys = new String[pluginInstances.size()];
                pluginInstances.keySet().toArray(keys);
                for (int i=0;i<keys.length;i++)
                {
                    // Short names are compared as returned by getClassNameWithoutPackaging, which
                    // drops the final character. A key that equals className was already handled
                    // by the direct lookup above.
                    boolean isExportClass = getClassNameWithoutPackaging(className).equals(getClassNameWithoutPackaging(keys[i]));
                    if (isExportClass)
                    {
                        // Does the plugin version match the incoming version?
                        String inPluginVerStr = getVersionInString(keys[i]);
                        String inNodeVerStr = getVersionInString(className);
                        if ((inPluginVerStr == null) || (inNodeVerStr == null))
                        {
                            continue;
                        }
                        Version inPluginVer = getVersion(inPluginVerStr);

                        // Check the incoming version.
                        Version inNodeVer = getVersion(inNodeVerStr);
                        // A fallback plugin is considered only when the incoming version is newer
                        // than the plugin's own, and it must also accept that version through
                        // isVersionCompatible. The first match in map iteration order wins.
                        boolean isCompatible = (inNodeVer.greaterThanThis(inPluginVer));

                        if (isCompatible)
                        {
                            // Check the incoming object now
                            Object inObj = pluginInstances.get(keys[i]);
                            if (inObj != null)
                            {
                                // Can it be loaded here?
                                if (inObj instanceof ImportExportTransformer)
                                {
                                    boolean isCompatibleObject = ((ImportExportTransformer)inObj).isVersionCompatible(inNodeVer);
                                    if (isCompatibleObject == true)
                                    {
                                        return inObj;
                                    }
                                }
                            }
                         }
                    }
                }
            }
	    instance = null;
	}
	return instance;
    }

    /**
    * This method is used to match the class name to the wildcard pattern and see if they match.
    *
    * @param testName The classname to check
    * @param matchClass The wildcard pattern to match.
    * @return true if the pattern matches, false otherwise.
    **/
    public static boolean hasPluginClass(String testName, String matchClass)
    {
        // A pattern longer than the name can never match, even case-insensitively and even with
        // wildcards.
        if (matchClass.length() > testName.length())
        {
            return false;
        }

        // A direct substring match makes life easier.
        if (testName.indexOf(matchClass) != -1)
        {
            return true;
        }

        // Since the comparison is not an exact match, the testName will be converted to lower case.
        testName = testName.toLowerCase();

        // Embedded * used only. Each part between wildcards must occur in order in the testName.
        StringTokenizer st = new StringTokenizer(matchClass.toLowerCase(), "*");

        int[] testArr = new int[st.countTokens()];
        int[] tempTestArry = new int[testArr.length];
        int k = 0;
        // Now we can search for these items
        while (st.hasMoreTokens())
        {
            int temp = testName.indexOf(st.nextToken());
            if (temp < 0)
            {
                return false; // Check has failed.
            }
            testArr[k] = temp;
            tempTestArry[k++] = temp;
        }

        // Now do a simple sort on the temp test array
        Arrays.sort(tempTestArry);
        // Finally return the result of the comparison.
        return Arrays.equals(testArr, tempTestArry);
    }


    /** Obtain the short class name without the package name of the specified full class name.
    * @param className Name of class
    * @return The class name for the specified full class name.
    **/
    public static String getClassNameWithoutPackaging(String className)
    {
        String returnString = className;
        // separate by packaging component
        int lastPos = className.lastIndexOf(".");
        if (lastPos != -1)
        {
            // This cuts off the last character as well: "a.b.Foo1" gives "Foo".
            returnString = className.substring(lastPos + 1, className.length()-1);
        }
        return returnString;
    }

    /**
    * Obtain a String representing the version number.
    * This method uses the class naming convention to detect if the version number is present
    * in the classname.
    **/
    public static String getVersionInString(String className)
    {
        // Try to determine the version by class name
        int lastIndex = className.lastIndexOf(".");
        // This searches for the previous dot while skipping the character just before the last
        // dot. For "p.v5_0.Cls" the scan is over "p.v5_", nextLastIndex is 1, and the result skips
        // one more character to give "5_0".
        int nextLastIndex = lastIndex==-1 ? -1: className.substring(0, lastIndex -1).lastIndexOf(".");
        // A leading dot at index 0 counts as absent.
        if ((nextLastIndex > 0) && (lastIndex > 0) ) {
            String versionStr = className.substring(nextLastIndex + 2, lastIndex);
            return versionStr;
        }
        return null;
    }

    /** Create a Version object using the specified version string.
    * @param versionInString String representing the version
    * @return The Version instance represented by the specified version string
    **/
    public static Version getVersion(String versionInString)
    {
        // Underscores in version strings become dots, so "5_0" is parsed as "5.0".
        String temp = versionInString.replace('_','.');
        temp = temp.toUpperCase();
        Version version = new Version(temp);
        return version;
    }

    /**
     * Assigned in the static block so tracing is registered before any method runs.
     */
    static RepoTraceType mRepoPluginTrace;
    static {
	mRepoPluginTrace = new RepoTraceType("ImportExportAPI");
	RepoTrace.register(mRepoPluginTrace);
    }
}
