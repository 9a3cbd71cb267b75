package com.tibco.sdk.events;

import com.tibco.sdk.MApp;
import com.tibco.sdk.tools.MTrace;

/**
 * The advisory listener to receive Advisories from AE.
 */
public class MAdvisoryListener implements MEventListener{
    // A handle to the MApp object
    MApp app;

    /**
       The constructor.
       Pass it the MApp to track advisories to make the appropriate noise
     */
    public MAdvisoryListener(MApp app){
	this.app = app;
    }

    /**
     * Handle the advisory event
     */
  public synchronized void onEvent(MEvent event){

    // Events that are not MAdvisoryEvent fail this cast outside the try, so the exception reaches
    // the caller.
    MAdvisoryEvent advisoryEvent = (MAdvisoryEvent) event;
    try{
      // Text advisories carry ADV_MSG; otherwise the whole data tree is printed through
      // getMessage.
      String msg = (String) advisoryEvent.getData().getValue("ADV_MSG");

      if(msg != null){
        System.out.println("Advisory : " + advisoryEvent.getSubject());
        System.out.println("Message  : " + msg);

        app.getTrace().debug(advisoryEvent.getRoleName(),
			     advisoryEvent.getSubject() + 
			     ", Message=" + msg, null);
      }else{
        System.out.println("Advisory : " + advisoryEvent.getSubject());
        System.out.println("Message  : " + advisoryEvent.getMessage());

        app.getTrace().debug(advisoryEvent.getRoleName(),
			     advisoryEvent.getSubject() + 
			     ", Message=" + advisoryEvent.getMessage(), null);
      }
    }catch(Exception e){
      MTrace.getDefaultTrace().stackTrace(e);
    }
  }
}
