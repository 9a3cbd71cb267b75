/*
 * Compound input made of a text field, a browse button and, when hasEditor is true, an edit
 * button, all in one GridBag row. Clicking browse calls the subclass's browse, checks the result
 * with isLegalValueType and shows its text form; clicking edit calls edit, which beeps unless
 * overridden. getValue re-parses the text on every call, while setValue also remembers the object
 * as the last valid value. Action listeners added here are fed from the text field's Enter events,
 * with the events re-sourced to this component.
 */
package com.tibco.cfg.utils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * The text field is created first because buildBrowseButton and buildEditButton read its preferred
 * height.
 */
public abstract class ReferenceField extends JComponent { private JTextField textField;
    private JButton browseButton;
    private JButton editButton;
    private Object lastValue;
    private Vector actionListeners;
    private Internal handler;

    public ReferenceField() {
        textField = new JTextField();

        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        // A small minimum keeps the text field from collapsing when the row is narrow.
        textField.setMinimumSize(new Dimension(10, 10));
        add(textField, constraints);

        constraints.fill = GridBagConstraints.BOTH;

        // The buttons are built inside the constructor, so subclass overrides of the tooltip
        // methods and of hasEditor run before subclass field initializers.
        browseButton = buildBrowseButton();
        constraints.insets = new Insets(0, 2, 0, 0);
        constraints.weightx = 0;
        // Weight 0 keeps the button at its preferred width while the weighted text field takes the
        // extra space.
        constraints.gridx = 2;
        add(browseButton, constraints);
        if (hasEditor()) {
        	editButton = buildEditButton();
            constraints.weightx = 0;
            constraints.gridx = 3;
            add(editButton, constraints);
        }
        
        // One handler serves both buttons and dispatches on the event source.
        handler = new Internal();
        browseButton.addActionListener(handler);
        if (editButton != null)
            editButton.addActionListener(handler);
    }

    private class Internal implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            if (evt.getSource() == browseButton)
                onBrowseClicked();
            if (evt.getSource() == editButton)
                doEdit();
        }
    }

    private void doEdit(){
        edit();
        textField.requestFocus();
    }

    private void onBrowseClicked(){
        Object o = browse();
        if (o != null){
            // A subclass returning the wrong type fails here instead of putting bad text in the
            // field; a null result from browse leaves the text unchanged.
            if (!(isLegalValueType(o)))
                throw new RuntimeException("Illegal value type returned by browse");
            setTextValue(getTextRepresentation(o));
        }
        textField.requestFocus();
    }

    private void fireActionEvent(ActionEvent evt){
        if (actionListeners == null) return;
        // Listeners receive a copy whose source is this component, keeping the original id,
        // command and modifiers.
        ActionEvent newEvent = new ActionEvent(this,
                                               evt.getID(),
                                               evt.getActionCommand(),
                                               evt.getModifiers());
        for (int i = 0; i < actionListeners.size(); i++)
            ((ActionListener) actionListeners.get(i))
                    .actionPerformed(newEvent);
    }

    public void addActionListener(ActionListener listener){
        // The bridge from the text field is installed only with the first listener; removing every
        // listener leaves it in place with an empty list.
        if (actionListeners == null){
            actionListeners = new Vector();
            textField.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) {
                fireActionEvent(evt);
            } });
        }
        actionListeners.add(listener);
    }

    public void removeActionListener(ActionListener listener){
        if (actionListeners == null) return;
        actionListeners.remove(listener);
    }

    /** Sets the focus to this component. */
    public void requestFocus(){
        textField.requestFocus();
    }

    /**
     * The edit button is not switched here, so it keeps its previous enabled state.
     */
    public void setEnabled(boolean bEnabled){
        browseButton.setEnabled(bEnabled);
        textField.setEnabled(bEnabled);
        super.setEnabled(bEnabled);
    }

    public JButton buildEditButton() {
        JButton button = new JButton("E");
        Font f = button.getFont();
        button.setFont(new Font(f.getName(), f.getStyle() | Font.BOLD,
                                f.getSize()));
        // Keeps the default width but allows the height down to 10, and matches the preferred
        // height to the text field so the row lines up.
        Dimension dims = button.getMinimumSize();
        button.setMinimumSize(new Dimension(dims.width, 10));
        dims.height = textField.getPreferredSize().height;
        button.setPreferredSize(dims);
        button.setToolTipText(getEditToolTipText());
        return button;
    }
    
    public JButton buildBrowseButton() {
        JButton button = new JButton("...");
        Font f = button.getFont();
        button.setFont(new Font(f.getName(), f.getStyle() | Font.BOLD,
                                f.getSize()));
        Dimension dims = button.getMinimumSize();
        button.setMinimumSize(new Dimension(dims.width, 10));
        dims.height = textField.getPreferredSize().height;
        button.setPreferredSize(dims);
        button.setToolTipText(getBrowseToolTipText());
        return button;
    }
    
    public String getBrowseToolTipText()
    { return "Browse"; }
    
    public String getEditToolTipText()
    { return "Edit"; }

    public boolean hasEditor()
    { return false; }
    
    public void setTextBorder(Border b){
        textField.setBorder(b);
    }

    /**
     * Throws for values the subclass rejects; otherwise it stores the object as the last valid
     * value and shows its text form.
     */
    public void setValue(Object object){
        if (!(isLegalValueType(object)))
            throw new RuntimeException("Illegal type set in setValue");
        lastValue = object;
        textField.setText(getTextRepresentation(object));
    }

    public abstract boolean isLegalValueType(Object o);

    /**
     * Parses the current text on each call, so the result reflects typing even when setValue was
     * never called.
     */
    public Object getValue(){
        String text = textField.getText();
        return getObjectRepresentation(text);
    }

    /**
     * Only setValue updates this value; typed text and browse results do not.
     */
    public Object getLastValidValue(){
        return lastValue;
    }

    public String getTextValue(){
        return textField.getText();
    }

    public void setTextValue(String textValue){
        textField.setText(textValue);
    }

    public abstract String getTextRepresentation(Object o);
    public abstract Object getObjectRepresentation(String text);
    public abstract Object browse();
    public void edit()
    {
    	Toolkit.getDefaultToolkit().beep();
    }
}
