package com.tibco.pof.util;

import java.util.StringTokenizer;

/**
 * <P>
 * Text pattern matching utility class that matches simple text patterns. Patterns use the
 * wildcard character asterisk (&quot;*&quot;) to match on zero or more characters.
 */
public class PatternMatcher
{
	/**
	 * The wildcard character asterisk (&quot;*&quot;).
	 */
	public static final char wildcardChar = '*' ;

	/**
	 * The wildcard character String asterisk (&quot;*&quot;).
	 */
	protected static final String wildcard = new String(new char[]{wildcardChar});

	/**
	 * The pattern.
	 */
	protected String mPattern = null ;

	/**
	 * The pattern in lower case.
	 */
	protected String mPatternLower = null ;

	/**
	 * Case-insensitive flag.
	 */	
	protected boolean mCaseInsensitive = false ;

	/**
	 * 
	 * Constructor.
	 * @param pattern The pattern. A null or empty pattern matches everything.
	 */
	public PatternMatcher (String pattern ) {
		// Case-sensitive by default.
		this (pattern, false) ;
	}

	/**
	 * 
	 * Constructor.
	 * @param pattern The pattern. A null or empty pattern matches everything.
	 * @param caseInsensitive The case-sensitive flag.
	 *                 TRUE  - Ignore case when matching.
	 *                 FALSE - Compare for case sensitivity
	 *                         when matching.
	 */
	public PatternMatcher (String pattern, boolean caseInsensitive) {
		mCaseInsensitive = caseInsensitive ;

		// remember pattern
		mPattern = pattern ;

		// if pattern is empty, then set to null
		if (mPattern != null && mPattern.length() == 0) {
			mPattern = null ;
		}
		
		// The lower-case form is computed once here, not on each match.
		if (mPattern != null)
			mPatternLower = mPattern.toLowerCase() ;
	}

	/**
	 * Does argument match the pattern?
	 * @return TRUE - if argument matches pattern, otherwise FALSE.
	 */
	public boolean matches (String s) {
		// check for universal pattern
		if ( isUniversalPattern (mPattern) ) {
			return true ;
		}

		// if input is null, then change to String
		if (s == null) {
			// Null input is treated as "", so "ab*" fails on null and a universal pattern matches
			// it.
			s = "" ;
		}

		String sp = mPattern ;

		if (mCaseInsensitive) {
			sp = mPatternLower ;
			s = s.toLowerCase() ;
		}
		
		// returnDelims=true keeps each '*' as its own token. "a*c" gives "a", "*", "c", and "**"
		// gives two "*" tokens.
		StringTokenizer stok = new StringTokenizer (sp, wildcard, true) ;
		String token = null ;

		int index = 0 ;
		boolean startChecked = false ;
		boolean startHasWildcard = false ;
		boolean endHasWildcard = false ;

		while (stok.hasMoreTokens()) {
			// get next token
			token = stok.nextToken() ;

			// scan tokens on first iteration only
			// check for wildcard at pattern start/end
			if ( ! startChecked) {
				if ( token.equals (wildcard)) {
					startHasWildcard = true ;
				} else {
					startHasWildcard = false ;
				}

				startChecked = true ;
			}

			// if wildcard, then skip to next token
			// otherwise, check for piece of pattern
			if ( token.equals (wildcard) ) {
				// Set by any wildcard token, not only the last one. The end check below relies on
				// this.
				endHasWildcard = true ;
				continue ;
			}

			// skip if token is empty and keep searching input string
			if (token.length() == 0)
			{
				continue;
			}

			// compare
			if (index == 0 && !startHasWildcard) {
				// If first token is preceeded by any prior
				// wildcard token, then check so pattern does
				// not have to match at start of input string.
				if ( ! s.startsWith (token) ) {
					return false ;
				}
			} else {
				// determine if pattern is present in input string
				index = s.indexOf (token, index) ;
				if (index == -1) {
					return false ;
				}
			}

			// update index and increment for next token
			index += token.length() ;
		}

		// If last token is not succeeded by any
		// wildcard token, then check so pattern does
		// not have to match at end of input string.
		if (token != null && index != s.length()) {
			// without any wildcard the whole input must have been consumed
			if ( ! endHasWildcard) {
				return false ;
			}

			// Here the last token is a literal, because a trailing '*' would have been the last
			// token. The literal must also end the input. "*ab" fails on "abab" only if it doesn't
			// end with "ab", and it does, so it matches.
			endHasWildcard = false ;

			// check to see if token is the wildcard 
			if ( token.equals (wildcard) ) {
				endHasWildcard = true ;
			}

			if (endHasWildcard == false) {
				// check if input string ends with token 
				if ( ! s.endsWith (token) ) {
					return false ;
				}
			}
		}
		return true ;
	}

	/** 
	 * Is the given pattern a universal pattern it matches all strings?
	 * @param pattern THe pattern to test.
	 * @return TRUE  - if pattern is null or consists only of wildcards.
	 *         FALSE - otherwise.
	 */
	public static boolean isUniversalPattern (String pattern) 
	{

		// null pattern is universal
		if (pattern == null) { 
			return true ;
		}

		// check for all "*" pattern
		char[] chrs = pattern.toCharArray() ;
		// An empty pattern has no characters, so it counts as universal too.
		for (int i = 0 ; i < chrs.length ; i++) {
			if (chrs[i] != wildcardChar) {
				return false ;
			}
		}
		return true ;
	}

	/**
	 * Runs all test cases.
	 */
	private static void runAllTests (String args[]) {
		runUniversalPatternTests  () ;
		runNullAndCaseTests       () ;
		runCaseTests              () ;
	}

	/**
	 * Test case runner.
	 */
	private static void runNullAndCaseTests () {

		System.out.println ("Test1:   Matches (Testing nulls, Not testing Case)") ;
		System.out.println ("Input:   ab   abcd abab acd  cab  dabc null \"\"") ;
		System.out.println ("         ---- ---- ---- ---- ---- ---- ---- ----") ;
		printMatchResults  ("ab*  ",    "ab*"     ) ; System.out.println () ;
		printMatchResults  ("*ab  ",    "*ab"     ) ; System.out.println () ;
		printMatchResults  ("*ab* ",    "*ab*"    ) ; System.out.println () ;
		printMatchResults  ("ab   ",    "ab"      ) ; System.out.println () ;
		printMatchResults  ("a*c  ",    "a*c"     ) ; System.out.println () ;
		printMatchResults  ("*a*c ",    "*a*c"    ) ; System.out.println () ;
		printMatchResults  ("a*c* ",    "a*c*"    ) ; System.out.println () ;
		printMatchResults  ("*a*c*",    "*a*c*"   ) ; System.out.println () ;
		printMatchResults  ("*    ",    "*"       ) ;
		printMatchResults  ("**   ",    "**"      ) ; System.out.println () ;
		printMatchResults  ("null ",    null      ) ;
		printMatchResults  ("\"\"   ",  ""        ) ; System.out.println () ;
	}

	/**
	 * Test case runner.
	 */
	private static void printMatchResults (String prefix, String test) {
		
		// input values
		String[] in = { "ab", "abcd", "abab", "acd", "cab", "dabc", null, "" } ;

		// pattern matcher
		PatternMatcher pm = new PatternMatcher (test) ;

		// print match results
		System.out.println (
			prefix           + "    " +
			(pm.matches (in[0]) ? "T" : "-") + "    " +
			(pm.matches (in[1]) ? "T" : "-") + "    " +
			(pm.matches (in[2]) ? "T" : "-") + "    " +
			(pm.matches (in[3]) ? "T" : "-") + "    " +
			(pm.matches (in[4]) ? "T" : "-") + "    " +
			(pm.matches (in[5]) ? "T" : "-") + "    " +
			(pm.matches (in[6]) ? "T" : "-") + "    " +
			(pm.matches (in[7]) ? "T" : "-")
		) ;
	}

	/**
	 * Test case runner.
	 */
	private static void runCaseTests () {
		System.out.println ("Test2a:  Matches (Case sensitive)") ;
		System.out.println ("Input:   aB   aBcd aBaB acd  caB  daBc") ;
		System.out.println ("         ---- ---- ---- ---- ---- ----") ;
		printCaseMatchResults ("Ab*  ",    "Ab*",     false) ; System.out.println () ;
		printCaseMatchResults ("*Ab  ",    "*Ab",     false) ; System.out.println () ;
		printCaseMatchResults ("*Ab* ",    "*Ab*",    false) ; System.out.println () ;
		printCaseMatchResults ("Ab   ",    "Ab",      false) ; System.out.println () ;
		System.out.println ("Test2b:  Matches (Case Insensitive)") ;
		System.out.println ("Input:   aB   aBcd aBaB acd  caB  daBc") ;
		System.out.println ("         ---- ---- ---- ---- ---- ----") ;
		printCaseMatchResults ("Ab*  ",    "Ab*",     true) ;  System.out.println () ;
		printCaseMatchResults ("*Ab  ",    "*Ab",     true) ;  System.out.println () ;
		printCaseMatchResults ("*Ab* ",    "*Ab*",    true) ;  System.out.println () ;
		printCaseMatchResults ("Ab   ",    "Ab",      true) ;  System.out.println () ;
	}
	
	/**
	 * Test case runner.
	 */
	private static void printCaseMatchResults (
		String prefix, String test, boolean caseInsensitive) {
		
		// input values
		String[] in = { "aB", "aBcd", "aBaB", "acd", "caB", "daBc" } ;

		// pattern matcher
		PatternMatcher pm = new PatternMatcher (test, caseInsensitive) ;

		// print match results
		System.out.println (
			prefix           + "    " +
			(pm.matches (in[0]) ? "T" : "-") + "    " +
			(pm.matches (in[1]) ? "T" : "-") + "    " +
			(pm.matches (in[2]) ? "T" : "-") + "    " +
			(pm.matches (in[3]) ? "T" : "-") + "    " +
			(pm.matches (in[4]) ? "T" : "-") + "    " +
			(pm.matches (in[5]) ? "T" : "-")
		) ;
	}

	/**
	 * Test case runner.
	 */
	private static void runUniversalPatternTests () {
		System.out.println ("Test0:   Matches (Testing nulls, Not testing Case)") ;
		System.out.println ("    isUniversalPattern(null): " + isUniversalPattern (null)  ) ;
		System.out.println ("    isUniversalPattern(*)   : " + isUniversalPattern ("*")   ) ;
		System.out.println ("    isUniversalPattern(**)  : " + isUniversalPattern ("**")  ) ;
		System.out.println ("    isUniversalPattern(***) : " + isUniversalPattern ("***") ) ;
		System.out.println ("    isUniversalPattern( ***): " + isUniversalPattern (" ***")) ;
		System.out.println ("    isUniversalPattern()    : " + isUniversalPattern ("") ) ;
		System.out.println ("    isUniversalPattern(*a*) : " + isUniversalPattern ("*a*") ) ;
		System.out.println () ;
		
	}
}
