/*
 * Implements the Hawk info method "getConfig", which takes no inputs and returns one record of
 * five string values from the application properties: instance ID, adapter name, repository URL,
 * configuration URL and the joined command-line arguments. The output parameter names declared in
 * getOutputParms are the same keys that getConfig appends.
 */
package com.tibco.sdk.hawk;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MAppProperties;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;

import java.util.Vector;

/**
    standard info method.
    <p/>this class is for internal use.
*/
class MStdMethodGetConfig extends MHawkInfoMethod
{
    MApp    app;

    /*=======================================================================*\
    |  declarations
    \*=======================================================================*/
    static final String REPO_CONNECTION_PARAMETER = "Repository Connection";

    /*=======================================================================*\
    |  constructors and overrides
    \*=======================================================================*/
    /** constructs a info method.
        (for internal use.)
    */
    public MStdMethodGetConfig(MApp app) throws MException
    {
        // No index parameter is named, as the method returns a single record rather than keyed
        // rows.
        super("getConfig","Retrieve generic config info",
              getInputParms(),getOutputParms(),
              null);
        this.app = app;
        setMonitoredObject(this);  //used for monitoring method invocation
    }

    /** get list of input parameters.
        (for internal use.)
    */
    static Vector getInputParms() throws MException 
    {
        // null declares that the method takes no input parameters.
        return null;
    }

    /** get list of output parameters.
        (for internal use.)
    */
    static Vector getOutputParms() throws MException 
    {
        // These names must match the keys appended in getConfig, which repeats the same literal
        // strings.
        Vector parms = new Vector(5);

        parms.addElement(new MHawkStringParameter( 
            "Instance ID", 
            "Name of the adapter instance", null));

        parms.addElement(new MHawkStringParameter( 
            "Adapter Name", 
            "Name of the adapter application", null));

        parms.addElement(new MHawkStringParameter( 
            REPO_CONNECTION_PARAMETER, 
            "repository connection", null));

        parms.addElement(
              new MHawkStringParameter("Configuration URL",
                    "URL to the config source ( file or config repository )",
                        null));

        parms.addElement(new MHawkStringParameter( "Command", 
            "Command line arguments", null));

        return parms;
    }

    /** getConfig
        <p/>generic configuration information of the adapter.
        (for internal use.)
        @param none.
    */
    public MTree getConfig() throws MException
    {
        // Values are appended directly to the top-level tree, so the result is one flat record
        // rather than a list of child row trees.
        MTree  tree = new MTree( null );
        MAppProperties ip = app.getAppParameters();
        tree.append( "Instance ID", ip.getAppInstanceId());
        tree.append( "Adapter Name", 
                     ip.getAppName());
        tree.append( REPO_CONNECTION_PARAMETER, ip.getRepoURL());
        tree.append(  "Configuration URL",ip.getConfigURL());
        // Each argument is followed by a space. For example, {"-config", "a.cfg"} becomes "-config
        // a.cfg " with a trailing space, and null arguments give an empty string.
        String [] cmdlnParms = ip.getCmdlineArgs();
        StringBuffer tmp = new StringBuffer();

        if ( cmdlnParms != null )
            for(int i=0; i<cmdlnParms.length; i++)
            {
                  tmp.append(cmdlnParms[i]);
                  tmp.append(" ");
            }
        tree.append( "Command", tmp.toString());
        return tree;
    }

}
