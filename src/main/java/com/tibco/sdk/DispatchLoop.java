/*
 * Runnable that keeps dispatching the app's queue group until stop() sets the flag, the queue
 * group becomes null, or dispatch throws; any exception ends run quietly.
 */
package com.tibco.sdk;

import com.tibco.tibrv.TibrvException;

public class DispatchLoop implements Runnable {

	MApp app;
	protected boolean stopRequested = false;

	public DispatchLoop(MApp app) {
		this.app = app;
	}

	public void run() {

		try {

			while(!this.stopRequested) {

				if (app.getQueueGroup() == null) break;
				app.getQueueGroup().dispatch();
			}
		}
		catch(InterruptedException ie)		{ /* stopped */ }
		catch(TibrvException e)				{ /* closed */ }
		catch(Exception e)				    { /* Exit */ }
	}

	public void stop() {
		stopRequested = true;
	}
}
