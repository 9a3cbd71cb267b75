package com.tibco.sdk.properties;

import com.tibco.sdk.MException;
import com.tibco.sdk.MProperties;

import java.util.StringTokenizer;

/**
 * a simple implementation of a few of the <code>MProperties</code> interface
 * methods to even things off a bit.
 * 
 * @see MProperties
 */

public abstract class AbstractProperties implements MProperties {

	public AbstractProperties() {
	}

	/**
	 * Any MException from the lookup is dropped and defaultValue returned; a null result also
	 * yields defaultValue.
	 */
	public Object get(String path, Object defaultValue) {
		return getOr(path, defaultValue, true);
	}

	public Object getOr(String path, Object defaultValue, boolean useActual) {
		Object result = null;
		try {
			result = get(path, useActual);
		} catch (MException e) { // just ignore, which will just return
			// defaultValue
		}
		return result == null ? defaultValue : result;
	}

	public int countOf(String path) throws MException {
		return getCount(path);
	}

	public String getString(String path) {
		Object stringObj = null;
		try {
			// Non-string values and lookup errors both give null, so callers cannot tell a missing
			// entry from one of another type.
			stringObj = get(path, true);
		} catch (MException e) {
			return null;
		}
		if (stringObj instanceof String) {
			return (String) stringObj;
		}
		return null;
	}

	public String getString(String path, String defaultString) {
		String result = getString(path);
		return result == null ? defaultString : result;
	}

	public String getValue(String path) {
		return getString(path);
	}

	public String getValue(String path, String defaultString) {
		return getString(path, defaultString);
	}

	public boolean isEmpty() {
		return false;
	}

	public void setEmpty(boolean empty) {
	}

	public void delete(String path) throws MException {
	}

	/**
	 * Converts a slash-separated path with optional '|n' indexes into a
	 * dotted path with bracketed indexes. Only positive indexes are written
	 * into the result.
	 * 
	 * @param path
	 *            the slash-separated/indexed path to be resolved
	 * @return the dotted path, or null if an invalid index is given or no
	 *         positive index is present.
	 * @throws MException
	 */
	protected String resolveIndexedPath(String path) throws MException {
		String returnPath = null;
		if (path == null) {
			return null;
		}
		boolean hasIndex = false; // if true, the path has an index specified
		// A path without "/" is made top level, so "a|2" and "/a|2" resolve the same way.
		if (path.indexOf("/") == -1) {
			// no "/" indicates top level element lookup only.
			path = "/" + path;
		}
		StringTokenizer tok = new StringTokenizer(path, "/");
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			int index = 0;
			int offset;
			// Only the last '|' in a token marks an index, and the text after it must parse as an
			// integer; otherwise the whole path resolves to null.
			if ((offset = token.lastIndexOf('|')) > -1) {
				try {
					// A '|' at the start of a token makes offset - 1 negative; charAt then throws,
					// and the catch returns null.
					char nextToLast = token.charAt(offset - 1);
					if (nextToLast == '|') {
						throw new MException("AESDKJ-0495", "||");
					}
					// see if the index is numeric
					String indexString = token.substring(offset + 1);
					// if no exception then we can update the
					// token
					token = token.substring(0, offset);
					index = new Integer(indexString).intValue();
				} catch (Exception e) {
					return null; // cannot resolve path
					// because of an invalid index
				}
			}
			if (index < 0) {
				return null; // negative index cannot be resolved
			}
			if (index == 0) {
				index = 0;
			}
			// Index 0 is left out of this form, so "a/b" gives null because no index is positive,
			// while "a|2/b" gives "a[2].b".
			if (index > 0) {
				token = token + "[" + (index) + "]";
				hasIndex = true;
			}
			if (returnPath != null) {
				returnPath += '.' + token;
			} else {
				returnPath = token;
			}
		}
		if (!hasIndex) {
			// no positive index anywhere in the path
			return null;
		}
		if (returnPath == null) {
			return null;
		} else if (returnPath.endsWith("[0]")) {

			return returnPath.substring(0, returnPath.lastIndexOf("["));
		}
		return returnPath;
	} // end resolveIndexedPath

	/**
	 * Converts a slash-separated path with optional '|n' indexes into a
	 * dotted path in which every part carries a bracketed index (0 if none
	 * was given); a trailing "[0]" is removed.
	 * 
	 * @param path
	 *            the slash-separated/indexed path to be resolved
	 * @return the dotted path or null if an invalid index is given.
	 * @throws MException
	 */
	protected String resolvePath(String path) throws MException {
		String returnPath = null;
		if (path == null) {
			return null;
		}
		if (path.indexOf("/") == -1) {
			// no "/" indicates top level element lookup only.
			path = "/" + path;
		}
		StringTokenizer tok = new StringTokenizer(path, "/");
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			int index = 0;
			int offset;
			// Same index parsing as resolveIndexedPath: "||", a non-numeric index or a negative
			// index gives null.
			if ((offset = token.lastIndexOf('|')) > -1) {
				try {
					char nextToLast = token.charAt(offset - 1);
					if (nextToLast == '|') {
						throw new MException("AESDKJ-0495", "||");
					}
					String indexString = token.substring(offset + 1);
					// if no exception then we can update the
					// token
					token = token.substring(0, offset);
					index = new Integer(indexString).intValue();
				} catch (Exception e) {
					return null; // cannot resolve path
					// because of an invalid index
				}
			}
			if (index < 0) {
				return null; // negative index cannot be resolved
			}
			// Every token carries an index here, so "/a/b|3/c" becomes "a[0].b[3].c[0]" and then
			// "a[0].b[3].c" once the trailing "[0]" is stripped.
			if (index >= 0) {
				token = token + "[" + index + "]";
			}
			if (returnPath != null) {
				returnPath += '.' + token;
			} else {
				returnPath = token;
			}
		}
		// Null when the path has no tokens, such as "" or "/", which callers read as the root.
		if (returnPath == null) {
			return null;
		} else if (returnPath.endsWith("[0]")) {
			return returnPath.substring(0, returnPath.lastIndexOf("["));
		}
		return returnPath;
	} // end resolvePath

}
