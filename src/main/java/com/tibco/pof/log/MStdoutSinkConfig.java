package com.tibco.pof.log;

import com.tibco.sdk.MComponentRegistry;
import com.tibco.sdk.tools.MStdoutSink;

public class MStdoutSinkConfig extends MSinkConfig
{
   public MStdoutSinkConfig () {
  }

  /**
   * initialize the sink. Must assign mSink or throw MException. Idempotent
   * @throws if a sink object cannot be created
   */
  public synchronized void onInit(String logDir) {
    // Only the first call creates the stdout sink.
    if (mSink!=null) return;
    mSink = new MStdoutSink(new MComponentRegistry(), getID());
  }

}
