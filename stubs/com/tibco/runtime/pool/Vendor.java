/*
 * Stand-in (stubs/) for the maker's connection-pool library: the kind of server behind a pool.
 */
package com.tibco.runtime.pool;

public interface Vendor {

    /** A stable key, stored by callers and turned back into the vendor later. */
    String getVendorKey();
}
