/*
 * Starts the app under the object lock, and only from STATE_TERMINATED or STATE_CREATED. It sets
 * up config, tracing, registries, a queue group and advisories, starts the adapter, creates the
 * dispatcher, and sets state to 3 last.
 */
package com.tibco.sdk;

import com.tibco.sdk.hawk.MHawkRegistry;
import com.tibco.sdk.internal.SessionConfig;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvQueueGroup;

class AppStarter extends AdapterBase {

	AppStarter(MApp app, MAppProperties props) {
		super(app, props);
	}

	@Override
	public synchronized void start(boolean dispatchP)
		throws MException
	{
		// Only starts from state 7 or 1.
		if ( state != STATE_TERMINATED && state != STATE_CREATED ) {
			return;
		}
		useDispatcher = dispatchP;

		try {
			resolveConfigPath();
			deriveInstanceId();
		} catch (Exception e) {}

		initTrace();
		componentRegistry = new MComponentRegistry();
		componentRegistry.setApp(app);
		adapterConfig = new SessionConfig(appProperties.getAppName());
		hawkRegistry = new MHawkRegistry(app);

		// One queue group lives for the duration of the app.

		try {
			queueGroup = new TibrvQueueGroup();
		} catch (TibrvException tve) {
			tve.printStackTrace();
			// A queue group failure is printed, not thrown, so start returns normally before the
			// state change.
			return;
		}

		initAdvisory();

		if ( ! startAdapter() ) {
			return;
		};
		createDispatcher();
		state	= 3;
	}
}
