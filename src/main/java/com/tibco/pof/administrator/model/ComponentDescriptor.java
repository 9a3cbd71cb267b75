package com.tibco.pof.administrator.model;

import com.tibco.pof.administrator.model.authorization.AuthorizableProvider;
import com.tibco.pof.authorization.Authorizable;

import java.util.Locale;

/**
 * A descriptor acts as the persistent specification of a given component.
 * When needed a component instance can thus be built to realize it. Throughout
 * its life cycle a descriptor might need to be refreshed. As a matter of
 * illustration, consider the embedded anternet server wich its associated
 * dynamic configuration.
 *
 *
 * @see com.tibco.pof.administrator.model.build.MutableComponentDescriptor
 */
public interface ComponentDescriptor extends AuthorizableProvider{


    /**
     * The name serves as the lookup key in the getXxxByName methods of parent descriptors.
     */
    String getName();


    /**
     * The console that contains this descriptor in the hierarchy.
     */
    ConsoleDescriptor getParentConsoleDescriptor();


    /**
     * This property is threadshape enabled; so this instance cannot be used in a
     * heterogeneous threadshape environment.
     *
     * @return The descriptor class loader is is kept in the model to which this
     * component descriptor instance belongs.
     */
    ClassLoader getClassLoader();


    /**
     * This property is threadshape enabled; so this instance cannot be used in a
     * heterogeneous threadshape environment.
     */
    Object getComponent() throws ClassNotFoundException, InstantiationException, IllegalAccessException;


    /**
     * Rereads the persistent specification; the boolean reports the outcome of the refresh.
     */
    boolean refreshDescriptor();


    /**
     * Class name used by getComponent to build the runtime component.
     */
    String getConsoleRuntimeClassName();


    /**
     * The model this descriptor belongs to; it supplies the admin domain used for authorization.
     */
    AdministratorModel getModel();


    /**
     * Authorization node that controls access to this component.
     */
    Authorizable getAuthorizable();


    /**
     * Gives a display form of the descriptor for the given locale.
     */
    String toString(Locale locale);
}
