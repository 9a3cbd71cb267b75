/*
 * Grouping console descriptor for the domain's applications. Its children are its own stored
 * descriptors followed by those derived from the admin domain's root application configuration
 * folder. Authorization comes from that folder, wrapped so that the asking descriptor's parent
 * console supplies the only parent. Each addConsoleDescriptor variant flags this entity for
 * storage before the superclass adds the child.
 */
package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.ApplicationConfigurationFolder;
import com.tibco.pof.administrator.model.AdministratorPlugInFile;
import com.tibco.pof.administrator.model.ComponentDescriptor;
import com.tibco.pof.administrator.model.ConsoleDescriptor;
import com.tibco.pof.administrator.model.build.MutableConsoleDescriptor;
import com.tibco.pof.administrator.model.build.MutableGroupingConsoleDescriptor;
import com.tibco.pof.administrator.model.helpers.ApplicationConfigurationFolderConsoleDescriptor;
import com.tibco.pof.administrator.model.helpers.WrapperComponentDescriptorAuthorizable;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.util.plugin.PluginException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ApplicationsModule
	extends GroupingConsoleDescriptorImpl
	implements MutableGroupingConsoleDescriptor
{
    /**
     * The descriptor is kept only while the root folder's URI still resolves to an entity in the
     * folder's domain.
     */
    public boolean refreshDescriptor()
	{
		return getACF().getDomain().getEntityByURI(getACF().getURI()) != null;
	}

	private ApplicationConfigurationFolder getACF()
	{
		// The cast requires this descriptor to live in an AdminDomain; any other domain raises
		// ClassCastException.
		return ((AdminDomain) getDomain()).getRootApplicationConfigurationFolder();
	}
    
    public Class getEntityType()
	{
        return ConsoleDescriptor.class;
	}
    
    public Authorizable getAuthorizable(ComponentDescriptor descriptor)
	{
		// The folder is passed both as the wrapped authorizable and as the corresponding entity,
		// so the wrapper's getMutableAuthorizable can find it again by URI in a mutable domain.
		return new WrapperComponentDescriptorAuthorizable(getACF(), Collections.singletonList(descriptor.getParentConsoleDescriptor().getAuthorizable()), this, getACF());
	}
    
    public ConsoleDescriptor getConsoleDescriptorByName(String name)
	{
        ConsoleDescriptor result = super.getConsoleDescriptorByName(name);
    	if (result != null)
    		return result;
    	
    	// Falls back to a scan of the merged list, so folder-derived descriptors are found as
    	// well; the first name match wins.
    	for (Iterator iter = getConsoleDescriptors().iterator(); iter.hasNext();) 
        {
            ConsoleDescriptor cd = (ConsoleDescriptor) iter.next();
            if (cd.getName().equals(name))
            {
                return cd;
            }
        }
        return null;
	}
    
    public List getConsoleDescriptors()
	{
		// A new list is built on each call, so changing it does not alter the stored children;
		// stored descriptors come first.
		List result = new ArrayList();
		result.addAll(super.getConsoleDescriptors());
		result.addAll(
			new ApplicationConfigurationFolderConsoleDescriptor(getACF()).getConsoleDescriptors()
			);
		return result;
	}
	
	public MutableConsoleDescriptor addConsoleDescriptor(String name, String description)
	{
		// Marked before delegating, so the added child is written when this entity is stored.
		markForStorage();
		return super.addConsoleDescriptor(name, description);
	}

	public MutableConsoleDescriptor addConsoleDescriptor(String name, String description, int index)
	{
		markForStorage();
		return super.addConsoleDescriptor(name, description, index);
	}

	public MutableConsoleDescriptor addConsoleDescriptor(
		String name,
		String description,
		int index,
		String descriptorClassName,
		String consoleClassName,
		AdministratorPlugInFile deploymentPlugIn)
		throws PluginException, IOException, IllegalArgumentException, ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		markForStorage();
		return super.addConsoleDescriptor(
			name,
			description,
			index,
			descriptorClassName,
			consoleClassName,
			deploymentPlugIn
			);
	}

    
    public String getConsoleRuntimeClassName()
	{
		return "com.tibco.administrator.FolderConsole$Applications";
	}

}
