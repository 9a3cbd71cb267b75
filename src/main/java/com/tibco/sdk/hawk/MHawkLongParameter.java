package com.tibco.sdk.hawk;

import java.util.Vector;

/**
 * Holds information about a long-typed parameter of a microagent
 * method.  It is an internal class of this package.
 */

class MHawkLongParameter extends MHawkParameter
{
  public MHawkLongParameter
    ( final String       parameterName,
      final String       parameterDescription,
      final Vector        enumerations,
      final Vector        dimensions
    ) throws MHawkException
  {
    // Type code 4 is TYPE_LONG in MHawkParameterTypes.
    super( parameterName,
           parameterDescription,
           4,
           enumerations,
           dimensions
         );
  }

  public MHawkLongParameter
    ( final String          parameterName,
      final String          parameterDescription,
      final Long            defaultValue
    ) throws MHawkException
  {
    super( parameterName,
           parameterDescription,
           4,
           null, // enumerations,
           null, // dimensions
           defaultValue
         );
  }

  /**
   * Shared zero value returned when no default is given; callers must not rely on getting a
   * separate instance.
   */
  static final Long DEFAULT_VALUE = new Long( 0 );

  @Override
  Object getDefaultValue()
  {
    return( DEFAULT_VALUE );
  }
}
