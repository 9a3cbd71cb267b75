/*
 * A Swing menu bar whose menus are built by ConfigurationAction objects; add returns the new menu
 * so that entries can be put into it.
 */
package com.tibco.cfg.client;

import javax.swing.JMenuBar;

/**
 * A menu bar whose menus are made from ConfigurationAction objects.
 */
public class ConfigurationMenuBar extends JMenuBar {

    public ConfigurationMenuBar() {
        super();
    }

    /**
     * Adds a menu made from an action's text and mnemonic.
     *
     * @return the new menu
     */
    public ConfigurationMenu add(ConfigurationAction action) {
        return action.add(this);
    }
}
