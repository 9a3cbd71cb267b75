package com.tibco.sdk.hawk;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MAppProperties;
import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.MVersion;

import java.util.Vector;

class MStdMethodGetVersion extends MHawkInfoMethod
{
	MApp app;

	public MStdMethodGetVersion( MApp par_app )
		throws MException
	{
		// Rows are grouped on "Adapter Name". The application row and the literal "SDK" row are
		// told apart by this column.
		super( "getVersion",
			   "Retrieve version info",
			   MStdMethodGetVersion.getInputParms(),
			   MStdMethodGetVersion.getOutputParms(),
			   "Adapter Name" ); // give it some grouping

		this.app = par_app;

		// must always call this
		this.setMonitoredObject( this );
	}

	 static Vector getInputParms()
	 throws MException
	 {
	 	return null ; // no input parms
	 }

	static Vector getOutputParms()
		throws MException
	{
		// build a list of return values (one per return row)

		Vector parms = new Vector( 3 ) ;

		MHawkStringParameter tmpStr =
			new MHawkStringParameter( "Instance ID", "Name of the adapter instance", null ) ;
		parms.addElement( tmpStr );

		tmpStr =
			new MHawkStringParameter( "Adapter Name", "Name of the adapter application, or SDK", null ) ;
		parms.addElement( tmpStr );

		tmpStr =
			new MHawkStringParameter( "Version", "Version Number", "1.0" ) ;
		parms.addElement( tmpStr );

		return parms;
	}

	/**
	 * Note that app and SDK version are merged to generate a single MTree.
	 * As well the instance names are unique.
	 */
	public MTree getVersion()
		throws MException
	{
		MTree  resultTbl = new MTree( null ) ;
		MTree  tmpTbl = null;

		MAppProperties params = this.app.getAppParameters();
		params.getAppInstanceId();

		// The first row describes the application, using its instance id, name and version.
		tmpTbl = new MTree( null );
		tmpTbl.append( "Instance ID", params.getAppInstanceId() );
		tmpTbl.append( "Adapter Name", params.getAppName() );
		tmpTbl.append( "Version", params.getAppVersion() );
		resultTbl.append( tmpTbl );

		// The second row describes the SDK itself, with a fixed "SDK" id and name and the version
		// from MVersion.
		tmpTbl = new MTree( null );
		tmpTbl.append( "Instance ID", "SDK" );
		tmpTbl.append( "Adapter Name", "SDK" );
		tmpTbl.append( "Version", com.tibco.sdk.MVersion.getVersion() );
		resultTbl.append( tmpTbl );

		return resultTbl;
	}
}
