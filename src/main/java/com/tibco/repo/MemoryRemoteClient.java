/*
 * Connects a repository client to an in-process server. The constructor reads settings from the
 * InstanceInfo, builds a MemoryServerBridge when the server's major version is 4 or more,
 * registers itself and fills its sparse cache with the commit count, global variables and any
 * /defaultVars node. Heartbeat, queue dispatch and transport are turned off because calls run
 * inline. While useAuth is false, root-security checks just mark the connection secured and admin,
 * and setAuthStatement is ignored. updateInit renews the client id after a server state change,
 * and waitForSecondaryToCatchup briefly blocks a slave until a shared commit counter catches up.
 */
package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.base.Version;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.security.AuthenticationStatement;
import com.tibco.tibrv.TibrvNetTransport;

import java.util.Properties;

/**
 * The remote client connected to the memory server.
 */
public class MemoryRemoteClient extends RemoteRepoClient {

    /**
     * Starts false. setUserAuth changes it and passes the new value to the server bridge.
     */
    private boolean useAuth = false;

    public MemoryRemoteClient(InstanceInfo instanceInfo, Version currentServerVersion, Properties factoryProperties) throws Exception {

        String requestPrefix = instanceInfo.getProperty("requestSubjectPrefix");
        String serverName = instanceInfo.getProperty("serverName");
        String instance = instanceInfo.getProperty("instanceName");
        String prop = instanceInfo.getProperty("heartbeatInterval");
        String serverVersion = instanceInfo.getProperty("serverVersion");

        // Default heartbeat of 120000, replaced by the heartbeatInterval property. A non-numeric
        // value throws NumberFormatException out of the constructor.
        int heartbeat = 120000;
        // Override from the instance info if given.
        if (null != prop) {
            heartbeat = Integer.parseInt(prop);
        }
        int versionNumber = 0;
        // The major version from the Version parse is used. When that is 0, the whole string is
        // parsed as an int instead, so a string that gives major 0 and is not a plain integer
        // throws NumberFormatException. Without the property, versionNumber stays 0.
        if (null != serverVersion) {
            Version v = new Version(serverVersion);
            versionNumber = v.getMajorVersion();
            // Fall back to a plain number.
            if (0 == versionNumber) {
                versionNumber = Integer.parseInt(serverVersion);
            }
        }

        cache = new SparseNodeCache();
        // The root is a Dir with id 0, which Node.isDir treats as a directory.
        topNode = new Dir(this, 0, "/", 0, null, 0L);
        // Prime the cache.
        cache.setTop(topNode);

        // Regional subjects are only used for servers of major version 4 and above.
        this.mCurrentServerVersion = currentServerVersion;
        if (this.mCurrentServerVersion != null && this.mCurrentServerVersion.getMajorVersion() >= 4) {
            String roundTripSubject = null;
            // Check the properties for our regional subject key.
            if (null != factoryProperties) {
                // A blank or all-whitespace regional subject is turned into null, so "  " counts
                // the same as no property at all.
                roundTripSubject = factoryProperties.getProperty("repoFactory.regionalSubject");
                if (null != roundTripSubject) {
                    roundTripSubject = roundTripSubject.trim();
                    if (0 == roundTripSubject.length()) {
                        roundTripSubject = null;
                    }
                }
            }
            // Only a known server version with major 4 or higher gets a MemoryServerBridge built
            // here.
            server = new MemoryServerBridge(requestPrefix, serverName, instance, heartbeat, versionNumber, roundTripSubject);
            ((MemoryServerBridge) server).setVersion(currentServerVersion);
        }

        server.addClient(this);

        try {
            // If the server rejects getCommitCnt, version keeps its earlier value and only a trace
            // records it. getCommitNumber works from that value.
            version = server.getCommitCnt();
        } catch (RepoException ignore) {
            if (mAPITrace.on) {
                mCommitTrace.trace("getCommitNumber not supported, commit number left as " + version);
            }
        }

        // Set the cache global vars.
        cache.setGlobalVarVals(server.getAllGlobalVarVals(user));

        this.mInstanceInfo = instanceInfo;

        // Records this client as type remoteRV. An encoding is added only when RepoFactory reports
        // one.
        mInstanceInfo.put("instanceType", "remoteRV");
        String encoding = RepoFactory.getStringEncoding();
        if (encoding != null) {
            mInstanceInfo.put("encoding", encoding);
        }

        internalClients = new InternalRepoClientsHouse(this);
        // A RepoException here means the /defaultVars node is absent, so updateGVarsFromNodes is
        // skipped and construction goes on.
        try {
            // Issue a fetch to pick up node data of globalVar named "/defaultVars", if any.
            getNode(new GlobalName("/defaultVars"), true, true, false, false);
            cache.updateGVarsFromNodes();
        } catch (RepoException ignore) {
            // ok, means there is no such node!
        }

        // Runs last, after cache and server exist. While useAuth is still false, it only sets
        // isSecured and isAdminConnection and makes no server call.
        checkRootSecurity();
    }

    /**
     * With auth on, asks the server to check root access for the user's path with the stored
     * statement wrapper. With auth off, marks the connection secured and admin without any check.
     * The overload below does the same with a caller-supplied statement.
     */
    @Override
    public void checkRootSecurity() throws RepoSecurityException, RepoException {
        if (useAuth) {
            server.checkRootSecurity(userName.getPath(), getAuthStatementWrapper());
        } else {
            isSecured = true;
            isAdminConnection = true;
        }
    }

    @Override
    protected void checkRootSecurity(Object auth) throws RepoSecurityException, RepoException {
        if (useAuth) {
            server.checkRootSecurity(userName.getPath(), auth);
        } else {
            isSecured = true;
            isAdminConnection = true;
        }
    }

    /**
     * Allows every operation on every resource, whatever the statement.
     */
    @Override
    public boolean isAuthorized(String operation, String resource, Object authStatement) throws RepoSecurityException {
        // Everyone is allowed.
        return true;
    }

    @Override
    public Object getAuthStatement() {
        return authStmt;
    }

    @Override
    public void setServerVersion(int serverVersion) {
        ((MemoryServerBridge) server).setServerVersion(serverVersion);
    }

    /**
     * version runs one ahead of the reported commit number, so a version of 5 reports 4. A version
     * of 0 reports 0 rather than -1.
     */
    @Override
    public int getCommitNumber() {
        if (version != 0) {
            return version - 1;
        }
        return 0;
    }

    /**
     * The server part runs only once, because server is nulled afterwards. A second call still
     * flags the cache for resync and destroys the internal clients again.
     */
    @Override
    public void destroy() {

        if (mAPITrace.on) {
            mAPITrace.trace(getUserId() + ".destroy()");
        }

        // Remove this client from the server now.
        if (null != server) {
            if (mAPITrace.on) {
                mAPITrace.trace(getUserId() + " dropping client ID");
            }
            // The client id is dropped only if one was set, and before the client is removed and
            // the server destroyed, while the server can still handle it.
            if (clientIdSet) {
                dropClientId();
            }

            if (mAPITrace.on) {
                mAPITrace.trace(this + " telling server to remove this client");
            }
            server.removeClient(this);
            server.destroy();
            server = null;
        }

        // Marks the cache stale, since it no longer tracks a live server.
        cache.setNeedsResync(true);

        if (mAPITrace.on) {
            mAPITrace.trace(this + ".destroy internal clients");
        }
        internalClients.destroy();

        if (mAPITrace.on) {
            mAPITrace.trace(this + ".destroy internal clients complete");
        }

        // Yield for other threads
        Thread.yield();

        if (mAPITrace.on) {
            mAPITrace.trace(this + ".destroy complete");
        }
    } // destroy

    /**
     * Acts only when the bridge both asks for an id resync and reports a changed server state. It
     * drops the old client id and, when a client bridge exists, takes a new one. m_resyncId is
     * cleared in either case, so this runs once per resync request.
     */
    @Override
    protected void updateInit() throws RepoException {
        // Check if a server resync of the client id is indicated.
        if (((MemoryServerBridge) server).m_resyncId && ((MemoryServerBridge) server).isServerStateChanged()) {
            dropClientId();
            if (((MemoryServerBridge) server).m_clientBridge != null) {
                user = getClientId();
                clientIdSet = true;
                // Recreate the authentication statement for the new client id.
                if (authStmt instanceof MemoryAuthenticationToken) {
                    String name = ((MemoryAuthenticationToken)authStmt).getUsername();
                    String pw = ((MemoryAuthenticationToken)authStmt).getPassword();

                    AuthenticationStatement newAuthStmt = ((MemoryServerBridge)server).m_clientBridge.getAuthStatement(name, pw);
                    authStmt = new AuthenticationWrapper(name, pw, newAuthStmt);
                }
            }

            // Set this resync complete.
            ((MemoryServerBridge) server).m_resyncId = false;
        }
    }

    /**
     * No network transport exists for an in-process connection.
     */
    @Override
    public TibrvNetTransport getTransport() {
        return null;
    }

    /*
     * No queue dispatch is needed.
     */
    @Override
    protected void startQueueDispatch() {
    }

    /*
     * Will not have a heart beat since everything is inline.
     */
    @Override
    protected void startHeartbeat() {
    }

    /**
     * With auth off the statement is ignored, and the base class never sees it.
     */
    @Override
    public void setAuthStatement(Object authStatement, String authToken) throws RepoException {
        if (useAuth) {
            super.setAuthStatement(authStatement, authToken);
        }
    }

    /**
     * Casts server to MemoryServerBridge, so it needs the bridge built in the constructor.
     */
    public void setUserAuth(boolean useAuth) {
        this.useAuth = useAuth;
        ((MemoryServerBridge)server).setUseAuth(useAuth);
    }

    /**
     * Acts only for a slave that has a client bridge. For an admin-domain or auth-domain instance,
     * it reads the matching shared counter under that counter's monitor. If the counter is below
     * commitCount, it waits once for at most 3000 ms and then returns, caught up or not. For
     * example, with a counter of 7 and a commitCount of 9 it waits, and with 9 it returns at once.
     * An interrupt ends the wait silently. Both checks run when both domain flags are true.
     */
    @Override
    void waitForSecondaryToCatchup(int commitCount) {
          if ((MemoryServerBridge)server != null) {
              if(((MemoryServerBridge)server).m_clientBridge != null) {
                  // As a slave, wait briefly for the admin or auth domain commit count to catch up.

                  if (((MemoryServerBridge)server).m_isServerSlave && ((MemoryServerBridge)server).m_clientBridge.isAdminDomainInstance()) {

                      if( ServerBridge.sysServerCommitCnt != null ) {
                          synchronized(ServerBridge.sysServerCommitCnt) {
                            int sysServerVersion = ServerBridge.sysServerCommitCnt.intValue();
                            if (sysServerVersion < commitCount) {
                                try{
                                      ServerBridge.sysServerCommitCnt.wait(3000);
                                  }
                                catch (InterruptedException ex) {
                                }
                            }
                          }
                      }

                   }

                   if (((MemoryServerBridge)server).m_isServerSlave && ((MemoryServerBridge)server).m_clientBridge.isAuthDomainInstance()) {

                      if( ServerBridge.authServerCommitCnt != null ) {
                          synchronized(ServerBridge.authServerCommitCnt) {
                            int authServerVersion = ServerBridge.authServerCommitCnt.intValue();
                            if (authServerVersion < commitCount) {
                                try{
                                      ServerBridge.authServerCommitCnt.wait(3000);
                                  }
                                catch (InterruptedException ex) {
                                }
                            }
                          }
                      }
                   }
              }
          }
    }
}
