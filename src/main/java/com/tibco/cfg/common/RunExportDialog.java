/*
 * Exports one repository node to a file while a progress dialog is shown, then reports any failure
 * to the user. showDialog builds a Runner, hands it to a ProgressDialog, and afterwards reads the
 * exception fields that the Runner filled in. At most one of them is set, because run uses a
 * single try with three catch clauses. The method returns true only when none is set.
 */
package com.tibco.cfg.common;

import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.importexport.ImportExport;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JLabel;

public class RunExportDialog
{
  private Frame parent;
  private RepoClient client;
  private RepoNode node;
  private File outputFile;
  private boolean chaseRefs = false;

  public RunExportDialog(Frame f, RepoClient client, RepoNode node, File outputFile)
  {
    this.client = client;
    this.node = node;
    this.outputFile = outputFile;
    this.parent = f;
  }

  public void setChaseRefs(boolean chaseRefs)
  {
    this.chaseRefs = chaseRefs;
  }


  /** Returns false iff the export failed. */
  public boolean showDialog()
  {
    Runner runner = new Runner(parent, client, outputFile);

    final Bundle bundle = Bundle.getInstance();

    String title = bundle.getString("RunExport.Title");
    String body = bundle.getString("RunExport.Body");

    ProgressDialog pdial = new ProgressDialog(parent, new JLabel(body), title);
    pdial.showDialog(runner);

    // I/O errors go to the failure dialog together with the output file; repository and other
    // errors go to it alone.
    if (runner.ioexception != null)
    {
      ImportFailureDialog.showMessage(parent, runner.ioexception, outputFile);
      return false;
    }
    if (runner.repoexception != null)
    {
      ImportFailureDialog.showMessage(parent, runner.repoexception);
      return false;
    }
    if (runner.throwexception != null)
    {
      ImportFailureDialog.showMessage(parent, runner.throwexception);
      return false;
    }

    return true;
  }

  private class Runner implements Runnable
  {
    IOException ioexception;
    RepoException repoexception;
    Throwable throwexception;

    public Runner(Frame parent, RepoClient client, File outputFile)
    {
      // Writes the arguments back into the enclosing dialog's fields. showDialog passes those same
      // fields, so their values do not change, and run reads node, client and outputFile from the
      // enclosing dialog.
      RunExportDialog.this.parent = parent;
      RunExportDialog.this.client = client;
      RunExportDialog.this.outputFile = outputFile;
    }

    public void run()
    {
      try
      {
        OutputStream os = new FileOutputStream(outputFile);
        try
        {
          ImportExport.exportNode(client, node, true, os, false);
        }
        finally
        {
          // Closing in finally releases the file even when exportNode throws; an IOException from
          // close is caught below like any write error.
          os.close();
        }
      }

      catch (IOException x)
      {
        ioexception = x;
      }

      catch (RepoException x)
      {
        repoexception = x;
      }

      catch (Throwable x)
      {
        // Unexpected errors are also printed to standard error before being kept for showDialog.
        x.printStackTrace(System.err);
        throwexception = x;
      }

    }
  }

  /**
   * Reports a failed repository connection with the same failure dialog that export errors use.
   */
  static public void handleRepositoryConnectError(Frame f, RepoException x)
  {
    ImportFailureDialog.showMessage(f, x);
  }
}
