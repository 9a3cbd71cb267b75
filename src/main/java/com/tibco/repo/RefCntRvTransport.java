/*
 * Reference count contract over a shared transport, read through current.
 */
package com.tibco.repo;

/**
 * A bus transport shared by several clients: the last one to let go destroys it.
 */
public interface RefCntRvTransport {
    int increase();

    int decrease();

    int current();
}
