/*
 * Chooses a BaseMapper for repository nodes and converts between repository global names and URIs.
 * registerMappers reads mapper descriptions through MapperLoader, creates the mapper, matcher and
 * post-procedure classes by reflection, and hands each pair to register, which files the mapper by
 * type and the matcher in a priority map. getMapper tries the last matcher that matched first,
 * then scans priorities from high to low, and falls back to the single-node mapper. map,
 * globalNameToUri, uriToGN and getPrimaryObject consult the static scalar tables or per-context
 * sequence maps first, then delegate to the chosen mapper. destroy nulls the collections, so the
 * instance cannot be used afterwards.
 */
package com.tibco.objectrepo.mapper;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.tool.ObjAssoc;
import com.tibco.objectrepo.tool.RemoteAssoc;
import com.tibco.objectrepo.util.PriorityMap;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.repo.RepoLog;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.xml.schema.channel.SchemaModelProvider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xml.sax.SAXException;


public class MapperRegistry {
	/**
	 * Reverse view of the scalar table, from URI to global name; if two rows share a URI, the
	 * later row wins.
	 */
	static HashMap scalarUriToGns;
	static HashMap scalarGnToUris;
	static RepoTraceType trace = new RepoTraceType("MapperRegistry");
	static {
		RepoTrace.register(trace);
		// Both maps come from one table: the forward map keys on column 0, the reverse map on
		// column 1.
		scalarGnToUris = fillHash(AEScalarUriTable.gnToUri, false);
		scalarUriToGns = fillHash(AEScalarUriTable.gnToUri, true);
		// Shared fallback that createMapper returns when a mapper class cannot be loaded or is not
		// a BaseMapper.
		defaultNodesMapper = new NodesMapper();
	}


	/**
	 * Puts only the first two columns of each row into the map; reverse swaps key and value, and a
	 * repeated key keeps the last row's value.
	 */
	static HashMap fillHash(String[][] rows, boolean reverse) {
		HashMap retval = new HashMap();

		for (int i = 0; i < rows.length; i++) {
			if (reverse) {
				retval.put(rows[i][1], rows[i][0]);
			} else {
				retval.put(rows[i][0], rows[i][1]);
			}
		}
		return retval;
	}

	/**
	 * Mapper per type string; the first mapper registered for a type is kept and later ones are
	 * ignored.
	 */
	private HashMap typeMappers = new HashMap();
	/**
	 * Matcher-to-mapper pairs grouped by priority level, 0 to PRIORITY_LIMIT-1; getMapper scans
	 * from the highest level down.
	 */
	private PriorityMap priorityMatchers = new PriorityMap();
	/**
	 * Matcher that last produced a match; getMapper tests it before the full scan, and
	 * updateCachedMatcher decides whether it is kept.
	 */
	private RepoMatcher cachedMatcher;
	private BaseMapper singleNodeMapper;
	private BaseMapper binaryMapper;
	private BaseMapper adapterMapper;
	private BaseMapper schemaMapper;
	private RemoteProjectsRegister remoteProjectsRegister;
	/**
	 * Each flag is set when a matcher of that class is registered for a type other than its own;
	 * updateCachedMatcher then never caches hits on the matching catch-all mapper.
	 */
	private boolean schemaMatcherRegistered = false;
	private boolean genericAdapterMatcherRegistered = false;
	private boolean binaryMatcherRegistered = false;
	/**
	 * Matchers registered with cacheLastUsed false, which updateCachedMatcher never caches.
	 */
	private List registeredMatchers = new ArrayList();
	/**
	 * Post-procedures keyed by class name; the value is null when the class could not be created.
	 */
	private HashMap postProcedures = new HashMap();

    /**
     * After this call the collections are null, so register, getMapper or the post-procedure
     * methods would throw NullPointerException.
     */
    public void destroy()
    {
    	if (typeMappers != null) {
    		typeMappers.clear();
    	}
    	if (priorityMatchers != null) {
    		priorityMatchers.clear();
    	}
    	if (registeredMatchers != null) {
    		registeredMatchers.clear();
    	}
    	if (postProcedures != null) {
    		postProcedures.clear();
    	}
    	typeMappers = null;
    	priorityMatchers = null;
    	singleNodeMapper = null;
    	binaryMapper = null;
    	adapterMapper = null;
    	schemaMapper = null;
    	cachedMatcher = null;
    	registeredMatchers = null;
    	postProcedures = null;
    	if (remoteProjectsRegister != null) {
    		remoteProjectsRegister.destroy();
    	}
    }

	/**
	 * Priority parsing: "7" gives 7, "12" is clamped to 9, and null or non-numeric text falls back
	 * to DEFAULT_PRIORITY (5).
	 */
	public void register(BaseMapper mapper, String type, String sPriority, RepoMatcher matcher, boolean cacheLastUsed) {
		int iPriority = DEFAULT_PRIORITY;
		try
		{
		    iPriority = Integer.parseInt(sPriority);
		    if (iPriority >= PRIORITY_LIMIT)
		    	iPriority = PRIORITY_LIMIT-1;
		}
		catch (Exception e)
		{
			if (trace.on) {
				trace.trace(e);
			}
		}

		// The type mapping is stored even when the matcher is null, so getMapperByType can reach
		// mappers that getMapper never selects.
		if ((type != null) && (mapper != null)) {
			if (null == (BaseMapper) typeMappers.get(type))
				typeMappers.put(type, mapper);
		}
		if ((matcher != null) && (mapper != null)) {
		    // The aexml mapper never enters the priority map; getMapper and getMapperByType reach
		    // it only as the fallback.
		    if (AEXML_TYPE.equals(type)) singleNodeMapper = mapper;
		    else {
		    	if (ADAPTER_TYPE.equals(type)) {
		    		// The adapter, aeschema and "*" mappers take only the first registration; a
		    		// later one returns here without adding its matcher.
		    		if (null != adapterMapper)
		    			return;
		    		adapterMapper = mapper;
		    	}
		    	else if (AESCHEMA_TYPE.equals(type)) {
		    		if (null != schemaMapper)
		    			return;
		    		schemaMapper = mapper;
		    	}
		    	else if (WILDCARD_TYPE.equals(type)) {
		    		if (null != binaryMapper)
		    			return;
		    		binaryMapper = mapper;
		    	}

		    	if ((matcher instanceof GenericAdapterMatcher) && !ADAPTER_TYPE.equals(type))
		    		genericAdapterMatcherRegistered = true;
		    	if ((matcher instanceof AESchemaMatcher) && !AESCHEMA_TYPE.equals(type))
		    		schemaMatcherRegistered = true;
		    	if ((matcher instanceof BinaryMatcher) && !WILDCARD_TYPE.equals(type))
		    		binaryMatcherRegistered = true;
		    	// matchers whose last use must not be cached
		    	if (!cacheLastUsed)
		    		registeredMatchers.add(matcher);
				priorityMatchers.put(matcher, mapper, iPriority);
		    }
		}
	}

	public UriStreamWrapper map(Assoc obj, MapperContext helper) throws ObjectRepoException
	{
		BaseMapper mapper = getMapper(obj);
		// Returns null only when no matcher matches and no single-node mapper is registered.
		return (null != mapper) ? mapper.map(obj, helper) : null;
	}

	public Assoc map(InputStream stream, String uri, MapperContext helper)
	throws ObjectRepoException
	{
		BaseMapper mapper = null;
		// The type comes from the URI's VPath; getMapperByType then falls back to the binary or
		// single-node mapper.
		String type = getTypeFromUri(uri);
		if (type != null)
			mapper = getMapperByType(type);
		return (null != mapper) ? mapper.map(stream, uri, helper) : null;
	}


	/**
	 * this method will
	 * <UL>
	 * <LI>first return the plain name of a reference outside the repository,
	 * unless it is a deleted node or carries a project id
	 * <LI>then check if it is a scalar type, if so returns correct uri
	 * <li>then check if only the single node mapper or no mapper can handle it,
	 * in that case the uri is built by InfraUriHelper
	 * <li>in any other case, it means there is a mapper to handle
	 * the GlobalName. but also a special case here : for a remote reference
	 * <br>we let the mapper return the node corresponding uri, 
	 * and then it will be appended after the substituted instance path.
	 * </UL>
	 */
	public String globalNameToUri(GlobalName sGN, MapperContext helper) {
		String uri = null;
		if (sGN != null) {
			// Non-local references leave unchanged as plain names unless they are deleted-node
			// markers or project-id paths; those go on to mapper lookup.
			boolean bInRepository = helper.isLocalRef(sGN);
			if(!bInRepository && !"__DELETED_NODE__".equals(sGN.getInstance()) 
					&& !sGN.getInstance().startsWith("%%projectID/"))
		            return sGN.toString(false);
			if (bInRepository
					&& (uri = (String) scalarGnToUris.get(sGN.toString())) != null) {
				return uri;
			}

			// The cast means helper must be a RepoClientMapperContext from this point on; its
			// sequence map overrides any mapper.
			if (bInRepository && (uri = (String)((RepoClientMapperContext)helper).mSeqGnToUriMap.get(sGN)) != null)
				return uri;			
			// Remote names are wrapped in RemoteAssoc so the same matchers can classify them
			// without a local lookup.
			Assoc entry = (bInRepository ? helper.get(sGN) : new RemoteAssoc(sGN));
			if (entry != null) {
				BaseMapper mapper = getMapper(entry);
				if ((null != mapper) && (mapper != singleNodeMapper)) {
					if(!bInRepository) {
						StringBuffer sb = new StringBuffer();
						InfraUriHelper.substitute(sGN.getInstance(), sb);
						uri = mapper.globalNameToUri(sGN, helper);
						if(uri!=null && !uri.startsWith("tibco-project://") && sb.length()>0) 
							uri = sb.append('/').append(uri).toString();
					}
					else {
						uri = mapper.globalNameToUri(sGN, helper);
					}
				} else {
					// Reached when the mapper is the single-node mapper or none is found; the URI
					// is then built generically.
					uri = InfraUriHelper.gnToUri(sGN, false, helper);
				}
			}
		}

		return uri;
	}

	/**
	 * Lookup order: the context's sequence map, the scalar table, the mapper for the URI's type,
	 * then InfraUriHelper when no type is found or the mapper returns null.
	 */
	public String uriToGN(String uri, MapperContext helper) {
		String gn = null;
		if ((gn = (String) ((RepoClientMapperContext)helper).mSeqUriToGnMap.get(uri)) != null)
			return gn;
		if ((gn = (String) scalarUriToGns.get(uri)) == null) {
			String type = getTypeFromUri(uri);
			if (type != null) {
				BaseMapper singleMapper = getMapperByType(type);
                                // Because getMapperByType falls back to a default, this is thrown
                                // only when neither a type mapper nor that default is registered.
                                if (null == singleMapper)
                                {
                                    throw new RuntimeException("There is a serious problem " +
                                                               "with the mapper definitions as no " +
                                                               "mapper for uri " + uri + ". Check the " +
                                                               "mapper.xml file");
                                }
				gn = singleMapper.uriToGN(uri, helper);
			}

			if (gn == null) {
				gn = InfraUriHelper.uriToGn(uri, helper);
			}
		}

		return gn;
	}

	public BaseMapper getMapperByType(String type) {
		return getMapperByType(type, true);
	}

	/**
	 * With bUseDefault, an unknown "transformationplugin" falls back to the single-node mapper and
	 * any other unknown type to the "*" mapper; without it the result may be null.
	 */
	public BaseMapper getMapperByType(String type, boolean bUseDefault) {
		if (type == null) {
			return null;
		}
		
		BaseMapper mapper = (BaseMapper) typeMappers.get(type);
		if(bUseDefault) {
			if (type.equals("transformationplugin"))
				return (mapper == null) ? singleNodeMapper : mapper;
			else
				return (mapper == null) ? binaryMapper : mapper;
		}
		return mapper;
	}

	public BaseMapper getMapper(Assoc obj) {
		// With tracing on, every matcher is evaluated a second time just to report overlaps.
		if (trace.on) {
			logMultipleMatches(obj);
		}

		BaseMapper mapper = null;
		if (cachedMatcher != null && cachedMatcher.matches(obj)) {
			return (BaseMapper) priorityMatchers.get(cachedMatcher);
		} else {
			boolean found = false;
			int priCount = priorityMatchers.getPriorityCount();
			// Levels are scanned from highest to lowest, and the first match wins; order within
			// one level is whatever PriorityMap's key set yields.
			for (int i = priCount -1; !found && i >= 0; i--) {
				Iterator iter = priorityMatchers.keySet(i).iterator();
				while (!found && iter.hasNext()) {
					RepoMatcher matcher = (RepoMatcher) iter.next();
					try {
						// The cached matcher is skipped because it has already failed for this
						// object.
						if (matcher != cachedMatcher && matcher.matches(obj)) {
							mapper = (BaseMapper) priorityMatchers.get(matcher,i);
							found = true;
							updateCachedMatcher(matcher, mapper);
						}
					} catch (Throwable t) {
						trace.trace(t);
					}
				}
			}
		}

		// The single-node mapper is the result when nothing matches; it is null if no aexml mapper
		// was registered.
		return (mapper == null) ? singleNodeMapper : mapper;
	}

	public BaseMapper getSingleNodeMapper() {
		return singleNodeMapper;
	}

	public BaseMapper getBinaryMapper() {
		return binaryMapper;
	}

	/**
	 * Returns null for a URI with no type or an empty type, and throws when no mapper is available
	 * for a non-empty type.
	 */
	public ObjAssoc getPrimaryObject(String uri, MapperContext helper) {
		String type = getTypeFromUri(uri);
		if (type != null && type.length() > 0) {
			BaseMapper singleMapper = getMapperByType(type);
			if (null == singleMapper) {
				throw new RuntimeException("There is a serious problem with the mapper definitions.  Check the mapper.xml file");
			}
			return singleMapper.getPrimaryObject(uri, helper);
		}

		return null;
	}

	/**
	 * Slashes become dots, so "a/b/C" loads class a.b.C through MapperLoader's class loader; on
	 * any failure the result is null and the error is only traced.
	 */
	private static PostProcedure createPostProcedure(String name)
	{
		PostProcedure pp = null;
		Class c = null;
		if (name != null) {
			try {
				name = name.replace('/', '.');
				c = Class.forName(name, true, MapperLoader.mClassLoader);
				pp = (PostProcedure)c.newInstance();
				if (trace.on) trace.trace("PostProcedure instance " + pp.getClass().getName() + " is created");
			} catch (ClassCastException e) {
				if (trace.on) trace.trace("class " + c.getName() + " does not implement interface PostProcedure.");
			} catch (Throwable t) {
				if (trace.on) trace.trace("Could not create instance of PostProcedure " + name + " for " + t);
			}
		}
		return pp;
	}

	private static BaseMapper createMapper(String name, String type, String namespace, String schemaUri) {
		BaseMapper mapper = null;
		Class c = null;
		if (name != null) {
			try {
				name = name.replace('/', '.');
				c = Class.forName(name, true, MapperLoader.mClassLoader);
				mapper = (BaseMapper)c.newInstance();

				if (mapper instanceof GenericAdapterMapper) {
					GenericAdapterMapper gam = (GenericAdapterMapper) mapper;
					gam.setType(type);
					gam.setAppNamespace(schemaUri);
					// The text after the adapter prefix sets the standard URI prefix only when it
					// contains '*' at index 2 or later; with "ab*" the prefix is "ab".
					String text = namespace.substring(InfraUriHelper.PREFIX_ADAPTER_LEN - 1);
					int indexStar = text.indexOf('*');
					if (indexStar > 1)
						gam.setStandardUriPrefix(text.substring(0, indexStar));
				}

				if (mapper instanceof TypedNodesMapper) {
					TypedNodesMapper tnm = (TypedNodesMapper) mapper;
					tnm.setType(type);
				}

				if (trace.on) {
					trace.trace("BaseMapper instance " + mapper.getClass().getName() + " is created");
					if (mapper instanceof GenericAdapterMapper) {
						trace.trace("And set type to " + type);
						trace.trace("And set namespace to " + schemaUri);
					}
				}
			} catch (ClassCastException e) {
				if (trace.on) trace.trace("class " + c.getName() + " does not implement BaseMapper.");
			} catch (Throwable t) {
				if (trace.on) trace.trace("Could not create instance of mapper " + name + " for " + t);
			}
		}

		// A class that is missing or not a BaseMapper yields the shared NodesMapper instead of
		// null.
		if (null == mapper)
			mapper = defaultNodesMapper;
		return mapper;
	}

	/**
	 * Returns null when the class cannot be created, and register then skips the matcher entirely.
	 */
	private static RepoMatcher createMatcher(String name, String matcherInit, String mapperType, String version) {
		RepoMatcher re = null;
		Class c = null;
		if (name != null) {
			try {
				name = name.replace('/', '.');
				c = Class.forName(name, true, MapperLoader.mClassLoader);
				re = (RepoMatcher)c.newInstance();
				if (matcherInit == null)
					matcherInit = "/*";

				if (mapperType != null && !mapperType.equals(ADAPTER_TYPE))
				
					if (matcherInit.startsWith("/tibco/private/adapter/"))
						matcherInit += "|/" 
							+ mapperType 
							+ "/_adapter/*";

				re.setMatchInit(matcherInit);

				if (trace.on) trace.trace("RepoMatcher instance " + re.getClass().getName() + " is created and set context to " + matcherInit);

				// setVersion is called reflectively; if the class lacks it, the exception is
				// traced and the matcher is still returned.
				if (version != null) {
					Class[] args = {String.class};
					Method m = re.getClass().getMethod("setVersion", args);
					if (m != null) {
						Object[] params = {version};
						m.invoke(re, params);
					}
				}
			} catch (ClassCastException e) {
				if (trace.on) trace.trace("class " + c.getName() + " does not implement RepoMatcher.");
			} catch (Throwable t) {
				if (trace.on) trace.trace("Could not create instance of matcher " + name + " for " + t);
			}
		}
		return re;
	}

	Mapper getInnerMapper()
	{
		return new Mapper();
	}

	/**
	 * Returns null until setRemoteProjectsRegister has been called.
	 */
	String[] getRemoteTypes(String scope, MapperContext helper)
	{
            if (remoteProjectsRegister == null)
            {
            	return null;
            }
            return remoteProjectsRegister.getRemoteSchemaFileTypes(scope, helper);
	}

	public void registerMappers(SchemaModelProvider sp)
	throws ObjectRepoException, SAXException {
		Mapper[] mappers = MapperLoader.getMapperResources(this);

		for (int i = 0; i < mappers.length; i++) {
			String defSchema = null;
			String[] schemas = mappers[i].getSchema();
			int j = 0;
			// Every schema listed is loaded, but only the last one's result reaches createMapper
			// as the default schema.
			while (j < schemas.length)
			{
				try {
					defSchema = DefaultSchemaLoader.getSchemaFromResource(sp, schemas[j]);
					j++;
				} catch (IOException e) {
					// The IOException is rethrown with the schema name, which aborts registration
					// of this mapper and of all later ones.
					throw new OperationFailedException(
							"IOException in loading default schema from resource ",
							schemas[j],
							e);
				}
			}

			register(createMapper(mappers[i].getClazz(),
								  mappers[i].getType(),
								  mappers[i].getMatchInit(),
								  defSchema),
					mappers[i].getType(),
					mappers[i].getPriority(),
					createMatcher(mappers[i].getMatcher(),
							mappers[i].getMatchInit(),
							mappers[i].getType(),
							mappers[i].getVersion()),
					mappers[i].getCacheLastUsed());
			// One post-procedure is created per distinct class name, even when several mappers
			// name it.
			if (mappers[i].getPostProc() != null && !postProcedures.containsKey(mappers[i].getPostProc()))
				postProcedures.put(mappers[i].getPostProc(), createPostProcedure(mappers[i].getPostProc()));
		}
	}

	public void setRemoteProjectsRegister(String abcFile) throws OperationFailedException
	{
            remoteProjectsRegister = new RemoteProjectsRegister(abcFile);
	}

	public boolean hasPostProcedures() throws OperationFailedException
	{
		return (postProcedures.size() > 0);
	}

	public Collection getPostProcedures() throws OperationFailedException
	{
		return postProcedures.values();
	}

	private static String getTypeFromUri(String uri) {
		VPath path = new VPath(uri);
		return path.getType();
	}

	/**
	 * Plain holder for one mapper description; register parses the priority text, and
	 * cacheLastUsed defaults to true.
	 */
	class Mapper {
		private String  clazz;
		private String  tag;
		private String  type;
		private String  matcher;
		private String  matchInit;
		private List schemas;
		private String  version;
		private String  priority;

		Mapper() {
			schemas = new ArrayList();
		}

		void setCLazz(String clazz) {
			this.clazz = clazz;
		}

		String getClazz() {
			return clazz;
		}

		void setTag(String tag) {
			this.tag = tag;
		}

		String getTag() {
			return tag;
		}

		void setType(String type) {
			this.type = type;
		}

		String getType() {
			return type;
		}

		void setMatcher(String matcher) {
			this.matcher = matcher;
		}

		String getMatcher() {
			return matcher;
		}

		void setMatchInit(String matchInit) {
			this.matchInit = matchInit;
		}

		String getMatchInit() {
			return matchInit;
		}

		void appendSchema(String schema) {
			schemas.add(schema);
		}

		/**
		 * Returns a new array in the order in which schemas were appended.
		 */
		String[] getSchema() {
			String[] a = new String[schemas.size()];
			schemas.toArray(a);
			return a;
		}

		void setVersion(String version) {
			this.version = version;
		}

		String getVersion() {
			return version;
		}

		void setPriority(String val) {
			priority = val;
		}

		String getPriority() {
			return priority;
		}

		void setCacheLastUsed(boolean val) {
			cacheLastUsed = val;
		}

		boolean getCacheLastUsed() {
			return cacheLastUsed;
		}

		void setPostProc(String val) {
			postProc = val;
		}

		String getPostProc() {
			return postProc;
		}

		private boolean cacheLastUsed = true;
		private String postProc;
	}

	/**
	 * Returns null unless the mapper chosen for the name is a GenericAdapterMapper.
	 */
	String getAdapterUri(GlobalName gName, MapperContext helper) {
		Assoc obj = helper.isLocalRef(gName) ? helper.get(gName) : new RemoteAssoc(gName);
		if (obj != null) {
			BaseMapper mapper = getMapper(obj);
			if (mapper instanceof GenericAdapterMapper) {
				GenericAdapterMapper gMapper = (GenericAdapterMapper) mapper;
				return gMapper.globalNameToUri(gName, helper);
			}
		}
		return null;
	}

	/**
	 * When caching is refused, cachedMatcher is cleared, so the next getMapper call scans all
	 * levels; catch-all mappers are not cached once their matcher class serves another type.
	 */
	private void updateCachedMatcher(RepoMatcher newMatcher, BaseMapper newMapper) {
		boolean doCache = true;
		if (registeredMatchers.contains(newMatcher))
			doCache = false;
		if (genericAdapterMatcherRegistered && newMapper == adapterMapper)
			doCache = false;
		if (schemaMatcherRegistered && newMapper == schemaMapper)
			doCache = false;
		if (binaryMatcherRegistered && newMapper == binaryMapper)
			doCache = false;
		cachedMatcher = doCache ? newMatcher : null;
	}

	/**
	 * Counts the matchers at all levels that accept obj, ignoring those that resolve to the
	 * adapter, schema or binary mapper, and warns when more than one remains.
	 */
	private void logMultipleMatches(Assoc obj) {
		Object mapper = null;
		int priCount = priorityMatchers.getPriorityCount();
		ArrayList matches = new ArrayList();

		for (int i = priCount - 1; i >= 0; i--) {
			Set keySet = priorityMatchers.keySet(i);
			Iterator iter = keySet.iterator();
			while (iter.hasNext()) {
				RepoMatcher matcher = (RepoMatcher) iter.next();
				try {
					if(matcher.matches(obj)) {
						mapper = priorityMatchers.get(matcher,i);
						if (mapper != adapterMapper && mapper != schemaMapper && mapper != binaryMapper)
							matches.add(matcher);
					}
				} catch (Throwable t) {
					trace.trace(t);
				}
			}
		}

		if (matches.size() > 1) {
			int matchCnt = 0;
			Iterator iter = matches.iterator();
			trace.trace("Warning: More than one matcher matches with node " + ((ObjAssoc) obj).getName().toString());
			while (iter.hasNext()) {
				StringBuffer sb = new StringBuffer();
				RepoMatcher matcher = (RepoMatcher) iter.next();
				sb.append("         Matcher[").append(matchCnt++).append("]: name=").append(matcher.getClass().getName());
				if (matcher instanceof StringPatternMatcher) {
					StringPatternMatcher spmatcher = (StringPatternMatcher)matcher;
					sb.append("; matcherInit=").append(spmatcher.mPatternString);
				}
				trace.trace(sb.toString());
			}
		}
	}

	private static final String AEXML_TYPE = "aexml";
	private static final String ADAPTER_TYPE = "adapter";
	private static final String AESCHEMA_TYPE = "aeschema";
	private static final String WILDCARD_TYPE = "*";
	/**
	 * Priorities are clamped below this, so the levels run from 0 to 9.
	 */
	private final static int PRIORITY_LIMIT = 10;
	private final static int DEFAULT_PRIORITY = 5;
	private static NodesMapper defaultNodesMapper;
	/**
	 * Evaluated once, when the class is loaded.
	 */
	final static boolean isLogEnabled = RepoLog.isEnabled("debug");
}
