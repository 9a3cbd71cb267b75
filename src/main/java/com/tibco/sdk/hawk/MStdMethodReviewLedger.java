/*
 * Reports the RVCM ledger of Rendezvous sessions as numbered rows, one per subject and listener,
 * for one named session or for every MRvSession in the registry. reviewLedger picks the sessions
 * and defaults the subject. collect skips anything that is not protocol 2 and starts a ledger
 * review on the session's CM transport. The GetLedger callback turns each ledger message into rows
 * appended to a shared result tree. One LineCounter is shared by all callbacks of a call, so Line
 * numbers run on across sessions and subjects.
 */
package com.tibco.sdk.hawk;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MComponent;
import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.transport.BaseTransport;
import com.tibco.tibrv.TibrvCmReviewCallback;
import com.tibco.tibrv.TibrvCmTransport;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is an MHawkInfoMethod that reports the ledger of
 * CM TIBCO Rendezvous Sessions. Sessions that are not RVCM Sessions
 * are skipped.
 */
class MStdMethodReviewLedger extends MHawkInfoMethod
{
    /**
     * Application whose component registry supplies the sessions; set once in the constructor.
     */
    MApp app;

    /**
     * Default constructor.
     *
     * @param par_app
     * @exception MException
     */
    public MStdMethodReviewLedger( MApp par_app )
      throws MException
    {
        super( "reviewLedger",
               "Retrieve RVCM ledger info",
               getInputParms(),
               getOutputParms(),
               "Line" ); // give it some grouping to make output prettier

        this.app = par_app;

        // must always call this
        this.setMonitoredObject( this );
    }

    /**
     * Defines the input parameter spec for this method.
     *
     * @exception MException
     */
    static Vector getInputParms()
      throws MException
    {
    	Vector parms = new Vector( 2 ) ;

    	MHawkStringParameter tmpStr = new MHawkStringParameter( "Session Name",
                                                 "Name of CM session for which to retrieve info - default to all",
                                                 null,
                                                 null /* no choices */);
    	parms.addElement( tmpStr );

    	tmpStr =
      	  new MHawkStringParameter( "Subject", "Subject under which to retrieve info", null, null ) ;
    	parms.addElement( tmpStr );

    	return parms;
    }

    /**
     * Defines the output spec for this method.
     *
     * @exception MException
     */
    static Vector getOutputParms()
      throws MException
    {
        Vector parms = new Vector( 8 ) ;

        // Line is declared as an integer and is also the grouping attribute passed to the
        // constructor.
        MHawkIntegerParameter lineNumber = new MHawkIntegerParameter( "Line", "Row in ledger", null ) ;
        parms.addElement( lineNumber );

        MHawkStringParameter tmpStr =
            new MHawkStringParameter( "Session Name", "Name of the CM session", null ) ;
        parms.addElement( tmpStr );

        tmpStr =
            new MHawkStringParameter( "Subject", "Subject", null ) ;
        parms.addElement( tmpStr );

        MHawkIntegerParameter msgSeqSent =
            new MHawkIntegerParameter( "Last Sent Message", "Sequence number of the msg most recently sent", null ) ;
        parms.addElement( msgSeqSent );

        MHawkIntegerParameter msgCount =
            new MHawkIntegerParameter( "Total Messages", "Total msgs attached to specified subject", null ) ;
        parms.addElement( msgCount );

        MHawkIntegerParameter totalSize =
            new MHawkIntegerParameter( "Total Size", "Size ( in bytes ) occupied by msgs under this subject", null ) ;
        parms.addElement( totalSize );

        MHawkIntegerParameter msgSeqConfirmed =
            new MHawkIntegerParameter( "Last Confirmed", "Sequence number of the msg confirmed last", null ) ;
        parms.addElement( msgSeqConfirmed );

        tmpStr =
            new MHawkStringParameter( "Listener Name", "Name of the delivery-tracker listener", null ) ;
        parms.addElement( tmpStr );

        MHawkIntegerParameter unack =
            new MHawkIntegerParameter( "Unacknowledged Messages", "Number of messages pending for this listener", null ) ;
        parms.addElement( unack );

        return parms;
    }

    /**
     * Returns info from the RVCM-Ledger.
     *
     * @param par_sessionName
     * @param par_subject
     * @exception MException
     * @see MException
     */
    public MTree reviewLedger( String par_sessionName, String par_subject )
        throws MException
    {
        MTree  tbl = new MTree( null ) ;
        MComponentRegistry rc = this.app.getComponentRegistry();

        // TIBCO Rendezvous understands '>' to mean all subjects
        if( par_subject == null || par_subject.length() < 1 )
          par_subject = ">" ;

        // Created once per call and passed by reference to every callback so each can advance it;
        // with two sessions whose ledgers yield two and three rows, Lines run 1 to 5.
        LineCounter counter = new LineCounter() ;

        // A null or empty session name means every MRvSession in the registry, with non-CM
        // sessions dropped inside collect; if the single-session lookup gives null, collect
        // returns without rows.
        if( par_sessionName == null || par_sessionName.length() == 0 )
        {
          // go through all mml.rv.session components
          Enumeration enumeration = rc.getComponents();

          while( enumeration.hasMoreElements() == true )
          {
            MComponent component = (MComponent) enumeration.nextElement();
            if( component instanceof MRvSession )
            {
              // should already be a CM but let's be sure
              this.collect( (MRvSession)component, par_subject, tbl, counter );
            }
          }
        }
        else
        {
          // single session
          this.collect( rc.getSession( par_sessionName ), par_subject, tbl, counter );
        }

        return tbl;
    }

    /**
     * Local helper.
     */
    void collect( MRvSession par_session, String par_subject, MTree par_arr, LineCounter par_counter )
        throws MException
    {
        // protocol 2 is RVCM
        if( par_session == null ||
            par_session.getProtocol() != 2 )
        {
            return ; // ignore
        }

        BaseTransport basetransport = par_session.getTransport(); // access the CM transport object
        try
        {
            // The cast requires the wrapped transport to be a TibrvCmTransport; a
            // ClassCastException here, like any exception from the review, is rethrown as an
            // MException carrying only the original message.
            TibrvCmTransport transport = ( TibrvCmTransport )basetransport.getTransport();

            // A new callback is made per session so each row records the session it came from,
            // while the tree and counter stay the caller's shared ones.
            TibrvCmReviewCallback wrapper =
                new GetLedger( this.app, par_session, par_arr, par_counter );

            // each ledger entry is delivered to the callback
            transport.reviewLedger( wrapper, par_subject, null );
        }
        catch( Exception e )
        {
            throw new MException( e.getMessage() );
        }
    }

    /**
     * Mutable holder for the next Line number; starts at 1 and is advanced by GetLedger after each
     * row.
     */
    public class LineCounter
    {
        int counter ;

        public LineCounter()
        {
            this.counter = 1;
        }
    }

    /**
     * Rendezvous callback invoked during reviewLedger once per ledger message; it appends rows
     * directly to the caller's tree instead of returning them.
     */
    public class GetLedger implements TibrvCmReviewCallback
    {
      MApp app ;
      MRvSession session ;
      MTree tbl ;
      LineCounter counter ;

      public GetLedger( MApp par_app, MRvSession par_session, MTree par_tbl, LineCounter par_counter )
      {
        this.app = par_app ;
        this.session = par_session ;
        this.tbl = par_tbl ;
        this.counter = par_counter ;
      }

      public boolean onLedgerMsg( TibrvCmTransport par_transport,
                                  String par_subject,
                                  TibrvMsg par_msg,
                                  Object par_closure )
      {
        try
        {
          // The three counters arrive as Long fields and are narrowed with intValue, which keeps
          // only the low 32 bits, so a value above 2147483647 wraps to a negative number.
          Integer lastSent = new Integer( ((Long)par_msg.get( "seqno_last_sent" )).intValue() );
          Integer totalMsg = new Integer( ((Long)par_msg.get( "total_msgs" )).intValue() );
          Integer totalSize = new Integer( ((Long)par_msg.get( "total_size" )).intValue() );
          String  subject = (String)par_msg.get( "subject" );
          boolean hasListener = false ;

          // A ledger message may carry several fields named listener, each a nested message; every
          // one becomes its own row, so a subject with three listeners gives three rows sharing
          // the subject columns.
          for( int i = 0; i < par_msg.getNumFields(); i++ )
          {
            TibrvMsgField  fld = par_msg.getFieldByIndex( i );
            if( fld.name.equals( "listener" ) )
            {
              MTree row = new MTree( null );
              hasListener = true ;

              TibrvMsg msgListener = (TibrvMsg)fld.data;
              Integer lastConfirmed = new Integer( ((Long)msgListener.get( "last_confirmed" )).intValue());
              // The unacknowledged count is last sent minus last confirmed; for example 120 sent
              // and 115 confirmed gives 5.
              Integer unack = new Integer( (lastSent.intValue() - lastConfirmed.intValue()));

              // Post-increment gives this row the current number and advances the shared counter;
              // if a later append throws, that number is still used up and the row is not
              // appended, leaving a gap.
              row.append( "Line", new Integer( this.counter.counter++ ));
              row.append( "Session Name", this.session.getName() );
              row.append( "Subject", subject );
              row.append( "Last Sent Message", lastSent );
              row.append( "Total Messages", totalMsg );
              row.append( "Total Size", totalSize );
              row.append( "Last Confirmed", lastConfirmed );
              row.append( "Listener Name", (String)msgListener.get("name") );
              row.append( "Unacknowledged Messages", unack );
              this.tbl.append( row );
            }
          }

          // Without any listener field the subject still gets one row, but only the first six
          // columns are filled.
          if( hasListener == false )
          {
            // subject has no listener, so no listener columns
            MTree row = new MTree( null );

            row.append( "Line", new Integer( this.counter.counter++ ));
            row.append( "Session Name", this.session.getName() );
            row.append( "Subject", subject );
            row.append( "Last Sent Message", lastSent );
            row.append( "Total Messages", totalMsg );
            row.append( "Total Size", totalSize );

            this.tbl.append( row );
          }

          // Returning false lets the review go on to the next ledger message; returning true would
          // stop it.
          return false;
        }
        catch( Exception e )
        {
          // do nothing, because record is not correct.
        }

        // Any exception, such as intValue on a null from a missing field, abandons the rest of
        // this message; rows already appended for it stay in the tree and the review continues.
        return false;
      }
    };
}
