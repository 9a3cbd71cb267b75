/*
 * Entity that acts as the Authorizable for one application configuration. It holds a reference to
 * that configuration and forwards every authorization query to it, along with both string forms.
 * These queries cover the URI, operations, parents, children, ACLs, chained operations and
 * translated operation names. As a ComponentDescriptorProvider it wraps the same configuration in
 * a new ApplicationConfigurationConsoleDescriptor on each call, so callers get no shared
 * descriptor instance.
 */
package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.administrator.model.ComponentDescriptor;
import com.tibco.pof.administrator.model.helpers.ApplicationConfigurationConsoleDescriptor;
import com.tibco.pof.administrator.model.helpers.ComponentDescriptorProvider;
import com.tibco.pof.authorization.ACL;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.entity.AbstractEntity;

import java.util.List;
import java.util.Locale;

public class ApplicationConfigurationAuthorizable
	extends AbstractEntity
	implements Authorizable, ComponentDescriptorProvider 
{
	/**
	 * Reports the concrete class, not an interface, as the entity type.
	 */
	public Class getEntityType()
	{
		return ApplicationConfigurationAuthorizable.class;
	}
	
    public String getAuthorizableURI() 
    {
        return getApplicationConfiguration().getAuthorizableURI();
    }
    
    public List getOperations() 
    {
        return getApplicationConfiguration().getOperations();
    }

    public List getAuthorizableParents() 
    {
        return getApplicationConfiguration().getAuthorizableParents();
    }

    public List getAuthorizableChildren() 
    {
        return getApplicationConfiguration().getAuthorizableChildren();
    }

    public ACL getACLByOperation(String name)
	{
		return getApplicationConfiguration().getACLByOperation(name);
	}

    public ACL getStoredACLByOperation(String name)
	{
		return getApplicationConfiguration().getStoredACLByOperation(name);
	}

    public List getChainedOperations(String name)
	{
		return getApplicationConfiguration().getChainedOperations(name);
	}

    public ComponentDescriptor getComponentDescriptor()
	{
		return new ApplicationConfigurationConsoleDescriptor(getApplicationConfiguration());
	}
        
    /**
     * Stored as an entity reference and read back by type in getApplicationConfiguration, which
     * every forwarding method calls.
     */
    public void setApplicationConfiguration(ApplicationConfiguration iface) 
    {
        setReference(iface);
    }
    
    public ApplicationConfiguration getApplicationConfiguration() 
    {
        return (ApplicationConfiguration)
            getReference(ApplicationConfiguration.class);
    }
    
    public String toString() 
    {
        return getApplicationConfiguration().toString();
    }

    /**
     * Ignores the descriptor and answers with this entity.
     */
    public Authorizable getAuthorizable(ComponentDescriptor descriptor) 
    {
        return this;
    }
    
    public String toString(Locale locale) 
    {
        return getApplicationConfiguration().toString(locale);
    }

    public String getTranslatedOperationName(String operationName, Locale locale) 
    {
        return getApplicationConfiguration().getTranslatedOperationName(operationName, locale);
    }
}
