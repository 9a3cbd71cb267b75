/*
 * Holds the repository manager's user-visible text, image file names and mnemonic letters as one
 * static table of three-element rows, and hands that table to the inherited ConfigurationBundle
 * side through getContents. Each row pairs a lookup key with a value, and the key prefixes group
 * entries by the action, dialog, status line or property panel that reads them. Classes in this
 * package reach the table through getInstance, which looks the bundle up once by its class name
 * and caches it. They then call inherited methods such as getString and getIcon on it, as
 * CloneAction does for its icon, text, tip and progress dialog.
 */
package com.tibco.cfg.beans.repositorymanager;

import com.tibco.cfg.client.ConfigurationBundle;

/**
 * The subclass only supplies data: it overrides getContents and adds a static accessor, while
 * getString and getIcon, which CloneAction calls on a Bundle, come from ConfigurationBundle
 * because they are not declared here. Adding a new message therefore means adding a row to
 * resources, with no new code in this class. What happens when a key is requested but has no row
 * is decided by the inherited side, not by anything in this class.
 */
public class Bundle extends ConfigurationBundle {

   /**
    * Apart from getInstance, this override is the class's only non-private member and the only
    * path by which resources leaves the class. It takes no arguments, has no branches, and gives
    * the same answer for every call on every instance, so the table a caller sees cannot differ
    * between Bundle objects.
    */
   @Override
public String[][] getContents() {
      // The static array itself is returned, not a copy, so every caller shares one table, and
      // writing into a returned row would change the text that later lookups see. The outer array
      // has one element per row, and every inner array has exactly three strings: type letter, key
      // and value. Any row added later must keep that shape.
      return resources;
   }

   /**
    * Cache for getInstance: it starts null and is set on the first non-null lookup. Because the
    * field is static, every caller in the package gets the same Bundle object after that, and its
    * getContents hands back the same static array.
    */
   private static Bundle instance = null;

   /**
    * Package-private, so only classes in com.tibco.cfg.beans.repositorymanager, such as
    * CloneAction, can obtain the bundle this way. Each call either returns the cached object or
    * performs the lookup. Going through this accessor, rather than constructing a Bundle directly,
    * gives every caller the object that the ConfigurationBundle lookup produced and cached.
    */
   static Bundle getInstance() {
      // The lookup runs only while instance is null. If getBundle returns null, the cast also
      // yields null, the field stays null, and the next call tries the lookup again. If it returns
      // an object of another class, the cast throws ClassCastException. The name string is this
      // class's own fully qualified name, so moving or renaming the class means changing this
      // literal as well.
      if (instance == null)
         instance = (Bundle) ConfigurationBundle.getBundle("com.tibco.cfg.beans.repositorymanager.Bundle");
      // After a first non-null result, every later call returns that same object without another
      // lookup. This is what happens when CloneAction calls getInstance in both its constructor
      // and actionPerformed.
      return instance;
   }

    /**
     * In these rows, "s" rows hold text, "i" rows hold image file names, and "c" rows hold one
     * letter that appears in the matching Text entry, such as O for OK and D for Delete.
     * Placeholders take caller arguments. Each action Error.*.Detail puts the error text at {1}
     * and the name at {0}, while Error.SetState.Detail uses only {0}. In java.text.MessageFormat
     * quoting, ''{0}'' yields one literal apostrophe on each side of the argument. RunClone.Body
     * and RunDelete.Body begin with <html>, so a Swing JLabel such as the one CloneAction builds
     * renders them as HTML.
     */
    private static final String[][] resources = {
      
        {"s", "Title",                              "TIBCO RepoManager"},
        {"i", "TitleIcon",                          "iconTitle.png"},
        {"i", "ContentsIcon",                       "iconContents.png"},
        {"i", "LocalInstanceIcon",                  "iconLocalInstance.gif"},
        {"i", "LocalServerIcon",                    "iconLocalServer.gif"},
        {"i", "RemoteInstanceIcon",                 "iconRemoteInstance.gif"},
        {"i", "RemoteServerIcon",                   "iconRemoteServer.gif"},
        
        {"s", "Error.CloneAction.Summary",          "Copy of \"{0}\" failed."},
        {"s", "Error.CloneAction.Detail",           "TIBCO RepoManager encountered the error\n\n{1}\n\nwhen trying to copy the TIBCO Repository instance named \"{0}\"."},
        {"s", "Error.CreateAction.Summary",         "Create failed."},
        {"s", "Error.CreateAction.Detail",          "TIBCO RepoManager encountered the error\n\n{1}\n\nwhen trying to create a new TIBCO Repository instance in the server named \"{0}\"."},
        {"s", "Error.DeleteAction.Summary",         "Deletion of \"{0}\" failed."},
        {"s", "Error.DeleteAction.Detail",          "TIBCO RepoManager encountered the error\n\n{1}\n\nwhen trying to delete the TIBCO Repository instance named \"{0}\"."},
        {"s", "Error.EditAction.Summary",           "Edit of \"{0}\" failed."},
        {"s", "Error.EditAction.Detail",            "TIBCO RepoManager encountered the error\n\n{1}\n\nwhen trying to edit the TIBCO Repository instance named \"{0}\"."},
        {"s", "Error.ExportAction.Summary",         "Export of \"{0}\" failed."},
        {"s", "Error.ExportAction.Detail",          "TIBCO RepoManager encountered the error\n\n{1}\n\nwhen trying to export from the TIBCO Repository instance named \"{0}\"."},
        {"s", "Error.ImportAction.Summary",         "Import of \"{0}\" failed."},
        {"s", "Error.ImportAction.Detail",          "TIBCO RepoManager encountered the error\n\n{1}\n\nwhen trying to import into the TIBCO Repository instance named \"{0}\"."},
        {"s", "Error.Restart.Summary",              "Restart of \"{0}\" failed."},
        {"s", "Error.Restart.Detail",               "TIBCO RepoManager encountered the error\n\n{1}\n\nwhen trying to restart the TIBCO Repository instance named \"{0}\"."},
        {"s", "Error.SetState.Summary",             "Could not set state"},
        {"s", "Error.SetState.Detail",              "Had error \"{0}\"."},
        
        {"i", "Icon.Generic",                       "iconTIBCO.png"},
        
        {"s", "AboutAction.Text",                   "About TIBCO RepoManager"},
        
        {"i", "BrowseAction.Icon",                  "iconBrowse.gif"},
        {"s", "BrowseAction.Text",                  "Configure discovery..."},
        {"s", "BrowseAction.Tip",                   "Configures the local and remote discovery parameters."},
        {"s", "BrowseAction.DialogTitle",           "Configure the local and remote discovery parameters."},
        {"c", "BrowseAction.OKMnemonic",            "O"},
        {"s", "BrowseAction.OKText",                "OK"},
        {"c", "BrowseAction.CancelMnemonic",        "C"},
        {"s", "BrowseAction.CancelText",            "Cancel"},
        
        {"i", "CloneAction.Icon",                   "iconClone.gif"},
        {"s", "CloneAction.Text",                   "Clone..."},
        {"s", "CloneAction.Tip",                    "Creates a copy of an existing instance in a server."},
        {"i", "CreateAction.Icon",                  "iconCreate.gif"},
        {"s", "CreateAction.Text",                  "Create Instance..."},
        {"s", "CreateAction.Tip",                   "Creates a new instance in a server."},
        {"s", "CreateAction.BadDirTitle",           "Can't create"},
        {"s", "CreateAction.BadDirMessage",         "The directory ''{0}'' is not valid.\nPlease use the Configure Discovery option (under Server) to choose a new one."},
        {"i", "DeleteAction.Icon",                  "iconDelete.gif"},
        {"s", "DeleteAction.Text",                  "Delete..."},
        {"s", "DeleteAction.Tip",                   "Deletes an instance."},
        {"i", "EditAction.Icon",                    "iconEdit.gif"},
        {"s", "EditAction.Text",                    "Edit..."},
        {"s", "EditAction.Tip",                     "Edits properties of an existing instance."},
        {"i", "ExportAction.Icon",                  "iconExport.gif"},
        {"s", "ExportAction.Text",                  "Export..."},
        {"s", "ExportAction.Tip",                   "Creates an XML file representation of this instance."},
        {"i", "ImportAction.Icon",                  "iconImport.gif"},
        {"s", "ImportAction.Text",                  "Import..."},
        {"s", "ImportAction.Tip",                   "Merges an XML file into this instance."},
        {"s", "InstanceMenuAction.Text",            "Instance"},
        {"i", "QueryAction.Icon",                   "iconQuery.gif"},
        {"s", "QueryAction.Text",                   "Refresh List"},
        {"s", "QueryAction.Tip",                    "Refreshes the list of servers and instances."},
        {"s", "ServerMenuAction.Text",              "Server"},
        
        {"s", "AboutAction.GeneralTab",             "General"},
        {"s", "AboutAction.PackagesTab",            "Packages"},
        {"s", "AboutAction.PackageName",            "Package"},
        {"s", "AboutAction.PackageVersion",         "Version"},
        {"s", "AboutAction.PropertiesTab",          "Properties"},
        {"s", "AboutAction.PropertiesName",         "Property"},
        {"s", "AboutAction.PropertiesValue",        "Value"},
        {"s", "AboutAction.Product",                "{0}"},
        {"s", "AboutAction.Version",                "Version {0}"},
        {"s", "AboutAction.Vendor",                 "{0}"},
        {"s", "AboutAction.Build",                  "{0}"},
        {"s", "AboutAction.Development",            "Unsupported Development Version"},
        
        {"s", "DeleteInstanceDialog.Title",         "Delete Instance"},
        {"s", "DeleteInstanceDialog.Text",          "Are you sure you want to delete this instance? Deletion is permanent and can not be undone."},
        {"c", "DeleteInstanceDialog.CancelMnemonic","C"},
        {"s", "DeleteInstanceDialog.CancelText",    "Cancel"},
        {"c", "DeleteInstanceDialog.DeleteMnemonic","D"},
        {"s", "DeleteInstanceDialog.DeleteText",    "Delete"},
        
        {"s", "EditInstanceDialog.Title",           "Edit Instance"},
        {"s", "EditInstanceDialog.GeneralGroup",    "General"},
        {"s", "EditInstanceDialog.Encoding",        "Encoding:"},
        {"s", "EditInstanceDialog.DisplayName",     "Display Name:"},
        {"s", "EditInstanceDialog.Responsible",     "Responsible:"},
        {"s", "EditInstanceDialog.Description",     "Description:"},
        {"s", "EditInstanceDialog.Support",         "Support:"},
        {"s", "EditInstanceDialog.IsDefault",       "Is Default"},
        {"s", "EditInstanceDialog.TransportGroup",  "Transport"},
        {"s", "EditInstanceDialog.RequestSubjectPrefix","Request Subject Prefix:"},
        {"s", "EditInstanceDialog.RVA",             "RVA"},
        {"s", "EditInstanceDialog.Daemon",          "Daemon:"},
        {"s", "EditInstanceDialog.Network",         "Network:"},
        {"s", "EditInstanceDialog.Service",         "Service:"},
        {"s", "EditInstanceDialog.RVD",             "RVD"},
        {"s", "EditInstanceDialog.Host",            "Host:"},
        {"s", "EditInstanceDialog.Port",            "Port:"},
        {"c", "EditInstanceDialog.CancelMnemonic",  "C"},
        {"s", "EditInstanceDialog.CancelText",      "Cancel"},
        {"c", "EditInstanceDialog.OKMnemonic",      "O"},
        {"s", "EditInstanceDialog.OKText",          "OK"},
        
        {"s", "NewInstanceDialog.Title",            "Create Instance"},
        {"s", "NewInstanceDialog.LocalInstanceDir", "Local Instance Directory:"},
        {"s", "NewInstanceDialog.LocalInstanceTip", "To change, cancel then invoke the 'Configure Discovery' menu."},
        {"s", "NewInstanceDialog.GeneralGroup",     "General"},
        {"s", "NewInstanceDialog.InstanceName",     "Instance  Name:"},
        {"s", "NewInstanceDialog.FileType",         "File Type:"},
        {"s", "NewInstanceDialog.IsDefault",        "Is Default"},
        {"s", "NewInstanceDialog.TransportGroup",   "Transport"},
        {"s", "NewInstanceDialog.RequestSubjectPrefix","Request Subject Prefix:"},
        {"s", "NewInstanceDialog.RVA",              "RVA"},
        {"s", "NewInstanceDialog.Daemon",           "Daemon:"},
        {"s", "NewInstanceDialog.Network",          "Network:"},
        {"s", "NewInstanceDialog.Service",          "Service:"},
        {"s", "NewInstanceDialog.RVD",              "RVD"},
        {"s", "NewInstanceDialog.Host",             "Host:"},
        {"s", "NewInstanceDialog.Port",             "Port:"},
        {"c", "NewInstanceDialog.CancelMnemonic",   "C"},
        {"s", "NewInstanceDialog.CancelText",       "Cancel"},
        {"c", "NewInstanceDialog.OKMnemonic",       "O"},
        {"s", "NewInstanceDialog.OKText",           "OK"},
        {"s", "NewInstanceDialog.BadInstanceName",  "The name ''{0}'' is not a valid instance name"},
        {"s", "NewInstanceDialog.InstanceNameExists","A instance named ''{0}'' already exists"},
        {"s", "NewInstanceDialog.InputInvalid.Title","Invalid value"},
        
        {"s", "RestartInstanceDialog.Title",        "Restart Instance"},
        
        {"s", "ImportAction.Failure.Summary",       "Import failed."},
        {"s", "ImportAction.Failure.Detail",        "Could not import into the existing Repository Instance."},
        {"s", "ImportAction.DirOnObjectError",      "A directory cannot be imported on an object"},
        {"s", "ImportAction.ObjectOnDirError",      "An object cannot be imported on a directory"},
        {"s", "ImportAction.AttributeOnDirError",   "An attribute cannot be imported on a directory"},
        {"s", "ImportAction.DialogTitle",           "Choose File to Import"},
        {"s", "ImportAction.ParseError",            "The file could not be imported."},
        {"s", "ImportAction.ParseErrorMessage",     "On line {0}, column {1}:\n{2}"},
        {"s", "ImportAction.UnknownElementError",   "Unknown element ''{0}''"},
        
        {"s", "ExportAction.FileExistsTitle",       "Export Configuration file"},
        {"s", "ExportAction.FileExistsMessage",     "File already exists.\nOverwrite?"},
        
        {"s", "Status.Exporting",                   "Exporting to local file..."},
        {"s", "Status.Importing",                   "Importing from local file..."},
        {"s", "Status.Querying",                    "Querying for TIBCO Repositories..."},
        {"s", "Status.QueryingLocal",               "Querying for local TIBCO Repositories..."},
        {"s", "Status.QueryingRemote",              "Querying for remote TIBCO Repositories..."},
        
        {"s", "Column.Property.Name",               "Property"},
        {"s", "Column.Value.Name",                  "Value"},
        
        {"s", "LocalGroup.Key.General",             "General"},
        {"s", "LocalInfo.Key.repoFactory.localInstanceDir",   "Local Directory"},
        {"s", "InstanceGroup.Key.General",          "General"},
        {"s", "InstanceGroup.Key.Type",             "Type"},
        {"s", "InstanceInfo.Key.description",       "Description"},
        {"s", "InstanceInfo.Key.dirName",           "Directory Name"},
        {"s", "InstanceInfo.Key.displayName",       "Display Name"},
        {"s", "InstanceInfo.Key.fileType",          "File Type"},
        {"s", "InstanceInfo.Key.instanceName",      "Instance Name"},
        {"s", "InstanceInfo.Key.instanceType",      "Instance Type"},
        {"s", "InstanceInfo.Key.isDefault",         "Is Default"},
        {"s", "InstanceInfo.Key.requestSubjectPrefix","Request Subject Prefix"},
        {"s", "InstanceInfo.Key.responsiblePerson", "Responsible Person"},
        {"s", "InstanceInfo.Key.rvDaemon",          "Daemon"},
        {"s", "InstanceInfo.Key.rvHost",            "Host"},
        {"s", "InstanceInfo.Key.rvNetwork",         "Network"},
        {"s", "InstanceInfo.Key.rvPort",            "Port"},
        {"s", "InstanceInfo.Key.rvService",         "Service"},
        {"s", "InstanceInfo.Key.rvTransport",       "Transport"},
        {"s", "InstanceInfo.Key.serverName",        "Server Name"},
        {"s", "InstanceInfo.Key.supportInfo",       "Support Info"},
        {"s", "InstanceInfo.Key.version",           "Version"},
        {"s", "InstanceInfo.Key.encoding",          "Encoding"},
        {"s", "ServerGroup.Key.General",            "General"},
        {"s", "ServerGroup.Key.Management",         "Management"},
        {"s", "ServerGroup.Key.Hawk",               "Hawk"},
        {"s", "ServerGroup.Key.Security",           "Security"},

        {"s", "ServerInfo.Key.dbType",               "Database Type"},
        {"s", "ServerInfo.Key.dbUsername",           "User Name"},
        {"s", "ServerInfo.Key.dirName",           "Directory Name"},
        {"s", "ServerInfo.Key.hawkDaemon",           "Daemon"},
        {"s", "ServerInfo.Key.hawkHost",           "Host"},
        {"s", "ServerInfo.Key.hawkNetwork",           "Network"},
        {"s", "ServerInfo.Key.hawkPort",           "Port"},
        {"s", "ServerInfo.Key.hawkService",           "Service"},
        {"s", "ServerInfo.Key.hawkTransport",           "Transport"},
        {"s", "ServerInfo.Key.instanceDiscoverySubject",           "Discovery Subject"},
        {"s", "RepoFactoryInfo.Key.repoFactory.rvDaemon",           "Daemon"},
        {"s", "RepoFactoryInfo.Key.repoFactory.rvHost",           "Host"},
        {"s", "RepoFactoryInfo.Key.repoFactory.rvNetwork",           "Network"},
        {"s", "RepoFactoryInfo.Key.repoFactory.rvPort",           "Port"},
        {"s", "RepoFactoryInfo.Key.repoFactory.rvService",           "Service"},
        {"s", "ServerInfo.Key.instanceMgmtSubjectPrefix",           "Subject Prefix"},
        {"s", "RepoFactoryInfo.Key.repoFactory.rvTransport",           "Transport"},
        {"s", "ServerInfo.Key.isHawkEnabled",           "Hawk Enabled"},
        {"s", "ServerInfo.Key.isSecurityEnabled",           "Security Enabled"},
        {"s", "ServerInfo.Key.jdbcDriver",               "JDBC Driver"},
        {"s", "ServerInfo.Key.jdbcURL",               "JDBC URL"},
        {"s", "ServerInfo.Key.secureCertMatch",           "Certificate Match"},
        {"s", "ServerInfo.Key.secureCertPoolType",           "Certificate Pool Type"},
        {"s", "ServerInfo.Key.secureDaemon",           "Daemon"},
        {"s", "ServerInfo.Key.secureHost",           "Host"},
        {"s", "ServerInfo.Key.secureNetwork",           "Network"},
        {"s", "ServerInfo.Key.securePort",           "Port"},
        {"s", "ServerInfo.Key.secureService",           "Service"},
        {"s", "ServerInfo.Key.secureSubject",           "Subject"},
        {"s", "ServerInfo.Key.secureTransport",           "Transport"},
        {"s", "ServerInfo.Key.serverName",           "Server Name"},
         {"s", "RunDelete.Title",           "Deleting repository"},
        {"s", "RunDelete.Body",           "<html><CENTER><H3>Deleting</H3><P>This operation may take several minutes for large repositories.<BR>Please be patient.</CENTER></html>"},
        {"s", "RunClone.Title",           "Cloning repository"},
        {"s", "RunClone.Body",           "<html><CENTER><H3>Cloning</H3><P>This operation may take several minutes for large repositories.<BR>Please be patient.</CENTER></html>"},
        /* Http Fields*/
        {"s", "RepoFactoryInfo.Key.repoFactory.httpHost",           "HTTP Host"},
        {"s", "RepoFactoryInfo.Key.repoFactory.httpPort",           "HTTP Port"},
        {"s", "RepoFactoryInfo.Key.repoFactory.httpPath",           "HTTP Path"},

    };

}
