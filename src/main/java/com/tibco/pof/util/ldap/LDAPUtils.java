package com.tibco.pof.util.ldap;

public class LDAPUtils {
	/**
	 * Test if the dn is within the dnOfContainer path
	 * @param dn The dn to test
	 * @param dnOfContainer The dn of the container
	 * @return 
	 * <pre>
	 * Example:
	 * isDNScoped("ou=People,ou=MySite,ou=Users,o=aaa.com", "ou=People,ou=MySite,ou=Users,o=aaa.com") => true
	 * isDNScoped("ou=Users,o=aaa.com", "ou=Users,o=aaa.com") => true
	 * isDNScoped("ou=MySite,ou=Users,o=aaa.com", "ou=Users,o=aaa.com") => true
	 * isDNScoped("o=other.root", "ou=Users,o=aaa.com") => false
	 * isDNScoped("ou=Grps,ou=MySite,ou=Users,o=aaa.com", "ou=Groups,ou=MySite,ou=Users,o=aaa.com") => false
	 * </pre> 
	 */
	public static boolean isDNScoped(String dn, String dnOfContainer) {
		// Both DNs must explode to non-null arrays, or the length checks throw.
		String[] roleCompo = LDAPDNCompliant.explodeDN(dn, false);
		String[] containerCompo = LDAPDNCompliant.explodeDN(dnOfContainer, false);
		final boolean is_ok = true;
		/* a dn with fewer components than its container cannot be inside it
		 */
		if (roleCompo.length < containerCompo.length) {
			return !is_ok;
		}
		// an empty container contains everything
		if (containerCompo.length == 0) {
			return is_ok;
		}
		int startIndex = -1;
		// The first container RDN found must start a suffix of the dn. For example, a container of
		// 2 RDNs in a dn of 4 must match at index 2, because 2+2=4.
		for(int i=0 ; i<roleCompo.length; i++) {
			// do we need to find the first index of the container first?
			if (startIndex == -1) {
				// is it the first container token?
				if (containerCompo[0].equalsIgnoreCase(roleCompo[i])) {
					// we found the first container token
					startIndex = i;
					// the container must be a suffix of the dn
					if (containerCompo.length + startIndex != roleCompo.length) {
						// ex: ou=Users,o=aaa.com => ou=Users,ou=MySite,ou=Users,o=aaa.com
						// not ok
						return !is_ok;
					}
				}
			}
			// we have to find the *next* container token if we are after the start index
			else {
				// After the start, each dn RDN must match the container RDN at the same offset;
				// the comparison ignores case for the whole RDN, values included.
				int currentStartIndex = i-startIndex;
				if (!containerCompo[currentStartIndex].equalsIgnoreCase(roleCompo[i])) {
					return !is_ok;
				}
			}
		}
		// we found a first container token? if so, that's OK
		// if not, not OK
		return startIndex != -1;
	}
	
}
