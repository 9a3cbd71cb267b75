/*
 * Lets a console descriptor gain and lose tab descriptors, each named and bound to a runtime class
 * name. The four addTabDescriptor overloads add, in turn, a position, a plugin file, and an
 * authorizable provider class with an implementation class. Only the two plugin-file forms declare
 * checked exceptions.
 */
package com.tibco.pof.administrator.model.build;

import com.tibco.pof.administrator.model.AdministratorPlugInFile;
import com.tibco.pof.administrator.model.ConsoleDescriptor;
import com.tibco.pof.administrator.model.TabDescriptor;
import com.tibco.util.plugin.PluginException;

import java.io.IOException;

public interface MutableConsoleDescriptor extends ConsoleDescriptor, MutableComponentDescriptor{


    MutableTabDescriptor addTabDescriptor(String tabDescriptorName, String runtimeClassName);


    MutableTabDescriptor addTabDescriptor(String tabDescriptorName, String runtimeClassName, int position);


    /**
     * The plugin-file form can fail with plugin, I/O and class loading errors.
     */
    MutableTabDescriptor addTabDescriptor(String tabDescriptorName, String runtimeClassName, int position, AdministratorPlugInFile adminPlugInFile) throws ClassNotFoundException, InstantiationException, IllegalAccessException, PluginException, IOException;


    MutableTabDescriptor addTabDescriptor(String tabDescriptorName, String runtimeClassName, int position, String authorizableProviderClass, String implClassName, AdministratorPlugInFile adminPlugInFile) throws ClassNotFoundException, InstantiationException, IllegalAccessException, PluginException, IOException;


    /**
     * Removal works either by descriptor instance or by name.
     */
    void remove(TabDescriptor tabDescriptor);


    void removeTabDescriptor(String tabDescriptorName);
}
