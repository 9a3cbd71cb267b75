/*
 * Tests a security context proxy against a fake server on the Rendezvous in-process transport.
 * Before each test, a listener on test.security.> records each request's reqOp field and replies
 * with a reply subject taken from requestSubject. The server queue and the default queue are each
 * passed to dispatch with a condition tied to the running flag. A Callback in asynchronous mode
 * releases one events permit per context-init or authenticate notification, and tests wait on
 * those permits. After each test, running is cleared, the server queue is destroyed and Tibrv is
 * closed.
 */
package com.tibco.security;

import static com.tibco.security.communication.RequestReplySessionTest.dispatch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * An asynchronous context against a server on the in-process bus that answers the discovery
 * probe with its request subject and answers every request.
 */
class ContextProxyTest {
    /**
     * Volatile because the dispatch conditions read it on other threads while stopServer writes
     * it.
     */
    private volatile boolean running = true;
    private TibrvTransport bus;
    private TibrvQueue serverQueue;
    /**
     * Not final so a test can change it before creating its context; the listener reads it only
     * when it replies.
     */
    private String requestSubject = "test.security.requests";
    /**
     * Starts with no permits, so each tryAcquire succeeds only after a callback has fired, and the
     * five-second timeout fails a test instead of hanging it.
     */
    private final Semaphore events = new Semaphore(0);
    private Callback cb;
    /**
     * Volatile because the listener writes it on a dispatch thread and the test thread reads it.
     */
    private volatile Object lastOp;

    @BeforeEach
    void startServer() throws Exception {
        Tibrv.open();
        bus = Tibrv.processTransport();
        serverQueue = new TibrvQueue();
        // The wildcard subject matches both the discovery subject and the request subject, so one
        // listener answers both.
        new TibrvListener(serverQueue, (l, msg) -> {
            try {
                lastOp = msg.get("reqOp");
                TibrvMsg reply = new TibrvMsg();
                reply.setReplySubject(requestSubject);
                bus.sendReply(reply, msg);
            } catch (Exception e) {
                // The listener callback cannot throw checked exceptions, so failures are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }, bus, "test.security.>", null);
        dispatch(serverQueue, () -> running);
        dispatch(Tibrv.defaultQueue(), () -> running);
        cb = new Callback() {
            @Override
            public void onContextInit() {
                events.release();
            }

            @Override
            public void onAuthenticate() {
                events.release();
            }
        };
        // Must be set before any context is created with cb, since the events permits count
        // asynchronous notifications.
        cb.mFlags = Callback.ASYNC;
    }

    @AfterEach
    void stopServer() throws Exception {
        running = false;
        serverQueue.destroy();
        Tibrv.close();
    }

    private Principal initAndLogIn(Context cx) throws Exception {
        assertEquals(12, cx.init());
        // Waits for onContextInit before building a principal, so login starts on an initialized
        // context.
        assertTrue(events.tryAcquire(5, TimeUnit.SECONDS));
        Principal p = cx.newPrincipal("admin");
        p.addCredential(cx.newPassword("secret"));
        return p;
    }

    @Test
    void asynchronousRequestsGetTheirReplyAndFollowEachOther() throws Exception {
        Context cx = ContextFactory.create(bus, cb, 1000, "test.security.discovery", false);
        Principal p = initAndLogIn(cx);
        // The second authenticate is issued only after the first one's callback, which checks that
        // requests can follow each other.
        assertEquals(12, p.authenticate(cb));
        assertTrue(events.tryAcquire(5, TimeUnit.SECONDS));
        assertEquals(12, p.authenticate(cb));
        assertTrue(events.tryAcquire(5, TimeUnit.SECONDS));
        cx.deinit();
    }

    @Test
    void failedAsynchronousSendLeavesTheContextFree() throws Exception {
        // the server names a subject that no request can be sent to
        requestSubject = "test.security.*";
        Context cx = ContextFactory.create(bus, cb, 1000, "test.security.discovery", false);
        Principal p = initAndLogIn(cx);
        assertEquals(Context.FAILURE, p.authenticate(cb));
        // A repeated FAILURE shows the failed first send did not leave the context occupied.
        assertEquals(Context.FAILURE, p.authenticate(cb));
        cx.deinit();
    }

    @Test
    void contextFromPropertiesReachesItsDaemonAgainWhenInitializedAfterDeinit() throws Exception {
        int port;
        // Binding port 0 on loopback yields a free port, which is released when the socket closes
        // so the daemon transport can use it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        TibrvTransport daemonBus = new TibrvRvdTransport("security", null, "tcp:" + port);
        new TibrvListener(serverQueue, (l, msg) -> {
            try {
                TibrvMsg reply = new TibrvMsg();
                reply.setReplySubject(requestSubject);
                daemonBus.sendReply(reply, msg);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, daemonBus, "test.security.>", null);
        Properties props = new Properties();
        props.setProperty("security.daemon", "tcp:" + port);
        props.setProperty("security.Service", "security");
        props.setProperty("security.Subject", "test.security.discovery");
        props.setProperty("security.Timeout", "2000");
        // A plain Callback without the ASYNC flag, so init is checked by its return code alone.
        Context cx = ContextFactory.create(props, new Callback());
        assertEquals(Context.SUCCESS, cx.init());
        cx.deinit();
        // deinit destroyed the context's own transport, so init builds it again
        assertEquals(Context.SUCCESS, cx.init());
        cx.deinit();
        daemonBus.destroy();
    }

    @Test
    void policyInstanceRequestsNameTheirOwnOperation() throws Exception {
        // The casts are needed because ManagementProxy is built from the proxy types.
        ContextProxy cx = (ContextProxy) ContextFactory.create(bus, new Callback(), 1000, "test.security.discovery", false);
        assertEquals(Context.SUCCESS, cx.init());
        PrincipalProxy p = (PrincipalProxy) cx.newPrincipal("admin");
        p.addCredential(cx.newPassword("secret"));
        ManagementProxy m = new ManagementProxy(cx, p);
        m.renameSecurityPolicyInstance("old", "new");
        // lastOp holds the reqOp field of the last request the server listener received.
        assertEquals("renameSecurityPolicyInstance", lastOp);
        // the callback forms that the proxy does not implement say so
        assertEquals(Context.NOT_IMPLEMENTED, m.renameSecurityPolicyInstance("old", "new", null));
        assertEquals(Context.NOT_IMPLEMENTED, m.deleteSecurityPolicyInstance("old", null));
        assertEquals(Context.NOT_IMPLEMENTED, m.initSecurityPolicyInstance("old", null, 0, null));
        cx.deinit();
    }
}
