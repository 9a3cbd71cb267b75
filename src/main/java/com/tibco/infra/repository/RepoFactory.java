/*
 * Finds repository instances and servers and opens clients on them, choosing a local directory
 * discoverer or a remote one as the repoFactory properties say. The remote discoverer is made by
 * getRemote on first need and kept until destroy; servers caches discovered servers by name, and
 * auths keeps one authentication statement per server name, which the management calls and secured
 * client opens reuse. Local instance names may carry a directory, which becomes a discoverer on
 * that directory and the instance's dirName property. The static newClient(url) builds a factory
 * for one call and destroys it in finally, leaving the client open.
 */
package com.tibco.infra.repository;

import com.tibco.infra.base.GlobalName;
import com.tibco.repo.AuthenticationWrapper;
import com.tibco.repo.ExtendedClient;
import com.tibco.repo.FileRepoServer;
import com.tibco.repo.HttpDiscoverer;
import com.tibco.repo.MemoryClientBridge;
import com.tibco.repo.MemoryClientBridgeFactory;
import com.tibco.repo.MemoryRemoteClient;
import com.tibco.repo.MemoryRepoClient;
import com.tibco.repo.RemoteRepoClient;
import com.tibco.repo.RepoBanner;
import com.tibco.repo.RepoLog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * The way to repository instances and their clients. A factory is built from the
 * <code>repoFactory.*</code> properties (as SessionValues makes them from a URL): local instances
 * are found in the directory <code>repoFactory.localInstanceDir</code>, remote ones through the
 * bus (<code>repoFactory.transport</code> RV, the default) or HTTP(S) (http or https), as
 * <code>repoFactory.instanceFilter</code> (local, remote, or both when unset) allows.
 */
public class RepoFactory {

    /** True on OS/390 and z/OS, where the bus carries EBCDIC text. */
    public static boolean sIsOS390;

    static {
        String os = System.getProperty("os.name", "");
        // Computed once when the class loads.
        sIsOS390 = os.equalsIgnoreCase("OS/390") || os.equalsIgnoreCase("z/OS");
    }

    private final Properties props;
    private final LocalDiscoverer local;
    private Discoverer remote;
    /**
     * Server name to ServerInfo; filled by getKnownServers and getServerByName, cleared by
     * destroy.
     */
    private final Hashtable servers = new Hashtable();
    /**
     * Server name to statement, either an AuthenticationWrapper or a raw object; filled by
     * authentication and factoryFromClient and never cleared by destroy.
     */
    private final Hashtable auths = new Hashtable();

    public RepoFactory(Properties props) {
        // A null set is replaced by an empty one, so every property takes its default.
        this.props = (props == null) ? new Properties() : props;
        local = new LocalDiscoverer(this.props.getProperty("repoFactory.localInstanceDir", "."));
    }

    // ------------------------------------------------------------------
    // Static entry points
    // ------------------------------------------------------------------

    /**
     * Opens a client on the instance a repository URL names (see SessionValues).
     * @return the client, or null if there is no such instance
     */
    public static RepoClient newClient(String url) throws RepoException {
        return newClient(url, false);
    }

    /**
     * As newClient(url); with noSecurity the client is opened without authenticating.
     */
    public static RepoClient newClient(String url, boolean noSecurity) throws RepoException {
        // SessionValues parses the URL into properties and session parameters.
        SessionValues sv = new SessionValues(url, true);
        RepoFactory factory = new RepoFactory(sv.props);
        try {
            RepoClient client;
            // The in-process path skips discovery and authentication and only sets the access
            // type.
            if (sv.isInProcess) {
                client = factory.newInProcessClient(sv.instanceName);
                if (null == client)
                    return null;
                factory.setAccess(client, sv.userName, sv.intAccessType);
            } else {
                InstanceInfo ii = factory.getInstanceByName(sv.instanceName, sv.type);
                if (null == ii)
                    return null;
                client = factory.newClient(sv.userName, sv.password, ii, sv.intAccessType, noSecurity);
            }
            // Timeout and retry count are changed only when the URL gave them.
            if (null != sv.operationTimeout)
                client.setOperationTimeout(sv.operationTimeout.intValue());
            if (null != sv.operationRetry)
                client.setNumberOfOperationRetries(sv.operationRetry.intValue());
            String ticket = sv.props.getProperty("repoFactory.rvEmbeddedTicket");
            if (null != ticket && client instanceof ExtendedClient)
                ((ExtendedClient) client).setEmbeddedTicket(ticket);
            return client;
        } finally {
            // Runs on success too: the factory's discoverers go, the returned client stays open.
            factory.destroy();
        }
    }

    /** A factory reaching the instance of an open client. */
    public static RepoFactory factoryFromClient(RepoClient client) throws RepoException {
        InstanceInfo ii = client.getInstanceInfo();
        if (null == ii)
            throw new OperationFailedException("Client has no instance information");
        Properties p = new Properties();
        // Only repoFactory.* properties are copied from the instance.
        for (Enumeration e = ii.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.startsWith("repoFactory."))
                p.setProperty(key, ii.getProperty(key));
        }
        // A missing instanceType counts as localFile, limiting the new factory to the instance's
        // own directory.
        if ("localFile".equals(ii.getProperty("instanceType", "localFile"))) {
            p.setProperty("repoFactory.instanceFilter", "local");
            p.setProperty("repoFactory.localInstanceDir", ii.getProperty("dirName", "."));
        } else {
            p.setProperty("repoFactory.instanceFilter", "remote");
        }
        RepoFactory factory = new RepoFactory(p);
        String serverName = ii.getProperty("serverName");
        // Copies the client's statement so calls to the same server reuse it.
        if (null != serverName && client instanceof RemoteRepoClient) {
            Object auth = ((RemoteRepoClient) client).getAuthStatementWrapper();
            if (null != auth)
                factory.auths.put(serverName, auth);
        }
        return factory;
    }

    /** Name patterns of nodes hidden from clients; none are configured. */
    public static List getNodeFilter() {
        return null;
    }

    /** Encoding clients ask servers to use for strings; null leaves the server's own. */
    public static String getStringEncoding() {
        return null;
    }

    // ------------------------------------------------------------------
    // Discovery
    // ------------------------------------------------------------------

    private boolean useLocal() {
        // Unset or any value other than "remote" allows local instances; useRemote mirrors this
        // with "local".
        return !"remote".equals(props.getProperty("repoFactory.instanceFilter"));
    }

    private boolean useRemote() {
        return !"local".equals(props.getProperty("repoFactory.instanceFilter"));
    }

    private int intProp(String key, int def) {
        try {
            // Missing, padded or malformed values: " 5000 " gives 5000, "abc" gives def.
            return Integer.parseInt(props.getProperty(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The discoverer of remote servers, made on first use. */
    private synchronized Discoverer getRemote() throws RepoException {
        if (null != remote)
            return remote;
        String transport = props.getProperty("repoFactory.transport", "RV");
        int discTimeout = intProp("repoFactory.discoveryTimeout", 10000);
        int mgmtTimeout = intProp("repoFactory.instanceMgmtTimeout", 900000);
        // Any transport starting with "http", in any case, takes the HTTP path; a full httpUrl
        // wins over the host, port and path pieces.
        if (transport.toLowerCase().startsWith("http")) {
            String url = props.getProperty("repoFactory.httpUrl");
            if (null != url)
                remote = new HttpDiscoverer(url, mgmtTimeout, props.getProperty("repoFactory.keyFile"));
            else
                remote = new HttpDiscoverer(transport, props.getProperty("repoFactory.httpHost", "localhost"),
                                            props.getProperty("repoFactory.httpPort"),
                                            props.getProperty("repoFactory.httpPath", "/administrator/repo"),
                                            mgmtTimeout, props.getProperty("repoFactory.keyFile"));
        } else {
            // The discovery user is cfg.userName, else the JVM's user.name.
            String user = props.getProperty("cfg.userName", System.getProperty("user.name"));
            String subject = props.getProperty("repoFactory.discoverySubject",
                                               "com.tibco.repo.instance_discovery.request");
            int hb = intProp("repoFactory.cacheExpirationInterval", 120000);
            // "RVA" selects the host and port form; any other value uses service, network and
            // daemon.
            if ("RVA".equalsIgnoreCase(props.getProperty("repoFactory.rvTransport")))
                remote = new RemoteDiscoverer(user, subject, props.getProperty("repoFactory.rvHost"),
                                              props.getProperty("repoFactory.rvPort"),
                                              discTimeout, mgmtTimeout, hb);
            else
                remote = new RemoteDiscoverer(user, subject, props.getProperty("repoFactory.rvService"),
                                              props.getProperty("repoFactory.rvNetwork"),
                                              props.getProperty("repoFactory.rvDaemon"), null, null, null,
                                              discTimeout, mgmtTimeout, hb);
        }
        return remote;
    }

    public InstanceInfo[] getKnownInstances() throws RepoException {
        return getKnownInstances(null, null);
    }

    /** Local and remote instances, as the instance filter allows; the credentials serve HTTP. */
    public InstanceInfo[] getKnownInstances(String user, String pw) throws RepoException {
        Vector all = new Vector();
        if (useLocal()) {
            InstanceInfo[] l = local.discoverInstances();
            for (int i = 0; i < l.length; i++)
                all.addElement(l[i]);
        }
        if (useRemote()) {
            Discoverer d = getRemote();
            // Credentials are passed only to an HTTP discoverer; otherwise discovery runs without
            // them.
            InstanceInfo[] r = (null != user && d instanceof HttpDiscoverer)
                ? ((HttpDiscoverer) d).discoverInstances(user, pw) : d.discoverInstances();
            for (int i = 0; null != r && i < r.length; i++) {
                // A missing type becomes remoteRV, because newClient treats a missing type as
                // localFile.
                if (null == r[i].getProperty("instanceType"))
                    r[i].setProperty("instanceType", "remoteRV");
                all.addElement(r[i]);
            }
        }
        InstanceInfo[] res = new InstanceInfo[all.size()];
        all.copyInto(res);
        return res;
    }

    public ServerInfo[] getKnownServers() throws RepoException {
        return getKnownServers(null, null);
    }

    /** The remote servers; empty when only local instances are allowed. */
    public ServerInfo[] getKnownServers(String user, String pw) throws RepoException {
        if (!useRemote())
            return new ServerInfo[0];
        Discoverer d = getRemote();
        ServerInfo[] res = (null != user && d instanceof HttpDiscoverer)
            ? ((HttpDiscoverer) d).discoverServers(user, pw) : d.discoverServers();
        // A null answer becomes an empty array, never null.
        if (null == res)
            return new ServerInfo[0];
        for (int i = 0; i < res.length; i++) {
            // Servers without a name are returned but not cached.
            if (null != res[i].getName())
                servers.put(res[i].getName(), res[i]);
        }
        return res;
    }

    /** @return the server, or null if none answers to the name */
    public ServerInfo getServerByName(String name) throws RepoException {
        if (null == name)
            return null;
        ServerInfo si = (ServerInfo) servers.get(name);
        // A cached server is returned without asking; with remote disabled only the cache is
        // consulted.
        if (null != si || !useRemote())
            return si;
        ServerInfo[] found = getRemote().discoverServers(name);
        for (int i = 0; null != found && i < found.length; i++) {
            // The first exact name match is cached and returned.
            if (name.equals(found[i].getName())) {
                servers.put(name, found[i]);
                return found[i];
            }
        }
        return null;
    }

    /**
     * @param type "localFile" for an instance in the local directory (the name may start with a
     *        directory), "remoteRV" for a remote one, null for either
     * @return the instance, or null if there is none or it can not be discovered
     */
    public InstanceInfo getInstanceByName(String name, String type) {
        if (null == name)
            return null;
        try {
            // Tried locally when the type is localFile, or when no type is given and local
            // instances are allowed.
            if ("localFile".equals(type) || (null == type && useLocal())) {
                // A name with a directory part, such as dir/inst, searches dir for inst.
                InstanceInfo ii = localDiscoverer(name).discoverInstances(baseName(name));
                // An explicit localFile type returns the local result even when null; with no type
                // a miss falls through to remote discovery.
                if (null != ii || null != type) {
                    // the directory the instance was found in, also for a project (VC) instance
                    if (null != ii)
                        ii.setProperty("dirName", dirOf(name));
                    return ii;
                }
            }
            // Any type other than localFile goes remote even when the filter says local.
            if (!useRemote() && null == type)
                return null;
            Discoverer d = getRemote();
            // A RemoteDiscoverer is asked by name; other discoverers list everything, and the loop
            // keeps the exact name match.
            InstanceInfo[] found = (d instanceof RemoteDiscoverer) ? d.discoverInstances(name) : d.discoverInstances();
            for (int i = 0; null != found && i < found.length; i++) {
                if (name.equals(found[i].getName())) {
                    if (null == found[i].getProperty("instanceType"))
                        found[i].setProperty("instanceType", "remoteRV");
                    return found[i];
                }
            }
        } catch (RepoException e) {
            // Discovery failures are logged and the method returns null.
            RepoLog.warning("Can not discover instance " + name + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Position of the last separator character, checked in a fixed order of precedence, or -1;
     * baseName, dirOf and localDiscoverer all split names there.
     */
    private static int separator(String name) {
        int ind = name.lastIndexOf('\'');
        if (ind < 0)
            ind = name.lastIndexOf('\\');
        return (ind < 0) ? name.lastIndexOf('/') : ind;
    }

    private static String baseName(String name) {
        // With no separator, -1 + 1 keeps the whole name.
        return name.substring(separator(name) + 1);
    }

    private String dirOf(String name) {
        int ind = separator(name);
        // Without a directory part the configured local directory is used.
        return (ind < 0) ? props.getProperty("repoFactory.localInstanceDir", ".") : name.substring(0, ind);
    }

    private LocalDiscoverer localDiscoverer(String name) {
        // Only names with a directory get a new discoverer; plain names use the shared local one.
        return (separator(name) < 0) ? local : new LocalDiscoverer(dirOf(name));
    }

    private LocalDiscoverer localDiscoverer(InstanceInfo ii) {
        String dir = ii.getProperty("dirName");
        // An instance without dirName uses the shared local discoverer.
        return (null == dir) ? local : new LocalDiscoverer(dir);
    }

    /** A new instance description with the defaults of the server, or of the local directory. */
    public InstanceInfo makeDefaultedInstanceInfo(ServerInfo si, String name) throws RepoException {
        InstanceInfo ii = new InstanceInfo();
        ii.setProperty("instanceName", name);
        if (null == si) {
            ii.setProperty("instanceType", "localFile");
            local.addInstanceInfoDefaults(ii);
        } else {
            ii.setProperty("instanceType", "remoteRV");
            getRemote().addInstanceInfoDefaults(si, ii);
        }
        return ii;
    }

    // ------------------------------------------------------------------
    // Instance and server management
    // ------------------------------------------------------------------

    private Object authFor(ServerInfo si) {
        // Null when no statement is stored for the server.
        return (null == si || null == si.getName()) ? null : auths.get(si.getName());
    }

    /** Groups named in the permissions, handed to a server creating a secured instance. */
    private static String[] groups(PermissionInfo[] perms) {
        // Flattens the ACL entries of every permission into strings; null permission entries are
        // skipped, and null perms gives null, not an empty array.
        if (null == perms)
            return null;
        Vector v = new Vector();
        for (int i = 0; i < perms.length; i++) {
            Vector acl = (null == perms[i]) ? null : perms[i].getACL();
            for (int j = 0; null != acl && j < acl.size(); j++)
                v.addElement(String.valueOf(acl.elementAt(j)));
        }
        String[] res = new String[v.size()];
        v.copyInto(res);
        return res;
    }

    /** Creates an instance: locally when si is null, else on that server. */
    public void createNewInstance(ServerInfo si, InstanceInfo ii, PermissionInfo[] perms) throws RepoException {
        createNewInstance(si, authFor(si), ii, perms);
    }

    public void createNewInstance(ServerInfo si, Object auth, InstanceInfo ii, PermissionInfo[] perms)
        throws RepoException {
        if (null == si) {
            LocalDiscoverer l = localDiscoverer(ii);
            // Defaults are added only when neither fileType nor rootDir is set.
            if (null == ii.getProperty("fileType") && null == ii.getProperty("rootDir"))
                l.addInstanceInfoDefaults(ii);
            // Without dirName the instance goes into the configured local directory.
            if (null == ii.getProperty("dirName"))
                ii.setProperty("dirName", props.getProperty("repoFactory.localInstanceDir", "."));
            l.createNewInstance(ii);
        } else {
            getRemote().createNewInstance(si, auth, ii, groups(perms));
        }
    }

    public void deleteInstance(ServerInfo si, InstanceInfo ii) throws RepoException {
        if (null == si)
            localDiscoverer(ii).deleteInstance(ii.getName());
        else
            getRemote().deleteInstance(si, authFor(si), ii.getName());
    }

    public void copyInstance(ServerInfo si, InstanceInfo from, InstanceInfo to) throws RepoException {
        if (null == si)
            localDiscoverer(from).copyInstance(from, to);
        else
            getRemote().copyInstance(si, authFor(si), from, to);
    }

    public void modifyInstance(ServerInfo si, InstanceInfo ii) throws RepoException {
        if (null == si)
            localDiscoverer(ii).modifyInstance(ii);
        else
            getRemote().modifyInstance(si, authFor(si), ii);
    }

    public void stopInstance(ServerInfo si, InstanceInfo ii) throws RepoException {
        // Start and stop calls have no local branch; they always go through the remote discoverer.
        getRemote().stopInstance(si, authFor(si), ii.getName());
    }

    public void startInstance(ServerInfo si, String name) throws RepoException {
        getRemote().startInstance(si, authFor(si), name);
    }

    public void stopServer(ServerInfo si, boolean force, boolean dropLock) throws RepoException {
        getRemote().stopServer(si, authFor(si), force, dropLock);
    }

    /**
     * Authenticates the user with the server; the statement is used for later calls to it.
     */
    public void authentication(ServerInfo si, String user, String pw) throws RepoSecurityException {
        try {
            Object stmt = getRemote().getAuthenticationStatement(si, user, pw);
            // A null statement counts as a failed login; other repository errors are rewrapped as
            // RepoSecurityException with the same message.
            if (null == stmt)
                throw new RepoSecurityNotAuthenticateException();
            // Replaces any earlier statement for the same server.
            auths.put(si.getName(), new AuthenticationWrapper(user, pw, stmt));
        } catch (RepoSecurityException e) {
            throw e;
        } catch (RepoException e) {
            throw new RepoSecurityException(e.getMessage());
        }
    }

    /** The statement kept by authentication(...) for the server, or null. */
    public Object getAuthStatement(String serverName) {
        Object auth = (null == serverName) ? null : auths.get(serverName);
        // A wrapper is unwrapped; a raw statement, as factoryFromClient stores it, is returned as
        // is.
        return (auth instanceof AuthenticationWrapper) ? ((AuthenticationWrapper) auth).getAuth() : auth;
    }

    private ServerInfo serverOf(InstanceInfo ii) throws RepoException {
        // Looks up the server named by the instance's serverName property.
        ServerInfo si = getServerByName(ii.getProperty("serverName"));
        if (null == si)
            throw new OperationFailedException("Server of instance " + ii.getName() + " not found");
        return si;
    }

    public PermissionInfo getAdminAcl(InstanceInfo ii) throws RepoException {
        ServerInfo si = serverOf(ii);
        return getRemote().getAcl(si, authFor(si), ii.getName(), PermissionInfo.INSTANCE_ADMIN_PRIV);
    }

    /** The administrators of the server itself. */
    public PermissionInfo getAdminAcl(ServerInfo si) throws RepoException {
        return getRemote().getAcl(si, authFor(si), null, PermissionInfo.REPO_ADMIN_PRIV);
    }

    public void setAdminAcl(InstanceInfo ii, PermissionInfo pi) throws RepoException {
        ServerInfo si = serverOf(ii);
        getRemote().setAcl(si, authFor(si), ii.getName(), pi);
    }

    public PermissionInfo getGlobalVarAcl(InstanceInfo ii) throws RepoException {
        ServerInfo si = serverOf(ii);
        return getRemote().getAcl(si, authFor(si), ii.getName(), PermissionInfo.INSTANCE_GLOBAL_VAR_PRIV);
    }

    public void setGlobalVarAcl(InstanceInfo ii, PermissionInfo pi) throws RepoException {
        ServerInfo si = serverOf(ii);
        // Makes the same call as setAdminAcl; only the argument pi differs.
        getRemote().setAcl(si, authFor(si), ii.getName(), pi);
    }

    // ------------------------------------------------------------------
    // Clients
    // ------------------------------------------------------------------

    public RepoClient newClient(String user, String pw, InstanceInfo ii, int accessType) throws RepoException {
        return newClient(user, pw, ii, accessType, false);
    }

    /**
     * Opens a client on a discovered instance.
     * @param accessType 1 don't care, 2 read-only, 3 read-write, 4 reacquire and 5 force the
     *        instance lock (as in SessionValues)
     * @param noSecurity open the client without authenticating
     */
    public RepoClient newClient(String user, String pw, InstanceInfo ii, int accessType, boolean noSecurity)
        throws RepoException {
        RepoClient client;
        // A missing instanceType counts as localFile.
        if ("localFile".equals(ii.getProperty("instanceType", "localFile"))) {
            FileRepoServer server = localDiscoverer(ii).openServer(ii.getName());
            client = new MemoryRepoClient(server);
        } else {
            MemoryClientBridge proxy = MemoryClientBridgeFactory.getProcessProxy();
            // Inside a server process, an instance the process knows is opened in process;
            // otherwise a RemoteRepoClient is made over the discoverer's transport.
            client = (null != proxy && proxy.isRunningInsideServer()) ? newInProcessClient(ii.getName()) : null;
            if (null == client) {
                Discoverer d = getRemote();
                client = new RemoteRepoClient(ii, props, d.getTransport());
                if (!noSecurity && "true".equalsIgnoreCase(ii.getProperty("isSecurityEnabled"))) {
                    RemoteRepoClient rc = (RemoteRepoClient) client;
                    ServerInfo si = serverOf(ii);
                    Object auth = authFor(si);
                    // A stored statement is reused; otherwise one is fetched with user and pw,
                    // used for this client only and not kept in auths.
                    if (null == auth) {
                        Object stmt = d.getAuthenticationStatement(si, user, pw);
                        auth = new AuthenticationWrapper(user, pw, stmt);
                    }
                    rc.setAuthStatementWrapper(auth);
                    // Access is set before the root check, and the early return keeps it from
                    // being set twice.
                    setAccess(client, user, accessType);
                    rc.checkRootSecurity();
                    return client;
                }
            }
        }
        setAccess(client, user, accessType);
        return client;
    }

    /** A client of an instance of the server this process runs in; null if it has none. */
    private RepoClient newInProcessClient(String name) throws RepoException {
        MemoryClientBridge proxy = MemoryClientBridgeFactory.getProcessProxy();
        if (null == proxy)
            throw new OperationFailedException("No repository server runs in this process");
        InstanceInfo ii = proxy.getInstanceInfo(name);
        // An instance the process does not know gives null, not an exception.
        if (null == ii)
            return null;
        try {
            return new MemoryRemoteClient(ii, RepoBanner.version, props);
        } catch (RepoException e) {
            throw e;
        } catch (Exception e) {
            // Exceptions other than RepoException are wrapped with the instance name and cause.
            throw new OperationFailedException("Can not open instance " + name + ": " + e, e);
        }
    }

    /**
     * Read-only (2), or no user name, gives a read-only client. "Don't care" (1) names the user
     * and reads until the first update, which takes the instance lock. Read-write (3) and the
     * lock types (4 reacquire, 5 force) take the lock now.
     */
    private void setAccess(RepoClient client, String user, int accessType) throws RepoException {
        ExtendedClient ec = (ExtendedClient) client;
        boolean named = null != user && user.length() > 0;
        // Traced: 2 is always read-only; 1 or less with user u sets the user only, and with no
        // user changes nothing; 3, 4 and 5 pass the user and type to setReadWrite.
        if (accessType == 2)
            ec.setAccessType(2);
        else if (accessType <= 1 && named)
            ec.setUser(new GlobalName(user));
        else if (accessType > 1)
            client.setReadWrite(user, accessType);
    }

    /** Releases the discoverers; clients made by this factory stay open. */
    public synchronized void destroy() {
        // The discoverer is nulled so the next getRemote builds a new one; auths and the local
        // discoverer are kept.
        if (null != remote) {
            remote.destroy();
            remote = null;
        }
        servers.clear();
    }
}
