package com.tibco.pof.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * convenience methods for strings
 * 
 */
public final class Strings {
	public static List getList(String inputString) {
		List listOfParms = new ArrayList();
		// Input must be bracketed with content, e.g. "[a,b]"; "[]", null or unbracketed text all
		// give an empty list.
		if (inputString == null || inputString.length() <= 2 || inputString.charAt(0) != '[' || inputString.charAt(inputString.length() - 1) != ']') {
			return listOfParms;
		}

		inputString = inputString.substring(1, inputString.length() - 1);
		// Returning delimiters lets commas split items while a backslash escapes the next comma or
		// backslash.
		StringTokenizer tokenizer = new StringTokenizer(inputString, ",\\", true);
		StringBuffer workBuffer = new StringBuffer();
		String tmpString;
		while (tokenizer.hasMoreTokens()) {
			tmpString = tokenizer.nextToken();
			if (tmpString.charAt(0) != '\\') {
				if (tmpString.charAt(0) == ',') {
					listOfParms.add(workBuffer.toString());
					workBuffer = new StringBuffer();
				} else {
					workBuffer.append(tmpString);
				}
			} else {
				// Here, we found the backslash character (\).
				if (!tokenizer.hasMoreTokens())
					break;
				// get the next character
				String escapedToken = tokenizer.nextToken();
				// "[a\,b,c]" gives "a,b" and "c"; any other escaped token stops parsing but the
				// current item is still added.
				if (escapedToken.charAt(0) == '\\' || escapedToken.charAt(0) == ',') {
					workBuffer.append(escapedToken);
				} else {
					// any other escaped token ends the parsing
					break;
				}
			}
		}
		//Add final parameter to list of parameters being parsed
		listOfParms.add(workBuffer.toString());
		return listOfParms;
	}

	/**
	 * @param className
	 *            the full class name to shorten
	 * @return just the class name without the package
	 */
	public static String shortClassName(String className) {
		if (className == null)
			return "null";
		int i = className.lastIndexOf(".");
		if (i == -1)
			return className;
		return className.substring(i + 1);
	}

	/**
	 * @param obj
	 *            the object whose class name to shorten
	 * @return just the class name without the package
	 */
	public static String shortClassName(Object obj) {
		if (obj == null)
			return "null";
		return shortClassName(obj.getClass());
	}

	/**
	 * @param cls
	 *            the class name to shorten
	 * @return just the class name without the package
	 */
	public static String shortClassName(Class cls) {
		return shortClassName(cls.getName());
	}

	public static String replaceAll(String sCur, String replaceWhat, String replaceWith) {

		if (sCur == null) {
			return null;
		}
		if (replaceWhat == null || replaceWhat.length() == 0) {
			return sCur;
		}

		StringBuffer sb = null;
		int previousPos = 0;
		int currentPos;
		boolean first = true;

		while (true) {
			currentPos = sCur.indexOf(replaceWhat, previousPos);
			// With no match the original string is returned without copying.
			if (currentPos == -1 && first)
				return sCur;
			first = false;
			if (sb == null) {
				sb = new StringBuffer(sCur.length());
			}
			// Searching resumes after each match, so replacements never overlap, e.g. "aaa" with
			// "aa" replaced by "b" gives "ba".
			if (currentPos == -1) { // no more occurrence: append the end of the string
				sb.append(sCur.substring(previousPos));
				break;
			}
			sb.append(sCur.substring(previousPos, currentPos));
			// A null replacement deletes each match.
			if (replaceWith != null) {
				sb.append(replaceWith);
			}
			// Searching continues just after the end of this match.
			previousPos = currentPos + replaceWhat.length();
		}

		return sb.toString();
	}

	public static boolean arrayEquals(char[] chars1, char[] chars2) {
		// Either array being null throws NullPointerException.
		if (chars1.length != chars2.length)
			return false;
		for (int i = 0; i < chars1.length; i++) {
			if (chars1[i] != chars2[i]) {
				return false;
			}
		}
		return true;
	}

}
