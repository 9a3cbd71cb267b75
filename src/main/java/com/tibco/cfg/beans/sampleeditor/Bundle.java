/*
 * Supplies the sample editor's localized strings, icon file names and a menu mnemonic character as
 * a table of {type, key, value} rows. The table is loaded once through the ConfigurationBundle
 * base and shared by the editor and its actions.
 */
package com.tibco.cfg.beans.sampleeditor;

import com.tibco.cfg.client.ConfigurationBundle;

public class Bundle extends ConfigurationBundle
    {
    /**
     * Hands the base class the static table, where the editor's getString, getIcon and
     * getCharacter calls look up keys such as "Title" or "SampleMenuMnemonic".
     */
    @Override
    public String[][] getContents() { return contents; }
    
    /**
     * Cached instance, built on the first getInstance call and returned unchanged afterwards.
     */
    private static Bundle instance = null;
    static Bundle getInstance() 
        {
        if (instance == null)
            instance = (Bundle) Bundle.getBundle("com.tibco.cfg.beans.sampleeditor.Bundle");
        return instance;
        }

    /**
     * Contents[][] is a static declaration of a list of objects, arranged
     * as follows: { Type, Key, Value }. Types used here are:
     *
     *      s       string
     *      c       character code
     *      i       icon (in image directory)
     */
    private static final String[][] contents =
    {
          {  "s" ,  "Title" , "Sample Editor" }
        , {  "i" ,  "TitleIcon" , "iconTitle.png" }
        , {  "i" ,  "ContentsIcon" , "iconContents.png" }
        , {  "s" ,  "GeneralPanel" , "General" }
        , {  "s" ,  "GenericEditorPanel" , "Generic Editor" }
        , {  "s" ,  "SetDirtyActionTitle" , "Set Dirty" }
        , {  "s" ,  "SetDirtyActionStatus" , "Set this editor's dirty flag." }
        , {  "s" ,  "ClearDirtyActionTitle" , "Clear Dirty" }
        , {  "s" ,  "ClearDirtyActionStatus" , "Cleared this editor's dirty flag." }

        , {  "s" ,  "SubEditorTitle" , "SubEditor {0,number,integer}" }
        , {  "s" ,  "FramedEditorTitle" , "Framed Editor {0,number,integer}" }

        , {  "s" ,  "AddFramedEditorTitle" , "Add Framed Editor" }
        , {  "s" ,  "AddSubEditorTitle" , "Add SubEditor" }
        , {  "s" ,  "HideRegistryTitle" , "Hide Active Enterprise" }
        , {  "s" ,  "RemoveSubEditorTitle" , "Remove SubEditor" }

        , {  "s" ,  "FramedEditorContent" , "Acme Corp. and The Power of Now" }

        , {  "s" ,  "SampleMenuText" , "Sample" }
        , {  "c" ,  "SampleMenuMnemonic" , "S" }
    };
    }
