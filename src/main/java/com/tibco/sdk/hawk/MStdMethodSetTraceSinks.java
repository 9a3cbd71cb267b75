package com.tibco.sdk.hawk;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MException;
import com.tibco.sdk.tools.MFileSink;
import com.tibco.sdk.tools.MRole;
import com.tibco.sdk.tools.MSink;
import com.tibco.sdk.tools.MTrace;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Implementation for the standard Hawk method "setTraceSinks"
 * <p>
 * <b>Method Input Parameters:</b><br><ul>
 *      <li> Sink Name  (String) Name of Sink 
 *   <li> Role Name  (String) RoleName or All.  If <code>RoleName</code>
 *      is blank, attach <code>sink</code> to all existing roles; 
 *      otherwise, attach <code>sink</code> to the role with name
 *      RoleName.
 *   <li> File Size  (Integer) New file size, or zero. 
 *      If greater than zero, the file length of the named file sink is changed;
 *      otherwise, attach the named sink.
 * </ul>
 * <p>
 * <b>Method Output Parameters:</b><br>
 *   <li> None
 * <p>
 * <b>Method JLog Error Event Ids:</b>
 *   <ul>
 *   <li> AESDKJ-0409
 *   <li> AESDKJ-0418
 *   </ul>
 */
class MStdMethodSetTraceSinks extends MHawkActionMethod
{
  //-------------------------------------------------------------------------
  // Variables
  //-------------------------------------------------------------------------

  MApp  app;

  //-------------------------------------------------------------------------
  // Hawk Method Data
  //-------------------------------------------------------------------------

  final static String M_HAWK_METHOD_NAME  = "setTraceSinks";

  /**
   * Reused as the parameter name in error messages, so it must match the first input parameter's
   * name.
   */
  final static String M_HAWK_SINK_NAME   = "Sink Name";

  //-------------------------------------------------------------------------
  // Constructor
  //-------------------------------------------------------------------------

  public MStdMethodSetTraceSinks
    ( final MApp app
    ) throws MException
  {
    // getInputParms is static so it can run before this instance exists, inside the super call.
    super( M_HAWK_METHOD_NAME,
           "Attach sink to role(s), or change file length of a file sink",
           getInputParms()
         );
    this.app = app;
    // The method object itself is the monitored object, so setTraceSinks is looked up on this
    // class by name.
    setMonitoredObject( this );
  }

  //-------------------------------------------------------------------------
  // Implementation
  //-------------------------------------------------------------------------

  static Vector getInputParms()
    throws MException
  {
    // Order matters: the parameters are added in the same order as the arguments of setTraceSinks.
    Vector parms = new Vector( 3 );

    parms.addElement( new MHawkStringParameter
        ( M_HAWK_SINK_NAME,
          "Name of a sink",
          null
        )
      );

    // These four role names are offered as choices, but attachSink accepts any role name,
    // including a blank one.
    Vector roleValues = new Vector( 4 );
    roleValues.addElement( "warnRole" );
    roleValues.addElement( "errorRole" );
    roleValues.addElement( "debugRole" );
    roleValues.addElement( "infoRole" );

    parms.addElement( new MHawkStringParameter
        ( "Role Name",
          "Name of a role - default to all",
          roleValues,
          null
        )
      );

    parms.addElement( new MHawkIntegerParameter
        ( "File Size",
          "New file length for file sink",
          null
        )
      );

    return( parms );
  }

  //-------------------------------------------------------------------------
  // Methods
  //-------------------------------------------------------------------------

  /**
   * Entry point of the Hawk method; invoked by its method name.
   * @see MHawkMethod
   */
  public void setTraceSinks
    ( final String sinkName,
      final String roleName,
      final Integer fileSize
    ) throws MException
  {
    // A null File Size throws NullPointerException here, and so does a null sinkName or roleName
    // in the trims below.
    int  size = fileSize.intValue();

    // Any positive size only resizes the sink; zero or a negative size means attach, so one call
    // never does both.
    if ( size > 0 ) {
      changeFileLength( sinkName.trim(), size );
    } else {
      attachSink( sinkName.trim(), roleName.trim() );
    }
  }

  void changeFileLength
    ( final String          sinkName,
      final int             fileSize
    ) throws MHawkException
  {
    // Checked after trimming, so a name of only spaces is rejected the same way as an empty one.
    if ( sinkName.length() == 0 ) {
        throw new MHawkException( "AESDKJ-0409", M_HAWK_SINK_NAME );
    }

    // Get sink from trace component
    MSink sink = app.getTrace().getSink( sinkName );
    // The sink is looked up through the trace here but through the component registry in
    // attachSink; the two lookups can disagree.
    if ( sink == null ) {
        throw new MHawkException
            ( "AESDKJ-0418",
              sinkName+'('+M_HAWK_SINK_NAME+')',
              M_HAWK_METHOD_NAME
            );
    }

    // do nothing for other than file sinks
    if ( sink instanceof MFileSink == false ) {
      // A sink that exists but is not a file sink is left unchanged and no error is reported.
      return;
    }

    MFileSink fileSink = (MFileSink) sink;
    fileSink.setFileLength( fileSize );
  }

  void attachSink
    ( final String          sinkName,
      final String          roleName
    ) throws MHawkException
  {
    MTrace trace = app.getTrace();

    if ( sinkName.length() == 0 ) {
        throw new MHawkException( "AESDKJ-0409", M_HAWK_SINK_NAME );
    }

    // Get a reference to the sink we want to attach
    MSink sink = (MSink) app.getComponentByName( sinkName );
    if ( sink == null ) {
        throw new MHawkException
            ( "AESDKJ-0418",
              sinkName+'('+M_HAWK_SINK_NAME+')',
              M_HAWK_METHOD_NAME
            );
    }

    // After the trim in setTraceSinks roleName cannot be null; the null test matters only for
    // direct callers.
    if ( roleName == null || roleName.length() == 0 ) {

      // Attach to all roles if no role name was given
      for ( Enumeration e = trace.getRoles(); e.hasMoreElements(); ) {
        MRole role = (MRole) e.nextElement();
        // Only roles that exist now get the sink; roles created later are not covered.
        role.addSink( sink );
      }

    } else {

      // Attach to just the specified role if the role name was provided
      trace.addMapping( roleName, sink );

    }
  }
}
