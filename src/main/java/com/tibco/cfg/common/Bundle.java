/*
 * Holds the user-visible strings for repository discovery settings, yes/no/yes-to-all prompts,
 * import merge confirmations, and import and export progress and failure messages, and hands out
 * one shared instance of itself. Callers get it through getInstance, which loads it once through
 * the standard resource bundle lookup and keeps it in a static field, then read text with
 * getString. Many values are MessageFormat patterns whose {n} slots the caller fills, and the
 * HTML-wrapped values render as formatted text in Swing labels.
 */
package com.tibco.cfg.common;

import com.tibco.cfg.client.ConfigurationBundle;

import java.util.ResourceBundle;

/**
 * Each row of the table holds three entries: a one-letter kind, a dotted key and the value. Rows
 * of kind c carry a single mnemonic letter and rows of kind s carry text. In the patterns, a
 * doubled apostrophe yields one literal apostrophe, and {0,date} and {0,time} format a Date
 * argument, but only when the caller passes the text through MessageFormat.
 */
public class Bundle extends ConfigurationBundle {

	/**
	 * Null until the first successful getInstance call. After that, the same object goes to every
	 * caller, so a later change of the default locale does not swap the strings.
	 */
	private static Bundle instance = null;

	/**
	 * Factory method.  Returns the only instance of Bundle.
	 * @return The singleton instance.
	 */
	static Bundle getInstance() {
		if (instance == null) {
			// ResourceBundle.getBundle resolves the base name against the default locale and
			// throws MissingResourceException when nothing matches. The cast succeeds only if the
			// loaded bundle is this class or a subclass; otherwise a ClassCastException leaves the
			// field null, and the next call runs the lookup again.
			instance = (Bundle)ResourceBundle.getBundle("com.tibco.cfg.common.Bundle");
		}
		// The failure dialogs and merge prompts then read keys such as ImportFailure.Title from
		// this one object.
		return instance;
	}

	/**
	 * Overridden from com.tibco.cfg.client.ConfigurationBundle
	 * @return the string table of this bundle
	 */
	@Override
	public String[][] getContents() {
		// Returns the static table itself, not a copy, so every call on any instance sees the same
		// rows in their declared order.
		return contents;
	}

	/**
	 * All internationalizable strings are set here.
	 */
	private static final String[][] contents =
		{
			{"s", "RepoDiscovery.BrowseText", "Browse..."},
			{"s", "RepoDiscovery.DaemonText", "Daemon:"},
			{"s", "RepoDiscovery.DirectoryText", "Local Directory:"},
			{"s", "RepoDiscovery.ExtensionDescription", "TIBCO Repository File"},
			{"s", "RepoDiscovery.HostText", "Host:"},
			{"s", "RepoDiscovery.LocalEnableText", "Look For Local TIBCO Repositories"},
			{"s", "RepoDiscovery.LocalGroupText", "Local"},
			{"s", "RepoDiscovery.NetworkText", "Network:"},
			{"s", "RepoDiscovery.PortText", "Port:"},
			{"s", "RepoDiscovery.RemoteGroupText", "Remote"},
			{"s", "RepoDiscovery.RemoteEnableText", "Look For Remote TIBCO Repositories through RV"},
			{"s", "RepoDiscovery.RemoveText", "Remove"},
			{"s", "RepoDiscovery.RVAText", "RVA"},
			{"s", "RepoDiscovery.RVDText", "RVD"},
			{"s", "RepoDiscovery.ServiceText", "Service:"},
			{"s", "RepoDiscovery.SubjectText", "Subject:"},
			{"s", "RepoDiscovery.TimeoutText", "Timeout(msec):"},
			{"s", "RepoDiscovery.TransportGroupText", "Security Transport"},

			{"s", "RepoDiscovery.BrowseDialogTitle", "Choose directory containing local repositories"},
			{"s", "RepoDiscovery.RestoreDefaultText", "Restore default settings"},
			{"s", "RepoDiscovery.RestoreDefaultTooltip", "Restores each of the remote settings to its default value"},
			{"s", "RepoDiscovery.VerificationDialogTitle", "Repository Discovery"},

			{"s", "RepoDiscovery.BadLocalDirectory", "Specified local directory name is not a directory.\nUpdate anyway?"},
			{"s", "RepoDiscovery.TimeoutTooSmall", "Timeout value should be no less than 1000ms"},
			{"s", "RepoDiscovery.NoHostName", "Need to specify a host name"},

			{"s", "RepoDiscovery.TransportRemoteRV", "RV"},
			{"s", "RepoDiscovery.TransportRemoteHTTP", "HTTP"},
			{"s", "RepoDiscovery.TransportRemoteUDDI", "UDDI"},
			{"s", "RepoDiscovery.RemoteHttpEnableText", "Look For Remote TIBCO Repositories through HTTP"},
			{"s", "RepoDiscovery.RemoteUddiEnableText", "Look For Remote TIBCO Repositories through UDDI"},
			{"s", "RepoDiscovery.HttpUrlText", "HTTP URL:"},
			{"s", "RepoDiscovery.UddiUrlText", "UDDI URL:"},
			{"s", "RepoDiscovery.HttpHostText", "HTTP Host:"},
			{"s", "RepoDiscovery.HttpPortText", "HTTP Port:"},
			{"s", "RepoDiscovery.HttpPathText", "HTTP Path:"},

			{"c", "YesAll.CancelMnemonic", "C"},
			{"s", "YesAll.CancelText", "Cancel"},
			{"c", "YesAll.NoMnemonic", "N"},
			{"s", "YesAll.NoText", "No"},
			{"c", "YesAll.YesMnemonic", "Y"},
			{"s", "YesAll.YesText", "Yes"},
			{"c", "YesAll.YesToAllMnemonic", "A"},
			{"s", "YesAll.YesToAllText", "Yes To All"},

			{"s", "PromptingMerge.CancelTip", "Cancels the import."},
			{"s", "PromptingMerge.DirNoTip", "Does not import the directory from the import file."},
			{"s", "PromptingMerge.RootTitle", "Confirm Repository Import - {0}"},
			{"s", "PromptingMerge.RootPrompt", "<html>Would you like to completely replace the contents<BR>"
						+ "of the Repository with the import file?</html>"},
			{"s", "PromptingMerge.RootNoTip", "Imports the file on a node-by-node basis."},
			{"s", "PromptingMerge.RootYesTip", "Replaces the entire contents of the Repository with the import file."},
			{"s", "PromptingMerge.DirYesTip", "Imports the directory."},
			{"s", "PromptingMerge.DirYesToAllTip", "Imports this and all other duplicate directories."},
			{"s", "PromptingMerge.ObjNoTip", "Does not overwrite the object with data from the import file."},
			{"s", "PromptingMerge.ObjYesTip", "Overwrites the object with the data from the import file."},
			{"s", "PromptingMerge.ObjYesToAllTip", "Overwrites this and all other duplicates from the data in the import file."},
			{"s", "PromptingMerge.DirTitle", "Confirm Directory Import - {0}"},
			{"s", "PromptingMerge.DirPrompt1", "<html>There is already a directory named<BR>''{0}''.</html>"},
			{"s", "PromptingMerge.DirPrompt2", "<html>If the objects in the existing directory have the same name as<BR>"
					+ "objects in the directory you are importing, they will be replaced.<P>"
					+ "Do you still want to import the directory?</html>"},
			{"s", "PromptingMerge.ObjTitle", "Confirm Object Import - {0}"},
			{"s", "PromptingMerge.ObjPrompt1", "<html>The directory<BR>''{0}''<BR>already contains an object named ''{1}''."},
			{"s", "PromptingMerge.ObjPrompt2", "<html>Would you like to replace the existing object"},
			{"s", "PromptingMerge.ObjPrompt3", "<html>modified on {0,date} at {0,time}"},
			{"s", "PromptingMerge.ObjPrompt4", "<html>with this one?"},
			{"s", "PromptingMerge.ObjPrompt5", "<html>modified on {0,date} at {0,time}"},
			{"s", "PromptingMerge.ObjPrompt5Default", "<html>modification unknown"},

			{"s", "ImportFailure.Title", "Failure during import"},
			{"s", "ImportFailure.RepositoryError", "Repository error: {0}"},
			{"s", "ImportFailure.InternalError", "Internal error: {0}"},
			{"s", "ImportFailure.XmlTypeTitle", "Import cancelled"},
			{"s", "ImportFailure.XmlType", "{0}"},
			{"s", "ImportFailure.BadPlacement", "Illegal node placement, name {0} can't be imported there."},
			{"s", "ImportFailure.ParseError", "Error parsing import file, on line {0} col {1}: {2}"},
			{"s", "ImportFailure.IOExceptionMessage", "Error reading file {0}: {1}"},
			{"s", "ImportFailure.DbConnectionLostMessage", "Do you want retry?   After fixing Database connection, you can choose <YES>"
			        + " if you want to try previous import again."},
			{"s", "RunImport.Title", "Importing to repository"},
			{"s", "RunImport.Body", "<html><CENTER><H3>Importing</H3><P>This operation may take several minutes for large repositories.<BR>Please be patient.</CENTER></html>"},
			{"s", "RunExport.Title", "Exporting from repository"},
			{"s", "RunExport.Body", "<html><CENTER><H3>Exporting</H3><P>This operation may take several minutes for large repositories.<BR>Please be patient.</CENTER></html>"}
		};
}
