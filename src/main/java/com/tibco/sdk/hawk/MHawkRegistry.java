package com.tibco.sdk.hawk;

import com.tibco.sdk.MApp;
import com.tibco.sdk.internal.NamedRegistry;

import java.util.Enumeration;

/**
    registry of hawk micro agents.
    <p/>this class is for internal use.
 */
public class MHawkRegistry extends NamedRegistry
{
    MApp app;

    /*-----------------------------------------------------------------------
    |   constructor
    -----------------------------------------------------------------------*/
    /** constructor
        (this class is for internal use.)
    */
    public MHawkRegistry(MApp app)
    {
        super();
        this.app = app;
    }

    /** adds the specified micro agent to the registry.
        (for internal use.)
    */
    public boolean addHawkMicroAgent(MHawkMicroAgent ms)
    {
        // Registers under the agent's own name, so the name must be set before adding; the boolean
        // result comes straight from register.
        return register(ms.getName(),ms);
    }

    /** checks existence of a micro agent with the specified name in the registry.
        (for internal use.)
    */
    public boolean hasHawkMicroAgent(String name)
    {
        // Goes through the typed lookup, so an entry under this name that is not a micro agent
        // also counts as absent.
        return getHawkMicroAgent(name) != null;
    }

    /** removes the named micro agent from the registry.
        (for internal use.)
    */
    public MHawkMicroAgent removeHawkMicroAgent(String name)
    {
        return (MHawkMicroAgent)remove(name);
    }

    /** returns the micro agent with the specified name in the registry.
        (for internal use.)
    */
    public MHawkMicroAgent getHawkMicroAgent(String name)
    {
        // Passing the class makes lookup filter by type; the cast is then expected to hold.
        return (MHawkMicroAgent)lookup(name,MHawkMicroAgent.class);
    }

    /** returns an enumeration containing all registered micro agents.
        (for internal use.)
    */
    public Enumeration getHawkMicroAgents()
    {
        return values();
    }

    /** returns an enumeration containing the names of all registered
        micro agents.
        (for internal use.)
    */
    public Enumeration getHawkMicroAgentNames()
    {
        return keys();
    }
}
