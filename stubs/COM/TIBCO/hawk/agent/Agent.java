// Stand-in for the monitoring agent program (not the original); see README "Stand-ins".
package COM.TIBCO.hawk.agent;

import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the monitoring agent on the bus: it asks the micro agents to announce themselves on the
 * discovery subject, invokes a method on one of them through its inbox (NAME, ARGUMENTS,
 * CONTEXT) and prints the reply. A micro agent that stops while handling the call sends a
 * stop notice carrying its inbox instead of a reply.
 */
public final class Agent {
    static final String DISCOVERY = "_LOCAL._HAWK.AMI.DISCOVERY";
    static final String STOP = "_LOCAL._HAWK.AMI.STOP";

    private final TibrvRvdTransport transport;
    private final TibrvQueue queue = new TibrvQueue();
    private final String inbox;
    private final List<TibrvMsg> received = new ArrayList<>();
    private int context;

    public Agent(String service, String daemon) throws TibrvException {
        Tibrv.open();
        transport = new TibrvRvdTransport(service, null, daemon);
        inbox = transport.createInbox();
        new TibrvListener(queue, (l, m) -> received.add(m), transport, inbox, null);
        new TibrvListener(queue, (l, m) -> received.add(m), transport, STOP, null);
    }

    /** The micro agents that answer the discovery request within the given seconds. */
    public List<TibrvMsg> discover(double seconds) throws Exception {
        TibrvMsg request = new TibrvMsg();
        request.setSendSubject(DISCOVERY);
        request.setReplySubject(inbox);
        received.clear();
        transport.send(request);
        List<TibrvMsg> found = new ArrayList<>();
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        for (long left = seconds > 0 ? 1 : 0; left > 0; left = end - System.currentTimeMillis()) {
            queue.timedDispatch(left / 1000.0);
            for (TibrvMsg m : received) {
                if (m.get("APP_NAME") != null) {
                    found.add(m);
                }
            }
            received.clear();
        }
        return found;
    }

    /**
     * Invokes the method on the micro agent listening on agentInbox. The reply, or the stop
     * notice of that micro agent, or null when neither comes within the timeout.
     */
    public TibrvMsg invoke(String agentInbox, String method, TibrvMsg args, double timeout)
            throws Exception {
        TibrvMsg request = new TibrvMsg();
        request.setSendSubject(agentInbox);
        request.setReplySubject(inbox);
        request.add("NAME", method);
        request.add("ARGUMENTS", args == null ? new TibrvMsg() : args);
        Integer id = Integer.valueOf(++context);
        request.add("CONTEXT", id);
        received.clear();
        transport.send(request);
        long end = System.currentTimeMillis() + (long) (timeout * 1000);
        for (long left = 1; left > 0; left = end - System.currentTimeMillis()) {
            queue.timedDispatch(left / 1000.0);
            for (TibrvMsg m : received) {
                if (id.equals(m.get("CONTEXT")) || (agentInbox.equals(m.get("INBOX")) && m.get("STOP") != null)) {
                    return m;
                }
            }
            received.clear();
        }
        return null;
    }

    /**
     * The arguments name=value as a message, each value typed like the sample value of the
     * parameter of that name in the method's self-description (a string where none is given).
     */
    public TibrvMsg arguments(String agentInbox, String method, List<String> pairs, double timeout)
            throws Exception {
        TibrvMsg described = new TibrvMsg();
        TibrvMsg methods = pairs.isEmpty() ? null : invoke(agentInbox, "_describeMethods", null, timeout);
        for (int i = 0; methods != null && i < methods.getNumFields(); i++) {
            TibrvMsgField f = methods.getFieldByIndex(i);
            if (f.data instanceof TibrvMsg && method.equals(((TibrvMsg) f.data).get("NAME"))
                    && ((TibrvMsg) f.data).get("ARGUMENTS") != null) {
                described = (TibrvMsg) ((TibrvMsg) f.data).get("ARGUMENTS");
            }
        }
        TibrvMsg args = new TibrvMsg();
        for (String pair : pairs) {
            String name = pair.substring(0, Math.max(pair.indexOf('='), 0));
            String text = pair.substring(pair.indexOf('=') + 1);
            Object sample = null;
            for (int i = 0; i < described.getNumFields(); i++) {
                TibrvMsg p = (TibrvMsg) described.getFieldByIndex(i).data;
                if (name.equals(p.get("NAME"))) {
                    sample = p.get("SAMPLE_VALUE");
                }
            }
            args.add(name, sample instanceof Integer ? Integer.valueOf(text)
                    : sample instanceof Long ? Long.valueOf(text)
                    : sample instanceof Double ? Double.valueOf(text)
                    : sample instanceof Boolean ? Boolean.valueOf(text) : text);
        }
        return args;
    }

    public void destroy() throws TibrvException {
        queue.destroy();
        transport.destroy();
        Tibrv.close();
    }

    /** The reply as lines: the error, or each returned row's fields. */
    public static String format(String agentName, String method, TibrvMsg reply) throws TibrvException {
        StringBuilder b = new StringBuilder(method + " on " + agentName + ":");
        if (reply == null) {
            return b.append(" no reply").toString();
        }
        if (reply.get("STOP") != null) {
            return b.append(" micro agent stopped").toString();
        }
        if (Boolean.TRUE.equals(reply.get("ERROR"))) {
            return b.append(" error: ").append(reply.get("ERROR_MSG")).toString();
        }
        b.append(" ok");
        for (int i = 0; i < reply.getNumFields(); i++) {
            TibrvMsgField row = reply.getFieldByIndex(i);
            if (row.name.equals("RETURNS") && row.data instanceof TibrvMsg) {
                TibrvMsg r = (TibrvMsg) row.data;
                for (int j = 0; j < r.getNumFields(); j++) {
                    b.append(j == 0 ? "\n  " : ", ").append(r.getFieldByIndex(j).name).append(" = ")
                            .append(r.getFieldByIndex(j).data);
                }
            }
        }
        return b.toString();
    }

    /**
     * Arguments: the tool's name, then <code>-daemon &lt;daemon&gt;</code> (default
     * <code>tcp:7474</code>), <code>-service &lt;service&gt;</code>,
     * <code>-microAgent &lt;name&gt;</code> (default: the first to answer),
     * <code>-timeout &lt;seconds&gt;</code> (default 10), the method and its arguments as
     * <code>name=value</code>. Without a method it lists the micro agents. Exits 1 when no micro
     * agent answers, the call fails or no reply comes.
     */
    public static void main(String[] args) throws Exception {
        String daemon = "tcp:7474";
        String service = null;
        String wanted = null;
        String method = null;
        double timeout = 10;
        List<String> pairs = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("-daemon")) {
                daemon = args[++i];
            } else if (args[i].equals("-service")) {
                service = args[++i];
            } else if (args[i].equals("-microAgent")) {
                wanted = args[++i];
            } else if (args[i].equals("-timeout")) {
                timeout = Double.parseDouble(args[++i]);
            } else if (method == null) {
                method = args[i];
            } else {
                pairs.add(args[i]);
            }
        }
        Agent agent = new Agent(service, daemon);
        TibrvMsg target = null;
        for (TibrvMsg m : agent.discover(1)) {
            System.out.println("micro agent " + m.get("APP_NAME") + " (AMI " + m.get("AMI_VERSION") + "): "
                    + m.get("HELP"));
            if (target == null && (wanted == null || wanted.equals(m.get("APP_NAME")))) {
                target = m;
            }
        }
        boolean ok = target != null;
        if (target == null) {
            System.out.println(wanted == null ? "no micro agent answered" : "no micro agent " + wanted);
        } else if (method != null) {
            String to = (String) target.get("INBOX");
            TibrvMsg reply = agent.invoke(to, method, agent.arguments(to, method, pairs, timeout), timeout);
            System.out.println(format((String) target.get("APP_NAME"), method, reply));
            ok = reply != null && !Boolean.TRUE.equals(reply.get("ERROR"));
        }
        agent.destroy();
        System.exit(ok ? 0 : 1);
    }
}
