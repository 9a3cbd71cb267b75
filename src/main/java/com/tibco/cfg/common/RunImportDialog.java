/*
 * Imports a file into the repository client, can commit the result, and reports failures in
 * dialogs. showDialog may first ask the merge options whether to overwrite, then runs a Runner
 * under a ProgressDialog. The Runner reads the file through ImportExport.importOver and, if that
 * succeeded and commit is set, commits with a long timeout. When the commit fails with
 * DbConnectionLostException, the user is asked repeatedly whether to retry, and each yes reruns
 * only the commit through CommitRunner. The first root of the imported contents is kept for
 * getRootNode.
 */
package com.tibco.cfg.common;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.DbConnectionLostException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.importexport.ImportExport;
import com.tibco.infra.repository.importexport.ImportFailureException;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class RunImportDialog
{
  private Frame parent;
  private RepoClient client;
  private File inputFile;
  /**
   * Built from the frame and definition name; it drives the overwrite prompt and is also passed to
   * importOver.
   */
  private PromptingMergeOptions mergeOptions;
  /**
   * Defaults to false, so nothing is committed unless setDoCommit(true) is called before
   * showDialog.
   */
  private boolean commit;
  private boolean showOverwrite = true;
  /**
   * Stays null when the import fails or yields no roots.
   */
  private GlobalName rootNode;

  public RunImportDialog(Frame f, RepoClient client, String definitionName, File inputFile)
  {
    this.client = client;
    this.inputFile = inputFile;
    this.parent = f;
    this.mergeOptions = new PromptingMergeOptions(f, definitionName);
  }

  public void setDoCommit(boolean b)
  {
    this.commit = b;
  }

  public void setShowOverwriteDialog(boolean b)
  {
    this.showOverwrite = b;
  }

  /** Returns false iff the import failed. */
  public boolean showDialog()
  {
    if (showOverwrite)
    {
      // Declining the overwrite prompt returns false here, before any file is read.
      if (!mergeOptions.showOverwriteDialog())
        return false;
    }

    Runner runner = new Runner(parent, client, inputFile);
    CommitRunner commitRunner = null;

    final Bundle bundle = Bundle.getInstance();

    String title = bundle.getString("RunImport.Title");
    String body = bundle.getString("RunImport.Body");

    ProgressDialog pdial = new ProgressDialog(parent, new JLabel(body), title);
    pdial.showDialog(runner);

    // Import-stage errors are checked first. At most one of exception, ioexception and texception
    // can be set, and repoexception is set only by the commit step, which runs only when those
    // three are null.
    if (runner.exception != null)
    {
      ImportFailureDialog.showMessage(parent, runner.exception);
      return false;
    }
    if (runner.ioexception != null)
    {
      ImportFailureDialog.showMessage(parent, runner.ioexception, inputFile);
      return false;
    }
    if (runner.repoexception != null)
    {
      if (runner.repoexception instanceof DbConnectionLostException)
      {
        // Ask if connection has been restored
        int val = JOptionPane.YES_OPTION;

        // Each pass asks whether the connection is back. NO returns false; otherwise only the
        // commit is retried, since the import already succeeded. A successful retry returns true,
        // a lost connection repeats the prompt, and any other repository error replaces the
        // original one and is shown below.
        while (val == JOptionPane.YES_OPTION)
        {
          String message = bundle.getString("ImportFailure.DbConnectionLostMessage");

          val = JOptionPane.showConfirmDialog(parent, message, runner.repoexception.getMessage(), JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);

          if (val == JOptionPane.NO_OPTION)
          {
            return false;
          }

          // Retry Commit...
          commitRunner = new CommitRunner(parent, client, inputFile);
          pdial = new ProgressDialog(parent, new JLabel(body), title);
          pdial.showDialog(commitRunner);

          if (commitRunner.repoexception == null)
          {
            return true;
          }

          if (!(commitRunner.repoexception instanceof DbConnectionLostException))
          {
            runner.repoexception = commitRunner.repoexception;
            break;
          }
        }
      }

      ImportFailureDialog.showMessage(parent, runner.repoexception);
      return false;
    }
    if (runner.texception != null)
    {
      ImportFailureDialog.showMessage(parent, runner.texception);
      return false;
    }

    return true;
  }

  private class Runner implements Runnable
  {
    ImportFailureException exception;
    IOException ioexception;
    RepoException repoexception;
    Throwable texception;

    public Runner(Frame parent, RepoClient client, File inputFile)
    {
      RunImportDialog.this.parent = parent;
      RunImportDialog.this.client = client;
      RunImportDialog.this.inputFile = inputFile;
    }

    public void run()
    {
      try
      {
        InputStream in = new FileInputStream(inputFile);
        try
        {

          ImportExport.Contents contents = ImportExport.importOver(client, in, mergeOptions);

          // An import with no roots leaves rootNode unchanged.
          if (contents.roots.length > 0)
          {
            rootNode = contents.roots[0];
          }
        }
        finally
        {
          // Closing in finally releases the file even when importOver throws; a failing close is
          // kept as ioexception.
          in.close();
        }
      }

      catch (IOException x)
      {
        ioexception = x;
      }

      catch (ImportFailureException x)
      {
        exception = x;
      }

      catch (Throwable x)
      {
        // Unexpected errors are printed to standard error as well as kept for showDialog.
        x.printStackTrace(System.err);
        texception = x;
      }

      // The commit step runs only when the import above succeeded.
      try
      {
        // The timeout works out to 150 * 60 * 1000 = 9,000,000 ms. A failure to set it is ignored,
        // so the commit still runs.
        if (commit && exception == null && ioexception == null && texception == null)
        {
          try
          {
            // set to 150 minutes
            client.setOperationTimeout(150 * 60 * 1000);
          }
          catch (RepoException xx)
          {
          }

          client.commit();
        }

      }
      catch (RepoException x)
      {
        // Only client.commit can land here, since import errors are caught by the Throwable clause
        // above. This is why showDialog's retry loop deals with commit errors alone.
        repoexception = x;
      }
    }
  }

  private class CommitRunner implements Runnable
  {
    ImportFailureException exception;
    IOException ioexception;
    RepoException repoexception = null;
    Throwable texception;

    public CommitRunner(Frame parent, RepoClient client, File inputFile)
    {
      RunImportDialog.this.parent = parent;
      RunImportDialog.this.client = client;
      RunImportDialog.this.inputFile = inputFile;
    }

    public void run()
    {
      try
      {
        // This path is reached only after a commit in Runner failed, which needs commit to be
        // true, so the check passes there.
        if (commit)
        {
          try
          {
            // set to 150 minutes
            client.setOperationTimeout(150 * 60 * 1000);
          }
          catch (RepoException xx)
          {
          }

          client.commit();
        }

      }
      catch (RepoException x)
      {
        repoexception = x;
      }
    }
  }

  /**
   * Meaningful only after showDialog has run the import; before that, or when nothing was
   * imported, it returns null.
   */
  public GlobalName getRootNode()
  {
    return rootNode;
  }

  static public void handleRepositoryConnectError(Frame f, RepoException x)
  {
    ImportFailureDialog.showMessage(f, x);
  }

}
