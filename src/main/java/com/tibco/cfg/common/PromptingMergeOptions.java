/*
 * Answers the merge's overwrite questions by asking the user in yes, no, yes-to-all and cancel
 * dialogs, and turns each answer into a MergeOptions result. MergeNodes calls overwriteDirectory
 * or overwriteObject for each target node it did not create itself. Each method returns YES at
 * once when its yes-to-all flag is set or the target is empty, and otherwise builds a prompt. The
 * two flags are the shared state: a yes-to-all answer sets one of them, and Yes in
 * showOverwriteDialog sets both. The per-node prompts always open on the Swing event thread.
 */
package com.tibco.cfg.common;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.infra.repository.importexport.MergeOptions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PromptingMergeOptions extends MergeOptions {

	private Frame parent;
	/**
	 * Once true, every object overwrite answers YES without a dialog for the rest of this
	 * instance's life. A yes-to-all answer, Yes in the root dialog, or setOverwriteAllObjects sets
	 * it.
	 */
	private boolean overwriteAllObjects;
	private boolean overwriteAllDirectories;
	/**
	 * Fills the {0} slot of each dialog title: orders.xml gives Confirm Object Import -
	 * orders.xml.
	 */
	private String importName;

	public PromptingMergeOptions(Frame parent, String importName) {
		this.parent = parent;
		this.importName = importName;
	}

	// Prompt answers: 1 yes, 2 yes to all, 3 cancel.
	// Results: 1 overwrite, 2 cancel the merge, 0 skip.
	public int overwriteObject(RepoClient target, RepoObjectNode targetNode, Date sourceLastModified,
				boolean dryRun, boolean quick)
				throws RepoException {
		if (overwriteAllObjects)
			return YES;

		// An empty target object is overwritten without asking.
		if (targetNode.getData().getCount() == 0)
			return YES;

		switch (promptObjectOverwrite(targetNode, sourceLastModified)) {
			case YesAllOptionPane.YES_OPTION :
				return YES;
			case YesAllOptionPane.YES_ALL_OPTION :
				overwriteAllObjects = true;
				return YES;
			case YesAllOptionPane.CANCEL_OPTION :
				// Cancel is mapped to CANCEL because MergeNodes reads it as an abort of the whole merge.
				return CANCEL;
			default :
				// Any other answer, No included, returns NO. MergeNodes then leaves the target
				// object's data unchanged and carries on with the next node.
				return NO;
		}
	}

	public int overwriteDirectory(RepoClient target, RepoDirNode targetNode, Date sourceLastModified,
				boolean dryRun, boolean quick)
				throws RepoException {
		if (overwriteAllDirectories)
			return YES;

		boolean emptyDir = (!targetNode.getChildObjects(false, false).hasNext());
		if (emptyDir)
			return YES;

		switch (promptDirectoryOverwrite(targetNode.getName())) {
			case YesAllOptionPane.YES_OPTION :
				return YES;
			case YesAllOptionPane.YES_ALL_OPTION :
				overwriteAllDirectories = true;
				return YES;
			case YesAllOptionPane.CANCEL_OPTION :
				return CANCEL;
			default :
				// Answering No here skips the whole subtree, because MergeNodes walks a
				// directory's children only after a YES.
				return NO;
		}
	}

	/**
	 * Shows the root node overwrite dialog, and decides what the import
	 * dialog tells us
	 */
	public boolean showOverwriteDialog() {
		Bundle b = Bundle.getInstance();
		String title = MessageFormat.format(b.getString("PromptingMerge.RootTitle"), new String[]{importName});

		String text = b.getString("PromptingMerge.RootPrompt");
		JLabel prompt = new JLabel(text);
		prompt.setPreferredSize(new Dimension(400, 75));

		YesAllOptionPane dialog = new YesAllOptionPane(parent, prompt, title, false);
		dialog.getNoButton().setToolTipText(b.getString("PromptingMerge.RootNoTip"));
		dialog.getYesButton().setToolTipText(b.getString("PromptingMerge.RootYesTip"));
		int ans = dialog.showDialog();
		// Yes sets both flags, so no later object or directory prompt appears and the import
		// replaces whatever it meets. No leaves the flags as they are, so the merge prompts node
		// by node. Any other answer returns false.
		switch (ans) {
			// Yes falls through to no so that both answers go ahead.
			case YesAllOptionPane.YES_OPTION:
				overwriteAllObjects = true;
				overwriteAllDirectories = true;
				// falls through
			case YesAllOptionPane.NO_OPTION:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Passing false turns object prompts back on after a yes-to-all. The directory flag has no
	 * setter.
	 */
	public void setOverwriteAllObjects(boolean b) {
		overwriteAllObjects = b;
	}

	private int promptDirectoryOverwrite(GlobalName name) {
		Bundle b = Bundle.getInstance();
		String title = MessageFormat.format(Bundle.getInstance().getString("PromptingMerge.DirTitle"),
							new Object[] {importName});

		// MessageFormat formats the GlobalName through its toString, and the doubled apostrophes
		// in the pattern put it in single quotes.
		String text = MessageFormat.format(Bundle.getInstance().getString("PromptingMerge.DirPrompt1"),
							new Object[] {name});
		JLabel label = new JLabel(text);

		text = b.getString("PromptingMerge.DirPrompt2");
		JLabel label2 = new JLabel(text);

		JPanel prompt = new JPanel(new BorderLayout());
		prompt.add(label, BorderLayout.NORTH);
		prompt.add(new JLabel(text), BorderLayout.CENTER);
		prompt.setPreferredSize(new Dimension(400, 125));

		YesAllOptionPane dialog = new YesAllOptionPane(parent, prompt, title);
		dialog.getCancelButton().setToolTipText(b.getString("PromptingMerge.CancelTip"));
		dialog.getNoButton().setToolTipText(b.getString("PromptingMerge.DirNoTip"));
		dialog.getYesButton().setToolTipText(b.getString("PromptingMerge.DirYesTip"));
		dialog.getYesAllButton().setToolTipText(b.getString("PromptingMerge.DirYesToAllTip"));

		// If we're not running on the Swing event thread, the prompt
		// is run there and we wait for its answer.
		final PromptRun r = new PromptRun(dialog);
		// SwingUtilities.invokeAndWait throws an Error when called on the event thread, so that
		// case runs the prompt directly. On any other thread, invokeAndWait blocks the merging
		// thread until the user answers.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(r);
			}
			catch (InvocationTargetException wow) {
				// A failure inside the dialog, or an interrupt while waiting, becomes
				// CANCEL_OPTION. The caller maps that to CANCEL, which stops the whole merge.
				return YesAllOptionPane.CANCEL_OPTION;
			}
			catch (InterruptedException wow2) {
				return YesAllOptionPane.CANCEL_OPTION;
			}
		}
		else {
			r.run();
		}
		return r.retcode;
	}

	private int promptObjectOverwrite(RepoNode targetNode, Date sourceLastModified) {

		String parentName = targetNode.getName().getParent().toString();
		// nameAt(depth() - 1) takes the last element, the object's own name, while getParent
		// supplies the directory named before it.
		String objectName = targetNode.getName().nameAt(targetNode.getName().depth() - 1);
		Date targetLastModified = targetNode.getLastModified();
		// Without a stored date, the dialog shows the current time as the target's modification
		// time.
		if (targetLastModified == null)
			targetLastModified = new Date();

		Bundle b = Bundle.getInstance();
		String text = MessageFormat.format(b.getString("PromptingMerge.ObjPrompt1"),
						new Object[] {parentName, objectName});
		JLabel label1 = new JLabel(text);

		text = b.getString("PromptingMerge.ObjPrompt2");
		JLabel label2 = new JLabel(text);

		text = MessageFormat.format(b.getString("PromptingMerge.ObjPrompt3"),
									new Object[] {targetLastModified});
		JLabel label3 = new JLabel(text);

		text = b.getString("PromptingMerge.ObjPrompt4");
		JLabel label4 = new JLabel(text);

		if (sourceLastModified != null) {
			text = MessageFormat.format(b.getString("PromptingMerge.ObjPrompt5"),
										new Object[] {sourceLastModified});
		}
		else {
			text = b.getString("PromptingMerge.ObjPrompt5Default");
		}
		JLabel label5 = new JLabel(text);

		JPanel prompt = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// Each label gets its own row, gridy 1 to 5, in reading order; fill and weightx let each
		// row stretch across the panel's width.
		c.gridy = 1;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		prompt.add(label1, c);
		c.gridy++;
		prompt.add(label2, c);
		c.gridy++;
		prompt.add(label3, c);
		c.gridy++;
		prompt.add(label4, c);
		c.gridy++;
		prompt.add(label5, c);
		prompt.setPreferredSize(new Dimension(450, 165));

		String title = MessageFormat.format(b.getString("PromptingMerge.ObjTitle"),
										new Object[] {importName});

		YesAllOptionPane dialog = new YesAllOptionPane(parent, prompt, title);
		dialog.getCancelButton().setToolTipText(b.getString("PromptingMerge.CancelTip"));
		dialog.getNoButton().setToolTipText(b.getString("PromptingMerge.ObjNoTip"));
		dialog.getYesButton().setToolTipText(b.getString("PromptingMerge.ObjYesTip"));
		dialog.getYesAllButton().setToolTipText(b.getString("PromptingMerge.ObjYesToAllTip"));

		// See the comment in the previous function
		final PromptRun r = new PromptRun(dialog);
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(r);
			}
			catch (InvocationTargetException wow1) {
				return YesAllOptionPane.CANCEL_OPTION;
			}
			catch (InterruptedException wow2) {
				return YesAllOptionPane.CANCEL_OPTION;
			}
		}
		else {
			r.run();
		}
		return r.retcode;
	}

	/**
	 * Carries the dialog's answer back from the event thread to the prompting method. retcode
	 * stays 0 until run finishes.
	 */
	private class PromptRun implements Runnable {
		int retcode;
		YesAllOptionPane dlg;

		public PromptRun(YesAllOptionPane dlg) {
			this.dlg = dlg;
		}

		public void run() {
			retcode = dlg.showDialog();
		}
	}
}
