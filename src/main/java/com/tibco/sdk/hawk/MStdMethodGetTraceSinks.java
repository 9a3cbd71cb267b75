/*
 * Lists which trace sinks are attached to which roles, one row per matching sink and role pair,
 * optionally narrowed to one sink, one role, or both. getTraceSinks picks one of four loops
 * depending on which filters were given. Each loop hands a matching pair to serialize, which fills
 * a row with the sink's name, type, description and role plus the application's identity. Rows are
 * numbered from 1 in a Line column that also serves as the grouping attribute, and output order
 * follows the enumeration order of the trace's roles and sinks.
 */
package com.tibco.sdk.hawk;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MAppProperties;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.tools.MFileSink;
import com.tibco.sdk.tools.MHawkSink;
import com.tibco.sdk.tools.MRole;
import com.tibco.sdk.tools.MRvSink;
import com.tibco.sdk.tools.MSink;
import com.tibco.sdk.tools.MStderrSink;
import com.tibco.sdk.tools.MStdoutSink;
import com.tibco.sdk.tools.MTrace;

import java.util.Enumeration;
import java.util.Vector;

class MStdMethodGetTraceSinks extends MHawkInfoMethod
{
  /**
   * Application whose trace supplies roles and sinks and whose properties supply the identity
   * columns.
   */
  MApp app;

  public MStdMethodGetTraceSinks( MApp par_app )
    throws MException
  {
    super( "getTraceSinks",
           "Retrieve info about sinks",
           getInputParms(),
           getOutputParms(),
           "Line" ); // give it some grouping to make output prettier

    this.app = par_app ;

    // must always call this
    this.setMonitoredObject( this );
  }

  static Vector getInputParms()
    throws MException
  {
    Vector parms = new Vector( 2 ) ;

    MHawkStringParameter tmpStr = new MHawkStringParameter( "Sink Name",
                                                            "Name of sink - default to all",
                                                            null,
                                                            null /* no choices */);
    parms.addElement( tmpStr );

    // The four role names are given to the role parameter as its list of choices.
    Vector choices = new Vector( 4 ) ;
    choices.addElement( "warnRole" );
    choices.addElement( "errorRole" );
    choices.addElement( "debugRole" );
    choices.addElement( "infoRole" );

    tmpStr =
        new MHawkStringParameter( "Role Name", "Name of role - default to all", choices, null ) ;
    parms.addElement( tmpStr );

    return parms;
  }

  static Vector getOutputParms()
    throws MException
  {
    Vector parms = new Vector( 5 ) ;

    MHawkStringParameter tmpStr =
        new MHawkStringParameter( "Line", "Line of the resule", null ) ;
    parms.addElement( tmpStr );

    tmpStr =
        new MHawkStringParameter( "Instance ID", "Name of the adapter instance", null ) ;
    parms.addElement( tmpStr );

    tmpStr =
        new MHawkStringParameter( "Adapter Name", "Name of the adapter application", null ) ;
    parms.addElement( tmpStr );

    tmpStr =
        new MHawkStringParameter( "Sink Name", "Name of the sink", null ) ;
    parms.addElement( tmpStr );

    tmpStr =
      new MHawkStringParameter("Sink Type",
                               "fileSink, hawkSink, rvSink, stdoutSink, or stderrSink",
                               null);
    parms.addElement(tmpStr);

    tmpStr =
        new MHawkStringParameter( "Description", "Comma-separated list of sink details", null ) ;
    parms.addElement( tmpStr );

    tmpStr =
        new MHawkStringParameter( "Roles", "Comma-separated list of roles this sink attached to", null ) ;
    parms.addElement( tmpStr );

    return parms;
  }


  /**
   * Retrieves info about trace sinks. User may specify which sink and which
   * role to look up. An empty sink name or role name (the default) selects
   * all of them. Each matching sink and role pair becomes one row MTree
   * appended to the returned MTree.
   *
   * @param par_sinkName name of sink (optional)
   * @param par_roleName name of role (optional)
   * @exception MException
   * @return MTree with one row per sink and role
   */
  public MTree getTraceSinks( String par_sinkName, String par_roleName )
    throws MException
  {
    MTree  resultTbl = new MTree( null ) ;

    MTrace trace = this.app.getTrace();
    MRole  role;
    MSink  sink;
    Enumeration enumeration = null ;
    boolean specificSink = false ;
    // Line numbers start at 1 and advance after each appended row; Integer is immutable, so a new
    // object replaces the old one each time.
    Integer counter = new Integer( 1 );

    // A null or empty sink name selects all sinks.
    if( par_sinkName != null && par_sinkName.length() != 0 )
      specificSink = true ;
    
    // Unlike the sink name, the role name must not be null, since equals is called on it directly;
    // only the empty string selects all roles.
    if( par_roleName.equals( "" ))
    {
      // roles level

      if( specificSink == false )
      {
        enumeration = trace.getRoles();
        while( enumeration.hasMoreElements() )
        {
          role = (MRole)enumeration.nextElement();

          // sinks level
          Enumeration sinks = trace.getSinks() ;
          while( sinks.hasMoreElements() )
          {
            sink = (MSink)sinks.nextElement();

            if( role.getSink( sink.getName() ) == null )
              continue ; // not attached to this role

            MTree tree = new MTree( null );
            this.serialize( sink, role.getRoleName(), tree, counter );
            counter = new Integer( counter.intValue() + 1);
            resultTbl.append( tree );
          }
        }
      }
      else
      { // specific sink, any role
        // Same nested loops as above with an extra name test, so the named sink produces one row
        // for each role it is attached to, or none if no role holds it.
        enumeration = trace.getRoles();
        while( enumeration.hasMoreElements() )
        {
          role = (MRole)enumeration.nextElement();

          // sinks level
          Enumeration sinks = trace.getSinks() ;
          while( sinks.hasMoreElements() )
          {
            sink = (MSink)sinks.nextElement();

            if( sink.getName().equals( par_sinkName ) == false )
              continue ; // not the sink specified

            if( role.getSink( sink.getName() ) == null )
              continue ; // not attached to this role

            MTree tree = new MTree( null );
            this.serialize( sink, role.getRoleName(), tree, counter );
            counter = new Integer( counter.intValue() + 1);
            resultTbl.append( tree );
          }
        }
      }
    }
    else
    { // specific role

      if( specificSink == false )
      {
        // sinks level
        enumeration = trace.getSinks( par_roleName );
        // Here the trace's per-role sink list replaces the attachment test, and the role column
        // holds the requested name rather than one read from a role object.
        while( enumeration.hasMoreElements() )
        {
          sink = (MSink)enumeration.nextElement();

          MTree tree = new MTree( null );
          this.serialize( sink, par_roleName, tree, counter );
          counter = new Integer( counter.intValue() + 1);
          resultTbl.append( tree );
        }
      }
      else
      { // specific sink, specific role
        // sinks level
        enumeration = trace.getSinks( par_roleName );
        while( enumeration.hasMoreElements() )
        {
          sink = (MSink)enumeration.nextElement();

          // Only entries whose name equals the requested sink pass; a name with no match in that
          // role returns an empty tree.
          if( sink.getName().equals( par_sinkName ) == false )
            continue ; // not the sink specified

          MTree tree = new MTree( null );
          this.serialize( sink, par_roleName, tree, counter );
          counter = new Integer( counter.intValue() + 1);
          resultTbl.append( tree );
        }
      }
    }

    return resultTbl;
  }

  /**
   * Local helper.
   */
  MTree serialize( MSink par_sink, String par_roleName, MTree par_tree, Integer par_counter )
  {
    // Appends the seven output columns to par_tree in declared order and returns the same tree. An
    // MException on any append stops filling the tree but is not reported, and the caller still
    // appends the partly filled tree to its result.
    MAppProperties params = this.app.getAppParameters();

    try
    {
      par_tree.append( "Line", par_counter.toString() ) ;
      par_tree.append( "Instance ID", params.getAppInstanceId() );
      par_tree.append( "Adapter Name", params.getAppName() );
      par_tree.append( "Sink Name", par_sink.getName() );
      // The instanceof tests run in this order and the first match wins; a sink of none of these
      // five classes gets a null type.
      par_tree.append( "Sink Type", ( par_sink instanceof MFileSink )
                                    ? "fileSink"
                                    : ( par_sink instanceof MHawkSink )
                                      ? "hawkSink"
                                      : ( par_sink instanceof MRvSink )
                                        ? "rvSink"
                                        : ( par_sink instanceof MStdoutSink )
                                          ? "stdoutSink"
                                          : ( par_sink instanceof MStderrSink )
                                            ? "stderrSink"
                                            : null );
      par_tree.append( "Description", par_sink.toString() );
      par_tree.append( "Roles", par_roleName );
    }
    catch( MException mex )
    {
    }

    return par_tree;
  }
}
