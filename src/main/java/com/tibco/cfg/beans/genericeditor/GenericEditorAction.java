/*
 * Base for the editor's actions: holds the editor in mBean for subclasses, and check() allows
 * every action unless a subclass overrides it.
 */
package com.tibco.cfg.beans.genericeditor;

import com.tibco.cfg.client.ConfigurationAction;

class GenericEditorAction extends ConfigurationAction {

    protected GenericEditorBase mBean;

    public GenericEditorAction(GenericEditorBase bean) {        
        mBean = bean;
    }

    public GenericEditorBase getBean() {
        return mBean;
    }

    protected boolean check() {
        return true;
    }
}
