package com.tibco.cfg.client;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Allows user configuration of all components sharing this action. Use
 * ConfigurationAction objects when two or more Swing objects must share the
 * same state.
 */
public class ConfigurationAction extends AbstractAction {

    /** Debugging flag. */
    private static final boolean debugFlag = false;

    /** Property key for the accelerator. */
    public static final String ACCELERATOR = "accelerator";

    /** Property key for the enabled state. */
    public static final String ENABLED = "enabled";

    /** Property key for the icon. */
    public static final String ICON = "SmallIcon";

    /** Property key for the mnemonic. */
    public static final String MNEMONIC = "mnemonic";

    /** Property key for the selected state. */
    public static final String SELECTED = "selected";

    /** Property key for the text. */
    public static final String TEXT = "Name";

    /** Property key for the tooltip. */
    public static final String TIP = "tooltip";

    /** Property key for the type. */
    public static final String TYPE = "type";

    /** Normal type. */
    public static final int NORMAL_TYPE = 0;

    /** Check type. */
    public static final int CHECK_TYPE = 1;

    /** Radio type. */
    public static final int RADIO_TYPE = 2;

    /** Components registry. */
    private static Hashtable registry = null;

    // METHODS (PUBLIC)

    /**
     * This method will be in the ActionListener interface.
     */
    public void actionPerformed(ActionEvent ev) {

        // check source
        // if the action source is a check or radio type then the selected
        // property will not be updated unless you force it to be
        // here we add a simple support filter to force-update the selection
        // property for all JCheckBox, JRadioButton, JCheckBoxMenuItem and
        // JRadioButtonMenuItem components

        if (ev != null) {
            // Check boxes and radio buttons toggle themselves before this runs, so their new state
            // is copied into SELECTED. The resulting property change then updates every other
            // component that shares the action.
            Object source = ev.getSource();
            if (source instanceof JCheckBox || source instanceof JRadioButton
                    || source instanceof JToggleButton
                    || source instanceof JCheckBoxMenuItem
                    || source instanceof JRadioButtonMenuItem) {
                AbstractButton button = (AbstractButton) source;
                boolean selected = button.isSelected();
                this.setSelected(selected);
            }
        }
    }

    /**
     * Add a component to the menu.
     */
    public Component[] add(ConfigurationMenu menu) {
        // The returned array always has one element.
        Component component[] = new Component[1];
        component[0] = this.createComponent(menu);
        menu.add(component[0]);

        return component;
    }

    /**
     * Add a menu to the menu bar.
     */
    public ConfigurationMenu add(ConfigurationMenuBar menuBar) {

        // get arguments
        if (menuBar == null) {
            // Only this overload checks its argument; the others fail inside createComponent or on
            // the container.
            throw new NullPointerException("menuBar");
        }

        // create menu
        ConfigurationMenu menu = new ConfigurationMenu();

        // apply text
        String text = this.getText();
        if (text != null) {
            menu.setText(text);
        }

        // apply mnemonic
        Character mnemonic = this.getMnemonic();
        if (mnemonic != null) {
            menu.setMnemonic(mnemonic.charValue());
        }

        // add menu
        menuBar.add(menu);

        return menu;
    }

    /**
     * Add a component to the tool bar.
     */
    public Component[] add(ConfigurationToolBar toolBar) {
        Component component[] = new Component[1];
        component[0] = this.createComponent(toolBar);
        toolBar.add(component[0]);

        return component;
    }

    /**
     * Create a component from the configuration tool manager action.
     */
    public Component createComponent(Component client) {

        // create tool
        AbstractButton itemComponent = null;

        // insert component
        if (client instanceof ConfigurationMenu) {
            AbstractButton button = null;
            switch (this.getType()) {
                case NORMAL_TYPE:
                    // A normal action with SELECTED already set is changed to CHECK_TYPE
                    // permanently. Without a break, it falls through to the check-box case.
                    if (this.getValue(SELECTED) == null) {
                        button = new JMenuItem();
                        break;
                    } else {
                        this.setType(CHECK_TYPE); // transitional state
                    }
                case CHECK_TYPE:
                    button = new JCheckBoxMenuItem();
                    break;
                case RADIO_TYPE:
                    button = new JRadioButtonMenuItem();
                    break;
                default:
                    // Types other than 0, 1 or 2 are rejected for menus and tool bars; any other
                    // client gets null back.
                    throw new IllegalArgumentException();
            }
            button.setHorizontalTextPosition(SwingConstants.RIGHT);
            button.setVerticalTextPosition(SwingConstants.CENTER);
            itemComponent = button;
        } else if (client instanceof ConfigurationToolBar) {
            AbstractButton button = null;
            switch (this.getType()) {
                case NORMAL_TYPE:
                    // Same promotion as for menus: a SELECTED value makes this a toggle button and
                    // the action a check type.
                    if (this.getValue(SELECTED) == null) {
                        button = new JButton();
                        // Plain tool bar buttons start without a border; updateComponent paints it
                        // only while the mouse is over an enabled button.
                        button.setBorderPainted(false);
                    } else {
                        this.setType(CHECK_TYPE); // transitional state
                        button = new JToggleButton();
                        button.setHorizontalAlignment(SwingConstants.CENTER);
                        button.setVerticalAlignment(SwingConstants.CENTER);
                    }
                    break;
                case CHECK_TYPE:
                    button = new JToggleButton();
                    button.setHorizontalAlignment(SwingConstants.CENTER);
                    button.setVerticalAlignment(SwingConstants.CENTER);
                    break;
                case RADIO_TYPE:
                    button = new JRadioButton();
                    button.setHorizontalAlignment(SwingConstants.CENTER);
                    button.setVerticalAlignment(SwingConstants.CENTER);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            // Tool bar buttons get no margin so icons fit tightly.
            button.setMargin(new Insets(0, 0, 0, 0));
            itemComponent = button;
        }
        if (itemComponent != null) {
            // Applies all current properties first, then registers so later changes reach the
            // component.
            this.updateComponent(itemComponent);
            this.register(itemComponent, client);
        }
        return itemComponent;
    }

    /**
     * Returns the accelerator.
     */
    public KeyStroke getAccelerator() {
        KeyStroke keyStroke = (KeyStroke) this.getValue(ACCELERATOR);
        return keyStroke;
    }

    /**
     * Returns the icon.
     */
    public Icon getIcon() {
        Icon icon = (Icon) this.getValue(ICON);
        return icon;
    }

    /**
     * Returns the mnemonic.
     */
    public Character getMnemonic() {
        Character mnemonic = (Character) this.getValue(MNEMONIC);
        return mnemonic;
    }

    /**
     * Returns the text.
     */
    public String getText() {
        String text = (String) this.getValue(TEXT);
        return text;
    }

    /**
     * Returns the tip.
     */
    public String getTip() {
        String tip = (String) this.getValue(TIP);
        return tip;
    }

    /**
     * Returns the type.
     */
    public int getType() {
        // Absent TYPE counts as NORMAL_TYPE, matching isNormalType.
        int type = NORMAL_TYPE;
        Integer value = (Integer) this.getValue(TYPE);
        if (value != null) {
            type = value.intValue();
        }
        return type;
    }

    /**
     * Insert a menu component at the specified location in the menu.
     */
    public Component[] insert(ConfigurationMenu menu, int index) {
        Component component[] = new Component[1];
        component[0] = this.createComponent(menu);
        // The cast requires a menu item; menus only ever get one from createComponent.
        menu.insert((JMenuItem) component[0], index);

        return component;
    }

    /**
     * Insert a tool component at the specified location in the tool bar.
     */
    public Component[] insert(ConfigurationToolBar toolBar, int index) {
        Component component[] = new Component[1];
        component[0] = this.createComponent(toolBar);
        toolBar.add(component[0], index);

        return component;
    }

    /**
     * Returns true if the component is configured as a check type.
     */
    public boolean isCheckType() {
        boolean checkType = false;
        Integer value = (Integer) this.getValue(TYPE);
        if (value != null) {
            checkType = value.intValue() == CHECK_TYPE;
        }
        return checkType;
    }

    /**
     * Returns true if the component is configured as a normal type.
     */
    public boolean isNormalType() {
        boolean normalType = true;
        Integer value = (Integer) this.getValue(TYPE);
        if (value != null) {
            normalType = value.intValue() == NORMAL_TYPE;
        }
        return normalType;
    }

    /**
     * Returns true if the component is configured as a radio type.
     */
    public boolean isRadioType() {
        boolean radioType = false;
        Integer value = (Integer) this.getValue(TYPE);
        if (value != null) {
            radioType = value.intValue() == RADIO_TYPE;
        }
        return radioType;
    }

    /**
     * Returns true if the component is configured as selected.
     */
    public boolean isSelected() {
        boolean selected = false;
        Boolean value = (Boolean) this.getValue(SELECTED);
        if (value != null) {
            selected = value.booleanValue();
        }
        return selected;
    }

    /**
     * Register a component with the manager (manager state will be applied to
     * the component).
     */
    protected void register(Component component, Component client) {
        if (registry == null) {
            registry = new Hashtable();
        }
        // The registry is static, shared by all actions and keyed by component, so registering a
        // component again replaces its entry without releasing the old one. Entries hold strong
        // references until unregister is called.
        registry.put(component, new Entry(component, client));
    }

    /**
     * Set the accelerator.
     */
    public void setAccelerator(KeyStroke keyStroke) {
        this.putValue(ACCELERATOR, keyStroke);
    }

    /**
     * Set the icon.
     */
    public void setIcon(Icon icon) {
        this.putValue(ICON, icon);
    }

    /**
     * Set the mnemonic.
     */
    public void setMnemonic(char mnemonic) {
        this.putValue(MNEMONIC, new Character(mnemonic));
    }

    /**
     * Set the mnemonic.
     */
    public void setMnemonic(Character mnemonic) {
        this.putValue(MNEMONIC, mnemonic);
    }

    /**
     * Set the selected state.
     */
    public void setSelected(boolean selected) {
        this.putValue(SELECTED, selected ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Set the text.
     */
    public void setText(String text) {
        this.putValue(TEXT, text);
    }

    /**
     * Set the tip.
     */
    public void setTip(String tip) {
        this.putValue(TIP, tip);
    }

    /**
     * Set the type.
     */
    public void setType(int type) {
        this.putValue(TYPE, new Integer(type));
    }

    /**
     * Returns the presentation for this object.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("ConfigurationAction@");
        buffer.append(Integer.toHexString(this.hashCode()));
        buffer.append("[type=");
        buffer.append(this.getType());
        buffer.append(",text=");
        buffer.append(this.getValue(TEXT));
        buffer.append(",icon=");
        buffer.append(this.getValue(ICON));
        buffer.append(",mnemonic=");
        buffer.append(this.getValue(MNEMONIC));
        buffer.append(",accelerator=");
        buffer.append(this.getValue(ACCELERATOR));
        buffer.append(",enabled=");
        buffer.append(this.getValue(ENABLED));
        buffer.append(",selected=");
        buffer.append(this.getValue(SELECTED));
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Unregister a component.
     */
    static void unregister(Component component) {
        // Release removes every listener the entry added, so the action and component no longer
        // hold each other.
        if (registry != null) {
            Entry entry = (Entry) registry.remove(component);
            if (entry != null) {
                entry.release();
            }
        }
    }

    /**
     * Update hook; does nothing here.
     */
    public void update() {
    }

    /**
     * Update the specified component from tool manager.
     */
    protected void updateComponent(Component component) {
        if (component == null) {
            throw new NullPointerException("component");
        }

        // a null property name updates every property
        this.updateComponent(component, new PropertyChangeEvent(this, null,
                null, null));
    }

    /**
     * Update the specified component from tool manager.
     */
    protected void updateComponent(Component component, PropertyChangeEvent ev) {

        // get arguments
        if (component == null) {
            throw new NullPointerException("component");
        }
        if (ev == null) {
            throw new NullPointerException("ev");
        }
        String property = ev.getPropertyName();
        Object value = ev.getNewValue();

        // update component(s)
        if (component instanceof JMenuItem) {

            // JMENUITEM COMPONENTS
            JMenuItem item = (JMenuItem) component;
            if (property == null || property.equals(ACCELERATOR)) {
                item.setAccelerator(this.getAccelerator());
            }
            if (property == null || property.equals(ENABLED)) {
                component.setEnabled(this.isEnabled());
            }
            if (property == null || property.equals(ICON)) {
                item.setIcon(this.getIcon());
                item.invalidate();
                item.repaint();
            }
            if (property == null || property.equals(MNEMONIC)) {
                Character mnemonic = this.getMnemonic();
                // A null mnemonic clears it with character 0.
                item.setMnemonic(mnemonic == null ? '\0' : mnemonic
                        .charValue());
            }
            if (property == null || property.equals(SELECTED)) {

                // check type?
                if (item instanceof JCheckBoxMenuItem) {
                    JCheckBoxMenuItem check = (JCheckBoxMenuItem) item;
                    check.setSelected(this.isSelected());
                }

                // radio type?
                if (item instanceof JRadioButtonMenuItem) {
                    JRadioButtonMenuItem radio = (JRadioButtonMenuItem) item;
                    radio.setSelected(this.isSelected());
                }
            }
            if (property == null || property.equals(TEXT)) {
                item.setText(this.getText());
            }

        } else if (component instanceof AbstractButton) {

            // ABSTRACTBUTTON COMPONENTS
            AbstractButton button = (AbstractButton) component;
            if (property == null || property.equals(ICON)) {
                button.setIcon(this.getIcon());
                button.invalidate();
                button.repaint();
            }
            // Enabled and selected are handled together because the border depends on both and on
            // rollover.
            if (property == null || property.equals(ENABLED)
                    || property.equals(SELECTED)) {

                // enabled state
                boolean enabled = this.isEnabled();
                if (!enabled) {
                    // A disabled button must not keep its rollover look, so rollover is cleared
                    // before it is read below.
                    button.getModel().setRollover(false);
                }

                // get rollover for use during selected state
                boolean rollover = button.getModel().isRollover();

                // set component enabled state
                component.setEnabled(enabled);

                // selected state for buttons
                if (button instanceof JToggleButton) {
                    boolean selected = this.isSelected();
                    button.setSelected(selected);
                    button.setBorderPainted(selected
                            || rollover);
                } else {
                    button.setBorderPainted(enabled && rollover);
                }
            }
            if (property == null || property.equals(TEXT)) {
                String tip = this.getTip();
                String text = this.getText();
                // The tooltip falls back to the text when no tip is set, so both TEXT and TIP
                // changes recompute it.
                button.setToolTipText((tip != null ? tip : text));
            }
            if (property == null || property.equals(TIP)) {
                String tip = this.getTip();
                String text = this.getText();
                button.setToolTipText((tip != null ? tip : text));
            }
        }
    }

    // INNER CLASSES

    /**
     * This class contains the records for registered component (not referenced
     * directly by client).
     */
    class Entry implements MouseListener, PropertyChangeListener {

        /** Debugging flag. */
        private static final boolean debugFlag = false;

        // DATA MEMBERS

        /** Action. */
        ConfigurationAction action;

        /** Component. */
        Component component;

        /** Listens. */
        boolean listens;

        /** Mouses. */
        boolean mouses;

        // CONSTRUCTORS (PACKAGE)

        /**
         * Create a new Entry.
         */
        Entry(Component component, Component client) {
            this.action = ConfigurationAction.this;
            this.component = component;
            this.listens = false;
            this.mouses = false;
            this.action.addPropertyChangeListener(this);
            final Object arguments[] = {this.action};

            // listener for actionPerformed
            final Class klass = component.getClass();
            final Class types[] = {ActionListener.class};
            try {
                Method method = null;
                // Reflection finds any component with a public void
                // addActionListener(ActionListener). Failures are ignored and leave listens false,
                // so release will not try to remove a listener.
                if ((method = klass.getMethod("addActionListener", types)) != null) {
                    if (method.getReturnType() == Void.TYPE
                            && (method.getModifiers() & Modifier.PUBLIC) > 0) {
                        method.invoke(component, arguments);
                        this.listens = true;
                    }
                }
            } catch (Throwable t) {
                // do nothing
            }

            // listener for mouseEntered/mouseExited
            if (component instanceof AbstractButton
                    && client instanceof ConfigurationToolBar) {
                // Only tool bar buttons track the mouse, to redraw their rollover border.
                component.addMouseListener(this);
                this.mouses = true;
            }
        }

        // MOUSE LISTENER METHODS

        /**
         * This method will be in MouseListener interface.
         */
        public void mouseClicked(MouseEvent ev) {
        }

        /**
         * This method will be in MouseListener interface.
         */
        public void mouseEntered(MouseEvent ev) {
            // The model's rollover state has changed by now, so a full update repaints the border.
            ConfigurationAction.this.updateComponent(this.component);
        }

        /**
         * This method will be in MouseListener interface.
         */
        public void mouseExited(MouseEvent ev) {
            ConfigurationAction.this.updateComponent(this.component);
        }

        /**
         * This method will be in MouseListener interface.
         */
        public void mousePressed(MouseEvent ev) {
        }

        /**
         * This method will be in MouseListener interface.
         */
        public void mouseReleased(MouseEvent ev) {
        }

        // PROPERTY CHANGE LISTENER METHODS

        /**
         * This method will be in the PropertyChangeListener interface.
         */
        public void propertyChange(PropertyChangeEvent ev) {
            // Both fields are null after release, so events that arrive late are ignored.
            if (this.action != null && this.component != null) {
                this.action.updateComponent(this.component, ev);
            }
        }

        // METHODS (PUBLIC)

        /**
         * Release the component.
         */
        public void release() {

            // remove property change listener
            if (this.action != null) {
                this.action.removePropertyChangeListener(this);
            }

            // remove action listener
            if (this.listens) {
                final Object arguments[] = {this.action};
                final Class klass = this.component.getClass();
                final Class types[] = {ActionListener.class};
                try {
                    Method method = null;
                    if ((method = klass.getMethod("removeActionListener",
                            types)) != null) {
                        if (method.getReturnType() == Void.TYPE
                                && (method.getModifiers() & Modifier.PUBLIC) > 0) {
                            method.invoke(this.component, arguments);
                        }
                    }
                } catch (Throwable t) {
                    // do nothing
                }
            }

            // remove mouse listener
            if (this.mouses) {
                this.component.removeMouseListener(this);
            }

            // reset variables
            this.action = null;
            // Cleared after the listeners are removed, because the removal above needs both
            // references.
            this.component = null;
            this.listens = false;
            this.mouses = false;
        }

        /**
         * Returns the presentation for this object.
         */
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("ConfigurationAction$Entry@");
            buffer.append(Integer.toHexString(this.hashCode()));
            buffer.append("[action=");
            buffer.append(this.action);
            buffer.append(",component=");
            buffer.append(this.component);
            buffer.append(",listens=");
            buffer.append(this.listens);
            buffer.append("]");
            return buffer.toString();
        }

    } // class Entry
}
