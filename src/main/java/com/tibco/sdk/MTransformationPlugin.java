/*
 * Base for components that inspect and change a publisher's or subscriber's MTree message, plus
 * the static driver that runs a chain of them. runTransformations picks the plugin names and looks
 * each one up in the component registry. It calls transformOutbound in list order or
 * transformInbound in reverse order, and returns false as soon as one plugin declines. After each
 * plugin it records the peer name and direction on the message, under the plugin's name, through
 * setDirectedProperty.
 */
package com.tibco.sdk;

import com.tibco.sdk.events.MPublisher;
import com.tibco.sdk.events.MSubscriber;

import java.util.Vector;

/**
 *  This is the base class of all transformation plugins.  The transformation plugin
 *  allows pre/post processing of subscriber/publisher messages.
 */
public abstract class MTransformationPlugin extends MBaseComponent
{

    /**
     * The same msg object is passed to every plugin in turn, so each plugin sees the previous
     * one's changes. Returning false stops the chain and makes runTransformations return false.
     */
    public abstract boolean transformOutbound(String pub, // name of publisher
                                              MTree msg)
            throws MException;


    public abstract boolean transformInbound(String sub,  // name of subscriber
                                             MTree msg)
            throws MException;


    public String getTargetName()
    {
        return targetName;
    }

    // --- protected constructors ---

    protected MTransformationPlugin(MApp app, String name, String targetName)
    {
        super(app.getComponentRegistry(), name);
        this.targetName = targetName;
    }


    // --- static methods ---

    static final void setDirectedProperty(MTree msg, String name,
                                          String peer, boolean direction)
            throws MException
    {
        // For any format other than 2, the value is stored as a plain string: for example, peer
        // "pub1" outbound gives "pub1 OUT". For format 2, the same string is wrapped in a new
        // MTree under the same name.
        if (msg.getMessageFormat() != 2) {
            msg.setProperty(name, peer + ' ' + (direction ? DIRECTION_OUT : DIRECTION_IN));
            return;
        }

        MTree tree = new MTree(null);
        tree.append(name, peer + ' ' + (direction ? DIRECTION_OUT : DIRECTION_IN));
        msg.setProperty(name, tree);
    }


    // --- public static methods ---
    public final static boolean runTransformations(MComponentRegistry registry,
                                             String targetName,
                                             Vector tpNames,
                                             MTree msg,
                                             boolean direction)
            throws MException
    {
        // Do not allow transformation plugins on streaming messages
        MComponent c = registry.getComponent(targetName);
	// Message format 1 returns true at once, running no plugins and leaving the message untouched.
	if (c instanceof MSubscriber) {
            if (((MSubscriber)c).getMessageFormat() == 1) return true;
        } else if (c instanceof MPublisher) {
	    if (((MPublisher)c).getMessageFormat() == 1) return true;
        }


	// Do not run transformation plugins if there are no tpNames supplied
        // AND none are installed in the registry.
        Vector tps;
	// An explicit name list overrides the registry's installed list. If neither exists, the
	// message passes through unchanged.
	if (tpNames == null)
          tps = registry.getTpVector();
        else
          tps = tpNames;
	if (tps == null) return true;

        int count = tps.size();
        for (int i = 0; i < count; i++)
	  {
	    MTransformationPlugin tp;
	    String name;
            if (direction == OUTBOUND) // outbound direction
	      {
		name = (String)tps.elementAt(i);
		tp   = (MTransformationPlugin)registry.getComponent(name);
		// A name with no registered component aborts the run with error AESDKJ-0418 rather than
		// being skipped.
		if (tp == null)
		  throw new MException("AESDKJ-0418",name,
				       "MTransformationPlugin");

                try
                {
                    if(!tp.transformOutbound(targetName, msg))
                        return false;
                }
                catch (MException e)
                {
                    throw (e);
                }
	      }
            else
	      {
                // Inbound walks the list backwards: with three names, i = 0 picks index 2 and i =
                // 2 picks index 0.
                name = (String)tps.elementAt(count - i - 1);
                tp   = (MTransformationPlugin)registry.getComponent(name);
                if (tp == null)
                  throw new MException("AESDKJ-0418",name,
                                       "MTransformationPlugin");

                try
                {
                    if(!tp.transformInbound(targetName, msg))
                        return false;
                }
                catch (MException e)
                {
                    // An inbound plugin failure does not propagate. An advisory is sent if the
                    // registry has an app, any error from sending it is dropped, and the run
                    // returns false.
                    MApp theApp = (MApp)registry.getApp();
                    if(theApp != null)
                    {
                        try
                        {
                            theApp.getAdvisory().send("PLUGIN_TRANSFORMATION_ERROR",
                                                  "ERROR","PLUGIN", msg,
                                                  "PROCESS_TRANSPORT");

                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    return false;
                }

                setDirectedProperty(msg, name, targetName, direction);
	      }

            setDirectedProperty(msg, name, targetName, direction);
        }

        return true;
     }

    // --- private static final fields ---

    private final static String DIRECTION_IN  = "IN";
    private final static String DIRECTION_OUT = "OUT";

    private String targetName;  // name of publisher or subscriber

    /**
     *  Message direction for transformation.
     */
    public final static boolean INBOUND = false;
    public final static boolean OUTBOUND = true;
}
