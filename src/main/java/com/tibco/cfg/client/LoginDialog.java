/*
 * Shows a Swing login window that asks for a user name, password and repository instance as the
 * shared Context requires, then logs in on a background thread and hands control to
 * ConfigurationManager. run() first tries a forced login and then an auto-login from the
 * properties. It builds and shows the window only when neither one reaches the connected step.
 * startQuery and startConnect each set state and start a low-priority worker stored in
 * connectThread. A worker posts its result runnable to the event thread only while it is still
 * connectThread, and that runnable restores the controls, sets the status line and moves state to
 * QUERIED or UNQUERIED.
 */
package com.tibco.cfg.client;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.InstanceLockedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.tools.trace.Trace;
import com.tibco.tibrv.Tibrv;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * LoginDialog lets the user log in to a repository, exit, or open the
 * advanced settings. Repository queries and connects run on a background
 * thread.
 */
final class LoginDialog extends JFrame implements ActionListener, Runnable {

	private static final boolean DEFAULT_FLAG = false;

    /**
     * Values of state. startQuery and startConnect write them under the monitor, and the result
     * runnables write them on the event thread; actionPerformed reads them to decide what the
     * connect button does.
     */
    private static final int STATE_NULL       = 0;  // not yet Initialized
    private static final int STATE_QUERYING   = 1;  // querying repositories
    private static final int STATE_UNQUERIED  = 2;  // repositories not queried
    private static final int STATE_QUERIED    = 3;  // repositories queried
    private static final int STATE_CONNECTING = 4;  // connecting to repository


    /*************************************************************************
     * Member Data
     */

    private ConfigurationManager configManager;     // shared context
    private int state;

    /**
     * Source of every localized string, mnemonic and icon used here.
     */
    private Bundle bundle = Bundle.getInstance();

	private ConfigurationStatusBar statusBar;
	/**
	 * Handle returned by addStatus for the current untimed message, kept so setStatus can remove
	 * it before showing the next one; timed messages are not tracked here.
	 */
	private Object statusEntry;

	/**
	 * Set while the advanced dialog is open; UnqueriedRunnable shows no error popup while it is
	 * true.
	 */
	private boolean advancedOpen;
	/**
	 * These controls exist only after run() builds the window, the user fields only when
	 * context.hasUser() and the combo only when context.hasRepo(); code that touches them repeats
	 * the same checks.
	 */
	private JPasswordField  passwordField;
	private JTextField      usernameField;
    private JComboBox repoCombo;
    private JButton advancedButton;
    private JButton connectButton;
    private JButton exitButton;

    /**
     * Also serves as the identity of the current worker: a worker whose thread no longer matches
     * this field drops its result, so setting it to null abandons the worker without interrupting
     * it.
     */
    private Thread connectThread;       // background query or connect thread

    private Context context = Context.getInstance();

	
	/**************************************************************************
     * Event Handling
     */

	public LoginDialog() {
		super();
		// Any exception from Tibrv.open() is swallowed so that construction never fails on it.
		configManager = ConfigurationManager.getInstance();
		state = STATE_NULL;
		try {
			Tibrv.open();
		} catch (Exception e) {}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();

		// JPasswordField extends JTextField, so Enter in either the user name or the password
		// field clicks connect, but only while that button is enabled.
		if (source instanceof JTextField) {
			// when the cursor is in a JTextField, hitting return is like 
			// pressing the "connect" button
			if (connectButton.isEnabled())
				connectButton.doClick();
		}
		else if (source == advancedButton) {
			// Raised for the whole life of the advanced dialog so that a query failure reported
			// meanwhile does not open a second popup.
			advancedOpen = true;
			// When requery() returns true, startQuery releases the repository, empties the combo
			// and queries again.
			AdvancedDialog advancedDialog = new AdvancedDialog(this);
			// if we have a repo, check to see if the user changed the settings		
			// there
			if (advancedDialog.requery())
				startQuery();
			advancedDialog.release();
			advancedOpen = false;
		}
		else if (source == connectButton) {
			switch (state) {
				case STATE_QUERYING:
					// Clearing connectThread first makes the running QueryRunnable drop its result
					// when it finishes.
					setConnectThread(null);
					try {
						SwingUtilities.invokeAndWait(new UnqueriedRunnable());
					} catch (Throwable t) {}
					startConnect();
					break;

				case STATE_UNQUERIED:
				case STATE_QUERIED:
					startConnect();
					break;
				
				// In this state the button reads Cancel; the ConnectRunnable keeps running, but
				// clearing connectThread makes it discard its outcome, and CanceledRunnable
				// restores the form with state QUERIED.
				case STATE_CONNECTING:
					setConnectThread(null);
					try {
						SwingUtilities.invokeLater(new CanceledRunnable());
					} catch (Throwable t) {}
					break;
				
				default:
					break;
			}
		}
		else if (source == exitButton) {
			// Exit saves the last repository and user name before ending with status 0.
			saveProperties();
			System.exit(0);
		}
	}




	/*************************************************************************
     * Attributes
     */

    /**
     * Returns the thread attached to this job.
     */
    private synchronized Thread getConnectThread() {
        // Synchronized on the dialog, the same monitor the start methods and the workers' hand-off
        // blocks use.
        return connectThread;
    }

    /**
     * Disables the inputs, turns the connect button into a Cancel button and shows an untimed
     * status until a result runnable replaces it.
     */
    private void startConnect() {
		if (context.hasUser()) {
			usernameField.setEnabled(false);
			passwordField.setEnabled(false);
		}
		if (context.hasRepo()) {		
			repoCombo.setEnabled(false);
		}

		connectButton.setText(bundle.getString("LoginDialog.CancelText"));
		connectButton.setMnemonic(bundle.getChar("LoginDialog.CancelMnemonic"));
		connectButton.setToolTipText(bundle.getString("LoginDialog.CancelTip"));

		setStatus(bundle.getString("LoginDialog.StatusConnecting"), false);

		// The thread is created, stored and started inside the lock, so a fast worker blocks at
		// its own synchronized hand-off until connectThread refers to it and state is CONNECTING.
		synchronized (this) {
			state = STATE_CONNECTING;
			setConnectThread(new Thread(new ConnectRunnable()));
			connectThread.setPriority(Thread.MIN_PRIORITY);
			connectThread.start();
		}
    }

	@Override
	public void finalize() throws Throwable {
		// Disposes the window through release().
		release();
		super.finalize();
	}


	/**
	 * Runs on the event thread once login credentials and client are obtained. If
	 * configManager.connect() throws, it disconnects, shows the error and exits with -1; on
	 * success the finally clause calls destroyLogin.
	 */
	private class ConnectedRunnable implements Runnable {
		public ConnectedRunnable() {}

		@Override
		public void run() {
			try {
				setStatus(bundle.getString("LoginDialog.StatusInitializing"), false);
				configManager.connect();
			} catch(Throwable t) {
				configManager.disconnect();
				Object[] messageArgs = {t.toString()};
				String summary = bundle.getString("ConfigurationManager.Generic.Summary");
				String detail = MessageFormat.format(bundle.getString("ConfigurationManager.Generic.Detail"), messageArgs);
				ConfigurationErrorPane.showDialog(LoginDialog.this, summary, detail, t);
				System.exit(-1);
			} finally {
				configManager.destroyLogin();
			}
		}
	}//class ConnectedRunnable


	/**
	 * Posted after a failed connect. It releases the context, re-enables the inputs and connect
	 * button, and sets state back to QUERIED; a null ex means no popup.
	 */
	private class UnconnectedRunnable implements Runnable {
		Throwable ex;

		public UnconnectedRunnable() { ex = null; }
		public UnconnectedRunnable(Throwable e) { ex = e; }

		@Override
		public void run() {
			context.release();

			if (context.hasUser()) {
				usernameField.setEnabled(true);
				passwordField.setEnabled(true);
			}
			if (context.hasRepo()) {		
				repoCombo.setEnabled(true);
			}

			connectButton.setEnabled(true);
			connectButton.setText(bundle.getString("LoginDialog.ConnectText"));
			connectButton.setMnemonic(bundle.getChar("LoginDialog.ConnectMnemonic"));
			connectButton.setToolTipText(bundle.getString("LoginDialog.ConnectTip"));

			setStatus(bundle.getString("LoginDialog.StatusConnectFailed"), true);
			advancedButton.requestFocus();

			state = STATE_QUERIED;

			if (ex != null) {
				String summary = bundle.getString("LoginDialog.Connect.Summary");
				String detail  ;

				Object[] messageArgs = {ex.toString()};
				// Repository-level exceptions pick the repository detail text and all others the
				// general one; in both cases ex.toString() is the single format argument.
				if (ex instanceof RepoException || ex instanceof OperationFailedException) {
					detail = MessageFormat.format(bundle.getString("LoginDialog.Connect.RepositoryDetail"), messageArgs);
				} else {
					detail = MessageFormat.format(bundle.getString("LoginDialog.Connect.GeneralDetail"), messageArgs);
				}

				ConfigurationErrorPane.showDialog(LoginDialog.this, summary, detail, ex);
			}
		}
	}//class UnconnectedRunnable

	/**
	 * Posted on the event thread after the user cancels a connect; it restores the same controls
	 * as a failed connect but shows a timed canceled status and no popup.
	 */
	private class CanceledRunnable implements Runnable {
		public CanceledRunnable() {}

		@Override
		public void run() {
			context.release();

			if (context.hasUser()) {
				usernameField.setEnabled(true);
				passwordField.setEnabled(true);
			}
			if (context.hasRepo()) {		
				repoCombo.setEnabled(true);
			}
			
			connectButton.setEnabled(true);
			connectButton.setText(bundle.getString("LoginDialog.ConnectText"));
			connectButton.setMnemonic(bundle.getChar("LoginDialog.ConnectMnemonic"));
			connectButton.setToolTipText(bundle.getString("LoginDialog.ConnectTip"));

			setStatus(bundle.getString("LoginDialog.StatusConnectCanceled"), true);

			state = STATE_QUERIED;
		}
	}//class CanceledRunnable

	/**
     * Set the thread attached to this job.
     */
    private synchronized void setConnectThread(Thread thread) {
        connectThread = thread;
    }

	public void release() {
		// Also called from finalize().
		dispose();
	}

	@Override
	public void run() {
		// Stays true until a login attempt gets far enough to post ConnectedRunnable; while true,
		// each later step runs.
		boolean connect = true;
		

		/*************************************************************************
		 * If there is a last known connection in the preferences
		 * try that first.
		 */
		Properties props = configManager.getProperties();
		String autoLogin = props.getProperty("cfg.autoLogin");
		// Only the exact lower-case string "true" enables auto-login; a missing value or "TRUE"
		// leaves it off.
		boolean doAutoLogin = ((null != autoLogin) && (autoLogin.equals("true")));
		
		// when 'cfg.forcedLogin' is set, try the configured credentials
		// before the stored properties are loaded
		String forcedLogin = props.getProperty("cfg.forcedLogin");
		boolean doForcedLogin = ((null != forcedLogin) && forcedLogin.equals("true"));

		// Forced login uses whatever the context already holds, before the stored properties are
		// loaded. Any Throwable leaves connect true, so the normal path continues silently.
		if (doForcedLogin) {
			try {
				if (context.hasRepo()) {
				  context.setFactory(null);
				  context.getClient();
				}
				if (context.hasUser()) {
				  context.getAuthentication();
				}
				connect = false;
				SwingUtilities.invokeLater(new ConnectedRunnable());
			} catch(Throwable t) {
				// oops, forced login failed!
			}
		}

		// The stored properties are loaded only when forced login was not used or failed.
		if (connect)
			// load the stored properties
			ConfigurationManager.loadProperties(false, false, true);

		// Auto-login repeats the forced-login steps after the properties are loaded. The flag was
		// read from props before loadProperties ran.
		if (connect && doAutoLogin) {
			try {
				if (context.hasRepo()) {
				  context.setFactory(null);
				  context.getClient();
				}
				if (context.hasUser()) {
				  context.getAuthentication();
				}
				connect = false;
				SwingUtilities.invokeLater(new ConnectedRunnable());
			} catch(Throwable t) {
				// oops, autologin failed!
			}
		}

		/*************************************************************************
		 * If there is no last known connect (first time),
		 * or we could not connect based on
		 * last known attributes, show the dialog and query the repositories.
		 */
		if (connect) {
			// Reached on first use or when both automatic logins were skipped or failed.
			String title = bundle.getString("LoginDialog.Title");
			Object[] titleArgs = { configManager.getTitle() };
			setTitle(MessageFormat.format(title, titleArgs));

			// set icon
			setIconImage(bundle.getIcon("ConfigurationManager.DefaultIcon").getImage());

			// force close operation to manage our exit
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			// Closing the window exits with 0 without saving properties, unlike the exit button.
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent event)   { System.exit(0); }
				@Override
				public void windowOpened (WindowEvent event)   { connectButton.requestFocus(); }
				});

			// construct base panel
			GridBagConstraints constraint = ConfigurationManager.constraint();

			ConfigurationPanel panel = new ConfigurationPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

			JPanel cpanel = new JPanel();
			cpanel.setLayout(new GridBagLayout());

			int row = 0;
			JLabel label = null;

			// welcome message
			ConfigurationManager.constrain(constraint, 0, row, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
			// The welcome text differs when no repository needs to be chosen.
			if (context.hasRepo()) {
				label = new JLabel(bundle.getString("LoginDialog.WelcomeText"));
			} else {
				label = new JLabel(bundle.getString("LoginDialog.NoRepoWelcomeText"));
			}
			label.setBorder(BorderFactory.createEmptyBorder(4, 0, 10, 0));
			cpanel.add(label, constraint);

			//Wrap the user in an "if has user"
			if (context.hasUser()) {
				// username
				usernameField = new JTextField(15);
				String username = null;
				// Prefills the last saved user name, if any.
				if ((null != (username = props.getProperty("cfg.userName")))) 
					usernameField.setText(username);
				usernameField.addActionListener(this);
				label = new JLabel(bundle.getString("LoginDialog.UsernameText"));
				label.setLabelFor(usernameField);
				label.setDisplayedMnemonic(((Character)bundle.getObject("LoginDialog.UsernameMnemonic")).charValue());
				// Each pair goes on a new row, with the field in column 1 and its label
				// right-aligned in column 0. With both user and repo this gives rows 0 welcome, 1
				// user name, 2 password and 3 repository.
				ConfigurationManager.constrain(constraint, 1, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
				cpanel.add(usernameField, constraint);
				ConfigurationManager.constrain(constraint, 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE);
				cpanel.add(label, constraint);

				// password
				passwordField = new JPasswordField(15);
				label = new JLabel(bundle.getString("LoginDialog.PasswordText"));
				label.setLabelFor(passwordField);
				label.setDisplayedMnemonic(((Character)bundle.getObject("LoginDialog.PasswordMnemonic")).charValue());
				ConfigurationManager.constrain(constraint, 1, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
				cpanel.add(passwordField, constraint);
				ConfigurationManager.constrain(constraint, 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE);
				cpanel.add(label, constraint);
			}//end of user stuff

			//Wrap the repo in an "if has repo"
			if (context.hasRepo()) {
				// repository
				repoCombo = new JComboBox();
				repoCombo.setRenderer(new InstanceRenderer());
				label = new JLabel();
				label.setText(bundle.getString("LoginDialog.RepositoryText"));
				label.setLabelFor(repoCombo);
				label.setDisplayedMnemonic(bundle.getChar("LoginDialog.RepositoryMnemonic"));
				ConfigurationManager.constrain(constraint, 1, ++row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
				cpanel.add(repoCombo, constraint);
				ConfigurationManager.constrain(constraint, 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE);
				cpanel.add(label, constraint);
			}//end of repo stuff
		
			// add entry panel to base panel
			panel.add(cpanel);

			// add separator panel to base panel
			JPanel spanel = new JPanel();
			spanel.setLayout(new BorderLayout());
			spanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));
			spanel.add(new JSeparator(), BorderLayout.CENTER);
			panel.add(spanel);

			JPanel buttonPanel;

			// create buttons and add button panel to base panel
			advancedButton = new JButton();
			advancedButton.setText(bundle.getString("LoginDialog.AdvancedText"));
			advancedButton.setMnemonic(bundle.getChar("LoginDialog.AdvancedMnemonic"));
			advancedButton.setToolTipText(bundle.getString("LoginDialog.AdvancedTip"));
			advancedButton.addActionListener(this);

			connectButton = new JButton();
			connectButton.addActionListener(this);
			connectButton.setText(bundle.getString("LoginDialog.ConnectText"));
			connectButton.setMnemonic(bundle.getChar("LoginDialog.ConnectMnemonic"));
			connectButton.setToolTipText(bundle.getString("LoginDialog.ConnectTip"));
			
			exitButton = new JButton();
			exitButton.setText(bundle.getString("LoginDialog.ExitText"));
			exitButton.setMnemonic(bundle.getChar("LoginDialog.ExitMnemonic"));
			exitButton.setToolTipText(bundle.getString("LoginDialog.ExitTip"));
			exitButton.addActionListener(this);

			ConfigurationManager.sizeButtons(new JButton[] { advancedButton, connectButton,exitButton });

			buttonPanel = new JPanel();
			buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
			// The advanced button is created in every case but placed only when a repository is
			// used.
			if (context.hasRepo())
				buttonPanel.add(advancedButton);
			buttonPanel.add(Box.createHorizontalGlue());
			buttonPanel.add(connectButton);
			buttonPanel.add(Box.createHorizontalStrut(8));
			buttonPanel.add(exitButton);

			panel.add(buttonPanel);

			// add status bar to content pane
			statusBar = new ConfigurationStatusBar();
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(panel, BorderLayout.CENTER);
			getContentPane().add(statusBar, BorderLayout.SOUTH);
	    
			// set default button so the return/enter key can "click"
			getRootPane().setDefaultButton(connectButton);

			// pack and prepare to display
			pack();
			Dimension size = getSize();
			Dimension screenSize = getToolkit().getScreenSize();
			// Centers the window; for example, a 400x200 window on a 1920x1080 screen lands at
			// (760, 440).
			setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);

			// display configuration dialog and start background repository query
			setVisible(true);
			// pack again once visible
			pack();
			// The repository query starts only after the window is showing, so its status and
			// focus changes are visible.
			startQuery();
		}
	}

	/**
	 * Called both from the exit button and from ConnectRunnable on the worker thread. The instance
	 * name and type are stored only when a combo item is selected, and the user name only when
	 * that field exists. A failed save is ignored.
	 */
	void saveProperties() {
		// remember last repository and user
		Properties props = configManager.getProperties();
		if (context.hasRepo()) {
			InstanceInfo info = (InstanceInfo) repoCombo.getSelectedItem();
			if (null != info) {
				props.setProperty("repoFactory.defaultInstanceName", info.getProperty("instanceName"));
				props.setProperty("repoFactory.defaultInstanceType", info.getProperty("instanceType"));
			}
		}
		if (usernameField != null)
			props.setProperty("cfg.userName"           , usernameField.getText());

		// save preferences
		try {
			configManager.saveProperties();
		} catch (Throwable t) { }
	}

	/**
     * Set the status line. When reset is true the message is shown for
     * a limited time, otherwise it stays until the next status.
     */
    void setStatus(String status, boolean reset) {
        // The previous untimed entry is always removed first, so at most one untimed message is
        // tracked.
        if (statusEntry != null) {
            statusBar.removeStatus(statusEntry);
            statusEntry = null;
        }

        if (statusBar != null && status != null) {
            // A reset message is added with 3000 as its duration and is not tracked; otherwise 0
            // is passed and the returned handle is kept for the next call.
            if (reset)
                statusBar.addStatus(ConfigurationStatusBar.INFO_TYPE, status, 3000);
            else
                statusEntry = statusBar.addStatus(ConfigurationStatusBar.INFO_TYPE, status, 0);
        }
    }

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("LoginDialog@");
		buffer.append(Integer.toHexString(hashCode()));
		buffer.append("[mState=");
		// STATE_NULL and any unknown value both print as NULL.
		switch (state) {
			case STATE_QUERYING:    buffer.append("QUERYING"); break;
			case STATE_UNQUERIED:   buffer.append("UNQUERIED"); break;
			case STATE_QUERIED:     buffer.append("QUERIED"); break;
			case STATE_CONNECTING:  buffer.append("CONNECTING"); break;
			default:                buffer.append("NULL"); break;
		}
		buffer.append("]");
		return buffer.toString();
	}

	/*************************************************************************
     * Background Queries
     */

    private class ConnectRunnable implements Runnable {
        /**
         * Runs on the background thread started by startConnect and hands over through the
         * dialog's monitor.
         */
        public ConnectRunnable() {}

        @Override
        public void run() {
	        // Saving first records the chosen repository and user even if the connect then fails.
	        saveProperties();

			try {
				if (context.hasUser()) {
					context.setName(usernameField.getText());
					// An empty password field leaves whatever password the context already has.
					if (null != passwordField && 0 != passwordField.getPassword().length)
						context.setPassword(new String(passwordField.getPassword()));
				}

				if (context.hasRepo()) {
					context.setInfo((InstanceInfo)repoCombo.getSelectedItem());
					//Go get the client
					try {
						// A locked instance shows LockedDialog with the lock details instead of
						// failing. Any other Throwable skips to the outer catch and reaches
						// UnconnectedRunnable.
						context.getClient();
					} catch (InstanceLockedException ile) {
						LockedDialog lockDialog = new LockedDialog(LoginDialog.this, ile.getInstanceLockInfo());
						// show dialog
						lockDialog.pack();
						lockDialog.setLocationRelativeTo(LoginDialog.this);
						lockDialog.setVisible(true);
					}//end of instance locked error processing

					// client hint FORCE_LOCK_HINT: try to get the client once more
					if (context.getClientHint() == Context.FORCE_LOCK_HINT) {
						context.getClient();
					}
				}//end of the getClient stuff

				// hand over to the event thread
				synchronized (LoginDialog.this) {
					// Only the worker that is still current posts a result, so a cancelled or
					// superseded connect ends silently.
					if (getConnectThread() == Thread.currentThread()) {
						setConnectThread(null);
						SwingUtilities.invokeLater(new ConnectedRunnable());
					}
				}
			} catch (Throwable t) {
				synchronized (LoginDialog.this) {
					if (getConnectThread() == Thread.currentThread()) {
						setConnectThread(null);
						SwingUtilities.invokeLater(new UnconnectedRunnable(t));
					}
				}
			}//end of try
		}//end of run
	}//class ConnectRunnable

    /**
     * Releases the repository and empties the combo, and keeps combo and connect disabled until
     * QueryRunnable reports back.
     */
    private void startQuery() {
		if (context.hasUser()) {
			usernameField.setEnabled(true);
			passwordField.setEnabled(true);
		}

		if (context.hasRepo()) {		
			Context.getInstance().releaseRepo();
			repoCombo.setEnabled(false);
			if (repoCombo.getItemCount() > 0) {
				repoCombo.removeAllItems();
			}
		}

		connectButton.setEnabled(false);
		connectButton.setText(bundle.getString("LoginDialog.ConnectText"));
		connectButton.setMnemonic(bundle.getChar("LoginDialog.ConnectMnemonic"));
		connectButton.setToolTipText(bundle.getString("LoginDialog.ConnectTip"));

		setStatus(bundle.getString("LoginDialog.StatusQuerying"), false);

		// Focus goes to the first empty credential field, else to the connect button.
		if (usernameField != null && usernameField.getText().length() == 0)
		  usernameField.requestFocus();
		else if ((passwordField != null) && (passwordField.getPassword().length == 0))
		  passwordField.requestFocus();
		else
		  connectButton.requestFocus();

		// Same lock pattern as startConnect, so the worker's hand-off cannot run before it is
		// registered.
		synchronized (this) {
			state = STATE_QUERYING;
			setConnectThread(new Thread(new QueryRunnable()));
			connectThread.setPriority(Thread.MIN_PRIORITY);
			connectThread.start();
		}
    }//end of startQuery()


    private class QueryRunnable implements Runnable {
        public QueryRunnable() {}

        @Override
        public void run() {
			InstanceInfo[] instances = null;
			InstanceInfo selected = null;
			// configure tracing from the system properties
            Trace.configure(System.getProperties());
			try {
				if (context.hasRepo()) {
					context.getFactory();
					instances = context.getFactory().getKnownInstances();
					// A failure to read the current info leaves selected null, so QueriedRunnable
					// falls back to the first instance.
					try {
						selected = context.getInfo();
					} catch (Throwable t) {
					}
				}

				synchronized (LoginDialog.this) {
					if (getConnectThread() == Thread.currentThread()) {
						setConnectThread(null);
						// A repository context with no known instances counts as an unqueried
						// result with no exception, which shows the empty-query popup; without a
						// repository the query always succeeds, with instances null.
						if (context.hasRepo() && (instances == null || instances.length == 0))
							SwingUtilities.invokeLater(new UnqueriedRunnable());
						else
							SwingUtilities.invokeLater(new QueriedRunnable(selected, instances));
					}
				}
			} catch (Throwable t) {
				synchronized (LoginDialog.this) {
					if (getConnectThread() == Thread.currentThread()) {
						setConnectThread(null);
						SwingUtilities.invokeLater(new UnqueriedRunnable(t));
					}
				}
			}
		}
	}//class QueryRunnable


	private class QueriedRunnable implements Runnable {
		/**
		 * Set from context.getInfo() when that call succeeded.
		 */
		private InstanceInfo   selectedInfo; // may be null
		private InstanceInfo[] instances;

		public QueriedRunnable(InstanceInfo selected, InstanceInfo[] list) {
			selectedInfo   = selected;
			instances = list;
		}

		@Override
		public void run() {
			// populate combo boxes
			if (context.hasRepo()) {		
				// Refills the combo from scratch; with null instances it stays empty.
				if (repoCombo.getItemCount() > 0) {
				  repoCombo.removeAllItems();
				}

				if (instances != null) {
					for (int i = 0; i < instances.length; i++) {
						repoCombo.addItem(instances[i]);
					}
				}
      
				// A known previous selection wins; otherwise the first item is chosen, and with no
				// items none is chosen.
				if (selectedInfo != null)
				  repoCombo.setSelectedItem(selectedInfo);
				else if (repoCombo.getItemCount() > 0) {
				  repoCombo.setSelectedIndex(0);
				}
			}

			if (context.hasUser()) {
				usernameField.setEnabled(true);
				passwordField.setEnabled(true);
			}
			if (context.hasRepo()) {		
				repoCombo.setEnabled(true);
			}
			connectButton.setEnabled(true);
			connectButton.setText(bundle.getString("LoginDialog.ConnectText"));
			connectButton.setMnemonic(bundle.getChar("LoginDialog.ConnectMnemonic"));
			connectButton.setToolTipText(bundle.getString("LoginDialog.ConnectTip"));

			setStatus(bundle.getString("LoginDialog.StatusQueried"), true);

			//prefer the username slot
			if (usernameField != null && usernameField.getText().length() == 0)
			  usernameField.requestFocus();
			else if ((passwordField != null) && (passwordField.getPassword().length == 0))
			  passwordField.requestFocus();
			else
			  connectButton.requestFocus();

			// Set before the automatic click below, because in QUERIED state the connect button
			// calls startConnect.
			state = STATE_QUERIED;

			// when the client is locked, connect right away
			if (Context.getInstance().isClientLocked())
				connectButton.doClick();
		}
	}


	/**
	 * Posted when the query failed or found nothing. The combo and connect button stay disabled,
	 * so only the advanced settings can start a new query.
	 */
	private class UnqueriedRunnable implements Runnable {
		Throwable ex;

		public UnqueriedRunnable() { ex = null; }
		public UnqueriedRunnable(Throwable t) { ex = t; }

		@Override
		public void run() {
			if (context.hasUser()) {
				usernameField.setEnabled(true);
				passwordField.setEnabled(true);
			}

			if (context.hasRepo()) {		
				repoCombo.setEnabled(false);
			}

			connectButton.setEnabled(false);
			connectButton.setText(bundle.getString("LoginDialog.ConnectText"));
			connectButton.setMnemonic(bundle.getChar("LoginDialog.ConnectMnemonic"));
			connectButton.setToolTipText(bundle.getString("LoginDialog.ConnectTip"));

			setStatus(bundle.getString("LoginDialog.StatusQueryFailed"), true);

			advancedButton.requestFocus();

			state = STATE_UNQUERIED;

			// The popup is skipped while the advanced dialog is open. A non-null ex gives the
			// error text with its description; otherwise the empty-query text is shown.
			if (!advancedOpen) {
				if (ex != null) {
					Object[] messageArgs = {ex.toString()};
					String summary = bundle.getString("LoginDialog.QueryError.Summary");
					String detail = MessageFormat.format(bundle.getString("LoginDialog.QueryError.Detail"), messageArgs);
					ConfigurationErrorPane.showDialog(LoginDialog.this, summary, detail, ex);
				} else {
					String summary = bundle.getString("LoginDialog.QueryEmpty.Summary");
					String detail = bundle.getString("LoginDialog.QueryEmpty.Detail");
					ConfigurationErrorPane.showDialog(LoginDialog.this, summary, detail, null);
				}
			}
		}
	}//end of UnqueriedRunnable

	/**
	 * Shows each InstanceInfo by name, with an icon chosen by its instanceType property.
	 */
	private class InstanceRenderer extends DefaultListCellRenderer {
		private Icon localIcon;
		private Icon remoteIcon;

		public InstanceRenderer() {
			localIcon = bundle.getIcon("LoginDialog.IconLocalInstance");
			remoteIcon = bundle.getIcon("LoginDialog.IconRemoteInstance");
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
			// The superclass sets colors, font and border for the selected and focus state before
			// the icon and text are replaced.
			super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
			if (value != null) {
				InstanceInfo info = (InstanceInfo)value;
				String type = info.getProperty("instanceType");
				if (type != null) {
					// Only "localFile" and "remoteRV" get an icon from this code; other types keep
					// the one the superclass set.
					if (type.equals("localFile"))
						setIcon(localIcon);
					else if (type.equals("remoteRV"))
						setIcon(remoteIcon);
				}
				String name = info.getProperty("instanceName");
				// An instance without a name shows the localized unnamed label.
				if (name == null) name = bundle.getString("LoginDialog.UnnamedInstance");
				setText(name);
			}
			// The same label is reused for every cell, as DefaultListCellRenderer does.
			return this;
		}
	}//end of InstanceRenderer


}//end of LoginDialog
