package com.tibco.pof.administrator.model;

import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.util.plugin.PluginException;

import java.io.IOException;

/**
 * Class named by the Installation-Plugin manifest attribute; it performs install and uninstall of
 * its jar.
 */
public interface InstallationPlugIn {


    /**
     * The qualified name of the plugin class, if present, will be automatically
     * bound to the manifest field so as install and uninstall can be later
     * performed by the administrator.
     */
    static final String MANIFEST_INSTALLATION_PLUGIN_ATTRIBUTE_NAME = "Installation-Plugin";


    /**
     * Registers the jar's content into the mutable domain; the string argument carries
     * install-specific data.
     */
    void install(MutableAdminDomain domain, AdministratorPlugInFile file, String type) throws EntityInvalidSyntaxException, PluginException, IOException, IllegalAccessException, ClassNotFoundException, InstantiationException;


    /**
     * Removes from the domain what install added for the same plugin file.
     */
    void uninstall(MutableAdminDomain domain, AdministratorPlugInFile file) throws ClassNotFoundException, EntityInvalidSyntaxException, PluginException, InstantiationException, IllegalAccessException;
}
