/*
 * Runs RequestReplySession against a server on Tibrv's in-process transport that is set up again
 * before each test. Two listeners share one server queue: one answers the discovery subject with
 * an empty reply, and the other answers the request subject with "granted" once the request count
 * is above ignored. Daemon threads dispatch the server queue and the default queue until
 * stopServer clears running, destroys the queue and closes Tibrv. Each test then checks the send
 * result and the reply, and in the asynchronous tests the callback events as well.
 */
package com.tibco.security.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvTransport;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Sessions against a server on the in-process bus that answers the discovery probe and every
 * request after the first {@code ignored} ones.
 */
public class RequestReplySessionTest {
    private TibrvTransport bus;
    private TibrvQueue serverQueue;
    /**
     * Counts every request that reaches the server, dropped ones included. JUnit makes a new
     * instance for each test, so the count starts at 0 in every test.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Sets how many of the first requests the server drops. It stays 0 unless a test sets it, so
     * in the last test every request is answered.
     */
    private int ignored;
    /**
     * The dispatch threads read this flag and stopServer writes it on the test thread; volatile
     * makes that write visible, so the loops end.
     */
    private volatile boolean running = true;

    @BeforeEach
    void startServer() throws Exception {
        // The library must be opened before a transport or queue is made, and it is closed again
        // in stopServer.
        Tibrv.open();
        bus = Tibrv.processTransport();
        serverQueue = new TibrvQueue();
        // A probe reply never carries an answer field.
        new TibrvListener(serverQueue, (l, probe) -> reply(probe, null), bus, "test.security.discovery", null);
        new TibrvListener(serverQueue, (l, request) -> {
            // The count is raised before the check. With ignored = 1, the first request makes it
            // 1, which is not above 1, so it is dropped; the second makes it 2 and is answered.
            if (requests.incrementAndGet() > ignored) {
                reply(request, "granted");
            }
        }, bus, "test.security.requests", null);
        // The default queue is dispatched too, so callbacks registered there run without the test
        // thread dispatching them.
        dispatch(serverQueue, () -> running);
        dispatch(Tibrv.defaultQueue(), () -> running);
    }

    @AfterEach
    void stopServer() throws Exception {
        // Clearing the flag first lets the loops stop at their next check. Destroying the queue
        // then makes isValid false, and any exception this causes in a dispatch thread is
        // swallowed there.
        running = false;
        serverQueue.destroy();
        Tibrv.close();
    }

    /**
     * Every reply, the probe's included, carries the request subject as its reply subject and goes
     * to the reply subject of the message it answers.
     */
    private void reply(TibrvMsg to, String answer) {
        try {
            TibrvMsg reply = new TibrvMsg();
            reply.setReplySubject("test.security.requests");
            if (answer != null) {
                reply.add("answer", answer);
            }
            bus.sendReply(reply, to);
        } catch (Exception e) {
            // Wrapped as unchecked so the listener lambdas can call this method without handling
            // checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /** Dispatches the queue on a daemon thread while running says so and the queue is valid. */
    public static void dispatch(TibrvQueue queue, BooleanSupplier running) {
        Thread t = new Thread(() -> {
            try {
                while (running.getAsBoolean() && queue.isValid()) {
                    // Each wait lasts at most 0.1 s, so the loop notices a cleared flag or a
                    // destroyed queue within about that time.
                    queue.timedDispatch(0.1);
                }
            } catch (Exception e) {
                // queue destroyed
            }
        });
        // A daemon thread that is still waiting does not keep the JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
    }

    private static TibrvMsg request() throws Exception {
        TibrvMsg request = new TibrvMsg();
        request.add("op", "authenticate");
        return request;
    }

    /** Records each onInit and onReply with the status it was given. */
    private static final class Events extends RequestReplyCallback {
        /**
         * A blocking queue, because the callbacks add to it on a dispatch thread while the test
         * thread polls it.
         */
        final LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<>();

        @Override
        protected void onInit() {
            seen.add("init " + mStatus);
        }

        @Override
        protected void onReply() {
            seen.add("reply " + mStatus);
        }

        String next() throws InterruptedException {
            // Returns null after 5 s with no event, so a missing callback fails the assertion
            // instead of hanging the test.
            return seen.poll(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void synchronousRequestIsSentAgainAfterATimeoutAndAGoodProbe() throws Exception {
        // The server drops the first request, so the reply can only come from a second send.
        ignored = 1;
        // Passing true here, where the asynchronous tests pass false and a callback, makes send
        // return only after the reply is in mReply.
        RequestReplySession session =
            new RequestReplySession(null, 1000, "test.security.discovery", bus, true, false);
        assertEquals(0, session.send(request()));
        assertNotNull(session.mReply);
        assertEquals("granted", session.mReply.get("answer"));
        // A count of 2 shows that the first request was dropped and a second one was sent and
        // answered.
        assertEquals(2, requests.get());
        session.deinit();
    }

    @Test
    void asynchronousRequestIsSentAgainAfterATimeoutAndAGoodProbe() throws Exception {
        ignored = 1;
        Events events = new Events();
        RequestReplySession session =
            new RequestReplySession(events, 1000, "test.security.discovery", bus, false, false);
        // onInit arrives before any send, with status 0.
        assertEquals("init 0", events.next());
        // An asynchronous send returns 12 here, where the synchronous one returns 0; the reply
        // comes later through onReply.
        assertEquals(12, session.send(request()));
        assertEquals("reply 0", events.next());
        assertEquals("granted", session.mReply.get("answer"));
        session.deinit();
    }

    @Test
    void asynchronousSessionTakesAnotherRequestAfterAReply() throws Exception {
        Events events = new Events();
        RequestReplySession session =
            new RequestReplySession(events, 1000, "test.security.discovery", bus, false, false);
        assertEquals("init 0", events.next());
        assertEquals(12, session.send(request()));
        assertEquals("reply 0", events.next());
        // The same session takes a second request once the first is answered, again returning 12
        // and giving its own reply event.
        assertEquals(12, session.send(request()));
        assertEquals("reply 0", events.next());
        session.deinit();
    }
}
