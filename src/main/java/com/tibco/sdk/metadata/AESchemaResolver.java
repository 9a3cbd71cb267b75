package com.tibco.sdk.metadata;

import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.importexport.RepoExport;
import com.tibco.sdk.MPropertiesRegistry;
import com.tibco.sdk.properties.RepoPropertiesRegistry;
import com.tibco.xml.schema.SmException;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.parse.ae.AE2XSD;
import com.tibco.xml.util.NameMangler;
import com.tibco.xml.util.NamespaceCounter;
import com.tibco.xml.util.XSDWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This module provides schema generation from the repository.
 * It can generate a schema for a namespace that may "contain" multiple objects.
 * <p>
 * The resolveClassPath() method allows the caller to resolve objects to their
 * repository path.  Note, that while repository paths are translated to unique 
 * namespaces, there is not a one-to-one mapping between the two.
 */
 public class AESchemaResolver {

	/**
	 * Characters from this set and the next are removed by removeChars.
	 */
	private static final String UNSAFE_NAMESPACE_CHARS = "<>\"{}|\\^`%";
	private static final String UNSAFE_NAME_CHARS = "<>\"{}|\\^`[]:;/%!@#$&*()-+=,.?'";

	/** Namespace root for AE namespaces */
	public static final String AE_NAMESPACE = "http://www.tibco.com/xmlns/ae2xsd/2002/05/ae";
	/** Namespace root for generated namespaces */
	public static final String NAMESPACE_BASE = "http://www.tibco.com/xmlns/ae2xsd/2002/05";
	/** Path for AE scalar definitions. */
	public static final String SCALAR_PATH = "/tibco/public/scalar/ae";
	/** Classpath of the resource holding the AE2XSD schema */
	public static final String SCHEMA_RESOURCE_PATH = "com/tibco/xml/schema/parse/ae/rsc/AE2XSD.xsd.property";
	/** Path prefix for AE simple and object classes */
	public static final String CLASS_PATH_PREFIX = "/tibco/public/class/";
	/** Path prefix for AE union classes */
	public static final String UNION_PATH_PREFIX = "/tibco/public/union/";
	/** Path prefix for AE simple and object sequence classes */
	public static final String SEQUENCE_CLASS_PATH_PREFIX = "/tibco/public/sequence/ae/class/";
	/** Path prefix for AE union sequence classes */
	public static final String SEQUENCE_UNION_PATH_PREFIX = "/tibco/public/sequence/ae/union/";

	/**
	 * Used by stripKindPrefix to cut a known prefix off a path by length.
	 */
	public static final int CLASS_PATH_PREFIX_LENGTH = CLASS_PATH_PREFIX.length();
	public static final int UNION_PATH_PREFIX_LENGTH = UNION_PATH_PREFIX.length();
	public static final int SEQUENCE_CLASS_PATH_PREFIX_LENGTH = SEQUENCE_CLASS_PATH_PREFIX.length();
	public static final int SEQUENCE_UNION_PATH_PREFIX_LENGTH = SEQUENCE_UNION_PATH_PREFIX.length();

	// namespace types
	public static final int KIND_CLASS = 4;
	public static final int KIND_UNION = 3;
	public static final int KIND_SEQUENCE_CLASS = 2;
	public static final int KIND_SEQUENCE_UNION = 1;
	public static final int KIND_NONE = 0;

	/** Table of schema texts indexed by namespace */
	Hashtable schemaTexts = new Hashtable(20);
	
	/**
	 * Hashtable of Hashtables, indexed by namespace.  Each inner table maps
	 * a simple name to the kind that currently owns it in that namespace.
	 */
	Hashtable namespaceDepths = new Hashtable(20);

	/** mapping resolved QNames to paths (since we may have munged namespace)
	 **/
	Hashtable pathByResolvedName = new Hashtable (20);

	/** mapping paths to namespaces, used for resolving the namespace of a
	 * registered path */
	Hashtable namespaceByPath = new Hashtable(20);

	/** Repository used for schema loading */
	RepoClient repoClient;
	
	/** Constructs the resolver to use props as the repository connection. */
	public AESchemaResolver(MPropertiesRegistry props) {
		this.repoClient = ((RepoPropertiesRegistry)props).getClient();
	}

	/** Exports from the repository a set of paths into AE3XML format. */
	public static void exportAE3XML(RepoClient client, Writer out, String roots[]) {
	    // Failures other than runtime exceptions are only printed, so the caller may receive
	    // partial or empty output and cannot tell.
	    try {
			RepoExport re = new RepoExport();
	        RepoExport.setFullname(true);
		    re.setClient(client);
	        re.setRoots(roots);
			BufferedWriter bout = new BufferedWriter(out);
   		    re.exportToAE3XMLFormat(bout);
	     bout.flush();
		} catch (RuntimeException r) {
			throw r;
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
	    }
	}


	/** 
	 * Loads schemas from the repository, overwrites namespaces that are
	 * loaded previously. 
	 */
	public void loadSchemas(String[] paths) throws SAXException, IOException {
		StringWriter out = new StringWriter();
		exportAE3XML(repoClient,out,paths);
		InputSource in = new InputSource(new StringReader(out.toString()));
		// let the converter handle name collisions
		Map options = new HashMap();
		// Lets the converter resolve name collisions instead of failing.
		options.put("HANDLE_COLLISIONS_POLICY", "POLICY_TRUE");
		Iterator iter = AE2XSD.extractSchemas(in,options);
		XSDWriter writer = new XSDWriter();
		NamespaceCounter counter = new NamespaceCounter();

		// march and cache the schemas
		while (iter.hasNext()) {
			SmSchema smSchema = (SmSchema)iter.next();
			try {
				// A counting failure is ignored; the schema is still written using whatever the
				// counter has collected.
				smSchema.accept(counter);
			} catch (SmException sme) {

			}
			// The form-default settings are reset for every schema, so one schema's settings do
			// not leak into the next.
			writer.setProperty("com.tibco.xml.util.XSDWriter.Qualified-attributeFormDefault",
				new Boolean(counter.getAttributeFormDefaultQualified()));
			writer.setProperty("com.tibco.xml.util.XSDWriter.Qualified-elementFormDefault",
				new Boolean(counter.getElementFormDefaultQualified()));
			StringWriter sout = new StringWriter();
			writer.write(smSchema,sout,counter.getImportedNamespaces());
			sout.flush();
			// A later load replaces any schema text already cached under the same namespace.
			schemaTexts.put(smSchema.getNamespace(),sout.toString());
			sout.close();
		}
	}
	
	/** Gets the XSD schema text for the namespace if available, either
	 * locally cached or from the repo */
	public String getSchemaForNamespace(String namespace) throws SAXException, IOException {

		String rc = (String)schemaTexts.get(namespace);
		if (rc == null) {
			String id = "ae";
			// The part from "ae/" onward is taken as the repository subpath; with no match, the
			// bare "ae" is used.
			if (namespace.indexOf("ae/")>0) 
				id = namespace.substring(namespace.indexOf("ae/"));
	
			// grab as many schemas as possible, single find, then bulk export	
			String candidates[] = {
				CLASS_PATH_PREFIX + id,
				null,
				UNION_PATH_PREFIX + id,
				SEQUENCE_CLASS_PATH_PREFIX + id,
				SEQUENCE_UNION_PATH_PREFIX + id				
			};
			
			// The second candidate is null and is sent to getNode like the others; a RepoException
			// from any lookup just skips that candidate.
			int matches = 0;
			for (int i=0;i<candidates.length;i++) {
				try {
					if (repoClient.getNode(candidates[i]) != null) 
						matches++;
				} catch (com.tibco.infra.repository.RepoException re) {		
				}
			}
			// swap them into a new array of the right size  - matches
			String actualPaths[] = new String[matches];
			// Each node is looked up again, so the second pass must match the first; if the
			// repository changes between passes the array can overflow.
			matches = 0;
			for (int i=0;i<candidates.length;i++) {
				try {
					if (repoClient.getNode(candidates[i]) != null) 
						actualPaths[matches++] = candidates[i];
				} catch (com.tibco.infra.repository.RepoException re) {		
				}
			}
			loadSchemas(actualPaths);
			// This is still null if the export did not produce this exact namespace.
			rc = (String)schemaTexts.get(namespace);
		}
		return rc;


	}
	
	/** Returns the schema location list for the registered namespaces. Each namespace
	 * names itself as the location; the XML reader's entity resolver then loads the schema
	 * text by namespace. */
	public String getSchemaLocation() {
		StringBuffer result = new StringBuffer();
		Enumeration e = new Hashtable(namespaceByPath).elements();
		java.util.HashSet seen = new java.util.HashSet();
		while (e.hasMoreElements()) {
			String ns = (String) e.nextElement();
			if (seen.add(ns))
				result.append(ns).append(' ').append(ns).append(' ');
		}
		return result.toString().trim();
	}

	/** Returns a debugging string of all the currently cached namespaces. 
	 */
	public String getCachedNamespaces() {
		Enumeration e = schemaTexts.keys();
		String result = "";
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			// Each key is appended twice, for example key "a" gives "a a ".
			result += key;
			result = result +" " + key + " ";
		}
		return result;
	}
	
	public String cachedBaseSchema = null;

	/** Returns the text of the base name schema. */
	public String loadBaseSchema() {
		if (cachedBaseSchema != null) 
			return cachedBaseSchema;
		
		try {
			// If the resource is missing, the stream is null and the reader throws
			// NullPointerException, which is not caught here.
			InputStream is = ClassLoader.getSystemResourceAsStream(SCHEMA_RESOURCE_PATH);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String text = "";
			String line;
			while ((line=reader.readLine())!=null) {
				text = text + line + "\n";
			}
			cachedBaseSchema = text;
		} catch (IOException ioe) {
		}
		return cachedBaseSchema;		
	}

	/**
	 * Returns the schema for the path, if an error occurs,  null is returned.
	 */
	public String getSchemaForPath(String path) {
		try {
		
			if (path.equals(SCALAR_PATH)) {
				return loadBaseSchema();			
			}

			// Registered paths use the namespace recorded by registerPath; any other path is built
			// from what follows its first three segments.
			String namespace = (String) namespaceByPath.get(path);
			if (namespace == null) {
				String namespacePath = stripRootSegments(path);
				namespacePath = encodePath(namespacePath);
				// Throws StringIndexOutOfBoundsException if the stripped path encodes to an empty
				// string.
				if (namespacePath.charAt(0) == '/') {
					namespace = NAMESPACE_BASE + namespacePath;
				} else {
					namespace = NAMESPACE_BASE + "/" + namespacePath;
				}
			}
			// The namespace from namespaceByPath or NAMESPACE_BASE is turned back into a decoded
			// URI before lookup.
			return getSchemaForNamespace(toNamespaceUri(namespace));
		} catch (SAXException se) {
			se.printStackTrace();
		} catch (IOException ie) {
		}
		return null;
	}

	/**
	 * Clears the currently loaded schemas so that another load/during
	 * find will pull fresh versions. */
	public void clearCache () {
		schemaTexts.clear();
	}

	/** Alias for clearCache.
	 */
	public void reset() {
		clearCache();
	}

	/**
	 * Registers a path as one to be retrieved by namespace.
	 * Path must be of the form given by resolveClassPath.
	 * @param path expects a namespace already disambiguated by resolveClassPath.
	 */
	public String registerPath(String path) {
		// For example "/tibco/public/class/ae/x/Foo" gives simple name "Foo", kind KIND_CLASS and
		// namespace path "ae/x".
		String simpleName = path.substring(path.lastIndexOf('/')+1);
		String namespacePath = path.substring(0,path.lastIndexOf('/'));
		int kind = kindOf(namespacePath);
		namespacePath = stripKindPrefix(namespacePath,kind);
		if (kind != KIND_NONE)
			namespacePath = disambiguateNamespace(namespacePath,simpleName,kind);
		String resolvedPath = buildPath(namespacePath,simpleName);
		pathByResolvedName.put(resolvedPath,path);
		String pathBasedNamespace = NAMESPACE_BASE + encodePath(namespacePath);
		namespaceByPath.put(path,pathBasedNamespace);
		return resolvedPath;
	}

	/** Disambiguates a namespace for a particular simple name class, etc.
	 * and registers the namespace with <code>namespaceDepths</code> such that
	 * the class of the higher kind wins the uncontested place for the
	 * qualified name; the other is moved under its kind's prefix.
	 * Used internally on the interior of the metadata API.  */
	protected String disambiguateNamespace(String namespace,String simpleName,int depth) {
		/*
		 * resolution algorithm: <code>simpleName</code> is an identifier for a simple type,
		 * <code>namespace</code> is a namespace for an AE class.
		 * On a dispute for the simple type the higher kind keeps the namespace.
		 */

		String ns = namespace;
		String simpleTypeName = simpleName;
		int currentDepth = depth;

		// The first name registered in a namespace owns it without contest.
		if (!namespaceDepths.containsKey(ns)) {
			// always ok if this path doesn't exist so far
			Hashtable contestants = new Hashtable(2);
			contestants.put(simpleTypeName,new Integer(currentDepth));
			namespaceDepths.put(ns,contestants);
		} else {
			Hashtable contestants = (Hashtable)namespaceDepths.get(ns);
			if (!contestants.containsKey(simpleTypeName)) {
				contestants.put(simpleTypeName,new Integer(currentDepth));
			} else {
				int resolverDepth = ((Integer)contestants.get(simpleTypeName)).intValue();
				// A higher-ranked kind already holds the name, so this one moves under its own
				// kind's prefix and competes again there.
				if (resolverDepth > currentDepth) {
					// don't own the current namespace, try prefixing namespace
					ns = prefixForKind(currentDepth) + ns;
					return disambiguateNamespace(ns,simpleTypeName,currentDepth);
				} else if (resolverDepth < currentDepth) {
					// untrack resolver who owns it up to now
					contestants.remove(simpleTypeName);

					// The previous owner's mappings are removed and then re-added under its new
					// prefixed namespace, so lookups follow the move.
					String previousPath = buildPath(ns,simpleTypeName);
					String originalPath = null;
					if (pathByResolvedName.containsKey(previousPath)) {
						originalPath = (String) pathByResolvedName.remove(previousPath);
						namespaceByPath.remove(originalPath);
					}

					// claim it for the depth
					contestants.put(simpleTypeName,new Integer(currentDepth));

					// move the previous owner to a prefixed namespace
					ns = prefixForKind(resolverDepth) + ns;
					// The displaced kind may cascade and evict another owner in its prefixed
					// namespace.
					ns = disambiguateNamespace(ns,simpleTypeName,resolverDepth);

					// recalc
					String newPath = buildPath(ns,simpleTypeName);
					if (originalPath != null ) {
						pathByResolvedName.put(newPath,originalPath);
						namespaceByPath.put(originalPath,NAMESPACE_BASE + encodePath(ns));
					}
					// The winner keeps the original, unprefixed namespace.
					return namespace;
				} else {
					// same kind already registered for this name
					return ns;
				}

			}
		}
		return ns;
	}


	/**
	 * Given a namespace and a class name, returns the repository path of the
	 * class in the folder given by the namespace, trying the class, union and
	 * sequence prefixes in turn, and registers it.  If none is found, the
	 * unmangled class name is returned.
	 */
	public String resolveClassPath(String namespace, String qualifiedName, MClassRegistry repo) {
		// A cached resolution is returned first, so a name resolves the same way every later time.
		if (pathByResolvedName.containsKey(namespace+"/"+qualifiedName)) {
			return (String)pathByResolvedName.get(namespace + "/" + qualifiedName);
		}

		// assume it's scalar for the AE namespace
		String pieces[] = new String[5];

		String nsPostfix = "ae";
		String nsPrefix = NAMESPACE_BASE + "/";

		// take the part after the namespace base, otherwise from "ae/" on
		if (namespace.indexOf(nsPrefix) >= 0) {
			// The check uses indexOf, but the substring starts right after the prefix length, so
			// the namespace is assumed to begin with the base.
			nsPostfix = namespace.substring(nsPrefix.length());
		} else if (namespace.indexOf("ae/") > 0) { 
			nsPostfix = namespace.substring(namespace.indexOf("ae/"));
		} 
		
		String decodedNsPostfix = decodePath(nsPostfix);

		pieces[0] = CLASS_PATH_PREFIX + decodedNsPostfix;
		pieces[1] = UNION_PATH_PREFIX + decodedNsPostfix;
		pieces[2] = SEQUENCE_CLASS_PATH_PREFIX + decodedNsPostfix;
		pieces[3] = SEQUENCE_UNION_PATH_PREFIX + decodedNsPostfix;

		for (int i=0;i<pieces.length;i++) {
			String candidateClassName = pieces[i] + "/" + NameMangler.unmangle(qualifiedName);

			// The first kind prefix whose class exists wins, in the order class, union, sequence
			// class, sequence union.
			if (repo.getClassDescription(candidateClassName) != null) {
				registerPath(candidateClassName);
				return (String)candidateClassName;
			}
		}
		return NameMangler.unmangle(qualifiedName);

	}

	/** Protected/internal set of characters that are not valid in encoded paths */
	protected static final String PATH_UNSAFE_CHARS = "%<>\"{}|\\^`";

	/** Encodes a path instance into a safe URL segment for XML IDs and HTTP use. */
	public String encodePath(String path) {
		// A leading slash is added, so "a<b" becomes "/a%3Cb"; an empty path stays empty.
		if (path.length() > 0 && path.charAt(0) != '/')
			path ="/"+path;
		StringBuffer sb = null;
		int fragIdx = 0;
		int end = path.length();
		for (int i = 0; i < end; i++) {
			if (-1 != PATH_UNSAFE_CHARS.indexOf(path.charAt(i))) {
				if (sb == null) {
					sb = new StringBuffer();
				}
				sb.append(path.substring(fragIdx, i));
				sb.append('%');
				// The code is written in uppercase hex without padding, so a code below 16 gives a
				// single digit.
				sb.append(Integer.toString((int) path.charAt(i), 16).toUpperCase());
				fragIdx = i + 1;
			}
		}
		if (null == sb) {
			return path;
		} else {
			sb.append(path.substring(fragIdx, end));
			return sb.toString();
		}
	}

	/** Encodes a namespace and name combination into a path.
	 */
	public String buildPath(String namespace,String name) {
		String namespaceFolderEncoded = encodePath(namespace);
		String nameEncoded = NameMangler.mangle(name);
		return namespaceFolderEncoded + "/"+ nameEncoded;
	}

	/** Converts an encoded namespace under {@link #NAMESPACE_BASE} into its
	 * namespace URI by decoding the %HH escapes of the part after the base.
	 */
	public String toNamespaceUri(String repositoryNamespace) {
		// The argument must start with NAMESPACE_BASE, because its first characters are dropped by
		// length without checking.
		String tons =  NAMESPACE_BASE + "/" + decodePath(repositoryNamespace.substring(NAMESPACE_BASE.length()));
		return tons;
	}

	/** Decodes a string from the %HH escaped character (and leading slash)
	 */
	public String decodePath(String encodedPath) {
		String result = "";
		int length = encodedPath.length();
		for (int i=0;i<length;i++) {
			// A single leading slash is dropped; for example "/a%2Fb" decodes to "a/b".
			if (( i != 0 || encodedPath.charAt(i) != '/')) {
				if (encodedPath.charAt(i) == '%' ) {
					// A '%' with fewer than two characters after it is dropped; a malformed hex
					// pair throws NumberFormatException.
					if (length - i >= 3) {
						String fragment = encodedPath.substring(i+1,i+3);
						result += (char) Integer.parseInt(fragment,16);
						i += 2;
						continue;
					}
				} else {
					result += encodedPath.charAt(i);
				}
			}
		}
		return result;
	}

	/** Strips the chars in unsafeChars from path 
	*/ 
	public static String removeChars(String path, String unsafeChars) {
		String result = "";
		for (int i=0;i<path.length();i++) {
			char c = path.charAt(i);
			if (unsafeChars.indexOf(c) < 0 ) {
				result += c;
			}
		}
		return result;
	}

	/** Removes the class, union or sequence prefix of the given kind. This is especially to support class descriptions
	 * which have been stripped of the namespaces that speak of their class role */
	public static String stripKindPrefix(String path,int kind) {
		if (kind==KIND_CLASS) {
			return path.substring(CLASS_PATH_PREFIX_LENGTH);
		} else if (kind==KIND_SEQUENCE_CLASS) {
			return path.substring(SEQUENCE_CLASS_PATH_PREFIX_LENGTH);
		} else if (kind==KIND_SEQUENCE_UNION) {
			return path.substring(SEQUENCE_UNION_PATH_PREFIX_LENGTH);
		} else if (kind==KIND_UNION) {
			return path.substring(UNION_PATH_PREFIX_LENGTH);
		} else {
			return path;
		}
	}

	/** Prefix string */
	public static String prefixForKind(int kind) {
		if (kind==KIND_CLASS) {
			return CLASS_PATH_PREFIX;
		} else if (kind==KIND_SEQUENCE_CLASS) {
			return SEQUENCE_CLASS_PATH_PREFIX;
		} else if (kind==KIND_SEQUENCE_UNION) {
			return SEQUENCE_UNION_PATH_PREFIX;
		} else if (kind==KIND_UNION) {
			return UNION_PATH_PREFIX;
		} else {
			return "";
		}
	}

	/** Determine the kind from the class, union or sequence prefix. This is especially to support class descriptions
	 * which have been stripped of the namespaces that speak of their class role */
	public static int kindOf(String path) {
		if (path.startsWith(CLASS_PATH_PREFIX)) {
			return KIND_CLASS;
		} else if (path.startsWith(SEQUENCE_CLASS_PATH_PREFIX)) {
			return KIND_SEQUENCE_CLASS;
		} else if (path.startsWith(SEQUENCE_UNION_PATH_PREFIX)) {
			return KIND_SEQUENCE_UNION;
		} else if (path.startsWith(UNION_PATH_PREFIX)) {
			return KIND_UNION;
		} 
		return KIND_NONE;		
	}

	public static String stripRootSegments(String path) {
		// Skips the first three segments, so "/tibco/public/class/ae/Foo" becomes "/ae/Foo"; with
		// fewer segments indexOf gives -1 and the result is wrong.
		int depth = 3;
		int start = 0;
		for (int i=0;i<depth;i++) {
			start = path.indexOf('/',start+1);
		}
		return path.substring(start);
	}

}
