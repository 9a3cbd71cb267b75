package com.tibco.sdk;

/**
   MComponent defines the common set of behaviors for
   publishers, subscribers, servers, clients, etc.
 * <p>
   @see MComponentRegistry
*/
public interface MComponent 
{    
  
    /**
     * Retrieve the name of this component.
     *
     * @return		The name given this component.
     */
    public String getName();

    /**
     * Retrieve the status of this component.
     *
     * @return		The current status of this component.
     */
    public String getStatus();

    /**
     * In MBaseComponent these only flip a flag that getStatus reads through isActivated, so
     * overrides should keep the two consistent.
     */
    public void activate() throws MException;
    public void deactivate() throws MException;
    public boolean isActivated();

    /**
     * Convenience method
     */
    public void remove();
}
