package com.tibco.pof.authorization;

import com.tibco.pof.administrator.model.AdministratorPlugInFile;
import com.tibco.pof.administrator.model.ComponentDescriptor;

/**
 * Describes a role membership plug-in. The role membership plug in controls the members of a role as well as how members are validated.
 *
 *
 */
public interface RoleMembershipDescriptor extends ComponentDescriptor {
        /**
         * Returns the class name of the runtime used in related config.
         * @return The runtime classname
         */
        String getRuntimeClassName();

        /**
         * Returns the classname of the related role membership config.
         * @return The config classname
         */
        String getConfigClassName();

        /**
         * Creates the runtime object of the related role membership configs.
         * @return The runtime object
         */
        Object createRuntimeObject() throws ClassNotFoundException, InstantiationException, IllegalAccessException;

        /**
         * Returns the name of the resource bundle associated with this descriptor.
         * @return The resource bundle name
         */
        String getResourceBundleName();

        /**
         * Returns the icon name.
         * @return The icon name, or null when not supported
         */
        String getIconName();

        /**
         * Returns the role icon name.
         * @return The icon name, or null when not supported
         */
        String getRoleIconName();

        /**
         * Returns the role authorizable icon name.
         * @return The icon name, or null when not supported
         */
        String getRoleAuthorizableIconName();

        /**
         * Tells if this descriptor supports creating roles.
         * @return True if creating roles is allowed
         */
        boolean getAllowCreatingRoles();

        /**
         * Tells if this descriptor supports authorizing.
         * @return True if authorizing is allowed
         */
        boolean getAllowAuthorizing();

        /**
         * if true use the default as indicated by getDefaultForInherit.
         * @return True if the inherit default applies
         */
        boolean getInheritApplicable();

        /**
         * The default for inheriting members, used in conjunction with getInheritApplicable.
         * @return True if members are inherited by default
         */
        boolean getDefaultForInherit();

        /**
         * If available this reference points to the AdministratorPlugIn file which contains the implementation of this descriptor
         * @return The plug-in file, or null
         */
        AdministratorPlugInFile getAdministratorPluginFile();
}
