package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.Product;
import com.tibco.pof.admindomain.SynchronizedFile;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.build.MutableEntity;

import java.io.IOException;
import java.io.InputStream;

/** 
 * A mutable version of {@link SynchronizedFile}
 * @see SynchronizedFile
 */
public interface MutableSynchronizedFile
        extends SynchronizedFile, MutableFileContent, MutableEntity {


    /**
     * Sets the Java InputStream for the file.
     * @param inputStream Java InputStream containing the file to set.
     * @see java.io.InputStream
     */
    public void setContent(InputStream inputStream)
        throws IOException;

    /**
     * Sets the Java InputStream for the file.
     * @param inputStream Java InputStream containing the file to set.
     * @param size The size of the file
     * @see java.io.InputStream
     */
    public void setContent(InputStream inputStream,
                           long size)
        throws IOException;

    /**
     * Add a product to the component types list.
     * @param product Product to add
     * @see Product
     */
    public void addComponentType(Product product);

    /**
     * Remove a product from the component types list.
     * @param product Product to remove.
     * @see Product
     */
    public void removeComponentType(Product product)
        throws EntityLockedException;
}
