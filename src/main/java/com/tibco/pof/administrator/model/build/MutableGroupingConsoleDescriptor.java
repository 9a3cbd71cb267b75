/*
 * Builds a tree of consoles: a grouping console can add plain child consoles and nested grouping
 * consoles, each through four overloads mirroring addTabDescriptor in MutableConsoleDescriptor
 * (name and runtime class, then row, then plugin file, then authorizable provider and functional
 * class names). Every add returns a mutable child so further tabs or consoles can be attached to
 * it, and the mutable lookups by name give write access to existing children. The two plugin-file
 * overloads of each add method declare plugin, I/O, argument and reflective class loading
 * exceptions. A child console is removed by name only.
 */
package com.tibco.pof.administrator.model.build;

import com.tibco.pof.administrator.model.AdministratorPlugInFile;
import com.tibco.pof.administrator.model.GroupingConsoleDescriptor;
import com.tibco.util.plugin.PluginException;

import java.io.IOException;

public interface MutableGroupingConsoleDescriptor extends GroupingConsoleDescriptor, MutableConsoleDescriptor{


    /**
     * see {@link com.tibco.pof.administrator.model.build.MutableConsoleDescriptor#addTabDescriptor(String, String) }
     */
    MutableConsoleDescriptor addConsoleDescriptor(String name, String componentClassName);


    /**
     * see {@link com.tibco.pof.administrator.model.build.MutableConsoleDescriptor#addTabDescriptor(String, String, int) }
     */
    MutableConsoleDescriptor addConsoleDescriptor(String name, String componentClassName, int row);


    /**
     * see {@link com.tibco.pof.administrator.model.build.MutableConsoleDescriptor#addTabDescriptor(String, String, int,
     * AdministratorPlugInFile) }
     */
    MutableConsoleDescriptor addConsoleDescriptor(String name, String componentClassName, int row, AdministratorPlugInFile pluginFile) throws PluginException, IOException, IllegalArgumentException, ClassNotFoundException, InstantiationException, IllegalAccessException;


    /**
     * see {@link com.tibco.pof.administrator.model.build.MutableConsoleDescriptor#addTabDescriptor(String, String, int, String,
     * String, AdministratorPlugInFile) }
     */
    MutableConsoleDescriptor addConsoleDescriptor(String name, String componentClassName, int row, String authProviderClassName, String functionalClassName, AdministratorPlugInFile pluginFile) throws PluginException, IOException, IllegalArgumentException, ClassNotFoundException, InstantiationException, IllegalAccessException;


    /**
     * See {@link #addConsoleDescriptor(String, String) }
     */
    MutableGroupingConsoleDescriptor addGroupingConsoleDescriptor(String name, String componentClassName);


    /**
     * See {@link #addConsoleDescriptor(String, String, int) }
     */
    MutableGroupingConsoleDescriptor addGroupingConsoleDescriptor(String name, String componentClassName, int row);


    /**
     * See {@link #addConsoleDescriptor(String, String, int, AdministratorPlugInFile) }
     */
    MutableGroupingConsoleDescriptor addGroupingConsoleDescriptor(String name, String componentClassName, int row, AdministratorPlugInFile pluginFile) throws IllegalArgumentException, PluginException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException;


    /**
     * See {@link #addConsoleDescriptor(String, String, int, String, String, AdministratorPlugInFile) }
     */
    MutableGroupingConsoleDescriptor addGroupingConsoleDescriptor(String name, String componentClassName, int row, String authProviderClassName, String functionalClassName, AdministratorPlugInFile pluginFile) throws IllegalArgumentException, PluginException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException;


    /**
     * Mutable counterpart of getConsoleDescriptorByName from GroupingConsoleDescriptor, returning
     * a child that can be changed.
     */
    MutableConsoleDescriptor getMutableConsoleDescriptorByName(String name);


    /**
     * Returns the child typed as a grouping console, so a nested group can itself receive
     * consoles.
     */
    MutableGroupingConsoleDescriptor getMutableGroupingConsoleDescriptorByName(String name);


    /**
     * Unlike tabs, which MutableConsoleDescriptor removes by instance or by name, child consoles
     * are removed by name only.
     */
    void removeConsoleDescriptor(String name);
}
