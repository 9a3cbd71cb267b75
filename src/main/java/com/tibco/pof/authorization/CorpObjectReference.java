/*
 * Gives a repository object two stored identifiers, an ID and a GUID, each with a getter and
 * setter. It also gives a runtime link to the CorporateRepository the object came from. That link
 * has no setter here, so implementations fill it in themselves once the source repository is
 * known.
 */
package com.tibco.pof.authorization;

public interface CorpObjectReference {

	/**
	 * Returns the name of the EmblemRepository object.
	 * This value is persisted in the repository that object is associated with.
	 */
	String getCorpObjectID();

	/**
	 * Returns the system internal unique GUID of the EmblemRepository object.
	 * This value is persisted in the repository that object is associated with.
	 */
	String getCorpObjectGuid();

	/**
	 * Sets the name of the external repository object.
	 * This value is persisted in the repository that it is associated with.
	 */
	void setCorpObjectID(String corpObjectID);

	/**
	 * Sets the system internal unique GUID of the EmblemRepository object.
	 * This value is persisted in the repository that it is associated with.
	 */
	void setCorpObjectGuid(String corpObjectGuid);

	/**
	 * A reference to the repository that this object is associated with.
	 * This value is not stored in the repository. Rather it is set at runtime
	 * when the repository that the object came from is known.
	 */
	CorporateRepository getCorporateRepository();
}
