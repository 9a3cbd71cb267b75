package com.tibco.cfg.common;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Puts up a modal progress dialog given a Runnable object.
 * The runnable is run in a separate thread.
 * The creator of this dialog should not be the source of any events,
 * because we're creating a new event pump.
 */

public class ProgressDialog extends JDialog {

	private boolean finished = false;

	private Frame owner;

	public ProgressDialog(Frame owner, Component content, String title) {
		super(owner, title);
		this.owner = owner;
		setModal(true);
		getContentPane().add(content);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// beep, if someone tries to close the dialog.
				Toolkit.getDefaultToolkit().beep();
			}
		});

		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void showDialog(final Runnable r) {

		Runnable wrapper = new Runnable() {
			public void run() {
				try {
					r.run();
				}
				finally {
					// Disposal is posted to the event thread even when the work throws, so the
					// modal dialog can never stay stuck open.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							finished = true;
							dispose();
						}
					});
				}
			}
		};
		Thread worker = new Thread(wrapper);

		// Run the work at low priority.
		worker.setPriority(Thread.MIN_PRIORITY);

		worker.start();

		pack();
		if (owner != null) {
			setLocationRelativeTo(owner);
		}
		// If the work has already finished, the dialog is not shown, since dispose may already
		// have run. This check relies on the call running on the event thread, because finished is
		// set there.
		if (!finished)
			setVisible(true);
   	}
}
