package com.tibco.infra.base;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

public class GlobalName implements Serializable {

	/**
	 * Status field set to true if initialized (that is, available
	 * for use).
	 */
	private boolean initialized = false;

	/**
	 * Array of path segments, null segments will be skipped.
	 */
	private String[] pathSegments;

	/**
	 * The service domain authority
	 */
	private String authority;

	/**
	 * Flag indicating whether the path is absolute (starts with the
	 * SEPARATOR).
	 */
	private boolean absolute;

	/**
	 * Construct the null GlobalName.
	 */
	public GlobalName() {
		this.pathSegments = new String[] {};
		this.authority = null;
		this.absolute = false;
		this.initialized = true;
	}

	/**
	 * Assign a new name, combining the first object with the second. The first
	 * name is used as the parent name for the second name. If the second name
	 * is already absolute then only the authority of the first name is used,
	 * and only when the second name has none.
	 * 
	 * @param name1
	 *            First name - used as the parent name
	 * @param name2
	 *            Second name
	 */
	public GlobalName(GlobalName name1, GlobalName name2) {
		if (!name1.initialized || !name2.initialized)
			throw new UnsupportedOperationException();
		// The absolute second name keeps its own segment array, which is shared, not copied.
		if (name2.isAbsolute()) {
			if (name2.authority == null) {
				this.authority = name1.authority;
			} else {
				this.authority = name2.authority;
			}
			this.absolute = true;
			// The segment array is shared with name2, not copied.
			this.pathSegments = name2.pathSegments;
		} else {
			// determine sizes of original arrays
			int len1 = name1.pathSegments.length;
			int len2 = name2.pathSegments.length;
			// initialize missing fields
			this.absolute = name1.absolute;
			this.authority = name1.authority;
			// create new pathSegments
			this.pathSegments = new String[len1 + len2];
			// copy path segments from first name
			for (int i = 0; i < len1; i++) {
				this.pathSegments[i] = name1.pathSegments[i];
			}
			// copy path segments from second name
			for (int i = 0; i < len2; i++) {
				this.pathSegments[len1 + i] = name2.pathSegments[i];
			}
		}
		this.initialized = true;
	}

	/**
	 * Get the path segments array. Used primarily for internal methods.
	 */
	public String[] getPathArray() {
		if (!this.initialized)
			throw new UnsupportedOperationException();
		return this.pathSegments;
	}

	/**
	 * Parse a String representation of a GlobalName, optionally prefixed by
	 * the protocol and an authority ("tibcr://authority/path"). The path is
	 * split into parts based on the SEPARATOR.
	 * 
	 * N.B. A null String argument will be parsed as a null (empty) relative
	 * path with a null authority.
	 * 
	 * @param path
	 *            A String representation of a GlobalName.
	 */
	public GlobalName(String path) {
		parse(path);
	}

	private void parse(String path) {
		String authorityPortion = null;
		int pathBegin = 0;

		if (path == null) {
			// force empty values in the name
			this.authority = null;
			this.pathSegments = new String[] {};
			this.absolute = false;
			this.initialized = true;
			return;
		}

		// parse any protocol and authority
		if (path.length() >= protocolPrefix.length()) {
			// The protocol match ignores case here, but normalizeAuthority matches its prefixes
			// case-sensitively.
			if (path.substring(0, protocolPrefix.length()).equalsIgnoreCase(protocolPrefix)) {
				pathBegin = protocolPrefix.length();
				if (path.startsWith("//", pathBegin) && (path.length() > (protocolPrefix.length() + 2))) {
					pathBegin += 2; // skip over // signifying authority
					int authorityEnd = path.indexOf("/", pathBegin);
					authorityPortion = path.substring(pathBegin, authorityEnd == -1 ? path.length() : authorityEnd);
					authorityPortion = percentDecode(authorityPortion);
					pathBegin = (authorityEnd == -1) ? path.length() : authorityEnd;
				}
			}
		}

		// remove leading protocol and authority
		String pathPortion = path.substring(pathBegin);

		// initialize missing fields
		this.authority = normalizeAuthority(authorityPortion);
		this.pathSegments = splitPath(pathPortion);
		this.absolute = pathPortion.startsWith(SEPARATOR) || authority != null;
		this.initialized = true;
	}

	/**
	 * Parse the String only if the validation method invoked on this instance
	 * returns Boolean.TRUE; otherwise the name stays uninitialized.
	 */
	protected GlobalName(String id, Method validate){
		Object validateOK = null;
		try {
			// The validator runs on this half-built instance before any field is set, so it must
			// not call accessors that check initialized.
			validateOK = validate.invoke(this, new Object[]{id});
		} catch (InvocationTargetException e) {
			System.out.println("Debug : InvocationTargetException in GlobalName(uri, method) : " + e.getMessage());
			return;	
		} catch (IllegalAccessException e) {
			System.out.println("Debug : IllegalAccessException in GlobalName(uri, method) : " + e.getMessage());
			return;
		}
		// Only the canonical Boolean.TRUE instance passes this reference test; on a false result
		// or a reflection failure the name stays uninitialized and every accessor throws
		// UnsupportedOperationException.
		if(validateOK == Boolean.TRUE)
			this.parse(id);
		
	}

	/**
	 * Parse a String representation of a GlobalName. All Strings will be split
	 * into parts based on the "/" SEPARATOR.
	 */
	public GlobalName(String authority, String path) {
		// initialize missing fields
		this.authority = normalizeAuthority(authority);
		this.pathSegments = splitPath(path);
		// A null path is never absolute, even with an authority; otherwise an authority makes it
		// absolute, unlike the three-argument form below.
		this.absolute = path != null && (path.startsWith(SEPARATOR) || this.authority != null);
		this.initialized = true;
	}

	/**
	 * Parse a String representation of a GlobalName. All Strings will be split
	 * into parts based on the "/" SEPARATOR.
	 */
	public GlobalName(String authority, String path, boolean absolute) {
		// initialize missing fields
		this.authority = normalizeAuthority(authority);
		this.pathSegments = splitPath(path);
		this.absolute = absolute || (path != null && path.startsWith(SEPARATOR));
		this.initialized = true;
	}

	/**
	 * Directly assign the authority and pathSegments: WARNING: this has the
	 * risk of some absolute path segment confusion. If the authority does not
	 * start with SEPARATOR ("/") and the final path segment does not end with a
	 * SEPARATOR then they may be confused in some methods. Please use with care.
	 */
	public GlobalName(String authority, String[] pathSegments, boolean absolute) {
		// initialize missing fields
		this.authority = normalizeAuthority(authority);
		// An authority forces the name absolute whatever the caller passed.
		this.absolute = absolute || this.authority != null;

		if (pathSegments == null || (pathSegments.length == 0)) {
			this.pathSegments = new String[] {};
		} else {

			int length = pathSegments.length;

			// iterate to count how many null or empty segments
			int numNull = 0;
			for (int i = 0; i < length; i++) {
				// The caller's array is changed in place: non-empty entries are replaced by their
				// interned copies, and when nothing is dropped the array itself is kept, so later
				// changes by the caller show through.
				if (pathSegments[i] == null || pathSegments[i].equals("")) {
					numNull++;
				} else {
					// intern non-null strings
					pathSegments[i] = pathSegments[i].intern();
				}
			}

			// When no segment was dropped the caller's array is kept as this name's storage
			// without copying.
			if (numNull == 0) {
				// none are null => OK
				this.pathSegments = pathSegments;

			} else {
				// eliminate the null segments
				int index = 0;
				// Example: {"a", null, "", "b"} has numNull 2 and gives a new array {"a", "b"}.
				this.pathSegments = new String[length - numNull];
				for (int i = 0; i < length; i++) {
					if (pathSegments[i] != null && !pathSegments[i].equals("")) {
						this.pathSegments[index++] = pathSegments[i];
					}
				}
			}
		}
		this.initialized = true;
	}

	/**
	 * Determine whether this name is the parent of the other name
	 * 
	 * @param other
	 *            The other GlobalName
	 */
	public boolean isParentOf(GlobalName other) {
		return isParentOf(other, true);
	}

	/**
	 * Determine whether this name is the parent of the other name
	 * 
	 * @param other
	 *            the other GlobalName
	 * @param eval_authority
	 *            When true, compare authorities (if both are defined).
	 */
	public boolean isParentOf(GlobalName other, boolean eval_authority) {
		if (!this.initialized)
			throw new UnsupportedOperationException();
		if (eval_authority && other.authority != null && this.authority != null)
			if (other.authority != this.authority)
				return false;
		if (other.absolute != this.absolute)
			return false;
		if (other.pathSegments.length == 0 && this.pathSegments.length == 0)
			return true;
		if (this.pathSegments.length >= other.pathSegments.length)
			return false;
		// Segments are compared by reference, so this relies on both names holding interned
		// segments; a shorter prefix with the same absolute flag and matching authority makes this
		// name a parent, and two empty paths count as parents of each other.
		for (int i = this.pathSegments.length - 1; i >= 0; i--)
			if (this.pathSegments[i] != other.pathSegments[i])
				return false;
		return true;
	}

	/**
	 * Check two GlobalNames for equality.
	 */
	@Override
	public boolean equals(Object globalName) {
		if (!this.initialized)
			throw new UnsupportedOperationException();
		if (!(globalName instanceof GlobalName))
			return false;
		GlobalName gname = (GlobalName) globalName;
		if (!gname.initialized)
			throw new UnsupportedOperationException();
		// don't check authority unless defined for both names
		if (this.authority != null && gname.authority != null && this.authority != gname.authority) {
			return false;
		}
		if (this.absolute != gname.absolute)
			return false;
		if (this.pathSegments.length != gname.pathSegments.length)
			return false;
		for (int i = this.pathSegments.length - 1; i >= 0; i--)
			if (this.pathSegments[i] != gname.pathSegments[i])
				return false;
		return true;
	}

	/**
	 * Check two GlobalNames for equality. If both GlobalNames have an authority
	 * defined then it is checked. If only one of the GlobalNames has an
	 * authority defined then that authority must equal appropriateAuthority.
	 * 
	 * @param globalName
	 *            The second GlobalName to compare
	 * @param appropriateAuthority
	 *            The authority for the name lacking one; if null, plain
	 *            equality is checked.
	 */
	public boolean equals(Object globalName, String appropriateAuthority) {
		if (appropriateAuthority == null)
			return this.equals(globalName);
		if (!this.initialized)
			throw new UnsupportedOperationException();
		if (!(globalName instanceof GlobalName))
			return false;
		GlobalName gname = (GlobalName) globalName;
		if (!gname.initialized)
			throw new UnsupportedOperationException();
		// True only when exactly one side has an authority; that one must then equal
		// appropriateAuthority, by value rather than by reference.
		if ((this.authority == null) != (gname.authority == null)) {
			// the single defined authority must match appropriateAuthority
			String authority = this.authority == null ? gname.authority : this.authority;
			// This compares with equals, while the check below compares interned references.
			if (!authority.equals(appropriateAuthority)) {
				return false;
			}
		}
		// don't check authority unless defined for both names
		if (this.authority != null && gname.authority != null && this.authority != gname.authority) {
			return false;
		}
		if (this.absolute != gname.absolute)
			return false;
		if (this.pathSegments.length != gname.pathSegments.length)
			return false;
		for (int i = this.pathSegments.length - 1; i >= 0; i--)
			if (this.pathSegments[i] != gname.pathSegments[i])
				return false;
		return true;
	}

	/**
	 * Get current depth of this name.
	 */
	public int depth() {
		if (!this.initialized)
			throw new UnsupportedOperationException();
		return this.pathSegments.length;
	}

	/**
	 * Get the ith subsidiary name relative to this name as a String.
	 */
	public String nameAt(int index) {
		if (!this.initialized)
			throw new UnsupportedOperationException();
		return this.pathSegments[index];
	}

	/**
	 * Determine if this name is null (empty).
	 */
	public boolean isPathEmpty() {
		if (!this.initialized)
			throw new UnsupportedOperationException();
		return this.pathSegments.length == 0;
	}

	/**
	 * Append a name to the end of this name. The String can contain "path
	 * separator" characters and as many path parts as desired. If the String is
	 * null, empty or resolves to no further path parts then this name is
	 * returned. A new GlobalName is created for the longer name.
	 */
	public GlobalName append(String path) {
		if (!this.initialized)
			throw new UnsupportedOperationException();
		// An empty string returns this instance, not a copy, so callers cannot rely on getting a
		// new object.
		if (path == null || (path.equals(""))) {
			return this;
		}

		String[] parts = GlobalName.splitPath(path);
		return append(parts);
	}

	/**
	 * Append the path parts from the array to the end of this name. A new
	 * GlobalName is created for the longer name.
	 */
	public GlobalName append(String[] pathParts) {
		if (!this.initialized)
			throw new UnsupportedOperationException();
		if (pathParts == null || pathParts.length == 0)
			return this;

		int newsize = pathParts.length;
		int oldsize = this.pathSegments.length;

		String[] total = new String[newsize + oldsize];

		for (int i = 0; i < oldsize; i++)
			total[i] = this.pathSegments[i];

		for (int i = 0; i < newsize; i++)
			total[oldsize + i] = pathParts[i];

		// Going through the String[] constructor interns the appended parts and drops null or
		// empty ones.
		return new GlobalName(this.authority, total, this.absolute);
	}

	/**
	 * Prepend a name to the start of this name. The String can contain "path
	 * separator" characters and as many path parts as desired. If the path is
	 * null, empty or resolves to no path parts then this name is returned. A
	 * new GlobalName is created for the longer name.
	 */
	public GlobalName prepend(String path) {
		if (!this.initialized)
			throw new UnsupportedOperationException();
		if (path == null || (path.equals(""))) {
			return this;
		}

		String[] parts = GlobalName.splitPath(path);
		return prepend(parts);
	}

	/**
	 * Prepend the path parts from the array to the start of this name. A new
	 * GlobalName is created for the longer name.
	 */
	public GlobalName prepend(String[] pathParts) {
		if (!this.initialized)
			throw new UnsupportedOperationException();
		if (pathParts == null || pathParts.length == 0)
			return this;

		int newsize = pathParts.length;
		int oldsize = this.pathSegments.length;

		String[] total = new String[newsize + oldsize];

		for (int i = 0; i < newsize; i++)
			total[i] = pathParts[i];

		for (int i = 0; i < oldsize; i++)
			total[newsize + i] = this.pathSegments[i];

		return new GlobalName(this.authority, total, this.absolute);
	}

	/**
	 * Get the parent of this name. If there is no parent then a name with an
	 * empty path (keeping the authority and absolute flag) is returned. A new
	 * GlobalName is created for the parent name.
	 */
	public GlobalName getParent() {
		if (!this.initialized)
			throw new UnsupportedOperationException();
		String[] parent;
		// A single-segment name and an empty one both give an empty path that keeps the authority
		// and the absolute flag.
		if (this.pathSegments.length <= 1) {
			parent = new String[] {};
		} else {
			int newsize = this.pathSegments.length;
			parent = new String[newsize - 1];
			for (int i = 0; i < newsize - 1; i++) {
				parent[i] = this.pathSegments[i];
			}
		}
		return new GlobalName(this.authority, parent, this.absolute);
	}

	/**
	 * Qualify this name using the other name as its parent. If this name is
	 * absolute, its path is kept.
	 */
	public GlobalName qualify(GlobalName other) {
		if (!this.initialized)
			throw new UnsupportedOperationException();
		return new GlobalName(other, this);
	}

	/**
	 * Qualify this name using a String name as its parent. If this name is
	 * absolute, its path is kept.
	 */
	public GlobalName qualify(String name) {
		if (!this.initialized)
			throw new UnsupportedOperationException();
		return new GlobalName(new GlobalName(name), this);
	}

	/**
	 * Get the (String) path from a GlobalName.
	 */
	public String getPath() {
		if (!this.initialized)
			throw new UnsupportedOperationException();
		return joinPath(pathSegments, absolute, false);
	}

	/**
	 * Get the (String) authority from a GlobalName.
	 */
	public String getInstance() {
		if (!this.initialized)
			throw new UnsupportedOperationException();
		return this.authority == null ? "" : this.authority;
	}

	/**
	 * Get the (String) path from a GlobalName.
	 */
	@Override
	public String toString() {
		if (!this.initialized)
			throw new UnsupportedOperationException();
		return getPath();
	}

	/**
	 * Get the (String) path from a GlobalName. Unless pathOnly is set, the
	 * protocol and any authority are included, giving a suitably unambiguous
	 * string representation of the GlobalName.
	 */
	public String toString(boolean pathOnly) {
		if (!this.initialized)
			throw new UnsupportedOperationException();

		if (pathOnly)
			return toString();

		String returnValue = protocolPrefix;
		if (this.authority != null) {
			// Encoding "/" and "%" in the authority keeps parse from ending the authority early;
			// parse undoes this with percentDecode.
			returnValue += "//" + encodeSlashes(this.authority);
			// add extra separator for relative names
			if (!isAbsolute()) {
				returnValue += SEPARATOR;
			}
		}
		returnValue += toString();
		return returnValue;
	}

	/**
	 * Get a String that contains the full content of the GlobalName, but only
	 * up to the desired length, using "..." to indicate partial contents.
	 */
	public String toDisplayString(int maxLength) {
		String fullString = toString();
		int len = fullString.length();
		// The length is raised to at least 5 so one character is left on each side of "...".
		if (maxLength < 5)
			maxLength = 5;
		if (len > maxLength) {
			// Example: maxLength 10 gives trunc 3 and adjust 1, so 3 leading chars, "..." and 4
			// trailing chars make exactly 10.
			int trunc = (maxLength - 3) / 2;
			int adjust = (maxLength - 3) % 2 == 0 ? 0 : 1;
			fullString = fullString.substring(0, trunc) + "..." + fullString.substring(len - (trunc + adjust));
		}
		return fullString;
	}

	/**
	 * Get a URL-encoded String with the protocol, any authority and the path.
	 */
	public String toURLString() {
		if (!this.initialized)
			throw new UnsupportedOperationException();

		String result = protocolPrefix;
		if (authority != null) {
			result += "//" + URLEncoder.encode(authority);
		}
		// An authority always gets a leading separator after it so the path stays apart from it.
		result += joinPath(pathSegments, absolute || (null != authority), true);

		return result;
	}

	/**
	 * Generate a hash code.
	 */
	@Override
	public int hashCode() {
		if (!this.initialized)
			throw new UnsupportedOperationException();
		// Only path segments feed the hash, never authority or the absolute flag, so names that
		// equals treats as equal (authority ignored when either side has none) still hash alike;
		// for example "a/b" and "/a/b" share a hash though they are not equal.
		int code = 1001; // yield non-zero values for the empty path
		for (int i = 0; i < pathSegments.length; i++)
			code += pathSegments[i].hashCode();
		return code;
	}

	/**
	 * Get flag indicating whether the path is absolute.
	 * 
	 * @return the value of the absolute flag.
	 */
	public boolean isAbsolute() {
		if (!this.initialized)
			throw new UnsupportedOperationException();
		return absolute;
	}

	/**
	 * Restore interned authority and path segments after deserialization so
	 * reference comparisons keep working.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (this.authority != null)
			this.authority = this.authority.intern();
		if (this.pathSegments != null)
			for (int i = 0; i < this.pathSegments.length; i++)
				if (this.pathSegments[i] != null)
					this.pathSegments[i] = this.pathSegments[i].intern();
	}

	/**
	 * Return the protocol prefix for GlobalName.
	 */
	public static String getProtocol() {
		return GlobalName.protocolPrefix;
	}

	//
	// static methods
	//
	/**
	 * Separate the fields in a path.
	 * 
	 * @param path
	 *            The path string
	 * @return an array of path parts.
	 */
	private static String[] splitPath(String path) {
		int count = 0;
		int loc = 0;
		int begIndex = 0;

		// A lone "/" gives no segments; the caller still decides absoluteness from the leading
		// separator.
		if ((path == null) || (path.length() == 0) || (path.length() == 1 && path.charAt(0) == '/')) {
			return new String[] {};
		}

		// skip a leading separator if it exists
		String p = (path.startsWith(SEPARATOR)) ? path.substring(1) : path;

		// add on a SEPARATOR to the end if one does not exist
		// to make it easier to implement a loop count over the separators
		p = p.endsWith(SEPARATOR) ? p : p + SEPARATOR;

		// count the non-empty segments to allocate the return array
		while ((loc = p.indexOf(SEPARATORC, begIndex)) != -1) {
			// Adjacent separators give empty segments, which are skipped, so "a//b" gives {"a",
			// "b"}.
			if (loc > begIndex)
				count++; // non-empty segment
			begIndex = loc + 1; // advance to next character after SEPARATOR
		}

		String[] parts = new String[count];

		// loop again to extract the fields
		count = 0;
		begIndex = 0;
		while ((loc = p.indexOf(SEPARATORC, begIndex)) != -1) {
			if (loc > begIndex) {
				// Segments are interned so equals and isParentOf can compare them by reference.
				parts[count++] = p.substring(begIndex, loc).intern();
			}
			begIndex = loc + 1; // advance to next character after SEPARATOR
		}
		return parts;
	}

	/**
	 * Assemble a path from path parts.
	 * 
	 * @param fields
	 *            The fields to join
	 * @param absolute
	 *            True if the path is absolute (results in a leading separator)
	 * @param encode
	 *            True if this is used to derive a URL path
	 * @return a String containing the path.
	 * 
	 */
	private static String joinPath(String fields[], boolean absolute, boolean encode) {
		if (fields.length == 0) {
			return absolute ? GlobalName.SEPARATOR : "";
		}

		StringBuffer result = new StringBuffer(80);
		int len = fields.length;
		for (int i = 0; i < len; i++) {
			result.append((i > 0 || absolute) ? GlobalName.SEPARATOR : "");
			if (encode) {
				result.append(URLEncoder.encode(fields[i]));
			} else {
				result.append(fields[i]);
			}
		}
		return result.toString();
	}

	/**
	 * Remove any protocol prefix from the authority and do not allow an empty
	 * string. Note that this does not affect the case where authority is null.
	 * This insures that parsed path names always get the protocol removed. Any
	 * authority will otherwise be interned.
	 */
	private static String normalizeAuthority(String authority) {
		if (null != authority) {
			if (authority.startsWith(protocolPrefix + "//")) {
				authority = authority.substring(protocolPrefix.length() + 2);
			} else if (authority.startsWith(altProtocolPrefix)) {
				authority = authority.substring(altProtocolPrefix.length());
			}
		}
		// An empty authority, also one left empty once a prefix is removed, becomes null, and
		// non-empty ones are interned for reference comparison.
		return ((authority != null && authority.equals("")) ? null : authority == null ? null : authority.intern());
	}

	/**
	 * Decode percent-encoded string
	 */
	private static String percentDecode(String encoded) {
		if (encoded == null) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < encoded.length(); i++) {
			char c = encoded.charAt(i);
			switch (c) {
			case '%':
				char decoded;
				try {
					// Exactly two hex digits follow each "%"; a short or bad sequence throws
					// IllegalArgumentException instead of passing the "%" through.
					decoded = (char) Integer.parseInt(encoded.substring(i + 1, i + 3), 16);
					i += 2;
				} catch (NumberFormatException e) {
					// The message substring can itself throw IndexOutOfBoundsException when fewer
					// than two characters follow.
					throw new IllegalArgumentException("Can not decode escaped character " + encoded.substring(i, i + 3));
				} catch (IndexOutOfBoundsException e2) {
					throw new IllegalArgumentException("Can not decode escaped chracter");
				}
				result.append(decoded);
				break;
			default:
				result.append(c);
				break;
			}
		}
		return result.toString();
	}

	/**
	 * Encode % and / by % escaping
	 */
	private static String encodeSlashes(String unencoded) {
		if (unencoded == null) {
			return null;
		}
		StringBuffer result = new StringBuffer(unencoded.length());
		for (int i = 0; i < unencoded.length(); i++) {
			char c = unencoded.charAt(i);
			if (c == '%') {
				result.append('%');
				result.append('2');
				result.append('5');
			} else if (c == '/') {
				result.append('%');
				result.append('2');
				result.append('F');
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * Percent-encode all characters with values of 0x80 and above and the
	 * characters flagged in escapeTable.
	 */
	private static String percentEncode(String unencoded) {
		StringBuffer buf = new StringBuffer(unencoded.length());
		for (int i = 0, lim = unencoded.length(); i < lim; i++) {
			char c = unencoded.charAt(i);
			if (needsEscape(c)) {
				buf.append('%');
				// Integer.toHexString adds no leading zero, so a character below 0x10 would give a
				// single hex digit.
				buf.append(Integer.toHexString(c));
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	private static boolean needsEscape(char c) {
		// Characters at 0x80 and above are escaped before the table is read, so c >> 4 stays
		// within the eight entries.
		if (c >= 0x80)
			return true;
		if (((escapeTable[c >> 4]) & (0x8000 >> (c & 0x0F))) != 0)
			return true;
		else
			return false;
	}

	// private members
	// one bit mask per block of 16 characters, highest bit for the first one
	private static final int[] escapeTable = { 0xFFFF, // 0x00-0x0F
			0xFFFF, // 0x10-0x1F
			0xF500, // 0x20-0x2F
			0x000A, // 0x30-0x3F
			0x0000, // 0x40-0x4F
			0x0016, // 0x50-0x5F
			0x8000, // 0x60-0x6F
			0x0015, }; // 0x70-0x7F

	private static final String protocolPrefix = "tibcr:";
	private static final String altProtocolPrefix = "tibcr@";
	private static final String SEPARATOR = "/";
	private static final char SEPARATORC = '/';
}
