/*
 * A RepoException subtype that carries only the reason text given to its constructor.
 */
package com.tibco.infra.repository;

public class ClientResetException extends RepoException
{ 
  public ClientResetException(String reason)
  {
    super(reason);
  }
}
