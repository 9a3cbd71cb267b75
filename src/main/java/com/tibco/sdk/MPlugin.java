package com.tibco.sdk;

/**
 * A plugin is registered under its name in the application's component registry. It reads its
 * settings from the properties given at construction.
 */
public class MPlugin extends MBaseComponent
{
    /**
     *  Get the application this plugin is running within.
     */
    public MApp getApp()
    {
        return this.app;
    }


    /**
     *  Initialization hook; does nothing by default.
     */
    public void onInitialization()
            throws MException
    {
    }


    /**
     *  Termination hook; does nothing by default.
     */
    public void onTermination()
            throws MException
    {
    }


    /**
     * Loads plugin resources; does nothing by default.
     */
    public void loadPluginClass()
            throws MException
    {
        // Implementation classes may override this method to load
        // what they need, for example jar files or native libraries.
        return;
    }


    /**
     *  Get the value of a plugin property.
     */
    public String getProperty(String id)
    {
        // A missing property and a lookup that throws MException both give null, so callers cannot
        // tell them apart. Any other value is returned through toString.
        try {
            Object val = properties.get(id);
            if (val == null) return null;

            return val.toString();
        }
        catch (MException ex) {
            return null;
        }
    }

    // --- protected constructors ---

    protected MPlugin(MApp app, String name, MProperties properties)
    {
        // The app must be non-null, since its component registry is fetched before anything is
        // stored.
        super(app.getComponentRegistry(), name);
        this.app        = app;
        this.properties = properties;
    }

    // --- private instance variables ---

    private MProperties properties;
    private MApp        app;
}
