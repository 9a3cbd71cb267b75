/*
 * Stand-in (stubs/) for the maker's regular-expression class, handing on to java.util.regex.
 */
package com.tibco.util.regexpr;

public class Pattern {

    private final java.util.regex.Pattern mPattern;

    public Pattern(String regex) {
        mPattern = java.util.regex.Pattern.compile(regex);
    }

    /** True when the whole string matches the expression. */
    public boolean matches(String s) {
        return s != null && mPattern.matcher(s).matches();
    }

    public String toString() {
        return mPattern.pattern();
    }
}
