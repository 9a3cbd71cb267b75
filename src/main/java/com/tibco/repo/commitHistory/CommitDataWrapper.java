/*
 * Holds one CommitData together with the commit number it starts at and the time it was made. Both
 * of these values are fixed at construction. Later commits are folded in through merge, which
 * hands them to CommitData.merge. getshallowClonedCommitData returns mCommitData.shallowClone()
 * instead of the held object.
 */
package com.tibco.repo.commitHistory;

import com.tibco.repo.CommitData;

/**
 * Commit data covering the commits from a start number up to the latest one merged in, with the
 * time the entry was made.
 */
class CommitDataWrapper {
    private final CommitData mCommitData;
    private final int mStartCommitNumber;
    private final long mCreationTime;

    CommitDataWrapper(CommitData cd, int startCommitNumber, long creationTime) {
        mCommitData = cd;
        mStartCommitNumber = startCommitNumber;
        mCreationTime = creationTime;
    }

    CommitData getCommitData() {
        return mCommitData;
    }

    int getStartCommitNumber() {
        return mStartCommitNumber;
    }

    long getCreationTime() {
        return mCreationTime;
    }

    CommitData getshallowClonedCommitData() {
        return (CommitData) mCommitData.shallowClone();
    }

    /** Merges the later commits of another entry into this one. */
    void merge(CommitDataWrapper later) {
        merge(later.getCommitData());
    }

    /**
     * Only the commit data takes part in the merge; the start number and creation time are not
     * updated.
     */
    void merge(CommitData later) {
        mCommitData.merge(later);
    }
}
