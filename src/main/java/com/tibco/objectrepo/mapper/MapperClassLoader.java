/*
 * Loads mapper classes and resources from jar files in a repository directory found through system
 * properties or environment variables. Each constructor runs initialize, which resolves the
 * directory with getTRADirectory and then scans every jar there once. Class entries go into
 * jarEntries, and all other entries become jar: URLs in resourceUrls. The scanned JarFile objects
 * stay open, so findClass can later read bytes through readClassBytes, define the class and cache
 * it, while findResources hands back the recorded URLs. Nothing rescans after construction, so an
 * existing loader never sees jars added later.
 */
package com.tibco.objectrepo.mapper;

import com.tibco.infra.base.Environment;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * This class is implemented to provide support for dynamic loading of mapper
 * and its supporting classes. Mappers can be loaded from jar files in the
 * TIBCO_TRA_HOME/lib/repository_mappers folder.
 */
public class MapperClassLoader extends ClassLoader {
    /**
     * Keeps the open JarFile together with its entry so class bytes can be read on demand after
     * scanning, without reopening the jar.
     */
    private class EntryPair {
        JarFile jarFile;

        ZipEntry zipEntry;

        public EntryPair(JarFile jarfile, ZipEntry zipentry) {
            jarFile = jarfile;
            zipEntry = zipentry;
        }
    }

    /**
     * Public so MapperLoader can write its API-level messages through the same trace type; the
     * static block below registers both trace types.
     */
    public static RepoTraceType mapperAPITrace = new RepoTraceType("MapperAPI");

    static RepoTraceType trace = new RepoTraceType("MapperClassLoader");

    static {
        RepoTrace.register(mapperAPITrace);
        RepoTrace.register(trace);
    }

    /**
     * Classes already defined by this loader, keyed by dotted name. The lookup in findClass keeps
     * defineClass from being called twice for one name, which a class loader does not allow.
     */
    private Hashtable classCache = new Hashtable();

    public static final String SYNC_JAR_LOC = "lib/repository_mappers";

    // each setting is looked up under both its upper and lower case name
    public static final String[] ALLOWED_TIBCO_TRA_HOME = { 
    		"TIBCO_TRA_HOME", "tibco_tra_home" };

    public static final String[] ALLOWED_TIBCO_HOME = { 
    		"TIBCO_HOME", "tibco_home" };

    public static final String[] ALLOWED_TIBCO_TRA_VERSION = {
            "TIBCO_TRA_VERSION", "tibco_tra_version" };

    /**
     * Maps a dotted class name such as com.x.Foo to the jar entry holding it; when several jars
     * contain the same class, the first one scanned wins.
     */
    private Hashtable jarEntries = new Hashtable();

    /**
     * Maps a jar entry path to an ArrayList of jar: URLs, one for each jar containing that path,
     * in scan order.
     */
    private Hashtable resourceUrls = new Hashtable();

    private ArrayList resourceList = null;

    /**
     * Used when no TRA directory can be found; scanning then looks at the current working
     * directory.
     */
    private String repositoryDir = ".";

    public MapperClassLoader() {
        super();
        initialize();
    }

    public MapperClassLoader(ClassLoader parent) {
        super(parent);
        initialize();
    }

    public MapperClassLoader(ClassLoader parent, String base,
            String repositoryDir) {
        super(parent);
        initialize();
    }

    /**
     * The directory must be resolved first, since scanRepositoryJars reads repositoryDir.
     */
    private void initialize() {
        initRepositoryDir();

        scanRepositoryJars();
    }

    /**
     * Overrides java.lang.ClassLoader's findResources method so the mapper
     * resources found in the repository jar files can be located.
     */
    public Enumeration findResources(String s) {
        // The list is also kept in a field shared by every caller, but the returned Enumeration
        // reads the list captured by this call.
        final ArrayList list = (ArrayList) resourceUrls.get(s);
        resourceList = list;
        // An unknown resource name gives null rather than an empty Enumeration.
        if (list == null) {
            return null;
        }
        return new Enumeration() {
            int count = 0;

            public boolean hasMoreElements() {
                return count < list.size();
            }

            // Throws once the index passes the end, as the Enumeration contract requires.
            public Object nextElement() {
                if (count < list.size())
                    return list.get(count++);
                else
                    throw new NoSuchElementException();
            }
        };
    }

    /**
     * find the class in downloaded jar files
     * 
     * @throws ClassNotFoundException
     */

    protected Class findClass(String name) throws ClassNotFoundException {
        // Slash-separated names are normalized so they match the dotted keys built in scanJarFile.
        String key = name.replace('/', '.');

        Class result = (Class) classCache.get(key);

        if (trace.on) {
            trace.trace("Found class " + key + " in local cache");
        }
        if (result != null) {
            return result;
        }

        // Null means that no scanned jar holds the class or that its bytes could not be read; both
        // cases end in ClassNotFoundException, so the caller sees a plain miss.
        byte[] classBytes = readClassBytes(key);
        if (classBytes == null) {
            throw new ClassNotFoundException();
        }

        try {
            result = defineClass(key, classBytes, 0, classBytes.length);
        } catch (ClassFormatError cfe) {
            if (trace.on) {
                trace.trace("Unable to construct Class " + key + "Reason: "
                        + cfe);
            }

            // The format error is rethrown after tracing, so a corrupt entry is not reported as a
            // missing class.
            throw cfe;
        }

        if (result == null) {
            if (trace.on) {
                trace.trace("Unable to construct Class " + key
                        + " from the file");
            }
            throw new ClassFormatError();
        }

        classCache.put(key, result);

        return result;
    }

    /**
     * read the byte array for a given class.
     */
    private byte[] readClassBytes(String name) {
        InputStream is = null;
        int currentOffset = 0;
        byte[] data = null;
        ZipEntry zipEntry;
        JarFile jarFile;

        try {

            EntryPair ep = (EntryPair) jarEntries.get(name);

            if (ep == null) {
                return null;
            }

            zipEntry = ep.zipEntry;
            jarFile = ep.jarFile;
            is = jarFile.getInputStream(zipEntry);

            // The uncompressed size from the jar directory sizes the buffer. The loop then reads
            // until the buffer is full, because one read call may return fewer bytes than asked.
            int size = (int) zipEntry.getSize();
            data = new byte[size];
            int numBytesRead;

            while (size - currentOffset > 0) {
                numBytesRead = is.read(data, currentOffset, size - currentOffset);
                // If the stream ends early, the partly filled array is still returned and
                // defineClass decides whether it is valid.
                if (numBytesRead == -1) {
                    break;
                } else
                    currentOffset += numBytesRead;
            }

            return data;
        } catch (Exception e) {
            // Any exception while opening or reading the entry ends in null, which findClass turns
            // into ClassNotFoundException.
            if (trace.on) {
                trace.trace("Unable to get input stream for " + name);
            }
            return null;
        }
    }

    /**
     * scan the repository directory and find out all .jar files.
     */

    private void scanRepositoryJars() {
        if (repositoryDir == null) {
            return;
        }

        try {
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // Any name containing .jar anywhere is accepted, so a name like a.jar.old also
                    // passes; the isFile check below drops directories.
                    if (name.indexOf(".jar") != -1) {
                        if (trace.on) {
                            trace.trace("Found jar file " + name);
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            };

            File directory = new File(repositoryDir);
            File allFiles[] = directory.listFiles(filter);

            // listFiles returns null when the directory does not exist or cannot be read, which
            // leaves the loader with no mapper entries.
            if (null == allFiles) {
                return;
            }

            for (int i = 0; i < allFiles.length; i++) {
                if (!allFiles[i].isFile()) {
                    continue;
                }
                scanJarFile(allFiles[i]);
            }
        } catch (Exception e) {

        }
    }

    /**
     * scan jar file to load every element
     */
    private void scanJarFile(File jarFile) {
        JarFile jar = null;
        Enumeration entries;
        try {
            // The JarFile is not closed here because every EntryPair built from it reads through
            // it later. An exception stops the scan of this jar but keeps the entries recorded so
            // far.
            jar = new JarFile(jarFile);
            entries = jar.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }

                String entryName = entry.getName();
                // Any entry whose name contains .class is treated as a class; all others are
                // treated as resources.
                int index = entryName.indexOf(".class");

                EntryPair ep = new EntryPair(jar, entry);

                if (index == -1) { // non class file, resource
                    addResourceUrl(entryName, ep);
                    if (trace.on) {
                        trace.trace("Found resource " + entryName
                                + " in jar file");
                    }
                } else {
                    // Replacing / with . keeps the length, so index still marks the suffix:
                    // com/x/Foo.class becomes the key com.x.Foo.
                    String key = entryName.replace('/', '.');
                    if (trace.on) {
                        trace.trace("Found class " + entryName + " in jar file");
                    }
                    if (!jarEntries.containsKey(key.substring(0, index))) {
                        jarEntries.put(key.substring(0, index), ep);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    // convert the resource to a URL, then add it to list
    private void addResourceUrl(String resourceName, EntryPair ep) {
        String urlStr = null;
        URL resourceUrl = null;

        // arrangement of url is like "jar:file:" + jarfilename + "!/" +
        // entryname
        StringBuffer sb = new StringBuffer("jar:file:");
        sb.append(ep.jarFile.getName());
        sb.append("!/");
        sb.append(ep.zipEntry.getName());
        urlStr = sb.toString();

        // The URL is built and checked before the list is stored. A malformed URL skips this entry
        // and, for a new name, leaves no empty list behind; later jars append to the list already
        // stored.
        ArrayList arrayList = (ArrayList) resourceUrls.get(resourceName);
        if (arrayList == null) {
            arrayList = new ArrayList();
            try {
                resourceUrl = new URL(urlStr);
            } catch (MalformedURLException mfe) {
                if (trace.on) {
                    trace.trace(urlStr + " is malformed.");
                }
                return;
            }
            arrayList.add(resourceUrl);
            resourceUrls.put(resourceName, arrayList);
        } else {
            try {
                resourceUrl = new URL(urlStr);
            } catch (MalformedURLException mfe) {
                if (trace.on) {
                    trace.trace(urlStr + " is malformed.");
                }
                return;
            }
            arrayList.add(resourceUrl);
        }

    }

    /**
     * Figures out where the TRA directory is from the system properties or
     * the environment.
     * 
     * @return the TRA directory ending with "/", or null if it can not be
     *         determined
     */
    public static String getTRADirectory() {
        String traHome = null;

        try {
            Environment env = new Environment();
            // TIBCO_TRA_HOME wins outright: /opt/tra gives /opt/tra/.
            traHome = getAndSetProperty(ALLOWED_TIBCO_TRA_HOME, env);
            if (traHome != null) {
                return traHome + "/";
            }

            if (traHome == null) {
                // Otherwise both TIBCO_HOME and TIBCO_TRA_VERSION are needed: /opt/tibco with
                // version x gives /opt/tibco/tra/x/, and if either is missing the result is null.
                traHome = getAndSetProperty(ALLOWED_TIBCO_HOME, env);
                if (traHome == null) {
                    return null;
                }
            }

            String traVersion = getAndSetProperty(ALLOWED_TIBCO_TRA_VERSION,
                    env);
            if (traVersion != null) {
                traHome += ("/tra/" + traVersion + "/");
            } else {
                traHome = null;
            }
        } catch (Exception e) {
            trace.trace("Unexpected exception while setting default directory: "
                    + e);
            traHome = null;
        }

        return traHome;
    }

    /**
     * Every name is tried as a system property before any is tried as an environment variable, so
     * -Dtibco_home outranks an exported TIBCO_HOME.
     */
    static String getAndSetProperty(String[] propList, Environment env)
            throws Exception {
        String property = null;
        for (int i = 0; i < propList.length; i++) {
            property = System.getProperty(propList[i]);
            if (property != null) {
                return property;
            }
        }

        for (int i = 0; i < propList.length; i++) {
            property = env.getEnvVariable(propList[i]);
            if (property != null) {
                // Copying the environment value into the system properties means later lookups,
                // from this class or elsewhere in the JVM, find it in the first loop.
                System.setProperty(propList[i], property);
                return property;
            }
        }

        return null;
    }

    private void initRepositoryDir() {
        String tibcoHome = getTRADirectory();
        if (tibcoHome != null) {
            // For example, /opt/tra/ becomes /opt/tra/lib/repository_mappers; the returned
            // directory already ends in a slash.
            this.repositoryDir = tibcoHome + SYNC_JAR_LOC;
        }
    }
}
