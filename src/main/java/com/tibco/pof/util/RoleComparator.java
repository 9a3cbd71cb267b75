package com.tibco.pof.util;

import com.tibco.pof.authorization.Role;

import java.util.Comparator;

/**
 * This class can be used to present Roles in a sorted order. It sorts in the order of path length
 * and then the path.
 * 
 */
public class RoleComparator implements Comparator {
	/**
	 * Compare two Roles to see which one should  be displayed first in the sorted order
	 * will return neg, 0, pos depending on order of first and second objects
	 * @param first Role to compare
	 * @param second Role to compare
	 * @return negative, zero or positive depending on the order of the roles.
	 */
	@Override
	public int compare(Object first, Object second) {
		Role f = (Role) first;
		Role s = (Role) second;
		// Shorter primary paths sort first; path text only breaks ties between equal lengths.
		int fLength = f.getPrimaryPath().getPathEntities().size();
		int sLength = s.getPrimaryPath().getPathEntities().size();
		if (fLength < sLength) {
			return -1;
		} else if (fLength > sLength) {
			return 1;
		}
		// If either path cannot be read the pair is treated as equal, so such roles keep no
		// defined relative order.
		try {
			String fPath = getRolePath(f);
			String sPath = getRolePath(s);
			return fPath.compareTo(sPath);
		} catch (Exception objectNotFound) {
			System.err.println(objectNotFound);
		}
		return 0;
	}

	/**
	 * returns the string representation of this roles path. Removes everything up to and
	 * including the first '/' found after the first character.
	 * @param r Role to Fetch path for
	 * @return String representation of the  role.
	 */
	public static String getRolePath(Role r) {
		String tempString = r.getPrimaryPath().getFullPath("/", false);
		// Only a slash past the first character is cut, e.g. "a/b/c" becomes "b/c" while "/b/c" is
		// returned unchanged.
		int loc = tempString.indexOf('/');
		if (loc > 0) {
			tempString = tempString.substring(loc + 1);
		}
		return tempString;
	}

}
