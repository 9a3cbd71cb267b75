package com.tibco.pof.admindomain;

import java.util.Locale;

/**
 * The ActionsPlugIn for a container describes the actions exposed for the container.
 * <p>
 * A Service Container binding can be started, stopped, paused, resumed, etc. It is the
 * responsibility of the specific actions plugin to process these actions. A deployment
 * plugin handles deploy, redeploy, and undeploy, while an actions plugin handles other
 * actions.
 * </p>
 * <p>
 * The actions that are made available are used to determine the proper command line
 * configuration element for the containers start script as well as to determine
 * what button options are displayed on the ComponentsAdministration Page.
 * </p>
 * 
 */
public interface ActionsPlugIn
{

    /**
     * Initialize the Actions PlugIn
     * 
     * @param ec
     *            The Execution Context
     */
    void init(Object ec);

    /**
     * Returns the actions that the plug in supports
     * 
     * It is strongly encouraged that the following actions are supported, since
     * this is what the tibdomain control script, and the container for that
     * matter, currently cares about.
     * 
     * <ul>
     * <li>pause
     * <li>resume
     * <li>stop
     * </ul>
     * 
     * The result of this method is only used to determine what options are listed
     * in the tibdomain control script, and what buttons are displayed for a
     * Service Container Binding on the Components Administration Page.
     * 
     * The device that will actually run the actions is determined based on the
     * value of the -device option that is used to run the tibdomain control
     * script.
     * 
     * @return The actions that the service container binding will support. These
     *         can be exposed from within the command line.
     */
    String[] getActions();

    /**
     * Returns the display name of an action that the plug in supports.
     * <p>
     * This is used by the Partition Administration Page in order to show the
     * correct options for actions on the Service Container Binding status panel.
     * </p>
     * 
     * @param action
     *            The action identifier to retrieve a display name for
     * @param locale
     *            The locale of the user performing the operation.
     * 
     * @return The display name of the action.
     */
    String getActionDisplayName(String action, Locale locale);
}
