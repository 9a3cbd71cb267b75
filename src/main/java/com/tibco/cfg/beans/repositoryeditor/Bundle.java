/*
 * Supplies the repository editor's display strings and icon file names from a fixed table, through
 * one lazily created shared instance.
 */
package com.tibco.cfg.beans.repositoryeditor;

import com.tibco.cfg.client.ConfigurationBundle;

/**
 * The ResourceBundle Class for the Repository Editor.
 */
public class Bundle extends ConfigurationBundle {
	private static Bundle instance=null;
	
	/**
	 * Loads the bundle by this class's fully qualified name on the first call, casts it to Bundle
	 * and caches it; later calls return the cached instance.
	 */
	static Bundle getInstance() {
		if (instance==null) {
			instance=(Bundle)ConfigurationBundle.getBundle("com.tibco.cfg.beans.repositoryeditor.Bundle");
		}
		return instance;
	}
	
	/**
	 * Hands the fixed table to the base bundle class, which answers the key lookups.
	 */
	public String[][] getContents() {
		return contents;
	}
	
	/**
	 * Each row holds a type marker, a key and a value. This package reads the "s" rows with
	 * getString and the "i" rows with getIcon. In the MessageFormat patterns, {0} and {1} are
	 * filled in by the caller, and a doubled single quote prints as one quote, so a name such as
	 * /a appears as 'a' with its quotes.
	 */
	private static final String[][] contents={
		{"s", "Title", "Examplesoft RepoEditor"},
		{"i", "TitleIcon", "iconTitle.png"},
		{"i", "ContentsIcon", "iconContents.png"},
		{"s", "NewMenuText", "New"},
		{"s", "ImportMenuText", "Import"},
		{"s", "ExportMenuText", "Export"},
		{"s", "AboutAction.Text", "About Examplesoft RepoEditor"},
		{"s", "AboutAction.GeneralTab", "General"},
		{"s", "AboutAction.PackagesTab", "Packages"},
		{"s", "AboutAction.PackageName", "Package"},
		{"s", "AboutAction.PackageVersion", "Version"},
		{"s", "AboutAction.PropertiesTab", "Properties"},
		{"s", "AboutAction.PropertiesName", "Property"},
		{"s", "AboutAction.PropertiesValue", "Value"},
		{"s", "AboutAction.Product", "{0}"},
		{"s", "AboutAction.Version", "Version {0}"},
		{"s", "AboutAction.Vendor", "{0}"},
		{"s", "AboutAction.Build", "{0}"},
		{"s", "AboutAction.Development", "Unsupported Development Version"},
		{"s", "OperationFailedSummary", "Operation failed."},
		{"s", "OperationFailedDetail", "The following error occurred: {0}."},
		{"s", "NodeExistsSummary", "This object already exists."},
		{"s", "NodeExistsDetail", "The operation can not be completed because the object ''{0}'' already exists."},
		{"s", "NodeLockedSummary", "This object is locked by someone else."},
		{"s", "NodeLockedDetail", "The operation can not be completed because this repository node is locked by {0}, who must either save or restore before you can try again."},
		{"s", "InvalidGlobalNameSummary", "Invalid global name"},
		{"s", "InvalidGlobalNameDetail", "When trying to create a global name from the text ''{0}'', the  following error occurred: {1}."},
	};
}
