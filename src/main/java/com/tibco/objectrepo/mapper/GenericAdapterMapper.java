package com.tibco.objectrepo.mapper;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocKey;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.importexport.RepoMapping;
import com.tibco.objectrepo.NotSupportedException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.tool.DirAssoc;
import com.tibco.objectrepo.tool.ObjAssoc;
import com.tibco.objectrepo.tool.Repo2XMLEscape;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.xml.schema.SmDataComponent;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.channel.SchemaModelProvider;
import com.tibco.xml.util.SXE;

import java.util.HashMap;

public class GenericAdapterMapper extends AIDOMapper {

	
	/**
	 * Registered with RepoTrace in the static block; when it is on, URI conversions and
	 * top-element writes are logged.
	 */
	static RepoTraceType trace = new RepoTraceType("GenericAdapterMapper");
	static {
		RepoTrace.register(trace);
	}
	
	// standard element's application type resource
	protected HashMap		mAppTable;			// namespace may vary

	/**
	 * Interned by setAppNamespace, with null replaced by NAMESPACE_GENERIC, so the reference
	 * comparisons against NAMESPACE_GENERIC in this class work.
	 */
	protected String		mNamespace;
	/**
	 * Dot-prefixed, interned type suffix such as ".adapter", appended to adapter URIs.
	 */
	protected String		mType;
	/**
	 * When null, hasStandardUriPrefix treats every URI as standard.
	 */
	protected String 		mStandardUriPrefix;	// e.g. elements with namespace generic are standard
	
	/**
	 * Equals mType.length(). registerSessionEndpointMapping cuts this many characters off a URI to
	 * get its directory; with mType ".adapter" (8 characters), "/a/b.adapter" gives "/a/b".
	 */
	protected int EXT_ADAPTER_LEN; 

	/**
	 * Compared with == and != here, which in Java compares references, so only the interned
	 * constant counts as generic.
	 */
	protected static final String NAMESPACE_GENERIC = "http://www.tibco.com/xmlns/adapter/generic/2002";

	/**
	 * Roots for sessions, endpoints and adapters; isParentOf tests against them choose the URI
	 * form and the remapping.
	 */
	protected static final GlobalName PREFIX_SESSION_GN = InfraUriHelper.PREFIX_SESSION_GN;
	protected static final GlobalName PREFIX_ENDPOINT_GN = InfraUriHelper.PREFIX_ENDPOINT_GN;
	protected static final GlobalName PREFIX_ADAPTER_GN = InfraUriHelper.PREFIX_ADAPTER_GN;


	public GenericAdapterMapper() {
	}
	//~begin for GlobalName to uri mapping--------------------------
	public String globalNameToUri(GlobalName gn, MapperContext ctx) {
		//sanity check
		if (gn ==null || gn.depth()<2) {
			// Names with fewer than two levels have no URI here.
			return null;
		}
		
		//make sure schema has been loaded
		if(null == REF_TYPE){
			// A REF_TYPE that is still null means initAppResource has not run yet; a failure is
			// ignored so that the conversion still goes ahead.
			try{
				initAppResource(null, ctx);
			}
			catch(OperationFailedException e){}
		}

		String uri = null;
		// Names whose root is not "tibco" become a path built from their inner levels (see
		// buildAdapterUri).
		if (gn.nameAt(0) != "tibco") {
			uri = buildAdapterUri(gn);
		} else {
			// A name that the context does not report as a directory is a leaf, meaning an adapter
			// object rather than a folder.
			boolean isLeaf = ctx.isDir(gn) == false;
			if(PREFIX_ADAPTER_GN.isParentOf(gn, false)) {
				StringBuffer sb = new StringBuffer(80);
				// The infra base URI is escaped for characters that are not allowed in file paths
				// before the type and fragment are added.
				sb.append(MapperUtilities.escape(InfraUriHelper.adapterGnToUri(gn, isLeaf), "#<>\"|\\:*?", false));
				if(isLeaf) {
					// For a leaf whose last level is "x", with mType ".adapter", the URI ends in
					// ".adapter#adapter.x".
					sb.append(mType);
					sb.append("#adapter.");
					sb.append(gn.nameAt(gn.depth()-1));
				}
				else {
					// A folder with at least one child gets the type suffix, and an empty folder
					// gets "/"; both then get "#adapter".
					sb.append(ctx.getChildCount(gn, false, true)>0? mType : "/");
					sb.append("#adapter");
				}
				uri = sb.toString();
				
			}
			else {
				// Other names under "tibco" use the generic infra mapping.
				uri = InfraUriHelper.gnToUri(gn, ctx);
			}
		}
		// The message is built once and sent to whichever of the two traces is on.
		if(trace.on || MapperClassLoader.mapperAPITrace.on) {
			StringBuffer sb = new StringBuffer();
			sb.append(gn.toString());
			sb.append(" is converted to uri=");
			sb.append(uri);
			sb.append(" by mapper ");
			sb.append(this.getClass().getName());
			sb.append(" type=");
			sb.append(mType);
			sb.append(" namespace=");
			sb.append(mNamespace);
			
			if (trace.on) {
				trace.trace(sb.toString());
			}
			if (MapperClassLoader.mapperAPITrace.on)
			   MapperClassLoader.mapperAPITrace.trace(sb.toString());
		}
		return uri;
	}
	
	/**
	 * Loads the schema resources the same way as globalNameToUri, then leaves the reverse mapping
	 * entirely to InfraUriHelper.
	 */
	public String uriToGN(String uri, MapperContext ctx) {
		//make sure schema has been loaded
		if(null == REF_TYPE){
			try{
				initAppResource(null, ctx);
			}
			catch(OperationFailedException e){}
		}
		return InfraUriHelper.uriToGn(uri, ctx);
	}
	//~end for GlobalName to uri mapping----------------------------
	

	public void clear(){
		// Dropping the cache makes the next initAppResource call rebuild mAppTable.
		super.clear();
		if(mAppTable !=null){
			mAppTable.clear();
			mAppTable = null;
		}
	}
	//~begin for export------------------------------------------

	protected void writeTopElement(SXE sxe, Assoc assoc, String tag, MapperContext ctx){
		// == compares references, so only a tag that is the interned "adapter" takes this branch.
		if (tag == "adapter") {
			// A prefixed root with an xmlns:prefix declaration is needed only when the assoc has
			// children outside NODE_ADAPTER_STANDARD; closeTopElement repeats this test so that it
			// closes the same tag.
			if(hasNonStandardElements(assoc)) {
				String prefixedTag;
				String prefix = null;
				String namespace= getAppNamespace(assoc);
				if(namespace != null) {
					// For namespace ".../adapter/foo/2002", getAppPrefix gives "foo", so the tag
					// becomes "foo:adapter".
					prefix = getAppPrefix(namespace); 
					prefixedTag = prefix+":"+tag;
				}
				else {
					prefixedTag = tag;
				}
				sxe.writeElem(prefixedTag,-1);
				// The name attribute is the last level of the object's global name.
				sxe.writeAttr("name", ((ObjAssoc)assoc).getName().nameAt( ((ObjAssoc)assoc).getName().depth()-1));
				sxe.writeAttr("xmlns", "http://www.tibco.com/xmlns/aemeta/adapter/2002");
				if(namespace !=null)
					sxe.writeAttr("xmlns:" + prefix , namespace);
				
			}
			else {
				sxe.writeElem(tag,-1);
				sxe.writeAttr("name", ((ObjAssoc)assoc).getName().nameAt( ((ObjAssoc)assoc).getName().depth()-1));
				sxe.writeAttr("xmlns", "http://www.tibco.com/xmlns/aemeta/adapter/2002");
			}
			if(trace.on && assoc !=null && assoc instanceof ObjAssoc) {
				GlobalName name = ((ObjAssoc)assoc).getName();
				if(name != null) {
					StringBuffer sb = new StringBuffer();
					sb.append("Write assoc: ");
					sb.append(name.toString());
					sb.append(" with mapper: ");
					sb.append(this.getClass().getName()); 
					sb.append(" type=");
					sb.append(mType);
					sb.append(" namespace=");
					sb.append(mNamespace);
					trace.trace(sb.toString());
				}				
			}
			if(MapperClassLoader.mapperAPITrace.on && assoc !=null && assoc instanceof ObjAssoc) {
				GlobalName name = ((ObjAssoc)assoc).getName();
				if(name != null) {
					StringBuffer sb = new StringBuffer();
					sb.append("Write assoc: ");
					sb.append(name.toString());
					sb.append(" with mapper: ");
					sb.append(this.getClass().getName()); 
					sb.append(" type=");
					sb.append(mType);
					sb.append(" namespace=");
					sb.append(mNamespace);
					MapperClassLoader.mapperAPITrace.trace(sb.toString());
				}				
			}
		}
		else {
			// Other top elements declare the application namespace, if there is one, as the
			// default namespace.
			String namespace = getAppNamespace(assoc);
			sxe.writeElem(tag,-1);
			sxe.writeAttr("name", ((ObjAssoc)assoc).getName().nameAt( ((ObjAssoc)assoc).getName().depth()-1));
			if(namespace !=null)
				sxe.writeAttr("xmlns", namespace);
		} 
	}

	/**
     * Write specified assoc with an element name, driven by the standard
     * element schema cached for the tag; "designer" content is written as is.
      */
	protected void write(SXE sxe, Assoc assoc, String tag, String uri, MapperContext ctx, DirAssoc dirAssoc, boolean isMergeDir) {
		
		// Designer content skips the schema walk and is written as is with top -1, so
		// writeNamespaceAttr adds no xmlns unless the SXE depth is -1.
		if (tag == "designer") {
			write(sxe, assoc, ctx, dirAssoc, -1);
			return;
		}

		Object schema = null;
		// Maps a tag to the SmDataComponent array of its standard children; a tag with no entry or
		// an empty array writes nothing in this method.
		schema = cStandardElemsTable.get(tag);

		if (schema != null && ((SmDataComponent[])schema).length > 0) { // schema exists
			SmDataComponent[] comps = (SmDataComponent[]) schema;
			// Children are written in schema order, not assoc order, and every repeated occurrence
			// of a name is written.
			for (int j = 0; j < comps.length; ++j) {
				String elemName = MetaDataAccessHelper.getName(comps[j]);
				int count = assoc.getCount(elemName);
				for (int i = 0; i < count; ++i) {
					AssocPair pair =  assoc.getNth(elemName,i);
					Object value = pair.getValue();
					String name = pair.getName();
					// Marks the pair as exported when registry logging is enabled.
					if(MapperRegistry.isLogEnabled)
						pair.setIsMarked(true);
					sxe.writeElem(name, -1);
					if (value == null) { // write out xsi:nil
						MapperUtilities.writeNull(sxe, pair.getType());								
						
					} else if (value instanceof Assoc) {
						
						// an empty assoc of an element with its own schema, or under "designer",
						// is written as nil; otherwise go deep into the assoc
						if ((cStandardElemsTable.get(name) == null && tag != "designer") || ((Assoc) value).getCount() != 0) { 
						  write(sxe, (Assoc) value, name, uri, ctx, dirAssoc, isMergeDir);
						  // for the adapter plugin, drop name and className and write the rest as extended properties
						  if(((SmDataComponent[]) schema)[j] == PLUGIN) {
						  	Assoc pic = (Assoc) value;
                            if(pic != null){ 
                      			pic.remove("name"); 
                      			pic.remove("className");						  		
								MapperUtilities.writeExtendedProperties(sxe, (Assoc)value, uri, ctx);
                            }						  	
						  }
                        } else {                                             					
						  sxe.writeAttr("xsi:nil","true"); 
                        } 
					} else if (value instanceof GlobalName) {
						// Session and endpoint references are checked for non-standard placement
						// before being written.
						registerSessionEndpointMapping((GlobalName) value, uri, ctx);
						
						//writing deployment info, use relative path which might reach
						//to root of deployment if deployed into same places 
						if(tag.equals("metadata") && (name.equals("loadUrl") || name.equals("searchUrl"))) {
							if(isMergeDir) {
								sxe.writeAttr("isRef", "false");
								String schemaUri ;
								schemaUri = InfraUriHelper.gnToUri((GlobalName)value, true, true, ctx);
								int hashPos = schemaUri.lastIndexOf("/#");
								
								if(hashPos>0){
									schemaUri = schemaUri.substring(0,hashPos) + ".aeschema"; 
								}
								//it's for the case that directory is the deployment itself
								else {
									hashPos = schemaUri.lastIndexOf("#");
									if(hashPos>0){
										schemaUri = schemaUri.substring(0,hashPos); 
									}
								} 
								sxe.writeText(schemaUri, false);
							}else{
								writeRef(sxe,(GlobalName)value,ctx);
								}
						} else if (bNoCleanUp) {					
							writeRef(sxe, (GlobalName) value, ctx);
                        } else if (isRefType(((SmDataComponent[]) schema)[j])) { 
							writeRef(sxe, (GlobalName) value, ctx);
                        } else { 
							// A name under a non-reference schema type is written as plain text.
							sxe.writeText(value.toString(), false);
                        } 

					} else if (value instanceof String) { 
						String str = (String) value;
                        if (bNoCleanUp) { 
							MapperUtilities.writeTextOrRef(sxe, str, false);
                        } else if (isRefType(((SmDataComponent[]) schema)[j])) {
							// A string that already holds an internal path is written as is; any
							// other string is treated as a global name reference.
							if(MapperUtilities.hasInternalPath(str)) {
								MapperUtilities.writeTextOrRef(sxe, str, false);
							}
							else {
								//the following line would cause mapper not producing %%..%%, nor escape!
								writeRef(sxe, new GlobalName(str), ctx);
							}
                     	} else if (isBooleanType(((SmDataComponent[]) schema)[j]) && str.startsWith("%%") == false) {
							// Boolean values are lower-cased unless they start with "%%", which
							// marks a substitution variable.
							sxe.writeText(str.toLowerCase(), false);
						} else {
							MapperUtilities.writeTextOrRef(sxe, str, false);
                        } 
					}
					sxe.flush(elemName);
				}
				
				// Removing each written standard element from the caller's assoc leaves only the
				// extended children for writeExtendedPart below.
				if(tag == "adapter") assoc.remove(elemName);
			}
			
			if(tag == "adapter" && assoc.getCount() >0){
				writeExtendedPart(sxe, assoc, ctx, dirAssoc);
			}
		}
	
	}
	
	/**
	 * Records a session or endpoint whose name differs from its expected place under the adapter's
	 * own path as a non-standard mapping. The mapping is keyed "uri#type.name" and points to the
	 * real global name.
	 */
	private void registerSessionEndpointMapping(GlobalName value, String uri, MapperContext ctx) {
        if(null == value)
            return;
		if(PREFIX_SESSION_GN.isParentOf(value, false) || PREFIX_ENDPOINT_GN.isParentOf(value, false)) {
			if(uri.indexOf('#')>=0) {
				// A URI that has a fragment is reduced to its local path first.
				uri = new VPath(uri).getLocalPath();
			}
			
			// With uri "/a/b.adapter" and EXT_ADAPTER_LEN 8, path is "/a/b/" and the expected name
			// is the prefix plus "adapter/" + path + the last level.
			String path = uri.substring(0, uri.length()-EXT_ADAPTER_LEN)+ "/";
			String name = value.nameAt(value.depth()-1);
			GlobalName remapped = null;
			String type = null;
			if(PREFIX_SESSION_GN.isParentOf(value, false)) {
				type = InfraUriHelper.getSessionType(value, ctx);
				remapped = PREFIX_SESSION_GN.append("adapter/"+path+name);
			}
			else {
				type = InfraUriHelper.getEndpointType(value, ctx);
				remapped = PREFIX_ENDPOINT_GN.append("adapter/"+path+name);
			}
			if(!remapped.equals(value)) {
				StringBuffer sb = new StringBuffer(uri);
				sb.append('#');
				sb.append(type);
				sb.append('.');
				sb.append(name);					
				ctx.registerNonStandardMapping(sb.toString(), value.toString());
			}
		}
		
	}
	
	/**
	 * Returns true at the first child name that NODE_ADAPTER_STANDARD lacks (a negative search
	 * result); an empty assoc gives false.
	 */
	private boolean hasNonStandardElements(Assoc assoc) {
		boolean result = false;
		
		for(int i=0, count=assoc.getCount(); i<count; i++) {
			AssocPair pair = assoc.getNth(i);
			int k = RepoMapping.search(NODE_ADAPTER_STANDARD, pair.getName().intern());
			if(k<0) {
				result = true;
				break;
			}
		}
				
		return result;
	}

	/**
	 * For a non-generic namespace with a cached adapter schema, that schema drives the output;
	 * otherwise every remaining child is written generically. top 3 puts the xmlns attribute on
	 * elements at SXE depth 3.
	 */
	protected void writeExtendedPart(SXE sxe, Assoc assoc, MapperContext ctx, DirAssoc dirAssoc) {
		Object schema = null;
		String namespace = getAppNamespace(assoc);

		if(namespace != NAMESPACE_GENERIC) {		// mappers of non-generic namespace handle elements without schema
			schema = mAppTable.get("adapter");
			if(schema instanceof Assoc || (schema instanceof String && (String) schema != "<none>")) {
				write(sxe, assoc, schema, ctx, dirAssoc, 3);
				return;
			}
		}	
		write(sxe, assoc, ctx, dirAssoc, 3);
	}

	protected void writeOther(SXE sxe, Assoc assoc, String tag, MapperContext ctx, DirAssoc dirAssoc) {
		Object schema = null;  // Assoc or "<none>"
		String namespace = getAppNamespace(assoc);
		if(namespace != NAMESPACE_GENERIC) {
			 schema = mAppTable.get(tag);
			 if(schema== null) {
			 	try{
			 		loadAppTableEntry(tag, assoc, ctx);
			 	}catch(OperationFailedException e) {
			 		mAppTable.put(tag, "<none>");
			 	}
			 	schema = mAppTable.get(tag);				
			 }
			 if(schema instanceof Assoc || (schema instanceof String && (String) schema != "<none>")) {
				write(sxe, assoc, schema, ctx, dirAssoc, -1);
				return;
			}
		}
		write(sxe, assoc, ctx, dirAssoc, -1);
	}

	/**
	 * Must produce the same tag as writeTopElement, because flush closes by name.
	 */
	protected void closeTopElement(SXE sxe, Assoc assoc, String tag) {
		if(tag == "adapter" && hasNonStandardElements(assoc)) {
			String prefixedTag;
			String namespace= getAppNamespace(assoc);
			if(namespace != null) {
				String prefix = getAppPrefix(namespace); 
				prefixedTag = prefix+":"+tag;
			}
			else {
				prefixedTag = tag;
			}
			tag = prefixedTag;
		}
		sxe.flush(tag);
	}
	//~end for export--------------------------------------------


	/**
     * subclass with specific namespace shall override this method.
      */
	protected String getAppNamespace(Assoc assoc) {
		
		return mNamespace;
	}
	
	protected void setAppNamespace(String namespace) {
		if(namespace == null) mNamespace = NAMESPACE_GENERIC;
		else mNamespace = namespace.intern();
	}
	
	void setType(String type) {
		// null gives ".adapter" and "x" gives ".x"; EXT_ADAPTER_LEN follows the new value.
		if(type == null) mType = ".adapter".intern();
		else mType = ("."+type).intern();
		this.EXT_ADAPTER_LEN = mType.length();
	}
	
	void setStandardUriPrefix(String prefix) {
		mStandardUriPrefix = prefix;
	}
	
	protected boolean hasStandardUriPrefix(String uri) {
		if(mStandardUriPrefix ==null) 
		    return true;
		// A null uri is not standard when a prefix is set.
		return (uri !=null && uri.startsWith(mStandardUriPrefix));
	}
	
	protected static String getAppPrefix(String namespace) {
		String prefix ="generic";
		
		if(namespace != NAMESPACE_GENERIC) {
			int i=namespace.lastIndexOf('/');
			if(i>0) {
				String buf = namespace.substring(0, i);
				int j = buf.lastIndexOf('/');
				if(j>0)
					prefix = buf.substring(j+1);
			}
			
		}
		return prefix;
	}
	
	//~init up application resources like schemas, etc.
	protected void initAppResource(Assoc proj, MapperContext ctx) 
		throws OperationFailedException {
		// Runs the base class set-up first, then builds mAppTable at most once while it is null.
		// The adapter schema is looked up with the standard children passed as "adapter/<name>"
		// paths.
		super.initAppResource(proj, ctx);

		if(getAppNamespace(proj) != NAMESPACE_GENERIC && mAppTable == null){ 
			// create app-specific schema table
			mAppTable = new HashMap(); 
			SchemaModelProvider provider = ctx.getSchemaModelProvider(); 
			SmSchema schema = null;
			Object adapterSchema = null; 
			  
		    try { 
		    	schema = provider.getSchema(getAppNamespace(proj)); 
			} catch(Exception ex) { 
				// mAppTable already exists at this point, so after a failure it has no "adapter"
				// entry and later calls do not retry. writeExtendedPart then falls back to generic
				// output.
				throw new OperationFailedException("Failed in loading schema NAMESPACE_DEFAULT", null, ex); 
			} 
		
			String[] sTbl = new String[NODE_ADAPTER_STANDARD.length];
			for(int i= 0; i<NODE_ADAPTER_STANDARD.length; i++){
				sTbl[i] = ("adapter/"+NODE_ADAPTER_STANDARD[i]).intern();
			}

			adapterSchema = MetaDataAccessHelper.get(schema, "adapter", sTbl);
			if(adapterSchema != null){
				mAppTable.put("adapter", adapterSchema);
			}else{
				mAppTable.put("adapter", "<none>");
			}	
		}
	}

	private void loadAppTableEntry(String tag, Assoc proj, MapperContext ctx) 
			throws OperationFailedException {
		
			if(getAppNamespace(proj) == NAMESPACE_GENERIC) return;
		
			SchemaModelProvider provider = ctx.getSchemaModelProvider(); 
			SmSchema schema = null;
			Object pObj = null;
		
		    try { 
		    	schema = provider.getSchema(getAppNamespace(proj)); 
			} catch(Exception ex) { 
				throw new OperationFailedException("Failed in loading schema NAMESPACE_DEFAULT", null, ex); 
			} 

			pObj = MetaDataAccessHelper.get(schema, tag, null);
			if(pObj != null){
				mAppTable.put(tag, pObj);
			}else{
				mAppTable.put(tag, "<none>");
			}
		
	}
	/**
     * Writes elements using a schema rebuilt in the local scope of the
     * grouping element, e.g. Plugin-like elements that contain other elements.
     * The passed Object is either an Assoc (the element schema whose element
     * names are written) or a String (the name of the elements to write).
      */
	protected void write(SXE sxe, Assoc assoc, Object sTbl, MapperContext ctx, DirAssoc dirAssoc, int top){
    	// A String schema means every pair with that name is written and nested content is written
    	// generically. An Assoc schema is walked child by child, writing the matching pairs in
    	// schema order; an empty Assoc falls back to generic writing.
    	if(sTbl instanceof String){
			int n = assoc.getCount((String)sTbl);
			for(int j=0; j<n; ++j) {
				AssocPair pair =  assoc.getNth((String)sTbl, j);
				Object obj = pair.getValue();
				pair.setIsMarked(true);
				String name = pair.getName();
				try{
					// A name that cannot be escaped is written unchanged.
					name = Repo2XMLEscape.tokenNameEscape(name);
				} catch(NotSupportedException e){
					
				}
				sxe.writeElem(name,-1);
				writeNamespaceAttr(sxe, assoc, ctx, top);
				if (obj == null) { 
					MapperUtilities.writeNull(sxe, pair.getType());								
				} else if (obj instanceof Assoc) {
					if (((Assoc) obj).getCount() == 0) {
					  sxe.writeAttr("xsi:nil","true"); 
					} else {
					  write(sxe, (Assoc) obj, ctx, dirAssoc, top);
				 	} 
				}else if (obj instanceof GlobalName)
    				writeGlobalNameContent(sxe, (GlobalName)obj, ctx ,dirAssoc );
				else if(obj instanceof byte[])
					MapperUtilities.writeByte( sxe, (byte[])obj );
				else
					MapperUtilities.writeTextOrRef(sxe, (String)obj, false);
					
				sxe.flush(name);	
				}
    	}else if(sTbl instanceof Assoc){
    		int n = ((Assoc)sTbl).getCount();
    		if(n > 0){  // the element not in meta-data schema with sub-elements 
		    	for(int i=0; i<n; ++i){
		    		AssocPair pair = ((Assoc)sTbl).getNth(i);
					String elementName = pair.getName();
					int m = assoc.getCount(elementName);
					for(int j = 0; j<m; ++j) {
						AssocPair pair1 =  assoc.getNth(elementName, j);
						Object obj = pair1.getValue();
						pair1.setIsMarked(true);

						String name = pair1.getName();
						try{
							name = Repo2XMLEscape.tokenNameEscape(name);
						} catch(NotSupportedException e){
						
						}						
						sxe.writeElem(name,-1);
						writeNamespaceAttr(sxe, assoc, ctx, top);
						if (obj == null) { 
							MapperUtilities.writeNull(sxe, pair1.getType());								
						} else if (obj instanceof Assoc) {
							if (((Assoc) obj).getCount() == 0) {
							  sxe.writeAttr("xsi:nil","true"); 
							} else {
							  // Passing the child schema value makes nested elements follow the
							  // nested schema.
							  write(sxe, (Assoc) obj, pair.getValue(), ctx, dirAssoc, top);
						 	} 
						}else if (obj instanceof GlobalName)
							writeGlobalNameContent(sxe, (GlobalName)obj, ctx, dirAssoc);
						else if(obj instanceof byte[])
							MapperUtilities.writeByte( sxe, (byte[])obj );
						else
							MapperUtilities.writeTextOrRef(sxe, (String)obj, false);
							
						sxe.flush(name);							
						} 
				}
    		}else
    			write(sxe, assoc, ctx, dirAssoc, top);
    	}
    }
     
    /**
     * write elements and attributes contained in specified assoc
      */
	protected void write(SXE sxe, Assoc assoc, MapperContext ctx, DirAssoc dirAssoc, int top){
		// Writes every pair in assoc order and recurses into non-empty child assocs; empty ones
		// become xsi:nil and byte arrays are written as bytes.
		String name = null;
		Object obj = null;
		
		for(int i=0, n=assoc.getCount(); i<n; ++i) {
			AssocPair pair = assoc.getNth(i);
			obj = pair.getValue();
			name = pair.getName();
			pair.setIsMarked(true);
			try{
				name = Repo2XMLEscape.tokenNameEscape(name);
			} catch(NotSupportedException e){
			}
			sxe.writeElem(name,-1);
			writeNamespaceAttr(sxe, assoc, ctx, top);
			if (obj == null) { 
				MapperUtilities.writeNull(sxe, pair.getType());								
			} else if (obj instanceof Assoc) {
				if (((Assoc) obj).getCount() == 0) {
				  sxe.writeAttr("xsi:nil","true"); 
				} else {
				  write(sxe, (Assoc) obj, ctx, dirAssoc, top);
			 	} 
			}else if (obj instanceof GlobalName){
				writeGlobalNameContent(sxe, (GlobalName)obj, ctx, dirAssoc);
			}else if(obj instanceof byte[])
				MapperUtilities.writeByte( sxe, (byte[])obj );
			else
				MapperUtilities.writeTextOrRef(sxe, (String)obj, false);
				
			sxe.flush(name);
		}
	}

	// for top's child, write specified namespace if not to inherit it
	private void writeNamespaceAttr(SXE sxe, Assoc assoc, MapperContext ctx, int top) {
		// Only elements at depth top get an explicit xmlns: an empty one for the generic
		// namespace, otherwise the application namespace.
		if(sxe.getDepth() == top) {
			if(getAppNamespace(assoc) == NAMESPACE_GENERIC) {
				sxe.writeAttr("xmlns", "");
			}
			else
				sxe.writeAttr("xmlns", getAppNamespace(assoc));	
		}
	}
	
	
	private void writeGlobalNameContent(SXE sxe, GlobalName gn, MapperContext ctx, DirAssoc dirAssoc) {
		// isRef is "true" when the name is not a directory.
		boolean isRef = ctx.isDir(gn) == false;
		sxe.writeAttr("isRef", isRef? "true" : "false");
		AssocKey key = new AssocKey(gn.toString(), true);
		// A name found in the directory being exported is mapped by this mapper. Any other name
		// goes through the registry's mapper lookup, and a null URI is written as empty text.
		Object rAssoc = dirAssoc.get(key);
		if(rAssoc != null) {
			sxe.writeText(globalNameToUri(gn, ctx));
		}
		else {
			if(gn ==null) {
				sxe.writeText("");
				return;
			}
			MapperRegistry mapper = ctx.getMapperRegistry();
			String uri = mapper.globalNameToUri(gn, ctx);
    		if(uri != null)
    			sxe.writeText(uri);
		else
			sxe.writeText("");
		}
	}
	/**
	 * Skips the first two levels and the last one: path [r, a, x, y, obj] with mType ".adapter"
	 * gives "/x/y.adapter".
	 */
	private String buildAdapterUri(GlobalName gn) {
		String[] pathArray = gn.getPathArray();
		StringBuffer sb = new StringBuffer(80);
		int len = pathArray.length;
		for(int i=2; i<len-1; i++) {
			sb.append('/');
			sb.append(pathArray[i]);
		}
		sb.append(mType);
		
		return sb.toString();
	}

}
