/*
 * Checked exception that carries only a message, passed straight to Exception.
 */
package com.tibco.pof.authorization;

public class CorpUserGroupException extends Exception {

   public CorpUserGroupException(String msg) {
      super(msg);
   }

}
