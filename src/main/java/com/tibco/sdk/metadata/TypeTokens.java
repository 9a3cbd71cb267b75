/*
 * Defines eighteen named int constants, with values 0 through 17 in order, for any class that
 * implements or refers to this interface; it declares no methods.
 */
package com.tibco.sdk.metadata;

public interface TypeTokens
{
    /**
     * Every value here is distinct, so each int maps back to exactly one name.
     */
    public static final int GOTO = 0;
    public static final int CHAR = 1;
    public static final int CLASS = 2;
    public static final int INT = 3;
    public static final int ELSE = 4;
    public static final int NEW = 5;
    public static final int BOOLEAN = 6;
    public static final int LONG = 7;
    public static final int ASSIGN = 8;
    public static final int DO = 9;
    public static final int BYTE = 10;
    public static final int VOID = 11;
    public static final int DOUBLE = 12;
    public static final int FOR = 13;
    public static final int CASE = 14;
    public static final int TRY = 15;
    public static final int CONTINUE = 16;
    public static final int IF = 17;
}
