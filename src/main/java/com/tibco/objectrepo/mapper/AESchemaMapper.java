/*
 * Converts AE schema XML resources to repository assoc trees and back. On read, map(InputStream,
 * ...) loads the XML through a shared loader, then prepareAssocFromXML tags each top-level object
 * with family and objectType and drops its name entry; an empty directory result is renamed with a
 * _DOT_FOLDER_ segment. On write, map(Assoc, ...) resolves the primary object, getAll gathers
 * matching class, union, sequence, association and scalar nodes into one DirAssoc, and write emits
 * them with SXE under a Repository root, marking each written pair visited. Static state is shared
 * by all instances: the element-name table must be loaded by initAppResource before write runs,
 * and clear() drops it.
 */
package com.tibco.objectrepo.mapper;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocKey;
import com.tibco.infra.repository.AssocPair;
import com.tibco.objectrepo.NotSupportedException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.tool.DirAssoc;
import com.tibco.objectrepo.tool.ObjAssoc;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.repo.RepoLog;
import com.tibco.repo.RepoMessageBundle;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.xml.util.SXE;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Stateless apart from static caches, so every instance shares the loader and the element-name
 * table.
 */
public class AESchemaMapper implements BaseMapper {
    /**
     * Registered with RepoTrace once, in the static initializer that follows.
     */
    static RepoTraceType trace = new RepoTraceType("AESchemaMapper");

    static {
        RepoTrace.register(AESchemaMapper.trace);
    }
    
    protected static final String KEY_NAME = "name";
    
    /**
     * Namespaces emitted on the root element by writeRoot; the schema namespace also keys the
     * schema lookup in initAppResource.
     */
    protected static final String NAMESPACE_REPO = "http://www.tibco.com/xmlns/repo/types/2002";
    protected static final String NAMESPACE_SCHEMA = "http://www.tibco.com/xmlns/aemeta/types/2002";
    protected static final String NAMESPACE_ATTR = "xmlns";
    /**
     * Global-name roots for each node kind. kindOf tests them against a name's prefix, and the
     * collect methods append a repository-relative URI to them to find children.
     */
    protected static final String PREFIX_CLASS = "/tibco/public/class/";
    protected static final String PREFIX_SEQ = "/tibco/public/sequence/";
    protected static final String PREFIX_UNION = "/tibco/public/union/";
    protected static final String PREFIX_ASSOC = "/tibco/public/association/";
    protected static final String PREFIX_SCALAR = "/tibco/public/scalar/";
    protected static final String PREFIX_SEQ_AECLASS = "/tibco/public/sequence/ae/class/";
    protected static final String PREFIX_SEQ_AEUNION = "/tibco/public/sequence/ae/union/";
    /**
     * The _FOLDER variants are used instead of the plain roots when the object's global name
     * contains __NON__DEFAULT__SCHEMA__FOLDER__, i.e. when getAll treats it as not top level.
     */
    protected static final String PREFIX_CLASS_FOLDER = "/tibco/public/class/__NON__DEFAULT__SCHEMA__FOLDER__/";
    protected static final String PREFIX_SEQ_FOLDER = "/tibco/public/sequence/__NON__DEFAULT__SCHEMA__FOLDER__/";
    protected static final String PREFIX_UNION_FOLDER = "/tibco/public/union/__NON__DEFAULT__SCHEMA__FOLDER__/";
    protected static final String PREFIX_SCALAR_FOLDER = "/tibco/public/scalar/__NON__DEFAULT__SCHEMA__FOLDER__/";
    protected static final String PREFIX_ASSOC_FOLDER = "/tibco/public/association/__NON__DEFAULT__SCHEMA__FOLDER__/";
    protected static final String EXTENDED_PROPERTIES = "extendedProperties";
    protected static final String DESIGNER = "designer";
    
    protected static final String KEY_OBJECT_TYPE = "objectType";
    protected static final String KEY_TYPE = "type";
    protected static final String KEY_FAMILY = "family";
    /**
     * Maps an element tag (e.g. class, rpcClass) to the ordered array of child element names write
     * emits for it. It is null until initAppResource loads it, and write dereferences it without a
     * check.
     */
    protected static HashMap cStandardElemNamesTable = null;
    
    /**
     * Created on first use by getAssocXMLLoader and then reused.
     */
    private static AssocXMLLoader assocXMLLoader = null;
    
    protected static final String CLASS = "class";
    protected static final String SCALAR = "scalar";
    protected static final String SEQ = "sequence";
    protected static final String UNION = "union";
    protected static final String ASSOC = "association";
    /**
     * Evaluates to "sequence/ae"; collectSequences compares repository-relative URIs against it.
     */
    protected static final String NON_STANDARD_SEQ = SEQ + "/ae";
    
    /**
     * Lookup order used by getPrimaryObject, which stops at the first kind that yields an object.
     * kinds[0] (class) is also the kind used to build the _DOT_FOLDER_ name.
     */
    private static final String[] kinds = new String[] {CLASS, SCALAR, SEQ, UNION, ASSOC};
    
    /**
     * Performs mapping from an XML stream to an assoc.
     * @param	iStream the XML stream
     * @param	uri at the top of the node tree
     * @param   context map context - can be null if not needed
     * @return	the Assoc
     */
    @Override
    public Assoc map(InputStream iStream, String uri, MapperContext context) throws ObjectRepoException {
        // Stays null when the loader returns anything other than an ObjAssoc, including null, so
        // callers can receive null.
        Assoc assoc = null;
        Assoc loadedAssoc = getAssocXMLLoader().load(iStream, context, this, uri);
        if (loadedAssoc instanceof ObjAssoc) { 
            if(loadedAssoc instanceof DirAssoc){
        	// For an XML resource with multiple elements like class, sequence etc
        	// We convert it to a DirAssoc tree where these elements behaves as DirAssoc 
        	// then we check if no child(class, sequence etc) then 
        	// DirAssoc is coming for case MEC folders which doesn't have any Schema Aspect.
        	// for this case case just put the repo type, full guid etc, let the Aspect come from where they happen to be
        	DirAssoc parentDirAssoc = (DirAssoc)loadedAssoc;
        	// A DirAssoc with children holds one ObjAssoc per top-level schema element. Each child
        	// is prepared in place, and non-ObjAssoc values are left untouched.
        	if(!parentDirAssoc.isEmpty()){
        	    int count = parentDirAssoc.getCount();
        	    for(int i=0;i<count;i++){
        		AssocPair assocPair = parentDirAssoc.getNth(i);
        		if(assocPair != null){
        		    if(assocPair.getValue() instanceof ObjAssoc){
        			ObjAssoc childAss = (ObjAssoc)assocPair.getValue();
        			ObjAssoc objAss = prepareAssocFromXML(childAss, uri, context);
        			// When preparation yields a different object, it is re-keyed under its own
        			// global name. The old entry under that key is removed before appending.
        			if (objAss != childAss) {
        			    GlobalName gn = objAss.getName();
        			    if (gn != null) {
        				// this is to update(rename) the gnd name
        				AssocKey newChildKey = new AssocKey(gn.toString(), true);
        				parentDirAssoc.remove(newChildKey);
        				parentDirAssoc.append(newChildKey, objAss);
        			    }
        			}
        		    }
        		}
        	    }
        	}else{
        	    // this  adding fake '_DOT_FOLDER_' for empty XMLs to map to normal folder(MEC folder)
        	    String gnName = uriToGN(uri + "#" + kinds[0], context);
        	    // Builds the name from the URI with the #class fragment, then appends
        	    // _DOT_FOLDER_. map(Assoc, ...) recognises this last segment when writing, and
        	    // getPrimaryObject falls back to looking it up.
        	    parentDirAssoc.setName(new GlobalName(gnName).append("_DOT_FOLDER_"));
        	}
        	assoc = parentDirAssoc;
            }else{
        	ObjAssoc objAssoc = (ObjAssoc)loadedAssoc;
        	objAssoc = prepareAssocFromXML(objAssoc, uri, context);
        	assoc = objAssoc;
            }
        }
        return assoc;
    }

    /**
     * Performs mapping from an assoc to a stream
     * @param rootNodeAssoc assoc
     * @param   context map context - can be null if not needed
     */
    @Override
    public UriStreamWrapper map(Assoc rootNodeAssoc, MapperContext context) throws ObjectRepoException {
        // The root must be an ObjAssoc. DirAssoc roots are also cast this way, so DirAssoc is used
        // here as a kind of ObjAssoc.
        ObjAssoc domainObject = (ObjAssoc) rootNodeAssoc;
    	if (rootNodeAssoc instanceof DirAssoc){
    		GlobalName gn = domainObject.getName();
    		// This branch is taken when the last name segment equals the "_DOT_FOLDER_" marker
    		// set by map(InputStream...) for empty schemas.
    		if ("_DOT_FOLDER_".equals(gn.nameAt(gn.depth() - 1))) {
				context.markVisited(rootNodeAssoc);

				// The marker folder is written as a Repository root element that is immediately
				// closed, with no children.
				String uri = globalNameToUri (gn, context);
				ByteArrayOutputStream oStream = new ByteArrayOutputStream();
				BufferedWriter writer = null;
				try {
					// UTF-8 matches the encoding declared in the header by writeRoot.
					writer = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(oStream), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new NotSupportedException (e.getMessage(), uri , e);
				}

				SXE sxe = new SXE (writer);
				writeRoot (sxe);
				sxe.closeTag ();
				sxe.flush ();				
				sxe.writeLineBreak ();
				// The writer stack is buffered, so it must be flushed before toByteArray.
				// Otherwise the snapshot would miss the buffered tail of the document.
				try { writer.flush (); } catch (IOException e) {throw new OperationFailedException ("IO exception in emitting output stream", uri, e);}
				ByteArrayInputStream iStream = new ByteArrayInputStream(oStream.toByteArray());
				// The bytes have already been copied into iStream, so IO failures while closing
				// are ignored.
				try {
                    writer.close();
                    writer = null;
                    oStream.close();
                    oStream = null;
                } catch (IOException e) {}
				UriStreamWrapper uriStreamWrapper = new UriStreamWrapper(uri, iStream);
				return uriStreamWrapper;
			} else {
				// A directory root without the marker is re-resolved through its URI to the schema
				// object it stands for. If nothing is found, the directory itself is kept.
				ObjAssoc newDomainObject = getPrimaryObject(globalNameToUri (gn, context), context);
			    if (newDomainObject != null) {
			        domainObject = newDomainObject;
			    }
			}
    	}
        // Must run before write below, which reads cStandardElemNamesTable.
        initAppResource(domainObject, context);
		String uri = globalNameToUri (domainObject.getName(), context);
		DirAssoc baseAssoc = (DirAssoc)getAll (domainObject, context);
		// When no matching nodes exist, a wrapper with a null stream is returned instead of an
		// empty document.
		if (baseAssoc == null || baseAssoc.getCount() <= 0) {
			return new UriStreamWrapper (uri, null);
		} else {
			context.markVisited(baseAssoc);
			ByteArrayOutputStream oStream = new ByteArrayOutputStream();
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(oStream), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new NotSupportedException (e.getMessage(), uri , e);
			}

			SXE sxe = new SXE (writer);



			writeRoot (sxe);
			// Children are emitted in the order getAll appended them: classes, unions, sequences,
			// associations, scalars, or sequences only for a sequence/ae resource.
			int count = baseAssoc.getCount();			
			for (int i =0; i < count; i++){
			    AssocPair assoc = baseAssoc.getNth(i);
			    Object childAssco = assoc.getValue();
			    if(childAssco instanceof ObjAssoc){
				ObjAssoc childObjAssoc = (ObjAssoc)childAssco;
				// kindOf returns the shared constants, so the identity comparison with CLASS holds
				// for class names. Classes that InfraUriHelper reports as RPC are written under
				// the rpcClass tag, and write then looks up the child element list for rpcClass.
				String kind = kindOf(childObjAssoc.getName().toString());
				if ((kind == CLASS) && InfraUriHelper.isRpcClass(childObjAssoc, context))
					kind = "rpcClass";
				writeTopElement(sxe, kind ,childObjAssoc);
				write(sxe, childObjAssoc, uri, kind, context);
				sxe.flush(kind);
			    }
			}
			
			sxe.closeTag();
			sxe.flush ();
			sxe.writeLineBreak ();
			try { writer.flush (); } catch (IOException e) {throw new OperationFailedException ("IO exception in emitting output stream", uri, e);}

			// The scan for pairs that write never marked runs only when the registry enables
			// logging.
			if (MapperRegistry.isLogEnabled) {
				logUnmarkedTopLevel(baseAssoc);
			}
			ByteArrayInputStream iStream = new ByteArrayInputStream(oStream.toByteArray());
			try {
                writer.close();
                writer = null;
                oStream.close();
                oStream = null;
            } catch (IOException e) {}
			UriStreamWrapper uriStreamWrapper = new UriStreamWrapper(uri, iStream);
			return uriStreamWrapper;
		}
    }

    
    @Override
    public String globalNameToUri (GlobalName gn, MapperContext context) {
        // Both name conversions delegate to InfraUriHelper, so read and write paths share a single
        // URI scheme.
        return InfraUriHelper.gnToUri (gn, context);
    }
    
    @Override
    public String uriToGN(String uri, MapperContext context) {
        return InfraUriHelper.uriToGn(uri, context);
    }
    
    
    @Override
    public void clear () {
        // Dropping the table forces the next initAppResource to reload it from the schema
        // provider.
        if (cStandardElemNamesTable != null) {
            cStandardElemNamesTable.clear();
            cStandardElemNamesTable = null;
        }
    }

	@Override
	public ObjAssoc getPrimaryObject(String uri, MapperContext context) {
	    ObjAssoc retAss = null;
		String resource = null;
		
		// Strips any fragment to get the resource URI. A '#' at index 0 is not treated as a
		// fragment, because pound must be positive.
		int pound = uri.indexOf('#');
		if (pound > 0) {
			resource = uri.substring(0, pound);
		} else {
			resource = uri;
		}

		// Set to false on the first match; this ends both the kind loop and the child scan for the
		// main lookup.
		boolean keep = true;

		// Check for each type in the order
		for (int i = 0; (i < kinds.length) && keep; i++) {
            // Each kind is looked up by converting resource#kind to a global name.
            String kindUri = resource + "#" + kinds[i];
            GlobalName lookingGn = new GlobalName(uriToGN(kindUri, context));
            GlobalName lookingGnForFWRunTime = null;
            // For sequences under /AESchemas/ae/scalar/ae, a second location under
            // PREFIX_SEQ_AECLASS is also searched. The substring strips InfraUriHelper's schema
            // prefix and extension lengths from the resource, leaving its relative path.
            if (kinds[i] == SEQ) {
                if (resource.equals("/AESchemas/ae/scalar/ae")) {
                    lookingGnForFWRunTime = new GlobalName(PREFIX_SEQ_AECLASS + "ae/scalar/ae");
                } else if (resource.startsWith("/AESchemas/ae/scalar/ae")) {
                    lookingGnForFWRunTime = new GlobalName(PREFIX_SEQ_AECLASS
                            + resource.substring(InfraUriHelper.PREFIX_URI_SCHEMA_LEN,
                                    resource.length() - InfraUriHelper.EXT_SCHEMA_LEN));
                }
            }
            
            // A directory yields its first child that AESchemaMatcher accepts. A non-directory
            // name is fetched directly, and any non-null object counts as a match.
            if (context.isDir(lookingGn)) {
                Iterator<Object> childIter = context.getChildren(lookingGn, false, true, false);
                while (childIter.hasNext() && keep) {
                    ObjAssoc childAss = (ObjAssoc) childIter.next();
                    if (AESchemaMatcher.isAeMetaDataType(childAss)) {
                        retAss = childAss;
                        keep = false;
                    }
                }
            } else {
                ObjAssoc objAss = (ObjAssoc) context.get(lookingGn);
                if (objAss != null) {
                    retAss = objAss;
                    keep = false;
                }
            }
            
            // Tried only when the main lookup failed. Unlike that lookup, this loop scans every
            // child, so the last matching child is the one kept.
            if (lookingGnForFWRunTime != null && keep) {
                if (context.isDir(lookingGnForFWRunTime)) {
                    Iterator<Object> childIter = context.getChildren(lookingGnForFWRunTime, false, true, false);
                    while (childIter.hasNext()) {
                        ObjAssoc childAss = (ObjAssoc) childIter.next();
                        if (AESchemaMatcher.isAeMetaDataType(childAss)) {
                            retAss = childAss;
                            keep = false;
                        }
                    }
                }
            }              
		}//for


		// When no kind matched, the result is the _DOT_FOLDER_ object that map(InputStream, ...)
		// names for empty schemas, which may itself be null.
		if (retAss == null) {
		    String kindUri = resource + "#" + kinds[0];
		    GlobalName firstKind = new GlobalName(uriToGN(kindUri, context));
		    ObjAssoc schemaFolderObj = (ObjAssoc) context.get(firstKind.append("_DOT_FOLDER_"));
		    retAss = schemaFolderObj;
		}
		
		return retAss;
	}
        
    @Override
    public boolean topRepoNodeIsDir() {
        // Tells callers that the repository node for a resource is always a directory.
        return true;
        
    }
    /*
     * ***************************************************************************
     * 
     * private stuff
     * 
     * ***************************************************************************
     */
    

    protected Assoc getAll (Assoc domainObject, MapperContext context) {
    	// Always returns a DirAssoc, which is empty when the local path cannot be derived or
    	// nothing matches.
    	DirAssoc assoc = new DirAssoc();
    	GlobalName repoGN = ((ObjAssoc)domainObject).getName();
        String repoUri = InfraUriHelper.GnToUriLocalPath(repoGN, context);
    	if (repoUri != null) {
    	    String repoGNStr = repoGN.toString();
    	    // A global name containing the non-default marker switches every collector to the
    	    // _FOLDER roots.
    	    int index = repoGNStr.indexOf("__NON__DEFAULT__SCHEMA__FOLDER__");
    	    boolean isTopLevel = (index < 0);

    	    // A sequence object whose local path starts with sequence/ae maps to a resource
    	    // holding sequences only. Every other resource collects all five kinds, and this call
    	    // order fixes the output order.
    	    if (repoGNStr.startsWith("/tibco/public/sequence/") && repoUri.startsWith("sequence/ae")) {
    	        collectSequences(repoUri, isTopLevel, context, assoc);    	        
    	    } else {
    	        collectClasses(repoUri, isTopLevel, context, assoc);
    	        collectUnions(repoUri, isTopLevel, context, assoc);
    	        collectSequences(repoUri, isTopLevel, context, assoc);
    	        collectAssociations(repoUri, isTopLevel, context, assoc);
    	        collectScalars(repoUri, isTopLevel, context, assoc);
    	    }
    	}
    	return assoc;
    }
    
	/*
	 * Matching of AESchema nodes is done based on signatures. <br>
	 * Collect nodes which satisfy the class signatures.
	 */
	private static void collectClasses(String repoUri, boolean isTopLevel,
			MapperContext context, DirAssoc assoc) {
		Iterator<Object> iter = null;
		if (isTopLevel) {
			// Children are listed under the class root plus the relative URI; appendMatches keeps
			// only AE metadata nodes.
			iter = context.getChildren(new GlobalName(PREFIX_CLASS + repoUri),
			        false, true, false);
		}else  {
			iter = context.getChildren(new GlobalName(PREFIX_CLASS_FOLDER + repoUri),
			        false, true, false);
		}
		appendMatches(iter, assoc);
	}

	private static void collectUnions(String repoUri, boolean isTopLevel,
			MapperContext context, DirAssoc assoc) {
		Iterator<Object> iter = null;
		if (isTopLevel) {
			iter = context.getChildren(new GlobalName(PREFIX_UNION + repoUri),
			        false, true, false);
		}else {
			iter = context.getChildren(new GlobalName(PREFIX_UNION_FOLDER + repoUri),
					false, true, false);
		}
		appendMatches(iter, assoc);
	}

	private static void collectAssociations(String repoUri, boolean isTopLevel,
			MapperContext context, DirAssoc assoc) {
		Iterator<Object> iter = null;
		if (isTopLevel) {
			// Associations go through appendAssociations rather than appendMatches, so that their
			// endpoint tags are renamed before emission.
			iter = context.getChildren(new GlobalName(PREFIX_ASSOC + repoUri),
			        false, true, false);
		}else {
			iter = context.getChildren(new GlobalName(PREFIX_ASSOC_FOLDER + repoUri),
					false, true, false);
		}
		appendAssociations(iter, assoc);
	}
	
	private static void collectScalars(String repoUri, boolean isTopLevel,
			MapperContext context, DirAssoc assoc) {
		Iterator<Object> iter = null;
		if (isTopLevel) {
			iter = context.getChildren(new GlobalName(PREFIX_SCALAR + repoUri),
			        false, true, false);
		}else {
			iter = context.getChildren(new GlobalName(PREFIX_SCALAR_FOLDER + repoUri),
					false, true, false);
		}
		appendMatches(iter, assoc);
	}

	private static void collectSequences(String repoUri, boolean isTopLevel,
			MapperContext context, DirAssoc assoc) {
		Iterator<Object> iter = null;
		if (isTopLevel) {
			// The branches are ordered so that the exact ae/scalar/ae case is tested before the
			// broader ae/scalar/ae prefix and the generic "ae" prefix.
			if (repoUri.startsWith(NON_STANDARD_SEQ)) { //"sequence/ae"
    			iter = context.getChildren(new GlobalName(PREFIX_SEQ + repoUri),
    					false, true, false);
			    appendMatches(iter, assoc);
    		} else if (repoUri.equals("ae/scalar/ae")){
    		    // for e.g. /AESchemas/scalar/ae.schema and
    		    //          /AESchemas/sequence/ae/scalar/ae.schema are same for AESchema Decoder/ Encoder
    			iter = context.getChildren(new GlobalName("/tibco/public/sequence/ae/scalar/ae"),
    					false, true, false);
    			appendMatches(iter, assoc);
    			iter = context.getChildren(new GlobalName(PREFIX_SEQ_AECLASS + repoUri),
    					false, true, false);
    			appendMatches(iter, assoc);
    			iter = context.getChildren(new GlobalName(PREFIX_SEQ_AEUNION + repoUri),
    					false, true, false);
    			appendMatches(iter, assoc);
			}else if (repoUri.startsWith("ae/scalar/ae")) {    	
	    		iter = context.getChildren(new GlobalName(PREFIX_SEQ + repoUri), false, true, false);
	    		appendMatches(iter, assoc);
	    		
	    		iter = context.getChildren(new GlobalName(PREFIX_SEQ_AECLASS + repoUri), false, true, false);
	    		appendMatches(iter, assoc);
	    		
	    		iter = context.getChildren(new GlobalName(PREFIX_SEQ_AEUNION + repoUri), false, true, false);
	    		appendMatches(iter, assoc);

	    	} else if (! repoUri.startsWith("ae")) {
				// A path not starting with "ae" has only plain sequences. Other "ae" paths have
				// only the ae/class and ae/union sequence variants.
				iter = context.getChildren(new GlobalName(PREFIX_SEQ + repoUri),
						false, true, false);
				appendMatches(iter, assoc);	
	    	} else {
    			iter = context.getChildren(new GlobalName(PREFIX_SEQ_AECLASS + repoUri),
    					false, true, false);
			    appendMatches(iter, assoc);
    			iter = context.getChildren(new GlobalName(PREFIX_SEQ_AEUNION + repoUri),
    					false, true, false);
			    appendMatches(iter, assoc);
	    	}
		}else {
			// Non-top-level resources read only the plain sequence folder root.
			iter = context.getChildren(new GlobalName(PREFIX_SEQ_FOLDER + repoUri),
					false, true, false);
			appendMatches(iter, assoc);
		}
	}
	
    /**
     * Each accepted child is keyed by its full global name, so children from different roots do
     * not collide under the same short name.
     */
    private static void appendMatches(Iterator<Object> iter, DirAssoc assoc) {
        while (iter.hasNext()) {
            Object child = iter.next();
            if (child instanceof ObjAssoc) {
                if (AESchemaMatcher.isAeMetaDataType((ObjAssoc) child)) {
                    AssocKey childKey = new AssocKey(((ObjAssoc) child)
                            .getName().toString(), true);
                    assoc.append(childKey, ((ObjAssoc) child));
                }
            }
        }
    }

    private static void appendAssociations(Iterator<Object> iter, DirAssoc assoc) {
        while (iter.hasNext()) {
            Object child = iter.next();
            if (child instanceof ObjAssoc){
                if (AESchemaMatcher.isAeMetaDataType ((ObjAssoc) child)) {
                    // Renames the first "class" child of every endpoint to "endpointClass", the
                    // reverse of the renaming done in prepareAssocFromXML. This mutates the
                    // repository object in place.
                    int numEndPts= ((ObjAssoc) child).getCount("endpoint");
                    // "endpoint" tag is not yet removed and changed, do it here
                    for(int i=0; i < numEndPts; i++){
                        AssocPair pair = ((ObjAssoc) child).getNth ("endpoint", i);
                        if(pair != null){
                            Assoc endpointAssoc = (Assoc) pair.getValue();
                            AssocPair classPair = endpointAssoc.getNth("class", 0);
                            if(classPair != null)classPair.setName("endpointClass");
                        }
                    }
                    
                    AssocKey childKey = new AssocKey(((ObjAssoc) child).getName().toString(), true);
                    assoc.append (childKey, ((ObjAssoc)child));
                }
            }
        }
    }
    
    /**
     * We are scanning assocs as we are about to emit them to see if each pair has
     * been marked as visited.  If not, we issue a log message.  Each log message requires
     * a copy of a pointer to a string, and some convertion of integers.
     * Clearly, we have better things to do with our time, so this function is called
     * only if logging is enabled in the mapper registry
     */
    private void logUnmarkedTopLevel(Assoc a){
    	// The argument must be the DirAssoc built by getAll. Paths in log messages start from each
    	// top object's global name.
    	DirAssoc asso = (DirAssoc) a;
    	int count = asso.getCount();
    	for (int i = 0; i < count; i++) {
    	    AssocPair assocPair = asso.getNth(i);
    	    if(assocPair.getValue() instanceof ObjAssoc){
    		ObjAssoc objAsso = (ObjAssoc)assocPair.getValue();
    		logUnmarked(objAsso,objAsso.getName().toString());
    	    }
    	}
        
    	 
    }

    private void logUnmarked(Assoc a, String uri) {
    	int count = a.getCount();
    	for (int i = 0; i < count; i++) {
    		AssocPair ap = a.getNth(i);
    		// Child paths are dotted, e.g. a pair "attr" under name N is reported as N.attr.
    		// Unmarked pairs are logged and not descended into, while marked Assoc values are
    		// searched recursively.
    		String childLogLevelUri = uri + "." + ap.getName();
    		if (!ap.getIsMarked()){
    			RepoLog.verbose(RepoMessageBundle.getMessage("AEREPO-300066", childLogLevelUri));
    		} else {
    			if (ap.getValue() instanceof Assoc){
    				logUnmarked((Assoc)ap.getValue(),childLogLevelUri);
    			}
    		}
    	}
    }
    
    protected ObjAssoc prepareAssocFromXML(ObjAssoc domainObject, String uri, MapperContext context) {
        // The kind comes from the global name prefix, so a name outside the class, sequence, union
        // and association roots is treated as scalar.
        String objectType = kindOf(domainObject.getName().toString());
        if (objectType == ASSOC){ //reference attribute is encoded endPointClass. When the objects gets created endPointClass be changed to endPoint and back as we are changing the objects from one meta model to another. 
       		// Associations get family "ae", and each endpoint's "endpointClass" is renamed back to
       		// "class".
       		domainObject.append(KEY_FAMILY, "ae");      
       		int count = domainObject.getCount("endpoint");
       		for (int i = 0; i < count; i++){
       			AssocPair epair = domainObject.getNth("endpoint", i);
       			Assoc eassoc = (Assoc)epair.getValue();
       			AssocPair cpair = eassoc.getNth("endpointClass", 0);
       			if (cpair != null) cpair.setName("class");
       		}
        }
        else if (objectType  == SCALAR){
            // For scalars, type takes the value of the name entry, and family is the resource file
            // name up to its first dot, e.g. "ae.schema" gives "ae". The short name must contain a
            // dot, or substring receives -1 and throws.
            String fileName = new VPath(uri).getShortName();
            domainObject.append(KEY_TYPE, (String)domainObject.get(KEY_NAME));
        	domainObject.append(KEY_FAMILY, fileName.substring(0, fileName.indexOf('.')));                
        }
        else {
            domainObject.append(KEY_FAMILY, "ae");         	
        }
        // The name entry is removed after use because, on output, writeTopElement derives the name
        // attribute from the global name instead.
        domainObject.append(KEY_OBJECT_TYPE, objectType);
        domainObject.remove(KEY_NAME);
        return domainObject;
    }
    
	/**
	 * Returns the shared loader, creating it on the first call.
	 */
	protected static AssocXMLLoader getAssocXMLLoader () {
		if (assocXMLLoader == null) {
			assocXMLLoader = new AESchemaAssocXMLLoader();
		}
		return assocXMLLoader;
	}
	

	protected static void writeRoot(SXE sxe) {
	    // Opens the root element and its namespace declarations but does not close it; callers
	    // close it with closeTag after writing any children.
	    sxe.writeHeader("1.0", "UTF-8");
	    sxe.writeElem("Repository:repository", -1);
		sxe.writeAttr("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		sxe.writeAttr("xmlns:Repository", NAMESPACE_REPO);
		sxe.writeAttr(NAMESPACE_ATTR, NAMESPACE_SCHEMA);
	}
 	
    protected static void writeTopElement(SXE sxe, String ETagName, Assoc assoc) {
        sxe.writeElem(ETagName, -1);
        GlobalName gn = ((ObjAssoc)assoc).getName();
        // The name attribute is the last segment of the object's global name.
        sxe.writeAttr(KEY_NAME, gn.nameAt(gn.depth() - 1));
    }
 	
    protected static void write(SXE sxe, Assoc assoc, String uri, String eTagName, MapperContext context) {
        // extendedProperties and designer content is written by MapperUtilities rather than from
        // the element-name table.
        if ((eTagName == EXTENDED_PROPERTIES) || (eTagName == DESIGNER)) {
            MapperUtilities.writeExtendedProperties(sxe, assoc, uri, context);
        } else {
            // The table must contain eTagName. Child elements are written in the table's order,
            // and names absent from the assoc produce nothing.
            String[] standardElemNames = (String [])cStandardElemNamesTable.get(eTagName);
            for (int i = 0; i < standardElemNames.length; i++) {
                int chCount = assoc.getCount(standardElemNames[i]);
                for (int j = 0; j < chCount; j++){
                    AssocPair assocPair = assoc.getNth(standardElemNames[i], j);

                    Object value = assocPair.getValue();
                    // Marking each pair written is what logUnmarked later relies on to report
                    // pairs that were not emitted.
                    assocPair.setIsMarked(true);
                    sxe.writeElem(standardElemNames[i], -1);

                    if (value == null) {
                            MapperUtilities.writeNull (sxe, assocPair.getType());
                    } else if (value instanceof Assoc) {
                        // An empty nested assoc is written as xsi:nil when its own name has a
                        // table entry or the parent is extended properties. Otherwise it is
                        // recursed into, with the child's name as its tag.
                        if ((cStandardElemNamesTable.get(assocPair.getName()) != null) || (eTagName == EXTENDED_PROPERTIES) || (eTagName == DESIGNER)) {
                            if (((Assoc)value).getCount() == 0) {
                                sxe.writeAttr("xsi:nil", "true");
                            } else {
                                write (sxe, (Assoc) value, uri, assocPair.getName(), context);
                            }
                        } else {
                            write(sxe, (Assoc) value, uri, assocPair.getName(), context);
                        }
                    } else if (value instanceof GlobalName) {
                        writeReference (sxe, (GlobalName)value, uri, context);
                    } else if (value instanceof String) {
                        // Values of any other type leave the element written with no content.
                        MapperUtilities.writeTextOrRef (sxe, (String)value, false);
                    }
                    sxe.flush(standardElemNames[i]);
                }
            }
        }
    }

    protected static void initAppResource (Assoc domainObject, MapperContext context) {
		if (cStandardElemNamesTable == null) {
			// Loaded once from the schema registered for NAMESPACE_SCHEMA; domainObject is not
			// used.
			cStandardElemNamesTable = MetaDataAccessHelper.getArrayOfComponentNames(
					context.getSchemaModelProvider().getSchema(NAMESPACE_SCHEMA));
		}
	}
    
    private static void writeReference (SXE sxe, GlobalName referee, String uri, MapperContext context) {
		// The isRef flag is "false" when the referee is a directory, "true" otherwise.
		sxe.writeAttr("isRef", context.isDir(referee) ? "false" : "true");
		if (referee == null) {
			sxe.writeText("");
		} else {
			int separator = -1;
			// References inside the same resource are written relative to it. With uri
			// "/x.schema#class" and value "/x.schema#Foo", the fragment is stripped to "/x.schema"
			// and "#Foo" is written.
			if ((separator = uri.indexOf('#')) > 0) {
				uri = uri.substring(0, separator);
			}
			String value = InfraUriHelper.gnToUri(referee, context);
			if ((value != null) && (value.length() > uri.length()) && (value.startsWith(uri))) {
				sxe.writeText(value.substring(uri.length()));
			} else {
				sxe.writeText(value);
			}
		}
	}

    private static String kindOf(String uri) {
    	String kind = null;
        
        // Order matters: PREFIX_SEQ_AECLASS and PREFIX_SEQ_AEUNION start with PREFIX_SEQ and so
        // resolve to sequence. Any name matching none of the prefixes, the scalar root included,
        // is scalar.
        if (uri.startsWith(PREFIX_CLASS)) {
            kind = CLASS;
        } else if (uri.startsWith(PREFIX_SEQ)) {
            kind = SEQ;
        } else if (uri.startsWith(PREFIX_UNION)) {
            kind = UNION;
        } else if (uri.startsWith(PREFIX_ASSOC)) {
            kind = ASSOC;
        } else {
            kind = SCALAR;
        }
        
        return kind;
    }

}
