/*
 * Cleans a string for use as a repository instance name. requiresEscape defers to
 * InstanceInfo.isValidInstanceName, while escape keeps letters, digits, hyphens and underscores,
 * turns dots into underscores, drops every other character and truncates the result.
 */
package com.tibco.pof.template.escape;

import com.tibco.infra.repository.InstanceInfo;

public class RepoInstanceNameEscapeHandler implements EscapeHandler {
    
    public static final int MAX_REPO_INSTANCE_NAME_LENGTH = 64;
    
	public String getName() {
		return "RepoInstanceName";
	}
	
	public boolean requiresEscape(String s) {
        return !InstanceInfo.isValidInstanceName(s);
	}
	
	public String escape(String s) {
        // A null value yields an empty name rather than an exception.
        if (s == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        for (int i=0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ('.' == c) {
                buf.append('_');
            } else if (Character.isLetterOrDigit(c) || c == '-' || c == '_') {
                buf.append(c);
            } else {
                // do nothing, ignore     
            }
        }
        
        String escaped = buf.toString();
        if (escaped.length() > MAX_REPO_INSTANCE_NAME_LENGTH) {
			// keep at most MAX_REPO_INSTANCE_NAME_LENGTH characters
            return escaped.substring(0, MAX_REPO_INSTANCE_NAME_LENGTH);
		} else {
		 	return escaped;
		}
	}
}
