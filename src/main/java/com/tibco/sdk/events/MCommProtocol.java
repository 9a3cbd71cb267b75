/*
 * Integer codes for the transport protocols an endpoint may use, with ANY set apart at -1 and the
 * specific protocols numbered 0 to 4.
 */
package com.tibco.sdk.events;

    /**
     * Supported Communication Protocol Enumerations
     * <p>MQueue<br>
     * MPublisher<br>
     * MSubscriber<br>
     * MRequestor<br>
     */
public interface MCommProtocol{
    public static final int ANY = -1;
    public static final int RVA = 0;
    public static final int RV = 1;
    public static final int RVCM = 2;
    public static final int RVCMQ = 3;
    public static final int PROCESS = 4;
}
