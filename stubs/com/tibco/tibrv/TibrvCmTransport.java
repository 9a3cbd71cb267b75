// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Certified transport over a daemon transport: each message sent carries this transport's name
 * and a sequence number; a ledger (per name, in this process) counts what was sent per subject and
 * the last sequence each certified listener confirmed.
 */
public class TibrvCmTransport extends TibrvTransport {
    static final String CONFIRM = "_CM.CONFIRM.";
    private static final AtomicLong ANON = new AtomicLong();
    private static final Map<String, Ledger> LEDGERS = new ConcurrentHashMap<>();

    /** What was sent under one name: per subject counts and listener confirmations. */
    static final class Ledger {
        final AtomicLong sequence = new AtomicLong();
        final Map<String, long[]> subjects = new ConcurrentHashMap<>();
        final Map<String, Map<String, Long>> confirmed = new ConcurrentHashMap<>();
    }

    final TibrvRvdTransport transport;
    final String name;
    final Ledger ledger;
    private final Sub confirmSub;
    private double defaultTimeLimit;

    public TibrvCmTransport(TibrvRvdTransport transport) throws TibrvException {
        this(transport, null, false, null, false);
    }

    public TibrvCmTransport(TibrvRvdTransport transport, String cmName, boolean requestOld,
            String ledgerName, boolean syncLedger) throws TibrvException {
        this(transport, cmName, requestOld, ledgerName, syncLedger, null);
    }

    /**
     * requestOld, ledgerName, syncLedger and relayAgent are ignored in this stub. In the library,
     * a ledgerName gives a ledger file that outlives the process, and requestOld lets a restarted
     * persistent correspondent get messages it missed. Here the ledger lives only in memory and is
     * shared within this process by cmName.
     */
    public TibrvCmTransport(TibrvRvdTransport transport, String cmName, boolean requestOld,
            String ledgerName, boolean syncLedger, String relayAgent) throws TibrvException {
        if (transport == null || !transport.isValid()) {
            throw new TibrvException("invalid transport", TibrvException.INVALID_TRANSPORT);
        }
        this.transport = transport;
        this.name = cmName != null ? cmName
                : "_cm." + ProcessHandle.current().pid() + "." + ANON.incrementAndGet();
        this.ledger = cmName != null ? LEDGERS.computeIfAbsent(cmName, n -> new Ledger()) : new Ledger();
        this.confirmSub = transport.subscribe(CONFIRM + name, null, null, this::confirmed);
    }

    private void confirmed(TibrvMsg m) {
        try {
            ledger.confirmed.computeIfAbsent((String) m.get("subject"), s -> new ConcurrentHashMap<>())
                    .merge((String) m.get("listener"), (Long) m.get("seq"), Math::max);
        } catch (TibrvException | RuntimeException e) {
            // not a confirmation
        }
    }

    @Override
    Sub subscribe(String subject, String group, TibrvListener listener, java.util.function.Consumer<TibrvMsg> direct)
            throws TibrvException {
        check();
        return transport.subscribe(subject, group, listener, direct);
    }

    @Override
    void unsubscribe(Sub sub) {
        transport.unsubscribe(sub);
    }

    @Override
    void publish(String subject, String reply, String cmSender, long cmSeq, byte[] body) throws TibrvException {
        check();
        transport.publish(subject, reply, cmSender, cmSeq, body);
    }

    /** Sends certified: fills the sender name and sequence of msg and counts it in the ledger. */
    @Override
    public void send(TibrvMsg msg) throws TibrvException {
        check();
        long seq = ledger.sequence.incrementAndGet();
        msg.cmSender = name;
        msg.cmSequence = seq;
        int size = msg.getAsBytes().length;
        send(msg, name, seq);
        // These counts only ever grow, so total_msgs and total_size cover every message ever sent
        // on the subject. The library instead drops a message from its ledger once all certified
        // listeners have confirmed it, so its review reports only what is still held.
        long[] counts = ledger.subjects.computeIfAbsent(msg.getSendSubject(), s -> new long[3]);
        synchronized (counts) {
            counts[0] = seq;
            counts[1]++;
            counts[2] += size;
        }
    }

    /**
     * Calls back once per ledger subject matching subject (a pattern; null for all) with a message
     * of "subject", "seqno_last_sent", "total_msgs", "total_size" and one "listener" message
     * ("name", "last_confirmed") per confirming listener; a true return ends the review.
     */
    public void reviewLedger(TibrvCmReviewCallback callback, String subject, Object closure) throws TibrvException {
        check();
        for (Map.Entry<String, long[]> e : ledger.subjects.entrySet()) {
            if (subject != null && !subject.isEmpty() && !matches(subject, e.getKey())) {
                continue;
            }
            TibrvMsg m = new TibrvMsg();
            m.add("subject", e.getKey());
            synchronized (e.getValue()) {
                m.add("seqno_last_sent", e.getValue()[0]);
                m.add("total_msgs", e.getValue()[1]);
                m.add("total_size", e.getValue()[2]);
            }
            for (Map.Entry<String, Long> l : ledger.confirmed.getOrDefault(e.getKey(), Map.of()).entrySet()) {
                TibrvMsg lm = new TibrvMsg();
                lm.add("name", l.getKey());
                lm.add("last_confirmed", l.getValue().longValue());
                m.add("listener", lm);
            }
            if (callback.onLedgerMsg(this, e.getKey(), m, closure)) {
                return;
            }
        }
    }

    /** Sent by a certified listener of this transport once it has handled msg. */
    void confirm(TibrvMsg msg) throws TibrvException {
        if (msg.cmSender == null || msg.cmSequence <= 0) {
            return;
        }
        TibrvMsg c = new TibrvMsg();
        c.setSendSubject(CONFIRM + msg.cmSender);
        c.add("listener", name);
        c.add("subject", msg.getSendSubject());
        c.add("seq", msg.cmSequence);
        transport.send(c);
    }

    public void addListener(String listenerName, String subject) throws TibrvException {
        check();
        ledger.confirmed.computeIfAbsent(subject, s -> new ConcurrentHashMap<>()).putIfAbsent(listenerName, 0L);
    }

    public void removeListener(String listenerName, String subject) throws TibrvException {
        check();
        Map<String, Long> l = ledger.confirmed.get(subject);
        if (l != null) {
            l.remove(listenerName);
        }
    }

    public TibrvRvdTransport getTransport() {
        return transport;
    }

    /**
     * The time limit is stored but applied to nothing in this stub. In the library, a message
     * whose time limit has passed is no longer kept for retransmission.
     */
    public void setDefaultTimeLimit(double timeLimit) throws TibrvException {
        defaultTimeLimit = timeLimit;
    }

    /** The ledger is kept in memory; nothing to write. */
    public void syncLedger() throws TibrvException {
        check();
    }

    @Override
    public String createInbox() throws TibrvException {
        return transport.createInbox();
    }

    @Override
    public void destroy() {
        super.destroy();
        transport.unsubscribe(confirmSub);
    }
}
