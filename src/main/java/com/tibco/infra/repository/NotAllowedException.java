package com.tibco.infra.repository;

/**
   Exception to signal operation attempt disallowed; for instance
   write access attempted to a lock to which you are not allowed to modify.
   This exception should not be confused with AuthFailedException, 
   which is client-hierarchy authorization exception.  

   <p>For example <code>RepoClient</code>'s client-hierarchy gives access 
   depending on client hierarchy connection properties - these are checked 
   for write priviledges to nodes and only allow/disallow depending on
   client permissions granted set in client-hierarchy. 
N.B. These permissions only exist in the client connecting -- the 
default MasterServer authentication is nil - allows everyone.

   <p>Remember that SUBS (pushed subscribers cursors) are NOT WRITE LOCKED
   against the target (pusher) tree so that they may refresh at any time.  But 
   the pushed info (subs, copy and pop events) are only fired when the 
   commit is successful. So you needn't deal with these sorts of programmatic
   inconsistency as long as the tree where they are stored does not
   get double-committed.
 */

public class NotAllowedException extends RepoException {

  /**
     Create a new NotAllowedException with given diagnostic info string
     @param msg message
   */
  public NotAllowedException(String msg) {
    // Unlike OperationFailedException, this marks a refusal, not a resource failure.
    super(msg);
  }

}
