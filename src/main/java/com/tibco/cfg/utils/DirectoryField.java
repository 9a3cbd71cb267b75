/*
 * File field whose browse dialog picks directories, or files as well when allowChooseFile is set,
 * and whose chosen value is reduced to a directory.
 */
package com.tibco.cfg.utils;

import java.io.File;
import java.io.IOException;

public class DirectoryField extends FileField {
    private boolean allowChooseFile;

    public void setAllowChooseFile(boolean bEnable) {
        allowChooseFile = bEnable;
    }

    public boolean getAllowChooseFile() {
        return allowChooseFile;
    }

    public String getBrowseToolTipText() {
        return "Browse for directory";
    }

    /**
     * Returns the canonical form of the selection when it can be resolved, and keeps the raw file
     * if resolution throws; a non-directory, such as a chosen file, is replaced by its parent
     * directory.
     */
    public File retrieveValue(BetterFileChooser chooser) {
        File f = chooser.getSelectedFile();
        try {
            f = f.getCanonicalFile();
        } catch (IOException ex) {
            //ignore
        }
        
        if (f == null)
            return null;
        
        if (!f.isDirectory())
            return f.getParentFile();
        
        return f;
    }
    
    /**
     * Keeps the base settings, including the NO_NEW_FILE policy, and then sets the selection mode.
     */
    public void configureChooser(BetterFileChooser chooser) {
        super.configureChooser(chooser);
        chooser.setFileSelectionMode(allowChooseFile ? BetterFileChooser.FILES_AND_DIRECTORIES
                : BetterFileChooser.DIRECTORIES_ONLY
        );
    }
}
