package com.tibco.sdk.events;

import com.tibco.sdk.MApp;

/**
Polls for events on a background thread.
 */

public class MDispatcher {
  private EventWorker task;
  private Thread thread;
  private MApp app;
  private MSession session;

  /**
    Application controlled polling mechanism
  */
  public MDispatcher(MApp app) {
    this.app = app;

    task = new SessionPoller(this.app);
    thread = new Thread(task);
    thread.start();
    this.app.acquire();
  }

    /**
     a secondary session may be defined
  */
  public MDispatcher(MApp app, MSession session) {
    this.app = app;
    this.session = session;

    task = new JmsSessionPoller(this.app, session);
    // The secondary session is registered before the thread starts, so the poller sees it set.
    this.app.setSecondarySession(session);
    thread = new Thread(task);
    thread.start();
    this.app.acquire();
  }

    /**
       Stop the polling mechanism
    */
    public void stop(){
	task.running=false;
	if(session != null)
	app.setSession(session);
    }
}
