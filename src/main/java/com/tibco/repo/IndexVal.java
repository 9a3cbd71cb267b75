/*
 * Holds an int index and a found flag, both package-visible and set at construction.
 */
package com.tibco.repo;

class IndexVal {

    IndexVal(int i, boolean b) {
        index = i;
        found = b;
    }

    int index;
    boolean found;
}
