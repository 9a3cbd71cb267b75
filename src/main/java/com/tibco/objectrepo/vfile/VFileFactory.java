package com.tibco.objectrepo.vfile;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.objectrepo.ObjectRepoException;

/**
 * VFileFactory provides VFiles.
 * <P>
 * No VFile may be mounted above another virtual file
 * with the same name unless an exception is thrown
 * on the attempt to create a child VFile.  This is to
 * say there is no overlap, only a VFile higher up
 * and no VFiles with the same name.
 */
public interface VFileFactory
{

   /**
    * get() returns the VFile corresponding to the given URI.
    * <P>
    * @param uri The absolute URI to create.
    *        Illegal arguments produce an exception.
    * @return "This" Managed object. NULL if not initialized
    * as a VFileFactory.
    * @exception ObjectNotFoundException on non-existence. or other OR errors.
    * @exception OperationFailedException
    */
   public VFile get(
      String uri
   ) throws ObjectRepoException;

   /**
    * get() returns the VFile corresponding to the given VPath.
    * <P>
    * @param uri The absolute URI to create.
    *        Illegal arguments produce an exception.
    * @return "This" Managed object. NULL if not initialized
    * as a VFileFactory.
    * @exception ObjectNotFoundException on non-existence. or other OR errors.
    * @exception OperationFailedException
    */
   public VFile get(
      VPath uri
   ) throws ObjectRepoException;


   /**
    * Creates the named AR object whether a stream or directory.
    * <P>
    * @param uri The absolute URI to create.
    *        Illegal arguments produce an exception.
    * @param direct if true then it ends in a stream, otherwise directory.
    * @return "This" VFile.  NULL if not initialized
    *        as a VFileFactory.
    * @exception OperationFailedException
    */
   public VFile create(
      String uri,
      boolean direct
   ) throws ObjectRepoException;

    /**
     * Will delete the VFile(s) both locally and in the repository.
     * This can throw an exception if the file is currently latched.
     * <P>
     * @param uri The absolute URI to delete.
     *        Illegal arguments produce an exception.
     * @exception OperationFailedException
     */
    public void delete( String uri )
        throws ObjectRepoException;


   /**
    * To see if this URI exits.
    */
   public boolean exists( String uri )
      throws ObjectRepoException;


   /**
    * To see if this URI exits persistently.
    */
   public boolean existsPersistently( String uri )
      throws ObjectRepoException;

    /**
     * @return whether the given URI can be read
     * Note: it may be best to use exists()
     */
    public boolean isReadable(String uri)
      throws ObjectRepoException;

    /**
     * Most vfile factories will use connections to
     * a remote service.  Provides the id of the
     * established connection.
     * @return the id of the established connection.
     *             NULL if no connection yet.
     */
    public SessionId getSessionId();

    /**
     * Most vfile factories will use connections to
     * a remote service.  This gives you the id of
     * the established connection.
     * @param sessionId the id of the established connection.
     *         null to disconnect.
     * @see #getSessionId
     */
    public void setSessionId( SessionId sessionId );

    /**
    * Most vfile factories will be secured.
    * @return the current user. Restricts the get and add
    *            access to the repository. NULL if none.
    */
    public User getUser();

    /**
        * Most vfile factories will be secured.
    * @param user An attempt to change user(id),
    *        this more heavy-weight than checking/setting
    *        the session and will typically remove the
    *        current session.
    *         null to disconnect.
    * @see #getSessionId
    */
    public void setUser( User user );


    /**
    * A factory will have a root directory VFile made.
    * @return VFileDirectory the root VFile; never NULL.
    */
    public VFileDirectory getRootDirectory( );

    /**
    * The URI provided either here or on each VFile
    * allows the factory to identify the virtual file factory.
    * @return the URI including protocol that describes this
    *            virtual file system.
    */
    public String getURI();

    /**
    * Before closing a factory/defactoring
    * one should destroy so that the factory
    * can manage resources.
    */
    public void destroy();

    /**
    * Add a VFileListener to the Factory so that virtual file changes are sent
    * back.
    *<P>
    * Most of the factorys do nothing presently.
    * @param vfl a VFileListener to receive events.
    * @see #removeVFileListener(VFileListener)
    */
    public void addVFileListener( VFileListener vfl );

    /**
    * Remove a VFileListener to the Factory so that virtual file changes are no
    * longer sent.
    * @param vfl a VFileListener to remove as a receiver.
    * @see #addVFileListener(VFileListener)
    */
    public void removeVFileListener( VFileListener vfl );

    /**
     * Most vfile factories will use connections to
     * a remote service.  This gives you the id of
     * the object repository.
     * @return the instance info of the established connection.
     *             NULL if no connection yet.
     */
    public InstanceInfo getInstanceInfo();

    /**
     * Most vfile factories will use connections to
     * a remote service.  This gives you the id of
     * the object repository.
     * @param info the instanceInfo of the established connection.
     *             NULL if no connection yet.
     */
    public void setInstanceInfo(InstanceInfo info) throws ObjectRepoException;

    /**
     *
     * @return Whether names are case sensitive.
     *         False if not.
     */
   public boolean isCaseSensitive();

}
