/*
 * Action that pre-registers a named RVCM listener on a publisher or RPC client component looked up
 * by name, after checking that the component uses protocol 2. The three string inputs map in order
 * onto the three arguments of preRegisterListener, which returns nothing.
 */
package com.tibco.sdk.hawk;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MComponent;
import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.MException;
import com.tibco.sdk.events.MPublisher;
import com.tibco.sdk.rpc.MRpcClient;

import java.util.Vector;

class MStdMethodPreRegisterListener extends MHawkActionMethod
{
	/**
	 * @label delegate
	 */
	MApp app;

	public MStdMethodPreRegisterListener( MApp par_app )
		throws MException
	{
		super( "preRegisterListener",
			   "Pre-register an RVCM listener",
			   getInputParms() );

		this.app = par_app;

		// must always call this
		this.setMonitoredObject( this );
	}

	 static Vector getInputParms()
	 throws MException
	 {
		Vector parms = new Vector( 3 ) ;
		MHawkStringParameter curParam;
	
		curParam = new MHawkStringParameter( "Session Name",
											 "Name of session that anticipates the listener",
											 null
										   );
		parms.addElement( curParam );
		
		curParam = new MHawkStringParameter( "Publisher Name",
											 "Name of component for which to preregister the listener",
											 null
										   );
		parms.addElement( curParam );
		
		curParam = new MHawkStringParameter( "Listener CM Name",
											 "Name of CM listener",
											 null
										   );
		parms.addElement( curParam );
		
	 	return parms;
	 }
	 
	 public void preRegisterListener( String par_sessionName,
									   String par_publisherName,
									   String par_listenerCMName
	 								 )
	 throws MException
	 {
	 
		MComponentRegistry  rc = this.app.getComponentRegistry();
		// A name with no registered component, or one naming a component that is neither an
		// MPublisher nor an MRpcClient, leaves both pub and client null and ends in the
		// AESDKJ-0418 exception below.
		MComponent		    component = rc.getComponent( par_publisherName );
		MPublisher			pub = null;
		MRpcClient			client = null;
	 	
		if ( component instanceof MPublisher )
		{
			pub = (MPublisher)component;
			// protocol 2 is RVCM
			if ( pub.getProtocol() != 2)
				throw new MHawkException( "AESDKJ-0426", par_publisherName, "CM publisher" );
			pub.preRegisterListener( par_listenerCMName );
		}
		else {
			if ( component instanceof MRpcClient )
			{
				client = (MRpcClient)component;
				// For a client the protocol is read from its session rather than from the
				// component itself.
				if ( client.getSession().getProtocol() != 2)
					throw new MHawkException( "AESDKJ-0426", par_publisherName, "CM Client" );
					
				client.preRegisterListener(par_listenerCMName);
			}
		}
	 	
		// pub or client is set only in a branch that then passes its protocol check and
		// pre-registers the listener, so reaching this test with both null means no supported
		// component was found.
		if ( (pub == null) && ( client == null ) )
			throw new MHawkException( "AESDKJ-0418", par_publisherName + "(MPublisher)", "MStdMethodPreRegisterListener" );	 	
	 }
}
