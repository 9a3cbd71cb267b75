/*
 * A RepoException that, in its two-argument form, also carries a commit count and a CommitData
 * object. The other constructors leave these as 0 and null.
 */
package com.tibco.infra.repository;

import com.tibco.repo.CommitData;

public class CommitDataOutofSyncException extends RepoException
{
  public CommitDataOutofSyncException(String reason)
  {
    super(reason);
  }

  public CommitDataOutofSyncException()
  {
    super("client commit count is lower than server's.  Please resync");
  }

  public CommitDataOutofSyncException(String reason, CommitData cd)
  {
    super("client commit count is lower than server's.  Please resync");

    // reason must be a decimal integer, so "42" gives a commitCnt of 42; non-numeric text throws
    // NumberFormatException. The message is always the fixed resync text.
    Integer cnt = new Integer(reason);
    commitCnt = cnt.intValue();
    commitData = cd;
  }

  public int getCommitCnt()
  {
    return commitCnt;
  }

  public CommitData getCommitData()
  {
    return commitData;
  }

  private int commitCnt = 0;
  private CommitData commitData = null;
}
