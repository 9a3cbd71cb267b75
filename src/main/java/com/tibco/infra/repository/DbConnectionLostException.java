/*
 * A RepoException subtype that carries only the reason text given to its constructor.
 */
package com.tibco.infra.repository;

public class DbConnectionLostException extends RepoException
{
  public DbConnectionLostException(String reason)
  {
    super(reason);
  }
}
