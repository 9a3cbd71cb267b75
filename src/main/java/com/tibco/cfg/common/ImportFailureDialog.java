/*
 * Shows a modal message box that explains why an import failed, with one overload for each kind of
 * failure: a typed import failure, a file read error, a repository error, or any other throwable.
 * Each overload gets the shared string bundle, fills a MessageFormat pattern with details from the
 * failure, and passes the result with a common title to JOptionPane, which blocks until the user
 * dismisses it.
 */
package com.tibco.cfg.common;

import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.importexport.ImportFailureException;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

/**
 * Display an informative dialog on any import operation failure.
 */
class ImportFailureDialog {

	/**
	 * Picks the message text and the dialog kind from the numeric failure type. CANCEL shows
	 * nothing, and any type without a case gets a fixed English message.
	 */
	public static void showMessage(Frame parent, ImportFailureException ife) {
		Bundle b = Bundle.getInstance();
		// Every branch uses this title except XML_TYPE, which replaces it with its own.
		String title = b.getString("ImportFailure.Title");

		switch (ife.getFailureType()) {

			case ImportFailureException.BAD_PLACEMENT :
				String placementPattern = b.getString("ImportFailure.BadPlacement");
				String badName = ife.getBadNodeName();
				JOptionPane.showMessageDialog(parent,
					MessageFormat.format(placementPattern, badName, "ok", "ok"),
					title, JOptionPane.ERROR_MESSAGE);
				break;

			case ImportFailureException.CANCEL :
				// No dialog is shown for this failure type
				break;

			case ImportFailureException.PARSE :
				String parsePattern = b.getString("ImportFailure.ParseError");
				String msg = ife.getParseExceptionMessage();
				String line = Integer.toString(ife.getParseLineNumber());
				String col = Integer.toString(ife.getParseColumn());
				JOptionPane.showMessageDialog(parent,
					MessageFormat.format(parsePattern, line, col, msg),
					title, JOptionPane.ERROR_MESSAGE);
				break;

			case ImportFailureException.REPOSITORY :
				String repositoryPattern = b.getString("ImportFailure.RepositoryError");
				String repositoryMessage = ife.getMessage();
				JOptionPane.showMessageDialog(parent,
					MessageFormat.format(repositoryPattern, repositoryMessage),
					title, JOptionPane.ERROR_MESSAGE);
				break;

			// XML_TYPE is shown as information under its own title, not as an error, because the
			// import was cancelled and did not fail.
			case ImportFailureException.XML_TYPE : {
				title = b.getString("ImportFailure.XmlTypeTitle");
				String xmlTypePattern = b.getString("ImportFailure.XmlType");
				String xmlTypeMessage = ife.getMessage();
				JOptionPane.showMessageDialog(parent,
					MessageFormat.format(xmlTypePattern, xmlTypeMessage),
					title, JOptionPane.INFORMATION_MESSAGE);
				}
				break;

			default :
				JOptionPane.showMessageDialog(parent,
					"Unknown error importing",
					title, JOptionPane.ERROR_MESSAGE);
				break;
		}
	}

	/**
	 * File.toString gives the path as it was built, so a relative path stays relative in the
	 * message.
	 */
	public static void showMessage(Frame parent, IOException ioe, File f) {
		Bundle b = Bundle.getInstance();
		String title = b.getString("ImportFailure.Title");
		String pattern = b.getString("ImportFailure.IOExceptionMessage");
		JOptionPane.showMessageDialog(parent,
			MessageFormat.format(pattern, f.toString(), ioe.getMessage()),
			title, JOptionPane.ERROR_MESSAGE);
	}

	public static void showMessage(Frame parent, RepoException re) {
		Bundle b = Bundle.getInstance();
		String title = b.getString("ImportFailure.Title");
		String pattern = b.getString("ImportFailure.RepositoryError");
		JOptionPane.showMessageDialog(parent,
			MessageFormat.format(pattern, re.getMessage()),
			title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Java picks among these overloads by the argument's declared type, so a value declared as
	 * Throwable lands here even if it is a RepoException at run time. A null message is shown as
	 * the word null.
	 */
	public static void showMessage(Frame parent, Throwable e) {
		Bundle b = Bundle.getInstance();
		String title = b.getString("ImportFailure.Title");
		String pattern = b.getString("ImportFailure.InternalError");
		JOptionPane.showMessageDialog(parent,
			MessageFormat.format(pattern, e.getMessage()),
			title, JOptionPane.ERROR_MESSAGE);
	}
}
