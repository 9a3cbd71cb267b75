/*
 * Base descriptor for an administrator console tab or component, stored as a logical entity and
 * acting as its own Authorizable. Class loading tries the descriptor's plugin file loader, then
 * the parent console descriptor's loader, then this class's loader. Both the runtime component and
 * an optional authorizable provider are created through that loader. Subclasses that turn off the
 * runtime class name check skip the onStore validation and cannot produce a component. A display
 * name comes from instantiating the runtime class and is cached in a transient field.
 */
package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.administrator.model.AdministratorModel;
import com.tibco.pof.administrator.model.AdministratorPlugInFile;
import com.tibco.pof.administrator.model.ComponentDescriptor;
import com.tibco.pof.administrator.model.ConsoleDescriptor;
import com.tibco.pof.administrator.model.TabDescriptor;
import com.tibco.pof.administrator.model.authorization.AuthorizableProvider;
import com.tibco.pof.administrator.model.build.MutableTabDescriptor;
import com.tibco.pof.administrator.model.helpers.ConsoleFactory;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TabDescriptorImpl extends AbstractLogicalEntity implements
        MutableTabDescriptor, Authorizable {

    /**
     * Names the class that getComponent instantiates; onStore requires it to be non-empty unless
     * the check is disabled.
     */
    protected String mRuntimeClassName;

    /**
     * Display name cache shared by both toString variants; transient, so it is rebuilt after
     * deserialization.
     */
    transient private String cachedToString = null;

    /**
     * Created once from the provider class name, on the first authorizable request.
     */
    transient private AuthorizableProvider mAuthorizableProvider = null;

    /**
     * Null means the descriptor serves as its own authorizable.
     */
    protected String mAuthorizableProviderClassName = null;

    public void setConsoleRuntimeClassName(String componentClassName) throws ClassNotFoundException, InstantiationException,
            IllegalAccessException {
        // Only stores the name; nothing is loaded here despite the declared exceptions.
        mRuntimeClassName = componentClassName;
    }

    public void setAuthorizableProviderClassName(final String providerClassName) throws ClassNotFoundException,
            InstantiationException, IllegalAccessException {
        mAuthorizableProviderClassName = providerClassName;
    }

    @Override
    public Class getEntityType() {
        return TabDescriptor.class;
    }

    /**
     * Returns the plugin file associated with this plugin. If there is no
     * associated plugin, null is returned.
     * 
     * @return the plugin file associated with this plugin.
     */
    public AdministratorPlugInFile getAdministratorPluginFile() {
        return (AdministratorPlugInFile) getReference(AdministratorPlugInFile.class);
    }

    /**
     * Sets the plugin file associated with this plugin. Cab be a null value to
     * remove any association.
     * 
     * @param aFile
     *            the plugin file to be associated with this plugin.
     */
    public void setAdministratorPluginFile(final AdministratorPlugInFile aFile) {
        setReference((Entity) aFile);
    }

    @Override
    public ConsoleDescriptor getParentConsoleDescriptor() {
        return (ConsoleDescriptor) getEntityStoreParent();
    }

    public ClassLoader getClassLoader() {
        // A plugin file takes precedence. Otherwise the parent console descriptor is asked, and
        // only a descriptor with no parent falls back to this class's own loader.
        if (getAdministratorPluginFile() != null) {
            return getAdministratorPluginFile().getClassLoader();
        }
        ConsoleDescriptor pd = getParentConsoleDescriptor();
        if (pd == null) {
            return getClass().getClassLoader();
        }
        return pd.getClassLoader();
    }

    public Object getComponent() throws ClassNotFoundException, InstantiationException,
            IllegalAccessException {
        // Subclasses that disable the runtime class name check are refused here with
        // IllegalArgumentException.
        if( disableRuntimeClassNameCheck() ) {
            throw new IllegalArgumentException("Cannot instantiate ComponentDescriptor " + getName() + " of class " + getClass().getName());
        }
        ClassLoader loader = getClassLoader();
        // A new instance is created on every call; nothing is cached.
        return loader.loadClass(getConsoleRuntimeClassName()).newInstance();
    }

    public boolean refreshDescriptor() {
        // Returns false as soon as the parent reports false. Otherwise the answer is whether this
        // descriptor's URI still resolves in its domain.
        ConsoleDescriptor parentDescriptor = getParentConsoleDescriptor();
        if (parentDescriptor != null) {
            if (!parentDescriptor.refreshDescriptor()) {
                return false;
            }
        }
        return getDomain().getEntityByURI(getURI()) != null;
    }

    @Override
    public String getConsoleRuntimeClassName() {
        return mRuntimeClassName;
    }

    public Authorizable getAuthorizable(ComponentDescriptor descriptor) {
        // Without a provider class name, the descriptor authorizes itself and the argument is not
        // used.
        if (mAuthorizableProviderClassName == null) {
            return this;
        }
        if (mAuthorizableProvider == null) {
            ClassLoader loader = getClassLoader();
            try {
                // Loaded through the same loader as the component. A load failure becomes
                // IllegalArgumentException and leaves the field null, so the next call tries
                // again.
                mAuthorizableProvider = (AuthorizableProvider) loader
                        .loadClass(mAuthorizableProviderClassName)
                        .newInstance();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e.toString());
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e.toString());
            } catch (InstantiationException e) {
                throw new IllegalArgumentException(e.toString());
            }
        }
        return mAuthorizableProvider.getAuthorizable(descriptor);
    }

    /*
     * @see com.tibco.pof.administrator.model.build.MutableTabDescriptor#getModel()
     */
    public AdministratorModel getModel() {
        // The domain must be an AdminDomain for this cast.
        return ConsoleFactory.getAdministratorModel((AdminDomain) getDomain());
    }

    /*
     * @see com.tibco.pof.authorization.Authorizable#getAuthorizable()
     */
    public Authorizable getAuthorizable() {
        return getAuthorizable(this);
    }

    protected boolean disableRuntimeClassNameCheck() {
        return false;
    }

    @Override
    public void onStore(Entity oldVals) throws EntityInvalidSyntaxException,
            EntityLockedException {
        super.onStore(oldVals);
        // Runs after the superclass checks; a null or empty runtime class name is rejected only
        // when the subclass keeps the check enabled.
        if (!disableRuntimeClassNameCheck()) {
            String rcn = getConsoleRuntimeClassName();
            if (rcn == null || rcn.length() == 0) {
                throw new IllegalArgumentException(
                        "Missing console runtime class name for component descriptor: "
                                + getName());
            }
        }
    }

    /*
     * @see com.tibco.pof.authorization.Authorizable#getAuthorizableParents()
     */
    public List getAuthorizableParents() {
        // Yields at most one parent: the parent descriptor's authorizable, or an empty list at the
        // root or when that authorizable is null.
        ComponentDescriptor parent = getParentConsoleDescriptor();
        if (parent != null) {
            Authorizable authorizableParent = parent.getAuthorizable();
            if (authorizableParent != null) {
                return Arrays.asList(authorizableParent);
            }
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Implement this in order to load the name from the descriptor
     * This is used to avoid UAC getting the console
     */
    protected String loadNameFromDescriptor() {
        String cn = getConsoleRuntimeClassName();
        if (cn != null && cn.length() > 0) {
            try {
                // Resolves with Class.forName rather than getClassLoader and needs a no-argument
                // constructor; any exception yields null so the caller falls back.
                Class cls = Class.forName(cn);
                Object inst = cls.newInstance();
                if( null != inst )
                    return inst.toString();
            } catch (Exception e) {
            }
        }
        return null;
    }

    /*
     * @see com.tibco.pof.entity.AbstractEntity#toString(java.util.Locale)
     */
    @Override
    public String toString(Locale locale) {
        // Avoid loading the component descriptor and finding the component in
        // order to determine the name
        // if that causes UAC to load the component.
        String name = cachedToString;
        // A null from the loader is written back to the cache, so a later call tries loading
        // again, and the fallback here is never cached. A value cached by toString() is returned
        // whatever the locale.
        if (cachedToString == null) {
            cachedToString = name = loadNameFromDescriptor();
        }
        if (name == null) {
            name = super.toString(locale);
        }
        return name;
    }

    /*
     * @see com.tibco.pof.entity.AbstractEntity#toString()
     */
    @Override
    public String toString() {
        // Avoid loading the component descriptor and finding the component in
        // order to determine the name
        // if that causes UAC to load the component.
        if (cachedToString == null) {
            cachedToString = loadNameFromDescriptor();
        }
        // Unlike toString(Locale), this caches the fallback, so this method calls
        // loadNameFromDescriptor at most once per instance.
        if (cachedToString == null) {
            cachedToString = super.toString();
        }
        return cachedToString;
    }
}
