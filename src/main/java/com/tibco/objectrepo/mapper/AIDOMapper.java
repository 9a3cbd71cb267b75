/*
 * Converts adapter configuration XML documents to repository association trees and back. Reading
 * loads the document through a shared XML loader and reworks each top-level object by its kind
 * (adapter, session, endpoint or other). When the URI lacks the standard prefix, reading also adds
 * an alias entry that points at the adapter. Writing follows that alias back to the adapter,
 * gathers the adapter and every object it references into one directory, and emits them through
 * SXE, marking each pair it writes so that unwritten pairs can be logged. Schema types and the
 * standard-element table are static, filled lazily by initAppResource (which both map methods call
 * first) and reset by clear().
 */
package com.tibco.objectrepo.mapper;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocKey;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.importexport.RepoMapping;
import com.tibco.objectrepo.NotSupportedException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.tool.DirAssoc;
import com.tibco.objectrepo.tool.DirGlobalName;
import com.tibco.objectrepo.tool.ObjAssoc;
import com.tibco.objectrepo.tool.ObjGlobalName;
import com.tibco.repo.RepoLog;
import com.tibco.repo.RepoMessageBundle;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.xml.schema.SmDataComponent;
import com.tibco.xml.schema.SmException;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmSupport;
import com.tibco.xml.schema.SmType;
import com.tibco.xml.schema.channel.SchemaModelProvider;
import com.tibco.xml.util.SXE;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

abstract public class AIDOMapper implements BaseMapper
{
	/**
	 * Trace type for this mapper, registered with RepoTrace once when the class is initialised.
	 */
	static RepoTraceType trace = new RepoTraceType("AIDOMapper");
	static {
		RepoTrace.register(trace);
	}


	protected static final String TIBCO = "tibco";
	protected static final String _ALIAS = "_alias";

	protected static final String ADAPTER = "adapter";
	protected static final String ENDPOINT = "endpoint";
	protected static final String SESSION = "session";

    protected static final String DESIGNER = "designer";
    protected static final String EXTENDED_PROPERTIES = "extendedProperties";
    protected static final String TRANSFORMATION_PLUGIN = "transformationPlugin";

	protected static final String NAMESPACE_ATTR = "xmlns";
	protected static final String NAMESPACE_REPO = "http://www.tibco.com/xmlns/repo/types/2002";
	protected static final String NAMESPACE_DEFAULT = "http://www.tibco.com/xmlns/aemeta/adapter/2002";
	protected static final String NAMESPACE_SERVICE = "http://www.tibco.com/xmlns/aemeta/services/2002";



	protected static final String KEY_TX_CONTROLS = "txControls";
	protected static final String KEY_TX_CONTROL_POOL = "txControlPool";
	protected static final String KEY_CONTROL_TYPE = "controlType";
	protected static final String KEY_OBJECT_TYPE = "objectType";
	protected static final String KEY_ROLE = "role";
	protected static final String KEY_NAME = "name";
	protected static final String KEY_META_DATA = "metadata";
	protected static final String KEY_LOAD_URL = "loadUrl";
	protected static final String KEY_SEARCH_URL = "searchUrl";
	protected static final String KEY_VERSION = "version";
	protected static final String KEY_LOADURL_COLLAPSE = "_loadUrlCollapse";

	protected static final String MESSAGING = "messaging";
	protected static final String DEPLOYMENT = "deployment";


	/**
	 * Element names of the "adapter" and "messaging" entries of cStandardElemsTable, filled by
	 * initAppResource and null until then; the adapter list is the excluded-node list for
	 * prepareExtendedParts.
	 */
	protected static String[] NODE_ADAPTER_STANDARD;
	protected static String[] NODE_SESSIONS;

	protected static final String[] NODE_ENDPOINTS =
		{"producer", "consumer", "client", "server",
		 "jmsProducer", "jmsConsumer", "jmsClient", "jmsServer"};
	protected static final String[] KEY_ENDPOINTS =
		{"producers", "consumers", "clients", "servers" };

	/**
	 * Maps an element name to the SmDataComponent[] of its child elements, built from the default
	 * and service schemas; shared by all instances, null until initAppResource runs and reset to
	 * null by clear().
	 */
	protected static HashMap cStandardElemsTable;

	/**
	 * Schema types resolved once from the repo schema and compared by identity in isRefType and
	 * isBooleanType; a null REF_TYPE makes initAppResource try the lookup again.
	 */
	protected static SmType REF_TYPE;
	protected static SmType GLOBAL_NAME_REF_TYPE;
	protected static SmType SCHEMA_GLOBAL_NAME_REF_TYPE;
	protected static SmType BOOLEAN_AND_GSV_UNION_TYPE;
	protected static SmType STARTUP_REF_TYPE;
	protected static SmDataComponent PLUGIN;

    /**
     * True when the system property is set to any value; writeElementContent then writes every
     * GlobalName or string as a possible reference without looking at its schema type.
     */
    protected static final boolean bNoCleanUp =
        System.getProperty("com.tibco.objectrepo.mapper.nocleanup") != null;

	/**
	 * Opens the element for one top-level object; every call in map is paired with closeTopElement
	 * for the same object and type.
	 */
	abstract protected void writeTopElement( SXE sxe, Assoc value, String type,
				MapperContext context );

	abstract protected void closeTopElement( SXE sxe, Assoc value, String type );

	/**
	 * Writes the body of an adapter element; collapsed is the result of collapseLoadUrls for that
	 * adapter.
	 */
	abstract protected void write( SXE sxe, Assoc value, String type,
				String tibcoUri, MapperContext context, DirAssoc fullSet,
				boolean collapsed );

	abstract protected void writeOther( SXE sxe, Assoc value, String type,
				MapperContext context, DirAssoc fullSet );

	/**
	 * Decides whether a document URI needs the extra alias entry when read and whether the alias
	 * must be followed back.
	 */
	abstract protected boolean hasStandardUriPrefix( String uri );

	/**
	 * Created on the first getAssocXMLLoader call and then shared by every instance through this
	 * static field.
	 */
	private static AssocXMLLoader xmlLoader;

    private static final GlobalName PREFIX_ADAPTER_GN = InfraUriHelper.PREFIX_ADAPTER_GN;
    private static final GlobalName PREFIX_SESSION_GN = InfraUriHelper.PREFIX_SESSION_GN;
    private static final GlobalName PREFIX_ENDPOINT_GN = InfraUriHelper.PREFIX_ENDPOINT_GN;

	/**
	 * Returns null when the loader yields anything other than an ObjAssoc; otherwise returns the
	 * prepared directory or single object, which is wrapped in a directory with an alias entry
	 * when the URI is non-standard.
	 */
	public Assoc map( InputStream in, String uri, MapperContext context ) throws ObjectRepoException
	{
		Assoc result = null;

		GlobalName adapterDepKeyGN = null;
		String adapterVersion = null;

        initAppResource( null, context );
        Assoc assoc = getAssocXMLLoader().load( in, context, this, uri );

		if ( assoc instanceof ObjAssoc ) {

			if ( assoc instanceof DirAssoc ) {

				ObjAssoc tmp, newAssoc;
				DirAssoc dir = (DirAssoc) assoc;

				// Walking from the end keeps the lower indexes stable when an entry is removed and
				// re-appended at the end of the directory.
				for ( int i = dir.getCount() - 1; i >= 0; i--) {
					AssocPair pair = dir.getNth( i );
					if ( pair != null ) {
						if ( pair.getValue() instanceof ObjAssoc ) {
							tmp = (ObjAssoc) pair.getValue();
							newAssoc = prepareAssocFromXML( tmp, uri, context, dir );
							GlobalName newGn = newAssoc.getName();

							// The entry is replaced only when prepareAssocFromXML returned a
							// different named object; it goes back in under a key built from the
							// new name.
							if (( newAssoc != tmp ) && ( newGn != null )) {
								AssocKey key = new AssocKey( newGn.toString(), true );
								dir.remove( key );
								dir.append( key, newAssoc );
							}

							GlobalName gn = newAssoc.getName();
							// Because the scan runs backwards, the adapter with a deployment node
							// that comes first in directory order is the one remembered, together
							// with its version string.
							if ( PREFIX_ADAPTER_GN.isParentOf( gn, false )
									&& newAssoc.containsKey( DEPLOYMENT )) {
								adapterDepKeyGN = gn;
								Object obj = newAssoc.get( KEY_VERSION );
								if ( obj instanceof String ) {
									adapterVersion = (String) obj;
								}
							}
						}
					}
				}

				// A document whose URI lacks the standard prefix gets an extra alias entry
				// pointing at the adapter, when one was found, so it can be mapped back later.
				if ( !hasStandardUriPrefix( uri ) && ( adapterDepKeyGN != null )) {

					tmp = createAdapterAssoc( uri, adapterDepKeyGN, adapterVersion );
					dir.append(
						new AssocKey(tmp.getName().toString(), true), tmp );
				}

				result = dir;

			} else {

				// A lone object is prepared with no enclosing directory; for a non-standard URI it
				// becomes the first of two entries in a new directory, followed by its alias
				// entry, whose version comes from the object itself.
				result = prepareAssocFromXML( (ObjAssoc) assoc, uri, context, null );

				if ( !hasStandardUriPrefix( uri )) {

					ObjAssoc tmp = (ObjAssoc) result;
					result = new DirAssoc();
					GlobalName gn = tmp.getName();

					Object obj = tmp.get( KEY_VERSION );
					if ( obj instanceof String ) {
						adapterVersion = (String) obj;
					}

					((DirAssoc) result).append(
						new AssocKey( gn.toString(), true ), tmp );
					tmp = createAdapterAssoc( uri, gn, adapterVersion );
					((DirAssoc) result).append(
						new AssocKey( tmp.getName().toString(), true ), tmp );
				}
			}
		}

		return result;
	}


	/**
	 * Writes the adapter behind assoc as one XML document and returns it with the URI derived from
	 * the adapter's name.
	 */
	public UriStreamWrapper map( Assoc assoc, MapperContext context ) throws ObjectRepoException
	{
		Assoc adapterAssoc = assoc;
		GlobalName gn = ((ObjAssoc) assoc).getName();
		// The first name segment is compared by reference with TIBCO; on a match the object is the
		// adapter itself, otherwise it is treated as the alias entry: it is marked visited and its
		// _alias name is resolved in the context.
		if (( gn.nameAt( 0 )) == TIBCO ) {
		} else  {
			context.markVisited( assoc );

			gn = (GlobalName) assoc.get( _ALIAS );
			adapterAssoc = (ObjAssoc) context.get( gn );
		}

		initAppResource( adapterAssoc, context );

		// gn now names the adapter, so the base URI is the adapter's URI even when the call
		// started from an alias entry.
		String baseUri = globalNameToUri( gn, context );

		ByteArrayOutputStream bos = null;

        // A missing alias target, or one that is a directory, fails with the name of the object
        // passed in.
        if (( adapterAssoc == null ) || ( adapterAssoc instanceof DirAssoc )) {
			throw new OperationFailedException(
				"_alias is invalid in " +
				((ObjAssoc) assoc).getName().toString() );
		}

		DirAssoc all = (DirAssoc) getAll( adapterAssoc, context );
		// With nothing to write, the result carries the URI and a null stream.
		if (( all == null ) || ( all.getCount() <= 0 )) {
			return new UriStreamWrapper( baseUri, null );
		}
		context.markVisited( all );

		BufferedWriter writer = null;

		try {


			bos = new ByteArrayOutputStream();
			writer = new BufferedWriter(
					new OutputStreamWriter(new BufferedOutputStream(bos), "UTF-8") );
		} catch( UnsupportedEncodingException e ) {
			throw new NotSupportedException( e.getMessage(),
				baseUri, e );
		}

		ObjAssoc child = null;
		SXE sxe = new SXE( writer );

		// Opens the root element, which is closed by closeTag after the loop.
		MapperUtilities.writeRoot( sxe );

		String type;
		boolean isCollapsed;

        // Children are written in getAll order; type strings are constants or interned, so they
        // are compared by reference.
        for ( int i = 0, count = all.getCount(); i < count; i++ ) {

			AssocPair pair = all.getNth( i );

			if ( pair.getValue() instanceof ObjAssoc ) {
				child = (ObjAssoc) pair.getValue();
				type = getType( child, context );

				// Tx control pools are turned back into named elements and load urls are folded
				// before the subclass writes the adapter body.
				if ( type == ADAPTER ) {
					convertAIDO( child );
					isCollapsed = collapseLoadUrls( child, context );
					writeTopElement( sxe, child, type, context );
					write( sxe, child, type, baseUri, context, all, isCollapsed );
					closeTopElement( sxe, child, type );
					continue;
                }

                // convertEndpoint yields a service element name from the object type or role; only
                // when that name is "endpoint" itself is the object written through the generic
                // writers.
                if ( type == ENDPOINT ) {
					type = convertEndpoint( child );

					if ( type == ENDPOINT ) {
						type = getOtherType( child, context );
						writeTopElement( sxe, child, type, context );
						writeOther( sxe, child, type, context, all );
						closeTopElement( sxe, child, type );
					} else {
						writeServiceTopElement( sxe, child, type, context );
						writeElementContent( sxe, child, type, baseUri, context );
						sxe.flush( type );
					}
					continue;
                }

                // Sessions follow the same pattern as endpoints, with "rvSession" as the element
                // name when no object type is stored.
                if (( type == SESSION )
                ) {

					type = convertSession( child );

					if ( type == SESSION ) {
						type = getOtherType( child, context );
						writeTopElement( sxe, child, type, context );
						writeOther( sxe, child, type,  context, all );
						closeTopElement( sxe, child, type );
					} else {
						writeServiceTopElement( sxe, child, type, context );
						writeElementContent( sxe, child, type, baseUri, context );
						sxe.flush( type );
					}
					continue;
				}

				// Any other named type is written generically, and children whose type is null are
				// skipped.
				if ( type != null ) {
					writeTopElement( sxe, child, type, context );
					writeOther( sxe, child, type, context, all );
					closeTopElement( sxe, child, type );
				}
			}
		}

		// Closes the root, flushes the SXE buffer and ends with a line break; the writer is then
		// flushed so the byte buffer holds the whole document.
		sxe.closeTag();
		sxe.flush();
		sxe.writeLineBreak();

		try {
			writer.flush();
		} catch( IOException e ) {
			throw new OperationFailedException( "IO exception in emitting output stream",
					baseUri, e );
		}


		// Logs, at verbose level, every pair in the collected objects that no write step marked.
		if( MapperRegistry.isLogEnabled )
			verifyMarkedEntries( all );

		// toByteArray copies the buffer, so the stream stays readable after the writer and buffer
		// are closed; close failures are ignored.
		InputStream is = new ByteArrayInputStream(bos.toByteArray());
		if (writer != null) {
			try {
				writer.close();
				writer = null;
				bos.close();
				bos = null;
			} catch (IOException ex) {

			}
		}

		return new UriStreamWrapper( baseUri, is );
    }

	/**
	 * For a directory URI, returns the first child, in iterator order, that has a deployment node,
	 * or null if none has one; otherwise returns the object stored at that name.
	 */
	public ObjAssoc getPrimaryObject( String uri, MapperContext context ) {

		ObjAssoc adapterAssoc = null;
		GlobalName gn = new GlobalName(uriToGN( uri, context ));

		if ( context.isDir( gn )) {
			Iterator iter = context.getChildren( gn, false, true, false, true );
			while ( iter.hasNext()) {
				ObjAssoc candidate = (ObjAssoc) iter.next();
				if ( candidate.containsKey( DEPLOYMENT )) {
					return candidate;
				}
			}
		} else {
			adapterAssoc = (ObjAssoc) context.get( gn );
		}

		return adapterAssoc;
	}


    /**
     * Drops the shared element table and adapter name list so the next initAppResource rebuilds
     * them; the schema type fields keep their values.
     */
    public void clear() {
		if ( cStandardElemsTable != null ) {
			cStandardElemsTable.clear();
            cStandardElemsTable = null;
        }
		NODE_ADAPTER_STANDARD = null;
	}

    public boolean topRepoNodeIsDir () {
		return true;
	}



	/**
	 * Builds the write set: the adapter under its own name first, then objects referenced from its
	 * startup, deployment, times and hawk nodes, then advisory sessions. Entries already present
	 * are not added again, and map writes them in this order.
	 */
	protected Assoc getAll( Assoc adapter, MapperContext context )
	{
		DirAssoc all = new DirAssoc();
		ObjAssoc adapterAssoc = (ObjAssoc) adapter;

		GlobalName gn = adapterAssoc.getName();
		all.append( new AssocKey(gn.toString(), true), adapterAssoc );

		Assoc sub;
        sub = (Assoc) adapterAssoc.get( "startup" );
		if ( sub != null ) {
			// Only startup also collects string values whose schema element has the startup
			// session reference type.
			collectReferencedAssocs( all, sub, "startup", true, context );
		}

		sub = (Assoc) adapterAssoc.get( DEPLOYMENT );
		if ( sub != null ) {
			collectReferencedAssocs( all, sub, DEPLOYMENT, false, context );
		}

		sub = (Assoc) adapterAssoc.get( "times" );
		if ( sub != null ) {
			collectReferencedAssocs( all, sub, "times", false, context );
		}

		sub = (Assoc) adapterAssoc.get( "hawk" );
		if ( sub != null ) {
			collectReferencedAssocs( all, sub, "hawk", false, context );
		}

		int count, i;
		// The dotted path addresses the session values under deployment.advisories.advisory; each
		// string value is resolved as a global name and appended under that plain string.
		count = adapterAssoc.getCount( DEPLOYMENT + ".advisories.advisory.session" );
		AssocPair pair;

		for ( i = 0; i < count; i++ ) {
			pair = adapterAssoc.getNth( DEPLOYMENT + ".advisories.advisory.session", i );
			if ( pair.getValue() instanceof String ) {
				String sessionName = (String) pair.getValue();
				GlobalName sessionGN = new GlobalName( sessionName );
				Assoc sessionAssoc = context.get( sessionGN );

				if ( all.get( sessionName ) == null ) {
					all.append( sessionName, sessionAssoc );
				}
			}
		}

		return (Assoc) all;
	}

	/**
	 * Walks root recursively. GlobalName values are resolved in the context and appended, wrapped
	 * in a new ObjAssoc, under their text; the first occurrence of a key wins. Nested Assocs
	 * recurse with their pair name as the new type, so the standard-item list follows the schema
	 * nesting. With needAllStandard, a string such as "/x/s1" under an element of the startup
	 * session reference type is also resolved and added, but only if the context finds it.
	 */
	private static void collectReferencedAssocs( DirAssoc all, Assoc root, String type,
			boolean needAllStandard, MapperContext context )
	{
        SmDataComponent[] standardItems = null;
		if ( needAllStandard ) {
			standardItems = (SmDataComponent[]) cStandardElemsTable.get( type );
		}

		int i;
		int count = root.getCount();

		AssocPair pair;
		for ( i = 0; i < count; i++ ) {
			pair = root.getNth( i );
			String name = pair.getName();
			if ( name != null ) {
				// Interned so that the reference comparison with TRANSFORMATION_PLUGIN below can
				// match.
				name = name.intern();
			}
			Object value = pair.getValue();
			GlobalName gn;
			Assoc assoc;

			if ( value instanceof GlobalName ) {
				// Transformation plugin references directly under the deployment node are never
				// collected; in deeper levels type holds the nested pair name, so the test cannot
				// match there.
				if ( type == DEPLOYMENT && name == TRANSFORMATION_PLUGIN ){
					continue;
				}
				gn = (GlobalName) value;
				assoc = context.get( gn );
				AssocKey key = new AssocKey( value.toString(), true );

				if ( all.get( key ) == null ) {
					all.append( key, new ObjAssoc( gn, assoc ));
				}

			} else if ( value instanceof Assoc ) {
				collectReferencedAssocs( all, (Assoc) value, name, needAllStandard, context );
			} else if ( needAllStandard && (standardItems != null)) {
				if ( value instanceof String ) {

					int j = 0;
					while ( j < standardItems.length ) {
						String elemName = MetaDataAccessHelper.getName( standardItems[j] );
						if ( elemName != null && elemName.equals( name )) {

                            if (( isStartupRefType( standardItems[j] ))
								&& (((String) value).startsWith("/"))
							) {
								gn = new GlobalName( (String) value );
								assoc = context.get( gn );
								if ( assoc != null ) {
									AssocKey key = new AssocKey( (String) value, true );
									if ( all.get( key ) == null ) {
										all.append( key, new ObjAssoc( gn, assoc ));
									}
								}
							}
						}
						j++;
					}
				}
			}
		}
	}

	/**
	 * Undoes the tx control preparation done on reading. Each txControlPool Assoc is copied
	 * without its controlType and appended under the element name RepoMapping gives for that type,
	 * after which all pools are removed. A pool with no controlType throws
	 * OperationFailedException.
	 */
	protected void convertAIDO( Assoc assoc ) throws OperationFailedException {


		Assoc txControls = ((Assoc) assoc.get( KEY_TX_CONTROLS ));

		if ( txControls != null ) {

			// The pool count is taken before any append, so the loop visits only the pools that
			// existed at the start.
			int count = txControls.getCount( KEY_TX_CONTROL_POOL );
			int i;
			AssocPair pair;

			for ( i = 0; i < count; i++ ) {
				pair = txControls.getNth( KEY_TX_CONTROL_POOL, i );

				if ( pair.getValue() instanceof Assoc ) {
					Assoc tmp = (Assoc) pair.getValue();

					Assoc impl = new Assoc();
					String type = (String) tmp.get( KEY_CONTROL_TYPE );

					if ( type == null ) {
						throw new OperationFailedException(
							"Error assoc " + ((ObjAssoc) assoc).getName().toString()
							+ " as its control pool has no control type" );
					}

					int j;
					int tmpCount;
					for ( j = 0, tmpCount = tmp.getCount(); j < tmpCount; j ++ ) {
						pair = tmp.getNth( j );
						// Interned so that the reference comparison with KEY_CONTROL_TYPE works.
						String name = pair.getName().intern();
						if ( name == KEY_CONTROL_TYPE ) {
							continue;
						}

						impl.append( name, pair.getValue());
					}

					txControls.append(
						RepoMapping.getTxControlElementName( type ),
							impl );
				}
			}
			txControls.remove( KEY_TX_CONTROL_POOL );
		}
	}

	// Removes metadata references to empty directories and, when load urls were expanded
	// from schema files, folds directory references back into one entry per local path.
	private boolean collapseLoadUrls( ObjAssoc adapter, MapperContext context )
	{
		Assoc metadata = (Assoc) adapter.get( KEY_META_DATA );

		if ( metadata instanceof Assoc ) {
			int count = metadata.getCount();
			// Holds each entry's own index when it is an empty directory reference and -1
			// otherwise.
			int[] emptyDirs = new int[count];

			for ( int i = 0; i < count; i++ ) {
				Object value = metadata.getNth( i ).getValue();
				if ( value instanceof GlobalName ) {
					GlobalName gn = (GlobalName) value;
					if (( gn != null ) && context.isDir( gn )
							&& ( context.getChildCount( gn, false, false ) == 0 )) {
						emptyDirs[i] = i;
					} else {
						emptyDirs[i] = -1;
					}
				}
			}

			// Removal runs from the end so that indexes still to be removed do not shift.
			for ( int i = count - 1; i >= 0; i-- ) {
				if ( emptyDirs[i] > 0 ) {
					metadata.removeNth( emptyDirs[i] );
				}
			}
		}

		// The marker set by prepareAssocFromXML is removed here so that it is never written.
		if ( adapter.containsKey( KEY_LOADURL_COLLAPSE )) {
			adapter.remove( KEY_LOADURL_COLLAPSE );
			Assoc oldMetadata = (Assoc) adapter.get( KEY_META_DATA );
			Assoc newMetadata = new Assoc();

			if ( oldMetadata instanceof Assoc ) {
				int loadCount = oldMetadata.getCount( KEY_LOAD_URL );
				int searchCount = oldMetadata.getCount( KEY_SEARCH_URL );
				// Keyed by local path, so directory urls that map to the same path collapse to the
				// last one put; non-directory urls keep their order and come first, directory urls
				// follow in HashMap order.
				HashMap loadDirs = new HashMap( loadCount );
				HashMap searchDirs = new HashMap( searchCount );

				for ( int i = 0; i < loadCount; i++ ) {
					GlobalName url = (GlobalName) oldMetadata.getNth( KEY_LOAD_URL, i ).getValue();
					if (( url != null ) && context.isDir( url )) {
						loadDirs.put( InfraUriHelper.GnToUriLocalPath( url, context ), url );
					} else {
						newMetadata.append( KEY_LOAD_URL, url );
					}
				}

				for ( int i = 0; i < searchCount; i++ ) {
					GlobalName url = (GlobalName) oldMetadata.getNth( KEY_SEARCH_URL, i ).getValue();
					if (( url != null ) && context.isDir( url )) {
						searchDirs.put( InfraUriHelper.GnToUriLocalPath( url, context ), url );
					} else {
						newMetadata.append( KEY_SEARCH_URL, url );
					}
				}

				for ( Object dir : loadDirs.values()) {
					newMetadata.append( KEY_LOAD_URL, dir );
				}
				for ( Object dir : searchDirs.values()) {
					newMetadata.append( KEY_SEARCH_URL, dir );
				}

				// newMetadata holds only loadUrl and searchUrl entries and replaces the whole
				// metadata node.
				adapter.remove( KEY_META_DATA );
				adapter.append( KEY_META_DATA, newMetadata );
			}
			// True whenever the marker was present, even without a metadata node; map passes it on
			// to write.
			return true;
		}
		return false;
	}

    /**
     * Marks objectType so that it is not logged as unwritten, and maps it to the session element
     * name; without it "rvSession" is used. The result is interned so map can compare it with
     * SESSION by reference.
     */
    protected String convertSession( Assoc session ) {

		String type = null;
		AssocPair pair = session.getNth( KEY_OBJECT_TYPE, 0 );
		if ( pair != null ) {
			pair.setIsMarked( true );
			type = (String) pair.getValue();
			type = RepoMapping.getSessionElementName( type );
		} else {
			type = "rvSession";
		}
		return type.intern();
	}

	/**
	 * objectType, mapped by RepoMapping, decides the element name; role is always marked, and its
	 * lowercased value is used only when objectType is absent. The result is null when neither key
	 * exists.
	 */
	protected String convertEndpoint( Assoc endpoint ) {

		String toplevelNodeType = null;
		AssocPair pair;

		pair = endpoint.getNth( KEY_OBJECT_TYPE, 0 );
		if ( pair != null ) {
			pair.setIsMarked( true );
			toplevelNodeType = (String) pair.getValue();
			toplevelNodeType = RepoMapping.getEndpointElementName( toplevelNodeType );
		}

		pair = endpoint.getNth( KEY_ROLE, 0 );
		if ( pair != null ) {
			pair.setIsMarked( true );
			if ( toplevelNodeType == null ) {
				toplevelNodeType = ((String) pair.getValue()).toLowerCase();
			}
		}



		// Renames the pair in place so the element is written as "wireFormat".
		pair = endpoint.getNth( "wireformat", 0 );
		if ( pair != null )
			pair.setName( "wireFormat" );

		return ( toplevelNodeType == null ) ? null : toplevelNodeType.intern();
	}

	/**
	 * Names need more than two segments; the endpoint prefix is tested first, then session, then
	 * adapter. The literals are the same interned strings as ENDPOINT, SESSION and ADAPTER, so
	 * callers can compare with ==.
	 */
	protected String getStandardTypeFromGn( GlobalName gn ) {
		String type = null;
		if ( gn != null && gn.depth() > 2 ) {
			if( PREFIX_ENDPOINT_GN.isParentOf( gn, false ))  {
				type = "endpoint";
			} else if( PREFIX_SESSION_GN.isParentOf( gn, false )) {
				type = "session";
			} else if ( PREFIX_ADAPTER_GN.isParentOf( gn, false )) {
				type = "adapter";
			}
		}
		return type;
	}


    /**
     * An adapter-prefixed name without a deployment node is not an adapter and falls through to
     * getOtherType; the result is null for non-ObjAssoc values or unnamed objects.
     */
    protected String getType( Assoc assoc, MapperContext context ) {
		String type = null;
		if ( assoc != null && assoc instanceof ObjAssoc ) {
			GlobalName gn = ((ObjAssoc) assoc).getName();
			if ( gn != null ) {
				type = getStandardTypeFromGn( gn );
				if ( type == ADAPTER ) {
					if ( assoc.containsKey( DEPLOYMENT )) {
						type = ADAPTER;
					} else {
						type = null;
					}
				}
				if ( type == null ) {
					type = getOtherType( assoc, context );
				}
			}
		}
		return type;
	}


	/**
	 * Takes the text between the last '#' and the next '.' of the object's URI, so
	 * "f.xml#jmsSession.a" gives "jmsSession"; otherwise it uses the last name segment.
	 */
	protected String getOtherType( Assoc assoc, MapperContext context ) {
		GlobalName pkgNodeGn = ((ObjAssoc) assoc).getName();
		String uri = globalNameToUri( pkgNodeGn, context );
		String type = null;

		if ( uri != null ) {
			int index = uri.lastIndexOf( '#' );
			if (index >= 0) {
				int pos2 = uri.indexOf( '.', index );
				if ( pos2 > index )
					type = uri.substring( index+1, pos2 );
			}
		}

		if ( type == null ) {
			type = pkgNodeGn.nameAt( pkgNodeGn.depth()-1 );
		}

		return type;
	}

	/**
	 * isRef is "false" for a directory target and "true" otherwise, followed by the target's URI
	 * as text.
	 */
	protected void writeRef( SXE sxe, GlobalName refTarget, MapperContext context ) {

		sxe.writeAttr(
			"isRef",
			(context.isDir( refTarget )) ? "false" : "true" );
		sxe.writeText( InfraUriHelper.gnToUri( refTarget, context ), false );
	}


	/**
	 * Opens the service element with the last name segment as its name, the stored objectType if
	 * there is one, and the service namespace; the caller writes the content and flushes by type.
	 */
	protected void writeServiceTopElement(
		SXE sxe, Assoc assoc, String type, MapperContext context )
	{
		sxe.writeElem( type, -1 );

		sxe.writeAttr( "name", ((ObjAssoc) assoc).getName().nameAt(
			((ObjAssoc) assoc).getName().depth()-1 ));

		Object value = assoc.get( "objectType" );
		if (value != null )
			sxe.writeAttr( "objectType", (String) value );

        sxe.writeAttr(
				NAMESPACE_ATTR,
				NAMESPACE_SERVICE );
	}

	/**
	 * Designer elements are written as extended properties. Other elements walk their standard
	 * child components in schema order, writing and marking each matching pair, and nested Assocs
	 * recurse with the pair name as element type. References are chosen by schema type, and
	 * boolean text is lowercased unless it starts with "%%".
	 */
	private void writeElementContent(
		SXE sxe,
		Assoc assoc,
        String elementType,
		String baseUri,
		MapperContext context )
	{
        SmDataComponent[] comp;

    	if ( elementType == DESIGNER ) {
    		MapperUtilities.writeExtendedProperties( sxe, assoc, baseUri, context );

        } else {

            comp = (SmDataComponent[]) cStandardElemsTable.get( elementType );

            if (( comp != null ) && ( comp.length > 0 )) {

                String n;
                Object nextObj;
                for ( int m = 0; m < comp.length; m++ ) {
                    n = MetaDataAccessHelper.getName( comp[m] );
                    for ( int i = 0, count = assoc.getCount( n ); i < count; i++ ) {

                        AssocPair pair = assoc.getNth( n, i );
                        nextObj = pair.getValue();

                        String name = pair.getName();
                        pair.setIsMarked( true );
                        sxe.writeElem( name, -1 );

                        if ( nextObj == null ) {
                            MapperUtilities.writeNull( sxe, pair.getType());
                        } else if ( nextObj instanceof Assoc ) {
                            // An empty nested Assoc whose name has its own standard entry is
                            // written as a nil element instead of recursing.
                            if (( cStandardElemsTable.get( name ) != null ) &&
                                ( ((Assoc) nextObj).getCount() == 0 ) &&
                                ( elementType != DESIGNER )) {

                                sxe.writeAttr( "xsi:nil", "true" );
                            } else {
                                writeElementContent( sxe, (Assoc) nextObj, name, baseUri, context );
                            }
                        } else if ( nextObj instanceof GlobalName ) {
                            if ( bNoCleanUp ) {
                                writeRef( sxe, (GlobalName) nextObj, context );
                            } else if (isRefType( comp[m] )) {
                                writeRef( sxe, (GlobalName) nextObj, context );
                            } else {
                                sxe.writeText( nextObj.toString(), false );
                            }
                        } else if ( nextObj instanceof String ) {
                            if ( bNoCleanUp ) {
                                MapperUtilities.writeTextOrRef( sxe, (String) nextObj, false );
                            } else if (isRefType( comp[m] )) {
                                if ( MapperUtilities.hasInternalPath((String) nextObj )) {
                                    MapperUtilities.writeTextOrRef( sxe, (String) nextObj, false );
                                } else {
                                    writeRef( sxe, new GlobalName((String) nextObj), context );
                                }
                            } else if ( isBooleanType( comp[m] ) && !((String)nextObj).startsWith("%%") ){
                                sxe.writeText( ((String) nextObj).toLowerCase(), false );
                            } else {
                                MapperUtilities.writeTextOrRef( sxe, (String) nextObj, false );
                            }
                        }
                        // Flushing with the element name ends the element written for this pair.
                        sxe.flush( n );
                    }
                }
            }

            // Runs only when the writer reports depth 2; any pair not yet marked there is written
            // in stored order, with nested Assocs as extended properties.
            if ( sxe.getDepth() == 2 ) {
                for ( int i = 0, count = assoc.getCount(); i < count; i++ ) {

                    AssocPair pair = assoc.getNth( i );

                    if ( !pair.getIsMarked()) {
                        pair.setIsMarked( true );

                        Object val = pair.getValue();
                        String name = pair.getName();

                        sxe.writeElem( name, -1 );

                        if ( val == null ) {
                            MapperUtilities.writeNull( sxe, pair.getType());
                        } else if ( val instanceof Assoc ) {
                            if ( ((Assoc) val).getCount() == 0 ) {
                                sxe.writeAttr( "xsi:nil", "true" );
                            } else {
                                MapperUtilities.writeExtendedProperties( sxe, (Assoc) val, baseUri, context );
                            }
                        } else if ( val instanceof GlobalName ) {
                            MapperUtilities.writeRef( sxe, (GlobalName) val, baseUri, context );

                        } else if ( val instanceof byte[] ) {
                            MapperUtilities.writeByte( sxe, (byte[]) val );

                        } else {
                            MapperUtilities.writeTextOrRef( sxe, (String) val, false );
                        }

                        sxe.flush( name );
                    }
                }
            }
        }
    }

    /**
     * Created on first use and shared by every mapper through the static field.
     */
    protected AssocXMLLoader getAssocXMLLoader() {

        if ( xmlLoader == null ) {
            xmlLoader = new GenericAdapterAssocXMLLoader();
        }
        return xmlLoader;
    }

    /**
     * Two independent lazy steps: the repo-schema reference types, retried while REF_TYPE is null,
     * and the standard-element table, built once. The table comes from the default schema, gets
     * the plugin component path and startup reference type, and then has the service schema
     * entries merged in. Schema lookup failures become OperationFailedException.
     */
    protected void initAppResource( Assoc adapterAssoc, MapperContext mcontext ) throws OperationFailedException {

        if ( REF_TYPE == null ) {

            SmSchema repoSchema;
            SchemaModelProvider schemaModelProvider = mcontext.getSchemaModelProvider();

            try {
                repoSchema = schemaModelProvider.getSchema( NAMESPACE_REPO );

                if ( repoSchema != null ) {

                    REF_TYPE = (SmType) repoSchema.getComponent( 0, "refType" );
                    GLOBAL_NAME_REF_TYPE = (SmType) repoSchema.getComponent( 0, "globalNameRefType" );
                    SCHEMA_GLOBAL_NAME_REF_TYPE = (SmType) repoSchema.getComponent( 0, "schemaGlobalNameRefType" );
                    BOOLEAN_AND_GSV_UNION_TYPE = (SmType) repoSchema.getComponent( 0, "booleanAndGSVUnion" );

                }
            } catch ( Exception e ) {

                throw new OperationFailedException("Failed in loading schema " + NAMESPACE_REPO, null, e );
            }
        }

		if ( cStandardElemsTable == null ) {

            SmSchema schema;
            SmSchema serviceSchema;

            SchemaModelProvider schemaModelProvider = mcontext.getSchemaModelProvider();

	    	try {
                schema = schemaModelProvider.getSchema( NAMESPACE_DEFAULT );
                if ( schema != null ) {
                    STARTUP_REF_TYPE = (SmType) schema.getComponent( 0, "startupSessionGlobalNameRefType" );
                }
		    } catch ( Exception e ) {
                throw new OperationFailedException("Failed in loading schema NAMESPACE_DEFAULT", null, e );
            }

            SmDataComponent plugin;
            try {
                plugin = SmSupport.getComponentByPath( schema, "adapter/plugins/plugin" );
                PLUGIN = plugin;
            } catch( SmException ex ) {
                throw new OperationFailedException("Failed in loading plugin data component", null, ex );
            }

            cStandardElemsTable = MetaDataAccessHelper.getArrayOfComponents( schema );

			if ( cStandardElemsTable != null ) {
                // Name lists are derived only after the table exists, from its "adapter" and
                // "messaging" entries.
                NODE_ADAPTER_STANDARD = getStandardElementNames( ADAPTER );
                NODE_SESSIONS = getStandardElementNames( MESSAGING );
            }

            try {
                serviceSchema = schemaModelProvider.getSchema( NAMESPACE_SERVICE );
		    } catch ( Exception e ) {
                throw new OperationFailedException("Failed in loading schema NAMESPACE_DEFAULT", null, e );
            }

            HashMap m = MetaDataAccessHelper.getArrayOfComponents( serviceSchema );
            // Merging the service entries lets writeElementContent find the session and endpoint
            // element names returned by convertSession and convertEndpoint.
            cStandardElemsTable.putAll( m );
            m.clear();
            m = null;
        }
    }

	/**
	 * Reworks a freshly loaded object in place and returns it; unnamed objects are returned
	 * unchanged. Adapters drop their name, turn tx control children into txControlPool entries
	 * carrying the reverse-mapped controlType, and expand .aeschema metadata urls into one url per
	 * class. Sessions only drop their name, endpoints also get extended parts and a default role,
	 * and other types go to prepareOtherFromXML.
	 */
	protected ObjAssoc prepareAssocFromXML( ObjAssoc assoc, String baseUri, MapperContext context,
		DirAssoc loadedAssoc )
	{
		GlobalName gn = assoc.getName();

		if ( gn == null ) {
			return assoc;
		}

		String type = getStandardTypeFromGn( gn );

		if ( type == ADAPTER ) {
			assoc.remove( KEY_NAME );

			Assoc tmp;
			Object obj;
                obj = assoc.get( KEY_TX_CONTROLS );
				if ( obj instanceof Assoc ) {
					tmp = (Assoc) obj;
					String name, controlType;
					obj = null;
					AssocPair pair;

					for ( int i = 0, count = tmp.getCount(); i < count; i++ ) {
						pair = tmp.getNth( i );
						name = pair.getName();
						obj = pair.getValue();
						if (( pair != null ) && ( obj instanceof Assoc )) {
							pair.setName( KEY_TX_CONTROL_POOL );
							controlType = name;
							controlType = RepoMapping.getTxControlElementNameRevert( controlType );
							((Assoc) obj).append( KEY_CONTROL_TYPE, controlType );
						}
					}
				}

			obj = assoc.get( KEY_META_DATA );
			if ( obj instanceof Assoc ) {
				tmp = (Assoc) obj;
				ArrayList trks = new ArrayList();
				ArrayList urls = new ArrayList();
				String fileName;
				String[] classNames;

				boolean processed = false;
				AssocPair pair;

				// Scanned from the end; extra urls are collected and appended after the loop so
				// that appends do not disturb the indexes.
				for ( int i = tmp.getCount() - 1; i >= 0; i-- ) {
					pair = tmp.getNth( i );
					String key = pair.getName();
					obj = pair.getValue();


					if (( pair == null ) || !( obj instanceof GlobalName )) {
						continue;
					}

					fileName = ((GlobalName) obj).toString();
					if ( !fileName.endsWith( ".aeschema" )) {
						continue;
					}
					classNames = null;
					processed = true;


					// Project urls get their class names from the registry; any other url reads
					// the schema-to-types map, which requires the context to be a
					// RepoClientMapperContext.
					if ( fileName.startsWith( "tibco-project://" )) {
						classNames = context.getMapperRegistry().getRemoteTypes( fileName, context );
					} else {
						classNames = (String[]) ((RepoClientMapperContext )context).mSchemaUriToTypes.get( fileName );
					}

					// the type list ends at its first null entry
					int count = 0;
					// For "a.aeschema" with classes {"X","Y",null}, the pair becomes the global
					// name for "a.aeschema#X", one more entry under the same key is queued for
					// "#Y", and the null ends the list.
					for ( int j = 0; (classNames != null) && (j < classNames.length) && (classNames[j] != null); j++ ) {
						if ( classNames[j] != null ) {
							String typedName = fileName + "#" + classNames[j];
							if ( count == 0 ) {
								pair.setValue( new DirGlobalName( toGlobalNameText( typedName, context )),
									pair.getType());
							} else {
								trks.add( key );
								urls.add( toGlobalNameText( typedName, context ));
							}
							count ++;
						}

					}

					// With no class names, the url points at the "#class" entry of the file.
					if ( count == 0 ) {
						pair.setValue( new DirGlobalName( toGlobalNameText( fileName + "#" + "class", context )),
							pair.getType());
					}
				}

				for ( int i = 0, count = trks.size(); i < count; i++ ) {
					tmp.append( (String) trks.get( i ), new DirGlobalName((String) urls.get( i )));
				}

				// Tells collapseLoadUrls to fold the expanded urls back when the adapter is
				// written.
				if ( processed ) {
					assoc.append(KEY_LOADURL_COLLAPSE, "");
				}
			}

			prepareExtendedParts( assoc, baseUri, context, loadedAssoc, NODE_ADAPTER_STANDARD );

		} else if ( type == SESSION ) {

			assoc.remove( KEY_NAME );

		} else if ( type == ENDPOINT ) {

			assoc.remove( KEY_NAME );

			int count = assoc.getCount();
			int i;

			// prepareExtendedParts runs once for every GlobalName-valued entry, each time over the
			// whole endpoint.
			for ( i = 0; i < count; i++ ) {
				if ( assoc.getNth( i ).getValue() instanceof GlobalName ) {
					prepareExtendedParts( assoc, baseUri, context, loadedAssoc, null);
				}
			}

			// With no role, the role defaults to the endpoint element name for objectType.
			count = assoc.getCount( KEY_ROLE );
			if ( count == 0 ) {
				assoc.append(
					KEY_ROLE,
					RepoMapping.getEndpointElementName((String) assoc.get( KEY_OBJECT_TYPE )));
			}

		} else {

			prepareOtherFromXML( assoc, baseUri, context, loadedAssoc );
		}

		return assoc;
	}

	/**
	 * Project urls are split into a project id, ending at the next "/", and the path after it. The
	 * path is converted to global-name text and unescaped for the listed characters. Project urls
	 * are then rebuilt with the id between escaped projectID markers.
	 */
	private String toGlobalNameText( String uri, MapperContext context ) {

        boolean projectMapped = false;
        String pid = null;
        String path = null;

        if ( uri.startsWith( "tibco-project://" )) {

            int idx = uri.indexOf( "/", InfraUriHelper.PROJECT_ID_PREFIX_LEN );
            pid = uri.substring( InfraUriHelper.PROJECT_ID_PREFIX_LEN, idx );

            path = uri.substring( InfraUriHelper.PROJECT_ID_PREFIX_LEN + pid.length());
            projectMapped = true;
        } else {
            path = uri;
        }

		path = InfraUriHelper.uriToGn( path, context );
		if (path != null) {
			path = MapperUtilities.unescape(path, "#<>\"|\\:*?");
		}

        if ( projectMapped ) {
            return "tibcr://%25%25projectID%2F" + pid + "%25%25" + path;
        }
		return path;
	}


	/**
	 * Hook for objects of no standard type; it does nothing here.
	 */
	protected void prepareOtherFromXML( Assoc assoc, String baseUri, MapperContext context,
			DirAssoc loadedAssoc )
	{
	}

	/**
	 * Hook for one extended top-level pair, given by its index pos in assoc; it does nothing here.
	 */
	protected void prepareExtendedPartFromXML( Assoc assoc, String baseUri, MapperContext context,
		DirAssoc loadedAssoc, int pos )
	{
	}

	/**
	 * With an excluded list, each top-level pair whose interned name is not found in the list is
	 * handed to the hook by index. Assoc values of names in the list are descended with a null
	 * list, where only recursion happens and the hook is never called.
	 */
	private void prepareExtendedParts( Assoc assoc, String baseUri, MapperContext context,
		DirAssoc loadedAssoc, String[] excludedNodes )
	{
		int count = assoc.getCount();
		int i;

		for ( i = 0; i < count; i++ ) {

			AssocPair pair = assoc.getNth( i );
			String name = pair.getName();
			if ( excludedNodes != null ) {
				name = name.intern();
			}

			Object obj = pair.getValue();

			if (( excludedNodes != null ) && ( RepoMapping.search( excludedNodes, name ) < 0 )) {
				prepareExtendedPartFromXML( assoc, baseUri, context, loadedAssoc, i );
			}
			else if ( obj instanceof Assoc ) {
				prepareExtendedParts( (Assoc) obj, baseUri, context, loadedAssoc, null);
			}
		}
	}

	/**
	 * Null when the table has no entry for type.
	 */
	private static String[] getStandardElementNames( String type ) {

        SmDataComponent[] comp = (SmDataComponent[]) cStandardElemsTable.get( type );
        String[] names = null;

        if ( comp != null ) {
            names = new String[comp.length];
            for ( int i=0; i < names.length; i++ ) {
                names[i] = MetaDataAccessHelper.getName( comp[i] );
            }
        }
		return names;
	}

	// Builds the alias entry that links the document URI to the adapter node.
	private ObjAssoc createAdapterAssoc( String uri, GlobalName gn, String version ) {
		ObjAssoc tmp = null;
		// For uri "/p/foo.plan" and an adapter named "ad1", the alias name is
		// "/plan/_adapter/p/foo/ad1"; with no '.' after the first character the result is null.
		int pos = uri.lastIndexOf( '.' );
		if ( pos > 0 ) {
			String planText = uri.substring( pos+1 );
			StringBuffer buf = new StringBuffer( 80 );
			buf.append( '/' ).append( planText ).append( "/_adapter" )
				.append( uri.substring( 0, pos )).append( '/' )
				.append( gn.nameAt( gn.depth()-1 ));

			ObjGlobalName adapterGN = new ObjGlobalName( buf.toString());
			Assoc assoc = new Assoc();

			assoc.append( _ALIAS, gn );

			if ( version != null ) {
				assoc.append( KEY_VERSION, version );
			}

			tmp = new ObjAssoc( adapterGN, assoc );
		}
		return tmp;
	}


	/**
	 * Checks every object in the written directory for pairs left unmarked.
	 */
	private void verifyMarkedEntries( Assoc assoc )
	{
		DirAssoc sub = (DirAssoc) assoc;

		for (int i = 0, count = sub.getCount(); i < count; i++ ) {

			AssocPair pair = sub.getNth(i);
			if( pair.getValue() instanceof ObjAssoc ) {
				ObjAssoc child = (ObjAssoc) pair.getValue();
				logUnmarkedEntries( child, child.getName().toString() );
			}
		}
	}

	/**
	 * Logs the dotted path of each unmarked pair; only marked Assoc values are descended, so an
	 * unmarked subtree is reported once at its top.
	 */
	private void logUnmarkedEntries( Assoc assoc, String ref )
	{
		String path = null;

		for (int i = 0, count = assoc.getCount(); i < count; i++ ) {

			AssocPair pair = assoc.getNth(i);
			path = ref + '.' + pair.getName();
			if( !pair.getIsMarked()) {
				RepoLog.verbose( RepoMessageBundle.getMessage( "AEREPO-300066", path ));
			} else {
				if (pair.getValue() instanceof Assoc) {
					logUnmarkedEntries((Assoc) pair.getValue(), path );
				}
			}
		}
	}

    /**
     * The schema type is compared by identity with the type resolved in initAppResource.
     */
    private static boolean isStartupRefType( SmDataComponent comp ){
        return (( comp != null ) && ( comp.getType() == STARTUP_REF_TYPE ));
    }

    protected static boolean isRefType( SmDataComponent comp ){
        return (( comp != null ) &&
           (( comp.getType() == REF_TYPE ) ||
            ( comp.getType() == GLOBAL_NAME_REF_TYPE ) ||
            ( comp.getType() == SCHEMA_GLOBAL_NAME_REF_TYPE )));
    }

    /**
     * The value type name is compared by reference with the literal "boolean".
     */
    protected static boolean isBooleanType( SmDataComponent comp ){
        return (
            ( comp != null ) &&
            (( comp.getType().getValueType() == "boolean" ) ||
             ( comp.getType() == BOOLEAN_AND_GSV_UNION_TYPE )));
    }
}
