/*
 * Runs event dispatch on a new thread. For one RV session, the session's queue is removed from the
 * app's queue group and gets its own dispatcher; otherwise a single loop serves the whole app.
 * stop() forwards to whichever task was built.
 */
package com.tibco.sdk.events;

import com.tibco.sdk.DispatchLoop;
import com.tibco.sdk.MApp;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvQueueGroup;

public class MRvDispatcher
{
	Thread	thread;
	
	static int	count = 0;
	Runnable	task;
	
	public MRvDispatcher(MApp app, MRvSession session)
	{
		TibrvQueueGroup queueGroup = app.getQueueGroup();

		try
		{
			if (session.getTibrvQueue() != null)			
				queueGroup.remove(session.getTibrvQueue());
		}
		catch(TibrvException tve)
		{
		}

		// The counter is static, so session dispatchers are numbered 1, 2, 3 in the order they are
		// created.
		count++;
		
		task = new RvQueueDispatcher(session, count);

		thread = new Thread(task);

		thread.start();
	}


	public MRvDispatcher(MApp app)
	{
		app.getQueueGroup();

		task = new DispatchLoop(app);

		thread = new Thread(task);

		thread.start();
	}
	

	public void stop()
	{
		if (task instanceof RvQueueDispatcher)
			((RvQueueDispatcher) task).stop();
		else
			((DispatchLoop )task).stop();
	}
}
