package com.tibco.sdk;

/**
   MBaseComponent implements some functionality of the MComponent interface,
   as a convenience.
*/

public abstract class MBaseComponent implements com.tibco.sdk.MComponent {

    private static int componentCounter = 0;
    private static Object counterLock = new Object();

    /*
     * If the name is null or empty, a unique name is generated.
     * If the registry is provided, the component will register itself with 
     * the registry.
     */
    protected MBaseComponent(MComponentRegistry registryIn, String nameIn) {
	this.registry = registryIn;
        // A null or empty name draws on a counter shared by all subclasses, giving "_c0", "_c1",
        // and so on. The lock stops two threads from getting one number.
        if (nameIn == null || nameIn.length() == 0) {
            synchronized (counterLock) {
                name = "_c" + componentCounter++ ;
            }
        } else {
            name = nameIn;
        }
	// Registers under the final name before any subclass constructor body has run.
	if (null != registryIn)
	    registryIn.addComponent(this);
    }
    
    /*
     * Creates a component with the given name, without a registry.
     */
    protected MBaseComponent(String nameIn) {
	// Neither registers nor generates a name; null stays null.
	name = nameIn;
    }

    /**
     * {@inheritDoc}
     */
    public String getName() { return name; }
    
    
    public String getStatus() { return isActivated() ? "active" : "inactive"; }

    public void activate()
    throws MException {
	activated = true;
    }

    public void deactivate()
    throws MException {
	activated = false;
    }
    
    public boolean isActivated() { return activated; };

    public void remove() 
    { 
        if (this.registry!=null)
            registry.removeComponent(this); 
    }
    
    public MComponentRegistry getRegistry()
    {
        return this.registry;
    }
    


    protected MComponentRegistry registry;
    String name = null;
    boolean activated=false;
}
