/*
 * RPC endpoint spec whose clone copies the base fields into a new instance of this class, so
 * RpcSubscriber's cast to it still holds.
 */
package com.tibco.sdk.amx;

import com.tibco.sdk.events.MEndpointSpec;

public class RpcEndpointSpec 
    extends MEndpointSpec 
{
    public static final int SPEC_VERSION = 22;

    public int getDefaultMode() {return 10;}
    
    public Object clone()
    {
	RpcEndpointSpec spec = new RpcEndpointSpec();
	copyFieldsTo(spec);
	return spec;
    }
}
