package com.tibco.pof.admindomain;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.Extendible;

import java.util.List;

/**
 * This interface represents one feature of a software product.
 */
public interface Feature extends Entity, Extendible {
    /**
     * This method retrieves the Product instance that this feature belongs to.
     */
    public Product getProduct();

    /**
     * This method returns a list of all of the component software associated with
     * this feature.
     */
    public List getComponentSoftware();

    /**
     * This method returns a list of all of the container software associated with
     * this feature.
     */
    public List getContainerSoftware();

    /**
     * This method returns a list of all of the service software associated with
     * this feature.
     */
    public List getServiceSoftware();

    /**
     * This method returns a list of all of the transport software associated with
     * this feature.
     */
    public List getTransportSoftware();

    /**
     * This method returns the component software with the given name.
     *
     * @param name     the name of the component software
     */
    public ComponentSoftware getComponentSoftwareByName(String name);

    /**
     * This method returns the container software with the given name.
     *
     * @param name     the name of the container software
     */
    public ContainerSoftware getContainerSoftwareByName(String name);

    /**
     * This method returns the service software with the given name.
     *
     * @param name     the name of the service software
     */
    public ServiceSoftware getServiceSoftwareByName(String name);

    /**
     * This method returns the transport software with the given name.
     *
     * @param name     the name of the transport software
     */
    public TransportSoftware getTransportSoftwareByName(String name);
}
