// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * A transport: publishes messages by subject and hands messages whose subject matches a
 * subscription to that subscription's listener. Subclasses carry the messages.
 */
public abstract class TibrvTransport {
    private static final AtomicLong IDS = new AtomicLong();
    private static final String INBOX_BASE = "_INBOX." + Long.toHexString(System.nanoTime())
            + Long.toHexString(ProcessHandle.current().pid()) + ".";

    /** One subscription: either a listener (through its queue) or a direct consumer. */
    static final class Sub {
        final int id = (int) IDS.incrementAndGet();
        final String subject;
        final String group;
        final TibrvListener listener;
        final Consumer<TibrvMsg> direct;

        Sub(String subject, String group, TibrvListener listener, Consumer<TibrvMsg> direct) {
            this.subject = subject;
            this.group = group == null ? "" : group;
            this.listener = listener;
            this.direct = direct;
        }
    }

    final List<Sub> subs = new CopyOnWriteArrayList<>();
    volatile boolean valid = true;
    private String description;

    TibrvTransport() {
    }

    /** Carries one message to every matching subscription (group "" fan-out, else one member). */
    abstract void publish(String subject, String reply, String cmSender, long cmSeq, byte[] body)
            throws TibrvException;

    void subscribed(Sub sub) throws TibrvException {
    }

    void unsubscribed(Sub sub) {
    }

    Sub subscribe(String subject, String group, TibrvListener listener, Consumer<TibrvMsg> direct)
            throws TibrvException {
        check();
        if (subject == null || subject.isEmpty()) {
            throw new TibrvException("no subject", TibrvException.INVALID_ARG);
        }
        Sub s = new Sub(subject, group, listener, direct);
        subs.add(s);
        subscribed(s);
        return s;
    }

    void unsubscribe(Sub sub) {
        if (sub != null && subs.remove(sub)) {
            unsubscribed(sub);
        }
    }

    /** Hands an arrived message to the local subscriptions of the given group that match. */
    void deliver(String group, String subject, String reply, String cmSender, long cmSeq, byte[] body) {
        for (Sub s : subs) {
            if (!s.group.equals(group) || !matches(s.subject, subject)) {
                continue;
            }
            TibrvMsg msg;
            try {
                msg = new TibrvMsg(body);
                msg.setSendSubject(subject);
                msg.setReplySubject(reply == null || reply.isEmpty() ? null : reply);
            } catch (TibrvException e) {
                continue;
            }
            msg.cmSender = cmSender == null || cmSender.isEmpty() ? null : cmSender;
            msg.cmSequence = cmSeq;
            if (s.direct != null) {
                s.direct.accept(msg);
            } else {
                s.listener.post(msg);
            }
            if (!group.isEmpty()) {
                return;
            }
        }
    }

    /** Subject match: "*" stands for one element, a final ">" for one or more. */
    static boolean matches(String pattern, String subject) {
        String[] p = pattern.split("\\.", -1);
        String[] s = subject.split("\\.", -1);
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals(">") && i == p.length - 1) {
                return s.length > i;
            }
            if (i >= s.length || !(p[i].equals("*") || p[i].equals(s[i]))) {
                return false;
            }
        }
        return p.length == s.length;
    }

    void check() throws TibrvException {
        if (!valid) {
            throw new TibrvException("transport destroyed", TibrvException.INVALID_TRANSPORT);
        }
    }

    public void send(TibrvMsg msg) throws TibrvException {
        send(msg, null, 0);
    }

    void send(TibrvMsg msg, String cmSender, long cmSeq) throws TibrvException {
        check();
        String subject = msg.getSendSubject();
        if (subject == null || subject.isEmpty() || subject.contains("*") || subject.contains(">")) {
            throw new TibrvException("no valid send subject: " + subject, TibrvException.INVALID_ARG);
        }
        publish(subject, msg.getReplySubject(), cmSender, cmSeq, msg.getAsBytes());
    }

    public void send(TibrvMsg[] msgs) throws TibrvException {
        for (TibrvMsg m : msgs) {
            send(m);
        }
    }

    public void sendReply(TibrvMsg reply, TibrvMsg request) throws TibrvException {
        String to = request.getReplySubject();
        if (to == null) {
            throw new TibrvException("request has no reply subject", TibrvException.INVALID_ARG);
        }
        reply.setSendSubject(to);
        send(reply);
    }

    /** Sends msg with a fresh inbox as reply subject and waits for the first reply (null on timeout). */
    public TibrvMsg sendRequest(TibrvMsg msg, double timeout) throws TibrvException {
        check();
        String inbox = createInbox();
        LinkedBlockingQueue<TibrvMsg> replies = new LinkedBlockingQueue<>();
        Sub s = subscribe(inbox, null, null, replies::offer);
        String oldReply = msg.getReplySubject();
        try {
            msg.setReplySubject(inbox);
            send(msg);
            return timeout < 0 ? replies.take() : replies.poll((long) (timeout * 1000), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            msg.setReplySubject(oldReply);
            unsubscribe(s);
        }
    }

    public String createInbox() throws TibrvException {
        check();
        return INBOX_BASE + IDS.incrementAndGet();
    }

    public void setDescription(String description) throws TibrvException {
        this.description = description;
    }

    public String getDescription() throws TibrvException {
        return description;
    }

    public boolean isValid() {
        return valid;
    }

    public void destroy() {
        valid = false;
        for (Sub s : subs) {
            unsubscribe(s);
            if (s.listener != null) {
                s.listener.valid = false;
            }
        }
    }
}
