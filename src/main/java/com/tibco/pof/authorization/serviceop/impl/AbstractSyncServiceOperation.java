/*
 * Chooses between two start and stop paths on each call to isPeriodic. Periodic operations use the
 * inherited scheduler registration. Other operations call initOperation and then start real-time
 * listeners; on stop they stop the listeners before destroying, in the reverse of the start order.
 * If initOperation throws, the listeners are not started and the start fails.
 */
package com.tibco.pof.authorization.serviceop.impl;

public abstract class AbstractSyncServiceOperation extends
		AbstractScheduledServiceOperation {

	public AbstractSyncServiceOperation() {
		super();
	}

	public AbstractSyncServiceOperation(boolean toScheduleWhenInitOperationFails) {
		super(toScheduleWhenInitOperationFails);
	}

	@Override
	public void performStartOperation() throws Exception {
		if (isPeriodic()) {
			super.performStartOperation();
		} else {
			initOperation();
			startRealtimeListeners();
		}
	}

	@Override
	public void performStopOperation() throws Exception {
		if (isPeriodic()) {
			super.performStopOperation();
		} else {
			stopRealtimeListeners();
			destroyOperation();
		}
	}

	public abstract boolean isPeriodic();
	public abstract void startRealtimeListeners() throws Exception;
	public abstract void stopRealtimeListeners() throws Exception;
}
