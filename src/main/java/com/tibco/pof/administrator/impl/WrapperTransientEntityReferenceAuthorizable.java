/*
 * Holds an authorizable entity through a TransientEntityReference and forwards every Authorizable
 * call, toString included, to the entity that the reference returns at call time.
 */
package com.tibco.pof.administrator.impl;

import com.tibco.pof.authorization.ACL;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.TransientEntityReference;

import java.util.List;
import java.util.Locale;

public class WrapperTransientEntityReferenceAuthorizable
	implements Authorizable
{
	private TransientEntityReference mAuth;
	
	/**
	 * Accepts only arguments that are entities. Anything else, including null, is rejected with
	 * IllegalArgumentException.
	 */
	public WrapperTransientEntityReferenceAuthorizable( Authorizable _auth ) {
		mAuth = new TransientEntityReference();
		if( _auth instanceof Entity ) {
			mAuth.setEntity( (Entity)_auth );
		} else {
			throw new IllegalArgumentException("Must supply an entity to this class" );
		}
	}
	
	/**
	 * Every delegated call resolves the entity again through the reference. The cast relies on the
	 * constructor having stored an Authorizable entity.
	 */
	private Authorizable getWrappedAuthorizable() {
		return (Authorizable)mAuth.getEntity();
	}
	
	@Override
	public String getAuthorizableURI() {
		return getWrappedAuthorizable().getAuthorizableURI();
	}
	
	@Override
	public List getOperations() {
		return getWrappedAuthorizable().getOperations();
	}
	
	@Override
	public List getAuthorizableParents() {
		return getWrappedAuthorizable().getAuthorizableParents();
	}
	
	@Override
	public List getAuthorizableChildren() {
		return getWrappedAuthorizable().getAuthorizableChildren();
	}
	
	@Override
	public ACL getACLByOperation(String _op) {
		return getWrappedAuthorizable().getACLByOperation( _op );
	}
	
	@Override
	public ACL getStoredACLByOperation(String _op) {
		return getWrappedAuthorizable().getStoredACLByOperation( _op );
	}
	
	@Override
	public List getChainedOperations(String _op) {
		return getWrappedAuthorizable().getChainedOperations( _op );
	}
	
	@Override
	public String toString() {
		return getWrappedAuthorizable().toString();
	}
	
	@Override
	public String toString(Locale _locale) {
		return getWrappedAuthorizable().toString( _locale );
	}
	
	@Override
	public String getTranslatedOperationName(String _name, Locale _locale) {
		return getWrappedAuthorizable().getTranslatedOperationName( _name, _locale );
	}
}
