/*
 * Presents a repository instance as a virtual file tree: it opens or creates the instance from a
 * URI (or takes a given client), maps virtual paths to repository global names through a shared
 * mapper registry, and caches the file objects it builds. Lookups go through getImpl, which tries
 * the cache first, then either synthesizes global-variable files below /defaultVars/ or resolves
 * the path with a mapper and wraps the node it finds. Construction runs init, builds the cache on
 * the root node, sets up the mapper context, builds the global-variable files and can migrate
 * repository nodes to stream-backed files, in that order, because each step uses state set by the
 * one before. Saving commits the cache and then the client, rollback events undo cached state, and
 * registered listeners get add, remove, change and rename events.
 */
package com.tibco.objectrepo.vfile.tibrepo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocKey;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.ClientResetException;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.InstanceLockedException;
import com.tibco.infra.repository.NodeExistsException;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoCommitListener;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoEvent;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.ServerInfo;
import com.tibco.infra.repository.SessionValues;
import com.tibco.infra.repository.importexport.RepoUtilities;
import com.tibco.infra.repository.importexport.RepoXMLNode;
import com.tibco.objectrepo.ExistsException;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.NotSupportedException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.mapper.BaseMapper;
import com.tibco.objectrepo.mapper.DefaultSchemaLoader;
import com.tibco.objectrepo.mapper.MapperContext;
import com.tibco.objectrepo.mapper.MapperRegistry;
import com.tibco.objectrepo.mapper.RepoClientMapperContext;
import com.tibco.objectrepo.mapper.UriStreamWrapper;
import com.tibco.objectrepo.object.ObjectProvider;
import com.tibco.objectrepo.tool.DefaultSchemaProvider;
import com.tibco.objectrepo.tool.DirAssoc;
import com.tibco.objectrepo.tool.ObjAssoc;
import com.tibco.objectrepo.vfile.SessionId;
import com.tibco.objectrepo.vfile.User;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileEvent;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileFactoryEvent;
import com.tibco.objectrepo.vfile.VFileListener;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.VPath;
import com.tibco.objectrepo.vfile.streamfile.FileFactory;
import com.tibco.repo.ExtendedClient;
import com.tibco.repo.RemoteRepoClient;
import com.tibco.repo.RepoLog;
import com.tibco.repo.RepoNodeImp;
import com.tibco.repo.RepoTrace;
import com.tibco.repo.RepoTraceType;
import com.tibco.xml.util.SXE;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

import org.xml.sax.SAXException;

/**
 * Each instance holds one repository client with its cache, listeners, session id and user, while
 * the schema provider and mapper registry are static and shared by all instances. The
 * commit-listener methods only do work for rollback events.
 */
public class RepoVFileFactory implements VFileFactory,RepoCommitListener
{
    /**
     * Tracing enablement flag and parameters
     */
    static RepoTraceType trace = new RepoTraceType( "RepoVFileFactory" );

    /**
     * Registers the trace type once, when the class loads, so it is known to the tracing registry
     * before any instance writes through it.
     */
    static
    {
        RepoTrace.register( trace );
    }

    /**
     * Leaves client, cache and mapper context unset; initClient must run before lookups, because
     * most methods dereference mClient or mCache directly.
     */
    public RepoVFileFactory()
    {
        ;
    }

    /**
     * A null client makes init open (or create) the client from the URI itself.
     */
    public RepoVFileFactory(String uri) throws ObjectRepoException
    {
        this(uri,null);
    }

    /**
     * Defaults the legacy flag to true, so the whole tree is migrated to streams during
     * construction.
     */
    public RepoVFileFactory(String uri,RepoClient client) throws ObjectRepoException
    {
        this(uri,client,true);
    }

    public RepoVFileFactory(String uri,RepoClient client,boolean isLegacy) throws ObjectRepoException
    {
        // The legacy flag arrives in initClient as isAEStudio and decides whether migrateToStream
        // runs.
        initClient(uri, client,isLegacy);
    }

    /**
     * Without a client the URI is parsed: an instance flagged as version-controlled qualifies at
     * once, other non-local-file types never do, and a local file instance qualifies only when its
     * instance directory holds a file named vcrepo.dat. A URI that cannot be parsed yields false.
     */
    public static boolean isVCInstance(String uri, RepoClient client) {
        // With a client, the instance is a VC instance if it has a root directory property.
        if(client != null) {
            String rp = client.getInstanceInfo().getProperty("rootDir");
            return rp != null? true : false;
        }
        try{
            SessionValues vals = new SessionValues(uri,true);
            if(vals.isVCRepo) return true;
            if(!vals.type.equals("localFile")) return false;
            String vcdir = getVCDirName(vals);
            File dirFile = new File(vcdir);
            if(dirFile.exists() && dirFile.isDirectory()){
                File vcfile = new File(dirFile,"vcrepo.dat");
                if(vcfile.exists()){
                    return true;
                }
            }
        }catch(OperationFailedException e){
            return false;
        }
        return false;
    }

    /**
     * Converts the repository's OperationFailedException into the object-repository one so callers
     * see the URI that failed to parse.
     */
    public static String getVCDirName(String uri) throws com.tibco.objectrepo.OperationFailedException {
        SessionValues vals=null;
        try{
            vals = new SessionValues(uri,true);
        }catch(OperationFailedException e){
            throw new com.tibco.objectrepo.OperationFailedException(e.getMessage(),uri,e);
        }
        return getVCDirName(vals);
    }

    /**
     * Joins the optional local instance directory with the instance name, adding a slash only when
     * needed: "/data/" or "/data" with instance "proj" both give "/data/proj", and with no
     * directory set the result is just "proj", a path relative to the working directory.
     */
    public static String getVCDirName(SessionValues vals){
        String instanceDir = (String)vals.props.get("repoFactory.localInstanceDir");
        if (null == instanceDir) {
           return vals.instanceName;
        } else {
            if (instanceDir.endsWith("/")) {
                return instanceDir + vals.instanceName;
            } else {
                return instanceDir + '/' + vals.instanceName;
            }
        }
    }

    /**
     * Initialize this factory with an RepoClient or a URI. Both a URI and an already
     * constructed <code>RepoClient</code> can be provided.
     *
     * @param uri  The URI for the repository session to be opened
     * @param client An already opened client, or null
     * @param isAEStudio True to migrate the existing repository nodes to streams
     * @throws ObjectRepoException if the URI cannot be resolved to a valid RepoClient instance.
     */
    protected void initClient(String uri, RepoClient client, boolean isAEStudio) throws ObjectRepoException
    {
        // Sets mClient, rootPath, sessionId and user; the cache, the mapper context and the
        // global-variable files below all read mClient.
        init(uri,client);
        // Set before the later steps, so it stays true even if building the cache or registry
        // throws.
        mIsInitCalled = true;
        try
        {
            // The cache is seeded with the repository root node; getRootDirectory later reads that
            // root back as cache entry 0.
            mCache = new Cache(this,mClient.getNode("/"));

        }
        catch (RepoException e)
        {
            throw new com.tibco.objectrepo.OperationFailedException("Could not find root node","/",e);
        }

        // Must follow init because the mapper context is bound to mClient and to getURI, which
        // reads rootPath.
        initMapperRegistry();
        // Must follow initMapperRegistry, since building the global-variable files serializes
        // through getMapperContext.
        buildGVvfiles();
        if(isAEStudio)
            migrateToStream("/",true);
        // Runs whether or not migration happened.
        mClient.flushData();

    }

    void init(String uri, RepoClient client) throws ObjectRepoException
    {
        // Resetting the counter here makes a re-initialization start from zero, matching destroy.
        mCnt = 0;
        if (null != uri)
        {
            if (uri.startsWith("tibcr@"))
            {
                // Rewrite the "tibcr@" form into the "tibcr://" form.
                uri = "tibcr://" + uri.substring(6);
            }

            // rootPath keeps the full URI, password included; getURI returns this form.
            rootPath = new VPath(uri);

            // Remove the password from the URI kept for messages.
            int passwordIndex=uri.indexOf(":password=");
            if (passwordIndex > 0) {
                // Chop off :password=password before the next colon
                this.rootUriNoPassword = uri.substring(0,passwordIndex);
                final int tokenLimiter = uri.indexOf(':', passwordIndex+1);
                if (tokenLimiter > 0) {
                    // We got password followed by another token (:server or such). Add that to URI.
                    this.rootUriNoPassword += uri.substring(tokenLimiter);
                }
            }
        }
        try
        {
            if (trace.on)
            {
                trace.trace("Root URI (w/out password) is: "+this.rootUriNoPassword);
                if(null != client )
                {
                    trace.trace("Client is not null");
                }
            }
            // -1 marks the access type as unknown until it is read from the parsed URI or from an
            // ExtendedClient.
            int atype = -1;
            boolean isFile = false;
            if (null == client)
            {
                if (null == uri)
                {
                    throw new NotAllowedException("Illegal null parameter: Either rootUri or client must be specified");
                }
                // The URI is parsed here only to learn the access type and whether it names a
                // local file instance; a parse failure is ignored and newClient still gets the
                // URI.
                try {
                    SessionValues vals = new SessionValues(uri,true);
                    atype = vals.intAccessType;
                    isFile = "localFile".equals(vals.type);
                }
                catch(OperationFailedException e) {
                    // ignored, the client is created from the URI below
                }

                // A null result means no such instance exists yet; the branch below creates it.
                mClient = RepoFactory.newClient(uri);
                // Non-file instances opened read-write get read-write access set
                if (!isFile && mClient != null && mClient.getUser() != null &&
                    mClient.getUser().depth() > 0 && (atype == 1)) {
                    mClient.setReadWrite(mClient.getUser().toString(), atype);
                }
                // Only clients opened here are marked as owned, so destroy tears down these and
                // leaves a caller-supplied client open.
                ownsClient = true;
            }
            else
            {
                mClient = client;
            }

            // Creates the missing instance through a RepoFactory built from the URI properties,
            // then opens a client on it. Unlike the first attempt, a URI parse failure here
            // propagates and is wrapped by the catch at the end.
            if (null == mClient)//We should only create new instance through RepoFactory
            {
                SessionValues vals = new SessionValues(uri,true);
                atype = vals.intAccessType;
                isFile = "localFile".equals(vals.type);
                RepoFactory factory = new RepoFactory(vals.props);
                if(null!=factory)
                {
                    ServerInfo server = null;
                    InstanceInfo info = new InstanceInfo(vals.props);
                    String transport=vals.props.getProperty("repoFactory.transport");
                    // For HTTP transports default to the only known server, if there is one.
                    if(transport=="http" ||
                            transport=="https"){
                        // For HTTP or HTTPS transports with exactly one known server and no server
                        // in the URI, that server's name is used.
                        ServerInfo[] ssi = factory.getKnownServers();
                        if (ssi!=null && ssi.length==1 && ssi[0]!=null)  {
                            vals.serverName=ssi[0].getName();
                        }
                    }

                    // A named server must be known to the factory, otherwise NotFoundException. If
                    // the server reports security enabled, the URI's user name and password are
                    // used to authenticate before the instance is created.
                    if (null != vals.serverName)
                    {
                        server = factory.getServerByName(vals.serverName);
                        if(null==server){
                            throw new NotFoundException("Could not find server",rootUriNoPassword );
                        }
                        info.put("serverName",vals.serverName);
                        if (server.getProperty("isSecurityEnabled","false").equals("true"))
                        {
                            factory.authentication(server,vals.userName,vals.password);

                        }
                    }
                    else if(!isFile){
                        // A non-file instance without a server name is only accepted over HTTP or
                        // HTTPS, where the first known server is used; any other transport, or
                        // missing properties, gives NotFoundException.
                        if(null==vals.props){
                            throw new NotFoundException("Neither found nor could create the specified instance. The given Repo URL should"
                                        + " specifiy server name in it using server= as token name.",rootUriNoPassword);
                        }
                        String tday = vals.props.getProperty("repoFactory.transport", "");
                        if((!(tday.equalsIgnoreCase("http"))) &&
                                (!(tday.equalsIgnoreCase("https"))) )
                           throw new NotFoundException("Neither found nor could create the specified instance. The given Repo URL should"
                                        + " specifiy server name in it using server= as token name.",rootUriNoPassword);

                        // HTTP transport: fall back to the first known server.
                        ServerInfo[] servs=factory.getKnownServers();
                        if(null==servs || servs.length < 1)
                            throw new NotFoundException("Could not find server ",rootUriNoPassword);
                        server=servs[0];
                    }
                    // Name and type always go into the instance info; local file instances also
                    // get fileType "XML" unless the URI properties already set a file type.
                    info.put("instanceName",vals.instanceName);
                    info.put("instanceType",vals.type);
                    if (isFile && null == vals.props.getProperty("fileType")) {
                        info.put("fileType", "XML");
                    }
                    // After creation a fresh client is opened on the same URI, with the same
                    // access-type handling as the first attempt.
                    factory.createNewInstance(server,info,null);

                    mClient = RepoFactory.newClient(uri);
                    if (!isFile && mClient != null && mClient.getUser() != null &&
                            mClient.getUser().depth() > 0 && (atype == 1)) {
                        mClient.setReadWrite(mClient.getUser().toString(), atype);
                    }
                    ownsClient = true;
                }

                // Still no client after the creation attempt means the instance could neither be
                // found nor created.
                if(null == mClient)
                {
                    throw new NotFoundException("Can not find specified instance ",rootUriNoPassword);
                }
            }
            else
            {
                // With a client that already existed, a missing access type is taken from the
                // client when it is an ExtendedClient.
                if ((atype<0) && (mClient instanceof ExtendedClient)) {
                    atype = ((ExtendedClient)mClient).getAccessType();
                }
            }

            // A session id is only set up for a user of depth greater than zero; otherwise
            // sessionId stays null and getSessionId builds one later.
            if (mClient.getUser().depth() > 0) {

                try {
                    // Remote clients are identified by user id, local ones by client id.
                    if (mClient instanceof RemoteRepoClient)
                        sessionId = new SessionId(mClient.getUserId());
                    else
                        sessionId = new SessionId(mClient.getClientId());
                } catch(InstanceLockedException e) {
                    // Read-only or force-lock access: continue with a generated session id.
                    boolean doForceLock = mClient.isReadOnly();

                    // When the instance is locked by someone else, a read-only client, or an
                    // ExtendedClient opened with access type 1 or 2, continues with a generated
                    // session id; any other client fails with "Failed to lock instance".
                    if (!doForceLock && (mClient instanceof ExtendedClient) &&
                            ((atype == 2)||
                             (atype == 1))) {
                        doForceLock = true;
                    }
                    if(doForceLock){

                        GlobalName gn=null;
                        // The generated id is the user name, or "User", followed by a dash and the
                        // current milliseconds, for example "u-1700" for user u at time 1700.
                        String userId= null==(gn=mClient.getUser())?
                                            "User-" + System.currentTimeMillis() :
                                            gn.toString() +"-" + System.currentTimeMillis();
                        sessionId = new SessionId(userId);
                    } else {
                        throw new com.tibco.objectrepo.OperationFailedException("Failed to lock instance",this.rootUriNoPassword,e);
                    }
                }
            }

        }
        catch (OperationFailedException e)
        {
            // Both repository exception types are wrapped with the password-free URI; the
            // object-repository NotAllowed and NotFound exceptions thrown above pass through
            // unwrapped.
            throw new com.tibco.objectrepo.OperationFailedException("Failed to connect to specified instance",this.rootUriNoPassword,e);
        }
        catch (RepoException e)
        {
            throw new com.tibco.objectrepo.OperationFailedException("Failed to connect to specified instance",this.rootUriNoPassword,e);
        }
        // only initialize the User once.
        user = new User(mClient.getUser().toString(), mClient.getAuthStatement());
    }


    /**
     * Releases cache, owned client, context and listeners when the factory is collected; destroy
     * nulls those fields, so an earlier explicit destroy makes this a no-op.
     */
    protected void finalize() throws Throwable
    {
        this.destroy();
        super.finalize();
    }

    public RepoClient getRepoClient()
    {
        return mClient;
    }

    public MapperContext getMapperContext()
    {
        return mContext;
    }

    /**
     * Strips either a project-id prefix or this factory's own URI, forces a leading slash and
     * looks the path up through getImpl. For example, with getURI() equal to R, the input R +
     * "a/b" becomes "/a/b". Files marked deleted are hidden and come back as null.
     */
    public VFile get(String uri) throws ObjectRepoException
    {
        if (null == uri)
        {
            throw new NotAllowedException("Illegal null parameter");
        }
        VFile file;
        String pid = ObjectProvider.getProjectId(uri);
        if (null != pid)
        {
            // Removes both the project-id prefix and the id itself, leaving the path inside the
            // project.
            uri = uri.substring(ObjectProvider.PROJECTID_PREFIX_LEN + pid.length());
        }
        else
        {
            String myURI=getURI();
            if (uri.startsWith(myURI)) uri = uri.substring(myURI.length());
        }

        if (uri.startsWith("/"))
        {
            file = getImpl(new VPath(uri));
        }
        else
        {
            file = getImpl(new VPath("/" + uri));
        }

        // Deleted files stay in the cache until commit, so they have to be filtered out here.
        if (null != file && file.isDeleted())
        {
            file = null;
        }

        if (file == null && RepoLog.isEnabled("debug"))
            RepoLog.verbose("Failed: Getting null VFile for uri " + uri);

        return file;
    }

    /**
     * Unlike the String overload, a null path returns null instead of throwing. A relative path is
     * rebuilt as absolute, with the trailing slash kept for directories so getImpl still sees a
     * directory.
     */
    public VFile get(VPath path) throws ObjectRepoException
    {
        if (null == path)
        {
            return null;
        }
        if (! path.isAbsolute())
        {
            String localPath = path.getLocalPath();
            StringBuffer bff = new StringBuffer(localPath);
            bff.insert(0,'/');

            path.getObjectSpecific();

            if(path.isDirectory()){
                bff.append('/');
            }
            path = new VPath(bff.toString());
        }

        RepoNodeVFileImpl impl = getImpl(path);
        if (null != impl && impl.isDeleted())
        {
            impl = null;
        }
        return impl;
    }

    /**
     * Uris with a protocol, or absolute ones below the root, are made relative to rootPath. With
     * makeDir false the parent must already resolve to a live file; with makeDir true no parent
     * check is made here.
     */
    public VFile create(String uri,boolean makeDir) throws ObjectRepoException
    {
        VFile vfile = null;
        String newUri = ObjectProvider.stripProjectId(uri);
        VPath path = new VPath(newUri);

        // A uri with a protocol, or an absolute path below the root, is made
        // relative to the project root. Relative uris are left as they are.
        if( path.getProtocol() != null ||
                 (path.isAbsolute() && path.isDescendentOf( rootPath )))
        {
            path = path.getPathRelativeTo( rootPath );
        }

        if (! makeDir)
        {
            // Check if parents exist
            VPath parent = path.getParent();
            VFile temp = null;
            try
            {
                // A lookup error for the parent counts the same as a missing parent.
                temp = getImpl(parent);
            }
            catch (ObjectRepoException orpe)
            {
                temp = null;
            }
            if (null == temp || temp.isDeleted())
            {
                throw new NotFoundException("Parents do not exist and makeDirs was specified false",newUri);
            }
        }
        vfile = create(path);
        return vfile;
    }

    /**
     * The removal event goes out whether or not a file was found; for a missing file the event
     * carries null, and listeners then receive null URIs.
     */
    public void delete(String uri) throws ObjectRepoException
    {
        VFile file = get(uri);
        if (null != file)
        {
            file.delete();
        }
        notifyListeners(new VFileEvent(file, System.currentTimeMillis(), VFileEvent.OBJECT_REMOVED));
    }

    /**
     * Answers from the cache when it can and only asks the repository when neither cache lookup
     * finds the path. A factory without a cache, such as one already destroyed, reports false.
     */
    public boolean exists(String uri) throws ObjectRepoException
    {
        if (null == uri)
        {
            return false;
        }

        if (null == mCache)
            return false;


        String strippedUri = ObjectProvider.stripProjectId(uri);

        VPath templatePath = new VPath(strippedUri);
        // Made absolute under rootPath and stripped of internal parts, the same key form getImpl
        // uses for cache lookups.
        VPath objectPath = templatePath.getAbsoluteProjectPath(rootPath).removeInternal();

        if (mCache.get(objectPath, true) != null)
        {
            return true;
        }
        else if (null != mCache.get(objectPath, false))
        {
            // Do not check persistent state because the cache says that the object
            // has been deleted.
            if (RepoLog.isEnabled("debug"))
                RepoLog.verbose("Failed: Existing test failed for uri " + strippedUri);
            return false;
        }

        // The repository check gets the project-relative template path, not the absolute cache
        // key.
        return existsPersistently(templatePath);
    }

    /**
     * Strips the project id and, when non-empty, the root path, then forces a leading slash; with
     * root "/proj", "/proj/a" becomes "/a". Null or empty input gives false.
     */
    public boolean existsPersistently(String uri) throws ObjectRepoException
    {
        boolean exists = false;
        if (null == uri || uri.length() == 0)
        {
            return false;
        }
        String newUri = ObjectProvider.stripProjectId(uri);
        String root = rootPath == null ? "" : rootPath.toStringNoTrailingSlash();
        if (newUri.startsWith(root))
        {
            if(root.length() > 0)
            {
                newUri = newUri.substring(root.length());
            }
        }

        if(newUri.charAt(0) != '/')
        {
            newUri = "/" + newUri;
        }

        VPath path = new VPath(newUri);
        exists = existsPersistently(path);
        return exists;
    }

    /**
     * Paths under /defaultVars/ are answered by a prefix search over the client's global-variable
     * names. Other paths are mapped to a global name the same way getImpl maps them, and exist if
     * the repository returns a node. A missing node or a repository error gives false, while a
     * security refusal counts as existing.
     */
    boolean existsPersistently(VPath path) throws ObjectRepoException
    {
        boolean exists = false;
        GlobalName name = null;
        try
        {
            if( path.isDescendentOf(defaultVarsPath))
            {
                //do wild card search here
                String[] globVars = null;
                try {
                    globVars = mClient.getAllGlobalVars();
                }
                catch(RepoException re) {
                }
                if(null==globVars) return false;
                // The path is passed relative to /defaultVars/, which is the form the variable
                // names are compared in.
                boolean has = hasForPrefix(globVars,path.getPathRelativeTo(defaultVarsPath),path.isDirectory());
                return has;
            }
            else
            {
                try {
                    String uri = path.getLocalPath();
                    if (path.isDirectory())
                    {
                        if (!uri.endsWith("/")) uri = uri + "/";
                        String str = mapperRegistry.uriToGN(uri,mContext);
                        if (str != null) name = new GlobalName(str);
                    }
                    else
                    {

                        BaseMapper mapper = null;
                        String type = path.getType();
                        if (type == null) {
                            mapper = mapperRegistry.getBinaryMapper();
                        }
                        else
                        {
                            mapper = mapperRegistry.getMapperByType(type);
                        }

                        // Mappers whose top node is a directory name the object by its primary
                        // object association, the others map the uri straight to a global name.
                        if (mapper.topRepoNodeIsDir()) {
                            ObjAssoc objAssoc=mapper.getPrimaryObject(uri,mContext);
                            if (objAssoc != null) name = objAssoc.getName();
                        }
                        else
                        {
                            String str = mapper.uriToGN(uri,mContext);
                            if (str != null) name = new GlobalName(str);
                        }

                    }
                    if (name != null)
                    {
                        RepoNode node = mClient.getNode(name, false, false,false,false);
                        if (null != node)
                        {
                            exists = true;
                        }
                    }
                }
                catch(NodeNotFoundException nnfe)
                {
                }
                catch (RepoSecurityException rse)
                {
                    // The node is there even though this user may not read it, so existence is
                    // reported.
                    exists= true ;
                }
                catch(RepoException e)
                {
                }
            }
            return exists;
        }
        catch(NotAllowedException nae)
        {
            return false;
        }
    }

    /**
     * Global variables count as readable without any lookup; for other paths the uri is mapped to
     * a global name, and a null node or any repository error gives false.
     */
    public boolean isReadable(String uri) throws ObjectRepoException
    {
        // No content right now. Only test existence.
        if (null == uri || uri.length() == 0)
        {
            return false;
        }

        String newUri = ObjectProvider.stripProjectId(uri);

        if(newUri.charAt(0) != '/')
        {
            newUri = "/" + newUri;
        }

        VPath path = new VPath(newUri);
        try {
            if( path.isDescendentOf( RepoVFileFactory.defaultVarsPath  ) )
            {
                // Global Vars are always readable
                return true;
            }
            else
            {
                try
                {
                    String uri2gn = mapperRegistry.uriToGN( newUri,mContext );
                    if ( null ==  mClient.getNode( uri2gn ) )
                    {
                        return false;
                    }
                }
                catch ( RepoException re )
                {
                    return false;
                }
            }
            return true;
        }
        catch (NotAllowedException nae)
        {
            return false;
        }
    }

    /**
     * Returns the id fixed by init or setSessionId; failing that, derives one from the client's
     * user id and keeps it for later calls. Without a client the result is null.
     */
    public SessionId getSessionId()
    {
        if (null != sessionId)
        {
            return sessionId;
        }

        if (null == mClient)
        {
            return null;
        }
        sessionId = new SessionId(mClient.getUserId());
        return sessionId;

    }

    /**
     * An external id is only accepted when there is no client or the client has no user id, so an
     * id derived from the repository user is never replaced.
     */
    public void setSessionId(SessionId id)
    {
        if (null == mClient ||
            null == mClient.getUserId())
        {
            sessionId = id;
        }
    }

    public User getUser()
    {
        return user;
    }

    public void setUser(User aUser)
    {
        user = aUser;
    }

    /**
     * Cache entry 0 is the root directory; add treats id 0 as the one object without a parent.
     */
    public VFileDirectory getRootDirectory()
    {
        return (RepoDirectory) mCache.get(0, false);
    }

    /**
     * Return the absolute URI to the content stored in this
     * factory.
     *
     * @return The URI to the content stored in this factory
     */
    public String getURI()
    {
        String rt = rootPath == null ? null : rootPath.toString();
        if (rt != null && !rt.endsWith("/")) rt+="/";
        return rt;
    }

    /**
     * Only a client this factory opened is destroyed. Because mCache ends up null, exists returns
     * false afterwards and a second call does nothing.
     */
    public void destroy()
    {
        if (null  != mCache)
           mCache.destroy();
        if (null != mClient &&
            ownsClient)
        {
            mClient.destroy();
            mClient = null;
        }
        if (null != mContext)
        {
            mContext.destroy();
            mContext = null;
        }
        if (null != listeners)
        {
            listeners.clear();
            listeners = null;
        }
        mCache = null;
        mCnt = 0;
        return;
    }

    /**
     * The list is created on first use; a listener already registered is not added again.
     */
    public void addVFileListener(VFileListener listener)
    {
        if (null == listeners)
        {
            listeners = new LinkedList();
        }
        synchronized (listeners)
        {
            if (! listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }
    }

    /**
     * The list is dropped once empty, which lets notifyListeners return at once.
     */
    public void removeVFileListener(VFileListener listener)
    {
        if (null == listeners)
        {
            return;
        }
        synchronized (listeners)
        {
            listeners.remove(listener);
            if (listeners.isEmpty())
            {
                listeners = null;
            }
        }
    }

    /**
     * Same as saveWithCount with dryRun false and subscriptions enabled, with the count thrown
     * away.
     */
    public void save() throws com.tibco.objectrepo.OperationFailedException
    {
        saveWithCount();
    }

    public int saveWithCount() throws com.tibco.objectrepo.OperationFailedException
    {
        return saveWithCount(false);
    }

    public int saveWithCount(boolean dryRun ) throws com.tibco.objectrepo.OperationFailedException
    {
        return saveWithCount( dryRun,true);
    }

    /**
     * Cached changes are committed into the client first, then the node at /vcrepo.dat.bin is
     * deleted if it can be fetched, with lookup failures ignored, and only then does the client
     * commit, returning its count. Locked-instance and client-reset failures get their own
     * messages.
     */
    public int saveWithCount(boolean dryRun, boolean enableSubscriptions ) throws com.tibco.objectrepo.OperationFailedException
    {
        try
        {
            mCache.commitCache(System.currentTimeMillis());
            try
            {
                RepoNode node = mClient.getNode(vcrepoGlobalName,false,false,false,false);
                node.deleteNode();
            }
            catch(RepoException e){}
            return mClient.commitWithCount(dryRun, enableSubscriptions);
        }
        catch (OperationFailedException e)
        {
            throw new com.tibco.objectrepo.OperationFailedException("Save failed",null,e);
        }
        catch(InstanceLockedException e){
            throw new com.tibco.objectrepo.OperationFailedException("Save failed because project is locked by another user",null,e);
        }
        catch(ClientResetException e){
            throw new com.tibco.objectrepo.OperationFailedException(
                    "Save failed because server was restarted and could not reestablish state",null,e);
        }
        catch (RepoException e)
        {
            throw new com.tibco.objectrepo.OperationFailedException("Save failed",null,e);
        }
    }

    /**
     * The client is rolled back before the cache, so the cache is reset only after the repository
     * side succeeded.
     */
    public void rollback() throws com.tibco.objectrepo.OperationFailedException
    {
        try
        {
            mClient.rollback();
            mCache.rollbackCache();
        }
        catch (RepoException e)
        {
            throw new com.tibco.objectrepo.OperationFailedException("Rollback failed",null,e);
        }
    }

    //
    // Commit Listener methods
    //

    public void onCommitEvent(RepoEvent[] events)
    {
        // Nothing to do on commit.
        for (int i=0; i < events.length; i++)
        {
            RepoEvent event = events[i];
            switch (event.getType()) {
                default:
                    break;
            }
        }
    }

    /**
     * Each event's node name is used directly as a virtual path, without going through a mapper,
     * to find the cached file to undo. An ObjectRepoException for one event is swallowed so the
     * remaining events are still handled.
     */
    public void onRollbackEvent(RepoEvent[] events)
    {
        RepoEvent event;
        RepoNode node;
        RepoNodeVFileImpl vfile;
        for (int i=0; i < events.length; i++)
        {
            event = events[i];
            try {
                switch (event.getType())
                {
                    case RepoEvent.NODE_UNCREATED: // created
                        // An uncreated node no longer exists, so its path comes from the event's
                        // recorded name.
                        vfile = getImpl(new VPath(event.getUncreatedName().toString()));
                        vfile.unAdded();
                        break;
                    case RepoEvent.NODE_UNDELETED: // deleted
                        node = event.getNode();
                        vfile = getImpl(new VPath(node.getName().toString()));
                        vfile.unDeleted();
                        break;
                    case RepoEvent.NODE_UNRENAMED: // renamed
                        node = event.getNode();
                        vfile = getImpl(new VPath(node.getName().toString()));
                        // The old name is passed as a string so the file can take back its earlier
                        // path.
                        vfile.unRenamed(event.getOldName().toString());
                        break;
                    case RepoEvent.NODE_UNUPDATED: // updated
                            node = event.getNode();
                            vfile = getImpl(new VPath(node.getName().toString()));
                            // An undone update leaves the file clean; objects also restore their
                            // content through unUpdated.
                            vfile.mDirty = false;
                           if(vfile instanceof RepoObject){
                               vfile = (RepoObject)vfile;
                               ((RepoObject)vfile).unUpdated();
                            }
                            break;
                }
            }
            catch(ObjectRepoException orpe)
            {
            //  ignore
            }


        }

    }


    /**
     * Null when there is no client, for example after destroy released an owned client.
     */
    public InstanceInfo getInstanceInfo()
    {
        if ( null == mClient )
        {
            return null;
        }
        return mClient.getInstanceInfo();
    }

    /**
     * A temporary factory is built from the client; the server is looked up only when the info
     * names one, otherwise a null server goes to modifyInstance. The factory is destroyed after a
     * successful change.
     */
    public void setInstanceInfo(InstanceInfo info) throws ObjectRepoException
    {
        if ( null == mClient )
        {
            return;
        }
        try {
            RepoFactory factory = RepoFactory.factoryFromClient(mClient);
            String serverName;
            ServerInfo server=null;
            if (null != (serverName=(String) info.get("serverName")))
            {
               server = factory.getServerByName(serverName);
            }

            factory.modifyInstance(server,info);
            factory.destroy();
            factory = null;
        }
        catch (RepoException re)
        {
            throw new com.tibco.objectrepo.OperationFailedException("Could not set project properties",null,re);
        }
    }

    /**
     * Throttles reloads to at most one every 5000 ms.
     */
    public void reloadClient()
    {
        reloadClient( 5000 );
    }

    public void reloadClient( long elapsedTime )
    {
        // Skip the reload if the last one happened less than elapsedTime ms ago.
        long currentTime = System.currentTimeMillis();
        // Example: last reload at 10000 with a 5000 ms window; a call at 14000 returns early
        // (15000 > 14000), while one at 15000 reloads. lastReloadTime starts at 0, so the first
        // call reloads, and a failed reload leaves the time unchanged so the next call tries
        // again.
        if (lastReloadTime+elapsedTime > currentTime) {
            return;
        }
        try {
            getClient().reload();
            lastReloadTime = System.currentTimeMillis();
        }
        catch (RepoException re)
        {
            // ignore
        }
    }

    /**
     * Path comparison is always case sensitive.
     */
    public boolean isCaseSensitive()
    {
        return true;
    }

    /*
     *
     * Additions for RepoVFileFactory
     *
     */

    /**
     * Perform the actual addition of an object to the index
     *
     * @param impl The Object to be added
     */
    void add(RepoNodeVFileImpl impl)
    {
        // The cache entry is added first, and then the object is hooked under a parent directory,
        // except for the root (id 0). If the parent cannot be looked up, global-variable files go
        // under a directory at their own mPath plus "/", which is created as a RepoGVDirectory
        // when missing; any other file gets a RepoDirectory built from its repository parent node.
        mCache.add(impl);
        if (impl.getId() != 0)
        {
            RepoDirectory parent = getParent(impl);
            if (null != parent)
            {
                parent.addChild(impl);
            }
            else if (impl instanceof RepoGV || impl instanceof RepoGVDirectory )
            {
                String gvParentPath = impl.mPath+"/";
                try
                {
                    VFileDirectory directory = (VFileDirectory)get(gvParentPath);
                    if(directory instanceof RepoDirectory){
                        ((RepoDirectory)directory).addChild(impl);
                    }
                    else if (directory == null ) {
                        new RepoGVDirectory(this,new VPath(gvParentPath)).addChild(impl);
                    }
                }
                catch(ObjectRepoException orpe)
                {

                }
            }
            else
            {
                try
                {
                    if (impl == null)
                        return;

                    RepoNode tNode = impl.mNode;
                    if (tNode == null)
                    {
                        return;
                    }
                    RepoNode parentNode =tNode.getParent();
                    String uri = impl.mPath;
                    // The new directory is built from the repository parent node, with the child's
                    // path passed as the uri.
                    parent = new RepoDirectory(this,parentNode,true,uri);
                    if(null != parent) parent.addChild(impl);
                }
                catch(RepoException re)
                {
                    // ignore
                }

            }


        }
    }


    /**
     * Perform the actual removal of an object from the index
     *
     * @param impl the Object to be removed
     */
    void remove(RepoNodeVFileImpl impl)
    {
        // Detaches the object from the cache and from its parent directory, then clears mValid.
        RepoDirectory parent = getParent(impl);
        mCache.remove(impl);
        if (null != parent)
        {
            parent.removeChild(impl);
        }
        impl.mValid = false;
    }

    /**
     * Only re-keys the cache entry; directory membership is left to rename.
     */
    void renameChild(VPath oldPath, VPath newPath) {
        mCache.rename(oldPath, newPath);
    }

    /**
     * Re-keys the cache, then moves the file between parent directories when the parent changed. A
     * path that does not resolve is ignored, as are lookup errors for either parent.
     */
    void rename(VPath oldPath, VPath newPath) {
        RepoNodeVFileImpl impl = null;
        try {
            impl = (RepoNodeVFileImpl) this.get(oldPath);
        } catch (ObjectRepoException ore) {
        }
        if (null == impl) {
            return;
        }
        this.renameChild(oldPath, newPath);
        VPath oldParent = oldPath.getParent();
        VPath newParent = newPath.getParent();
        if (!oldParent.equals(newParent)) {
            try {
                RepoDirectory oldParentDir = (RepoDirectory) this.get(oldParent);
                RepoDirectory newParentDir = (RepoDirectory) this.get(newParent);
                oldParentDir.removeChild(impl);
                newParentDir.addChild(impl);
            } catch (ObjectRepoException ore) {
            }
        }
    }

    /**
     * Return the parent VFileDirectory of the specified Object
     *
     * @param impl The Object whose parent is desired.
     * @return The parent VFileDirectory
     */
    RepoDirectory getParent(RepoNodeVFileImpl impl)
    {
        // The parent comes from "/" plus the object's URI with its last part removed; the root has
        // no parent path and gives null, as does a lookup error.
        if (null == impl)
        {
            return null;
        }
        VPath objPath = new VPath("/"+impl.getURI());

        objPath = objPath.getParent();
        if (null == objPath)
        {
            return null;
        }
        try
        {
            return (RepoDirectory) get(objPath);
        }
        catch (ObjectRepoException ore)
        {
            return null;
        }
    }

    VPath getRootVPath()
    {
        return rootPath;
    }

    RepoClient getClient()
    {
        return mClient;
    }


    /**
     * Access the Java VFileImpl implementation of a VFile
     * @param path The VPath of the file contained in this factory
     * @return An instance of a derived VFileImpl class
     * @throws ObjectRepoException if the VPath is invalid for this factory.
     */
    protected RepoNodeVFileImpl getImpl(VPath path) throws ObjectRepoException
    {
        // Cache first, using the path with internal parts removed. Below /defaultVars/, a
        // global-variable directory or file is synthesized only if some variable name matches.
        // Otherwise the path is mapped to a global name and the node found decides what is built:
        // a directory node for a directory path, or an object for a file path. A file path on a
        // directory node uses the first object child, or the directory node itself when there is
        // none. A missing node gives null.
        if (null == path)
        {
            throw new NotAllowedException("Illegal null parameter");
        }
        VPath key = path.removeInternal();
        RepoNodeVFileImpl impl = null;

        if (null != mCache)
        {
            impl = mCache.get(key, false);
        }
        if ( null != impl )
        {
            return impl;
        }
        try
        {

            if( path.isDescendentOf( RepoVFileFactory.defaultVarsPath  ) )
            {
                String[] globVars = mClient.getAllGlobalVars();

                if(null==globVars) return null;

                VPath objPath = path.getPathRelativeTo(defaultVarsPath);
                // A relative path of "/" is /defaultVars/ itself; null makes hasForPrefix treat it
                // as the top level.
                if( null != objPath && objPath.getLocalPath().equals("/"))
                {
                    objPath = null;
                }

                if( !hasForPrefix(globVars,objPath,path.isDirectory() ) )
                {
                    return null;
                }

                if(path.isDirectory())
                {
                    impl = new RepoGVDirectory(this,path);
                }
                else
                {
                    impl = new RepoGV(this,path.toString());
                }
            }
            else
            {
                if ( null != mCache)
                {
                    impl = mCache.get(key, true);
                }
                if ( null == impl )
                {
                    GlobalName gName = null;
                    String uri = path.getLocalPath();
                    BaseMapper mapper = null;
                    if (path.isDirectory())
                    {
                        if (! uri.endsWith("/")) uri = uri+"/";
                        String res = mapperRegistry.uriToGN(uri,mContext);
                        if (res != null) gName = new GlobalName(res);
                    }
                    else
                    {
                        String type = path.getType();
                        // A file without a type is handled by the binary mapper.
                        if (type == null) {
                            mapper = mapperRegistry.getBinaryMapper();
                        }
                        else
                        {
                            mapper = mapperRegistry.getMapperByType(type);
                        }

                        ObjAssoc objAssoc=mapper.getPrimaryObject(uri,mContext);
                        if (objAssoc != null) gName = objAssoc.getName();
                    }

                    if(null!=gName)
                    {
                        RepoNode node = mClient.getNode(gName, false, false,false,false);

                        if (null != node)
                        {
                            // A directory path that resolves to an object node matches none of
                            // these branches and leaves impl null.
                            if (path.isDirectory() && node instanceof RepoDirNode )
                            {
                                impl = new RepoDirectory(this,node,uri);
                            }
                            else if(!path.isDirectory() && node instanceof RepoObjectNode)
                            {
                                String type = path.getType();
                                impl = new RepoObject(this,node,type,uri,mapper);
                            }
                            else if (!path.isDirectory() && node instanceof RepoDirNode)
                            {
                                String type = path.getType();
                                Iterator objNodes=((RepoDirNode)node).getChildObjects(false, true);
                                RepoObjectNode oNode=null;
                                while(objNodes.hasNext()){
                                    RepoNode kid = (RepoNode)objNodes.next();
                                    // Every object child is marked visited, so a later migration
                                    // pass skips nodes already wrapped here.
                                    if(kid instanceof RepoNodeImp && kid instanceof RepoObjectNode)
                                        ((RepoNodeImp)kid).visited=true;
                                    if(kid instanceof RepoObjectNode && null==oNode)
                                        oNode=(RepoObjectNode)kid;
                                }
                                if(null!=oNode)
                                    impl = new RepoObject(this,oNode,type,uri,mapper);
                                else
                                    impl = new RepoObject(this,node,type,uri,mapper);
                            }
                        }
                    }
                }
            }
        }
        catch(NodeNotFoundException nnfe)
        {
            // A missing repository node is reported as null rather than as an exception.
            return null;
        }
        catch (com.tibco.infra.repository.NotAllowedException na)
        {
            // A repository refusal becomes NotSupportedException, other repository failures become
            // OperationFailedException, each with the path.
            throw new NotSupportedException("get failure",path.toString(),na);
        }
        catch (OperationFailedException e)
        {
            throw new com.tibco.objectrepo.OperationFailedException("get failure",path.toString(),e);
        }
        catch (RepoException e)
        {
            throw new com.tibco.objectrepo.OperationFailedException("get failure",path.toString(),e);
        }
        return impl;
    }

    /**
     * Looks through an array of uris to see if any
     * of them begin with the specified prefix.
     * If isDirectory is false only uris directly below
     * the prefix count.
     *
     * @param globVars the global variable names
     * @param objPath the prefix path, or null for the top level
     * @param isDirectory whether the requested path is a directory
     */
    protected boolean hasForPrefix(String[] globVars,VPath objPath,boolean isDirectory)
    {
        // An empty name list never matches, not even at the top level.
        if(globVars.length == 0) return false;

        // A file path is matched by its parent directory, so the prefix is always a directory.
        if(null!=objPath && !objPath.isDirectory())
        {
            objPath = objPath.getParent();
        }

        boolean isTrue = false;
        if(null!=objPath)
        {
            // For directories any name starting with the prefix matches. For files the name must
            // have no further '/' after the prefix: with prefix "a/" (length 2), "a/x" matches
            // because indexOf('/', 3) is -1, while "a/b/x" does not because a '/' sits at index 3.
            String prefix = objPath.toString();
            int len = prefix.length();
            for(int i =0;!isTrue && i < globVars.length;i++)
            {
                String var = globVars[i];
                if(var.startsWith(prefix))
                {
                    if(isDirectory)
                    {
                        isTrue = true;
                        break;
                    }
                    else
                    {
                        int index = var.indexOf('/',len + 1);
                        if(index < 0 )
                        {
                            isTrue = true;
                            break;
                        }
                    }
                }
            }
        }
        else
        {

            // At the top level a directory matches whenever any variable exists, and a file needs
            // a name with no '/' after its first character: "x" and "/x" match, "a/x" does not.
            if(isDirectory)
            {
                isTrue = true;
            }
            else
            {
                for(int i =0;!isTrue && i < globVars.length;i++)
                {
                    String var = globVars[i];
                    int index = var.indexOf('/',1);
                    if(index < 0)
                    {
                        isTrue = true;
                        break;
                    }
                }
            }
        }
        return isTrue;
    }


    /**
     * Paths below /defaultVars/ become global-variable objects without touching the repository.
     * Other paths are mapped to a global name and a directory or object node is created, or reused
     * when a directory node already exists under that name. An existing node of the wrong kind
     * surfaces as ExistsException. Every new file is marked dirty and announced to listeners as
     * added.
     */
    RepoNodeVFileImpl create(VPath path) throws ObjectRepoException
    {
        Assoc assoc = null;
        if (null == path)
        {
            throw new NotAllowedException("Illegal argument, null path");
        }
        RepoNodeVFileImpl impl;

        if ( path.isDescendentOf(RepoVFileFactory.defaultVarsPath) )
        {

            if (path.isDirectory())
            {
                impl = new RepoGVDirectory(this,path);
                RepoGV imp = new RepoGV(this,path.toString()+"defaultVars.substvar");
            }
            else
            {
                impl = new RepoGV(this,path.toString());
            }
        }
        else
        {
            String uri = path.getLocalPath();
            // The object-specific part of the path is carried into the mapped uri as a "#"
            // fragment.
            String objectSpecific = path.getObjectSpecific();

            GlobalName name;
            if (path.isDirectory())
            {
                if(! uri.endsWith("/")) uri+="/";
            }
            else
            {
                if (objectSpecific == null || objectSpecific.equals(""))
                {
                    if (path.depth() == 2 &&
                            path.nameAt(0).equals(RepoVFileFactory.aeSchemasDirName)&&
                          Arrays.binarySearch(RepoVFileFactory.scalarSchemaNames, path.nameAt(1))>=0) {
                       uri = uri + "#scalar";
                    }
                }
                else
                    uri += "#"+objectSpecific;
            }

            // The mapped name is made absolute, so "a/b" becomes "/a/b".
            String potPath = mapperRegistry.uriToGN(uri,mContext);
            if(null != potPath && !potPath.startsWith("/"))
            {
                potPath="/"+potPath;
            }
            name = new GlobalName(potPath);
            try
            {
                RepoNode dir;
                if (path.isDirectory())
                {
                    boolean exists = false;
                    try {
                        // Does directory already exist
                        dir = mClient.createDirectory(name);
                    } catch(NodeExistsException nex) {
                        exists = true;
                        dir = mClient.getNode(name,false, false,false,false);
                        if (!(dir instanceof RepoDirNode)) throw nex;
                    }
                    impl = new RepoDirectory(this,dir,path.toString());
                    if (!exists) impl.mDirty=true;
                }
                else
                {
                    RepoNode node;
                    BaseMapper mapper = null;
                    boolean exists = false;
                    // Unlike getImpl, a null type is not sent to the binary mapper; a null mapper
                    // falls into the object branch and RepoObject receives null.
                    mapper = mapperRegistry.getMapperByType(path.getType());
                    if(null != mapper && mapper.topRepoNodeIsDir())
                    {
                        try
                        {
                            // Does directory already exist
                            node = mClient.createDirectory(name);
                        } catch(NodeExistsException nex) {
                            exists = true;
                            node = mClient.getNode(name,false, false,false,false);
                            if (!(node instanceof RepoDirNode)) throw nex;
                        }
                    }
                    else
                    {
                        // Use an empty assoc, the uri is added when the
                        // object is loaded
                        assoc = new Assoc();
                        node = mClient.createObject(name,assoc);
                    }
                    impl = new RepoObject(this,node,path.getType(),path.toString(),mapper);
                    // Only a reused directory node is loaded; freshly created nodes are not.
                    if (exists)  ( (RepoObject )impl).loadIfNeeded();

                }
                // Every created file, new or reused, starts dirty so the next save writes it.
                impl.mDirty=true; // continue the create
            }

            catch(ClientResetException crex)
            {
                throw new com.tibco.objectrepo.OperationFailedException("create failure",path.toString(),crex);
            }
            catch(NodeLockedException nle)
            {
                throw new NotAllowedException("create failure",path.toString(), nle);
            }
            catch(NodeExistsException nee)
            {
                throw new ExistsException("create failure",path.toString(),nee);
            }
            catch (com.tibco.infra.repository.NotAllowedException na)
            {
                throw new NotAllowedException("create failure",path.toString(),na);
            }
            catch (OperationFailedException e)
            {
                throw new com.tibco.objectrepo.OperationFailedException("create failure",path.toString(),e);
            }
            catch(RepoSecurityException rse)
            {
                throw new NotAllowedException("create failure",path.toString(),rse);
            }
            catch (RepoException e)
            {
                throw new com.tibco.objectrepo.OperationFailedException("create failure",path.toString(),e);
            }
        }

        // Sent for global-variable creations as well as for repository-backed ones.
        notifyListeners(new VFileEvent(impl, System.currentTimeMillis(),VFileEvent.OBJECT_ADDED));
        return impl;
    }


    /**
     * Dispatches by event type: renames are skipped here and go through the three-argument
     * overload. Add, remove and change events pass the file's current full URI as both old and new
     * URI, and rollback and saved events are cast to VFileFactoryEvent, so those types must be
     * created as that class.
     */
    void notifyListeners(VFileEvent event)
    {
        if (null == listeners)
        {
            return;
        }
        // Iterating over a copy lets a listener add or remove listeners during dispatch; the loop
        // ends when next() throws NoSuchElementException.
        Iterator iter = new ArrayList(listeners).iterator();
        while (true)
        {
            try
            {
                VFileListener l = (VFileListener)iter.next();
                switch (event.getType())
                {
                    default:
                        // Do nothing;
                        break;

                    case VFileEvent.OBJECT_RENAMED:
                        // Handled in overloaded method
                        break;
                    case VFileEvent.OBJECT_ADDED:
                    case VFileEvent.OBJECT_REMOVED:
                    case VFileEvent.OBJECT_CHANGED:
                    case VFileEvent.OBJECT_PROPERTY_CHANGED:
                         VFile vfile = event.getVFile();
                        String oldUri = null;
                        String newUri = null;
                        if(null != vfile)
                        {
                            oldUri = vfile.getFullURI();
                            newUri = vfile.getFullURI();
                        }
                        l.singleEvent(event,oldUri,newUri);
                        break;

                    case VFileEvent.OBJECT_ROLLBACK:
                    case VFileEvent.OBJECT_SAVED:
                        l.factoryEvent((VFileFactoryEvent)event);
                        break;
                }
            } catch (NoSuchElementException ne)
            {
                break;
            }
        }
        return;
    }

    /**
     * Only rename events are delivered here, with the URIs supplied by the caller; every other
     * type is ignored.
     */
    void notifyListeners(VFileEvent event,String oldUri,String newUri)
    {
        if (null == listeners)
        {
            return;
        }
        Iterator iter = new ArrayList(listeners).iterator();
        while (true)
        {
            try
            {
                VFileListener l = (VFileListener)iter.next();
                switch (event.getType())
                {
                    default:
                        // Do nothing;
                        break;
                    case VFileEvent.OBJECT_RENAMED:
                        l.singleEvent(event,oldUri,newUri);
                        break;
                }
            } catch (NoSuchElementException ne)
            {
                break;
            }
        }
        return;
    }

    MapperRegistry getMapperRegistry()
    {
        return mapperRegistry;
    }

    /**
     * Shared by every factory and filled once, by preloadMapperRegistry or by the first
     * initMapperRegistry call.
     */
    static private DefaultSchemaProvider schemaProvider;

    static private MapperRegistry mapperRegistry;

    /**
     * Once true, initMapperRegistry reuses the shared registry and only builds a new per-instance
     * context.
     */
    static private boolean registryInitialized = false;

    /**
     * Guards the lazy registry setup in initMapperRegistry.
     */
    static private Object registryLock = new Object();


    // ---------------------------------------------------------------
    //
    //  Various members
    //
    // ---------------------------------------------------------------
    protected int mCnt=0;
    /**
     * Null when the factory was built from a client alone; getURI then returns null and no URI
     * prefix is stripped.
     */
    private VPath rootPath;
    protected RepoClient mClient;
    /**
     * Holds every live and pending-deleted file keyed by path; null before init and after destroy.
     */
    protected Cache mCache;
    private SessionId sessionId;
    private User user;
    private boolean ownsClient  = false;
    /**
     * Null whenever no listener is registered.
     */
    private LinkedList listeners = null;
    private long lastReloadTime = 0;

    /**
     * The URI with the password removed, used only in messages and traces; it stays null when the
     * URI has no password part.
     */
    private String rootUriNoPassword;

    protected MapperContext mContext;
    protected boolean mIsInitCalled = false;
    protected FileFactory mFileFact = null;

    /**
     * Names of the session and endpoint subtrees checked by registerMappingIfNeeded.
     */
    private static final GlobalName sessionGlobalName = new GlobalName("/tibco/public/session");
    private static final GlobalName endpointGlobalName = new GlobalName("/tibco/public/endpoint");
    /**
     * Deleted before each commit in saveWithCount.
     */
    private static final GlobalName vcrepoGlobalName = new GlobalName("/vcrepo.dat.bin");
    /**
     * Empty directories below this name are fetched at the end of processNodes.
     */
    private static final GlobalName imGlobalName = new GlobalName("/tibco/private/im");
    /**
     * Directory whose scalar schema files get the "#scalar" fragment in create.
     */
    final private static String aeSchemasDirName = "AESchemas";
    // Must be in sorted order by name to allow binary search.
    final private static String[] scalarSchemaNames = {"ae.aeschema","com.aeschema","corba.aeschema","java.aeschema","sql.aeschema"};

    /**
     * Builds the shared schema provider and mapper registry ahead of any factory. On failure both
     * statics are reset to null and the error is rethrown; on success the flag makes later
     * factories reuse them.
     */
    public static void preloadMapperRegistry() throws com.tibco.objectrepo.OperationFailedException,ObjectRepoException
    {
        schemaProvider = new DefaultSchemaProvider();
        try
        {
            DefaultSchemaLoader.getDefaultSchemaFromResource(schemaProvider);
        }
        catch(IOException ie)
        {
            schemaProvider = null;
            throw new com.tibco.objectrepo.OperationFailedException("Failed in creating VCMigrator",null,ie);
        }
        mapperRegistry = new MapperRegistry();

        try
        {
            mapperRegistry.registerMappers(schemaProvider);
        }
        catch(SAXException se)
        {
            schemaProvider = null;
            mapperRegistry = null;
            throw new com.tibco.objectrepo.OperationFailedException("Exception while initalizing registry",null,se);
        }
        registryInitialized = true;
    }

    /**
     * The registry is built once under the lock, but each factory always gets its own mapper
     * context bound to its client, URI and the shared registry. A mapper registration failure
     * clears the statics so the next attempt starts over.
     */
    protected void initMapperRegistry() throws com.tibco.objectrepo.OperationFailedException, ObjectRepoException {
        try {
            synchronized(registryLock) {
                if (!registryInitialized) {
                    schemaProvider = new DefaultSchemaProvider();
                    try {
                        DefaultSchemaLoader.getDefaultSchemaFromResource(schemaProvider);
                    } catch(IOException ie) {
                        schemaProvider = null;
                        throw new com.tibco.objectrepo.OperationFailedException("Failed in creating VCMigrator",null,ie);
                    }
                    mapperRegistry = new MapperRegistry();
                    mapperRegistry.registerMappers(schemaProvider);
                    registryInitialized = true;
                }
                mContext = new RepoClientMapperContext(schemaProvider,mClient,getURI(),mapperRegistry);
            }
        } catch(SAXException se) {
            schemaProvider = null;
            mapperRegistry = null;
            throw new com.tibco.objectrepo.OperationFailedException("Exception while initalizing registry",null,se);
        }
    }

    /**
     * Paths below this one are served from the client's global variables instead of
     * mapper-resolved nodes.
     */
    final private static VPath defaultVarsPath = new VPath("/defaultVars/");

    /**
     * Root element name used by buildGlobalVarsStream.
     */
    final private static String globalVariablesTag = "globalVariables";

    /**
     * Groups the client's variable name/value pairs by parent directory and creates one
     * defaultVars.substvar file per group, merged with any stored node data and serialized through
     * the global-variable mapper. Example: "net/port" goes to
     * "defaultVars/net/defaultVars.substvar", and a name without a slash such as "timeout" goes to
     * "defaultVars/defaultVars.substvar".
     */
    protected void buildGVvfiles()
    {
      if (null == mClient)
      {
          return;
      }
      try
      {
          String[][] globalVarVals = mClient.getAllGlobalVarVals();
          if (null == globalVarVals)
          {
            return;
          }

          Map dirMap = new HashMap();
          String parentdir;
          String varName;
          Assoc entries;
          for (int i = 0; i < globalVarVals.length; i++)
          {
              parentdir = "/";
              varName = globalVarVals[i][0];

              int end = varName.lastIndexOf('/');
              if(end >= 0)
              {
                  parentdir = varName.substring(0,end + 1);
                  varName = varName.substring(end + 1);
              }

              entries = (Assoc)dirMap.get(parentdir);
              if( null == entries )
              {
                  String globalName = globalVarVals[i][0];
                  // The group's association is named after the full name of the first variable
                  // seen in that directory.
                  entries = new ObjAssoc(new GlobalName(globalName));
                  dirMap.put(parentdir,entries);
              }

              if(null != varName)
              {
                  Assoc inner = new Assoc();
                  inner.put("name",varName);
                  inner.put("value",globalVarVals[i][1]);
                  // The overall index keeps keys unique within a group, for example
                  // "globalVariable[3]".
                  String key = "globalVariable" + "[" + i + "]";
                  entries.put(key,inner);
              }
          }

          Iterator it = dirMap.keySet().iterator();
          while(it.hasNext())
          {
              String rkey = (String)it.next();
              Assoc assoc = (Assoc)dirMap.get(rkey);
              if( rkey.startsWith("/"))
              {
                  rkey = "defaultVars" + rkey;
              }
              else
              {
                  rkey = "defaultVars/" + rkey;
              }

              if(rkey.endsWith("/"))
              {
                  rkey = rkey  + "defaultVars.substvar";
              }
              else
              {
                  rkey = rkey + "/" + "defaultVars.substvar";
              }

              assoc = mergeGlobalVars(assoc,rkey);
              RepoGV imp = new RepoGV(this,rkey);
              ByteArrayOutputStream os = new ByteArrayOutputStream();
              //Set the data to be loaded
              RepoGV.gsvMapper.map(assoc,os,this.getMapperContext());
              ByteArrayInputStream data = new ByteArrayInputStream(os.toByteArray());
              imp.setData(data);
              imp.setModificationTime(System.currentTimeMillis());
        }
      }
      catch(RepoException e)
      {
          // Errors are only traced, so construction continues with whatever files were built
          // before the failure.
          trace.trace(e);
      }
      catch(ObjectRepoException e)
      {
          trace.trace(e);
      }
    }

    /**
     * Updates the stored node data at "/" plus rkey in place to match the current values. Stored
     * entries with no name, or whose name is gone, are removed, changed values are replaced and
     * new names are appended. Example: stored a=1, b=2 with current a=3, c=4 gives a=3, c=4.
     * Without a stored object node, or on a repository error, the current values are returned
     * unchanged.
     */
    private Assoc mergeGlobalVars(Assoc readAssoc,String rkey)
    {
        if(!(rkey.startsWith("/")))
        {
            rkey = "/" + rkey;
        }

        Assoc propAssoc = null;
        try	{
            RepoNode node = this.mClient.getNode(rkey);
            if((null == node ) || !(node instanceof RepoObjectNode))
            {
                 return readAssoc;
            }

            Map map = new HashMap(readAssoc.getCount());
            AssocKey nameKey = new AssocKey("name");
            AssocKey valueKey = new AssocKey("value");
            for(int i =0; i < readAssoc.getCount();i++)
            {
                Assoc temp = (Assoc)(readAssoc.getNth(i).getValue());
                map.put(temp.get(nameKey),temp.get(valueKey));
            }

            propAssoc =((RepoObjectNode)node).getData();
            Iterator it = null;
            String key = null;
            String value = null;
            Assoc temp = null;
            // Walking backwards keeps removeNth from shifting entries not yet visited.
            for(int i = propAssoc.getCount() - 1; i >= 0;i-- )
            {
                AssocPair pair = propAssoc.getNth(i);
                if ( null == pair )
                {
                    propAssoc.removeNth(i);
                    continue;
                }

                temp = (Assoc)pair.getValue();

                key =  ( null == temp ? null : (String)temp.get(nameKey));

                if(null == key)
                {
                    propAssoc.removeNth(i);
                }
                else if(map.containsKey(key))
                {
                    //put the new value into the assoc only if
                    //values differ
                    String valVal = (String)map.remove(key);
                    if (!valVal.equals(temp.get(valueKey)))
                        temp.put(valueKey,valVal);
                }
                else
                {
                    propAssoc.removeNth(i);
                }
            }

            // What is left in the map are names the stored data lacked; they are appended under
            // the plain key "globalVariable".
            it = map.keySet().iterator();
            while(it.hasNext())
            {
                key = (String)it.next();
                if(null==key) continue;

                value = (String)map.get(key);
                temp = new Assoc();
                temp.put(nameKey,key);
                temp.put(valueKey,value);
                propAssoc.put("globalVariable",temp);
            }
      } catch(RepoException e) {
          return readAssoc;
      }

        if(null != propAssoc)
        {
            propAssoc = new ObjAssoc(new GlobalName(rkey),propAssoc);
            return propAssoc;
        }

        return readAssoc;
    }

    /**
     * @return the repository objects below the root that have no missing
     *         references and have referenced nodes
     */
    protected ArrayList getAllAvailFiles() {

        // Collects the root's children that are objects with no missing references and a non-null
        // list of referenced nodes. A lookup error ends the walk early and returns what was
        // gathered.
        ArrayList result = new ArrayList();

        try {
            VFileDirectory dir = this.getRootDirectory();
            RepoDirectory rootDir =(RepoDirectory)dir;
            for (Iterator childIter = rootDir.getChildren(true); childIter.hasNext(); ) {
                VFile child = (VFile)childIter.next();
                if (child instanceof RepoObject) {
                    RepoObject imp = (RepoObject)child;
                    if (imp.mHasMissingRefs || null==imp.mReferencedNodes) continue;
                    result.add(imp);

                }
            }
        } catch (ObjectRepoException ore) {
            // ignore
        }
        return result;
    }

    /**
     * Produces a UTF-8 XML document with a globalVariables element holding one globalVariable
     * child, with name and value, per association pair. A null or empty association gives an empty
     * stream.
     */
    private InputStream buildGlobalVarsStream(Assoc assoc,String rPath) throws ObjectRepoException
    {
        ByteArrayOutputStream osr = new ByteArrayOutputStream();
        int cnt = 0;
        if( null != assoc )
        {
            if ( (cnt = assoc.getCount()) > 0 )
            {
                RepoXMLNode document = RepoUtilities.getTopNode();
                RepoXMLNode tag = new RepoXMLNode(RepoVFileFactory.globalVariablesTag,
                                                    null, null, null, null);
                String singleTag = "";
                RepoXMLNode child;
                AssocPair pair;
                for (int i = 0; i < cnt; i++ )
                {
                    pair = assoc.getNth(i);
                    if ( null == pair )
                    {
                        continue;
                    }
                    singleTag = "globalVariable";
                    child = new RepoXMLNode(singleTag, null, null, null, null);
                    child.appendChild(new RepoXMLNode("name", pair.getName(), null, null, null));
                    child.appendChild(new RepoXMLNode("value", (String)pair.getValue(), null, null, null));
                    tag.appendChild(child);
                 }
                 document.appendChild(tag);

                 BufferedWriter bw;
                 try
                 {
                     bw = new BufferedWriter(new OutputStreamWriter(osr,"UTF-8"));
                 }
                 catch (UnsupportedEncodingException e)
                 {
                     throw new NotSupportedException(e.getMessage(),null,e);
                 }

                 try
                 {
                     writeXml(document, bw);
                     bw.flush();
                 }
                 catch (IOException e)
                 {
                     throw new com.tibco.objectrepo.OperationFailedException("Failed to write out GlobalVars",rPath,e);
                 }

            }
        }
        InputStream is = new ByteArrayInputStream(osr.toByteArray());

        return is;
    }

    /**
     * Writes the XML header, the node tree and a final line break, in that order.
     */
    private void writeXml(RepoXMLNode root, Writer w) throws IOException {
        SXE os = new SXE(w);
        os.writeHeader("1.0", "UTF-8");
        RepoUtilities.write(os, root);
        os.writeLineBreak();

    }

    /**
     * Wraps a single global name for the array form.
     */
    void migrateToStream(String val,boolean recursive)
    {
        String[] v = new String[1];
        v[0]=val;
        migrateToStream(v,recursive);
    }

    /**
     * Attempt to access the data for subnodes of the requested node iff those
     * nodes have not already been migrated to a stream
     * @param vals GlobalNames whose base nodes have already been migrated to a stream
     * @param recursive True to attempt to access the data for the subnodes of the requested node, false otherwise
     */
    synchronized void migrateToStream(String[] vals,boolean recursive)
    {
        try
        {
            GlobalName[] names = null;
            RepoNode[] nodes=null;

            if( vals == null || vals.length == 0)
            {
                names=new GlobalName[1];
                names[0]= new GlobalName("/");
            }
            else
            {
                names = new GlobalName[vals.length];

                for(int i=0;i<vals.length;i++)
                {
                    names[i]=new GlobalName(vals[i]);
                }

            }

            nodes = mClient.getNodes(names,false,true);
            RepoNode defNode=null;
            if(recursive) {
                // Reset the visited flags of the sub trees; nodes below
                // /defaultVars stay marked as visited.
                boolean skip=false;
                try{
                    // If this getNode throws, the empty catch below is reached and none of the
                    // visited flags are reset.
                    defNode=mClient.getNode("/defaultVars");
                    for(int i=0;i<nodes.length;i++){
                        if(nodes[i] instanceof RepoDirNode){
                            Iterator allChildren=((RepoDirNode)nodes[i]).getChildObjects(recursive,false);
                            while(allChildren.hasNext()){
                                RepoNode node=(RepoNode)allChildren.next();
                                // Compared by identity, since the same node object comes back from
                                // the client.
                                if(node==defNode) skip=true;
                                if(node instanceof RepoNodeImp) ((RepoNodeImp)node).visited=false;
                            }
                        }
                        if(nodes[i] instanceof RepoNodeImp)
                            ((RepoNodeImp)nodes[i]).visited=false;
                    }
                    if(skip){
                        Iterator allChildren=((RepoDirNode)defNode).getChildObjects(recursive,false);
                        while(allChildren.hasNext()){
                            RepoNode node=(RepoNode)allChildren.next();
                            if(node instanceof RepoNodeImp) ((RepoNodeImp)node).visited=true;
                        }
                        if(defNode instanceof RepoNodeImp) ((RepoNodeImp)defNode).visited=false;
                    }
                }catch(RepoException re){
                }

            }

            // First the nodes outside of the "tibco" tree
            for(int i=0;i<nodes.length;i++)
            {
                GlobalName name2=null;
                if(null==nodes[i]) continue;
                name2 = nodes[i].getName();
                if(null==name2) continue;

                int depth=name2.depth();
                // Depth 0 is the root, which takes part in both passes, each one filtering the
                // root's children by their first name.
                boolean isRoot=(depth==0);

                if( isRoot ||
                      (depth > 0 && !"tibco".equals(name2.nameAt(0))))
                {
                    if(recursive)
                    {
                        Iterator it = childrenOf(nodes[i],recursive);
                        if(null==it) continue;
                        while(it.hasNext())
                        {
                            RepoNode nodeLoco=(RepoNode)it.next();

                            GlobalName nodeName=nodeLoco.getName();

                            // The root's "tibco" children are left for the second pass.
                            if( isRoot && "tibco".equals(nodeName.nameAt(0)) )
                            {
                                continue;
                            }
                            processNode(nodeLoco);
                        }
                    }
                    processNode(nodes[i]);
                }
            }

            // Then the nodes of the "tibco" tree
            for(int i=0;i<nodes.length;i++)
            {
                GlobalName name2=null;

                if(null==nodes[i]) continue;
                name2 = nodes[i].getName();
                if(null==name2) continue;
                int depth=name2.depth();
                boolean isRoot=(depth==0);

                if( isRoot ||
                      (depth > 0 && "tibco".equals(name2.nameAt(0))))
                {
                    if(recursive)
                    {
                        Iterator it = childrenOf(nodes[i],recursive);
                        if(null==it) continue;
                        while(it.hasNext())
                        {
                            RepoNode nodeLoco=(RepoNode)it.next();
                            GlobalName nodeName=nodeLoco.getName();

                            if( isRoot &&  !"tibco".equals(nodeName.nameAt(0)) )
                            {
                                continue;
                            }
                            processNode(nodeLoco);
                        }
                    }
                    processNode(nodes[i]);
                }
            }

        // Unvisited nodes left after both passes are migrated with the registry's default mapping,
        // and empty directories are handled there.
        processNodes(nodes,recursive);

        } //end of main try
        catch(RuntimeException e)
        {
            // Runtime exceptions propagate, while checked ones are only traced, so a failed
            // migration leaves construction running.
            throw e;
        }
        catch(java.lang.Exception e)
        {
            trace.trace(e);
        }
        return;
    }

    /**
     * Migrate the nodes that map to uris below the specified path.
     * @param vals The path of the sub tree to migrate
     * @param recursive True to reset the visited flags of the top nodes first
     */
    synchronized void migrateSubtreeToStream(String vals,boolean recursive)
    {
        try
        {
            GlobalName[] names = null;
            RepoNode[] nodes=null;

            names=new GlobalName[1];
            names[0]= new GlobalName("/");

            nodes = mClient.getNodes(names,false,true);
            VPath subTreePath=new VPath(vals);
            if(recursive)
            {
                //Initially mark all nodes for revisit
                for(int i=0;i<nodes.length;i++)
                {
                   if( nodes[i] instanceof RepoNodeImp)
                        ((RepoNodeImp)nodes[i]).visited=false;
                }

            }

            for(int i=0;i<nodes.length;i++)
            {
                processNodeForPath(nodes[i], subTreePath);
            }

            for(int i=0;i<nodes.length;i++)
            {
                if(nodes[i] instanceof RepoNodeImp)
                {
                    if( true == ((RepoNodeImp)nodes[i]).visited)
                    {
                        migrateNodeInPath(null, nodes[i],subTreePath);
                    }
                }

            }

        } //end of main try
        catch(RuntimeException e)
        {
            throw e;
        }
        catch(java.lang.Exception e)
        {
            trace.trace(e);
        }
        return;
    }

    /**
     * Return a java.util.Iterator of the object nodes that are children of the argument node.
     * The iterator will include the argument node if the argument node is not a RepoDirNode.
     * @param topNode A repository node
     * @return An iterator of the child objects of the argument node
     */
    private Iterator childrenOf( RepoNode topNode, boolean includeChildren )
    {
        Iterator e = null;

        try
        {
            if(topNode instanceof RepoDirNode)
            {
                e = ((RepoDirNode)topNode).getChildObjects(includeChildren,false);
            }
            else
            {
                 ArrayList l = new ArrayList();
                 l.add(topNode);
                 e =  l.iterator();
            }
        }
        catch(RepoException re)
        {
        }

        return e;
    }

   /**
    * Write the stream of the wrapper into the file at its uri, creating the file first.
    *
    * @param vfileStream The InputStream to be added
    */
    private void writeWrapperToStream( UriStreamWrapper vfileStream, boolean isGlobalVars)
          throws ObjectRepoException
    {
        InputStream is = vfileStream.getIs();
        String rkey = vfileStream.getUri();
        if( isGlobalVars )
        {
            rkey = "defaultVars/defaultVars.substvar";
        }

        VFile obj = null ;
        try
        {
            obj = this.create(rkey,true);
        }
        catch(ExistsException re)
        {
            if (trace.on)
                trace.trace(rkey+" already exist.");
        }

        if (obj instanceof VFileStream)
            ((VFileStream)obj).update(is);

    }

    /**
     * Migration with no path filter.
     */
    private void migrateNode(BaseMapper mapper, RepoNode node) throws ObjectRepoException {
        migrateNodeInPath(mapper, node, null);
    }

    /**
     * Mappings under the session or endpoint trees that match the expected layout are left to the
     * mapper; others are registered on the context. The expected name is the tree plus "adapter/",
     * then the uri up to its first '.' (or minus its last character when there is no '.' after
     * position 0), then "/" and the node's last name. Example: uri "foo.x" with last name "s1"
     * expects the tree plus "adapter/foo/s1"; any other name is registered.
     */
    private void registerMappingIfNeeded(GlobalName gn, String uri) {
        if (null==gn) return;
        boolean standardMapping = true;
        // Check if this node mapping is not a "usual" mapping, as keeping the
        // mapping will speed up processing later.
        if (sessionGlobalName.isParentOf(gn, false)) {
            standardMapping = false;
            int pos = uri.indexOf('.');
            int end;
            if (pos>0) {
                end = pos;
            } else {
                end = uri.length()-1; // default: remove last char
            }
            String shortName = uri.substring(0, end) + "/";
            String lastName = gn.nameAt(gn.depth()-1);
            if (sessionGlobalName.append("adapter/"+ shortName + lastName).equals(gn)) standardMapping=true;
        } else if (endpointGlobalName.isParentOf(gn, false)) {
            standardMapping = false;
            int pos = uri.indexOf('.');
            int end;
            if (pos>0) {
                end = pos;
            } else {
                end = uri.length()-1; // default: remove last char
            }
            String shortName = uri.substring(0, end) + "/";
            String lastName = gn.nameAt(gn.depth()-1);
            if (endpointGlobalName.append("adapter/"+ shortName + lastName).equals(gn)) standardMapping=true;
        }
         if (!standardMapping) mContext.registerNonStandardMapping(uri, gn.toString());
    }

    /**
     * Migrates one node at most once: it is marked visited before its uri is computed, so nodes
     * that map to no uri are not tried again. Directories with no unvisited objects are skipped
     * when no mapper is given. Without an existing file, a RepoDirectory or RepoObject is built
     * for the node with a null uri; an existing RepoObject takes the node as a depending node and
     * re-reads its input stream.
     */
    private void migrateNodeInPath(BaseMapper mapper, RepoNode node, VPath pathFilter) throws ObjectRepoException
    {
        GlobalName gn = node.getName();
        if (! (node instanceof RepoNodeImp) ) {
          return;
        }

        RepoNodeImp nodeImp = (RepoNodeImp)node;

        if(nodeImp.visited == true || gn == null)
        {
            return;
        }

        if(trace.on)
        {
            trace.trace("Processing node: " + gn.toString() + " with mapper " + ((mapper==null) ? "(null)" : mapper.getClass().getName()));
        }

        nodeImp.visited=true;

        String rkey=null;
        if(null==mapper){
            // Without a mapper the registry chooses one from the node's global name.
            rkey=mapperRegistry.globalNameToUri(gn,mContext);
        }
        else{
            rkey=mapper.globalNameToUri(gn,mContext);
        }

        if (null == rkey || rkey.length() == 0) {
            return;  // This node is not used
        }

        nodeImp.visited=true;

        // A directory without unvisited objects needs no migration.
        if(null == mapper && node instanceof RepoDirNode &&
             false==hasUnvisitedObject((RepoDirNode)node) ){
            return;
        }

        // Registered before the path filter is applied, so nodes outside the filter still get
        // their mapping recorded.
        registerMappingIfNeeded(gn, rkey);

        VPath vpath = new VPath(rkey);

        if (null!=pathFilter && !vpath.isDescendentOf(pathFilter)) {
            return;
        }

        VFile vfile = null;

        try{
            vfile = this.get(vpath);
        }catch(NotFoundException nfe){
        }

        if(null==vfile ){
            if (node instanceof RepoDirNode)
                new RepoDirectory(this,node,null);
            else
                new RepoObject(this,node, vpath.getType(),null,mapper);
        }else if(vfile instanceof RepoObject){
            RepoObject robj = (RepoObject)vfile;
            robj.addDependingNode(node);
            robj.retrieveInputStream();
        }
    }

    /**
     * Processing with no subtree filter.
     */
    private void processNode(RepoNode node) throws ObjectRepoException
    {
        processNodeForPath(node,  null);
    }

    //returns true if some content of this node and it subnodes is
    // not visited
    private boolean hasUnvisitedObject(RepoDirNode node)
    {
        try {
            Iterator it = node.getChildObjects(false, false);//get all objects only
            while (it.hasNext()) {
                RepoNode child = (RepoNode) it.next();

                boolean processed = child instanceof RepoNodeImp &&
                        ((RepoNodeImp) child).visited;
                if (processed)
                    continue;
                else if (!(child instanceof RepoDirNode))
                    return true;
                else
                {
                    boolean hasUnvisited = hasUnvisitedObject((RepoDirNode)child);
                    if(hasUnvisited) return true;
                }

            }
            return false;
        } catch (RepoException re) {
        }
        return false;
    }

    /**
     * Skips visited or nameless nodes, and directories whose objects are all visited unless they
     * are the root or end in "_DOT_FOLDER_". The node's data, or a DirAssoc for directories, picks
     * a mapper, and migration runs only when that mapper exists and is not the single-node mapper,
     * leaving those nodes to processNodes.
     */
    private void processNodeForPath(RepoNode node,VPath subTreePath) throws ObjectRepoException
    {
        GlobalName gn = node.getName();

        boolean processed =  false;
        if(gn != null)
        {
            if((node instanceof RepoNodeImp))
            {
                processed = ((RepoNodeImp)node).visited;
            }

            if(!processed)
            {
                //don't process already flagged nodes
                Assoc assoc = null;

                ObjAssoc objAssoc=null;
                if(node instanceof RepoDirNode){

                   // A directory whose objects are all visited is skipped, unless it is the root
                   // or its last name is "_DOT_FOLDER_".
                   // Otherwise a DirAssoc stands in for its data so a mapper can be chosen.
                   if(false==hasUnvisitedObject((RepoDirNode)node) &&
                   gn.depth()>0 && !"_DOT_FOLDER_".equals(gn.nameAt(gn.depth()-1))){
                               return;
                   }else{
                   objAssoc = new DirAssoc(gn);
                   }
                }else{
                    try{
                        assoc = ((RepoObjectNode)node).getData();
                    }catch(RepoException re){
                        // The error names the subtree filter if one was given, otherwise "empty
                        // path".
                        String path = null != subTreePath ?
                                subTreePath.toString() : "empty path";
                        throw new com.tibco.objectrepo.OperationFailedException("Could not retrieve associated node data", path);
                    }
                    objAssoc=new ObjAssoc(gn,assoc);
                }

                BaseMapper mapper = mapperRegistry.getMapper(objAssoc);

                if(mapper != null && mapper!=mapperRegistry.getSingleNodeMapper()){
                    migrateNodeInPath(mapper, node,subTreePath);
                }
            }
        }
    }

    /**
     * Final sweep: every unvisited non-directory node is migrated with the registry's default
     * mapping, and unvisited directories without child objects are collected. Of those, only
     * directories below /tibco/private/im are fetched, as a directory path such as
     * "/tibco/private/im/x/", so that get builds a file for them.
     */
    private void processNodes(RepoNode[] nodes, boolean recursive) throws RepoException, ObjectRepoException {
        ArrayList al=new ArrayList();

        for(int i=0;i<nodes.length;i++){
            if(recursive) {
                Iterator it = childrenOf(nodes[i],recursive);
                if(null==it) continue;
                while(it.hasNext()){
                    RepoNode nodeLoco = (RepoNode)it.next();
                    if(nodeLoco instanceof RepoNodeImp && ((RepoNodeImp)nodeLoco).visited) continue;
                    if( nodeLoco instanceof RepoDirNode ) {
                          if(nodeLoco instanceof RepoDirNode && false==((RepoDirNode)nodeLoco).getChildObjects(false,false).hasNext()){
                            al.add(nodeLoco);
                          }
                          continue;
                    }
                    migrateNode(null, nodeLoco);
                }
            } else {
                RepoNode nodeLoco = nodes[i];
                if(nodeLoco instanceof RepoNodeImp && ((RepoNodeImp)nodeLoco).visited) continue;
                if( nodeLoco instanceof RepoDirNode ) {
                     if(nodeLoco instanceof RepoDirNode && false==((RepoDirNode)nodeLoco).getChildObjects(false,false).hasNext()){
                       al.add(nodeLoco);
                     }
                     continue;
                }
                migrateNode(null, nodeLoco);
            }
        }
        Iterator emptyDirs = al.iterator();
        while (emptyDirs.hasNext()) {
            RepoNode dirNode = (RepoNode) emptyDirs.next();

            // A missing directory is ignored, since only the side effect of the lookup is wanted.
            if(imGlobalName.isParentOf(dirNode.getName(),false)){
                // Only fetch the dir. If not found, quash NotFoundException
                VPath key = new VPath(dirNode.getName().toString() + "/");
                try {
                    this.get(key);
                } catch (NotFoundException nfe) {
                }
            }
        }
    }
}
