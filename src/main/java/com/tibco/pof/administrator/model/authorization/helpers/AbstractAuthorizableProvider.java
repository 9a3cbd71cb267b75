/*
 * Builds the Authorizable for a component descriptor from the descriptor's own model. Subclasses
 * supply only the URI via getURI, and getAuthorizable combines it with the model's admin domain,
 * the administrator authorizable root from ConsoleFactory and the basic and chained operation
 * sets. Descriptors that are also Entity instances get the result wrapped.
 */
package com.tibco.pof.administrator.model.authorization.helpers;

import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.impl.AdminDomainImpl;
import com.tibco.pof.administrator.model.AdministratorModel;
import com.tibco.pof.administrator.model.ComponentDescriptor;
import com.tibco.pof.administrator.model.authorization.AuthorizableProvider;
import com.tibco.pof.administrator.model.authorization.AuthorizableRoot;
import com.tibco.pof.administrator.model.helpers.ConsoleFactory;
import com.tibco.pof.administrator.model.helpers.WrapperComponentDescriptorAuthorizable;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.entity.Entity;

public abstract class AbstractAuthorizableProvider implements AuthorizableProvider {

	/**
	 * Called on every getAuthorizable call with the descriptor's model; the returned string
	 * becomes the identifier of the new authorizable.
	 */
	protected abstract String /*uri*/ getURI(AdministratorModel model);

	public Authorizable getAuthorizable(ComponentDescriptor descriptor) {
		AdministratorModel model = descriptor.getModel();
		AdminDomain adminDomain = model.getAdminDomain();
		String identifier = getURI(model);
		AuthorizableRoot root = ConsoleFactory.getAdministratorAuthorizableRoot(adminDomain);
		// Each call creates a new DescriptorAuthorizableImpl; nothing is cached here, so two calls
		// give two distinct objects.
		Authorizable authorizable = new AdminDomainImpl.DescriptorAuthorizableImpl(
				descriptor,
				adminDomain,
				identifier,
				AuthorizationDomain.BASIC_OPERATIONS,
				AuthorizationDomain.CHAINED_OPERATIONS,
				root);

		// Non-entity descriptors get the plain authorizable; entity descriptors get a wrapper
		// holding it, its parents, and the descriptor both as descriptor and as Entity.
		if (!(descriptor instanceof Entity)) {
			return authorizable;
		} else {
			return new WrapperComponentDescriptorAuthorizable(
					authorizable,
					authorizable.getAuthorizableParents(),
					descriptor,
					(Entity) descriptor);
		}
	}
}
