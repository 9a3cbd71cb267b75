package com.tibco.objectrepo.vfile;

/**
 * SessionId provide a virtual session has been established. 
 */
public class SessionId
{
   /**
    * the id within the vfile factory
    */
   private Object sessionId;
   
   /**
    * constructor
    */
   public SessionId( Object sessionId )
   {
      // The id is stored as given and not checked, so a null id is accepted here.
      this.sessionId = sessionId;
   }

   /**
    * Get the session id.
    */
   public Object getSessionId() {
       return sessionId;
   }

   @Override
   public String toString() {
       // Requires a non-null id; a null id makes this call throw NullPointerException.
       return sessionId.toString();
   }

}
