package com.tibco.pof.log;

import com.tibco.pof.template.StringTemplateBuilder;
import com.tibco.sdk.MApp;
import com.tibco.sdk.MAppProperties;
import com.tibco.sdk.MException;
import com.tibco.sdk.tools.MRvSink;
import com.tibco.sdk.tools.MSink;

import java.util.List;

/**
 * RV sink configuration
 *
 */
public class MRvSinkConfig extends MSinkConfig
{
  // defaults
  /**RV subject */
  
  protected String mSubject = "%%AdministrationDomain.Attribute(Name,RVSubjectElement)%%.%%DeploymentConfiguration.Attribute(Name,RVSubjectElement)%%.%%Container.Attribute(Name,RVSubjectElement)%%";
  
  protected transient MApp mMApp = null;
  
  /**
   * get the subject
   * @return String
   */
  public String getSubject() {
    return mSubject;
  }

  /** 
   * set the subject
   * @param subject the new subject
   */
  public void setSubject(String subject)  
  {
    mSubject = subject;
  }

  /**
   * initialize the sink. Must assign mSink or throw MException. Idempotent
   * @throws if a sink object cannot be created
   */
  public synchronized void onInit(String logFileDir) throws MException {
    // A sink already created is kept, so the MApp and RV session are started only once.
    if (mSink!=null) return;
   
    String mappName = getID();
    // start a MApp with the rv session launched
    MAppProperties mAppProps = new MAppProperties(mappName, "1.0", "AdministrationDomain MRvSink", null, null);
    // The MApp must exist before instantiateSink, which takes its registry and RV session.
    mMApp = instantiateMApp(mAppProps);
    mSink = (instantiateSink());
  }
  
  protected MApp instantiateMApp(MAppProperties mAppProps) throws MException {
    return new RvMApp(mAppProps,getID());
  }
    
  protected MSink instantiateSink() throws MException {
    List handlers = getTemplateCallbackHandlers();
    
    String sub = StringTemplateBuilder.toString(getSubject(),handlers);
    // The subject template is resolved each time a sink is created.
    return new MRvSink(mMApp.getComponentRegistry(), getID(),((RvMApp)mMApp).getRvSession(),sub);
  }
  
}
