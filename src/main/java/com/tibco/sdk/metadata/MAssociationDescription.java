package com.tibco.sdk.metadata;

import com.tibco.infra.base.GlobalName;

import java.util.Vector;

/**
  * An interface to the properties of a bidirectional class to class association relationship.
  */
public interface MAssociationDescription extends MMetaDescription
{

	/**
	  * Returns the global name associated with this association description.
	  */
	public GlobalName getAssociationGlobalName();

	/**
	  * Return the short name of this description.
	  */
	public String getAssociationShortName();

	/**
	  * Return the location of this relative to class tree.
	  */
	public String getAssociationPath();

	/**
	  * Returns the description for endpoint A of the association
	  */
	public MAssociationEndpointDescription getEndpointA();

	/**
	  * Returns the description for endpoint B of the association
	  */
	public MAssociationEndpointDescription getEndpointB();

	/**
	  * Complete endpoint A's description.
	  * @param endpointA the already created endpoint description
	  */
	public void setEndpointA(MAssociationEndpointDescription endpointA);

	/**
	  * Define endpoint A of the association
	  *	@param roleName the role played by the endpoint in the association
	  *	@param classGlobalName the global name of the class used by the endpoint
	  *	@param minMultiplicity the min number of endpoint values that can participate
	  *	@param maxMultiplicity the max number of endpoint values that can participate
	  *	@param type the type of the association relationship
	  *	@param navigable whether the association can be navigated by this endpoint
	  *	@param keyAttributes these are the name/value pairs that constitute an association key
	  */
	public MAssociationEndpointDescription setEndpointA(String roleName,
														GlobalName classGlobalName,
														int minMultiplicity,
														int maxMultiplicity,
														int type,
														boolean navigable,
														Vector keyAttributes);

	/**
	  * Define endpoint A of the association
	  *	@param roleName the role played by the endpoint in the association
	  *	@param className the name of the class used by the endpoint
	  *	@param minMultiplicity the min number of endpoint values that can participate
	  *	@param maxMultiplicity the max number of endpoint values that can participate
	  *	@param type the type of the association relationship
	  *	@param navigable whether the association can be navigated by this endpoint
	  *	@param keyAttributes these are the name/value pairs that constitute an association key
	  */
	public MAssociationEndpointDescription setEndpointA(String roleName,
														String className,
														int minMultiplicity,
														int maxMultiplicity,
														int type,
														boolean navigable,
														Vector keyAttributes);

	/**
	  * Define endpoint A of the association
	  *	@param roleName the role played by the endpoint in the association
	  *	@param classDescription the definition of the class used by the endpoint
	  *	@param minMultiplicity the min number of endpoint values that can participate
	  *	@param maxMultiplicity the max number of endpoint values that can participate
	  *	@param type the type of the association relationship
	  *	@param navigable whether the association can be navigated by this endpoint
	  *	@param keyAttributes these are the name/value pairs that constitute an association key
	  */
	public MAssociationEndpointDescription setEndpointA(String	roleName,
														MModeledClassDescription classDescription,
														int minMultiplicity,
														int maxMultiplicity,
														int type,
														boolean navigable,
														Vector keyAttributes);

	/**
	  * Complete endpoint B's description.
	  * @param endpointB the already created endpoint description
	  */
	public void setEndpointB(MAssociationEndpointDescription endpointB);

	/**
	  * Define endpoint B of the association
	  *	@param roleName the role played by the endpoint in the association
	  *	@param classGlobalName the global name of the class used by the endpoint
	  *	@param minMultiplicity the min number of endpoint values that can participate
	  *	@param maxMultiplicity the max number of endpoint values that can participate
	  *	@param type the type of the association relationship
	  *	@param navigable whether the association can be navigated by this endpoint
	  *	@param keyAttributes these are the name/value pairs that constitute an association key
	  */
	public MAssociationEndpointDescription setEndpointB(String	roleName,
														GlobalName classGlobalName,
														int minMultiplicity,
														int maxMultiplicity,
														int type,
														boolean navigable,
														Vector keyAttributes);

	/**
	  * Define endpoint B of the association
	  *	@param roleName the role played by the endpoint in the association
	  *	@param className the name of the class used by the endpoint
	  *	@param minMultiplicity the min number of endpoint values that can participate
	  *	@param maxMultiplicity the max number of endpoint values that can participate
	  *	@param type the type of the association relationship
	  *	@param navigable whether the association can be navigated by this endpoint
	  *	@param keyAttributes these are the name/value pairs that constitute an association key
	  */
	public MAssociationEndpointDescription setEndpointB(String roleName,
														String className,
														int minMultiplicity,
														int maxMultiplicity,
														int type,
														boolean navigable,
														Vector keyAttributes);

	/**
	  * Define endpoint B of the association
	  *	@param roleName the role played by the endpoint in the association
	  *	@param classDescription the definition of the class used by the endpoint
	  *	@param minMultiplicity the min number of endpoint values that can participate
	  *	@param maxMultiplicity the max number of endpoint values that can participate
	  *	@param type the type of the association relationship
	  *	@param navigable whether the association can be navigated by this endpoint
	  *	@param keyAttributes these are the name/value pairs that constitute an association key
	  */
	public MAssociationEndpointDescription setEndpointB(String	roleName,
														MModeledClassDescription classDescription,
														int minMultiplicity,
														int maxMultiplicity,
														int type,
														boolean navigable,
														Vector keyAttributes);

	/**
	  * Returns an external name for this member, that includes the full path.
	  */
	public String getFullName();

	public String getShortName();

	public String getPathName();

}
