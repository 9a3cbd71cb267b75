/*
 * Recognizes the commit history file names of one prefix and extracts their commit numbers. The
 * comparator sorts by the same parsing.
 */
package com.tibco.repo.commitHistory;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the commit history files of one instance: &lt;prefix&gt;&lt;number&gt;.commit.
 */
class CommitHistoryFileFilter implements FilenameFilter {
    private final String mPrefix;

    CommitHistoryFileFilter(String prefix) {
        mPrefix = prefix;
    }

    public boolean accept(File dir, String name) {
        return commitNumber(mPrefix, name) >= 0;
    }

    /** The commit number in name, or -1 when name is not a commit file of prefix. */
    static long commitNumber(String prefix, String name) {
        if (!name.startsWith(prefix) || !name.endsWith(".commit"))
            return -1;
        // Takes the text between the prefix and ".commit". For example, prefix "inst" and name
        // "inst42.commit" give "42" and then 42.
        String num = name.substring(prefix.length(), name.length() - ".commit".length());
        // At most 18 digits are allowed, so Long.parseLong cannot overflow. An empty number, as in
        // "inst.commit", is rejected.
        if (num.length() == 0 || num.length() > 18)
            return -1;
        for (int i = 0; i < num.length(); i++) {
            if (!Character.isDigit(num.charAt(i)))
                return -1;
        }
        return Long.parseLong(num);
    }
}
