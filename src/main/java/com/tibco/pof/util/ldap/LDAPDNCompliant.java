package com.tibco.pof.util.ldap;

import java.util.StringTokenizer;

import netscape.ldap.LDAPDN;
import netscape.ldap.util.DN;
import netscape.ldap.util.RDN;

/**
 * DN helpers that escape and unescape values based on a finite set of characters (DN.ESCAPED_CHAR).
 * For instance: let 'A' be one of those escaped chars, then 'CN=aaaAbbb' is escaped to :
 * 'CN=aaa\Abbb' 
 */

public class LDAPDNCompliant {

	static final char ESCAPING_CHAR = '\\';
	static final char[] ESCAPED_CHAR = DN.ESCAPED_CHAR;
	static final char RDN_SEPARATOR_CHAR = ',';
	
	LDAPDNCompliant() {
	}

	/**
	 * Primitive dns comparison, does not take in account whitespaces,
	 * or any reserved characters
	 */
	public static boolean equals(String dn1, String dn2) {
		// Two null DNs are equal; a single null never equals anything.
		if (dn1 == null && dn2 == null) {
			return true;
		}
		if (dn1 == null || dn2 == null) {
			return false;
		}
		
		// Both sides go through the same explode so a trailing lone escape gets the same padding
		// on each.
		String[] exploded1 = explodeDN(dn1, false);
		String[] exploded2 = explodeDN(dn2, false);
		if (exploded1.length != exploded2.length) {
			return false;
		}

		for(int i=0 ; i<exploded1.length ; i++) {
			String rdn1 = exploded1[i];
			String rdn2 = exploded2[i];
			final char separator ='=';
			int rdn1SeparatorIndex = rdn1.indexOf(separator);
			// An RDN without '=' or with nothing after it makes the DNs unequal, even if both
			// sides are malformed the same way.
			if (rdn1SeparatorIndex == -1 || rdn1SeparatorIndex >= rdn1.length()-1) {
				return false;
			}
			int rdn2SeparatorIndex = rdn2.indexOf(separator);
			if (rdn2SeparatorIndex == -1 || rdn2SeparatorIndex >= rdn2.length()-1) {
				return false;
			}
			String rdn1type = rdn1.substring(0, rdn1SeparatorIndex);
			String rdn2type = rdn2.substring(0, rdn2SeparatorIndex);
			String rdn1value = rdn1.substring(rdn1SeparatorIndex+1);
			String rdn2value = rdn2.substring(rdn2SeparatorIndex+1);
			/* compare types:
			 * types of a rdn are case insensitive:
			 * ie: cn=sample,ou=people is same than: CN=sample,oU=people
			 */
			if (!rdn1type.equalsIgnoreCase(rdn2type)) {
				return false;
			}
			/* compare values 
			 * values of a rdn are case sensitive
			 */
			if (!rdn1value.equals(rdn2value)) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Returns null for a null dn or when the SDK cannot explode it; callers that index the result
	 * must handle that.
	 */
	public static String[] explodeDN(String dn, boolean noTypes) {
		if (dn == null) {
			return null;
		}

		String[] exploded = LDAPDN.explodeDN(dn, noTypes);
		if (exploded == null) {
			return null;
		}
		for(int i = 0; i < exploded.length; i++) {
			String exploded_i = exploded[i];
			int length = exploded_i.length();
			if (length > 0) {
				char lastChar = exploded_i.charAt(length-1);
				if (lastChar == ESCAPING_CHAR) {
					// A doubled escape ("abcd\\") is already a complete escape pair, so it is left
					// unchanged.
					if (length < 2 || exploded_i.charAt(length-2) != ESCAPING_CHAR) {
						/* 
						 * the RDN ends with a single, unescaped escaping char (abcd\):
						 * append a space so that the trailing escape has something to escape
						 */
						exploded[i] = exploded[i] + " ";
					}
				}
			}
		}
		return exploded;
	}

	/**
	 * normalize a dn to RDN form so that it can be compared with another RDN normal form:
	 *<pre>
	 * F.e: 
	 *  String rdn1 = "CN=sample/repo,OU=Users,ou=Test";
	 *  String rdn2 = "CN=sample/repo,OU=Users ,ou=Test";
	 * A raw comparison (using String.equals() method) says that:
	 *  rdn1.equals(rdn2) == false
	 *  
	 * However, after : 
	 *  rdn1 = normalize(rdn1);
	 *  rdn2 = normalize(rdn2);
	 * rdn1.equals(rdn2) == true
	 * </pre>
	 * @param dn The string dn
	 * @return The RDN normal form 
	 */
	public static String normalize(String dn) {
		if (dn == null) {
			return dn;
		}
		// A null from explodeDN becomes null here through unExplodeDN.
		return unExplodeDN(explodeDN(dn, false));
	}

	/**
	 * Opposite to explodeDN 
	 * @param rdn The rdn
	 */
	public static String unExplodeDN(String[] rdn) {
		if (rdn == null) {
			return null;
		}
		// An empty array gives "", which normalizeSmart treats as a failed normalization.
		if (rdn.length == 0) {
			return "";
		}
		StringBuffer aBuff = new StringBuffer();
		for(int i = 0; i < rdn.length; i++) {
			if (i > 0) {
				aBuff.append(RDN_SEPARATOR_CHAR);
			}
			aBuff.append(rdn[i]);
		}
		return aBuff.toString();
	}

	/**
	 * Properly escape a "RDN like" String.
	 * A Rdn is of the form: type=value; the values of a multi-valued RDN are joined with '+'.
	 */
	public static String escapeRDN(String rdn) {
		if (rdn == null) {
			return null;
		}
		// If no type is found, the input is returned unchanged rather than partly escaped.
		RDN replacement = new RDN(rdn);
		String[] types = replacement.getTypes();
		String[] values = replacement.getValues();
		if (types.length == 0) {
			return rdn;
		}
		
		StringBuffer aBuff = new StringBuffer();
		for(int i=0 ; i<types.length ; i++) {
			if (i > 0) {
				// multi-valued RDN
				aBuff.append('+');
			}
			// Only values are escaped; types are copied as the RDN parser returned them.
			aBuff.append(types[i]).append('=').append(escape(values[i]));
		}
		
		return aBuff.toString();
	}
	
	/**
	 * Escape values according to RFC 2253
	 *
	 * f.e: abc#def becomes abc\#def, #ccc becomes \#ccc,...
	 */
	public static String escape(String precleanedUpValue) {
		// Null becomes "", unlike escapeRDN, which returns null for null.
		if (precleanedUpValue == null) {
			return "";
		}
		
		StringBuffer aBuff = new StringBuffer();
		// initial whitespace and '#' protection
		if (precleanedUpValue.length() > 0) {
			char firstChar = precleanedUpValue.charAt(0);
			// Only the first character gets this check, so "#a#b" becomes "\#a#b".
			if (firstChar == ' ' || firstChar == '#') {
				aBuff.append(ESCAPING_CHAR);
			}
		}
		
		/* protect escaped characters
		 * see DN.ESCAPED_CHAR
		 */
		// Delimiters are returned as one-character tokens, so each escaped char arrives alone and
		// can be prefixed.
		StringTokenizer st = new StringTokenizer(precleanedUpValue, new String(ESCAPED_CHAR), true);
		String previousValue = null;
		while(st.hasMoreTokens()) {
			String currentValue = st.nextToken();
			if (currentValue.length() == 1) {
				char c = currentValue.charAt(0);
				// escape if needed
				boolean escaped = false;
				for(int i=0 ; i<ESCAPED_CHAR.length; i++) {
					if (c == ESCAPED_CHAR[i]) {
						// escape char
						aBuff.append(ESCAPING_CHAR);
						escaped = true;
						break;
					}
				}
				if (!escaped) {
					aBuff.append(currentValue);
				} else {
					aBuff.append(currentValue);
				}
			} else {
				aBuff.append(currentValue);
			}
			previousValue = currentValue;
		}
		/*
		 * Second part: 
		 * escape the ending space
		 */
		if (previousValue != null && previousValue.endsWith(" ")) {
			make_sure_space_at_end_is_escaped:
			{
				aBuff.insert(aBuff.length()-1, ESCAPING_CHAR);
			}
		}
		
		return aBuff.toString();
	}

	/**
	 * This mirrors escapeRDN: values are unescaped, types are kept, and parts are joined with '+'.
	 */
	public static String unEscapeRDN(String rdn) {
		if (rdn == null) {
			return null;
		}
		RDN replacement = new RDN(rdn);
		String[] types = replacement.getTypes();
		String[] values = replacement.getValues();
		if (types.length == 0) {
			return rdn;
		}
		
		StringBuffer aBuff = new StringBuffer();
		for(int i=0 ; i<types.length ; i++) {
			if (i > 0) {
				// multi-valued RDN
				aBuff.append('+');
			}
			aBuff.append(types[i]).append('=').append(unescape(values[i]));
		}
		
		return aBuff.toString();
	}
	
	/**
	 * Unescape escaped value according to RFC2253
	 */
	public static String unescape(String precleanedUpValue) {
		if (precleanedUpValue == null) {
			return "";
		}
		
		StringBuffer aBuff = new StringBuffer();
		// A value of one character cannot hold an escape pair, so it is returned as is.
		if (precleanedUpValue.length() == 0 || precleanedUpValue.length() == 1) {
			aBuff.append(precleanedUpValue);
			return aBuff.toString();
		}
		
		char firstChar = precleanedUpValue.charAt(0);
		char secondChar = precleanedUpValue.charAt(1);
		/*
		 * first part:
		 * unescape \# or \<space> if starts with this pattern
		 */
		if (firstChar == ESCAPING_CHAR && (secondChar == ' ' || secondChar == '#')) {
			precleanedUpValue = precleanedUpValue.substring(1);
		}
		/*
		 * Second part: escaping ending <space>
		 */
		int preCUSize = precleanedUpValue.length();
		// A trailing "\ " becomes " ": for example "ab\ " becomes "ab ".
		if (preCUSize >= 2
			&& precleanedUpValue.charAt(preCUSize-2) == ESCAPING_CHAR
			&& precleanedUpValue.charAt(preCUSize-1) == ' ') {
			precleanedUpValue = precleanedUpValue.substring(0, precleanedUpValue.length()-2) + " ";
		}
		
		StringTokenizer st = new StringTokenizer(precleanedUpValue, new String(ESCAPED_CHAR), true);
		String previousValue = null;
		String currentValue = null; 
		// The loop runs one token behind, so a backslash can be dropped once the escaped char
		// after it is seen.
		while(st.hasMoreTokens()) {
			currentValue = st.nextToken();
			if (previousValue == null) {
				previousValue = currentValue;
				continue;
			}
			if (currentValue.length() == 1) {
				char c = currentValue.charAt(0);
				boolean found = false;
				// escaped char ex: "foo\,"
				for(int i=0 ; i<ESCAPED_CHAR.length; i++) {
					if (c == ESCAPED_CHAR[i]) {
						// drop the escaping char in front of it
						if (previousValue.length() == 1 && previousValue.charAt(0) == ESCAPING_CHAR) {
							// Only a token that is exactly one backslash is dropped; a backslash
							// at the end of a longer run is kept.
							previousValue = "";
						}
						found = true;
						break;
					}
				}
				if (found) {
					aBuff.append(previousValue);
				} else { 
					aBuff.append(previousValue);
				}
			} else {
				aBuff.append(previousValue);
			}
			previousValue = currentValue;
		}
		// The lag leaves the last token unwritten, so it is flushed here.
		if (currentValue != null) {
			aBuff.append(currentValue);
		}
		
		return aBuff.toString();
	}

	/**
	 * @param quoteValues when set to true, values that are changed by unescaping are surrounded
	 * with double quotes - ex: cn="value" .
	 */
	public static String unEscapeDN(String dn, boolean quoteValues) {
		// Null gives "" here, while normalize and explodeDN give null.
		if (dn == null) {
			return "";
		}

		String[] explodedDN = explodeDN(dn, false);

		String[] aUnescapedRdns = new String[explodedDN.length];
		for(int i=0 ; i<explodedDN.length ; i++) {
			RDN rdn = new RDN(explodedDN[i]);
			String[] types = rdn.getTypes();
			String[] values = rdn.getValues();
			
			StringBuffer aBuff = new StringBuffer();
			for(int j=0 ; j<types.length ; j++) {
				if (j > 0) {
					aBuff.append('+');
				}
				aBuff.append(types[j]).append('=');
				String unescaped = unescape(values[j]); 
				/*
				 * If the unescaped value is different than the escaped value, and if we need to
				 * protect the value using quotes, we do so.
				 * Example: The unescaped value = myename5\ --> is different than the escaped value =  myename5\\
				 */
				if ( values[j] != null && !values[j].equals(unescaped) && quoteValues) {
					aBuff.append('"').append(unescaped).append('"');
				} else {
					aBuff.append(unescaped);
				}
			}
			aUnescapedRdns[i] = aBuff.toString();
		}
		return LDAPDNCompliant.unExplodeDN(aUnescapedRdns);
	}

	/**
	 * Smart normalization of a dn:
	 * - if a NullPointerException occurred, the normalization returns the original string trimmed, and no exception is thrown
	 * - if the dn is not a dn (ie does not contain '=' sign), then the normalization returns the original string trimmed
	 * - if the dn is valid, then it returns the normal form
	 */
	public static String normalizeSmart(String aDn) {
		if (aDn == null) {
			return aDn;
		}
		// Input without '=' is not parsed and is only trimmed.
		if (aDn.indexOf('=') == -1/*check minimal*/) {
			// ok not a dn
			return aDn.trim();
		}
		String normalized = null;
		try {
			normalized = normalize(aDn);
		} catch(NullPointerException e) {
			// null pointer exception coming from the LDAP SDK on malformed input
			return aDn.trim();
		}
		// An empty normal form, for example from a DN with no RDNs, falls back to the trimmed
		// input.
		if (normalized != null && normalized.length() > 0) {
			return normalized;
		}
		return aDn.trim();
	}

	/**
	 * Returns the unescaped value of the first (leftmost) RDN, for example "cn=a\,b,ou=x" gives
	 * "a,b"; input without '=' is returned untrimmed.
	 */
	public static String extractName(String aDn) {
		if (aDn == null) {
			return aDn;
		}
		if (aDn.indexOf('=') == -1/*check minimal*/) {
			// ok not a dn
			return aDn;
		}
		String[] exploded = null;
		try {
			exploded = explodeDN(aDn, false);
		} catch(NullPointerException e) {
			// null pointer exception coming from the LDAP SDK on malformed input
			return aDn;
		}

		if (exploded == null || exploded.length == 0) {
			return aDn;
		}
		// This index assumes explodeDN returned a non-empty array.
		String normalizedRdn = unEscapeRDN(exploded[0]);
		// find first '=' sign
		int firstIndex = normalizedRdn.indexOf('=');
		if (firstIndex != -1) {
			normalizedRdn = normalizedRdn.substring(firstIndex+1);
		}
		
		return normalizedRdn;
	}
}
