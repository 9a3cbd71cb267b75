// Stand-in for the monitoring agent's bus helpers (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.util.tibrv;

import COM.TIBCO.hawk.util.tibems.JmsTransportErrorCallback;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;

/** Opens and closes the bus machinery on behalf of the agent's helpers. */
public final class TibrvProxy {
    private TibrvProxy() {
    }

    public static void open(int mode, JmsTransportErrorCallback callback) throws TibrvException {
        Tibrv.open();
    }

    public static void close() throws TibrvException {
        Tibrv.close();
    }
}
