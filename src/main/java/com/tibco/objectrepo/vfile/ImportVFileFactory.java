package com.tibco.objectrepo.vfile;

/**
 * Subclasses VFileFactory to allow importing
 * other VFileFactories (via setImportedFactories) and marking
 * import conflicts.
 * <P>
 * Warning:VFiles should only be retrieved from the ImportVFileFactory 
 * using the get() methods.  Retreiving imported VFiles
 * from a primary VFileFactory is a BAD thing to do.
 */
public interface ImportVFileFactory
  extends VFileFactory
{

   /**
    * The imported object URI's should use this as a leading prefix.
    */
   public static final String IMPORT_PROTOCOL = "imp:///";
   public static final int LEN = IMPORT_PROTOCOL.length();
   
   /**
    * Retreives the main virtual file factory that this dynamic
    * virtual file factory will use.
    * <P>
    */
   public VFileFactory getPrimaryFactory();
   
   /**
    * Sets the main virtual file factory that this dynamic
    * virtual file factory will use.
    * <P>
    * This datastructure is stored directly by the import virtual
    * file factory.
    * @param vfFactory the virtual file factory that will be used
    *        in this dynamic virtual file factory.
    */
   public void setPrimaryVFileFactory(VFileFactory vfFactory);
      
   /**
    * Sets the imported VFileFactories.
    * <P>
    * All imports include all subdirectories and contents recursively.
    * Entries in this array that are non-existent are to be ignored
    * (non-present, file not found, etc, FACTORIES ARE USED hence undeleteable is not applicable).
    * Future updates must be signalled by calling the refresh event.
    * @param vfFact the imported VFileFactories
    */
   public void setImportedFactories(VFileFactory[] vfFact) ;

   
   /**
    * Determines where the imported VFile is coming from.
    * <P>
    * @return The import factory.  NULL if the source
    *         is the primary VFileFactory.
    */
   public VFileFactory getImportSource( VFile vf );
 
   /**
    * Tells if a particular imported VFile exists in the
    * import virtual hierarchy.
    * <P>
    * @return boolean true if and only if there is an imported
    *         VFile for the given virtual file.
    */
   public boolean isImported( VFile vf );

   /**
    * Determines if a particular import dir/stream has a conflict
    * <P>
    * @return true if the VFile is a valid resource and it has a conflict
    *         and cannot be deleted from the import source.
    */
   public boolean hasImportConflicts( VFile vf );
   
   /**
    * If a particular import dir/stream has a conflict it will return
    * the other virutal file factories.  It will never return the primary
    * (live) virtual file factory.
    * <P>
    * @return The conflicting import factory.  An empty list if there are no
    *         conflicts.  Factories not injected as imported will not be listed.
    */    
   public VFileFactory[] getImportConflicts( VFile vf );

}
