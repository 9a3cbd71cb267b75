/*
 * Declares the lifecycle shared by the corporate authenticator, collection and synchronizer
 * interfaces: init then destroy, a runtime name and the repository list.
 */
package com.tibco.pof.authorization;

public interface CorpRuntime {

	/**
	 * Initializes the EmblemRepository runtime and prepares to serve requests.
	 */
	void init();

	/**
	 * Shuts down the EmblemRepository runtime.
	 */
	void destroy();

	String getCorpRuntimeName();

	CorporateRepositoryList getCorporateRepositoryList();

}
