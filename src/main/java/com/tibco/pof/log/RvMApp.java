/*
 * An application whose initialization creates and activates an RV session registered under the
 * given name. getRvSession looks that session up when MRvSinkConfig builds its sink.
 */
package com.tibco.pof.log;

import com.tibco.sdk.MApp;
import com.tibco.sdk.MAppProperties;
import com.tibco.sdk.MConfigurationUtilities;
import com.tibco.sdk.MException;
import com.tibco.sdk.events.MRvSession;

class RvMApp extends MApp
{
  protected String mRvSessionName;
  MConfigurationUtilities configUtil;
  
   RvMApp(MAppProperties props,String rvSessionName)  {
     super(props,2);
     mRvSessionName = rvSessionName;
   }
   
   public void onInitialization() throws MException {
     configUtil = new MConfigurationUtilities(this);
     MRvSession rvSession = 
       new MRvSession(this,mRvSessionName, "7474", "", "tcp:7474");
      rvSession.activate();
   }
   
   public MRvSession getRvSession() 
   {
    // Works only after onInitialization has registered the session under mRvSessionName.
    return (MRvSession)getComponentByName(mRvSessionName);
   }

   
   public void  onTermination() throws MException {

   }
}
