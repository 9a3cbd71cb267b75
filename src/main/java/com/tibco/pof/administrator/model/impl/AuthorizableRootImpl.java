/*
 * Keeps an ordered list of entity URIs and turns them into authorizable children on demand. The
 * add methods record each entity's URI in mAPs. getAuthorizableChildren resolves every URI through
 * the domain on each call: it wraps console descriptors and application configuration folders, and
 * passes other authorizables through as they are. getAuthorizableByName searches that freshly
 * built list. The class loader comes from a referenced administrator plug-in file when one is set,
 * otherwise from the runtime class's own loader.
 */
package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.admindomain.ApplicationConfigurationFolder;
import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.administrator.model.AdministratorPlugInFile;
import com.tibco.pof.administrator.model.ComponentDescriptor;
import com.tibco.pof.administrator.model.ConsoleDescriptor;
import com.tibco.pof.administrator.model.authorization.AuthorizableRoot;
import com.tibco.pof.administrator.model.authorization.build.MutableAuthorizableRoot;
import com.tibco.pof.administrator.model.helpers.ApplicationConfigurationFolderConsoleDescriptor;
import com.tibco.pof.administrator.model.helpers.ConsoleFactory;
import com.tibco.pof.administrator.model.helpers.WrapperComponentDescriptorAuthorizable;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.util.plugin.PluginException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AuthorizableRootImpl extends ConsoleDescriptorImpl implements MutableAuthorizableRoot {

    /**
     * Holds entity URIs, not the entities themselves, in insertion order. Duplicates are kept, so
     * adding the same entity twice yields two children.
     */
    protected List mAPs = new ArrayList();

    protected volatile ArrayList mOperations = null;

    public  AuthorizableRootImpl() {
        super();
    }

    /**
     * @see
     * com.tibco.pof.administrator.model.impl.NamedEntityImpl#disableRuntimeClassNameCheck
     */
    protected boolean disableRuntimeClassNameCheck() {
        return true;
    }

    public List getOperations() {
        // The list is filled in a local variable and published only once complete. Concurrent
        // first calls may each build one; the last write wins, and every copy holds the same three
        // names.
        if(mOperations == null) {
            ArrayList operations = new ArrayList();
            operations.add("Read");
            operations.add("Write");
            operations.add("Admin");
            mOperations = operations;
        }
        return mOperations;
    }

    /** (non-Javadoc)
     * @see com.tibco.pof.authorization.Authorizable#getAuthorizableChildren()
     *
     */
    public List getAuthorizableChildren(){
        List tabDescriptors = new ArrayList();
        tabDescriptors.add(this);

        List operations = new ArrayList();
        operations.add("Read");
        operations.add("Write");
        operations.add("Admin");

        List children = new ArrayList();
        for (int i = 0; i < mAPs.size(); i++) {
            String uri = (String)mAPs.get(i);
            // Each URI is resolved again on every call. A URI whose entity no longer exists yields
            // null, which matches none of the instanceof branches below, so it is dropped without
            // error.
            Entity runtimeInstance = getDomain().getEntityByURI(uri);

            // Branch order matters: an entity that is both a ConsoleDescriptor and an Authorizable
            // is wrapped here rather than added as is.
            if (runtimeInstance instanceof ConsoleDescriptor) {
                WrapperComponentDescriptorAuthorizable td;
                // Every wrapper built in this loop shares the one tabDescriptors list, whose only
                // element is this root.
                td = new WrapperComponentDescriptorAuthorizable(((ConsoleDescriptor)runtimeInstance).getAuthorizable(), tabDescriptors, (ConsoleDescriptor) runtimeInstance, runtimeInstance);
                children.add(td);
            } else if (runtimeInstance instanceof ApplicationConfigurationFolder){
            	ApplicationConfigurationFolderConsoleDescriptor consoleDescriptor;

    			// The folder gets a helper console descriptor built with the flag true. The folder
    			// itself is cast to Authorizable for the wrapper, so a folder type that is not
    			// Authorizable fails here with ClassCastException.
    			consoleDescriptor = new ApplicationConfigurationFolderConsoleDescriptor((ApplicationConfigurationFolder) runtimeInstance, true);
                WrapperComponentDescriptorAuthorizable td = new WrapperComponentDescriptorAuthorizable((Authorizable)runtimeInstance, tabDescriptors, consoleDescriptor, runtimeInstance);
                children.add(td);
            }

            else if (runtimeInstance instanceof Authorizable) {
                if (runtimeInstance instanceof ComponentDescriptorProvider) {
                    children.add(runtimeInstance);
                } else {
                    children.add(runtimeInstance);
                }
            }
        }

        return children;
    }

    /** (non-Javadoc)
     * @return AuthorizableRoot.class
     * @see com.tibco.pof.administrator.model.impl.NamedEntityImpl#getEntityType
     */
    public Class getEntityType() {
        return AuthorizableRoot.class;
    }

        /**
         * Only Entity implementations are accepted, because children are found again later by URI.
         * Anything else raises UnsupportedOperationException and nothing is recorded.
         */
        public void addAuthorizable(ComponentDescriptor cd) {
            if (cd instanceof Entity) {
                mAPs.add(((Entity)cd).getURI());
            } else {
                throw new UnsupportedOperationException("ConsoleDescriptor "+cd+" must implement the Entity interface");
            }
        }

    public void addAuthorizable(Authorizable auth ) {
        if (auth instanceof Entity) {
            mAPs.add(((Entity)auth).getURI());
        } else {
            throw new UnsupportedOperationException("Authorizable "+auth+" must implement the Entity interface");
        }
    }

    /**
     * Loads runtimeClassName through this root's class loader, creates a child entity of that
     * class named impl, and records its URI so the child shows up in getAuthorizableChildren. The
     * result is cast to Authorizable, so a class that does not implement it fails with
     * ClassCastException after the child has already been added.
     */
    public Authorizable addAuthorizable(String impl, String runtimeClassName, int position, File jarFile)
            throws EntityInvalidSyntaxException, PluginException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {

        ClassLoader loader;
        AdministratorPlugInFile apf = null;
        loader = getClassLoader();
        if (jarFile != null) {
            apf = ConsoleFactory.getMutableAdministratorModel((MutableAdminDomain) getDomain()).addAdministratorPlugInFile(jarFile);
            loader = apf.getClassLoader();
            // Loading authorizables from a plug-in file is not supported.
            throw new UnsupportedOperationException();
        }

        Entity chEntity = addChild(loader.loadClass(runtimeClassName), impl);

        mAPs.add(chEntity.getURI());

        return (Authorizable) chEntity;
    }

    public String getAuthorizableProviderClassName() {
        return mAuthorizableProviderClassName;
    }

    public void setAuthorizableProviderClassName(String consoleAuthProviderClass){
        mAuthorizableProviderClassName = consoleAuthProviderClass;
    }

    /** (non-Javadoc)
     * @return adminPlugInFile
     * @see
     * com.tibco.pof.administrator.model.ConsoleDescriptor#getAdministratorPluginFile
     */
    public AdministratorPlugInFile getAdministratorPluginFile() {
        return (AdministratorPlugInFile)getReference(AdministratorPlugInFile.class);
    }

    /** (non-Javadoc)
     * @param adminPlugInFile
     * @see
     * com.tibco.pof.administrator.model.ConsoleDescriptor#setAdministratorPluginFile
     */
    public void setAdministratorPluginFile(AdministratorPlugInFile adminPlugInFile) {
        // getClassLoader reads back the reference stored here.
        setReference((Entity) adminPlugInFile);
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.administrator.model.ConsoleDescriptor#getAuthorizable()
     */
    public Authorizable getAuthorizable() {
        // The root acts as its own authorizable.
        return this;
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.administrator.model.ConsoleDescriptor#getAuthorizableByName(java.lang.String)
     */
    public Authorizable getAuthorizableByName(String uri) {
        // Rebuilds the children list on every lookup and compares each child's toString() with the
        // argument. The first match wins, and null means nothing matched.
        List auths = this.getAuthorizableChildren();
        for (Iterator iter = auths.iterator(); iter.hasNext();) {
            Authorizable a = (Authorizable) iter.next();
            if (a.toString().equals(uri)) {
                return a;
            }
        }
        return null;
    }

    /** (non-Javadoc)
     * @see com.tibco.pof.administrator.model.ConsoleDescriptor#getClassLoader()
     */
    public ClassLoader getClassLoader() {
        AdministratorPlugInFile adminPlugInFile = getAdministratorPluginFile();
        if (adminPlugInFile != null)
            return adminPlugInFile.getClassLoader();
        // getClass() gives the runtime class, so for a subclass this is the subclass's loader.
        return this.getClass().getClassLoader();
    }
}
