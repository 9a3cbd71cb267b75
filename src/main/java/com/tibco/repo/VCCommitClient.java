/*
 * Adds nothing to VCClient; it is a separate type for the commit-reading client, built on the same
 * server.
 */
package com.tibco.repo;

/**
 * The client through which a version-controlled instance's migrator reads the state just
 * committed, to write it back to the project files. Like VCClient it leaves its server open.
 */
class VCCommitClient extends VCClient {

    VCCommitClient(VCFileRepoServer server) {
        super(server);
    }
}
