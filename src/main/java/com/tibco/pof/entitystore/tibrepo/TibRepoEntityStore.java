package com.tibco.pof.entitystore.tibrepo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.MasterServerNotAvailableException;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.infra.repository.ServerInfo;
import com.tibco.infra.repository.SessionValues;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.tibrepo.LightRepoVFileFactory;
import com.tibco.objectrepo.vfile.tibrepo.RepoVFileFactory;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.RetrievableCredential;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityHome;
import com.tibco.pof.entity.EntityLock;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.KeyByName;
import com.tibco.pof.entity.TimeoutEntityStoreException;
import com.tibco.pof.entity.WriteOperationTimeoutEntityStoreException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.impl.EntityLockImpl;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entity.impl.InternalMutableDomain;
import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.entitystore.AbstractEntityResultSet;
import com.tibco.pof.entitystore.AbstractEntityStore;
import com.tibco.pof.entitystore.AtomicTransactionNotifier;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityResultSet;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.entitystore.EntityTransaction;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.PatternMatcher;
import com.tibco.pof.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/*
 This class implements a simple entity store against a TIBRepo.
 */

public class TibRepoEntityStore
	extends AbstractEntityStore
	implements VFileFactoryProvider
{

	// log category of this entity store
	public static final String LOG_CATEGORY = "TIBRepoEntityStore";

	public static final String TIB_REPO_INPUTSTREAM_DIR = "_inputstreams";
	private static final GlobalName inputStreamsDirName =
			new GlobalName( TIB_REPO_INPUTSTREAM_DIR );

	public static final String CLASS_NAME_MARKER = "__C";
	public static final String ENTITY_HOME_NAME_MARKER = "__H";

	// ************************************************************************
	// Variables
	// ************************************************************************
	transient RepoClient mRepoClient = null;

	//public - repository URL used to contact the TIBCO REpository
	public static final String TIB_REPO_URL_PROPERTY_NAME = "TIB_REPO_URL";
	public static final String TIB_REPO_ROOT_PROPERTY_NAME = "TIB_REPO_ROOT";

	public static final String OBJECT_ATTRIBUTE_MAGIC = "__Reserved";
	public static final String PROPERTY_TRANSACTION_ID = "__transactionID";

	private GlobalName domainDirName;
	private GlobalName domainEntityName;

	String mInputStreamDir;
	private GlobalName inputStreamDirName;
	private transient RepoVFileFactory vFileFactory = null;

	/**
	 * Turns a repository failure whose message marks a server timeout into a timeout exception. It
	 * returns normally for every other exception, so each caller must throw its own exception
	 * right after this call.
	 */
	static void throwTimeoutEntityStoreException( Exception e ) throws TimeoutEntityStoreException {
		if ( ( RepoException.class.isInstance( e ) ) ||
			( ObjectRepoException.class.isInstance( e ) ) ) {
			String emsg = e.getMessage();
			if ( emsg != null ) {
				// The write-operation prefix must be checked first. Its message also starts with
				// "Server not responding", so reversing the checks would report a write timeout as
				// a plain timeout.
				if ( emsg.startsWith( "Server not responding for write-operation" ) )
					throw new WriteOperationTimeoutEntityStoreException( LOG_CATEGORY, e );
				else
					if ( emsg.startsWith( "Server not responding" ) ) {
						throw new TimeoutEntityStoreException( LOG_CATEGORY, e );
					}
			}
		}
	}

	// ------------------------------------------------------------------------
	// getCurrentSchemaVersion()
	// ------------------------------------------------------------------------
	/**
	 * This method returns the current version number associated with the EntityDomain.
	 */
	@Override
	public int getCurrentSchemaVersionNumber() {
		try {
			if ( mRepoClient == null ) {
				throw new IllegalArgumentException( "Domain is no longer valid" );
			}
			RepoObjectNode dnode =
					(RepoObjectNode)mRepoClient.getNode( this.getDomainEntityName(),
														 false, false, false, false );
			Assoc dassoc = dnode.getData();
			// The version is stored as a decimal string (see setCurrentSchemaVersionNumber). A
			// node with no data counts as version 0. A non-numeric value fails in parseInt and
			// surfaces as an EntityStoreException from the catch below.
			return ( dassoc == null ) ? 0 : Integer.parseInt( (String)dassoc
				.get( "mSchemaVersionNumber" ) );
		}
		catch ( NodeNotFoundException e ) {
			// if this is the first attempt to set the schema the domain node
			// will never have been created

			// we will consider that to be the same as if it had been set to '0'
			return 0;
		}
		catch ( Exception e ) {
			getLogger().debug( "errorRole", LOG_CATEGORY, Logger
				.getExceptionStackTrace( e ), null );
			// Timeout failures are rethrown as their specific type. Everything else is wrapped in
			// a generic EntityStoreException.
			throwTimeoutEntityStoreException( e );
			throw new EntityStoreException( LOG_CATEGORY, e );
		}
	}

	// ------------------------------------------------------------------------
	// setCurrentSchemaVersion()
	// ------------------------------------------------------------------------
	/**
	 * This method sets the current version number associated with the EntityDomain.
	 */
	@Override
	public void setCurrentSchemaVersionNumber( int schemaVersionNumber ) {

		Assoc assoc = new Assoc();
		// Stored as text, for example 3 becomes "3", because getCurrentSchemaVersionNumber reads
		// it back with Integer.parseInt.
		assoc.put( "mSchemaVersionNumber", ""
			+ schemaVersionNumber );
		try {
			if ( mRepoClient == null ) {
				throw new IllegalArgumentException( "Domain is no longer valid" );
			}
			// put in a domain entity
			mRepoClient.createObject( getDomainEntityName(), assoc );
			// The commit is needed for other clients to see the new version.
			mRepoClient.commit();
		}
		catch ( Exception e ) {
			getLogger().debug( "errorRole", LOG_CATEGORY, Logger
				.getExceptionStackTrace( e ), null );
			throwTimeoutEntityStoreException( e );
			throw new EntityStoreException( LOG_CATEGORY, e );
		}
	}

	// ------------------------------------------------------------------------
	// getConfigurationURI
	// ------------------------------------------------------------------------
	/**
	 * This method returns the configuration URI to be used in establishing the connection with the
	 * Entity Store. Note: it may be 'pointed to' the remote TIBCO Repository.
	 */
	@Override
	public String getConfigurationURI( Properties props ) {
		// the documentation for this property indicates that it must
		// be specified. If it is not, throw an exception for the missing
		// property.
		String repoURL = props.getProperty( TIB_REPO_URL_PROPERTY_NAME );
		if ( repoURL == null || repoURL.length() == 0 ) {
			throw new RuntimeException( "Missing required property "
				+ TIB_REPO_URL_PROPERTY_NAME );
		}
		return repoURL;
	}

	// ------------------------------------------------------------------------
	// searchEntities
	// ------------------------------------------------------------------------
	/**
	 * This method provides minimal search functionality, allowing the retrieval of objects based on a simple
	 * pattern and object type. It is up to the client to further select those objects that may be of interest.
	 * 
	 * @exception if
	 *                domain is null
	 * @return an Iterator (wrapping a walk down the TIBCO BusinessWorks Repository tree) of those objects
	 *         that match both the pattern and the entity type. An empty list is returned if there are no
	 *         matches.
	 */
	@Override
	public Iterator searchEntities( Class entityType, String pattern,
									EntityDomain domain )
		throws EntityStoreException {
		if ( mRepoClient == null ) {
			throw new IllegalArgumentException( "Domain is no longer valid" );
		}
		if ( domain == null ) {
			throw new IllegalArgumentException(
												"Cannot search for domains" );
		}
		if ( entityType == null ) {
			throw new IllegalArgumentException(
												"You must search on a specific entity Class" );
		}

		// parse out the regular expressions
		PatternMatcher pm = null;
		if ( ( pattern != null ) && ( pattern.length() > 0 ) ) {
			pm = new PatternMatcher( pattern );
		}

		EntityResultSet entities = null;

		// search the entity type directory directly rather than filtering
		// the results of the generic search
		try {
			// Entities of a type live in a directory named after the class under the domain
			// directory. When that directory is missing or cannot be read, the superclass search
			// is used instead.
			GlobalName fname = getEntityTypeDirName( getDomainDirName(), entityType );
			RepoDirNode dnode = (RepoDirNode)mRepoClient.getNode( fname,
																  false, false, false, false );
			entities = new TibRepoEntityResultSet( null, null, null,
												   null, entityType, dnode.getChildObjects( true, true ),
												   domain );
		}
		catch ( NodeNotFoundException e ) {
			return super.searchEntities( entityType, pattern, domain );
		}
		catch ( RepoException e ) {
			getLogger().debug( "errorRole", getLogCategory(), Logger
				.getExceptionStackTrace( e ), null );
			return super.searchEntities( entityType, pattern, domain );
		}

		// now return an iterator over the entities whose name matches the
		// pattern
		return ( (TibRepoEntityResultSet)entities ).searchByName( pm, domain, true );
	}

	// ------------------------------------------------------------------------
	// searchEntityNames
	// ------------------------------------------------------------------------
	/**
	 * This method provides minimal search functionality, allowing the retrieval of objects based on a simple
	 * pattern and object type. It is up to the client to further select those objects that may be of interest.
	 * 
	 * @exception if
	 *                domain is null
	 * @return an Iterator (wrapping a walk down the TIBCO BusinessWorks Repository tree) of those objects
	 *         that match both the pattern and the entity type. An empty list is returned if there are no
	 *         matches.
	 */
	@Override
	public Iterator searchEntityNames( Class entityType, String pattern,
									   EntityDomain domain )
		throws EntityStoreException {
		if ( mRepoClient == null ) {
			throw new IllegalArgumentException( "Domain is no longer valid" );
		}
		if ( domain == null ) {
			throw new IllegalArgumentException(
												"Cannot search for domains" );
		}
		if ( entityType == null ) {
			throw new IllegalArgumentException(
												"You must search on a specific entity Class" );
		}

		// parse out the regular expressions
		PatternMatcher pm = null;
		if ( ( pattern != null ) && ( pattern.length() > 0 ) ) {
			pm = new PatternMatcher( pattern );
		}

		// search the entity type directory directly; fall back to the
		// entity input streams if that fails
		EntityResultSet entities = null;
		try {
			GlobalName fname = getEntityTypeDirName( getDomainDirName(), entityType );
			RepoDirNode dnode = (RepoDirNode)mRepoClient.getNode( fname,
																  false, false, false, false );
			entities = new TibRepoEntityResultSet( null, null, null,
												   null, entityType, dnode.getChildObjects( true, true ),
												   domain );
		}
		catch ( RepoException e ) {
			// Any repository failure falls back to the superclass search, as in searchEntities.
			return super.searchEntityNames( entityType, pattern, domain );
		}

		// now return an iterator over the entity names whose name matches the
		// pattern
		return ( (TibRepoEntityResultSet)entities ).searchByName( pm, domain, false );
	}

	// ------------------------------------------------------------------------
	// getLocalRepoFileName
	// ------------------------------------------------------------------------
	static public String getLocalRepoFileName( String repoURL ) {
		if ( repoURL == null ) {
			return null;
		}
		// tibcr URLs name a server, not a local file, so they have no local file name.
		if ( repoURL.startsWith( "tibcr" ) ) {
			return null;
		}
		String colinURL;
		int colon,
			start;
		start = 0;
		// check for a leading scheme indicating a local repo file
		if ( repoURL.startsWith( "localrepo@" ) ) {
			// The scheme prefix is skipped by a fixed 10 characters, and only when the URL is
			// longer than that. Otherwise parsing starts at index 0.
			if ( repoURL.length() > 10 ) {
				start += 10;
			}
		}
		colin2: {
			// The file name runs from the start position up to the next ':' or to the end of the
			// string when there is no further ':'.
			colon = repoURL.indexOf( ':',
									 start );
			if ( colon == -1 ) {
				colinURL = repoURL.substring( start );
				break colin2;
			}
			colinURL = repoURL.substring( start,
										  colon );
		}
		return colinURL;
	}

	// ------------------------------------------------------------------------
	// getLocalRepoLockFileName
	// ------------------------------------------------------------------------
	static public String getLocalRepoLockFileName( String repoURL ) {
		// Null for server URLs and null input, the same as getLocalRepoFileName.
		String fileName = getLocalRepoFileName( repoURL );
		if ( fileName == null ) {
			return null;
		}
		// A trailing ".dat" is replaced, so "repo.dat" becomes "repo.lck". A name without it is
		// extended, so "repo" also becomes "repo.lck".
		if ( fileName.endsWith( ".dat" ) ) {
			// strip off the .dat ending
			fileName = fileName.substring( 0,
										   fileName.length() - 4 );
		}
		return fileName + ".lck";
	}

	// ------------------------------------------------------------------------
	// getEmbeddedTicket
	//		Returns the ticket embedded in the repository URL.
	// ------------------------------------------------------------------------
	private String getEmbeddedTicket() {
		return "EMBEDDED_TICKET_PLACEHOLDER";
	}

	// ------------------------------------------------------------------------
	// getDebugRepoUrl
	// ------------------------------------------------------------------------
	/**
	 * This method returns the TIBRepository URL without the password, for use in log output.
	 * 
	 * @param c
	 */
	public String getDebugRepoUrl( AuthenticationContext c ) {
		return getDebugRepoUrl( c, getProperties() );
	}

	public static String getDebugRepoUrl( AuthenticationContext c,
										  Properties props ) {
		// Builds the connection URL without any password, so it can be written to logs. getRepoUrl
		// also starts from this string.
		StringBuffer output = new StringBuffer();

		// what is the url?
		String originalURL = props
			.getProperty( TIB_REPO_URL_PROPERTY_NAME );

		// A missing URL property yields "". getRepoUrl then returns "" unchanged because ""
		// matches neither prefix.
		if ( null == originalURL ) {
			return "";
		}
		else {
			output.append( originalURL );
		}

		// add the user name
		output.append( ":userName=" );
		// Throws if the context is null. The user name is appended even when the URL already
		// carries one.
		output.append( c.getUserName() );

		// list the servername if this is for tibcr
		if ( originalURL.startsWith( "tibcr" ) ) {
			// A server token is added only when the URL does not already name a server, so it is
			// never duplicated.
			if ( originalURL.indexOf( ":server=" ) == -1 ) {
				output.append( ":server=" );
				output.append( getRepoServerName( props ) );
			}
		}

		// tack on the access modes
		if ( originalURL.indexOf( ":typeAccess=" ) < 0 ) {
			output.append( ":typeAccess=" );
			output
				.append( "CLIENT_USAGE_READ_WRITE" );
		}
		return output.toString();
	}

	// ------------------------------------------------------------------------
	// getRepoUrl
	// ------------------------------------------------------------------------
	/**
	 * This method returns the TIBRepository URL for use in connecting to the TIBRepository.
	 * 
	 * @param context
	 */
	public String getRepoUrl( AuthenticationContext context ) {
		return getRepoUrl( context, getProperties(), getEmbeddedTicket() );
	}

	public static String getRepoUrl( AuthenticationContext context,
									 Properties props, String embeddedTicket ) {
		// Both checks run before the URL is built, so a missing or wrong credential type never
		// produces a half-built URL.
		if ( context.getCredential() == null ) {
			throw new RuntimeException(
										"Must specify a Credential in the AuthenticationContext used to connect to TIBCO RepositoryServer" );
		}
		if ( ( context.getCredential() instanceof RetrievableCredential ) == false ) {
			throw new RuntimeException(
										"Must specify a RetrievableCredential in the AuthenticationContext used to connect to TIBCO RepositoryServer" );
		}
		// Generate a debug string
		String debugUrl = getDebugRepoUrl( context, props );

		// embed the password if this is against a tibcr connection
		if ( debugUrl.startsWith( "tibcr" ) == false &&
			debugUrl.startsWith( "HTTP" ) == false ) {
			return debugUrl;
		}

		String repoUrl = debugUrl;

		// The password and the ticket are appended last, after all tokens added by
		// getDebugRepoUrl.
		repoUrl = repoUrl + ":password="
			+ context.getCredential().getEncryptedText();

		repoUrl = repoUrl
			+ ":embeddedTicket=TIBCOAdministrator 123704e never " + embeddedTicket;

		return repoUrl;
	}

	// ------------------------------------------------------------------------
	// isServerSideRepo
	// ------------------------------------------------------------------------
	/**
	 * This method returns true if this session of the entity store is pointed at a server side TIBCO
	 * Repository.
	 */
	public boolean isServerSideRepo( Properties props ) {
		// is this being initialized on the server side?
		String originalURL = props
			.getProperty( TIB_REPO_URL_PROPERTY_NAME );

		// Only a URL with the "tibcr" prefix counts as server side. The lock methods below use
		// this to choose between repository locks and the superclass behaviour.
		if ( null != originalURL ) {
			if ( originalURL.startsWith( "tibcr" ) ) {
				return true;
			}
		}

		return false;
	}

	// ------------------------------------------------------------------------
	// getVFileFactory
	// ------------------------------------------------------------------------

	RepoVFileFactory getVFileFactory(
										AuthenticationContext context,
										RepoClient rc ) {
		// Built outside the try block, so credential errors from getRepoUrl propagate as
		// RuntimeException and are not wrapped.
		String repoUrl = getRepoUrl( context );

		try {
			// Generate a url without the password
			String debugRepo;

			// Debug the instance
			if ( getLogger().isRoleActive(
											"debugRole" ) ) {
				// The log-safe URL is used here, never repoUrl, which may contain the password.
				debugRepo = getDebugRepoUrl( context );

				getLogger().debug(
									"debugRole",
									LOG_CATEGORY,
									"Creating LightRepoVFileFactory with URL: " + debugRepo,
									null );
			}

			// open the connection

			RepoVFileFactory dvff = new LightRepoVFileFactory( repoUrl, rc );

			// Debug the instance
			if ( getLogger().isRoleActive(
											"debugRole" ) ) {
				getLogger().debug(
									"debugRole",
									LOG_CATEGORY,
									"Created LightRepoVFileFactory: " + dvff.getSessionId(),
									null );
			}

			return dvff;
		}
		catch ( Exception e ) {
			throwTimeoutEntityStoreException( e );
			throw new EntityStoreException( LOG_CATEGORY, e );
		}
	}

	/**
	 * Drops the cached factory so the next getVFileFactory call builds a new one from the current
	 * client. The old factory is only dereferenced here, not destroyed.
	 */
	synchronized void setVFileFactory() {
		if ( vFileFactory != null ) {
			// Debug the instance
			if ( getLogger().isRoleActive(
											"debugRole" ) ) {
				getLogger().debug(
									"debugRole",
									LOG_CATEGORY,
									"Destroying read only VFF: " + vFileFactory.getSessionId(),
									null );
			}

			vFileFactory = null;
		}
		getVFileFactory();
	}

	// ------------------------------------------------------------------------
	// getVFileFactory
	// ------------------------------------------------------------------------
	@Override
	public synchronized VFileFactory getVFileFactory() {
		// Lazily creates one factory per store and caches it. It is synchronized together with
		// destroy and setVFileFactory so that concurrent callers never get two factories.
		if ( mRepoClient == null ) {
			throw new IllegalArgumentException(
												"Domain is no longer valid" );
		}
		if ( vFileFactory == null ) {

			vFileFactory = getVFileFactory(
											getDefaultAuthenticationContext(),
											mRepoClient );
		}
		return vFileFactory;
	}

	@Override
	public boolean isInitialized() {
		if ( mRepoClient != null ) {
			return true;
		}
		else {
			return false;
		}
	}

	// ------------------------------------------------------------------------
	// init
	// ------------------------------------------------------------------------
	@Override
	public void init(
						java.util.Properties properties,
						AuthenticationContext context, ClassLoader pofClassLoader ) {
		// The superclass must run first because it fills mProperties, which are read just below.
		super.init( properties, context, pofClassLoader );

		// The domain name is escaped as a single key element, so separators inside it cannot
		// create extra directory levels.
		domainDirName = new GlobalName(
										mProperties
											.getProperty( TIB_REPO_ROOT_PROPERTY_NAME ) ).
			append(
					UriFactory
						.escapeKeyElement( getProperties().getProperty( "Domain" ) ) );

		// Each directory keeps its data in a child object with this reserved name. The domain's
		// own record, including the schema version, lives at this node.
		domainEntityName = domainDirName.append( OBJECT_ATTRIBUTE_MAGIC );

		mInputStreamDir = domainDirName.append(
												TIB_REPO_INPUTSTREAM_DIR ).toString();
		// Normalised to no leading '/' and exactly one trailing '/', for example
		// "/root/dom/_inputstreams" becomes "root/dom/_inputstreams/". getInputStreamURI
		// concatenates onto this string and getPofURI strips it as a prefix, so both rely on this
		// exact form.
		if ( mInputStreamDir.startsWith( "/" ) ) {
			mInputStreamDir = mInputStreamDir.substring( 1 );
		}
		if ( !mInputStreamDir.endsWith( "/" ) ) {
			mInputStreamDir += "/";
		}
		inputStreamDirName = new GlobalName( mInputStreamDir );

		try {
			String repoUrl = getRepoUrl( getDefaultAuthenticationContext() );

			// Debug the instance
			if ( getLogger().isRoleActive(
											"debugRole" ) ) {
				String debugRepoUrl = getDebugRepoUrl( getDefaultAuthenticationContext() );

				getLogger().debug(
									"debugRole",
									LOG_CATEGORY,
									"Creating read only RepoClient with repoURL: " + debugRepoUrl,
									null );
			}

			// A null client is reported with the log-safe URL, not the one holding the password.
			mRepoClient = RepoFactory.newClient( repoUrl );

			if ( mRepoClient == null ) {
				String url = getDebugRepoUrl( getDefaultAuthenticationContext() );
				throw new EntityStoreException(
												"Can not connect to the deployment instance: " + url );
			}

			// For a non-server repository the root node is locked once at open time, which covers
			// the whole tree for this client.
			if ( isServerSideRepo( getProperties() ) == false ) {
				RepoNode root = mRepoClient.getNode( new GlobalName( "/" ),
													 false, false, false, false );
				RepoNode nodes[] = { root };
				mRepoClient.lockNodes( nodes );
			}

			// Debug the instance
			if ( getLogger().isRoleActive(
											"debugRole" ) ) {
				getLogger().debug(
									"debugRole",
									LOG_CATEGORY,
									"Created read only RepoClient: " + mRepoClient.getUserId(),
									null );
			}

			// create an atomic transaction notifier that is used to move the
			// notification
			// from the server side entity store to the client side consumer
			// thread
			initTransactionNotifier();
		}
		catch ( RepoException e ) {
		    getLogger().debug(
			    "debugRole", LOG_CATEGORY,
				Thread.currentThread().getName() + " Got exception " + e.toString(), null );
			throwTimeoutEntityStoreException( e );
			throw new EntityStoreException( LOG_CATEGORY, e );
		}
	}

	@Override
	public EntityTransaction getEntityTransaction(
													AuthenticationContext context,
													Object lock,
													MutableDomain domain ) {

		if ( mRepoClient == null ) {
			throw new IllegalArgumentException(
												"Domain is no longer valid" );
		}
		AuthenticationContext newContext;

		// A null context falls back to the store's default context.
		if ( context == null ) {
			newContext = getDefaultAuthenticationContext();
		}
		else {
			newContext = context;
		}

		TibRepoEntityTransaction transaction =
				new TibRepoEntityTransaction( newContext, this, domain );
		// Two object factories are registered: one for entities and one for input streams.
		transaction.add( new TibRepoEntityObjectFactory( this, transaction, domain ) );

		// an entity factory for input streams
		transaction.add( new RepoAPIInputStreamObjectFactory( this, transaction, domain ) );

		return transaction;
	}

	/**
	 * @param name
	 * @return true if the name is one of the input stream directories
	 */
	boolean isInputStreamNode( GlobalName name ) {
		// Matches either the domain-relative input stream directory or the bare "_inputstreams"
		// name. getEntityTypes uses this to skip these directories, which do not name a class.
		if ( name.equals( inputStreamDirName ) ) {
			return true;
		}
		else
			if ( name.equals( inputStreamsDirName ) ) {
				return true;
			}
		return false;
	}

	// ------------------------------------------------------------------------
	// destroy
	// ------------------------------------------------------------------------
	@Override
	public void destroy() {
		// The client is set to null after being destroyed. Every later call then fails the "Domain
		// is no longer valid" check instead of using a dead client.
		super.destroy();

		if ( mRepoClient != null ) {
			// Debug the instance
			if ( getLogger().isRoleActive(
											"debugRole" ) ) {
				getLogger().debug(
									"debugRole",
									LOG_CATEGORY,
									"Destroying read only RepoClient: " + mRepoClient.getUserId(),
									null );
			}

			mRepoClient.destroy();

			mRepoClient = null;
		}

		// shutdown the components of this entity store
		synchronized ( this ) {
			if ( vFileFactory != null ) {
				// Debug the instance
				if ( getLogger().isRoleActive(
												"debugRole" ) ) {
					getLogger().debug(
										"debugRole",
										LOG_CATEGORY,
										"Destroying read only VFF: " + vFileFactory.getSessionId(),
										null );
				}

				vFileFactory.destroy();

				vFileFactory = null;
			}
		}
	}

	// ------------------------------------------------------------------------
	// escapeAssocKey
	// We need to escape the escape character % and the '.' character since used
	// in mAssocs.
	// We need to always escape the '%' character even though it probably only
	// needs to be escaped in certain situations, to prevents "double unescaping".
	// ------------------------------------------------------------------------
	static String escapeAssocKey( String key ) {
		// '%' must be escaped before '.'. If the order were reversed, the "%2e" produced for a dot
		// would become "%252e". Example: "a.b%c" becomes "a%2eb%25c".
		String t = Strings.replaceAll( key,
									   "%",
									   "%25" );
		return Strings.replaceAll( t,
								   ".",
								   "%2e" );
	}

	// ------------------------------------------------------------------------
	// unescapeAssocKey
	// ------------------------------------------------------------------------
	static String unescapeAssocKey( String key ) {
		// Example: "a%2eb%25c" becomes "a%2eb%c" and then "a.b%c", which restores the input of
		// escapeAssocKey.
		String t = Strings.replaceAll( key,
									   "%25",
									   "%" );
		return Strings.replaceAll( t,
								   "%2e",
								   "." );
	}

	// ========================================================================
	//
	// Entity Store Self Query Methods
	//
	// ========================================================================
	// ------------------------------------------------------------------------
	// TibRepoEntityResultSet
	// ------------------------------------------------------------------------
	public class TibRepoEntityResultSet
		implements EntityResultSet {
		private List keyNames;
		private List includeNames;
		private List excludeNames;
		private List sortNames;
		private EntityInputStream currentStream = null;
		private Class entityClass;
		private java.util.Iterator nodeIterator;
		private EntityDomain domain;

		public TibRepoEntityResultSet(
										List keyNames,
										List includeNames,
										List excludeNames,
										List sortNames,
										Class entityClass,
										java.util.Iterator nodeIterator,
										EntityDomain domain ) {

			// just save these for the moment, honor later
			this.keyNames = keyNames;
			this.includeNames = includeNames;
			this.excludeNames = excludeNames;
			this.sortNames = sortNames;

			this.entityClass = entityClass;
			this.nodeIterator = nodeIterator;
			this.domain = domain;

			// is this search all entities?
			if ( keyNames != null && keyNames.size() == 1 && this.entityClass != null ) {
				try {
					if ( ( TibRepoEntityStore.getKeyByNameForEntityType( entityClass ) == false &&
							keyNames.get( 0 ).equals( "mID" ) ) ||
						( TibRepoEntityStore.getKeyByNameForEntityType( entityClass ) == true &&
							keyNames.get( 0 ).equals( "mName" ) ) ) {
						// yes it is
					}
				}
				catch ( Exception e ) {
					// skip it
				}
			}
		}

		/**
		 * Consumes the node iterator, so this and next() cannot both be used on one result set. A
		 * null iterator gives an empty result.
		 */
		public java.util.Iterator searchByName( PatternMatcher pattern,
												EntityDomain domain,
												boolean reconstruct ) {
			List inputStreamList = new ArrayList();

			if ( null == nodeIterator ) {
				return inputStreamList.iterator();
			}

			// if there is no pattern, match all the names...
			boolean matchAll =
					( null == pattern ) ? true : false;

			// for each node in the entity type directory...
			while ( nodeIterator.hasNext() ) {
				Object o = nodeIterator.next();

				// we are only interested in nodes that are RepoObjectNodes where
				// the relative name is the magic reserved name
				if ( o instanceof RepoObjectNode ) {
					RepoObjectNode repoObjectNode = (RepoObjectNode)o;

					if ( repoObjectNode.getRelativeName().equals( OBJECT_ATTRIBUTE_MAGIC ) ) {
						try {
							// get the name of the entity
							String objectName =
									(String)repoObjectNode
										.getDataValue( "mName" );
							// A missing name is treated as "" so that pattern matching always gets
							// a string.
							if ( objectName == null ) {
								objectName = "";
							}
							// are we interested?
							boolean isMatch = false;

							if ( pattern != null && matchAll == false ) {
								isMatch = pattern.matches( objectName );
							}
							// With no pattern every object passes. With a pattern only matching
							// names go on to the type check.
							if ( isMatch == false &&
								pattern != null ) {
								continue;
							}

							// is the type correct?
							String objectTypeName = (String)repoObjectNode.
								getDataValue( ENTITY_HOME_NAME_MARKER );
							// The type marker holds the entity class name written by
							// entityToAssoc. Objects without it, or of another class, are skipped.
							if ( entityClass != null &&
								( objectTypeName == null || objectTypeName.equals(
																				entityClass.
																					getName() ) == false ) ) {
								continue;
							}

							// create an entity input stream and reconstruct the
							// entity if requested
							if ( reconstruct ) {
								TibRepoEntityInputStream eis =
										new TibRepoEntityInputStream( repoObjectNode.getData(),
																	  TibRepoEntityStore.this,
																	  domain );
								try {
									Entity entity = eis.getEntity();
									// add the entity to the match list
									inputStreamList.add( entity );
								}
								catch ( ClassNotFoundException e ) {
									getLogger()
										.debug(
													"warnRole", getLogCategory(), e
														.toString(), null );
								}
								catch ( IOException e ) {
									getLogger()
										.debug(
													"errorRole", getLogCategory(), e
														.toString(), null );
								}
							}
							else {
								// simply add the entity name in the match list
								inputStreamList.add( objectName );
							}
						}
						catch ( NodeNotFoundException e ) {
							getLogger()
								.debug(
											"errorRole", getLogCategory(), e.toString(),
											null );
						}
						catch ( RepoException e ) {
							getLogger()
								.debug(
											"errorRole", getLogCategory(), e.toString(),
											null );
						}
					}
				}
			}
			// return the list
			return inputStreamList.iterator();
		}

		@Override
		public void close() {
		}

		@Override
		public boolean next() {
			// Advances to the next entity that passes every filter. Nodes that vanished or are not
			// directories, missing reserved objects, and repository errors are logged and skipped,
			// so one bad entry does not end the iteration.
			while ( nodeIterator != null && nodeIterator.hasNext() ) {
				Object element = nodeIterator.next();
				if ( element == null ) {
					// the node may have been removed from the server
					// by another process
					getLogger()
						.debug(
									"debugRole",
									"EntityResultSet",
									"Retrieved null reponode - must have been deleted.",
									null );
					continue;
				}
				if ( ( element instanceof RepoDirNode ) == false ) {
					continue;
				}
				RepoDirNode repoDirNode = (RepoDirNode)element;

				GlobalName nodeName = repoDirNode.getName();
				if ( nodeName == null ) {
					// We have seen this - get a reponode that is a dir , but the
					// getName() returns null
					// because the node must have been removed from the server all
					// along by another process
					getLogger()
						.debug(
									"debugRole",
									"EntityResultSet",
									"Retrieved reponode with null name - must have been deleted.",
									null );
					continue;
				}
				try {
					// The entity data is in the reserved child of the directory, not in the
					// directory itself.
					GlobalName objectName = nodeName.append( OBJECT_ATTRIBUTE_MAGIC );
					element = mRepoClient.getNode( objectName, false, false, false,
												   false );
				}
				catch ( NodeNotFoundException e ) {
					getLogger()
						.debug(
									"debugRole",
									"EntityResultSet",
									"Missing reserved RepoObjectNode at " +
										( (RepoDirNode)element ).getName(),
									null );
					continue;
				}
				catch ( RepoException e ) {
					getLogger().debug( "errorRole",
									   "EntityResultSet",
									   Logger.getExceptionStackTrace( e ),
									   null );
					continue;
				}
				if ( element instanceof RepoObjectNode ) {
					// get the assoc that is the serialization for the entity
					try {
						RepoObjectNode repoObjectNode = (RepoObjectNode)element;
						Assoc assoc = repoObjectNode.getData();
						if ( null == assoc )
							continue;

						// if entities of only one type are allowed, the iterator
						// must only return those
						String elementClassNameEntry = (String)assoc
							.get( ENTITY_HOME_NAME_MARKER );
						if ( entityClass != null &&
							( elementClassNameEntry == null || elementClassNameEntry.equals(
																							entityClass
																								.getName() ) == false ) ) {
							getLogger()
								.debug(
											"debugRole", "EntityResultSet",
											"Failed to match entity type for " + element, null );
							continue;
						}

						// construct a new entity input stream for the entity
						// identified by this node. Note that the assoc is used
						// directly to read the attributes, reducing and deferring
						// the
						// processing needed to retrieve those attributes not
						// explicitly used in the query
						TibRepoEntityInputStream inputStream =
								new TibRepoEntityInputStream( assoc,
															  TibRepoEntityStore.this, domain );

						// Applies the include, exclude and sort lists kept by the constructor.
						// Streams that fail are skipped.
						if ( false == validEntityInputStream
							( inputStream, includeNames, excludeNames, sortNames ) ) {
							continue;
						}

						currentStream = inputStream;

						return true;
					}
					catch ( RepoException e ) {
						// log and skip the entity so the remaining entities
						// can still be returned
						getLogger()
							.debug(
										"errorRole",
										"EntityResultSet",
										Logger.getExceptionStackTrace( e ),
										null );
					}
					catch ( IOException e ) {
						// log and skip the entity so the remaining entities
						// can still be returned
						getLogger()
							.debug(
										"errorRole",
										"EntityResultSet",
										Logger.getExceptionStackTrace( e ),
										null );
					}
				}
			}
			// Cleared on exhaustion, so getEntityInputStream throws after next() has returned
			// false.
			currentStream = null;
			return false;
		}

		@Override
		public EntityInputStream getEntityInputStream() {
			// Calling this before a successful next() is an error.
			if ( currentStream == null ) {
				throw new IllegalArgumentException(
													"No valid entity input stream." );
			}
			return currentStream;
		}
	} // TibRepoEntityResultSet

	// ========================================================================
	//
	// Utility methods
	//
	// ========================================================================
	// ------------------------------------------------------------------------
	// getInputStreamURIs
	//		Get an iterator over all the input streams that start with the supplied prefix
	// ------------------------------------------------------------------------
	@Override
	public Iterator getInputStreamURIs( String prefix ) {
		VFileFactory vFileFactory = getVFileFactory();
		List fileNames = new ArrayList();

		// Recursively walks the whole tree from the root. The result holds POF-relative URIs that
		// start with the prefix.
		getISURIs( vFileFactory.getRootDirectory(), prefix, fileNames );

		return fileNames.iterator();
	}

	// ------------------------------------------------------------------------
	// getISURIs
	// ------------------------------------------------------------------------
	private void getISURIs( VFileDirectory vDir, String prefix, List fileNames ) {
		try {
			Iterator children = vDir.getChildren();
			while ( children.hasNext() ) {
				Object child = children.next();
				if ( child instanceof VFileStream ) {
					String vFileStreamName = ( (VFile)child ).getURI();
					// strip the input stream directory so the caller gets the pof uri
					vFileStreamName = getPofURI( vFileStreamName );

					// The prefix is compared after the input stream directory has been stripped.
					// Throws on a null prefix.
					if ( vFileStreamName.startsWith( prefix ) ) {
						fileNames.add( vFileStreamName );
					}
				}
				else
					if ( child instanceof VFileDirectory ) {
						getISURIs( (VFileDirectory)child, prefix, fileNames );
					}
			}
		}
		catch ( Exception e ) {
			// Any failure ends the walk for this directory quietly. The caller then gets whatever
			// names were collected up to that point.
			return;
		}
	}

	// ------------------------------------------------------------------------
	// getInputStream
	// ------------------------------------------------------------------------
	@Override
	public InputStream getInputStream( String uri ) {
		VFileFactory vFileFactory = getVFileFactory();
		if ( vFileFactory == null ) {
			throw new IllegalArgumentException(
												"Domain is no longer valid" );
		}
		try {
			// Callers pass a POF-relative URI, and the input stream directory is prepended here.
			uri = getInputStreamURI( uri );

			// A missing stream gives null, not an exception, through either this check or
			// NotFoundException.
			if ( false == vFileFactory.exists( uri ) ) {
				Logger.getLogger().debug( "debugRole", LOG_CATEGORY,
										  "Failed in VFile exists test with ID " + uri, null );
				return null;
			}

			VFileStream vFileStream = (VFileStream)vFileFactory.get( uri );
			if ( vFileStream == null ) {
				Logger.getLogger().debug( "debugRole", LOG_CATEGORY,
										  "Could not find VFilestream with ID" + uri, null );
				return null;
			}
			return vFileStream.getInputStream();

		}
		catch ( NotFoundException e ) {
			Logger.getLogger().debug( "debugRole", LOG_CATEGORY,
									  "Could not find InputStream with ID" + uri, null );
			return null;
		}
		catch ( Exception e ) {
			throwTimeoutEntityStoreException( e );
			throw new EntityStoreException( LOG_CATEGORY, e );
		}
	}

	// ========================================================================
	//
	// Administration methods
	//
	// ========================================================================
	// ------------------------------------------------------------------------
	// uninstall - methods related to domain administration
	//		Uninstall the tibcr repository from the tibcr server
	//		does not actually delete the datafile if that is the storage type
	// ------------------------------------------------------------------------

	@Override
	public void uninstall( AuthenticationContext context,
						   com.tibco.pof.entity.EntityDomain domain ) {

		// The superclass runs first. The store's own client and factory are then destroyed, so the
		// store is unusable afterwards even if deletion fails.
		super.uninstall( context, domain );

		// Now execute the specific backend-procedure
		if ( mRepoClient == null ) {
			throw new IllegalArgumentException(
												"Domain is no longer valid" );
		}
		// release the client and file factory of this entity store
		destroy();

		try {

			// Debug the instance
			if ( getLogger().isRoleActive(
											"debugRole" ) ) {
				getLogger().debug( "debugRole", getLogCategory(),
								   "Begin uninstalling domain: " + domainDirName, null );
			}

			AuthenticationContext newContext;
			if ( context == null ) {
				newContext = getDefaultAuthenticationContext();
			}
			else {
				newContext = context;
			}

			// Let's create a session to the server else there is not enough info to
			// perform the uninstallation
			String newUrl = getRepoUrl( newContext );

			VFileFactory vFileFactory;

			// A separate factory is opened because the store's own factory was just destroyed. A
			// null client makes the factory connect by itself.
			vFileFactory = new LightRepoVFileFactory(
														newUrl, null );

			// now try and get the TibRepoEntityStore directory
			VFileDirectory pofDir = vFileFactory.getRootDirectory();
			if ( pofDir != null ) {
				// look for the root directory of interest among the children
				// and delete only that one
				Iterator it = pofDir.getChildren();
				String domainKey = getProperties().getProperty( TIB_REPO_ROOT_PROPERTY_NAME );
				// With no root configured, nothing is deleted.
				if ( domainKey == null || domainKey.length() == 0 ) {
					return;
				}
				else {
					// Normalised to no leading '/' and one trailing '/' so it can be compared with
					// the URIs of child directories. Only the first child that matches is deleted.
					if ( domainKey.charAt( 0 ) == '/' ) {
						domainKey = domainKey.substring( 1 );
					}
					if ( domainKey.charAt( domainKey.length() - 1 ) != '/' ) {
						domainKey += "/";
					}
				}
				while ( it.hasNext() ) {
					VFile child = (VFile)it.next();
					if ( domainKey.equals( child.getURI() ) ) {
						child.delete();
						break;
					}
				}
				// If this is the local file version of the repo, we need to write the
				// repo image to disk
				if ( vFileFactory instanceof RepoVFileFactory ) {
					( (LightRepoVFileFactory)vFileFactory ).save();
				}
			}
			// Debug the instance
			if ( getLogger().isRoleActive(
											"debugRole" ) ) {
				getLogger().debug( "debugRole", getLogCategory(),
								   "End uninstalling domain: " + domainDirName, null );
			}
		}
		catch ( ObjectRepoException ore ) {
			throw new EntityStoreException( LOG_CATEGORY, ore );
		}
	}

	// ========================================================================
	//
	// Internal methods
	//
	// ========================================================================

	// ------------------------------------------------------------------------
	// entityToAssoc
	// ------------------------------------------------------------------------
	protected Assoc entityToAssoc( Entity entity )
		throws java.lang.IllegalAccessException, java.io.IOException {

		// The class name goes in first under the type marker. The readers compare it against the
		// requested class before any attributes are read.
		Assoc assoc = new Assoc();

		assoc.put( ENTITY_HOME_NAME_MARKER,
				   entity.getEntityType().getName() );

		TibRepoEntityOutputStream eos =
				new TibRepoEntityOutputStream( assoc, entity );

		eos.writeEntity();

		return assoc;
	}

	// ------------------------------------------------------------------------
	// getEntities
	// ------------------------------------------------------------------------
	/**
	 * This method returns all the entities of a specified type in the root Class to which the
	 * EntityDomain is associated.
	 * 
	 * @return a EntityResultSet. If there are no entities of this type in the TibRepoEntityStore, an empty
	 *         EntityInputStream is returned.
	 */
	@Override
	public EntityResultSet getEntityInputStreams( Class entityClass, // subclass
																	 // for abstract
																	 // class of
																	 // interest
			EntityDomain domain )
		throws EntityStoreException {
		if ( entityClass == null ) {
			throw new RuntimeException(
										"Null entitytype is not supported" );
		}

		// Debug the instance
		if ( getLogger().isRoleActive(
										"debugRole" ) ) {
			getLogger()
				.debug(
							"debugRole",
							LOG_CATEGORY,
							"getEntities for children of type " + entityClass.getName(),
							null );
		}

		boolean hasTopLevelEntities = false;
		boolean hasEmbeddedEntities = false;
		// The home's flags choose the strategy. With no entities, an empty set is returned. With
		// top-level entities only, the type directory is read directly. With embedded entities,
		// the whole tree is walked.
		EntityHome home =
				EntityStoreManager.getReadOnlyEntityDomain( domain )
					.getEntityHome( entityClass );
		if ( home != null ) {
			hasTopLevelEntities = home.getHasTopLevelEntities();
			hasEmbeddedEntities = home.getHasEmbeddedEntities();
		}
		else {
			// EntityHome has no home of its own and is treated as top level only.
			if ( entityClass == EntityHome.class ) {
				hasTopLevelEntities = true;
			}
			else {
				// Debug the instance
				if ( getLogger().isRoleActive(
												"debugRole" ) ) {
					getLogger().debug(
										"debugRole",
										LOG_CATEGORY,
										"getEntities could not find home for " +
											entityClass.getName(),
										null );
				}

				return new AbstractEntityResultSet( null, null, null,
													new ArrayList().iterator(), this, domain );
			}
		}
		if ( !hasTopLevelEntities && !hasEmbeddedEntities ) {
			// Debug the instance
			if ( getLogger().isRoleActive(
											"debugRole" ) ) {
				getLogger().debug(
									"debugRole",
									LOG_CATEGORY,
									"Returning empty list for entities of type " +
										entityClass.getName() +
										" for " + domain,
									null );
			}
			return new AbstractEntityResultSet( null, null, null,
												new ArrayList().iterator(), this, domain );
		}

		if ( hasTopLevelEntities && !hasEmbeddedEntities ) {
			// find the entity directory
			try {
				if ( mRepoClient == null ) {
					throw new IllegalArgumentException(
														"Domain is no longer valid" );
				}
				GlobalName fname = getEntityTypeDirName( getDomainDirName(), entityClass );
				RepoDirNode deDir = (RepoDirNode)mRepoClient
					.getNode( fname,
							  false, false, false, false );
				// Debug the instance
				if ( getLogger().isRoleActive(
												"debugRole" ) ) {
					getLogger().debug(
										"debugRole",
										LOG_CATEGORY,
										"Returning entities of type " +
											entityClass.getName() +
											" for " + domain,
										null );
				}
				// create a results set
				return new TibRepoEntityResultSet( null, null, null,
												   null, entityClass,
												   deDir.getChildObjects( false, false ), domain );
			}
			catch ( NodeNotFoundException e ) {
				// Debug the instance
				if ( getLogger().isRoleActive(
												"debugRole" ) ) {
					getLogger().debug(
										"debugRole",
										LOG_CATEGORY,
										"Returning empty list for entities of type " +
											entityClass.getName() +
											" for " + domain,
										null );
				}
				// A missing type directory just means there are no entities of this type.
				return new AbstractEntityResultSet(this, domain);
			}
			catch ( RepoException e ) {
				throwTimeoutEntityStoreException( e );
				throw new EntityStoreException( LOG_CATEGORY, e );
			}
		}
		// it must be allowed to have entities embedded at lower levels
		List entities = new ArrayList();
		// Embedded entities may sit at any depth, so they are collected by recursion and every
		// entity is built in memory before the set is returned.
		loopForEntitiesOfType( getDomainDirName(),
							   entityClass, entities, domain );
		// Debug the instance
		if ( getLogger().isRoleActive(
										"debugRole" ) ) {
			getLogger().debug(
								"debugRole",
								LOG_CATEGORY,
								"Returning entities (loop) of type " +
									entityClass.getName() +
									" for " + domain,
								null );
		}
		return new AbstractEntityResultSet( null, null, null,
											entities.iterator(), this, domain );
	}

	// ------------------------------------------------------------------------
	// loopForEntitiesOfType
	// ------------------------------------------------------------------------
	private void loopForEntitiesOfType( GlobalName nameOfDirectory,
										Class entityClass, List entityList, EntityDomain domain ) {
		try {
			if ( mRepoClient == null ) {
				throw new IllegalArgumentException(
													"Domain is no longer valid" );
			}
			// Looks for this type's directory at the current level. Its absence is normal and only
			// moves on to the recursion.
			GlobalName fname = getEntityTypeDirName( nameOfDirectory,
													 entityClass );
			// getEntities
			try {
				RepoDirNode deDir = (RepoDirNode)mRepoClient
					.getNode( fname, false,
							  false, false, false );

				EntityResultSet entities = new TibRepoEntityResultSet( null, null, null,
																	   null, entityClass, deDir.getChildObjects( false, false ), domain );

				while ( entities.next() ) {
					try {
						// get the entity that was described by the current inputstream
						Entity entity = entities.getEntityInputStream().getEntity();
						if ( entity != null ) {
							// add it to the result set
							entityList.add( entity );
						}
					}
					catch ( ClassNotFoundException e ) {
						// skip entities whose class cannot be loaded
					}
					catch ( Exception e ) {
						// log and skip the entity so the remaining entities
						// can still be returned
						getLogger().debug( "errorRole",
										   LOG_CATEGORY,
										   Logger.getExceptionStackTrace( e ),
										   null );
					}
				}
			}
			catch ( NodeNotFoundException e ) {
				// was no entity directory at that level
			}
			// recurse on the subnodes
			RepoNode node =
					mRepoClient.getNode( nameOfDirectory,
										 false, false, false, false );
			if ( node instanceof RepoDirNode ) {
				java.util.Iterator childObjects = ( (RepoDirNode)node ).getChildObjects( false,
																						 false );

				// Steps down two directory levels on each recursion, from the children to the
				// grandchildren, and recurses only on grandchild directories.
				while ( childObjects.hasNext() ) {
					Object child = childObjects.next();
					if ( child instanceof RepoDirNode ) {
						java.util.Iterator grandChildObjects =
								( (RepoDirNode)child ).getChildObjects( false, false );
						while ( grandChildObjects.hasNext() ) {
							Object grandChild = grandChildObjects.next();
							if ( grandChild instanceof RepoDirNode ) {
								GlobalName grandChildName = ( (RepoDirNode)grandChild ).getName();

								loopForEntitiesOfType( grandChildName, entityClass, entityList,
													   domain );
							}
						}
					}
				}
			}
		}
		catch ( RepoException e ) {
			throwTimeoutEntityStoreException( e );
			throw new EntityStoreException( LOG_CATEGORY, e );
		}
	}

	// ------------------------------------------------------------------------
	// matchesNamePath
	// ------------------------------------------------------------------------
	private boolean matchesNamePath( GlobalName myName, RepoNode node ) {

		// Compares the name's elements from the last one upward against the node and its
		// ancestors. For example "a/b" matches a node named "b" whose parent is named "a". Any
		// failure to reach a parent counts as no match.
		int depth = myName.depth();

		for ( int i = depth - 1; i >= 0; i-- ) {
			if ( false == node.getRelativeName().equals(
														myName.nameAt( i ) ) ) {
				return false;
			}
			try {
				node = node.getParent();
			}
			catch ( RepoException e ) {
				return false;
			}
		}

		// we got to the top and didn't find a non-matching relative name - we
		// believe this one matches the full name
		return true;
	}

	// ------------------------------------------------------------------------
	// loopForEntityByKey
	// ------------------------------------------------------------------------
	private EntityInputStream loopForEntityByKey(
													GlobalName nameOfDirectory,
													Class entityClass, String name,
													EntityDomain domain ) {
		GlobalName myName = null;
		try {
			if ( mRepoClient == null ) {
				throw new IllegalArgumentException(
													"Domain is no longer valid" );
			}
			// is it this level?
			GlobalName entityDirName =
					getEntityDirName( nameOfDirectory, entityClass, name );

			// First tries the direct path at this level. If it is missing, the code searches the
			// child directories whose trailing path matches.
			try {
				GlobalName objectName = entityDirName.append( OBJECT_ATTRIBUTE_MAGIC );
				RepoObjectNode objectNode =
						(RepoObjectNode)mRepoClient
							.getNode( objectName, true,
									  false, false, false );

				return new TibRepoEntityInputStream( objectNode.getData(),
													 this, domain );
			}
			catch ( NodeNotFoundException nf ) {
				// nope - try to find it based on the ending name
			}
			// what name are we seeking? It will be a relative name
			String relativeName = UriFactory.getPart( entityClass, name, true );
			myName = new GlobalName( relativeName );

			// do we have this as a next level down directory?
			RepoNode node =
					mRepoClient.getNode( nameOfDirectory, false,
										 true, false, false );
			if ( node instanceof RepoDirNode ) {
				java.util.Iterator childObjects = ( (RepoDirNode)node )
					.getChildObjects( true, false );

				while ( childObjects.hasNext() ) {
					Object child = childObjects.next();
					if ( child instanceof RepoDirNode ) {
						if ( matchesNamePath( myName, (RepoDirNode)child ) ) {
							java.util.Iterator grandChildObjects =
									( (RepoDirNode)child ).getChildObjects( false, false );
							RepoObjectNode objectNode  = null;
							while ( ( objectNode == null ) && grandChildObjects.hasNext() ) {
								RepoNode grandChild = (RepoNode)grandChildObjects.next();
								// This literal is the same reserved name as
								// OBJECT_ATTRIBUTE_MAGIC. It is the first such child that is
								// taken.
								if ( grandChild.getRelativeName().equals( "__Reserved" ) ) {
									objectNode = (RepoObjectNode)grandChild;
								}
							}
							if ( objectNode != null ) {
								return new TibRepoEntityInputStream( objectNode.getData(), this,
																	 domain );
							}
						}
					}
				}
			}
			return null;
		}
		catch ( NodeNotFoundException e ) {
			if ( getLogger().isRoleActive( "warnRole" ) ) {
				getLogger().debug(
									"warnRole",
									LOG_CATEGORY,
									"Unexpected got NodeNotFoundException for node: " +
										myName, null );
			}
			// A missing directory during the search gives null rather than an error.
			return null;
		}
		catch ( RepoException e ) {
			throwTimeoutEntityStoreException( e );
			throw new EntityStoreException( LOG_CATEGORY, e );
		}
	}

	// ------------------------------------------------------------------------
	// getEntityInputStream
	// ------------------------------------------------------------------------
	/**
	 * This method returns an EntityInputStream describing the specified entity (if it exists).
	 * 
	 * @param entityClass
	 *            is the Class of the sought after entity.
	 * @param name
	 *            is the name to uniquely locate the entity.
	 * @return an EntityInputStream if the entity is found, or null.
	 */
	@Override
	public EntityInputStream getEntityInputStreamByName( Class entityClass,
														 String name, EntityDomain domain )
		throws EntityStoreException {

		if ( mRepoClient == null ) {
			throw new IllegalArgumentException(
												"Domain is no longer valid" );
		}
		if ( name == null ) {
			throw new IllegalArgumentException(
												"must specify a name to retrieve" );
		}

		try {
			// is this class of the style where the name is the key?
			if ( KeyByName.class.isAssignableFrom( entityClass ) ) {
				GlobalName fName =
						getEntityDirName( (String)null, entityClass, name );
				fName = fName.append( OBJECT_ATTRIBUTE_MAGIC );

				RepoObjectNode objectNode =
						(RepoObjectNode)mRepoClient
							.getNode( fName, false, false, false, false );

				if ( getLogger().isRoleActive( "debugRole" ) ) {
					getLogger().debug(
										"debugRole",
										LOG_CATEGORY,
										"Retrieved entity with type " + entityClass.getName() +
											" with name " + name + " for " + domain,
										null );
				}
				return new TibRepoEntityInputStream( objectNode.getData(), this, domain );
			}
			else {
				// have to loop through but peek the names as we go
				{
					EntityInputStream entity;
					EntityResultSet rs =
							getEntityInputStreams( entityClass,
																	domain );

					while ( rs.next() ) {
						entity = rs.getEntityInputStream();

						String entityName =
								entity.readString( "mName" );
						if ( entityName != null && entityName.equals( name ) ) {
							if ( getLogger().isRoleActive( "debugRole" ) ) {
								getLogger()
									.debug(
												"debugRole",
												LOG_CATEGORY,
												"Retrieved entity with type " + entityClass.getName() +
													" with name " + name + " for " + domain,
												null );
							}

							return entity;
						}

						// no match - keep looping
					}
					// does not exist
					if ( getLogger()
						.isRoleActive( "debugRole" ) ) {
						getLogger()
							.debug(
										"debugRole",
										LOG_CATEGORY,
										"Failed to find repoNode of type " + entityClass.getName() +
											" with name " + name + " for " + domain,
										null );
					}

					return null;

				}

			}
		}
		// it doesn't have to exist
		catch ( NodeNotFoundException e ) {

			// only look here if it can be present here
			boolean hasEmbedded = false;

			// bypass checking for home - this prevents an infinite loop
			if ( ! ( entityClass == EntityHome.class || entityClass == EntityLock.class ) ) {
				// it must be allowed to allow a null home
				EntityHome home = EntityStoreManager.getReadOnlyEntityDomain( domain )
					.getEntityHome( entityClass );
				// Types whose home is missing or has no embedded entities stop here with null and
				// are not searched through the tree.
				if ( home != null ) {
					hasEmbedded = home.getHasEmbeddedEntities();
				}
			}

			// it is possible to have the resource embedded in a different location
			// should only bother to check here if it was allowed to be here
			if ( hasEmbedded ) {
				EntityInputStream eis =
						loopForEntityByKey( getDomainDirName(), entityClass, name,
											domain );
				if ( getLogger().isRoleActive( "debugRole" ) ) {
					if ( eis == null ) {
						getLogger().debug(
											"debugRole",
											LOG_CATEGORY,
											"Failed to find repoNode of type " +
												entityClass.getName() +
												" with name " + name + " for " + domain,
											null );
					}
					else {
						getLogger().debug(
											"debugRole",
											LOG_CATEGORY,
											"Retrieved entity with type " + entityClass.getName() +
												" with name " + name + " for " + domain,
											null );
					}
				}
				return eis;
			}

			if ( getLogger().isRoleActive( "debugRole" ) ) {
				getLogger().debug(
									"debugRole",
									LOG_CATEGORY,
									"Failed to find repoNode of type " + entityClass.getName() +
										" with name " + name + " for " + domain,
									null );
			}
			return null;

		}
		catch ( IOException e ) {
			throw new EntityStoreException( LOG_CATEGORY, e );
		}
		catch ( RepoException e ) {
			throwTimeoutEntityStoreException( e );
			throw new EntityStoreException( LOG_CATEGORY, e );
		}
	}

	// ------------------------------------------------------------------------
	// getEntityInputStreamByID
	// ------------------------------------------------------------------------
	/**
	 * This method returns an EntityInputStream describing the specified entity (if it exists).
	 * 
	 * @param entityClass
	 *            is the Class of the sought after entity.
	 * @param
	 *            id is the id to uniquely locate the entity.
	 * @return an EntityInputStream if the entity is found, or null.
	 */
	@Override
	public EntityInputStream getEntityInputStreamByID( Class entityClass, String id,
													   EntityDomain domain )
		throws EntityStoreException {

		if ( mRepoClient == null ) {
			throw new IllegalArgumentException(
												"Domain is no longer valid" );
		}

		GlobalName fName = null;

		try {
			// The inverse of getEntityInputStreamByName. For KeyByName types the ID is not part of
			// the path, so every entity is scanned by its stored mID.
			if ( KeyByName.class.isAssignableFrom( entityClass ) ) {
				// have to loop through but peek the ids as we go
				{
					EntityInputStream entity;
					EntityResultSet rs =
							getEntityInputStreams( entityClass,
																	domain );

					while ( rs.next() ) {
						entity = rs.getEntityInputStream();

						String entityID =
								entity.readString( "mID" );
						if ( entityID.equals( id ) ) {
							if ( getLogger().isRoleActive( "debugRole" ) ) {
								getLogger()
									.debug(
												"debugRole",
												LOG_CATEGORY,
												"Retrieved entity with type " + entityClass.getName() +
													" with id " + id + " for " + domain,
												null );
							}

							return entity;
						}

						// no match - keep looping
					}
					// does not exist
					if ( getLogger()
						.isRoleActive( "debugRole" ) ) {
						getLogger()
							.debug(
										"debugRole",
										LOG_CATEGORY,
										"Failed to find repoNode of type " + entityClass.getName() +
											" with id " + id + " for " + domain,
										null );
					}

					return null;
				}

			}
			else {
				// For other types the ID is the path element, resolved directly under the domain
				// directory.
				fName = getEntityDirName( (String)null, entityClass, id );
				fName = fName.append( OBJECT_ATTRIBUTE_MAGIC );
				RepoObjectNode objectNode =
						(RepoObjectNode)mRepoClient
							.getNode( fName, false, false, false, false );

				if ( getLogger().isRoleActive( "debugRole" ) ) {
					getLogger().debug(
										"debugRole",
										LOG_CATEGORY,
										"Retrieved entity with type " + entityClass.getName() +
											" with id " + id + " for " + domain,
										null );
				}

				return new TibRepoEntityInputStream( objectNode.getData(), this, domain );

			}
		}
		// it doesn't have to exist
		catch ( NodeNotFoundException e ) {

			// check for special metadata objects
			boolean hasEmbedded = false;

			// bypass checking for home - this prevents an infinite loop
			if ( ! ( entityClass == EntityHome.class || entityClass == EntityLock.class ) ) {
				// it must be allowed to allow a null home
				EntityHome home = EntityStoreManager.getReadOnlyEntityDomain( domain )
					.getEntityHome( entityClass );
				if ( home != null ) {
					hasEmbedded = home.getHasEmbeddedEntities();
				}
			}

			// it is possible to have the resource embedded in a different location
			// should only bother to check here if it was allowed to be here
			if ( hasEmbedded ) {
				EntityInputStream eis =
						loopForEntityByKey( getDomainDirName(), entityClass, id,
											domain );
				if ( getLogger().isRoleActive( "debugRole" ) ) {
					if ( eis == null ) {
						getLogger().debug(
											"debugRole",
											LOG_CATEGORY,
											"Failed to find repoNode of type " +
												entityClass.getName() +
												" with id " + id + " for " + domain,
											null );
					}
					else {
						getLogger().debug(
											"debugRole",
											LOG_CATEGORY,
											"Retrieved entity with type " + entityClass.getName() +
												" with id " + id + " for " + domain,
											null );
					}
				}
				return eis;
			}
			if ( getLogger().isRoleActive( "debugRole" ) ) {
				getLogger().debug(
									"debugRole",
									LOG_CATEGORY,
									"Failed to find repoNode of type " + entityClass.getName() +
										" with id " + id + " for " + domain,
									null );
			}
			return null;

		}
		catch ( IOException e ) {
			throw new EntityStoreException( LOG_CATEGORY, e );
		}
		catch ( RepoException e ) {
			throwTimeoutEntityStoreException( e );
			throw new EntityStoreException( LOG_CATEGORY, e );
		}
	}

	// ------------------------------------------------------------------------
	// getInputStreamDirName
	// ------------------------------------------------------------------------
	public String getInputStreamDirName() {
		return mInputStreamDir;
	}

	// ------------------------------------------------------------------------
	// getDomainDirName
	// ------------------------------------------------------------------------
	public GlobalName getDomainDirName() {
		return domainDirName;
	}

	// ------------------------------------------------------------------------
	// getDomainEntityName
	// ------------------------------------------------------------------------
	public GlobalName getDomainEntityName() {
		return domainEntityName;
	}

	// ------------------------------------------------------------------------
	// getEntityTypeDirName
	// ------------------------------------------------------------------------
	public GlobalName getEntityTypeDirName( GlobalName domainDirectory,
											Class type ) {
		return domainDirectory.append( type
			.getName() );
	}

	// ------------------------------------------------------------------------
	// getEntityDirName
	//		Where the oid of the object itself determines the type and name
	// ------------------------------------------------------------------------
	public GlobalName getEntityDirName( GlobalName typeDirectory,
										Class type, String name ) {
		if ( typeDirectory == null ) {
			// A null type directory delegates to the parent-URI form with no parent, which places
			// the entity directly in the domain directory.
			return getEntityDirName( (String)null, type, name );
		}

		String relativePath =
				UriFactory.getPart( type, name, true );

		return typeDirectory.append( relativePath );
	}

	// ------------------------------------------------------------------------
	// getEntityDirName
	//		Where the oid of the object itself only determines the name
	// ------------------------------------------------------------------------
	public GlobalName getEntityDirName( String parentURI,
										Class type, String name ) {
		String relativePath =
				UriFactory.getPart( type, name, true );

		// without a parent the entity lives directly in the domain directory
		if ( parentURI == null ) {
			return getDomainDirName().append( relativePath );
		}

		// The parent URI has its scheme stripped and becomes a directory path between the domain
		// and the entity's own element.
		return getDomainDirName().append(
											UriFactory.stripScheme( parentURI ) ).append(
																							relativePath );
	}

	// ------------------------------------------------------------------------
	// getEntityDirName - Intended for getting full name
	// ------------------------------------------------------------------------
	public GlobalName getEntityDirName( Entity entity ) {
		if ( entity == null ) {
			throw new IllegalArgumentException(
												"Cannot get full name for null entity" );
		}

		try {
			// use the URI that is the entity's location
			return getEntityDirName( entity.getURI() );
		}
		catch ( ClassNotFoundException e ) {
			throw new EntityStoreException( getLogCategory(), e );
		}
	}

	// ------------------------------------------------------------------------
	// getEntityDirName
	// ------------------------------------------------------------------------
	public GlobalName getEntityDirName( String uri )
		throws ClassNotFoundException {
		// The URI is expanded relative to this store's class loader, so it may throw
		// ClassNotFoundException.
		return getDomainDirName()
			.append( UriFactory.stripScheme( UriFactory.getExpandedRelativeURI(
				getClassLoader(), uri ) ) );
	}

	@Override
	protected Class getDefaultTransactionNotifier() {
		return TibRepoTransactionNotifierImpl.class;
	}

	@Override
	public String getLogCategory() {
		return LOG_CATEGORY;
	}

	// ------------------------------------------------------------------------
	// getEntityInputStreamByURI
	// ------------------------------------------------------------------------
	/**
	 * Utility method for getting the input stream corresponding to a uri (e.g. refresh operation)
	 * 
	 * @param uri
	 *            - the object to be retrieved
	 * @return the retrieved object.
	 */
	@Override
	public EntityInputStream getEntityInputStreamByURI( String uri,
														EntityDomain domain )
		throws EntityStoreException {

		if ( mRepoClient == null ) {
			throw new IllegalArgumentException(
												"Domain is no longer valid" );
		}

		try {
			GlobalName objectName =
					getEntityDirName( uri ).append( OBJECT_ATTRIBUTE_MAGIC );

			// A missing node gives null. Other repository failures are thrown.
			RepoObjectNode objectNode =
					(RepoObjectNode)mRepoClient.getNode( objectName, true, false, false,
														 false );

			return new TibRepoEntityInputStream( objectNode.getData(), this, domain );
		}
		catch ( NodeNotFoundException e ) {

			if ( getLogger().isRoleActive( "debugRole" ) ) {
				getLogger().debug(
									"debugRole",
									LOG_CATEGORY,
									"Failed to find entity with uri " + uri + " for " + domain,
									null );
			}
			return null;

		}
		catch ( ClassNotFoundException e ) {
			throw new EntityStoreException( LOG_CATEGORY, e );
		}
		catch ( RepoException e ) {
			throwTimeoutEntityStoreException( e );
			throw new EntityStoreException( LOG_CATEGORY, e );
		}
	}

	// ------------------------------------------------------------------------
	// getEntityTypes
	// ------------------------------------------------------------------------
	/**
	 * This method returns an iterator containing the Class objects representing the types of all entities
	 * stored within the domain associated with the EntityStore.
	 * 
	 * @param domain
	 *            is the domain to search for types.
	 * @return an iterator of the Class objects representing the types of all top level entities stored.
	 */
	@Override
	public Iterator getEntityTypes( EntityDomain domain ) {
		if ( mRepoClient == null ) {
			throw new IllegalArgumentException(
												"Domain is no longer valid" );
		}
		try {
			ArrayList list = new ArrayList();

			// get the contents of the domain directory and look at each
			RepoDirNode dnode =
					(RepoDirNode)mRepoClient.getNode( getDomainDirName(), false, false, false,
													  false );
			Iterator i = dnode.getChildObjects( false,
												false );
			while ( i.hasNext() ) {
				Object child = i.next();
				// is it a directory and it isn't the reserved directory for the
				// input streams?
				if ( ( child instanceof RepoDirNode ) == false ||
					isInputStreamNode( ( (RepoDirNode)child ).getName() ) ) {
					continue;
				}
				// add the class it represents to the list
				try {
					// The directory's relative name is taken as a class name. Names that cannot be
					// loaded are logged and skipped.
					list
						.add( getClassLoader().loadClass( ( (RepoDirNode)child )
							.getRelativeName() ) );
				}
				catch ( Exception e ) {
					// directories that do not name a loadable class are
					// only reported as a warning
					getLogger().debug(
										"warnRole",
										LOG_CATEGORY,
										Logger.getExceptionStackTrace( e ),
										null );
				}
			}
			// return the list of those Classes represented by the types of the
			// child directories of the domain directory
			return list.iterator();
		}
		catch ( NodeNotFoundException e ) {
			// A domain that has no directory yet has no types, so an empty iterator is returned.
			return new ArrayList( 1 )
				.iterator();
		}
		catch ( RepoException e ) {
			throwTimeoutEntityStoreException( e );
			throw new EntityStoreException( LOG_CATEGORY, e );
		}
	}

	/**
	 * The method is implemented to trigger a reset to the entity store with the ability to migrate entity
	 * store content from old schema to a new schema Note, reset() should not be called concurrently with
	 * other operations on user sessions.
	 */
	@Override
	public void reset()
	{
		if ( mRepoClient == null )
		{
			throw new IllegalArgumentException( "Domain is no longer valid" );
		}

		// store the local values of all the transient variables we need to
		// kill
		// before restoring them after the new values are initialized. Since
		// reset is indicated not to occur during the parallel use of the entity
		// store, we can do this without disruption
		String propertiesPath = getProperties().getProperty(
				"RelativePath" );

		getLogger().debug( "debugRole", getLogCategory(),
				"Begin reset entity store with path " + propertiesPath, null );

		// The old client, notifier and factory are kept in locals before new ones are built from
		// the reloaded properties. They are destroyed only afterwards, so the store is never left
		// without values to clean up.
		RepoClient oldClient = mRepoClient;
		mRepoClient = null;
		AtomicTransactionNotifier oldNotifier = mTransactionNotifier;
		mTransactionNotifier = null;
		VFileFactory oldVFileFactory = vFileFactory;

		// remove the previous properties retrieved from cache
		EntityStoreManager.clearEntityStoreProperties();

		// retrieve the redefined properties, assume the defaults of the path is
		// available
		try
		{
			mProperties = EntityStoreManager
					.getEntityStoreProperties( propertiesPath );
		}
		catch ( IOException e )
		{
			throw new EntityStoreException( getLogCategory(), e );
		}

		// create new instances of the client and transaction notifier based on
		// the newly retrieved properties
		EntityStoreManager.getEntityStore( getProperties(),
				EntityStoreManager.getAuthenticationContext( getProperties() ) );

		// Well, first we need to make sure we closed the open client
		if ( oldClient != null )
		{
			// Debug the instance
			if ( getLogger().isRoleActive( "debugRole" ) )
			{
				getLogger().debug( "debugRole", LOG_CATEGORY,
						"Destroying read only RepoClient: " + oldClient.getUserId(),
						null );
			}
			oldClient.destroy();
		}

		// finalize the previous transaction notifier
		if ( oldNotifier != null )
		{
			// The old notifier is finalized only after the replacement has been created.
			oldNotifier.finalize();
		}

		if ( oldVFileFactory != null )
		{
			// Debug the instance
			if ( getLogger().isRoleActive( "debugRole" ) )
			{
				getLogger().debug( "debugRole", LOG_CATEGORY,
						"Destroying read only VFF: " + oldVFileFactory.getSessionId(),
						null );
			}
			oldVFileFactory.destroy();
		}
		getLogger().debug( "debugRole", getLogCategory(),
				"End reset entity store with path " + propertiesPath, null );

	}

	private RepoClient getTransactionRepoClient( MutableDomain domain )
	{
		// Precondition: the domain is an InternalMutableDomain whose transaction is a
		// TibRepoEntityTransaction. Locks are taken through that transaction's client, not the
		// store's.
		TibRepoEntityTransaction txn = (TibRepoEntityTransaction)
												( (InternalMutableDomain)domain )
														.getEntityTransaction();
		return txn.getRepoClient();
	}

	@Override
	public EntityLock acquireLock( Entity entity, MutableDomain domain )
			throws EntityLockedException
	{
		// only do the special processing for a server side repository
		if ( isServerSideRepo( this.getProperties() ) == false )
		{
			// Outside a server-side repository, the superclass locking is used.
			return super.acquireLock( entity, domain );
		}
		RepoClient txnClient = getTransactionRepoClient( domain );
		try
		{
			GlobalName entityGName = getEntityDirName( entity.getURI() );
			entityGName = entityGName.append( TibRepoEntityStore
					.OBJECT_ATTRIBUTE_MAGIC );

			// lets see if the reserved node is there
			RepoNode node = null;
			try
			{
				node = txnClient.getNode( entityGName, false, false, false, false );
			}
			catch ( NodeNotFoundException e )
			{
				// not found under the current uri: try the previous uri
				String previousURI = ((InternalEntity)entity).getPreviousURI();
				// An entity that was renamed may still be stored under its previous URI, so that
				// location is tried as well. The fallback applies only when the previous URI is
				// set and differs from the current one.
				if(previousURI != null  && !previousURI.equals(entity.getURI())) {
					
					GlobalName previousEntityGName = getEntityDirName( previousURI );
					previousEntityGName = previousEntityGName.append( TibRepoEntityStore
							.OBJECT_ATTRIBUTE_MAGIC );

					node = txnClient.getNode( previousEntityGName, false, false, false, false );
					entityGName = previousEntityGName;
					
				}
			}

			
			// Nodes that do not yet exist are not locked. A lock object owned by this client is
			// returned in that case as well.
			if ( null != node )
			{
				// only lock what already exists in the repository
				RepoNode nodes[] = new RepoNode[1];
				nodes[ 0 ] = node;

				if ( getLogger().isRoleActive( "debugRole" ) )
				{
					getLogger().debug( "debugRole", LOG_CATEGORY,
							"RepoClient " + txnClient.getUserId() +
									" acquiring lock for node: " + entityGName, null );
				}

				txnClient.lockNodes( nodes );
			}

			return generateLock( txnClient.getUserId(), entity );
		}
		catch ( ClassNotFoundException e )
		{
			if ( getLogger().isRoleActive( "errorRole" ) )
			{
				getLogger().debug(
						"errorRole",
						LOG_CATEGORY,
						"RepoException while trying to get lock for " + entity.getName() +
								": " + e, null );
			}
			throw new EntityStoreException( LOG_CATEGORY, e );
		}
		catch ( NodeLockedException ee )
		{
			// The node is held by someone else. The exception carries a lock that describes the
			// current holder.
			EntityLock lock = generateLock( ee.getLocker(), entity );
			throw new EntityLockedException( entity, lock, domain );
		}
		catch ( MasterServerNotAvailableException se )
		{
			if ( getLogger().isRoleActive( "errorRole" ) )
			{
				getLogger().debug(
						"errorRole",
						LOG_CATEGORY,
						"RepoException while trying to get lock for " + entity.getName() +
								": " + se, null );
			}
			// An unavailable master server is reported as a write-operation timeout.
			throw new WriteOperationTimeoutEntityStoreException( LOG_CATEGORY, se );
		}
		catch ( RepoException e )
		{
			if ( getLogger().isRoleActive( "errorRole" ) )
			{
				getLogger().debug(
						"errorRole",
						LOG_CATEGORY,
						"RepoException while trying to get lock for " + entity.getName() +
								": " + e, null );
			}
			throw new EntityStoreException( LOG_CATEGORY, e );
		}
	}

	protected EntityLock generateLock( String locker, Entity entity )
	{
		EntityLockImpl lock = new EntityLockImpl();
		lock.setIsNew( true );
		lock.setUserName( EntityLockedException.getDisplayName( locker ) );
		lock.setLockTime( System.currentTimeMillis() );
		// The session ID is the part of the locker ID after its last '-'. See getSessionID.
		lock.setSessionID( getSessionID( locker ) );

		// strip the enclosing delimiters from the entity description
		String inst = ((InternalEntity)entity).toStringInstance();
		// Drops the first and last characters. This requires the description to be at least two
		// characters long.
		String forResult = inst.substring( 1, inst.length() - 1 );
		lock.setLockedEntityDescription( forResult );

		return lock;
	}

	@Override
	public EntityLock retrieveLock( Entity entity, EntityDomain domain )
	{
		// only do the special processing for a server side repository
		if ( isServerSideRepo( this.getProperties() ) == false )
		{
			return super.retrieveLock( entity, domain );
		}

		RepoClient txnClient = null;
		// Inside a transaction that transaction's client is used, so locks it holds are seen as
		// its own. Otherwise the store's client is used.
		if ( domain instanceof MutableDomain )
		{
			txnClient = getTransactionRepoClient( (MutableDomain)domain );
		}
		else
		{
			if ( mRepoClient == null )
				throw new IllegalArgumentException("Domain is no longer valid");
			txnClient = mRepoClient;
		}
		EntityLock lock = null;

		// the server generates an error if the entity does not already exist
		if ( entity.isNew() == false )
		{
			// need this for the null entity logic
			String entityURI = entity.getURI();
			try
			{
				
				try {
					GlobalName entityGName = getEntityDirName( entityURI );
					entityGName = entityGName.append( TibRepoEntityStore
							.OBJECT_ATTRIBUTE_MAGIC );

					// lets see if the reserved node is there
					RepoNode node = txnClient.getNode( entityGName, false, false, false, false );

					if ( null == node )
						return null;

					String locker = txnClient.getLocker( node );

					if ( getLogger().isRoleActive( "debugRole" ) )
					{
						getLogger().debug(
								"debugRole",
								LOG_CATEGORY,
								"RepoClient " + txnClient.getUserId() + " got lock holder " +
										locker + " for node " +
										getEntityDirName( entityURI ).append(
														TibRepoEntityStore.OBJECT_ATTRIBUTE_MAGIC ),
								null );
					}

					if ( null != locker )
					{
						return generateLock( locker, entity );
					}
				} catch(NodeNotFoundException e) {
				
					// not found under the current uri: try the previous uri
					String previousURI = ((InternalEntity)entity).getPreviousURI();
					if(previousURI != null  && !previousURI.equals(entity.getURI())) {
						GlobalName previousEntityGName = getEntityDirName( previousURI );
						previousEntityGName = previousEntityGName.append( TibRepoEntityStore
								.OBJECT_ATTRIBUTE_MAGIC );

						RepoNode node = txnClient.getNode( previousEntityGName, false, false, false, false );

						if ( null != node ) {
							String locker = txnClient.getLocker( node );

							if ( getLogger().isRoleActive( "debugRole" ) )
							{
								getLogger().debug(
										"debugRole", LOG_CATEGORY,
										"RepoClient " + txnClient.getUserId() + " got lock holder " +
												locker + " for node " + previousEntityGName, null );
							}

							if ( null != locker )
							{
								return generateLock( locker, entity );
							}
						}
					}
				
				}
			}
			catch ( RepoException e )
			{
				// Lookup failures mean "no known lock" and return null.
				return lock;
			}
			catch ( ClassNotFoundException e )
			{
				return lock;
			}

		}
		else
		{
			lock = generateLock( domain.getDefaultAuthenticationContext().getUserName(),
					entity );
		}

		return lock;
	}

	@Override
	public java.lang.String retrieveLockHolder( Entity entity, EntityDomain domain )
	{
		// only do the special processing for a server side repository
		if ( isServerSideRepo( this.getProperties() ) == false )
		{
			return super.retrieveLockHolder( entity, domain );
		}

		// a new entity is held by the session user
		if ( entity.isNew() )
		{
			return domain.getDefaultAuthenticationContext().getUserName();
		}

		RepoClient txnClient = null;
		if ( domain instanceof MutableDomain )
		{
			txnClient = getTransactionRepoClient( (MutableDomain)domain );
		}
		else
		{
			if ( mRepoClient == null )
				throw new IllegalArgumentException("Domain is no longer valid");
			txnClient = mRepoClient;
		}

		// need this for the null entity logic
		String entityURI = entity.getURI();
		try
		{
			try {
				GlobalName entityGName = getEntityDirName( entityURI );
				entityGName = entityGName.append( TibRepoEntityStore
						.OBJECT_ATTRIBUTE_MAGIC );

				// lets see if the reserved node is there
				RepoNode node = txnClient.getNode( entityGName, false, false, false, false );

				if ( null == node )
				{
					return null;
				}

				String locker = txnClient.getLocker( node );

				if ( getLogger().isRoleActive( "debugRole" ) )
				{
					getLogger().debug(
							"debugRole",
							LOG_CATEGORY,
							"RepoClient " + txnClient.getUserId() + " got lock holder " + locker +
									" for node " +
									getEntityDirName( entityURI ).append(
													TibRepoEntityStore.OBJECT_ATTRIBUTE_MAGIC ),
							null );
				}

				return locker;
			} catch(NodeNotFoundException e) {

				// not found under the current uri: try the previous uri
				String previousURI = ((InternalEntity)entity).getPreviousURI();
				if(previousURI != null  && !previousURI.equals(entity.getURI())) {
					GlobalName previousEntityGName = getEntityDirName( previousURI );
					previousEntityGName = previousEntityGName.append( TibRepoEntityStore
							.OBJECT_ATTRIBUTE_MAGIC );

					RepoNode node = txnClient.getNode( previousEntityGName, false, false, false, false );

					if ( null != node ) {
						String locker = txnClient.getLocker( node );

						if ( getLogger().isRoleActive( "debugRole" ) )
						{
							getLogger().debug(
									"debugRole", LOG_CATEGORY,
									"RepoClient " + txnClient.getUserId() + " got lock holder " +
											locker + " for node " + previousEntityGName, null );
						}

						return locker;
					}
				}
				
				// Not found under either URI, so there is no holder.
				return null;
			}
		}
		catch ( RepoException e )
		{
			return null;
		}
		catch ( ClassNotFoundException e )
		{
			return null;
		}

	}

	@Override
	public void releaseLock( Entity entity, MutableDomain domain, boolean breakLock )
			throws EntityLockedException
	{
		// only do the special processing for a server side repository
		if ( isServerSideRepo( this.getProperties() ) == false )
		{
			super.releaseLock( entity, domain, breakLock );
			return;
		}

		// need an authentication context & user to release a lock
		AuthenticationContext authenticationContext = domain
				.getDefaultAuthenticationContext();
		// A user name is required. Without one, ownership of the lock cannot be decided.
		String sessionUserName = ( authenticationContext == null ) ? null :
				authenticationContext.getUserName();

		if ( authenticationContext == null || sessionUserName == null )
		{
			throw new IllegalArgumentException(
					"Cannot call EntityStore.releaseLock on a transaction without a user name specified in the UserContext" );
		}

		RepoClient txnClient = getTransactionRepoClient( domain );

		// we don't want to release the lock if we were not the locker unless we
		// are breaking the lock.
		// If we are not breaking it then this needs to bomb
		String nonBrokenName = EntityLockedException.getDisplayName( txnClient
				.getUserId() );

		String actualName = EntityLockedException
				.getDisplayName( retrieveLockHolder( entity, domain ) );

		// Without breakLock, only the current holder may release an existing entity's lock. Anyone
		// else gets an EntityLockedException that describes the holder when one is known.
		if ( breakLock != true && entity.isNew() != true &&
				nonBrokenName.equals( actualName ) == false )
		{
			EntityLock lock;
			if ( ( lock = retrieveLock( entity, domain ) ) != null )
			{
				throw new EntityLockedException( entity, lock, nonBrokenName );
			}
			else
			{
				throw new EntityLockedException( entity );
			}
		}

		// if I am the current lock holder, the lock is released as if it
		// were broken
		if ( nonBrokenName.equals( actualName ) == true )
		{
			// The holder's own release is always forced, so it succeeds whatever the server's lock
			// state.
			breakLock = true;
		}

		// need this for the null entity logic
		String entityURI = entity.getURI();
		try
		{
			
			try {
				// lets see if the reserved node is there
				GlobalName reservedGName = getEntityDirName( entityURI ).append(
						TibRepoEntityStore.OBJECT_ATTRIBUTE_MAGIC );

				RepoNode reservedNode = null;
				// if the node is not there, you can't have a lock on it

				reservedNode = txnClient.getNode( reservedGName, false, false, false,
												  false );
				if ( reservedNode != null )
				{
					if ( getLogger().isRoleActive( "debugRole" ) )
					{
						getLogger().debug(
								"debugRole",
								LOG_CATEGORY,
								"RepoClient " + txnClient.getUserId() +
										" releasing lock for node: " +
										getEntityDirName( entityURI ).append(
														TibRepoEntityStore
																.OBJECT_ATTRIBUTE_MAGIC ), null );
					}
	
					txnClient.releaseLock( reservedNode, breakLock );
				}
				
			}catch(NodeNotFoundException e) {
				
				// not found under the current uri: try the previous uri
				String previousURI = ((InternalEntity)entity).getPreviousURI();
				if(previousURI != null  && !previousURI.equals(entity.getURI())) {
					// lets see if the reserved node is there
					GlobalName reservedGName = getEntityDirName( previousURI ).append(
							TibRepoEntityStore.OBJECT_ATTRIBUTE_MAGIC );

					RepoNode reservedNode = txnClient.getNode( reservedGName, false, false, false,
															   false );
					if ( reservedNode != null )
					{
						if ( getLogger().isRoleActive( "debugRole" ) )
						{
							getLogger().debug(
									"debugRole",
									LOG_CATEGORY,
									"RepoClient " + txnClient.getUserId() +
											" releasing lock for node: " +
											reservedGName , null );
						}
		
						txnClient.releaseLock( reservedNode, breakLock );
					}
				}
				
			}
		}
		catch ( RepoException e )
		{
			// Release failures are logged, not thrown, so a transaction can still finish.
			getLogger().debug(
					"errorRole",
					LOG_CATEGORY,
					"Failed to release lock on " + entityURI + ": " + e.toString(), null );
		}
		catch ( ClassNotFoundException e )
		{}
	}

	// ------------------------------------------------------------------------
	// getInputStreamURI
	// ------------------------------------------------------------------------
	String getInputStreamURI( String tail ) {
		// Example: with the directory "root/dom/_inputstreams/", the tail "x/y" becomes
		// "root/dom/_inputstreams/x/y".
		return getInputStreamDirName() + tail;
	}

	// ------------------------------------------------------------------------
	// getPofURI
	// ------------------------------------------------------------------------
	String getPofURI( String input ) {
		String tail = getInputStreamDirName();

		if ( input.startsWith( tail ) ) {
			// The inverse of getInputStreamURI. Input without the prefix is returned unchanged.
			return input.substring( tail.length() );
		}
		return input;
	}

	// ------------------------------------------------------------------------
	// getLastCommitNumber
	// ------------------------------------------------------------------------
	@Override
	public int getLastCommitNumber() {
		// access the valid connection to the entity store and access the commit
		// number
		if ( mRepoClient == null ) {
			throw new IllegalArgumentException(
												"Domain is no longer valid" );
		}
		else {
			return mRepoClient.getCommitNumber();
		}
	}

	@Override
	public Properties completeProperties( Properties p ) throws IllegalArgumentException {

		Properties ret = super.completeProperties( p );

		// redo the database instance name with an SYS_ to APP_
		String initialUrl = getDebugRepoUrl( getDefaultAuthenticationContext() );

		try {
			SessionValues values = new SessionValues( initialUrl, true );
			// The instance name is derived from the domain. With no name it becomes "APP_" +
			// Domain. A name "SYS_main" with Domain "d" becomes "APP_main_d". Other names are kept
			// as they are.
			if ( values.instanceName == null ) {
				values.instanceName = "APP_" + ret.getProperty( "Domain" );
			}
			else
				if ( values.instanceName.startsWith( "SYS_" ) ) {
					values.instanceName =
							"APP_" + values.instanceName.substring( 4, values.instanceName.length() ) +
									'_' + ret.getProperty( "Domain" );
				}
			// The user name is removed, so the stored URL property carries no user.
			values.userName = null;
			ret.setProperty( TIB_REPO_URL_PROPERTY_NAME, values.toString() );
		}
		catch ( OperationFailedException e ) {
			throw new IllegalArgumentException( "Error generating repo URL" );
		}
		return ret;
	}

	public void createInstance( Properties p, AuthenticationContext c ) {

		RepoClient rcToReturn = null;

		String url = p.getProperty( TIB_REPO_URL_PROPERTY_NAME ) +
				":userName=" + c.getUserName();

		String url2 = url + ":password=" + new String( c.
																getCredential().
																getClearText() );

		url2 = url2 + ":embeddedTicket=TIBCOAdministrator 123704e never " +
				this.getEmbeddedTicket();

		// Opening and closing a factory checks whether the instance already exists. An instance is
		// created only when that open fails.
		try {
			new RepoVFileFactory( url2 ).destroy();
		}
		catch ( ObjectRepoException priorERE ) {
			try {
				SessionValues sv = new SessionValues( url2, true );

				int accessType = sv.intAccessType;
				int localFileFlag = ( "localFile".equals( sv.type ) ) ? 1 : 0;

				RepoFactory factory;
				factory = new RepoFactory( sv.props );
				if ( factory != null ) {
					ServerInfo si = null;
					InstanceInfo instanceSpecs = new InstanceInfo( sv.props );
					// next - verify if a server info exists in the transport mapping
					// in which case we have to use it, if the token server is already
					// specified,
					// we don't override it.
					String useProtocol = sv.props.getProperty( "repoFactory.transport" );
					if ( useProtocol == "http" ||
						useProtocol == "https" ) {
						ServerInfo nmthArray[] = factory.getKnownServers();
						if ( nmthArray != null && nmthArray.length == 1 ) {
							if ( nmthArray[ 0 ] != null ) {
								sv.serverName = nmthArray[ 0 ].getName();
							}
						}
					}
					if ( sv.serverName != null ) {
						si = factory.getServerByName( sv.serverName );

						if ( null == si ) {
							throw new NotFoundException( "Could not find server",
														 url );
						}
						instanceSpecs.put( "serverName",
										   sv.serverName );

						// is authentication required?
						if ( ( si
							.getProperty( "isSecurityEnabled",
										  "false" ) )
							.equals( "true" ) ) {
							factory.authentication( si, sv.userName, sv.password );
						}
					}
					else {
						if ( localFileFlag != 1 ) {
							if ( sv.props == null ||
								( sv.props
									.getProperty( "repoFactory.transport",
												  "" ) )
									.equalsIgnoreCase( "http" ) == false &&
								( sv.props
									.getProperty( "repoFactory.transport",
												  "" ) )
									.equalsIgnoreCase( "https" ) == false ) {
								throw new NotFoundException(
															"Neither found nor could create the specified instance. The given Repo URL should specifiy server name in it using server= as token name.",
															url );
							}
							ServerInfo nmthArray[] = factory.getKnownServers();
							if ( nmthArray == null || nmthArray.length < 1 ) {
								throw new NotFoundException(
															"Could not find server ", url );
							}
							si = nmthArray[ 0 ];
						}
					}
					instanceSpecs.put( "instanceName",
									   sv.instanceName );
					instanceSpecs.put( "instanceType",
									   sv.type );
					if ( localFileFlag == 1 &&
						sv.props.getProperty( "fileType" ) == null ) {
						instanceSpecs.put( "fileType",
										   "XML" );
					}

					factory.createNewInstance( si,
											   instanceSpecs, null );

					// A client is opened once to confirm that the new instance is reachable, and
					// is closed right away.
					rcToReturn = RepoFactory.newClient( url2 );
					if ( null != rcToReturn ) {
						rcToReturn.destroy();
					}
				}

				// A failure to reach the instance after creating it is reported with the instance
				// name.
				if ( null == rcToReturn ) {
					throw new EntityStoreException(
													"Failed to create instance " +
														sv.instanceName );
				}
			}
			catch ( RepoException re ) {
				throw new EntityStoreException( LOG_CATEGORY, re );
			}
			catch ( NotFoundException nfe ) {
				throw new EntityStoreException( LOG_CATEGORY, nfe );
			}
		}
	}
	
	/**
	 * Returns the part of the locker id after its last '-', or the whole id if it has none.
	 * @param ssid
	 * @return the session id
	 */
	static String getSessionID( String ssid ) {
	
		// Example: "host-12-abc" gives "abc". An ID without '-' is returned whole. A null ID
		// throws.
		int dotPos = ssid.lastIndexOf( '-' );
		if(dotPos == -1) {
			return ssid;
		}
		
		String withDotEnd = ssid.substring( dotPos + 1 ); 
	
		return withDotEnd;
	}

}
