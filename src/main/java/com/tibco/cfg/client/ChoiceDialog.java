package com.tibco.cfg.client;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

/**
 * Panel that builds and runs a modal dialog with up to three buttons. Set the text, tips,
 * mnemonics and enabled flags before calling showDialog, since they are read only while it builds
 * the buttons.
 */
class ChoiceDialog extends ConfigurationPanel implements ActionListener {

    /** Debugging flag. */
    private static final boolean debugFlag = false;

    /** Canceled constant ("cancel option"). */
    public static final int CANCEL_OPTION = 0;

    /** No constant ("no option"). */
    public static final int NO_OPTION = -1;

    /** Yes constant ("yes option"). */
    public static final int YES_OPTION = 1;

    /** Option. */
    private int option;

    /** Dialog. */
    private JDialog dialog;

    /** Title. */
    private String title;

    /** Summary. */
    private String summary;

    /** Detail. */
    private String detail;

    /** Default option. */
    private int defaultOption;

    /** CANCEL button. */
    private JButton cancelButton;

    /** CANCEL enabled. */
    private boolean cancelEnabled;

    /** CANCEL mnemonic. */
    private char cancelMnemonic;

    /** CANCEL text. */
    private String cancelText;

    /** CANCEL tip. */
    private String cancelTip;

    /** NO button. */
    private JButton noButton;

    /** NO enabled. */
    private boolean noEnabled;

    /** NO mnemonic. */
    private char noMnemonic;

    /** NO text. */
    private String noText;

    /** NO tip. */
    private String noTip;

    /** YES button. */
    private JButton yesButton;

    /** YES enabled. */
    private boolean yesEnabled;

    /** YES mnemonic. */
    private char yesMnemonic;

    /** YES text. */
    private String yesText;

    /** YES tip. */
    private String yesTip;

    /**
     * Creates a choice dialog with only the YES button enabled.
     */

    ChoiceDialog() {
        // Rows are added top to bottom with one column each; showDialog rebuilds them on every
        // call.
        setLayout(new GridBagLayout());

        this.cancelEnabled = false;
        this.noEnabled = false;

        this.yesEnabled = true;

        // A default option whose button is not enabled makes getDefaultButton return null or a
        // button from an earlier call.
        this.defaultOption = YES_OPTION;
    }

    // ACTION LISTENER METHODS

    /**
     * @see ActionListener#actionPerformed
     */
    public void actionPerformed(ActionEvent ev) {
        // The option is left unchanged if the source is none of the three buttons, so a dialog
        // closed from its title bar returns CANCEL_OPTION (0), which showDialog sets before each
        // showing.
        Object source = ev.getSource();
        if (source == this.cancelButton) {
            this.option = CANCEL_OPTION;
        } else if (source == this.noButton) {
            this.option = NO_OPTION;
        } else if (source == this.yesButton) {
            this.option = YES_OPTION;
        }
        // Hiding the modal dialog ends the blocking setVisible call in showDialog, which then
        // reads the option.
        this.dialog.setVisible(false);
        // The dialog reference is dropped so a later showDialog makes a new one; a second click
        // before that would throw NullPointerException here.
        this.dialog = null;
    }

    // PUBLIC GETTERS AND SETTERS

    /**
     * Returns the CANCEL mnemonic.
     */
    public char getCancelMnemonic() {
        return this.cancelMnemonic;
    }

    /**
     * Returns the CANCEL text.
     */
    public String getCancelText() {
        return this.cancelText;
    }

    /**
     * Returns the CANCEL tip.
     */
    public String getCancelTip() {
        return this.cancelTip;
    }

    /**
     * Returns the default button.
     */
    JButton getDefaultButton() {
        // Returns null when the matching button was never created because that option was not
        // enabled. Any value other than NO_OPTION or CANCEL_OPTION falls back to YES.
        switch (this.defaultOption) {
            case NO_OPTION:
                return this.noButton;
            case CANCEL_OPTION:
                return this.cancelButton;
            case YES_OPTION:
            default:
                return this.yesButton;
        }
    }

    /**
     * Returns the detail.
     */
    public String getDetail() {
        return this.detail;
    }

    /**
     * Returns the NO mnemonic.
     */
    public char getNoMnemonic() {
        return this.noMnemonic;
    }

    /**
     * Returns the NO text.
     */
    public String getNoText() {
        return this.noText;
    }

    /**
     * Returns the NO tip.
     */
    public String getNoTip() {
        return this.noTip;
    }

    /**
     * Returns the option constant.
     */
    public int getOption() {
        return this.option;
    }

    /**
     * Returns the summary.
     */
    public String getSummary() {
        return this.summary;
    }

    /**
     * Returns the title.
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Returns the YES mnemonic.
     */
    public char getYesMnemonic() {
        return this.yesMnemonic;
    }

    /**
     * Returns the YES text.
     */
    public String getYesText() {
        return this.yesText;
    }

    /**
     * Returns the YES tip.
     */
    public String getYesTip() {
        return this.yesTip;
    }

    /**
     * Returns true if the CANCEL button is enabled.
     */
    public boolean isCancelEnabled() {
        return this.cancelEnabled;
    }

    /**
     * Returns true if the NO button is enabled.
     */
    public boolean isNoEnabled() {
        return this.noEnabled;
    }

    /**
     * Returns true if the YES button is enabled.
     */
    public boolean isYesEnabled() {
        return this.yesEnabled;
    }

    // SETTERS

    /**
     * Set cancel enabled.
     */
    public void setCancelEnabled(boolean ev) {
        this.cancelEnabled = ev;
    }

    /**
     * Set the CANCEL mnemonic.
     */
    public void setCancelMnemonic(char val) {
        this.cancelMnemonic = val;
    }

    /**
     * Set the CANCEL text.
     */
    public void setCancelText(String val) {
        this.cancelText = val;
    }

    /**
     * Set CANCEL tip text.
     */
    public void setCancelTip(String val) {
        this.cancelTip = val;
    }

    /**
     * Set the default option.
     */
    public void setDefaultOption(int ev) {
        this.defaultOption = ev;
    }

    /**
     * Set the detail message.
     */
    public void setDetail(String val) {
        this.detail = val;
    }

    /**
     * Set NO enabled.
     */
    public void setNoEnabled(boolean ev) {
        this.noEnabled = ev;
    }

    /**
     * Set the NO mnemonic.
     */
    public void setNoMnemonic(char val) {
        this.noMnemonic = val;
    }

    /**
     * Set the NO text.
     */
    public void setNoText(String val) {
        this.noText = val;
    }

    /**
     * Set NO tip text.
     */
    public void setNoTip(String val) {
        this.noTip = val;
    }

    /**
     * Set the summary message.
     */
    public void setSummary(String val) {
        this.summary = val;
    }

    /**
     * Set the title.
     */
    public void setTitle(String val) {
        this.title = val;
    }

    /**
     * Set YES enabled.
     */
    public void setYesEnabled(boolean ev) {
        this.yesEnabled = ev;
    }

    /**
     * Set the YES mnemonic.
     */
    public void setYesMnemonic(char val) {
        this.yesMnemonic = val;
    }

    /**
     * Set the YES text.
     */
    public void setYesText(String val) {
        this.yesText = val;
    }

    /**
     * Set YES tip text.
     */
    public void setYesTip(String val) {
        this.yesTip = val;
    }

    // PUBLIC METHODS

    /**
     * Shows the modal dialog and returns the selected option after it is no
     * longer visible.
     */
    int showDialog() {

        // get parent frames
        JFrame parent = null;
        // The first registered frame becomes the owner; with no frames the dialog has no owner and
        // is centred on the screen.
        Vector frames = ConfigurationManager.getInstance().getFrames();
        if (frames.size() > 0) {
            parent = (JFrame) (frames.get(0));
        }

        // create dialog
        JDialog jd = new JDialog(parent, true);
        this.dialog = jd;
        this.option = CANCEL_OPTION;
        // Clears the components of any earlier call so rows do not pile up when the dialog is
        // shown again.
        this.removeAll();

        // layout constraints
        Bundle.getInstance();
        GridBagConstraints c = ConfigurationManager.constraint();
        // Starts at -1 so the first row added gets index 0; rows are numbered only for the
        // sections that are present.
        int row = -1;

        // set title
        jd.setTitle(this.getTitle());

        // create summary
        if (this.getSummary() != null) {
            JTextArea ta = new JTextArea();
            ta.setText(this.getSummary());
            ta.setFont(this.getFont());
            ta.setEditable(false);
            ta.setLineWrap(true);
            ta.setOpaque(false);
            ta.setWrapStyleWord(true);
            // Thirty columns set the preferred width, so long text wraps at word boundaries
            // instead of widening the dialog.
            ta.setColumns(30);
            row++;
            ConfigurationManager.constrain(c, 0, row, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
            this.add(ta, c);
        }

        // create detail
        if (this.getDetail() != null) {
            JTextArea ta = new JTextArea();
            ta.setText(this.getDetail());
            ta.setFont(this.getFont());
            ta.setEditable(false);
            ta.setLineWrap(true);
            ta.setOpaque(false);
            ta.setWrapStyleWord(true);
            ta.setColumns(30);
            row++;
            ConfigurationManager.constrain(c, 0, row, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
            this.add(ta, c);
        }

        // separate
        if (this.getSummary() != null || this.getDetail() != null) {
            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            panel.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));
            panel.add(new JSeparator(), BorderLayout.CENTER);
            row++;
            ConfigurationManager.constrain(c, 0, row, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
            this.add(panel, c);
        }

        // create buttons
        Vector buttons = new Vector();
        // Buttons are created only when enabled and in the fixed order YES, NO, CANCEL. A disabled
        // option keeps the button from any earlier call in its field.
        if (this.isYesEnabled()) {
            this.yesButton = new JButton();
            this.yesButton.setText(this.getYesText());
            this.yesButton.setMnemonic(this.getYesMnemonic());
            this.yesButton.setToolTipText(this.getYesTip());
            this.yesButton.addActionListener(this);
            buttons.add(this.yesButton);
        }
        if (this.isNoEnabled()) {
            this.noButton = new JButton();
            this.noButton.setText(this.getNoText());
            this.noButton.setMnemonic(this.getNoMnemonic());
            this.noButton.setToolTipText(this.getNoTip());
            this.noButton.addActionListener(this);
            buttons.add(this.noButton);
        }
        if (this.isCancelEnabled()) {
            this.cancelButton = new JButton();
            this.cancelButton.setText(this.getCancelText());
            this.cancelButton.setMnemonic(this.getCancelMnemonic());
            this.cancelButton.setToolTipText(this.getCancelTip());
            this.cancelButton.addActionListener(this);
            buttons.add(this.cancelButton);
        }
        // Called after all buttons are collected so they can be sized together.
        ConfigurationManager.sizeButtons(buttons);

        // insert buttons
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        // Leading glue pushes the buttons to the right edge, with 8 pixels between neighbours.
        panel.add(Box.createHorizontalGlue());
        for (int i = 0; i < buttons.size(); i++) {
            if (i > 0) {
                panel.add(Box.createHorizontalStrut(8));
            }
            panel.add((AbstractButton) buttons.get(i));
        }

        // add buttons
        row++;
        ConfigurationManager.constrain(c, 0, row, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        this.add(panel, c);

        // place this panel in the dialog
        Container contentPane = jd.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(this, BorderLayout.CENTER);

        // initialize default button
        final JDialog ffDialog = jd;
        // The default button is set and focused once the window opens, because focus requests
        // before then have no effect.
        jd.addWindowListener(new WindowAdapter() {

            // WINDOW HANDLER

            public void windowOpened(WindowEvent ev) {

                // make the default button active and give it the focus
                JButton defaultButton = ChoiceDialog.this.getDefaultButton();
                if (defaultButton != null) {
                    ffDialog.getRootPane().setDefaultButton(defaultButton);
                    defaultButton.requestFocus();
                }
            }
        });

        // Replaces the content pane filled just above with this panel itself, so the BorderLayout
        // pane is discarded.
        jd.setContentPane(this);

        jd.pack();

        // The second pack lets the wrapping text areas settle their height after the first pass
        // has fixed their width.
        jd.pack();

        // position dialog
        jd.setLocationRelativeTo(parent);

        // show dialog
        jd.setVisible(true);

        // return the selected option
        return this.getOption();
    }
}
