package com.tibco.pof.administrator.model.build;

import com.tibco.pof.administrator.model.AdministratorPlugInFile;
import com.tibco.pof.administrator.model.GroupingConsoleDescriptor;
import com.tibco.util.plugin.PluginException;

import java.io.IOException;

/**
 * Grouping console that can add child consoles and nested grouping consoles, with the same
 * argument shapes as addTabDescriptor.
 */
public interface MutableGroupingConsoleDescriptor extends GroupingConsoleDescriptor, MutableConsoleDescriptor{


    /**
     * see {@link com.tibco.pof.administrator.model.build.MutableConsoleDescriptor#addTabDescriptor(String, String) }
     */
    MutableConsoleDescriptor addConsoleDescriptor(String p0, String p1);


    /**
     * see {@link com.tibco.pof.administrator.model.build.MutableConsoleDescriptor#addTabDescriptor(String, String, int) }
     */
    MutableConsoleDescriptor addConsoleDescriptor(String p0, String p1, int p2);


    /**
     * see {@link com.tibco.pof.administrator.model.build.MutableConsoleDescriptor#addTabDescriptor(String, String, int,
     * AdministratorPlugInFile) }
     */
    MutableConsoleDescriptor addConsoleDescriptor(String p0, String p1, int p2, AdministratorPlugInFile p3) throws PluginException, IOException, IllegalArgumentException, ClassNotFoundException, InstantiationException, IllegalAccessException;


    /**
     * see {@link com.tibco.pof.administrator.model.build.MutableConsoleDescriptor#addTabDescriptor(String, String, int, String,
     * String, AdministratorPlugInFile) }
     */
    MutableConsoleDescriptor addConsoleDescriptor(String p0, String p1, int p2, String p3, String p4, AdministratorPlugInFile p5) throws PluginException, IOException, IllegalArgumentException, ClassNotFoundException, InstantiationException, IllegalAccessException;


    /**
     * See {@link #addConsoleDescriptor(String, String) }
     */
    MutableGroupingConsoleDescriptor addGroupingConsoleDescriptor(String p0, String p1);


    /**
     * See {@link #addConsoleDescriptor(String, String, int) }
     */
    MutableGroupingConsoleDescriptor addGroupingConsoleDescriptor(String p0, String p1, int p2);


    /**
     * See {@link #addConsoleDescriptor(String, String, int, AdministratorPlugInFile) }
     */
    MutableGroupingConsoleDescriptor addGroupingConsoleDescriptor(String p0, String p1, int p2, AdministratorPlugInFile p3) throws IllegalArgumentException, PluginException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException;


    /**
     * See {@link #addConsoleDescriptor(String, String, int, String, String, AdministratorPlugInFile) }
     */
    MutableGroupingConsoleDescriptor addGroupingConsoleDescriptor(String p0, String p1, int p2, String p3, String p4, AdministratorPlugInFile p5) throws IllegalArgumentException, PluginException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException;


    /**
     * Returns the child console by name in its mutable form.
     */
    MutableConsoleDescriptor getMutableConsoleDescriptorByName(String p0);


    /**
     * Returns the child grouping console by name in its mutable form.
     */
    MutableGroupingConsoleDescriptor getMutableGroupingConsoleDescriptorByName(String p0);


    /**
     * Removes the child console that has this name.
     */
    void removeConsoleDescriptor(String p0);
}
