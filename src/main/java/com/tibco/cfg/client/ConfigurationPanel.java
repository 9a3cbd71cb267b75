/*
 * A JPanel that is always opaque, set in both constructors, so that it paints its own background
 * whichever layout it is given.
 */
package com.tibco.cfg.client;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * The opaque panel used as the content pane of the console's frames and dialogs. It fills its own
 * background, so a ConfigurationToolBar leaves it and its children as they are.
 */
public class ConfigurationPanel extends JPanel {

    public ConfigurationPanel() {
        super();
        setOpaque(true);
    }

    public ConfigurationPanel(LayoutManager layout) {
        super(layout);
        setOpaque(true);
    }
}
