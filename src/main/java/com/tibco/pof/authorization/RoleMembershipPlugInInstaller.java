package com.tibco.pof.authorization;

import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.administrator.model.AdministratorPlugInFile;
import com.tibco.pof.administrator.model.InstallationPlugIn;
import com.tibco.pof.administrator.model.impl.AdministratorPlugInFileImpl;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.authorization.build.MutableRoleMembershipDescriptor;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.util.plugin.PluginException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Installs a role membership plug in or more precisely it installs at least one RoleMembershipDescriptor related
 * with this plug in
 *
 *
 */
public class RoleMembershipPlugInInstaller implements InstallationPlugIn {

    /**
     * Installs a plug-in jar file
     *
     * @param ad The administration domain
     * @param file The plug-in jar file
     * @param type The type of the plug-in
     * @throws PluginException An error occurred during installation
     * @throws EntityInvalidSyntaxException An entity is invalid specified
     * @throws IOException An I/O error occurred
     * @throws IllegalAccessException An error occurred during instantiation of classes
     * @throws ClassNotFoundException An error occurred during instantiation of classes
     * @throws InstantiationException An error occurred during instantiation of classes
     */
    @Override
    public void install(MutableAdminDomain ad, AdministratorPlugInFile file, String type)
        throws PluginException, EntityInvalidSyntaxException, IOException, IllegalAccessException, ClassNotFoundException, InstantiationException {

        // The installer works on its own mutable domain copy, which is committed and destroyed at
        // the end. An exception thrown before that point leaves the copy uncommitted.
        MutableAuthDomain domain = AuthorizationDomain.getMutableDomain();

        String value;
        // All descriptor settings come from the main manifest attributes of the plug-in jar.
        Attributes att = getManifestAttributes(file);

        // The descriptor name is the key: reinstalling a jar with the same name updates the
        // existing descriptor instead of adding a second one.
        value = att.getValue("Role-Membership-Descriptor-Name");
        if (value == null || value.equals("")) {
            throw new PluginException(ad.getDefaultAuthenticationContext().getLocale(),
                    PluginException.MISSING_PLUGIN_PROPERTIES_ID, new Object[] {"Role-Membership-Descriptor-Name"});
        }

        MutableRoleMembershipDescriptor descriptor = null;
        try {
            // An existing descriptor is re-marked for storage, so a reinstall keeps its identity
            // and every field below is overwritten.
            descriptor = (MutableRoleMembershipDescriptor)domain.getRoleMembershipDescriptorByName(value);
            descriptor.markForStorage();
        } catch (EntityNotFoundException e){
            descriptor = domain.addRoleMembershipDescriptor(RoleMembershipDescriptor.class, value, file);
        }
        // Every descriptor installed here is linked to its jar, because uninstall later finds
        // descriptors only through this link.
        descriptor.setAdministratorPluginFile(file);

        // admin runtime
        value = att.getValue("Role-Membership-Config-URI");
        // The config URI and the runtime class are required, as the name is. A missing or empty
        // value aborts the install, and the domain copy is not committed.
        if (value == null || value.equals("")) {
            throw new PluginException(ad.getDefaultAuthenticationContext().getLocale(),
                    PluginException.MISSING_PLUGIN_PROPERTIES_ID, new Object[] {"Role-Membership-Config-URI"});
        }
        descriptor.setConsoleRuntimeClassName(value);

        // runtime
        value = att.getValue("Role-Membership-Runtime-Class");
        if (value == null || value.equals("")) {
            throw new PluginException(ad.getDefaultAuthenticationContext().getLocale(),
                    PluginException.MISSING_PLUGIN_PROPERTIES_ID, new Object[] {"Role-Membership-Runtime-Class"});
        }
        descriptor.setRuntimeClassName(value);

        value = att.getValue("Role-Membership-Resource-Bundle-Name");
        // Optional attributes change the descriptor only when present and non-empty. On reinstall,
        // an omitted attribute keeps the old value.
        if (value != null && !value.equals("")) {
            descriptor.setResourceBundleName(value);
        }

        // Icons
        value = att.getValue("Role-Membership-Icon");
        if (value != null &&  !value.equals("")) {
            descriptor.setIconName(value);
        }
        value = att.getValue("Role-Membership-Role-Icon");
        if (value != null &&  !value.equals("")) {
            descriptor.setRoleIconName(value);
        }
        value = att.getValue("Role-Membership-Role-Authorizable-Icon");
        if (value != null &&  !value.equals("")) {
            descriptor.setRoleAuthorizableIconName(value);
        }

        // options for authorization
        descriptor.setInheritApplicable(true);

        value = att.getValue("Role-Membership-Inherit-Members-By-Default");
        // A missing attribute means false. Boolean.valueOf accepts only "true" in any case, so
        // "yes" or "1" also give false.
        descriptor.setDefaultForInherit(value != null ? Boolean.valueOf(value).booleanValue() : false);

        value = att.getValue("Role-Membership-Allow-Authorization");
        descriptor.setAllowAuthorizing(value != null ? Boolean.valueOf(value).booleanValue() : false);
        // Role creation is always allowed for plug-in descriptors, whatever the manifest says.
        descriptor.setAllowCreatingRoles(true);

        domain.commit();
        domain.destroy();
    }

    /**
     * Validates an uninstall
     *
     * @param mAdministrationDomain The administration domain
     * @param file The plug-in jar file
     * @return false If a descriptor of this plug-in cannot be deleted
     */
    public boolean validateUninstall(MutableAdminDomain mAdministrationDomain, AdministratorPlugInFile file) {
        AuthDomain domain = AuthorizationDomain.instance();
        // The read-only domain is enough here, because this only checks whether deletion is
        // allowed.
        for (Iterator roleMembershipDescriptors = domain.getRoleMembershipDescriptors().iterator(); roleMembershipDescriptors.hasNext();) {
            MutableRoleMembershipDescriptor descriptor = (MutableRoleMembershipDescriptor)roleMembershipDescriptors.next();
            AdministratorPlugInFile apif = descriptor.getAdministratorPluginFile();
            // Descriptors with no plug-in file are never affected by uninstalling a jar.
            if (apif != null && apif.equals(file)) {
                // One descriptor that refuses deletion vetoes the whole uninstall.
                if (!descriptor.validateDeletion()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Uninstalls a plug-in jar file
     *
     * @param mAdministrationDomain The administration domain
     * @param file The plug-in jar file
     * @throws EntityInvalidSyntaxException An entity is invalid specified
     * @throws PluginException An error occurred during uninstallation
     * @throws ClassNotFoundException An error occurred during instantiation of classes
     * @throws IllegalAccessException An error occurred during instantiation of classes
     * @throws InstantiationException An error occurred during instantiation of classes
     */
    @Override
    public void uninstall(MutableAdminDomain mAdministrationDomain, AdministratorPlugInFile file) throws EntityInvalidSyntaxException, ClassNotFoundException, PluginException, InstantiationException, IllegalAccessException {
        MutableAuthDomain domain;
        // Validation runs before the mutable domain is opened, so nothing is marked for deletion
        // unless every descriptor of the jar can be deleted.
        if (!validateUninstall(mAdministrationDomain, file)) {
            throw new PluginException("POFMessages",mAdministrationDomain.getDefaultAuthenticationContext().getLocale(),"POF-12102",null, null);
        }

        domain = AuthorizationDomain.getMutableDomain();
        for (Iterator roleDescriptors = domain.getRoleMembershipDescriptors().iterator(); roleDescriptors.hasNext();) {
            MutableRoleMembershipDescriptor descriptor = (MutableRoleMembershipDescriptor)roleDescriptors.next();
            AdministratorPlugInFile apif = descriptor.getAdministratorPluginFile();
            if (apif != null && apif.equals(file)) {

                // cleanup runtime
                descriptor.markForDeletion();
            }
        }
        domain.commit();
        domain.destroy();
    }

    /**
     * The cast restricts this to AdministratorPlugInFileImpl instances. Any other implementation
     * fails with ClassCastException.
     */
    protected Attributes getManifestAttributes(AdministratorPlugInFile file) throws IOException {
        InputStream istream = ((AdministratorPlugInFileImpl)file).getInputStream();
        JarInputStream jstream = new JarInputStream(istream);
        // getManifest returns null when the jar has no manifest, which then fails with
        // NullPointerException.
        Manifest manifest = jstream.getManifest();
        return manifest.getMainAttributes();
    }
}
