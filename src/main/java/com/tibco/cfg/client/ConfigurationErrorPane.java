package com.tibco.cfg.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Panel displaying an error message in a dialog.
 *
 */
public class ConfigurationErrorPane
	extends ConfigurationPanel
	implements ActionListener, ClipboardOwner {

	////////////////////////////////////////
	// DATA MEMBERS
	////////////////////////////////////////

	private static final boolean debugEnabled = false;

	/**
	 * Task posted to the Event Queue to request an "Exit" operation.
	 */
	private static Runnable exitTask = null;

	/**
	 * The dialog.
	 */
	private JDialog dialog;

	/**
	 * The dialog's owner.
	 */
	private Component owner;

	/**
	 * The detail message to display.
	 */
	private String detail;
	/**
	 * The summary message to display.
	 */
	private String summary;
	/**
	 * The throwable to be displayed.
	 */
	private Throwable throwable;

	/**
	 * The "Clipboard" button.
	 */
	private JButton clipButton;

	/**
	 * The "Help" button.
	 */
	private JButton helpButton;

	/**
	 * The "Info" button.
	 */
	private JButton infoButton;

	/**
	 * The "OK" button.
	 */
	private JButton okButton;

	/**
	 * The width of the "OK" button, captured when the "Info" button is
	 * pressed and reused for the "OK" button of the info dialog.
	 */
	private int infoButtonWidth = 0;

	/**
	 * The "Terminate" button.
	 */
	private JButton terminateButton;

	/**
	 * The "Exit" button.
	 */
	private JButton exitButton;

	/**
	 * Are we enabling an "Exit Now!" button?
	 */
	private boolean exitEnabled;

	/**
	 * Are we enabling a "Terminate Now!" button?
	 */
	private boolean terminateEnabled;

	/**
	 * The action listener for the "Help" button.
	 */
	private ActionListener helpListener;

	/**
	 * Column width for the wrapped summary and detail areas. It is not applied to a summary that
	 * was built from a stack trace, so long trace lines keep their own breaks.
	 */
	private static final int TEXT_COLUMNS = 40;

	/**
	 * Construct a {@link ConfigurationErrorPane}.
	 * 
	 * @param aOwner
	 *            The dialog's owner {@link Component}
	 * @param aSummary
	 *            The summary message text
	 */
	public ConfigurationErrorPane(Component aOwner, String aSummary) {
		// Only the owner and summary come from the constructor. Detail, throwable, help listener
		// and the button flags must be set before buildDialog, because layoutComponents reads them
		// once.
		owner = aOwner;
		summary = aSummary;
		exitEnabled = false;
		terminateEnabled = false;
	}

	////////////////////////////////////////
	// EVENT HANDLING AND THREADING
	////////////////////////////////////////

	/**
	 * Handle the button presses of this pane.
	 */
	public void actionPerformed(ActionEvent aEvent) {

		Object componentSource = aEvent.getSource();

		if (componentSource != null) {

			// Each button field is compared by identity. Buttons that were never created stay null
			// and never match, because a null source is filtered out above.
			if (componentSource == okButton) { // Button pressed
				if (dialog != null) {
					dialog.setVisible(false);
					dialog.dispose();
				}
			} else if (componentSource == clipButton) { // Button pressed

				String lineSeparator = null;

				// Without a manager instance, the JVM's own separator is used; otherwise the
				// manager's properties can override it. Both fall back to "\n".
				if (ConfigurationManager.getInstance() == null) {

					lineSeparator = System.getProperty("line.separator", "\n");

				} else {

					lineSeparator =
						ConfigurationManager
							.getInstance()
							.getProperties()
							.getProperty("line.separator", "\n");

				}

				StringBuffer stringBuffer = new StringBuffer();

				if (summary != null) {

					// A separator goes only between parts, never before the first one. For
					// example, a summary and a throwable with no detail give "summary", separator,
					// trace.
					if (stringBuffer.length() > 0) {
						stringBuffer.append(lineSeparator);
					}

					stringBuffer.append(summary);

				}

				if (detail != null) {

					if (stringBuffer.length() > 0) {
						stringBuffer.append(lineSeparator);
					}

					stringBuffer.append(detail);

				}

				if (throwable != null) {

					if (stringBuffer.length() > 0) {
						stringBuffer.append(lineSeparator);
					}

					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

					// Autoflush is on so the trace bytes are in the buffer before toString reads
					// them.
					PrintStream printStream = new PrintStream(byteArrayOutputStream, true);

					throwable.printStackTrace(printStream);

					stringBuffer.append(byteArrayOutputStream.toString());

				}

				// This pane is registered as clipboard owner; lostOwnership does nothing, so
				// losing the clipboard later has no effect.
				Toolkit
					.getDefaultToolkit()
					.getSystemClipboard()
					.setContents(new StringSelection(stringBuffer.toString()), this);

			} else if (componentSource == helpButton) { // Button pressed

				if (helpListener != null) {
					helpListener.actionPerformed(aEvent);
				}

			} else if (componentSource == exitButton) { // Button pressed

				if (dialog != null) {
					// Exit goes through dismissDialog, which queues the shutdown and then closes
					// this dialog.
					dismissDialog(this);
				}

			} else if (componentSource == terminateButton) { // Button pressed

				// Terminate skips the manager's exit handling entirely and ends the JVM with
				// status -1.
				System.exit(-1); // Immediate termination

			} else if (componentSource == infoButton) { // Button pressed

				// The width must be captured before InfoDialog is constructed, because its
				// constructor copies infoButtonWidth into its own OK button.
				infoButtonWidth = okButton.getPreferredSize().width;

				InfoDialog infoDialog = new InfoDialog(this);
				infoDialog.pack();
				infoDialog.setLocationRelativeTo(this);
				infoDialog.setVisible(true);
			}
		}
	}

	////////////////////////////////////////
	// PUBLIC API
	////////////////////////////////////////

	/**
	 * Construct a dialog to display this {@link ConfigurationErrorPane}.
	 * 
	 * @return The dialog
	 */
	private JDialog buildDialog() {

		// Determine the owner frame (or at least a real container)

		Frame ownerFrame = findFrame(owner);

		// Construct the dialog title

		Object arguments[] = new Object[1];

		// The title argument falls back to a fixed placeholder when no manager exists yet.
		if (ConfigurationManager.getInstance() != null) {
			arguments[0] = ConfigurationManager.getInstance().getTitle();
		} else {
			arguments[0] = "<none>";
		}

		String dialogTitle =
			MessageFormat.format(
				Bundle.getInstance().getString("ConfigurationErrorPane.Title"),
				arguments);

		// Construct a modal dialog with us as the content

		dialog = new JDialog(ownerFrame, dialogTitle, true);

		// Must run before the window listener fires, because layoutComponents creates okButton and
		// the listener dereferences it.
		layoutComponents();

		Container contentPane = dialog.getContentPane();

		contentPane.setLayout(new BorderLayout());

		// NOTE: We use BorderLayout to ensure that our content fills the dialog
		// exactly
		contentPane.add(this, BorderLayout.CENTER);

		dialog.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// Once the dialog opens, make sure the "OK" button is the default
				dialog.getRootPane().setDefaultButton(okButton);
				okButton.requestFocus();
			}
		});

		dialog.pack();
		dialog.pack();

		// Relocate the dialog now that we know its size

		dialog.setLocationRelativeTo(owner);

		return dialog;

	}

	/**
	 * Close the dialog and terminate the application.
	 * 
	 * @param aErrorPane
	 *            The error pane invoking the request
	 */
	private static synchronized void dismissDialog(ConfigurationErrorPane aErrorPane) {

		// Push a request for us to perform this operation onto the
		// Event Queue.

		if (exitTask == null) {

			// Guarded by the class lock, so repeated Exit presses from any pane queue at most one
			// shutdown. The task clears the field itself, so a later request can queue again.
			exitTask = new Runnable() {
				public void run() {

					// Reset for next time
					synchronized (ConfigurationErrorPane.class) {
						exitTask = null;
					}

					if (ConfigurationManager.getInstance() != null) {

						ConfigurationManager.getInstance().exit();

					} else {

						System.exit(-1); // Immediate termination

					}

				}

			};

			// invokeLater runs the task after the current event finishes, so the dialog close
			// below always happens before exit() or System.exit.
			SwingUtilities.invokeLater(exitTask);

		}

		// Finally, close the dialog

		if (aErrorPane.dialog != null) {
			aErrorPane.dialog.setVisible(false);
			aErrorPane.dialog.dispose();
		}
	}

	/**
	 * Enable an "Exit Now!" button.
	 * 
	 * @param aState
	 *            Enable/disable state
	 */
	public void enableExit(boolean aState) {
		exitEnabled = aState;
	}

	/**
	 * Enable an "Terminate Now!" button.
	 * 
	 * @param aSate
	 *            Enable/disable state
	 */
	public void enableTerminate(boolean aSate) {
		terminateEnabled = aSate;
	}

	/**
	 * Generate a multi-line string containing a throwable's stack backtrace.
	 */
	private String stackTraceToString(Throwable aThrowable) {

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		PrintWriter printWriter = new PrintWriter(byteArrayOutputStream, true);

		aThrowable.printStackTrace(printWriter);

		return byteArrayOutputStream.toString();

	}

	// /////////////////////////////////////////////////////////////////////
	// ACCESSORS
	// /////////////////////////////////////////////////////////////////////

	/**
	 * @return the detail
	 */
	public String getDetail() {
		return detail;
	}

	/**
	 * @return the helpListener
	 */
	public ActionListener getHelpListener() {
		return helpListener;
	}

	/**
	 * @return the summary
	 */
	public String getSummary() {
		return summary;
	}

	/**
	 * @return the throwable
	 */
	public Throwable getThrowable() {
		return throwable;
	}

	/**
	 * @return the exitEnabled
	 */
	public boolean canExit() {
		return exitEnabled;
	}

	/**
	 * @return the terminateEnabled
	 */
	public boolean canTerminate() {
		return terminateEnabled;
	}

	/**
	 * Find a frame to own us.
	 * 
	 * @param aOwner
	 *            The owner component.
	 * 
	 * @return The frame, or null.
	 */
	private static Frame findFrame(Component aOwner) {

		// If no owner was supplied, first see if there's a login
		// dialog around. If so, use that as the owner "frame". This
		// is a hack, but convenient.

		if (aOwner == null) {

			// With no manager, there is no registry to search, so the dialog gets no owner frame.
			if (ConfigurationManager.getInstance() == null) {
				return null;
			}

			// A login dialog is usually not a Frame, so it falls through to the recursion on its
			// parent below.
			Component loginDialog = ConfigurationManager.getInstance().getLoginDialog();

			if (loginDialog != null) {
				aOwner = loginDialog;
			}

		}

		// If no owner was supplied, select one of the visible
		// frames in the registry.

		if (aOwner == null) {

			// Reached only when a manager exists, since the null-manager case returned above. The
			// first registered frame is taken, whether or not it is visible.
			Vector frames = ConfigurationManager.getInstance().getFrames();

			if (frames.size() > 0) {
				aOwner = (Component) frames.get(0);
			}

		}

		// If the owner is a frame, we are done

		if (aOwner instanceof Frame) {
			return (Frame) aOwner;
		}

		// If we still have no owner, give up

		if (aOwner == null) {
			return null;
		}

		// Otherwise, recurse up to the owner's parent

		return findFrame(aOwner.getParent());
	}

	// /////////////////////////////////////////////////////////////////////
	// OVERRIDES $Component
	// /////////////////////////////////////////////////////////////////////

	/**
	 * Return the minimum size for this {@link ConfigurationErrorPane}.
	 */
	public Dimension getMinimumSize() {
		// Minimum equals preferred so the layout never squeezes the wrapped text below its
		// computed size.
		return getPreferredSize();
	}

	/**
	 * Create the {@link Component}s for this {@link ConfigurationErrorPane}.
	 */
	private void layoutComponents() {

		// Convert the throwable into its text "representation" and
		// into the message, if we have no message and no detail
		// message.

		boolean throwableAsMessage = false;

		// When only a throwable is given, its trace becomes the summary, unwrapped. Clearing
		// throwable then suppresses the Info button, and also stops the clipboard copy from
		// including the trace twice.
		if ((summary == null) && (detail == null) && (throwable != null)) {
			summary = stackTraceToString(throwable);
			throwable = null;
			throwableAsMessage = true;
		}

		// Fetch the bundle of locale-specific resources

		Bundle bundle = Bundle.getInstance();

		Vector buttonVector = new Vector();

		JLabel iconLabel = null;

		Container messageContainer = null;

		JTextArea summaryArea = null;
		JTextArea detailArea = null;

		ConfigurationManager.getInstance();

		////////////////////
		// Error Icon
		////////////////////

		iconLabel = new JLabel(bundle.getIcon("ConfigurationErrorPane.Icon"));

		// The wider right inset separates the icon from the message column.
		iconLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 14));

		////////////////////
		// Message Text
		////////////////////

		if (summary != null) {

			summaryArea = new JTextArea(summary);

			summaryArea.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

			summaryArea.setEditable(false);
			summaryArea.setFont(getFont());
			summaryArea.setOpaque(false);

			// Wrapping is skipped for a trace-as-summary so each stack frame stays on its own
			// line.
			if (throwableAsMessage == false) {
				summaryArea.setLineWrap(true);
				summaryArea.setWrapStyleWord(true);
				summaryArea.setColumns(TEXT_COLUMNS);
			}

		}

		if (detail != null) {

			detailArea = new JTextArea(detail);

			detailArea.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

			detailArea.setEditable(false);
			detailArea.setFont(getFont());
			detailArea.setLineWrap(true);
			detailArea.setOpaque(false);
			detailArea.setWrapStyleWord(true);

			detailArea.setColumns(TEXT_COLUMNS);

		}

		////////////////////
		// OK Button
		////////////////////

		okButton = new JButton();

		okButton.setText(bundle.getString("ConfigurationErrorPane.OK.Text"));

		okButton.setMnemonic(bundle.getChar("ConfigurationErrorPane.OK.Mnemonic"));

		okButton.setToolTipText(bundle.getString("ConfigurationErrorPane.OK.Tip"));

		okButton.addActionListener(this);

		buttonVector.add(okButton);

		////////////////////
		// "Clipboard" button
		////////////////////

		clipButton = new JButton();

		clipButton.setText(bundle.getString("ConfigurationErrorPane.Clip.Text"));

		clipButton.setMnemonic(bundle.getChar("ConfigurationErrorPane.Clip.Mnemonic"));

		clipButton.setToolTipText(bundle.getString("ConfigurationErrorPane.Clip.Tip"));

		clipButton.addActionListener(this);

		buttonVector.add(clipButton);

		////////////////////
		// "Terminate" button
		////////////////////

		if (terminateEnabled == true) {

			terminateButton = new JButton();

			terminateButton.setText(
				bundle.getString("ConfigurationErrorPane.Terminate.Text"));

			terminateButton.setMnemonic(
				bundle.getChar("ConfigurationErrorPane.Terminate.Mnemonic"));

			terminateButton.setToolTipText(
				bundle.getString("ConfigurationErrorPane.Terminate.Tip"));

			terminateButton.addActionListener(this);

			buttonVector.add(terminateButton);

		}

		////////////////////
		// "Exit" button
		////////////////////

		if (exitEnabled == true) {

			exitButton = new JButton();

			exitButton.setText(bundle.getString("ConfigurationErrorPane.Exit.Text"));

			exitButton.setMnemonic(bundle.getChar("ConfigurationErrorPane.Exit.Mnemonic"));

			exitButton.setToolTipText(bundle.getString("ConfigurationErrorPane.Exit.Tip"));

			exitButton.addActionListener(this);

			buttonVector.add(exitButton);

		}

		////////////////////
		// "Help" button
		////////////////////

		if (helpListener != null) {

			helpButton = new JButton();

			helpButton.setText(bundle.getString("ConfigurationErrorPane.Help.Text"));

			helpButton.setMnemonic(bundle.getChar("ConfigurationErrorPane.Help.Mnemonic"));

			helpButton.setToolTipText(bundle.getString("ConfigurationErrorPane.Help.Tip"));

			helpButton.addActionListener(this);

			buttonVector.add(helpButton);

		}

		////////////////////
		// Info Button
		////////////////////

		if (throwable != null) {

			infoButton = new JButton();

			infoButton.setText(bundle.getString("ConfigurationErrorPane.Info.Text"));

			infoButton.setMnemonic(bundle.getChar("ConfigurationErrorPane.Info.Mnemonic"));

			infoButton.setToolTipText(bundle.getString("ConfigurationErrorPane.Info.Tip"));

			infoButton.addActionListener(this);

			buttonVector.add(infoButton);

		}

		////////////////////
		// Dialog Contents
		////////////////////

		setLayout(new GridBagLayout());

		// Counts the grid rows used so far. The icon's height and the rows of the separator and
		// buttons are derived from it.
		int lastRow = 0;

		GridBagConstraints constraints = new GridBagConstraints();

		////////

		if (summaryArea != null) {

			ConfigurationManager.constrain(
				constraints,
				1,
				lastRow++,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL);

			add(summaryArea, constraints);

		}

		if (detailArea != null) {

			JPanel separatorPanel = new JPanel();

			separatorPanel.setOpaque(false);
			separatorPanel.setLayout(new BorderLayout());

			separatorPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));

			separatorPanel.add(new JSeparator(), BorderLayout.CENTER);

			ConfigurationManager.constrain(
				constraints,
				1,
				lastRow++,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL);

			add(separatorPanel, constraints);

			ConfigurationManager.constrain(
				constraints,
				1,
				lastRow++,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL);

			add(detailArea, constraints);

		}

		// The icon sits in column 0 and spans the message rows. For example, summary plus detail
		// use rows 0 to 2, so the icon height is 3 and lastRow becomes 4 afterwards.
		ConfigurationManager.constrain(
			constraints,
			0,
			0,
			1,
			lastRow++,
			0.0,
			0.0,
			GridBagConstraints.NORTH,
			GridBagConstraints.HORIZONTAL);

		add(iconLabel, constraints);

		JPanel separatorPanel = new JPanel();

		separatorPanel.setLayout(new BorderLayout());

		separatorPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));

		separatorPanel.add(new JSeparator(), BorderLayout.CENTER);

		// The separator and button row span both columns, the icon column and the message column.
		ConfigurationManager.constrain(
			constraints,
			0,
			lastRow++,
			2,
			1,
			1.0,
			0.0,
			GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL);

		add(separatorPanel, constraints);

		////////

		ConfigurationManager.sizeButtons(buttonVector);

		JPanel buttonPanel = new JPanel();

		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

		// Right-justify the buttons

		buttonPanel.add(Box.createHorizontalGlue());

		// Order from left after the glue: exit and terminate, a 16-pixel gap, clipboard and info,
		// another 16-pixel gap, then OK and help. Buttons not enabled are simply absent.
		if (exitButton != null) {
			buttonPanel.add(exitButton);
		}
		if (terminateButton != null) {
			if (exitButton != null) {
				buttonPanel.add(Box.createHorizontalStrut(8));
			}
			buttonPanel.add(terminateButton);
		}

		buttonPanel.add(Box.createHorizontalStrut(16));

		if (clipButton != null) {
			buttonPanel.add(clipButton);
		}
		if (infoButton != null) {
			if (clipButton != null) {
				buttonPanel.add(Box.createHorizontalStrut(8));
			}
			buttonPanel.add(infoButton);
		}

		buttonPanel.add(Box.createHorizontalStrut(16));

		buttonPanel.add(okButton);
		if (helpButton != null) {
			buttonPanel.add(Box.createHorizontalStrut(8));
			buttonPanel.add(helpButton);
		}

		ConfigurationManager.constrain(
			constraints,
			0,
			lastRow++,
			2,
			1,
			1.0,
			0.0,
			GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL);

		add(buttonPanel, constraints);

	}

	// /////////////////////////////////////////////////////////////////////
	// OVERRIDES $ClipboardOwner
	// /////////////////////////////////////////////////////////////////////

	/**
	 * All done with the clipboard
	 */
	public void lostOwnership(Clipboard aClipboard, Transferable aTransferable) {
		// Empty
	}

	// /////////////////////////////////////////////////////////////////////
	// MUTATORS
	// /////////////////////////////////////////////////////////////////////

	/**
	 * @param detail
	 *            the detail to set
	 */
	public void setDetail(String detail) {
		this.detail = detail;
	}

	/**
	 * @param helpListener
	 *            the helpListener to set
	 */
	public void setHelpListener(ActionListener helpListener) {
		this.helpListener = helpListener;
	}

	/**
	 * @param summary
	 *            the summary to set
	 */
	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * @param throwable
	 *            the throwable to set
	 */
	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

	// /////////////////////////////////////////////////////////////////////
	// STATIC API
	// /////////////////////////////////////////////////////////////////////

	/**
	 * Display an error message in a modal dialog.
	 * 
	 * @param aOwner
	 *            The dialog's owner
	 * @param aMessage
	 *            The message to be displayed.
	 */
	public static void showDialog(Component aOwner, String aMessage) {

		ConfigurationErrorPane errorPanel = new ConfigurationErrorPane(aOwner, aMessage);

		JDialog errorDialog = errorPanel.buildDialog();

		// The dialog is modal, so this call returns only after the dialog is hidden.
		errorDialog.show();

	}

	/**
	 * Display an error message in a modal dialog.
	 * 
	 * @param aOwner
	 *            The dialog's owner
	 * @param aMessage
	 *            The summary message text
	 * @param aAdvice
	 *            The detail message text
	 * @param aThrowable
	 *            The {@link Throwable} object
	 */
	public static void showDialog(
		Component aOwner,
		String aMessage,
		String aAdvice,
		Throwable aThrowable) {

		ConfigurationErrorPane errorPanel = new ConfigurationErrorPane(aOwner, aMessage);

		errorPanel.setDetail(aAdvice);

		errorPanel.setThrowable(aThrowable);

		JDialog errorDialog = errorPanel.buildDialog();

		errorDialog.show();

	}

	public static void showDialog(
		Component aOwner,
		String aMessage,
		String aAdvice,
		Throwable aThrowable,
		ActionListener aHelpListener,
		boolean aExitEnabled,
		boolean aTerminateEnabled) {

		ConfigurationErrorPane errorPanel = new ConfigurationErrorPane(aOwner, aMessage);

		errorPanel.setDetail(aAdvice);

		errorPanel.setThrowable(aThrowable);

		errorPanel.setHelpListener(aHelpListener);

		errorPanel.enableExit(aExitEnabled);

		errorPanel.enableTerminate(aTerminateEnabled);

		JDialog errorDialog = errorPanel.buildDialog();

		errorDialog.show();

	}

	// /////////////////////////////////////////////////////////////////////
	// NESTED CLASSES
	// /////////////////////////////////////////////////////////////////////

	/**
	 * Nested modal dialog for the "Info" button.
	 * 
	 * <p>
	 * Display a standard exception trace.
	 * </p>
	 * 
	 */
	private class InfoDialog extends JDialog {

		JButton mCompOK;

		public InfoDialog(ConfigurationErrorPane aPane) {

			// Owned by the error dialog and modal over it, so the error dialog stays blocked until
			// this one closes.
			super(aPane.dialog, true);

			Bundle bundle = Bundle.getInstance();

			String name = "";

			if (ConfigurationManager.getInstance() != null) {
				name = ConfigurationManager.getInstance().getTitle();
			}

			setTitle(
				MessageFormat.format(
					bundle.getString("ConfigurationErrorPane.Title"),
					new Object[] { name }));

			//////////////
			// Exception trace
			//////////////

			String stackTrace = stackTraceToString(throwable);

			JTextArea traceArea = new JTextArea();

			traceArea.setText(stackTrace);
			// At most 20 rows are shown; the scroll pane scrolls the rest.
			traceArea.setRows(Math.min(traceArea.getLineCount(), 20));

			traceArea.setEditable(false);
			traceArea.setFont(getFont());
			traceArea.setOpaque(false);

			JScrollPane traceScroll = new JScrollPane(traceArea);

			traceScroll.setBorder(BorderFactory.createBevelBorder(1));

			//////////////
			// OK Button
			//////////////

			mCompOK = new JButton();

			mCompOK.setText(bundle.getString("ConfigurationErrorPane.OK.Text"));

			mCompOK.setMnemonic(bundle.getChar("ConfigurationErrorPane.OK.Mnemonic"));

			// Make sure this button is the same size as the "OK" button on the
			// original dialog.

			Dimension size = mCompOK.getPreferredSize();

			// Only the width is forced; the height stays at this button's own preferred value.
			size.width = infoButtonWidth;

			mCompOK.setPreferredSize(size);

			mCompOK.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent aEvent) {
					// Closes only this info dialog; the error dialog underneath stays open.
					setVisible(false);
					dispose();
				}
			});

			//////////////
			// Dialog Contents
			//////////////

			ConfigurationPanel contentPane = new ConfigurationPanel();

			contentPane.setLayout(new GridBagLayout());

			setContentPane(contentPane);

			GridBagConstraints constraints = ConfigurationManager.constraint();

			ConfigurationManager.constrain(
				constraints,
				0,
				0,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL);

			contentPane.add(traceScroll, constraints);

			ConfigurationManager.constrain(
				constraints,
				0,
				1,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL);

			JPanel separatorPanel = new JPanel();

			separatorPanel.setLayout(new BorderLayout());

			separatorPanel.add(new JSeparator(), BorderLayout.CENTER);

			contentPane.add(separatorPanel, constraints);

			ConfigurationManager.constrain(
				constraints,
				0,
				2,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE);

			contentPane.add(mCompOK, constraints);

			//////////////
			// Adjust the OK button once the dialog opens
			//////////////

			addWindowListener(new WindowAdapter() {
				public void windowOpened(WindowEvent e) {
					// Once the dialog opens, make sure the "OK" button is the default
					getRootPane().setDefaultButton(mCompOK);
					mCompOK.requestFocus();
				}
			});

		}

	}

}
