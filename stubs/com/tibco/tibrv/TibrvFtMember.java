// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Member of a fault-tolerance group. Members of one group exchange heartbeats on the bus; the
 * activeGoal members of highest weight (earlier joiners first among equals) are told ACTIVATE,
 * the others DEACTIVATE. A member that leaves, or is not heard for the activation interval, is
 * dropped and the next one is activated.
 */
public class TibrvFtMember {
    public static final int PREPARE_TO_ACTIVATE = 1, ACTIVATE = 2, DEACTIVATE = 3;

    private final TibrvQueue queue;
    private final TibrvFtMemberCallback callback;
    private final TibrvTransport transport;
    private final String groupName;
    private final int weight;
    private final int activeGoal;
    private final double heartbeatInterval;
    private final double preparationInterval;
    private final double activationInterval;
    private final String subject;
    private final String id = UUID.randomUUID().toString();
    private final long since = System.currentTimeMillis();
    private final long decideAt;
    /** Other members: id to {weight, since, last heard}. */
    private final Map<String, long[]> members = new ConcurrentHashMap<>();
    private final TibrvTransport.Sub sub;
    private final ScheduledFuture<?> beat;
    private volatile boolean valid = true;
    private boolean decided;
    private boolean active;

    public TibrvFtMember(TibrvQueue queue, TibrvFtMemberCallback callback, TibrvTransport transport,
            String groupName, int weight, int activeGoal, double heartbeatInterval,
            double preparationInterval, double activationInterval, Object closure) throws TibrvException {
        // Unlike the library, a nonzero preparationInterval is not checked to be less than
        // activationInterval.
        if (queue == null || callback == null || transport == null || groupName == null || groupName.isEmpty()
                || activeGoal < 1 || heartbeatInterval <= 0 || activationInterval <= heartbeatInterval) {
            throw new TibrvException("invalid fault-tolerance arguments", TibrvException.INVALID_ARG);
        }
        this.queue = queue;
        this.callback = callback;
        this.transport = transport;
        this.groupName = groupName;
        this.weight = weight;
        this.activeGoal = activeGoal;
        this.heartbeatInterval = heartbeatInterval;
        this.preparationInterval = preparationInterval;
        this.activationInterval = activationInterval;
        this.subject = "_RVFT." + groupName;
        // Members answer a hello at once, so the first decision need not wait for heartbeats.
        this.decideAt = since + (long) (Math.min(activationInterval, 1.0) * 1000);
        this.sub = transport.subscribe(subject, null, null, this::heard);
        long hb = (long) (heartbeatInterval * 1000);
        announce("hello");
        this.beat = TibrvTimer.CLOCK.scheduleAtFixedRate(() -> {
            announce("hb");
            evaluate();
        }, hb, hb, TimeUnit.MILLISECONDS);
        TibrvTimer.CLOCK.schedule(this::evaluate, decideAt - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    private void announce(String kind) {
        try {
            TibrvMsg m = new TibrvMsg();
            m.setSendSubject(subject);
            m.add("kind", kind);
            m.add("id", id);
            m.add("weight", weight);
            m.add("since", since);
            transport.send(m);
        } catch (TibrvException e) {
            // the daemon is away; the transport reconnects and the next heartbeat goes out
        }
    }

    private void heard(TibrvMsg m) {
        try {
            String other = (String) m.get("id");
            if (!valid || id.equals(other)) {
                return;
            }
            String kind = (String) m.get("kind");
            if ("bye".equals(kind)) {
                members.remove(other);
            } else {
                long[] old = members.put(other, new long[] {(Integer) m.get("weight"), (Long) m.get("since"),
                        System.currentTimeMillis()});
                if ("hello".equals(kind)) {
                    TibrvTimer.CLOCK.execute(() -> announce("hb"));
                }
                if (old != null && old[0] == (Integer) m.get("weight")) {
                    return;
                }
            }
            TibrvTimer.CLOCK.execute(this::evaluate);
        } catch (TibrvException | RuntimeException e) {
            // not a member message
        }
    }

    private synchronized void evaluate() {
        long now = System.currentTimeMillis();
        if (!valid || now < decideAt) {
            return;
        }
        members.values().removeIf(m -> m[2] < now - (long) (activationInterval * 1000));
        int ahead = 0;
        for (Map.Entry<String, long[]> e : members.entrySet()) {
            long[] m = e.getValue();
            if (m[0] > weight || (m[0] == weight && (m[1] < since || (m[1] == since && e.getKey().compareTo(id) < 0)))) {
                ahead++;
            }
        }
        boolean activate = ahead < activeGoal;
        if (decided && activate == active) {
            return;
        }
        decided = true;
        active = activate;
        // PREPARE_TO_ACTIVATE goes out just before ACTIVATE with no wait, so preparationInterval
        // only decides whether it is sent. In the library it is an early warning, given when an
        // active member's heartbeats have been missing for the preparation interval, ahead of any
        // activation.
        if (activate && preparationInterval > 0) {
            post(PREPARE_TO_ACTIVATE);
        }
        post(activate ? ACTIVATE : DEACTIVATE);
    }

    private void post(int action) {
        queue.post(() -> {
            if (valid) {
                callback.onFtAction(this, groupName, action);
            }
        });
    }

    public boolean isValid() {
        return valid;
    }

    public void destroy() {
        if (valid) {
            beat.cancel(false);
            announce("bye");
            valid = false;
            transport.unsubscribe(sub);
        }
    }
}
