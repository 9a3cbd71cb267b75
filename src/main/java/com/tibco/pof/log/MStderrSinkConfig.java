package com.tibco.pof.log;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.tools.MStderrSink;

public class MStderrSinkConfig extends MSinkConfig
{
   public MStderrSinkConfig () {
  }

  /**
   * initialize the sink. Must assign mSink or throw MException. Idempotent
   * @throws if a sink object cannot be created
   */
  public synchronized void onInit(String logDir) {
    // Only the first call creates the stderr sink.
    if (mSink!=null) return;
     mSink = new MStderrSink(new MComponentRegistry(), getID());
  }

}
