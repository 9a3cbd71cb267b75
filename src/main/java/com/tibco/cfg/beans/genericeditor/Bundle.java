/*
 * Supplies the genericeditor package's localized icons, strings and mnemonics through the
 * ConfigurationBundle mechanism. Each row of the contents table is a triple of kind tag, key and
 * value. "i" rows name gif files, "s" rows hold text, and "c" rows hold single-character values.
 * Callers such as AssocItem get the shared instance from getInstance and look up keys such as
 * RepositoryTree.IconAssoc or Format.AssocValue. Many "s" values are MessageFormat patterns whose
 * numbered arguments callers fill in.
 */
package com.tibco.cfg.beans.genericeditor;

import com.tibco.cfg.client.ConfigurationBundle;

/**
 * The bundle class for localized resources in the
 * 'com.tibco.cfg.beans.genericeditor' package.
 */
public class Bundle extends ConfigurationBundle {
   /**
    * Cached bundle, filled on the first getInstance call and reused afterward.
    */
   private static Bundle instance = null;

   /**
    * Loads by this class's fully qualified name on the first call only. The cast requires
    * ConfigurationBundle.getBundle to return an instance of this class for that name.
    */
   static Bundle getInstance() {
      if ( instance == null ) {
         instance = (Bundle) ConfigurationBundle.getBundle("com.tibco.cfg.beans.genericeditor.Bundle");
      }
      return instance;
   }

   /**
    * Returns the shared static table itself rather than a copy, so callers must not modify it.
    */
   public String[][] getContents() {
      return contents;
   }

	/**
	 * In these patterns, doubled apostrophes render as one: "Unknown element ''{0}''" with "foo"
	 * gives "Unknown element 'foo'". Format.ByteArrayValue with "key" and 16 gives "key = 16
	 * bytes". NodeChangedDetail formats argument 1 both as {1,time} and {1,date}, so callers must
	 * pass a Date or a number there. The three export mnemonics C, N and D differ, so each export
	 * choice keeps its own key.
	 */
	private static final String[][] contents = {
		// Icons
	 	{"i", "RepositoryTree.IconAssoc",	"iconAssoc.gif"	},
	 	{"i", "RepositoryTree.IconByte", 	"iconByte.gif"	},
	 	{"i", "RepositoryTree.IconDir", 		"iconDir.gif"	},
	 	{"i", "RepositoryTree.IconName", 	"iconName.gif"	},
	 	{"i", "RepositoryTree.IconObj", 		"iconObj.gif"	},
	 	{"i", "RepositoryTree.IconRoot", 	"iconRoot.gif"	},
	 	{"i", "RepositoryTree.IconStr", 		"iconStr.gif"	},

	   {"s", "Format.AssocValue",    "{0}"},
	   {"s", "Format.ByteArrayValue","{0} = {1,number,integer} bytes"},
	   {"s", "Format.GlobalNameValue","{0} = {1}"},
	   {"s", "Format.StringValue",   "{0} = {1}"},
	   {"s", "NewMenu.Text",         "New"},

	   {"s", "CollapseAction.Text",  "Collapse"},
	   {"s", "CutAction.Text",       "Cut"},
	   {"s", "CopyAction.Text",      "Copy"},
	   {"s", "PasteAction.Text",     "Paste"},
		{"s", "DeleteAction.Text",    "Delete"},
	   {"s", "EmptyAction.Text",     "Empty"},
      {"s", "EditAction.Text",      "Edit"},
      {"s", "ExpandAction.Text",    "Expand"},
	   {"s", "ExpandAllAction.Text", "Expand All"},
	   {"s", "ExportAction.Text",    "Export..."},
	   {"s", "ImportAction.Text",    "Import..."},
	   {"s", "LoadFileAction.Text",  "Load File..."},

	   {"s", "NewDirectoryAction.Text",   "New Directory"},
	   {"s", "NewAssociationAction.Text", "New Association Attribute"},
	   {"s", "NewByteAction.Text",        "New Byte Array Attribute"},
	   {"s", "NewNameAction.Text",        "New Global Name Attribute"},
	   {"s", "NewObjectAction.Text",      "New Object"},
	   {"s", "NewStringAction.Text",      "New String Attribute"},
		{"s", "SaveFileAction.Text",       "Save File..."},

      // For ImportAction
	   {"s", "ImportAction.Failure.Summary",	"Import failed."},
		{"s", "ImportAction.Failure.Detail", 	"Could not import into the existing Repository Instance."},
		{"s", "ImportAction.ParseError",     	"The file could not be imported."},
		{"s", "ImportAction.ParseErrorMessage",
			"On line {0}, column {1}:\n{2}"
		},
		{"s", "ImportAction.UnknownElementError",
			"Unknown element ''{0}''"
		},
		{"s", "ImportAction.CopyOf",
			"Copy of {0}"
		},

		// For Paste Action
	   {"s", "PasteAction.PasteError",
	   	"The clipboard selection could not be pasted."
	   },
	   {"s", "PasteAction.PasteParseErrorMessage",
	   	"The clipboard selection was not valid import text."
	   },
	   {"s", "PasteAction.PasteGeneralErrorMessage",
	   	"Those clipboard contents cannot be pasted here."
	   },

		// For ExportAction
		{"s", "ExportAction.FileExistsTitle",
			"Export Configuration file"},
		{"s", "ExportAction.FileExistsMessage",
			"File already exists.\nOverwrite?"
		},
		{"c", "ExportAction.NodeAndChildrenMnemonic",
			"C"},
		{"s", "ExportAction.NodeAndChildrenText",
			"Node and its children"},
		{"s", "ExportAction.NodeAndChildrenTip",
			"Export selected node and its children only"},
		{"c", "ExportAction.NodeOnlyMnemonic",
			"N"},
		{"s", "ExportAction.NodeOnlyText",
			"Node only"},
		{"s", "ExportAction.NodeOnlyTip",
			"Export selected node only"},
	   {"c", "ExportAction.DescendantsMnemonic",
	   	"D"
	   },
		{"s", "ExportAction.DescendantsText",
   		"Node and Descendants"
   	},
   	{"s", "ExportAction.DescendantsTip",
   		"Export selected node recursively"
   	},
  		{"s", "ExportAction.ExportDepth",
   		"Export to depth"
   	},

		{"s", "OperationFailedSummary", "Operation failed."},
		{"s", "OperationFailedDetail", 	"The following error occurred: {0}."},

		{"s", "NodeChangedSummary", 		"This object has changed since it was queried."},
		{"s", "NodeChangedDetail", 		"The object ''{0}'' was updated at {1,time} on {1,date}. Try again if you wish to edit the updated object."},
		{"s", "NodeExistsSummary", 		"This object already exists."},
		{"s", "NodeExistsDetail", 			"The operation can not be completed because the object ''{0}'' already exists."},
		{"s", "NodeInvalidNameDetail", 	"The name ''{0}'' is not a legal node name"},
		{"s", "NodeLockedSummary", 		"This object is locked by someone else."},
		{"s", "NodeLockedDetail", 			"The operation can not be completed because this repository node is locked by {0}, who must either save or restore before you can try again."},
		{"s", "InvalidGlobalNameSummary",											  	"Invalid global name"},
		{"s", "InvalidGlobalNameDetail",			"When trying to create a global name from the text ''{0}'', the  following error occurred: {1}."},

   };

}
