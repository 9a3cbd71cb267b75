/*
 * Integer codes for transaction kinds: add, delete, changed and unknown.
 */
package com.tibco.pof.entitystore.db;

public class TransactionTypes {
    public static final int ADD            = 1;

    public static final int DELETE        = 2;

    public static final int CHANGED      = 3;

    public static final int UNKNOWN  = 10;
}
