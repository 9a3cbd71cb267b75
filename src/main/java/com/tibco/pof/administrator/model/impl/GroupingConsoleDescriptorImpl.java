/*
 * Builds and queries a tree of console descriptors whose children are created through one
 * six-argument add method that every add overload funnels into. That method picks a class loader,
 * loads the requested descriptor class, attaches a new child under the given name, and fills in
 * its runtime class name, provider class name and plugin file. The grouping overloads choose this
 * class as the child type, so a grouping child can hold further children. Lookups go by name among
 * children of the ConsoleDescriptor type, and removal marks a child for deletion.
 */
package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.administrator.model.AdministratorPlugInFile;
import com.tibco.pof.administrator.model.ConsoleDescriptor;
import com.tibco.pof.administrator.model.build.MutableConsoleDescriptor;
import com.tibco.pof.administrator.model.build.MutableGroupingConsoleDescriptor;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.log.Logger;
import com.tibco.util.plugin.PluginException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupingConsoleDescriptorImpl extends ConsoleDescriptorImpl
        implements MutableGroupingConsoleDescriptor {

    @Override
    public List getConsoleDescriptors() {
        // Only children whose type is ConsoleDescriptor are returned; other child entities are
        // left out.
        return getChildren(ConsoleDescriptor.class);
    }

    /*
     * @see com.tibco.pof.authorization.Authorizable#getAuthorizableChildren()
     */
    @Override
    public List getAuthorizableChildren() {
        // Collects the authorizable of each child descriptor in child order and skips children
        // whose getAuthorizable returns null, so the result can be shorter than the child list.
        List lChildren = new ArrayList();
        Iterator i = getConsoleDescriptors().iterator();
        while (i.hasNext()) {
            ConsoleDescriptor lChild = (ConsoleDescriptor) i.next();
            Authorizable lAuthorizable = lChild.getAuthorizable();
            if (lAuthorizable != null) {
                lChildren.add(lAuthorizable);
            }
        }
        return lChildren;
    }

    
    
    @Override
    public MutableConsoleDescriptor addConsoleDescriptor(String name, String componentClassName) {
        // Passes a row of -1 and uses the default descriptor class, no provider and no plugin
        // file.
        return addConsoleDescriptor(name, componentClassName, -1);
    }

    @Override
    public MutableConsoleDescriptor addConsoleDescriptor(String name, String componentClassName, int row) {
        try {
            // Uses ConsoleDescriptorImpl as the child class with no provider or plugin file. Each
            // checked failure is rethrown unchecked, with the exception's toString text as its
            // message.
            return addConsoleDescriptor(name, componentClassName, row, null, ConsoleDescriptorImpl.class.getName(), null);
        } catch (PluginException e) {
            throw new RuntimeException(e.toString());
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e.toString());
        } catch (InstantiationException e) {
            throw new RuntimeException(e.toString());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public MutableConsoleDescriptor addConsoleDescriptor(String name, String componentClassName,
            int row, AdministratorPlugInFile pluginFile)
    throws PluginException, IOException, 
    IllegalArgumentException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Same defaults as the unchecked overload, but the caller supplies a plugin file and
        // receives checked exceptions directly.
        return addConsoleDescriptor(name, componentClassName, row, null, ConsoleDescriptorImpl.class.getName(), pluginFile);
    }
    
    public MutableConsoleDescriptor addConsoleDescriptor(String name, String componentClassName,
            int row, String authProviderClassName, String functionalClassName, AdministratorPlugInFile pluginFile)
    throws PluginException, IOException, 
    IllegalArgumentException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        
        ConsoleDescriptorImpl cd;

        ClassLoader loader = getClassLoader();      //in case plugin file is null
        
        //in case plugin in a plugin, important for nested plugins
        if( null != pluginFile )
            loader = pluginFile.getClassLoader();
        
        // A null functional class falls back to ConsoleDescriptorImpl, so callers may pass null to
        // get a plain descriptor.
        if( null == functionalClassName )
            functionalClassName = ConsoleDescriptorImpl.class.getName();
        
        // The class is resolved through the chosen loader, so a descriptor class packaged in a
        // plugin file is found there; a missing class surfaces as ClassNotFoundException.
        Class cdClass =  loader.loadClass(functionalClassName);
        // The loaded class must be ConsoleDescriptorImpl or a subclass; otherwise this cast throws
        // ClassCastException after addChild has already been called.
        cd = (ConsoleDescriptorImpl) addChild(cdClass, name);        
        
        //service the ConsoleDescriptorImpl
        cd.setConsoleRuntimeClassName(componentClassName);
        cd.setAuthorizableProviderClassName(authProviderClassName);
        

        // The plugin file reference is set only when a file is given.
        if( null != pluginFile )
            cd.setAdministratorPluginFile(pluginFile);
        
        return cd;
    }

    @Override
    public MutableGroupingConsoleDescriptor addGroupingConsoleDescriptor(String name, String componentClassName) {
        // Appends after the existing children by using their current count as the row; for
        // example, with three console descriptors already present the row is 3.
        return addGroupingConsoleDescriptor(name, componentClassName, getConsoleDescriptors().size());
    }

    @Override
    public MutableGroupingConsoleDescriptor addGroupingConsoleDescriptor(String name, String componentClassName, int row)
            throws IllegalArgumentException {
        try {
            // Requests GroupingConsoleDescriptorImpl as the child class so the cast to
            // MutableGroupingConsoleDescriptor holds. Each checked failure is logged at debug
            // level with its stack trace and rethrown as IllegalArgumentException.
            return (MutableGroupingConsoleDescriptor) addConsoleDescriptor(name, componentClassName, row, null,
                GroupingConsoleDescriptorImpl.class.getName(), null);
        } catch (IOException e) {
            Logger.getLogger().debug("errorRole", getLogCategory(),
                    Logger.getExceptionStackTrace(e), null);
            throw new IllegalArgumentException(e.toString());
        } catch (InstantiationException e) {
            Logger.getLogger().debug("errorRole", getLogCategory(),
                    Logger.getExceptionStackTrace(e), null);
            throw new IllegalArgumentException(e.toString());
        } catch (IllegalAccessException e) {
            Logger.getLogger().debug("errorRole", getLogCategory(),
                    Logger.getExceptionStackTrace(e), null);
            throw new IllegalArgumentException(e.toString());
        } catch (ClassNotFoundException e) {
            Logger.getLogger().debug("errorRole", getLogCategory(),
                    Logger.getExceptionStackTrace(e), null);
            throw new IllegalArgumentException(e.toString());
        } catch (PluginException e) {
            Logger.getLogger().debug("errorRole", getLogCategory(),
                    Logger.getExceptionStackTrace(e), null);
            throw new IllegalArgumentException(e.toString());
        }
    }

    
    /* (non-Javadoc)
     * @see com.tibco.pof.administrator.model.build.MutableGroupingConsoleDescriptor#addGroupingConsoleDescriptor(java.lang.String, java.lang.String, int, com.tibco.pof.administrator.model.AdministratorPlugInFile)
     */
    public MutableGroupingConsoleDescriptor addGroupingConsoleDescriptor(String name,
            String componentClassName, int row, AdministratorPlugInFile pluginFile 
            ) throws IllegalArgumentException, PluginException,
            IOException, ClassNotFoundException, InstantiationException,
            IllegalAccessException {
        // Adds a grouping child with a caller-supplied plugin file, whose class loader then
        // resolves the grouping class; checked exceptions propagate.
        return (MutableGroupingConsoleDescriptor) addConsoleDescriptor(name, componentClassName, row, null, 
            GroupingConsoleDescriptorImpl.class.getName(), pluginFile);
    }
    
    public MutableGroupingConsoleDescriptor addGroupingConsoleDescriptor(String name,
            String componentClassName, int row, String authProviderClassName,
            String functionalClassName, AdministratorPlugInFile pluginFile 
    ) throws IllegalArgumentException, PluginException,
    IOException, ClassNotFoundException, InstantiationException,
    IllegalAccessException {
        // The caller chooses the functional class. It must be a ConsoleDescriptorImpl that also
        // implements MutableGroupingConsoleDescriptor, or one of the two casts fails with
        // ClassCastException.
        return (MutableGroupingConsoleDescriptor) addConsoleDescriptor(name, componentClassName, 
            row, authProviderClassName, functionalClassName, pluginFile);
    }
    
    @Override
    public MutableGroupingConsoleDescriptor getMutableGroupingConsoleDescriptorByName(String name) {
        // A null lookup result passes through as null; a named child that is not a grouping
        // descriptor makes this cast throw ClassCastException.
        return (MutableGroupingConsoleDescriptor) getMutableConsoleDescriptorByName(name);
    }

    @Override
    public void removeConsoleDescriptor(String name) {
        ConsoleDescriptor cd = getConsoleDescriptorByName(name);
        // An unknown name is a no-op. A found child is only marked for deletion, and it must be a
        // MutableEntity for the cast to succeed.
        if (cd != null) {
            ((MutableEntity) cd).markForDeletion();
        }
    }

    @Override
    public MutableConsoleDescriptor getMutableConsoleDescriptorByName(String name) {
        return (MutableConsoleDescriptor) getConsoleDescriptorByName(name);
    }

    @Override
    public ConsoleDescriptor getConsoleDescriptorByName(String name) {
        // Searches by name only among children of the ConsoleDescriptor type.
        return (ConsoleDescriptor) getChildByName(ConsoleDescriptor.class, name);
    }
}
