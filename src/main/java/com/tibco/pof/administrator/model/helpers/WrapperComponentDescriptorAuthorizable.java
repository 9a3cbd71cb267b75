/*
 * Wraps an Authorizable together with the component descriptor it stands for, so a descriptor can
 * be handled as an authorizable. Equality, hash code and string form come from the descriptor
 * alone. getMutableAuthorizable maps the wrapper into a mutable domain. When a corresponding
 * entity was given, it fetches that entity again by URI: an application configuration folder gets
 * a new folder descriptor, and any other entity comes back as a fresh wrapper. Without an entity,
 * the held descriptor supplies its own authorizable.
 */
package com.tibco.pof.administrator.model.helpers;

import com.tibco.pof.admindomain.ApplicationConfigurationFolder;
import com.tibco.pof.administrator.model.ComponentDescriptor;
import com.tibco.pof.administrator.model.ConsoleDescriptor;
import com.tibco.pof.administrator.model.impl.WrapperAuthorizable;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.build.MutableDomain;

import java.util.List;

public class WrapperComponentDescriptorAuthorizable
	extends WrapperAuthorizable
	implements ComponentDescriptorProvider
{
	/**
	 * Supplies this wrapper's identity; it is set once in the constructor and never reassigned.
	 */
	ComponentDescriptor mComponentDescriptor;
	/**
	 * Null when the three-argument constructor is used, and then getMutableAuthorizable skips the
	 * domain lookup.
	 */
	Entity mEntity;
	
	/**
	 * Create a wrapper authorizable for a descriptor without a corresponding entity.
	 */
	public WrapperComponentDescriptorAuthorizable(Authorizable authorizable, List parents, ComponentDescriptor mComponentDescriptor)
	{
		this(authorizable, parents, mComponentDescriptor, null);
	}

	/**
	 * Create a wrapper authorizable for a descriptor; the corresponding entity, if any,
	 * is looked up again in a mutable domain by its URI.
	 */
	public WrapperComponentDescriptorAuthorizable(Authorizable authorizable, List parents, ComponentDescriptor mComponentDescriptor, Entity correspondingEntity)
	{
		super(authorizable, parents);

		this.mComponentDescriptor = mComponentDescriptor;
		this.mEntity = correspondingEntity;
	}
	
	public ComponentDescriptor getComponentDescriptor()
	{
		return mComponentDescriptor;
	}
	
	public int hashCode()
	{
		return mComponentDescriptor.hashCode();
	}
	
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// Two wrappers are equal when their descriptors are equal; any other object is compared
		// with the descriptor itself.
		if (obj instanceof WrapperComponentDescriptorAuthorizable)
			return mComponentDescriptor.equals(((WrapperComponentDescriptorAuthorizable) obj).getComponentDescriptor());
		else
			return mComponentDescriptor.equals(obj);
	}

	public String toString()
	{
		return mComponentDescriptor.toString();
	}

	public Authorizable getMutableAuthorizable(MutableDomain mutableDomain)
	{
		ComponentDescriptor impl = getComponentDescriptor();
		
		if (mEntity != null)
		{
			Entity c = mutableDomain.getChildByURI(mEntity.getURI());
			if (c instanceof ApplicationConfigurationFolder)
			{
				// Replaces impl so the final return uses the new folder descriptor's authorizable.
				impl = new ApplicationConfigurationFolderConsoleDescriptor(
					(ApplicationConfigurationFolder) c
					);
			}
			else
			{
				// Any other child must be both a ComponentDescriptor and a ConsoleDescriptor; it
				// is rewrapped with this wrapper's parents and no entity.
				return new WrapperComponentDescriptorAuthorizable(((ComponentDescriptor) c).getAuthorizable(), getAuthorizableParents(), (ConsoleDescriptor) c);
			}
		}
		
		return impl.getAuthorizable();
	}


}
