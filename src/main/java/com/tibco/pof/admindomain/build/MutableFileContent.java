package com.tibco.pof.admindomain.build;

import com.tibco.pof.admindomain.FileContent;
import com.tibco.pof.entity.build.MutableEntity;

import java.io.InputStream;

/** 
 * A mutable version of {@link FileContent}
 * @see FileContent
 */
public interface MutableFileContent
        extends MutableEntity, FileContent {
    // set input stream
    /**
     * Sets the input stream and content length.
     * 
     * @param inputStream Input stream from which to obtain file content.
     * @param contentLength Length of the file.
     */
    public void setInputStream(InputStream inputStream,
                               long contentLength);

    /**
     * Sets the input stream.
     * 
     * @param inputStream Input stream from which to obtain file content.
     */
    public void setInputStream(InputStream inputStream);
    
}
