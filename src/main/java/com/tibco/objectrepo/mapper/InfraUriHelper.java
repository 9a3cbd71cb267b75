/*
 * Converts between repository global names (slash-separated hierarchical paths) and the URIs used
 * for exported schema and adapter files, in both directions. gnToUri picks a branch by the prefix
 * the name falls under (scalar, association, class, union, sequence, endpoint, session, designer
 * or other), builds a file path with a per-kind ...GnToUri helper, then appends "#kind.name" for
 * leaves or "/#kind" for folders. uriToGn splits a URI at '#' and '.' and dispatches on the
 * resulting type to the matching ...UriToGn helper, which rebuilds the prefix. Both directions
 * read and fill caches held by the context: sequence maps, scalar maps and the rpc-class map.
 * Names from another instance get a leading reference written by substitute, and the prefix
 * constants at the end set the lengths that the substring arithmetic depends on.
 */
package com.tibco.objectrepo.mapper;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.importexport.RepoMapping;
import com.tibco.objectrepo.tool.ObjAssoc;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Every member is static; any per-run state lives in the MapperContext (or its registry) passed to
 * each method.
 */
public class InfraUriHelper {

	/**
	 * Root of default-location schema files; names under a NON_DEFAULT_SCHEMA_FOLDER get "/" as
	 * their root instead, and both directions test for this string to tell the two apart.
	 */
	public static final String PREFIX_URI_SCHEMA = "/AESchemas/";
	
	/**
	 * Rewrites an adapter-service URI as a "#adapterService.<last segment>" fragment on the URI of
	 * the designer folder or project that holds it. For any context other than
	 * RepoClientMapperContext, or when that folder or project cannot be found, the input is
	 * returned unchanged. The input must contain "/Adapter Services"; otherwise indexOf gives -1
	 * and substring throws.
	 */
	public static String convertTo5xAdapterServiceURI(String adapterServiceUri, final MapperContext context) {
		if (!(context instanceof RepoClientMapperContext))
			return adapterServiceUri;
		RepoClientMapperContext rcContext = (RepoClientMapperContext) context;
		// get the project GN
		String projectGN = "/tibco/public/designer" + adapterServiceUri.substring(0, adapterServiceUri.indexOf("/Adapter Services"));
		// get the folder or project
		String folderName = projectGN.substring(projectGN.lastIndexOf("/") + 1, projectGN.length());

		String folderParent = projectGN.substring(0, projectGN.lastIndexOf("/"));
		
		Object asFolderOrProject = null;
		// Example: "/P/F/Adapter Services/S" gives projectGN ".../designer/P/F", folderName "F"
		// and folderParent ".../designer/P", so "F" is looked up under the node ".../designer/_P".
		// A top-level "P" would instead be looked up under the designer "_project" node.
		if (!folderParent.equals("/tibco/public/designer")) {
			String nodeName = folderParent.substring(folderParent.lastIndexOf("/") + 1, folderParent.length());
			String nodeParent = folderParent.substring(0, folderParent.lastIndexOf("/"));
			nodeParent += "/_" + nodeName;
			asFolderOrProject = rcContext.get(new GlobalName(nodeParent), folderName);
		} else {
			asFolderOrProject = rcContext.get(new GlobalName("/tibco/public/designer/_project"), folderName);
		}
		if (asFolderOrProject == null) 
			return adapterServiceUri;
		// The lookup may yield a GlobalName or a String; both are reduced to the string form of
		// the global name.
		String gn = null;
		if (asFolderOrProject instanceof GlobalName)
			gn = ((GlobalName)asFolderOrProject).toString();
		else if (asFolderOrProject instanceof String)
			gn = (String) asFolderOrProject;
		String projectURI = context.getMapperRegistry().globalNameToUri(new GlobalName(gn), context);
		
		// Keeps only the part before '#', which relies on the registry returning a URI that
		// contains one; indexOf would give -1 otherwise.
		projectURI = projectURI.substring(0, projectURI.indexOf("#"));
		
		// For projectURI "X" and the example above, this yields "X#adapterService.S".
		String newURI = projectURI + "#adapterService." + adapterServiceUri.substring(adapterServiceUri.lastIndexOf("/") + 1, adapterServiceUri.length());
		
		return newURI;
	}

	/**
	 * Defaults to an object reference (isObj true) that uses the real directory state (useRefName
	 * false).
	 */
	protected static String gnToUri(GlobalName gn, final MapperContext context) {
		return gnToUri(gn, true, context);
	}

	protected static String gnToUri(GlobalName gn, boolean isObj,
			final MapperContext context) {
		return gnToUri(gn, isObj, false, context);
	}

	/**
	 * isObj controls endpoint and session leaves, which become a bare "#type.name" when true and
	 * are prefixed with the owning adapter's URI when false; it also gates the designer branch.
	 * useRefName true forces folder handling regardless of what context.isDir reports.
	 */
	protected static String gnToUri(GlobalName gn, boolean isObj, boolean useRefName, final MapperContext context) {
		if (gn == null)
			return null;
		String gnp = gn.toString();
		// The empty name and the root pass through untouched, so every later branch can assume at
		// least one name segment.
		if (gnp.equals("") || gnp.equals("/")) {
			return gnp;
		}

		StringBuffer uri = new StringBuffer(gnp.length());
		// For a name that is not local, only the deleted-node marker and %%projectID/ instances
		// are mapped. For the marker, which contains no "%%", substitute appends nothing. Any
		// other instance returns the name's string form directly, skipping all kind-specific
		// mapping.
		if (!context.isLocalRef(gn)) {
			String inst = gn.getInstance();
			// A null instance here would throw on startsWith.
			if (DEL_PROJECT.equals(inst) || inst.startsWith(PCT_PCT_PROJECT_ID_PREFIX)) {
				substitute(inst, uri);
			} else {
				return gn.toString(false);
			}
		}
		// The five bare kind roots map to the schema root plus a fragment with no file part, e.g.
		// PREFIX_URI_SCHEMA + "#scalar"; uriToGn maps such a URI back to the same root name.
		if (gnp.equals("/tibco/public/scalar")) {
			uri.append(PREFIX_URI_SCHEMA);
			uri.append("#scalar");
			return uri.toString();
		}
		if (gnp.equals("/tibco/public/class")) {
			uri.append(PREFIX_URI_SCHEMA);
			uri.append("#class");
			return uri.toString();
		}
		if (gnp.equals("/tibco/public/union")) {
			uri.append(PREFIX_URI_SCHEMA);
			uri.append("#union");
			return uri.toString();
		}
		if (gnp.equals("/tibco/public/association")) {
			uri.append(PREFIX_URI_SCHEMA);
			uri.append("#association");
			return uri.toString();
		}
		if (gnp.equals("/tibco/public/sequence")) {
			uri.append(PREFIX_URI_SCHEMA);
			uri.append("#sequence");
			return uri.toString();
		}
		// When useRefName is true this is always false, so the name is treated as a folder.
		boolean isLeaf = useRefName ? !useRefName : !context.isDir(gn);

		// The scalar cache in the registry is read first, and a hit replaces the whole path and
		// fragment. On a miss, for leaf "<scalar prefix>a/b/T", scalarGnToUri gives "a/b",
		// producing "/AESchemas/a/b.aeschema#scalar.T".
		if (PREFIX_SCALAR_GN.isParentOf(gn, false)) {
			String cachedValue= (String) context.getMapperRegistry().scalarGnToUris.get(gn);
			if (cachedValue == null) {
				// Folder names under NON_DEFAULT_SCHEMA_FOLDER are rooted at "/" rather than at
				// PREFIX_URI_SCHEMA; appendSchemaGlobalNameWithoutPrefix reverses this choice.
				uri.append(PREFIX_SCALAR_FOLDER_GN.isParentOf(gn, false) ? "/"
					: PREFIX_URI_SCHEMA);
				// Escaping this character set keeps a '#' inside a name from being taken as the
				// fragment separator by uriToGn, which unescapes the same set.
				uri.append(MapperUtilities.escape(scalarGnToUri(gn, isLeaf), "#<>\"|\\:*?", false));
				if (isLeaf) {
					uri.append(EXT_SCHEMA);
					uri.append("#scalar.");
					uri.append(gn.nameAt(gn.depth() - 1));
				} else {
					uri.append("/#scalar");
				}
			} else {
				uri.append(cachedValue);
			}
		} else if (PREFIX_ASSOC_GN.isParentOf(gn, false)) {
			uri.append(PREFIX_ASSOC_FOLDER_GN.isParentOf(gn, false) ? "/"
					: PREFIX_URI_SCHEMA);
			uri.append(MapperUtilities.escape(assocGnToUri(gn, isLeaf), "#<>\"|\\:*?", false));
			if (isLeaf) {
				uri.append(EXT_SCHEMA);
				uri.append("#association.");
				uri.append(gn.nameAt(gn.depth() - 1));
			} else {
				uri.append("/#association");
			}
		} else if (PREFIX_CLASS_GN.isParentOf(gn, false)) {
			uri.append(PREFIX_CLASS_FOLDER_GN.isParentOf(gn, false) ? "/"
					: PREFIX_URI_SCHEMA);
			uri.append(MapperUtilities.escape(classGnToUri(gn, isLeaf), "#<>\"|\\:*?", false));
			if (isLeaf) {
				uri.append(EXT_SCHEMA);
				String type = "#class.";
				// A leaf class with an "operation" attribute, directly or through a superclass,
				// gets the "#rpcClass." fragment; uriToGn maps both "class" and "rpcClass" back to
				// class names.
				if (isRpcClass(gn, context)) {
					type = "#rpcClass.";
				} 
				uri.append(type ).append(gn.nameAt(gn.depth() - 1));
			} else {
				// A _DOT_FOLDER_ name yields the schema file itself rather than a folder URI.
				if (_DOT_FOLDER_.equals(gn.nameAt(gn.depth() - 1))) {
					uri.append(EXT_SCHEMA);
				} else {
					uri.append("/#class");
				}
			}
		} else if (PREFIX_UNION_GN.isParentOf(gn, false)) {
			uri.append(PREFIX_UNION_FOLDER_GN.isParentOf(gn, false) ? "/"
					: PREFIX_URI_SCHEMA);
			uri.append(MapperUtilities.escape(unionGnToUri(gn, isLeaf), "#<>\"|\\:*?", false));
			if (isLeaf) {
				uri.append(EXT_SCHEMA);
				uri.append("#union.");
				uri.append(gn.nameAt(gn.depth() - 1));
			} else {
				uri.append("/#union");
			}
		} else if (PREFIX_SEQ_FOLDER_GN.isParentOf(gn, false)) {
			uri.append('/');
			uri
					.append(MapperUtilities.escape(sequenceGnToUri(gn, isLeaf, context),
							"#<>\"|\\:*?", false));
			if (isLeaf) {
				uri.append(EXT_SCHEMA);
				uri.append("#sequence.");
				uri.append(gn.nameAt(gn.depth() - 1));
			} else {
				uri.append("/#sequence");
			}
		} else if (PREFIX_SEQ_GN.isParentOf(gn, false)) {
			// mSeqGnToUriMap holds full leaf URIs. On a miss, the URI is built and both forms are
			// recorded in mSeqUriToGnMap: the file part ending in ".aeschema" and the full URI
			// with fragment. This lets uriToGn resolve either one at its first lookup. For a
			// folder, only the path without "/#sequence" is recorded.
			String cachedValue = (String) ((RepoClientMapperContext)context).mSeqGnToUriMap.get(gn);
			if (cachedValue == null) {
				uri.append(PREFIX_URI_SCHEMA);
				uri.append(MapperUtilities.escape(sequenceGnToUri(gn, isLeaf, context), "#<>\"|\\:*?",
						false));
				if (isLeaf) {
					uri.append(EXT_SCHEMA);
					String cachedName = uri.toString();
					((RepoClientMapperContext)context).mSeqUriToGnMap.put(cachedName, gn.toString());
					uri.append("#sequence.");
					uri.append(gn.nameAt(gn.depth() - 1));
					cachedName = uri.toString();
					((RepoClientMapperContext)context).mSeqGnToUriMap.put(gn, cachedName);
					((RepoClientMapperContext)context).mSeqUriToGnMap.put(cachedName, gn.toString());
				} else {
					String cachedName = uri.toString();
					((RepoClientMapperContext)context).mSeqUriToGnMap.put(cachedName, gn.toString());
					uri.append("/#sequence");
				}
			} else {
				uri.append(cachedValue);
			}
		} else if (PREFIX_ENDPOINT_GN.isParentOf(gn, false) ) {
			// An endpoint leaf gets the adapter's URI as prefix only when isObj is false. If no
			// owning adapter is found, the escaped name plus ".aexml" is used instead; endpoint
			// folders become the escaped name plus "/".
			if (isLeaf) {
				if (isObj) {
					uri.append("#");
					uri.append(getEndpointType(gn, context));
					uri.append(".");
					uri.append(gn.nameAt(gn.depth() - 1));
				} else {						
					String adapterUri = getOwningAdapterUri(gn, context);
					if (adapterUri != null) {
						uri.append(adapterUri);
						uri.append("#");
						uri.append(getEndpointType(gn, context));
						uri.append(".");
						uri.append(gn.nameAt(gn.depth() - 1));
					} else {
						uri.append(MapperUtilities.escape(gnp, "#<>\"|\\:*?", false));
						uri.append(".aexml");						
					}
				}	
			} else {
				uri.append(MapperUtilities.escape(gnp, "#<>\"|\\:*?", false));					
				uri.append('/');
			}

		} else if (PREFIX_SESSION_GN.isParentOf(gn, false)) {
			// Mirrors the endpoint branch, with the fragment type taken from getSessionType.
			if (isLeaf) {
				if (isObj) {
					uri.append("#");
					uri.append(getSessionType(gn, context));
					uri.append(".");
					uri.append(gn.nameAt(gn.depth() - 1));
				} else {						
					String adapterUri = getOwningAdapterUri(gn, context);
					if (adapterUri != null) {
						uri.append(adapterUri);
						uri.append("#");
						uri.append(getSessionType(gn, context));
						uri.append(".");
						uri.append(gn.nameAt(gn.depth() - 1));
					} else {
						uri.append(MapperUtilities.escape(gnp, "#<>\"|\\:*?", false));
						uri.append(".aexml");						
					}
				}	
			} else {
				uri.append(MapperUtilities.escape(gnp, "#<>\"|\\:*?", false));					
				uri.append('/');
			}

		} else if (PREFIX_DESIGNER_GN.isParentOf(gn, false) && isObj) {
			uri.append(context.getMapperRegistry().globalNameToUri(gn, context));
			
		} else {
			// The fallback for every other name is the escaped name itself, e.g. "/a/b" becomes
			// "/a/b.aexml" as a leaf or "/a/b/" as a folder.
			uri.append(MapperUtilities.escape(gnp, "#<>\"|\\:*?", false));
			if (isLeaf) {
				uri.append(".aexml");
			} else {
				uri.append("/");
			}
		}
		return uri.toString();
	}

	/**
	 * Reverses gnToUri. Any cache hit below is returned as stored, without the trailing-slash trim
	 * or unescaping applied to computed results.
	 */
	protected static String uriToGn(String uri, final MapperContext context) {
		// A trailing "/" outside the schema root marks a folder URI from the generic, endpoint or
		// session branches: "/a/b/" becomes "/a/b", and "/" alone stays "/".
		if (uri.endsWith("/") && !uri.startsWith(PREFIX_URI_SCHEMA)) {
			if (uri.length() == 1) {
				return "/";
			}
			return MapperUtilities.unescape(uri.substring(0, uri.length() - 1), "#<>\"|\\:*?");
		}

		String result = null;
		String originaluri = uri;
		// The lookups run in this order: sequence URIs recorded by gnToUri, non-standard names
		// known to the context, then the registry's scalar map. The first non-null result wins.
		result = (String) ((RepoClientMapperContext)context).mSeqUriToGnMap.get(uri);
		if (result != null) {
			return result;
		}
		
		result = context.getNonStandardGN(uri);
		if (result != null) {
			return result;
		}
		
		result = (String) context.getMapperRegistry().scalarUriToGns.get(uri);
		if (result != null) {
			return result;
		}

		int iSharp = uri.indexOf('#');
		String path = uri;
		String frag = null;
		String name = null;
		String type = null;

		// The split happens only when '#' is past index 0. A URI that starts with '#', such as an
		// endpoint object's "#rvSession.S", keeps frag null, so its type is read from the text
		// after the last dot ("S").
		if (iSharp > 0) {
			path = uri.substring(0, iSharp);
			frag = uri.substring(iSharp + 1);
		}
		if (frag != null) {
			// "class.Foo" gives type "class" and name "Foo"; a fragment with no dot, such as
			// "scalar", leaves name null.
			int iDot = frag.indexOf('.');
			if (iDot > 0) {
				// Interning lets the == tests below match the interned string literals.
				type = frag.substring(0, iDot).intern();
				name = frag.substring(iDot + 1);
			} else {
				type = frag.intern();
			}
		} else {
			// Without a fragment the file extension becomes the type, e.g. "/x/y.aeschema" gives
			// "aeschema".
			int iDot = uri.lastIndexOf(".");
			if (iDot >= 0) {
				type = uri.substring(iDot + 1).intern();
			}
		}

		if (type == "scalar") {
			// An empty path means the bare kind root, as produced by the "#scalar" style URIs in
			// gnToUri.
			if (path.length() == 0) {
				result = "/tibco/public/scalar";
			} else {
				result = scalarUriToGn(path, name);
			}
		} else if (type == "class" || type == "rpcClass") {
			if (path.length() == 0) {
				result = "/tibco/public/class";
			} else {
				result = classUriToGn(path, name);
			}
		} else if (type == "union") {
			if (path.length() == 0) {
				result = "/tibco/public/union";
			} else {
				result = unionUriToGn(path, name);
			}
		} else if (type == "sequence") {
			if (path.length() == 0) {
				result = "/tibco/public/sequence";
			} else {
				result = sequenceUriToGn(path, name);
			}
		} else if (type == "association") {
			if (path.length() == 0) {
				result = "/tibco/public/association";
			} else {
				result = assocUriToGn(path, name);
			}
		} else if (type == "adapter") {
			result = adapterUriToGn(path, name, context);
		} else if (type == "endpoint"
				|| (type != null && RepoMapping.search(
						AIDOMapper.NODE_ENDPOINTS, type) >= 0 )) {
			result = endpointUriToGn(path, name, context);
		} else if (type == "session"
				|| (type != null && AIDOMapper.NODE_SESSIONS != null && RepoMapping
						.search(AIDOMapper.NODE_SESSIONS, type) >= 0)) {
			result = sessionUriToGn(path, name, context);
		} else if (type == "aeschema") {
			result = classUriToGnForSchema(path, name, context);
		} else if (type != null && context.getMapperRegistry().getMapperByType(type)
		 instanceof GenericAdapterMapper ) {
			result = adapterUriToGn(path, name, context);
		} else if (type == null && uri.startsWith(PREFIX_URI_SCHEMA)) {
			result = classUriToGnForSchema(path, name, context);
		}

		// Drops the slash left by an empty path part: "/AESchemas/#scalar" builds PREFIX_SCALAR
		// with nothing after it, which then becomes the bare scalar root without its trailing
		// slash.
		if (result != null && result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return MapperUtilities.unescape(result, "#<>\"|\\:*?");
	}

	/**
	 * Schema-file URIs ("aeschema" type or untyped under the schema root) resolve as class names.
	 */
	private static String classUriToGnForSchema(String path, String name,
			MapperContext context) {
		return classUriToGn(path, name);
	}

	/**
	 * convert from GlobalName to Uri , local disk location
	 */
	protected static String GnToUriLocalPath(GlobalName gn,
			final MapperContext context) {
		// The result is a relative file path with no schema root, extension or fragment, which
		// distinguishes this from gnToUri.
		boolean isLeaf = !context.isDir(gn);
		String result = null;
		String gnp = gn.toString();
		if (gnp.startsWith(PREFIX_SCALAR)) {
			result = scalarGnToUri(gn, isLeaf);
		}

		// A scalar name matches none of these later prefixes, so the value set by the separate
		// scalar test survives; a name of any other kind leaves result null.
		if (gnp.startsWith(PREFIX_CLASS)) {
			result = classGnToUri(gn, isLeaf);
		} else if (gnp.startsWith(PREFIX_UNION)) {
			result = unionGnToUri(gn, isLeaf);
		} else if (gnp.startsWith(PREFIX_ASSOC)) {
			result = assocGnToUri(gn, isLeaf);
		} else if (gnp.startsWith(PREFIX_SEQ)) {
			result = sequenceGnToUri(gn, isLeaf, context);
		}
		// For a non-local name, substitute's output and "/" are placed before the path.
		if (!context.isLocalRef(gn)) {
			String inst = gn.getInstance();
			StringBuffer uri = new StringBuffer();
			substitute(inst, uri);
			result = uri.toString() + "/" + result;
		}
		return result;
	}

	/**
	 * Works from a name string with no context, so no directory lookup or sequence cache is used.
	 * Names three or fewer levels deep return null.
	 */
	public static String GnToUriLocalPath(String private_adapter_gn, boolean isLeaf) {
		String result = null;
		
		GlobalName gn = new GlobalName(private_adapter_gn);
		if (gn.depth() > 3) {
			if (private_adapter_gn.startsWith(PREFIX_SCALAR)) {
				result = scalarGnToUri(gn, isLeaf);
			}

			if (private_adapter_gn.startsWith(PREFIX_CLASS)) {
				result = classGnToUri(gn, isLeaf);
			} else if (private_adapter_gn.startsWith(PREFIX_UNION)) {
				result = unionGnToUri(gn, isLeaf);
			} else if (private_adapter_gn.startsWith(PREFIX_ASSOC)) {
				result = assocGnToUri(gn, isLeaf);
			} else if (private_adapter_gn.startsWith(PREFIX_SEQ)) {
				result = sequenceGnToUri(gn, isLeaf, null);
			}
			// The root is chosen by the name at index 3, the segment right after the kind (e.g.
			// after "class"), which is where NON_DEFAULT_SCHEMA_FOLDER appears in folder-kind
			// names.
			if (gn.nameAt(3) != NON_DEFAULT_SCHEMA_FOLDER) {
				result = PREFIX_URI_SCHEMA + result ;
			} else {
				result = "/" + result; 
			}
		}
		return result;
	}

	/**
	 * Strips the kind prefix, testing the longer folder prefix first since it lies inside the
	 * plain one. A leaf also drops its last name, leaving the path of the schema file that holds
	 * it. Names of other kinds come back unchanged, and null yields "".
	 */
	protected static String scalarGnToUri(GlobalName gn, boolean isLeaf) {
		String uri = "";
		if (gn != null) {
			String gnp = gn.toString();

			if (gnp.startsWith(PREFIX_SCALAR_FOLDER)) {
				// As in the association, class and union versions, a leaf directly under the
				// prefix leaves nothing between prefix and name, so the folder part is "".
				uri = isLeaf ? gnp
						.substring(PREFIX_SCALAR_FOLDER_LEN, Math.max(PREFIX_SCALAR_FOLDER_LEN, gnp.length()
								- (gn.nameAt(gn.depth() - 1).length() + 1)))
						: gnp.substring(PREFIX_SCALAR_FOLDER_LEN);
			} else if (gnp.startsWith(PREFIX_SCALAR)) {
				uri = isLeaf ? gnp.substring(PREFIX_SCALAR_LEN, Math.max(PREFIX_SCALAR_LEN, gnp.length()
						- (gn.nameAt(gn.depth() - 1).length() + 1))) : gnp
						.substring(PREFIX_SCALAR_LEN);
			} else {
				uri = gnp;
			}
		}
		return uri;
	}

	/**
	 * Inverse of scalarGnToUri: rebuilds the scalar prefix, with NON_DEFAULT_SCHEMA_FOLDER
	 * inserted when the path is not under the schema root.
	 */
	protected static String scalarUriToGn(String path, String name) {
		StringBuffer sbuff = new StringBuffer();
		sbuff.append(PREFIX_SCALAR);
		appendSchemaGlobalNameWithoutPrefix(path, name, sbuff);
		return sbuff.toString();
	}

	/**
	 * Same rules as scalarGnToUri, but the bound check on subStringSize is done explicitly rather
	 * than with Math.max.
	 */
	protected static String assocGnToUri(GlobalName gn, boolean isLeaf) {
		String uri = "";
		if (gn != null) {
			String gnp = gn.toString();
			if (gnp.startsWith(PREFIX_ASSOC_FOLDER)) {
				if (isLeaf) {
					int subStringSize = gnp.length()
							- (gn.nameAt(gn.depth() - 1).length() + 1);
					if (subStringSize > PREFIX_ASSOC_FOLDER_LEN) {
						uri = gnp
								.substring(PREFIX_ASSOC_FOLDER_LEN,
										subStringSize);
					} else {
						uri = "";
					}
				} else {
					uri = gnp.substring(PREFIX_ASSOC_FOLDER_LEN);
				}
			} else if (gnp.startsWith(PREFIX_ASSOC)) {
				if (isLeaf) {
					int subStringSize = gnp.length()
							- (gn.nameAt(gn.depth() - 1).length() + 1);
					if (subStringSize > PREFIX_ASSOC_LEN) {
						uri = gnp.substring(PREFIX_ASSOC_LEN, subStringSize);
					} else {
						uri = "";
					}
				} else {
					uri = gnp.substring(PREFIX_ASSOC_LEN);
				}
			} else {
				uri = gnp;
			}
		}
		return uri;
	}

	protected static String assocUriToGn(String path, String name) {
		StringBuffer sbuff = new StringBuffer();
		sbuff.append(PREFIX_ASSOC);
		appendSchemaGlobalNameWithoutPrefix(path, name, sbuff);
		return sbuff.toString();
	}

	/**
	 * Like assocGnToUri, with one extra rule for folders: a folder whose last name is _DOT_FOLDER_
	 * drops that name, so it maps to its parent's path and gnToUri then appends EXT_SCHEMA.
	 */
	protected static String classGnToUri(GlobalName gn, boolean isLeaf) {
		String uri = "";
		if (gn != null) {
			String gnp = gn.toString();
			if (gnp.startsWith(PREFIX_CLASS_FOLDER)) {
				if (isLeaf) {
					int subStringSize = gnp.length()
							- (gn.nameAt(gn.depth() - 1).length() + 1);
					if (subStringSize > PREFIX_CLASS_FOLDER_LEN) {
						uri = gnp
								.substring(PREFIX_CLASS_FOLDER_LEN,
										subStringSize);
					} else {
						uri = "";
					}
				} else {
					// E.g. "<class prefix>x/_DOT_FOLDER_" yields "x", which gnToUri turns into
					// "/AESchemas/x.aeschema".
					if (_DOT_FOLDER_.equals(gn.nameAt(gn.depth() - 1))) {
						uri = gnp.substring(PREFIX_CLASS_FOLDER_LEN, gnp
								.length()
								- (gn.nameAt(gn.depth() - 1).length() + 1));
					} else {
						uri = gnp.substring(PREFIX_CLASS_FOLDER_LEN);
					}

				}
			} else if (gnp.startsWith(PREFIX_CLASS)) {
				if (isLeaf) {
					int subStringSize = gnp.length()
							- (gn.nameAt(gn.depth() - 1).length() + 1);
					if (subStringSize > PREFIX_CLASS_LEN) {
						uri = gnp.substring(PREFIX_CLASS_LEN, subStringSize);
					} else {
						uri = "";
					}
				} else {
					if (_DOT_FOLDER_.equals(gn.nameAt(gn.depth() - 1))) {
						uri = gnp.substring(PREFIX_CLASS_LEN, gnp.length()
								- (gn.nameAt(gn.depth() - 1).length() + 1));
					} else {
						uri = gnp.substring(PREFIX_CLASS_LEN);
					}
				}
			} else {
				uri = gnp;
			}
		}
		return uri;
	}

	protected static String classUriToGn(String path, String name) {
		StringBuffer sbuff = new StringBuffer();
		sbuff.append(PREFIX_CLASS);
		appendSchemaGlobalNameWithoutPrefix(path, name, sbuff);
		return sbuff.toString();
	}

	protected static String unionGnToUri(GlobalName gn, boolean isLeaf) {
		String uri = "";
		if (gn != null) {
			String gnp = gn.toString();
			if (gnp.startsWith(PREFIX_UNION_FOLDER)) {
				if (isLeaf) {
					int subStringSize = gnp.length()
							- (gn.nameAt(gn.depth() - 1).length() + 1);
					if (subStringSize > PREFIX_UNION_FOLDER_LEN) {
						uri = gnp.substring(PREFIX_UNION_FOLDER_LEN,
								subStringSize);
					} else {
						uri = "";
					}
				} else {
					uri = gnp.substring(PREFIX_UNION_FOLDER_LEN);
				}
			} else if (gnp.startsWith(PREFIX_UNION)) {
				if (isLeaf) {
					int subStringSize = gnp.length()
							- (gn.nameAt(gn.depth() - 1).length() + 1);
					if (subStringSize > PREFIX_UNION_LEN) {
						uri = gnp.substring(PREFIX_UNION_LEN, subStringSize);
					} else {
						uri = "";
					}
				} else {
					uri = gnp.substring(PREFIX_UNION_LEN);
				}
			} else {
				uri = gnp;
			}
		}
		return uri;
	}

	protected static String unionUriToGn(String path, String name) {
		StringBuffer sbuff = new StringBuffer();
		sbuff.append(PREFIX_UNION);
		appendSchemaGlobalNameWithoutPrefix(path, name, sbuff);
		return sbuff.toString();
	}

	/**
	 * The branch order matters: the three ae... prefixes must be tested before PREFIX_SEQ_AE_GN,
	 * because each of them lies under it.
	 */
	protected static String sequenceGnToUri(GlobalName gn, boolean isLeaf, 
			final MapperContext context) {
		// A null context, as passed by the string overload of GnToUriLocalPath, skips the cache.
		String uri = (context==null) ? null : (String) ((RepoClientMapperContext)context).mSeqGnToUriMap.get(gn);

		if (uri == null) {
			String gnp = gn.toString();

			if (gnp.startsWith(PREFIX_SEQ_FOLDER)) {
				if (isLeaf) {
					int subStringSize = gnp.length()
							- (gn.nameAt(gn.depth() - 1).length() + 1);
					if (subStringSize > PREFIX_SEQ_FOLDER_LEN) {
						uri = gnp
								.substring(PREFIX_SEQ_FOLDER_LEN, subStringSize);
					} else {
						uri = "";
					}
				} else {
					uri = gnp.substring(PREFIX_SEQ_FOLDER_LEN);
				}
			} else if (gnp.startsWith(PREFIX_SEQ_AECLASS_AE)) {
				uri = aeClazzSequenceGnToUri(gn, isLeaf);
			} else if (gnp.startsWith(PREFIX_SEQ_AEUNION_AE)) {
				uri = aeUnionSequenceGnToUri(gn, isLeaf);
			} else if (gnp.startsWith(PREFIX_SEQ_AESCALAR_AE)) {
				uri = aeScalarSequenceGnToUri(gn, isLeaf);
			} else if (PREFIX_SEQ_AE_GN.isParentOf(gn, false)) {
			    uri = nonStandardSequenceGnToUri(gn, isLeaf);
			} else {
				if (isLeaf) {
					int subStringSize = gnp.length()
							- (gn.nameAt(gn.depth() - 1).length() + 1);
					if (subStringSize > PREFIX_SEQ_LEN) {
						uri = gnp.substring(PREFIX_SEQ_LEN, subStringSize);
					} else {
						uri = "";
					}
				} else {
					uri = gnp.substring(PREFIX_SEQ_LEN);
				}
			}
		} else {
			// Cached values are written only by gnToUri's PREFIX_SEQ_GN branch and therefore start
			// with PREFIX_URI_SCHEMA. E.g. "/AESchemas/x/y.aeschema#sequence.S" trims to "x/y",
			// which is unescaped so that the caller can escape it again.
			int index = uri.lastIndexOf(".aeschema#");
			uri = index>0 ? uri.substring(PREFIX_URI_SCHEMA_LEN, index) : uri.substring(PREFIX_URI_SCHEMA_LEN);
			uri = MapperUtilities.unescape(uri, "#<>\"|\\:*?");
		}
		return uri;
	}

	/**
	 * Strips only PREFIX_PUBLIC, so the kind segment stays in the path; a leaf also drops its last
	 * name.
	 */
	protected static String nonStandardSequenceGnToUri(GlobalName gn,
			boolean isLeaf) {
		String uri = "";
		if (gn != null) {
			String gnp = gn.toString();
			if (gnp.startsWith(PREFIX_PUBLIC)) {
				uri = isLeaf ? gnp.substring(PREFIX_PUBLIC.length(), gnp.length()
						- (gn.nameAt(gn.depth() - 1).length() + 1)) : gnp
						.substring(PREFIX_PUBLIC.length());
			} else {
				uri = gnp;
			}
		}
		return uri;
	}

	/**
	 * Strips PREFIX_SEQ_AECLASS, leaving a path that starts with "ae", which sequenceUriToGn maps
	 * back under PREFIX_SEQ_AECLASS. A leaf whose name follows the prefix directly yields "".
	 */
	protected static String aeClazzSequenceGnToUri(GlobalName gn, boolean isLeaf) {
		String gnp = gn.toString();
		if (isLeaf) {
			String terminalName = gn.nameAt(gn.depth() - 1);
			if (gnp.length() > (PREFIX_SEQ_AECLASS_LEN + terminalName.length() + 1)) {
				return gnp.substring(PREFIX_SEQ_AECLASS_LEN, gnp.length()
					- (terminalName.length() + 1));
			} else {
				return "";
			}
		} else {
			return gnp.substring(PREFIX_SEQ_AECLASS_LEN);
		}
	}

	/**
	 * Strips PREFIX_SEQ_AEUNION, so the remaining path starts with "ae"; a leaf also drops its
	 * last name.
	 */
	protected static String aeUnionSequenceGnToUri(GlobalName gn, boolean isLeaf) {
		String gnp = gn.toString();
		return isLeaf ? gnp.substring(PREFIX_SEQ_AEUNION.length(), gnp.length()
				- (gn.nameAt(gn.depth() - 1).length() + 1)) : gnp
				.substring(PREFIX_SEQ_AEUNION.length());
	}

	/**
	 * Strips only PREFIX_SEQ, keeping "ae/scalar/ae...", which sequenceUriToGn maps back under
	 * PREFIX_SEQ.
	 */
	protected static String aeScalarSequenceGnToUri(GlobalName gn,
			boolean isLeaf) {
		String gnp = gn.toString();
		return isLeaf ? gnp.substring(PREFIX_SEQ_LEN, gnp.length()
				- (gn.nameAt(gn.depth() - 1).length() + 1)) : gnp
				.substring(PREFIX_SEQ_LEN);
	}

	/**
	 * Inverse of the sequence mappings. "ae/scalar/ae" must be tested before the plain "ae" case,
	 * or scalar sequences would be restored under the class prefix. Paths outside the schema root
	 * gain NON_DEFAULT_SCHEMA_FOLDER.
	 */
	protected static String sequenceUriToGn(String path, String name) {
		StringBuffer sbuff = new StringBuffer();
		String uri = path;

		if (uri.startsWith(PREFIX_URI_SCHEMA)) {
			uri = uri.substring(PREFIX_URI_SCHEMA_LEN);
			if (uri.endsWith(EXT_SCHEMA)) {
				uri = uri.substring(0, uri.length() - EXT_SCHEMA_LEN);
			}

			if (uri.startsWith("sequence/ae")) {
				sbuff.append(PREFIX_PUBLIC);
				sbuff.append(uri);
			} else if (uri.startsWith("ae/scalar/ae")) {
				sbuff.append(PREFIX_SEQ);
				sbuff.append(uri);
			} else if (uri.startsWith("ae")) {
				sbuff.append(PREFIX_SEQ_AECLASS);
				sbuff.append(uri);
			} else {
				sbuff.append(PREFIX_SEQ);
				sbuff.append(uri);
			}
			if (name != null) {
				sbuff.append('/');
				sbuff.append(name);
			}
		} else {
			sbuff.append(PREFIX_SEQ);
			appendSchemaGlobalNameWithoutPrefix(path, name, sbuff);
		}
		return sbuff.toString();
	}

	/**
	 * Starting one character before the end of PREFIX_ADAPTER keeps the leading "/". E.g.
	 * "<adapter prefix>A/B" yields "/A" as a leaf, via its parent, and "/A/B" as a folder.
	 */
	protected static String adapterGnToUri(GlobalName gn, boolean isLeaf) {
		String gnp = gn.toString();
		return isLeaf ? gn.getParent().toString().substring(
				PREFIX_ADAPTER_LEN - 1,
				gnp.length() - (gn.nameAt(gn.depth() - 1).length() + 1)) : gnp
				.substring(PREFIX_ADAPTER_LEN - 1);
	}

	/**
	 * Cuts at the last '.' anywhere in the path and removes one leading slash. E.g. path
	 * "/A.adapter" with name "X" gives "<adapter prefix>A/X".
	 */
	protected static String adapterUriToGn(String path, String name, final MapperContext context) {
		StringBuffer uri = new StringBuffer();
		String pathLocal = path;
		int iDot = pathLocal.lastIndexOf('.');
		if (iDot >= 0) {
			pathLocal = pathLocal.substring(0, iDot);
		}
		if (pathLocal.startsWith("/") && !pathLocal.equals("/")) {
			pathLocal = pathLocal.substring(1);
		}
		uri.append(PREFIX_ADAPTER);
		uri.append(pathLocal);
		if (name != null) {
			uri.append('/');
			uri.append(name);
		}
		return uri.toString();
	}

	/**
	 * For an endpoint, takes the first referencing adapter name. For a session, a direct adapter
	 * referrer is preferred; otherwise the last endpoint referrer seen is resolved through the
	 * endpoint rule, so the recursion goes at most one level. Any other name yields null.
	 */
	private static GlobalName findOwningAdapterGn(GlobalName gn,
			final MapperContext context) {
		GlobalName adapterGN = null;
		if (PREFIX_ENDPOINT_GN.isParentOf(gn, false)) {
			Iterator referringGN = context.getReferencingGNs(
					gn,
					new GlobalName[] { PREFIX_ADAPTER_GN });
			while (referringGN.hasNext()) {
				adapterGN = (GlobalName) referringGN.next();
				break;
			}
		} else if (PREFIX_SESSION_GN.isParentOf(gn, false)) {
			GlobalName endPointGN = null;
			Iterator referringGN = context.getReferencingGNs(
					gn,
					new GlobalName[] { PREFIX_ADAPTER_GN,
							PREFIX_ENDPOINT_GN });
			while (referringGN.hasNext()) {
				adapterGN = (GlobalName) referringGN.next();

				if (PREFIX_ADAPTER_GN.isParentOf(adapterGN, false)) {
					// a direct adapter referrer wins over one reached through an endpoint
					endPointGN = null;
					break;
				}
				if (PREFIX_ENDPOINT_GN.isParentOf(adapterGN, false)) {
					// Each later endpoint referrer overwrites the earlier one, so the last one
					// seen is the one followed.
					endPointGN = adapterGN;
				} 
			}
			if (endPointGN != null) {
				adapterGN = findOwningAdapterGn(endPointGN, context);
			}
		}
		return adapterGN;
	}

	/**
	 * Prefers the context's adapter-referencing name when there is one. The "#adapter..." suffix
	 * is cut off only when found past index 0, so callers can append their own endpoint or session
	 * fragment.
	 */
	private static String getOwningAdapterUri(GlobalName gn,
			final MapperContext context) {
		String result = null;		
		GlobalName adapterGN = findOwningAdapterGn(gn, context);
		if (adapterGN != null) {
			GlobalName mostCommon = context.getAdapterReferencingGN(adapterGN);
			if (mostCommon != null) {
				adapterGN = mostCommon;
			}
			result = context.getMapperRegistry().getAdapterUri(adapterGN, context);
			int postfixIdx = -1;
			if (result != null && (postfixIdx = result.lastIndexOf("#adapter")) > 0) {
				result = result.substring(0, postfixIdx);
			}
		}
		return result;
	}

	/**
	 * E.g. path "A/B.aexml" with name "S" gives PREFIX_SESSION + "adapter/A/B/S"; the slash is
	 * added only when the path lacks one.
	 */
	protected static String sessionUriToGn(String path, String name, final MapperContext context) {
		StringBuffer uri = new StringBuffer();
		String pathLocal = path;
		int iDot = pathLocal.lastIndexOf('.');
		if (iDot >= 0) {
			pathLocal = pathLocal.substring(0, iDot);
		}
		uri.append(PREFIX_SESSION);
		uri.append("adapter");
		
		if (!pathLocal.startsWith("/")) {
			uri.append('/');
		}
		uri.append(pathLocal);
		if (name != null) {
			uri.append('/');
			uri.append(name);
		}
		return uri.toString();
	}


	/**
	 * Same construction as sessionUriToGn, but under PREFIX_ENDPOINT.
	 */
	protected static String endpointUriToGn(String path, String name,
			final MapperContext context) {
		StringBuffer uri = new StringBuffer();
		String pathLocal = path;
		int iDot = pathLocal.lastIndexOf('.');
		if (iDot >= 0) {
			pathLocal = pathLocal.substring(0, iDot);
		}
		uri.append(PREFIX_ENDPOINT);
		uri.append("adapter");

		if (!pathLocal.startsWith("/")) {
			uri.append('/');
		}
		uri.append(pathLocal);
		if (name != null) {
			uri.append('/');
			uri.append(name);
		}
		
		return uri.toString();
	}

	/**
	 * Maps the stored "objectType" string to its element name through RepoMapping; a missing or
	 * non-String value gives "endpoint".
	 */
	protected static String getEndpointType(GlobalName gn, final MapperContext context) {
		Object typeObj = context.get(gn, "objectType");
		if (typeObj instanceof String) {
			if (typeObj != null) {
				return RepoMapping.getEndpointElementName((String)typeObj);
			}
		} 
		return "endpoint";
	}

	/**
	 * Same lookup for sessions, with "rvSession" as the fallback type.
	 */
	protected static String getSessionType(GlobalName gn, final MapperContext context) {
		Object typeObj = context.get(gn, "objectType");
		if (typeObj instanceof String) {
			if (typeObj != null) {
				return RepoMapping.getSessionElementName((String)typeObj);
			}
		} 
		return "rvSession";		
	}

	/**
	 * Reverses gnToUri's choice of root: "/AESchemas/x/y.aeschema" with name "T" appends "x/y/T",
	 * while "/x/y.aeschema" appends NON_DEFAULT_SCHEMA_FOLDER + "/x/y/T".
	 */
	static void appendSchemaGlobalNameWithoutPrefix(String path, String name,
			StringBuffer sbuff) {
		String uri = path;
		if (uri.startsWith(PREFIX_URI_SCHEMA)) {
			uri = uri.substring(PREFIX_URI_SCHEMA_LEN);
		} else {
			sbuff.append(NON_DEFAULT_SCHEMA_FOLDER);
		}
		if (uri.endsWith(EXT_SCHEMA)) {
			uri = uri.substring(0, uri.length() - EXT_SCHEMA_LEN);
		}
		sbuff.append(uri);
		if (name != null) {
			sbuff.append('/');
			sbuff.append(name);
		}
	}

	/**
	 * Follows the "elementType" links from sequence names until it reaches a non-sequence name. It
	 * returns null when a sequence's element type is missing or is neither a GlobalName nor a
	 * String.
	 */
	static GlobalName getInnerMostElementGn(GlobalName gn, final MapperContext context) {
		if (gn.toString().startsWith(PREFIX_SEQ)) {
			Object elmtType = context.get(gn, "elementType");
			GlobalName referredDsGN = null;
			if (elmtType instanceof GlobalName ) {
				referredDsGN = (GlobalName) elmtType;
			} else if (elmtType instanceof String ) {
				referredDsGN = new GlobalName((String) elmtType);
			} 
			if (referredDsGN != null) {
				return getInnerMostElementGn(referredDsGN, context);
			} else {
				return null;
			}

		} else {
			return gn;
		}
	}

	/**
	 * A name whose stored object is not an ObjAssoc is never an rpc class.
	 */
	static boolean isRpcClass(GlobalName classGn, final MapperContext context) {
		Assoc repoClass = context.get(classGn);
		if (repoClass instanceof ObjAssoc) {
			return isRpcClass((ObjAssoc)repoClass, context);
		}
		return false;
	}

	/**
	 * Each top-level call starts with a new list of visited classes.
	 */
	static boolean isRpcClass(ObjAssoc repoClass, final MapperContext context) {
		ArrayList set = new ArrayList();		
		return computeRpcClass(repoClass, context, set);
	}
	
	/**
	 * The result, true or false, is cached in mRpcClassMap by class name, so each class is
	 * evaluated at most once per context. A class with an "operation" attribute is an rpc class;
	 * otherwise the answer comes from a superclass that resolves to an ObjAssoc.
	 */
	private static boolean computeRpcClass(ObjAssoc repoClass, final MapperContext context, ArrayList set) {
		boolean result = false;
		
		Boolean mapValue = (Boolean) ((RepoClientMapperContext)context).mRpcClassMap.get(repoClass.getName());
		if (mapValue != null) {
			return  mapValue.booleanValue();
		}		
				
		if (repoClass.get("operation") != null) {
			result = true;
		} if (!result) {
			Object superName = repoClass.get("superclass");
			if (superName instanceof GlobalName) {
				Assoc superClass = context.get((GlobalName)superName);
				if (superClass instanceof ObjAssoc) {
					// The list holds this class, so a class named as its own superclass is not
					// followed.
					set.add(repoClass);
					if (!set.contains(superClass)) {
						result = isRpcClass((ObjAssoc)superClass, context);											
					}														
				}
			}
		}
		((RepoClientMapperContext)context).mRpcClassMap.put(repoClass.getName(), new Boolean(result));
		return result;
	}
	
	// Replaces %%projectID/...%% variables of the instance with tibco-project:// references.
	static void substitute(String instance, StringBuffer uri) {
		// Scans backwards from the end, one "%%" pair at a time, matching each closing pair with
		// an opening pair to its left.
		int idx = instance.length();
		idx = instance.lastIndexOf("%%", idx);
		while (idx >= 0) {
			// "\%%" is an escaped pair: "%%" is written over the three characters in uri and the
			// scan moves on.
			if (idx > 0 && instance.charAt(idx-1) == '\\') {
				uri.replace(idx-1, idx+2, "%%");
				idx -= 2;
			} else {
				// Moves idx left across a run of unescaped '%', so that it marks the first '%' of
				// the closing run.
				while (idx >= 1 && '%' == instance.charAt(idx-1) && (idx == 1 || '\\' != instance.charAt(idx-2))) {
					--idx;
				}
				int idx2 = idx-1;
				boolean wasProject = false;
				// Walks left looking for the opening "%%". Whitespace ends the walk without a
				// match, and an escaped pair found on the way is rewritten and skipped.
				while (idx2 >= 1) {
					char c = instance.charAt(idx2);
					if (!Character.isWhitespace(c)) {
						if (c != '%' || '%' != instance.charAt(idx2-1)) {
							--idx2;
							continue;
						} else {
							if (idx2!=1 && '\\' == instance.charAt(idx2-2)) {
								if (idx2 != 1) {
									uri.replace(idx2-2, idx2+1, "%%");
								}
								--idx2;
								continue;
							} else {
								wasProject = true;
							}
						}
					} else {
						idx = idx2;
					}
					break;
				}
				// Example: instance "%%projectID/abc%%" finds its closing pair at 15 and its
				// opening pair at 0. That gives prjName "projectID/abc", so span 0..17 of uri is
				// replaced with PROJECT_ID_PREFIX + "abc". The offsets are positions in instance;
				// with an empty uri, as gnToUri passes, a span starting at 0 simply appends.
				if (wasProject && idx2 < idx-1) {
					String prjName = instance.substring(idx2+1, idx);
					if (prjName != null && prjName.startsWith(TIBCR_PROJECT_VAR_PREFIX + '/')) {
						String prjId = prjName.substring(TIBCR_PROJECT_VAR_PREFIX.length() + 1);
						uri.replace(idx2-1, idx+2, PROJECT_ID_PREFIX + prjId);
						idx = idx2-3;
					}
				} else {
					idx = idx2-1;
				}
				
			}
			idx = instance.lastIndexOf("%%", idx);
		}
	}

	public static final int PREFIX_URI_SCHEMA_LEN = PREFIX_URI_SCHEMA.length();

	public static final String EXT_ADAPTER = ".adapter";

	public static final String EXT_SCHEMA = ".aeschema";
	public static final int EXT_SCHEMA_LEN = EXT_SCHEMA.length();

	/**
	 * A last name that makes a class folder map to its schema file rather than to a folder URI.
	 */
	public static final String _DOT_FOLDER_ = "_DOT_FOLDER_";

	public static final String PREFIX_ADAPTER = "/tibco/private/adapter/";

	public static final int PREFIX_ADAPTER_LEN = PREFIX_ADAPTER.length();

	public static final GlobalName PREFIX_ADAPTER_GN = new GlobalName(
			PREFIX_ADAPTER);

	public static final String PREFIX_SESSION = "/tibco/public/session/";

	public static final GlobalName PREFIX_SESSION_GN = new GlobalName(
			PREFIX_SESSION);

	public static final String PREFIX_ENDPOINT = "/tibco/public/endpoint/";

	public static final GlobalName PREFIX_ENDPOINT_GN = new GlobalName(
			PREFIX_ENDPOINT);

	protected static final String PREFIX_CLASS = "/tibco/public/class/";

	protected static final int PREFIX_CLASS_LEN = PREFIX_CLASS.length();

	protected static final GlobalName PREFIX_CLASS_GN = new GlobalName(
			PREFIX_CLASS);

	protected static final String PREFIX_SEQ = "/tibco/public/sequence/";

	protected static final int PREFIX_SEQ_LEN = PREFIX_SEQ.length();

	protected static final GlobalName PREFIX_SEQ_GN = new GlobalName(PREFIX_SEQ);

	protected static final String PREFIX_UNION = "/tibco/public/union/";

	protected static final int PREFIX_UNION_LEN = PREFIX_UNION.length();

	protected static final GlobalName PREFIX_UNION_GN = new GlobalName(
			PREFIX_UNION);

	protected static final String PREFIX_SCALAR = "/tibco/public/scalar/";

	protected static final int PREFIX_SCALAR_LEN = PREFIX_SCALAR.length();

	protected static final GlobalName PREFIX_SCALAR_GN = new GlobalName(
			PREFIX_SCALAR);

	protected static final String PREFIX_ASSOC = "/tibco/public/association/";

	protected static final int PREFIX_ASSOC_LEN = PREFIX_ASSOC.length();

	protected static final GlobalName PREFIX_ASSOC_GN = new GlobalName(
			PREFIX_ASSOC);

	protected static final String PREFIX_SEQ_AECLASS_AE = PREFIX_SEQ
			+ "ae/class/ae";

	protected static final String PREFIX_SEQ_AEUNION_AE = PREFIX_SEQ
			+ "ae/union/ae";

	protected static final String PREFIX_SEQ_AESCALAR_AE = PREFIX_SEQ
			+ "ae/scalar/ae";

	protected static final String PREFIX_SEQ_AECLASS = PREFIX_SEQ + "ae/class/";

	protected static final int PREFIX_SEQ_AECLASS_LEN = PREFIX_SEQ_AECLASS
			.length();

	protected static final GlobalName PREFIX_SEQ_AECLASS_GN = new GlobalName(
			PREFIX_SEQ_AECLASS);

	protected static final String PREFIX_SEQ_AEUNION = PREFIX_SEQ + "ae/union/";

	protected static final String PREFIX_PUBLIC = "/tibco/public/";

	/**
	 * gnToUri maps a non-local instance starting with this through substitute.
	 */
	protected static final String PCT_PCT_PROJECT_ID_PREFIX = "%%projectID/";

	protected static final String TIBCR_PROJECT_VAR_PREFIX = "projectID";
	
	protected static final String PROJECT_ID_PREFIX = "tibco-project://";
	protected static final int PROJECT_ID_PREFIX_LEN = PROJECT_ID_PREFIX.length();

	/**
	 * Marker segment for schema folders kept outside PREFIX_URI_SCHEMA; their URIs are rooted at
	 * "/" instead.
	 */
	protected static final String NON_DEFAULT_SCHEMA_FOLDER = "__NON__DEFAULT__SCHEMA__FOLDER__";

	/**
	 * Each folder prefix lies inside its kind prefix, which is why the kind test in gnToUri is
	 * made first and the folder test second.
	 */
	protected static final String PREFIX_CLASS_FOLDER = "/tibco/public/class/"
			+ NON_DEFAULT_SCHEMA_FOLDER + "/";

	protected static final int PREFIX_CLASS_FOLDER_LEN = PREFIX_CLASS_FOLDER
			.length();

	protected static final GlobalName PREFIX_CLASS_FOLDER_GN = new GlobalName(
			PREFIX_CLASS_FOLDER);

	protected static final String PREFIX_SEQ_FOLDER = "/tibco/public/sequence/"
			+ NON_DEFAULT_SCHEMA_FOLDER + "/";

	protected static final int PREFIX_SEQ_FOLDER_LEN = PREFIX_SEQ_FOLDER
			.length();

	protected static final GlobalName PREFIX_SEQ_FOLDER_GN = new GlobalName(
			PREFIX_SEQ_FOLDER);

	protected static final String PREFIX_UNION_FOLDER = "/tibco/public/union/"
			+ NON_DEFAULT_SCHEMA_FOLDER + "/";

	protected static final int PREFIX_UNION_FOLDER_LEN = PREFIX_UNION_FOLDER
			.length();

	protected static final GlobalName PREFIX_UNION_FOLDER_GN = new GlobalName(
			PREFIX_UNION_FOLDER);

	protected static final String PREFIX_SCALAR_FOLDER = "/tibco/public/scalar/"
			+ NON_DEFAULT_SCHEMA_FOLDER + "/";

	protected static final int PREFIX_SCALAR_FOLDER_LEN = PREFIX_SCALAR_FOLDER
			.length();

	protected static final GlobalName PREFIX_SCALAR_FOLDER_GN = new GlobalName(
			PREFIX_SCALAR_FOLDER);

	protected static final String PREFIX_ASSOC_FOLDER = "/tibco/public/association/"
			+ NON_DEFAULT_SCHEMA_FOLDER + "/";

	protected static final int PREFIX_ASSOC_FOLDER_LEN = PREFIX_ASSOC_FOLDER
			.length();

	protected static final GlobalName PREFIX_ASSOC_FOLDER_GN = new GlobalName(
			PREFIX_ASSOC_FOLDER);

	protected static final String PREFIX_DESIGNER = "/tibco/public/designer";

	protected static final GlobalName PREFIX_DESIGNER_GN = new GlobalName(
			PREFIX_DESIGNER);

	protected static final String PREFIX_TIBCO = "/tibco";

	/**
	 * Instance value that gnToUri accepts for a non-local name; since it holds no "%%", substitute
	 * appends nothing for it.
	 */
	protected static final String DEL_PROJECT = "__DELETED_NODE__";
	
	/**
	 * The same text that sequenceUriToGn tests for to restore PREFIX_PUBLIC.
	 */
	protected static final String NON_STANDARD_SEQ = "sequence/ae";
	protected static final GlobalName PREFIX_SEQ_AE_GN = new GlobalName("/tibco/public/" + NON_STANDARD_SEQ);
}
