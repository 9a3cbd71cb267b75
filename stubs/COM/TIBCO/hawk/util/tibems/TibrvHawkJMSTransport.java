// Stand-in for the monitoring agent's bus helpers (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.util.tibems;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvJMSTransport;

import java.util.Hashtable;

/** The bus transport over a message server, as the agent's helpers open it. */
public class TibrvHawkJMSTransport extends TibrvJMSTransport {
    public TibrvHawkJMSTransport(String serverUrl, String clientId, String userName, String password,
            Hashtable sslParams, boolean flag) throws TibrvException {
        super(serverUrl, clientId, userName, password, sslParams, flag);
    }
}
