/*
 * Holds one message text together with the parts of its code. The two-argument constructor splits
 * a dotted code such as "ROLE.CATEGORY.SUBSYS-NUM" with the public parsing helpers. The
 * four-argument form stores its given parts and derives only the subsystem.
 */
package com.tibco.repo;

class RepoMsgNode {
    String message;
    String category;
    String errorCode;
    String role;
    String subsystem;

    public RepoMsgNode(String fullCode, String pMessage) {
        // Drops one leading "%%" marker, so "%%%x" becomes "%x"; a null message stays null.
        if (pMessage != null && pMessage.startsWith("%%")) pMessage = pMessage.substring(2);
        message = pMessage;
        if (fullCode != null) {
            errorCode = getErrorCode(fullCode);
            role = getRole(fullCode);
            category = getCategory(fullCode);
            subsystem = getSubsystem(fullCode);
        }
    }

    public RepoMsgNode(String errorCode, String role, String category, String message) {
        if (message != null && message.startsWith("%%")) message = message.substring(2);
        this.message = message;
        this.errorCode = errorCode;
        this.role = role;
        this.category = category;

        // Role and category are stored as passed, but the subsystem is parsed from the error code,
        // so "AEREPO-1" gives "AEREPO".
        if (errorCode != null) {
            subsystem = getSubsystem(errorCode);
        }
    }

    /**
     * For "A.B.AEREPO-1", the last '-' is at 10 and the last '.' at 3, so the substring from 4 to
     * 10 gives "AEREPO". With no '-' the result is "".
     */
    public String getSubsystem(String fullCode) {
        int i = fullCode.lastIndexOf("-");
        int j = fullCode.lastIndexOf(".");
        // the subsystem starts after the last '.', or at the beginning if there is none
        j = j < 0 ? 0 : j + 1;
        if (i < 0)
            return "";
        else
            return fullCode.substring(j, i);
    }

    public String getSubsystem() {
        return subsystem;
    }

    public String getErrorCode(String fullCode) {
        int i = fullCode.lastIndexOf(".");
        return fullCode.substring(i + 1);

    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {

        return message;
    }

    /**
     * Needs two different dots, so "A.B.C" gives "B" while "A.B" gives "". A dot at index 0 also
     * yields "".
     */
    public String getCategory(String fullCode) {
        int i = fullCode.indexOf(".");
        int j = fullCode.lastIndexOf(".");
        if (i > 0 && j > 0 && i != j)
            return fullCode.substring(i + 1, j);
        else
            return "";
    }

    public String getCategory() {
        return category;
    }

    public String getRole(String fullCode) {
        int i = fullCode.indexOf(".");
        if (i < 0)
            return "";
        else
            return fullCode.substring(0, i);

    }

    public String getRole() {
        return role;
    }

    @Override
    public String toString() {
        return errorCode;
    }
}
