/*
 * Holds a group name fixed at construction and returns it unchanged.
 */
package com.tibco.security;

class GroupPriv implements Group
{
    private String name =null;

    public GroupPriv(String groupName) {
        name = groupName;
    }
    public String getName() {
        return name;
    }
}
