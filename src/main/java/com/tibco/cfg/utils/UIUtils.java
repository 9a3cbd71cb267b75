/*
 * Helpers for laying out dialogs: find the frame that holds a component, give a row of components
 * one common size, and make a padded separator.
 */
package com.tibco.cfg.utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Small helpers shared by the console's dialogs.
 */
public class UIUtils {

    private UIUtils() {
    }

    /**
     * Returns the frame that holds the component, or null when it is not in a frame.
     */
    public static Frame getFrame(Component component) {
        // Walks up the parent chain; the component itself counts when it is a Frame.
        while (component != null) {
            if (component instanceof Frame) {
                return (Frame)component;
            }
            component = component.getParent();
        }
        return null;
    }

    /**
     * Gives every component the largest preferred width and height found among them.
     */
    public static void sizeButtons(JComponent[] buttons) {
        // Example: preferred sizes 80x20 and 60x24 give every component 80x24; an empty array sets
        // nothing.
        Dimension maxButtonSize = new Dimension();
        for (int i = 0; i < buttons.length; i += 1) {
            Dimension buttonSize = buttons[i].getPreferredSize();
            maxButtonSize.width = Math.max(maxButtonSize.width, buttonSize.width);
            maxButtonSize.height = Math.max(maxButtonSize.height, buttonSize.height);
        }
        for (int i = 0; i < buttons.length; i += 1) {
            // All components get the same Dimension object.
            buttons[i].setPreferredSize(maxButtonSize);
        }
    }

    /**
     * Returns a horizontal separator with some space above and below it.
     */
    public static Component createSeparator() {
        JPanel panel = new JPanel(new BorderLayout());
        // Top and bottom padding of 8 pixels each, none at the sides.
        panel.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));
        panel.add(new JSeparator(), BorderLayout.CENTER);
        return panel;
    }
}
