/*
 * Sorts commit file names by the number CommitHistoryFileFilter parses, highest first.
 */
package com.tibco.repo.commitHistory;

import java.util.Comparator;

/**
 * Orders commit history file names newest (highest commit number) first.
 */
class CommitHistoryFileNameComparator implements Comparator {
    private final String mPrefix;

    CommitHistoryFileNameComparator(String prefix) {
        mPrefix = prefix;
    }

    public int compare(Object a, Object b) {
        long na = CommitHistoryFileFilter.commitNumber(mPrefix, (String) a);
        long nb = CommitHistoryFileFilter.commitNumber(mPrefix, (String) b);
        // The arguments are swapped to give descending order. Names that do not parse get -1 and
        // so sort last.
        return Long.compare(nb, na);
    }
}
