/*
 * Entity domain for application entities. Construction installs a domain child factory over the
 * given store, and mutable views are MutableAppDomain instances. Uninstall asks the entity store
 * to uninstall this domain, then destroys it.
 */
package com.tibco.pof.entity.impl;

import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entitystore.EntityStore;

/**
 * An entity domain for application entities.
 */
public class AppDomain
	extends AbstractEntityDomain {

	public AppDomain(EntityStore entityStore, AuthenticationContext context) {
		super(entityStore, context);

		// Assigned only after the superclass constructor returns, so it is still unset while
		// super(...) runs.
		mCF = new DomainChildFactory(this, entityStore);
	}

	/** Return a new MutableDomain instance for this domain.
	 */
	protected MutableDomain getMutableDomain(EntityStore entityStore, AuthenticationContext context) {
		return (MutableDomain)new MutableAppDomain(entityStore, context);
	}

	public void uninstall()
	{
		getEntityStore().uninstall(getDefaultAuthenticationContext(), this);
		destroy();
	}

}
