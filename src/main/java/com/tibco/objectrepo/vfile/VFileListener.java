package com.tibco.objectrepo.vfile;

/**
 * Implement this class for receiving information about what change occured to what virtual file
 * and when.
 *
 * @see VFileFactory#addVFileListener(VFileListener)
 * @see VFileFactory#removeVFileListener(VFileListener)
 */
public interface VFileListener {

   /**
    * Invoked when a file in the virtual file system gets events
    *<P> 
    */
    public void singleEvent( VFileEvent vE,
                             String userId,
                             String vURI ); 

   /**
     * Notifies the listener of events from the factory.
     */
    public void factoryEvent( VFileFactoryEvent evt );

}
