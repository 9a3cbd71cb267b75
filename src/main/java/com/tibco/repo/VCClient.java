/*
 * A MemoryRepoClient whose destroy detaches it from its server without closing that server: it
 * drops the client id if one was set, unregisters from the server, clears its reference, then runs
 * the base destroy.
 */
package com.tibco.repo;

/**
 * The client through which a version-controlled instance's migrator writes the project files it
 * reads into the instance. It works on the server that owns it and leaves that server open when
 * it is destroyed.
 */
class VCClient extends MemoryRepoClient {

    VCClient(VCFileRepoServer server) {
        super(server);
    }

    @Override
    public void destroy() {
        if (null != server) {
            if (clientIdSet)
                dropClientId();
            server.removeClient(this);
            clearServer();
        }
        super.destroy();
    }
}
