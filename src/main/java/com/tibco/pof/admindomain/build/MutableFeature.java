package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.ComponentSoftware;
import com.tibco.pof.admindomain.Feature;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableExtendible;

/** 
 * A mutable version of {@link Feature}
 * @see Feature
 */
public interface MutableFeature extends MutableEntity, MutableExtendible, Feature {
    /**
     * Adds a new instance of the class of the argument type to the component software list.
     * 
     * @param type The required class of component software type.
     * @param name The name of the component software instance.
     * @return The newly added component software instance.
     * @see ComponentSoftware
     */
    public MutableComponentSoftware addComponentSoftware(Class type,
                                                         String name);
    
    /**
     * Adds a new component software instance to the component software list.
     * @param name The name of the component software instance.
     * @return The newly added component software instance.
     * @see ComponentSoftware
     */
    public MutableComponentSoftware addComponentSoftware(String name);

    /**
     * Adds a new instance of container software to the component software list.
     * 
     * @param name The name of the container software instance
     * @return The newly added component software instance.
     * @see ComponentSoftware
     */
    public MutableContainerSoftware addContainerSoftware(String name);

    /**
     * Adds a new instance of service software to the component software list.
     * 
     * @param name The name of the service software instance.
     * @return The newly added component software instance.
     * @see ComponentSoftware
     */
    public MutableServiceSoftware addServiceSoftware(String name);

    /**
     * Removes the given component software instance.
     * 
     * @param componentSoftware The component software object instance to remove.
     * @see ComponentSoftware
     */
    public void removeComponentSoftware(ComponentSoftware componentSoftware);

    /**
     * Obtain a mutable component software by name.
     * 
     * @param name The name of the component software instance to be returned.
     * @return The mutable component software instance associated with the given name.
     * @see ComponentSoftware
     */
    public MutableComponentSoftware getMutableComponentSoftwareByName(String name);
   
    /**
     * Obtain a mutable container software by name.
     * 
     * @param name The container software name.
     * @return The matching container software.
     */
    public MutableContainerSoftware getMutableContainerSoftwareByName(String name);
    
    /**
     * Obtain a mutable service software by name.
     * 
     * @param name The service software name.
     * @return The matching service software.
     */
    public MutableServiceSoftware getMutableServiceSoftwareByName(String name);
    
    /**
     * Obtain a mutable transport software by name.
     * 
     * @param name The transport software name.
     * @return The matching transport software.
     */
    public MutableTransportSoftware getMutableTransportSoftwareByName(String name);
}
