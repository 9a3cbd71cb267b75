/*
 * Holds the two message texts used by BetterFileChooser's dialogs and hands out one shared
 * instance, loaded on first request under this class's name.
 */
package com.tibco.cfg.utils;

import com.tibco.cfg.client.ConfigurationBundle;

public class Bundle extends ConfigurationBundle {
    private static Bundle instance = null;

    /**
     * Created lazily without synchronization; every later call returns the cached instance.
     */
    static Bundle getInstance() {
        if (instance == null) {
            instance = (Bundle) ConfigurationBundle
                    .getBundle("com.tibco.cfg.utils.Bundle");
        }
        return instance;
    }

    public java.lang.String[][] getContents() {
        return contents;
    }

    /**
     * Each row holds a leading code, a key and a text; in the not-found text, '' yields one quote
     * and {0} takes the file path.
     */
    private static final String[][] contents = {
            { "s", "FileChooser.FileExistsMessage", "File already exists.\nOverwrite?" },
            { "s", "FileChooser.FileNotFoundMessage", "File ''{0}'' does not exist.\nPlease check the directory and spelling of the file." },
    };
}
