/*
 * A subscriber for plain RV delivery that adds nothing to RvSubscriber and passes its three
 * arguments straight through.
 */
package com.tibco.sdk.events.rv;

import com.tibco.sdk.events.MRvSession;
import com.tibco.sdk.events.MSubscriber;

public class DirectSubscriber extends RvSubscriber
{

  public DirectSubscriber(MSubscriber subscriberImpl, MRvSession commModule,
                          MRvEndpointSpec endpointConfig)
  {
    super(subscriberImpl, commModule, endpointConfig);
  }
}
