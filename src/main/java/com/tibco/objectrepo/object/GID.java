/*
 * Contract for objects identified by a string GID, which can also test a candidate string against
 * it.
 */
package com.tibco.objectrepo.object;

public interface GID 
{
   String getGID();
   boolean matchesGID(String gogo);
}
