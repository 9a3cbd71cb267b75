/*
 * A Swing menu whose entries are added by ConfigurationAction objects: each action decides what it
 * adds here and returns what it added.
 */
package com.tibco.cfg.client;

import java.awt.Component;

import javax.swing.JMenu;

/**
 * A menu that takes ConfigurationAction objects. Each action decides which components it adds:
 * one item, several, or none.
 */
public class ConfigurationMenu extends JMenu {

    public ConfigurationMenu() {
        super();
    }

    /**
     * Adds the components of an action to this menu.
     *
     * @return the components added, or null when the action added none
     */
    public Component[] add(ConfigurationAction action) {
        return action.add(this);
    }
}
