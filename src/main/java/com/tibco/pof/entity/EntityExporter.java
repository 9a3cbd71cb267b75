package com.tibco.pof.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

/**
 *
 * Exports entities from memory into corresponding stores.  
 * Although the interface makes no assumptions, a common implementation
 * will just cycle through exporting each entity in turn.
 */

public interface EntityExporter {

    /**
     * Get the argument associated with this exporter.
     * @return Object 
     */
    public Object getArgument();
    
    /**
     * Set the argument associated with this exporter.
     * @param argument the argument.
     */
    public void setArgument(Object argument);

    /**
     * Exports a single entity from memory into a store.
     *
     * @param entity entity to export 
     * @exception IOException could be thrown by generic writers
     */
    public void export(Entity entity) throws IOException;

    
    /**
     * Exports a single entity resource from into a store.
     * This is used to export any entites associated resource
     * 
     * @param resource, the uri withing the resource and the entitystore 
     * used during import to locate where the inputstream comes form
     * @param inputStream entity to export 
     * @exception IOException could be thrown by generic writers
     */
    public void export(String resource, InputStream inputStream) throws IOException;

    /**
     * Write the exported entites into the writer. This should
     * only be called when this is the only exporter, that is when it also does
     * any exporting private to the domain
     * @param writer
     * @throws TransformerConfigurationException
     * @throws TransformerException
     */
    public void write(Writer writer) 
        throws TransformerConfigurationException, TransformerException; 

    /**
     * Set the original root object at the point of export. This will not
     * be the object that is used for new root of a selective migration
     * @param entity
     */
    public void setOldRoot(Entity entity);

	/**
	 * Get the original root object at the point of export. This will not
	 * be the object that is used for new root of a selective migration
	 */
    public Entity getOldRoot();
    

}
