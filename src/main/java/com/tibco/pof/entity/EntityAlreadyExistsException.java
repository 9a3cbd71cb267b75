/*
 * Signals that a named entity already exists, using message code POF-12006 with the name as its
 * single argument.
 */
package com.tibco.pof.entity;

import java.util.Locale;

public class EntityAlreadyExistsException extends EntityException
{
   public EntityAlreadyExistsException(String name)
   {
       this(Locale.getDefault(), name);
   }
   public EntityAlreadyExistsException(Locale locale, String name)
   {
      super(locale, "POF-12006", new String[] {name});
   }   
}
