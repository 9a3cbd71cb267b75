package com.tibco.cfg.client;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Displays a dialog and prompts the user for whether or not to retry a timed
 * out operation.
 */
class TimeoutDialog
	extends JDialog
	implements ActionListener
{
	/** Debug output flag; TRUE if debug output is enabled, FALSE if not. */
	static private final boolean debugFlag = false;
	
	/** Constant indicating an abort return code. */
	static public final int ABORT_OPTION = 0;
	
	/** Constant indicating a retry return code. */
	static public final int RETRY_OPTION = 1;
	
	/** The selected return code. */
	private int selectedOption;
	
	/** The abort button. */
	private JButton abortButton;
	
	/** The retry button. */
	private JButton retryButton;
	
	/** The timeout text field. */
	private JTextField timeoutField;

	/**
	 * Creates a new dialog.
	 * 
	 * @param parent
	 *            The parent frame for the dialog.
	 */
	TimeoutDialog(
		JFrame parent
		)
	{
		// Modal, so setVisible(true) in showDialog blocks until actionPerformed hides the dialog,
		// and only then is selectedOption read.
		super(parent, true);
		
		final Bundle bundle = Bundle.getInstance();
		Object[] args = { ConfigurationManager.getInstance().getTitle() };

		setTitle(MessageFormat.format(bundle.getString(
				"TimeoutDialog.Title"), args));

		ConfigurationPanel panel = new ConfigurationPanel();
		panel.setLayout(new GridBagLayout());
		setContentPane(panel);
		
		GridBagConstraints constraint = ConfigurationManager.constraint();
		JTextArea textArea = new JTextArea(bundle.getString(
				"TimeoutDialog.Text"));
		textArea.setFont(getFont());
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setOpaque(false);
		textArea.setWrapStyleWord(true);
		textArea.setColumns(30);

		int ii = 0;
		
		// Add the message text
		ConfigurationManager.constrain(constraint, 0, ii, 2, 1, 1.0, 0.0, 
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		panel.add(textArea, constraint);
		
		// Add the timeout text box
		++ii;
		ConfigurationManager.constrain(constraint, 1, ii, 1, 1, 1.0, 0.0, 
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		timeoutField = new JTextField(20);
		timeoutField.setDocument(new IntegerDocument());
		// If the current timeout cannot be read, the trace is printed and the field is left empty;
		// the dialog still opens.
		try
		{
			timeoutField.setText(Integer.toString(Context.getInstance(
					).getClient().getOperationTimeout()));
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		
		panel.add(timeoutField, constraint);
		
		// Add the timeout text label
		ConfigurationManager.constrain(constraint, 0, ii, 1, 1, 0.0, 0.0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE);
		JLabel label = new JLabel(bundle.getString(
				"TimeoutDialog.TimeoutText"));
		label.setLabelFor(timeoutField);
		panel.add(label, constraint);
		
		JPanel separatorPanel = new JPanel();
		separatorPanel.setLayout(new BorderLayout());
		separatorPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));
		separatorPanel.add(new JSeparator(), BorderLayout.CENTER);

		++ii;
		ConfigurationManager.constrain(constraint, 0, ii, 2, 1, 1.0, 0.0, 
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		panel.add(separatorPanel, constraint);
		
		abortButton = new JButton();
		abortButton.setText(bundle.getString("TimeoutDialog.AbortText"));
		abortButton.setMnemonic(bundle.getChar("TimeoutDialog.AbortMnemonic"));
		abortButton.setToolTipText(bundle.getString("TimeoutDialog.AbortTip"));
		abortButton.addActionListener(this);
		retryButton = new JButton();
		retryButton.setText(bundle.getString("TimeoutDialog.RetryText"));
		retryButton.setMnemonic(bundle.getChar("TimeoutDialog.RetryMnemonic"));
		retryButton.setToolTipText(bundle.getString("TimeoutDialog.RetryTip"));
		retryButton.addActionListener(this);
		ConfigurationManager.sizeButtons(new JButton[]{ abortButton, 
				retryButton });
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(retryButton);
		buttonPanel.add(Box.createHorizontalStrut(8));
		buttonPanel.add(abortButton);
		
		++ii;
		ConfigurationManager.constrain(constraint, 0, ii, 2, 1, 1.0, 0.0, 
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		panel.add(buttonPanel, constraint);
		addWindowListener(new WindowAdapter()
		{
			// Set on open rather than in the constructor so that Enter triggers retry and focus
			// lands on it once the dialog is showing.
			public void windowOpened(WindowEvent e)
			{
				getRootPane().setDefaultButton(retryButton);
				retryButton.requestFocus();
			}
		});
		
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Handles action events from components.
	 *
	 * @param event
	 *            The source event.
	 */
	public void actionPerformed(
		ActionEvent event
		)
	{
		Object source = event.getSource();
		
		if (source == abortButton)
		{
			selectedOption = ABORT_OPTION;
		}
		else if (source == retryButton)
		{
			// Retry is recorded before parsing. An empty field, or a digit string too large for an
			// int, throws here; the trace is printed, the old timeout stays, and the result is
			// still RETRY_OPTION.
			selectedOption = RETRY_OPTION;
			
			try
			{
				int i = Integer.valueOf(timeoutField.getText()).intValue();
				Context.getInstance().getClient().setOperationTimeout(i);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}

		// Hiding the modal dialog returns control to showDialog.
		setVisible(false);
	}

	/**
	 * Convenience method for showing a dialog and getting back the results.
	 * 
	 * @return ABORT_OPTION, RETRY_OPTION
	 */
	static int showDialog(
		)
	{
		// Closing the window with the title-bar control never reaches actionPerformed, so
		// selectedOption keeps its default of 0, which is ABORT_OPTION.
		int result = ABORT_OPTION;
		JFrame parent = null;
		
		Vector frames = ConfigurationManager.getInstance().getFrames();
		
		// With no registered frames the dialog is created with a null parent and centred on the
		// screen.
		if (frames.size() > 0)
		{
			parent = (JFrame)frames.get(0);
		}
		
		TimeoutDialog dialog = new TimeoutDialog(parent);
		
		dialog.pack();
		dialog.setVisible(true);
		result = dialog.selectedOption;

		return result;
	}

	/**
	 * Implements an integer-only document.
	 */
	private class IntegerDocument
		extends PlainDocument
	{
		/**
		 * Default constructor.
		 */
		public IntegerDocument(
			)
		{
		}
		
		/**
		 * Inserts the passed-in string into the document if that string is a
		 * valid non-negative integer number.
		 * 
		 * @param offset
		 *            The offset of the insertion into the document.
		 * @param string
		 *            The string to insert into the document.
		 * @param attributeSet
		 *            The attribute set.
		 */
		public void insertString(
			int offset, 
			String string, 
			AttributeSet attributeSet
			)
			throws BadLocationException
		{
			// The whole inserted string is rejected if any character is not a digit, so pasting
			// "12a" inserts nothing and "-5" is refused. An empty string passes through.
			int ii;
			int length = string.length();
			for (ii = 0; ii < length; ii++)
			{
				if (!Character.isDigit(string.charAt(ii)))
				{
					Toolkit.getDefaultToolkit().beep();
					return;
				}
			}
			
			super.insertString(offset, string, attributeSet);
		}
	}
}
