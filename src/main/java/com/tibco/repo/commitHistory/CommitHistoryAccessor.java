package com.tibco.repo.commitHistory;

import com.tibco.infra.repository.RepoException;
import com.tibco.repo.CommitData;

/**
 * Keeps the commits of an instance so that a client behind by some commits can be brought up to
 * date with one merged set of changes.
 */
public interface CommitHistoryAccessor {
    /** The merge of all commits from commitVersionNumber up to the current one. */
    CommitData getMergedCommitData(int commitVersionNumber) throws RepoException;

    /** Records the commit that has just been made. */
    void setNewCommitData(CommitData cd) throws RepoException;
}
