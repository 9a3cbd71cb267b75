package com.tibco.external.authplugin;

/**
 * Constants defined in this class correspond to attributes in the assembly
 * descriptor with some additional constants associated with the role
 * membership module.
 */
public class RoleMembershipRegistration {
    /**
     * Shared prefix of every key below; for example the runtime class key reads
     * "Role-Membership-Runtime-Class".
     */
    private static final String ROLE_MEMBERSHIP = "Role-Membership";

    // Attribute names from the module to install
    public static final String KEY_INSTALL_ROLE_MEMBERSHIP_DESCRIPTOR_NAME =
        ROLE_MEMBERSHIP + "-Descriptor-Name";
    /**
     * Each key is the prefix plus a suffix, so renaming the prefix changes every attribute name
     * read from the descriptor.
     */
    public static final String KEY_INSTALL_ROLE_MEMBERSHIP_RUNTIME_CLASS =
        ROLE_MEMBERSHIP + "-Runtime-Class";
    public static final String KEY_INSTALL_ROLE_MEMBERSHIP_CONFIG_URI =
        ROLE_MEMBERSHIP + "-Config-URI";
    /**
     * Flag attributes are kept as string keys here; parsing their values happens elsewhere.
     */
    public static final String KEY_INSTALL_ROLE_MEMBERSHIP_INHERIT_MEMBERS_BY_DEFAULT =
        ROLE_MEMBERSHIP + "-Inherit-Members-By-Default";
    public static final String KEY_INSTALL_ROLE_MEMBERSHIP_ALLOW_AUTHORIZATION =
        ROLE_MEMBERSHIP + "-Allow-Authorization";
    public static final String KEY_INSTALL_ROLE_MEMBERSHIP_RESOURCE_BUNDLE_NAME =
        ROLE_MEMBERSHIP + "-Resource-Bundle-Name";
    public static final String KEY_INSTALL_ROLE_MEMBERSHIP_ICON =
        ROLE_MEMBERSHIP + "-Icon";
    public static final String KEY_INSTALL_ROLE_MEMBERSHIP_ROLE_ICON =
        ROLE_MEMBERSHIP + "-Role-Icon";
    public static final String KEY_INSTALL_ROLE_MEMBERSHIP_ROLE_AUTHORIZABLE_ICON =
        ROLE_MEMBERSHIP + "-Role-Authorizable-Icon";


    // Do not allow this class to be instantiated as it provides
    // constant values for a role membership module.
    private RoleMembershipRegistration() {
    }
}
