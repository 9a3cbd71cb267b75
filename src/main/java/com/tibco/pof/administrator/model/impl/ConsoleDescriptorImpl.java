/*
 * Manages a console's tab descriptors as ordered child entities. addTabDescriptor creates a child
 * through a chosen class loader, then reorders the tab children so the new one sits at the
 * requested position. Removal only marks entries for deletion. loadNameFromDescriptor derives a
 * display name by instantiating the console runtime class and calling its two-argument init, with
 * a per-thread guard that stops recursive loads.
 */
package com.tibco.pof.administrator.model.impl;

import com.tibco.pof.administrator.model.AdministratorPlugInFile;
import com.tibco.pof.administrator.model.ConsoleDescriptor;
import com.tibco.pof.administrator.model.TabDescriptor;
import com.tibco.pof.administrator.model.build.MutableConsoleDescriptor;
import com.tibco.pof.administrator.model.build.MutableTabDescriptor;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.log.Logger;
import com.tibco.util.plugin.PluginException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConsoleDescriptorImpl
        extends TabDescriptorImpl
        implements MutableConsoleDescriptor {


    /*
     * Guards against re-entry while the runtime class is loaded to get the name.
     */
    private static ThreadLocal reentryGuard = new ThreadLocal();


    /** (non-Javadoc)
     * @return ConsoleDescriptor.class
     * @see com.tibco.pof.administrator.model.impl.NamedEntityImpl#getEntityType
     */
    public Class getEntityType() {
        return ConsoleDescriptor.class;
    }

    /**
     * Moves the last element of list to index position by removing every listed child and
     * re-adding them in the new order. Example: [A,B,C,D] with position 1 re-adds A, then D, then
     * B and C, giving [A,D,B,C]. A position at or past the end keeps the order, and a negative
     * position acts like 0.
     */
    protected void repositionInList(List list, int position) {
        // Clamped to the last index. An empty list would make list.get(-1) fail; addTabDescriptor
        // calls this only after adding a child.
        if (position >= list.size())
            position = list.size() - 1;
        // The copy keeps a fixed order to re-add from while the children are being removed.
        list = new ArrayList(list);

        for (Iterator iter = list.iterator(); iter.hasNext();) {
            removeChild((Entity) iter.next());
        }
        int i = 0;
        for (; i < position; i++) {
            addChild((Entity) list.get(i));
        }
        addChild((Entity) list.get(list.size() - 1));
        for (i++; i < list.size(); i++) {
            addChild((Entity) list.get(i-1));
        }
    }

    /** (non-Javadoc)
     * @see com.tibco.pof.administrator.model.build.MutableConsoleDescriptor#addTabDescriptor(String, String)
     */
    public MutableTabDescriptor addTabDescriptor(String tabDescriptorName, String runtimeClassName) {
        // Passing the current count as the position puts the new tab last. With 3 tabs, position 3
        // is the last index of the 4 entries, so the order is kept.
        return addTabDescriptor(tabDescriptorName, runtimeClassName, getTabDescriptors().size());
    }

    public MutableTabDescriptor addTabDescriptor(String tabDescriptorName, String runtimeClassName, int position) {
        // Checked failures become unchecked. Class loading and instantiation errors are logged at
        // debug level and rethrown as IllegalArgumentException; plug-in and I/O errors become
        // RuntimeException without logging. Only the original's message text is carried over.
        try {
            return addTabDescriptor(tabDescriptorName, runtimeClassName, position, null, null, null);
        } catch (ClassNotFoundException e) {
            Logger.getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
            throw new IllegalArgumentException(e.toString());
        } catch (InstantiationException e) {
            Logger.getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
            throw new IllegalArgumentException(e.toString());
        } catch (IllegalAccessException e) {
            Logger.getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
            throw new IllegalArgumentException(e.toString());
        } catch (PluginException e) {
            throw new RuntimeException(e.toString());
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public MutableTabDescriptor addTabDescriptor(String tabDescriptorName, String runtimeClassName, int position, AdministratorPlugInFile adminPlugInFile)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException, PluginException, IOException {
        return addTabDescriptor(tabDescriptorName, runtimeClassName, position,  null,null, adminPlugInFile);
    }

    public MutableTabDescriptor addTabDescriptor(String tabDescriptorName, String runtimeClassName, int position,
                                                 String authorizableProviderClass, String implClassName, AdministratorPlugInFile adminPlugInFile)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException, PluginException, IOException {
        // The loader of a given plug-in file takes precedence over this descriptor's own loader.
        ClassLoader loader = getClassLoader();
        if (adminPlugInFile != null) {
            loader = adminPlugInFile.getClassLoader();
        }
        // With no implementation class given, a plain TabDescriptorImpl is created. Any class that
        // is given must extend it, or the cast below fails.
        if(implClassName==null)
        	implClassName = TabDescriptorImpl.class.getName();
        TabDescriptorImpl e = (TabDescriptorImpl) addChild(loader.loadClass(implClassName), tabDescriptorName);
        e.setConsoleRuntimeClassName(runtimeClassName);
        if (adminPlugInFile != null) {
            e.setAdministratorPluginFile(adminPlugInFile);
        }
        // Reordering runs after the child is added, so the new tab is the last entry, which is the
        // one repositionInList moves.
        repositionInList(getTabDescriptors(), position);
        e.setAuthorizableProviderClassName(authorizableProviderClass);
        return (MutableTabDescriptor) e;
    }


    /**
     * Like removeTabDescriptor, this only marks the entry for deletion.
     */
    public void remove(TabDescriptor tabDescriptor) {
        ((MutableEntity) tabDescriptor).markForDeletion();
    }

    /**
     * The tabDescriptor is queued for removal when the transaction is committed.
     *
     */
    public void removeTabDescriptor(String tabDescriptorName){
        final TabDescriptor td = getTabDescriptorByName(tabDescriptorName);
        // An unknown name is ignored.
        if (td != null) {
            ((MutableEntity) td).markForDeletion();
        }
    }

    /** (non-Javadoc)
     * @return TabDescriptor
     * @see com.tibco.pof.administrator.model.ConsoleDescriptor#getTabDescriptorByName
     */
    public TabDescriptor getTabDescriptorByName(String name){
        return (TabDescriptor) getChildByName(TabDescriptor.class, name);
    }

    public List getTabDescriptors(){
        return getChildren(TabDescriptor.class);
    }

    protected String loadNameFromDescriptor() {
        String consoleRuntimeClassName = getConsoleRuntimeClassName();
        // Loading is skipped when no class name is set, when the name is empty, or when this
        // thread is already loading. The last case stops init from recursing back into this
        // method.
        if ((!isLoadingRuntime() && consoleRuntimeClassName != null) && consoleRuntimeClassName.length() > 0) {
            try {
                beginLoading();

                ClassLoader loader = getClassLoader();

                Class runtimeClass = loader.loadClass(consoleRuntimeClassName);
                // init is any method named init with two parameters. It is called with this
                // descriptor and null, and the instance's toString() becomes the name.
                Method init = findMethod(runtimeClass, "init", 2);
                if (init != null) {
                    Object runtimeInstance = runtimeClass.newInstance();
                    init.invoke(runtimeInstance, new Object[] {this, null});
                    return runtimeInstance.toString();
                }
            } catch (ClassNotFoundException e) { // specified class is not in the classPath. Cannot give the name.
            } catch (NoClassDefFoundError e) { // cannot find referenced class. cannot give the name.
            } catch (Exception e) {
                // Missing-class errors are swallowed silently. Other failures log their cause if
                // present, otherwise the exception itself, and every failure path ends in
                // returning null.
                if (e.getCause() != null)
                    Logger.getLogger().debug("debugRole", getLogCategory(), e.getCause().toString(), null);
                else
                    Logger.getLogger().debug("debugRole", getLogCategory(), e.toString(), null);
            } finally {
                // The guard is cleared in finally, so a failed load does not block later loads on
                // this thread.
                endLoading();
            }
        }
        return null;
    }

    private boolean isLoadingRuntime() {
        return reentryGuard.get() != null;
    }

    private void beginLoading() {
        reentryGuard.set(new Boolean(true));
    }

    private void endLoading() {
        reentryGuard.set(null);
    }

    /**
     * Walks from cls up through its superclasses, stopping before Object. Returns the first
     * declared method with the matching name and parameter count, whatever its parameter types or
     * visibility, made accessible. Declared method order is unspecified, so among overloads with
     * the same number of parameters the pick is not fixed.
     */
    private static Method findMethod(Class cls, String methodName, int args) {
        while (cls != null && cls != Object.class) {
            Method[] methods = cls.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                Method m = methods[i];
                if (m.getName().equals(methodName) && m.getParameterTypes().length == args) {
                    if (!m.isAccessible())
                        m.setAccessible(true);
                    return m;
                }
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

}
