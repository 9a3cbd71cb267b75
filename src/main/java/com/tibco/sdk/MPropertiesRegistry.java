package com.tibco.sdk;

/**
 * Base for property registries. It holds a modified flag and an optional default registry. Commit,
 * rollback, open, versioning and properties creation are left to subclasses.
 */
public abstract class MPropertiesRegistry
{
    // --- public instance methods ---

    public void markModified()
    {
        modified = true;
    }

    /**
     *  Apply any changes made to properties or sub-properties to the registry.
     */
    abstract public void commit()
            throws MException;

    /**
     *  Create a default registry with the specified name and assign it.
     */
    public void installDefaultRegistry(String defReg)
            throws MException
    {
        // The new default registry is assigned twice: once inside createDefaultRegistry and again
        // through the synchronized setter.
        setDefaultRegistry(createDefaultRegistry(defReg));
    }

    /**
     *  Create a default registry with the specified name and return it.
     */
    public MPropertiesRegistry createDefaultRegistry(String defReg)
            throws MException
    {
        // Side effect: the new registry replaces defaultRegistry even when the caller only wanted
        // it returned, so getDefaultRegistry sees it afterwards. This write is not synchronized,
        // unlike setDefaultRegistry.
        defaultRegistry = new com.tibco.sdk.properties.RepoPropertiesRegistry(defReg);
        return defaultRegistry;
    }


    /**
     *   Release the resources held by this registry.
     */
    abstract public void close();

    /**
     *   get the default registry for this registry.
     */
    synchronized public MPropertiesRegistry getDefaultRegistry()
    {
        // Returns null until a default registry has been created or set.
        return defaultRegistry;
    }

    /**
     *   get the operation timeout for this registry.
     */
    abstract public int getOperationTimeout()
            throws MException;


    /**
     *   create a new properties object.
     */
    abstract public MProperties newProperties(String name)
            throws MException;


    /**
     *   create a new properties object.
     */
    abstract public MProperties newProperties(String name, boolean hideValue)
            throws MException;


    /**
     *   create a new properties object.
     */
    abstract public MProperties newSettableProperties(String name)
            throws MException;


    /**
     *   create a new properties object.
     */

    abstract public MProperties newSettableProperties(String name, boolean hideValue)
            throws MException;


    /**
     *   remove properties with the given name.
     */
    abstract public void removeProperties(String name)
            throws MException;


    /**
     *   Undo all properties changes since last commit.
     */
    abstract public void rollback()
            throws MException;


    /**
     *   Assign the default registry.
     */
    synchronized public void setDefaultRegistry(MPropertiesRegistry defReg)
            throws MException
    {
        this.defaultRegistry = defReg;
    }


    /**
     *   define the operation timeout for this registry.
     */
    abstract public void setOperationTimeout(int timeout)
            throws MException;


    /**
     *   remove all properties.
     */
    public void clear()
    {
    };


    // --- protected fields ---

    protected boolean modified = false;
    protected MPropertiesRegistry defaultRegistry = null;
}
