/*
 * Exercises bus messaging of thin applications assembled in code. Each test passes `thinApp` an
 * init callback that creates sessions, publishers and subscribers through
 * `MConfigurationUtilities`; once the app has started, the test sends trees by component name and
 * pumps app events until the listeners have recorded what they expect. The app is kept in a field
 * so the after-each hook can stop it even when an assertion fails. The request test dispatches on
 * a second thread because its synchronous call blocks the test thread. Each bus test builds its
 * daemon string from a freshly chosen free port.
 */
package com.tibco.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.sdk.events.MAdvisoryEvent;
import com.tibco.sdk.events.MAdvisoryListener;
import com.tibco.sdk.events.MDataEvent;
import com.tibco.sdk.events.MEvent;
import com.tibco.sdk.events.MExceptionEvent;
import com.tibco.sdk.events.MPublisher;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.events.MTimer;
import com.tibco.sdk.events.MTimerEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Publish and subscribe on the bus in the three delivery modes (reliable, certified, distributed
 * queue), request and reply, timers and advisories, built through the kit's configuration calls.
 */
class BusMessagingTest {

    /**
     * Set by thinApp before the app starts, and null until a test creates one, which the
     * after-each hook checks.
     */
    SdkTestSupport.TestApp app;

    @AfterEach
    void stop() throws Exception {
        // Skips an app that is already terminated, as the request test stops its own app before
        // joining its dispatcher thread.
        if (app != null && !app.terminated) app.stop();
    }

    SdkTestSupport.TestApp thinApp(SdkTestSupport.Init init) throws Exception {
        // The field is assigned before start, so an app whose start fails is still stopped by the
        // after-each hook; the init callback creates the components, so they can be found by name
        // once this returns.
        app = new SdkTestSupport.TestApp(SdkTestSupport.props("BusTest"), MApp.THIN_APP, init);
        app.start(false);
        return app;
    }

    static MTree tree(String text) throws MException {
        // The tree is named data and holds the string under the field text, which text(MEvent)
        // reads back.
        MTree t = new MTree("data");
        t.append("text", text);
        return t;
    }

    static Object text(MEvent e) {
        // The cast throws ClassCastException for any event that is not a data event, such as an
        // exception event.
        return ((MDataEvent) e).getData().getValue("text");
    }

    @Test
    void reliableCertifiedAndQueueDeliveryReachTheSubscribers() throws Exception {
        // All three sessions use this one daemon, so every publisher and subscriber meets on the
        // same bus.
        String daemon = SdkTestSupport.daemon(SdkTestSupport.freePort());
        SdkTestSupport.Events rv = new SdkTestSupport.Events();
        SdkTestSupport.Events cm = new SdkTestSupport.Events();
        SdkTestSupport.Events cmq = new SdkTestSupport.Events();
        // One session per delivery mode; the queue publisher sends through the plain rv session
        // while its subscriber listens on the cmq session, so that delivery crosses session kinds
        // on subject t.cmq.
        thinApp(a -> {
            MConfigurationUtilities u = new MConfigurationUtilities(a);
            u.createRvSession("rv", null, null, daemon).activate();
            u.createRvCmSession("cm", null, null, daemon, "cmTest", null, false, 0, null, false, 0).activate();
            u.createRvCmqSession("cmq", null, null, daemon, "queueTest", 1, 1, 1, 1, 1).activate();
            u.createRvPublisher("rvPub", "rv", "t.rv", "", "aeRvMsg").activate();
            u.createRvCmPublisher("cmPub", "cm", "t.cm", "", 0, "aeRvMsg").activate();
            u.createRvPublisher("cmqPub", "rv", "t.cmq", "", "aeRvMsg").activate();
            subscribe(u.createRvSubscriber("rvSub", "rv", "t.rv", 0, "aeRvMsg"), rv);
            subscribe(u.createRvCmSubscriber("cmSub", "cm", "t.cm", 0, "aeRvMsg"), cm);
            subscribe(u.createRvCmqSubscriber("cmqSub", "cmq", "t.cmq", 0, "aeRvMsg"), cmq);
        });
        ((MPublisher) app.getComponentByName("rvPub")).send(tree("reliable"));
        ((MPublisher) app.getComponentByName("cmPub")).send(tree("certified"));
        ((MPublisher) app.getComponentByName("cmqPub")).send(tree("queued"));
        // pump dispatches the app's events until the condition holds; the assertion fails if it
        // never does.
        assertTrue(SdkTestSupport.pump(app, () -> !rv.events.isEmpty() && !cm.events.isEmpty() && !cmq.events.isEmpty()));
        assertEquals("reliable", text(rv.events.get(0)));
        assertEquals("certified", text(cm.events.get(0)));
        assertEquals("queued", text(cmq.events.get(0)));
        // After one certified send the publisher's sequence number must already be above zero.
        assertTrue(((MPublisher) app.getComponentByName("cmPub")).getSequenceNumber() > 0);
    }

    static void subscribe(MComponent sub, SdkTestSupport.Events events) throws MException {
        ((MSubscriber) sub).addListener(events);
        // The listener is added before activate, the order every subscriber in these tests
        // follows.
        sub.activate();
    }

    @Test
    void exceptionEventOfAnExplicitConfirmSubscriberIsConfirmed() throws Exception {
        String daemon = SdkTestSupport.daemon(SdkTestSupport.freePort());
        // Holds either the confirmed event or the exception that confirm threw, so the assertion
        // message below shows the failure.
        List<Object> confirmed = new CopyOnWriteArrayList<>();
        thinApp(a -> {
            MConfigurationUtilities u = new MConfigurationUtilities(a);
            u.createRvCmSession("cm", null, null, daemon, "cmTest", null, false, 0, null, false, 0).activate();
            // This publisher sends in the rvMsg format while the subscriber expects aeRvMsg, so
            // the message reaches the listener as an exception event rather than data.
            u.createRvCmPublisher("plain", "cm", "t.cm", "", 0, "rvMsg").activate();
            MSubscriber sub = (MSubscriber) u.createRvCmSubscriber("cmSub", "cm", "t.cm", 0, "aeRvMsg");
            // With auto-confirm off, the listener has to confirm the certified message itself.
            sub.noAutoConfirm();
            sub.addListener(e -> {
                try {
                    ((MExceptionEvent) e).confirm();
                    confirmed.add(e);
                } catch (Exception ex) {
                    confirmed.add(ex);
                }
            });
            sub.activate();
        });
        ((MPublisher) app.getComponentByName("plain")).send(tree("plain"));
        assertTrue(SdkTestSupport.pump(app, () -> !confirmed.isEmpty()));
        // When confirm threw, the exception's text becomes the failure message.
        assertTrue(confirmed.get(0) instanceof MExceptionEvent, confirmed.get(0).toString());
    }

    @Test
    void requestIsAnsweredAndTimesOutWithoutServer() throws Exception {
        String daemon = SdkTestSupport.daemon(SdkTestSupport.freePort());
        thinApp(a -> {
            MConfigurationUtilities u = new MConfigurationUtilities(a);
            u.createRvSession("rv", null, null, daemon).activate();
            u.createRvPublisher("client", "rv", "t.echo", "", "aeRvMsg").activate();
            // Nothing subscribes to t.none, so a request sent here can only time out.
            u.createRvPublisher("nobody", "rv", "t.none", "", "aeRvMsg").activate();
            MSubscriber server = (MSubscriber) u.createRvSubscriber("server", "rv", "t.echo", 0, "aeRvMsg");
            // Replies with the received text prefixed by echo; a failed reply is rethrown
            // unchecked because the listener cannot throw MException.
            server.addListener(e -> {
                try {
                    ((MDataEvent) e).sendReply(tree("echo " + text(e)));
                } catch (MException ex) {
                    throw new IllegalStateException(ex);
                }
            });
            server.activate();
        });
        // sendWithSyncReply blocks the test thread, so the server's requests are dispatched here;
        // the loop ends when the app is terminated, and any exception from nextEvent after the
        // stop also ends it.
        Thread dispatcher = new Thread(() -> {
            try {
                while (!app.terminated) app.nextEvent(100);
            } catch (Exception e) {
                // stopped
            }
        });
        dispatcher.start();
        MTree reply = ((MPublisher) app.getComponentByName("client")).sendWithSyncReply(tree("hi"), 5000);
        assertEquals("echo hi", reply.getValue("text"));
        // With no server the call must throw MTimeoutException after its 300 ms limit rather than
        // return.
        assertThrows(MTimeoutException.class,
                () -> ((MPublisher) app.getComponentByName("nobody")).sendWithSyncReply(tree("x"), 300));
        // Stopping the app sets terminated, which ends the dispatcher loop before the join.
        app.stop();
        dispatcher.join(5000);
    }

    @Test
    void timerFiresRepeatedlyUntilDeactivated() throws Exception {
        SdkTestSupport.Events ticks = new SdkTestSupport.Events();
        // The timer is created inside init with interval 50 and ticks as its listener, and no
        // activate call follows, yet ticks arrive.
        thinApp(a -> new MTimer(a, "timer", 50, true, ticks, true));
        // Three ticks show repetition rather than a single firing.
        assertTrue(SdkTestSupport.await(() -> ticks.events.size() >= 3));
        assertTrue(ticks.events.get(0) instanceof MTimerEvent);
        MTimer timer = (MTimer) app.getComponentByName("timer");
        timer.deactivate();
        // The first pause lets a tick already in flight land before the count is taken; the second
        // pause checks that no further ticks arrive.
        Thread.sleep(150);
        int seen = ticks.events.size();
        Thread.sleep(200);
        assertEquals(seen, ticks.events.size());
    }

    @Test
    void advisoryIsSentAndReceivedOnTheProcessTransport() throws Exception {
        List<MAdvisoryEvent> received = new CopyOnWriteArrayList<>();
        // No components are created; advisories go over the app's own process transport.
        thinApp(null);
        app.setAdvisoryListener(new MAdvisoryListener(app) {
            @Override
            public synchronized void onEvent(MEvent event) {
                received.add((MAdvisoryEvent) event);
            }
        });
        // Advisories go out as _SDK.<class>.<category>.<subject>, with the application name and
        // instance inserted after _SDK on the process transport.
        app.getAdvisory().addSubscription("_SDK.WARN.>");
        // Only this WARN advisory matches the subscription; the INFO one sent next must not
        // arrive.
        app.getAdvisory().send("TEST.DONE", "WARN", "advisory text");
        app.getAdvisory().send("TEST.OTHER", "INFO", "not subscribed");
        assertTrue(SdkTestSupport.pump(app, () -> !received.isEmpty()));
        assertEquals("advisory text", received.get(0).getData().getValue("ADV_MSG"));
        // The received subject carries no application name or instance, only USER placed before
        // the caller's subject TEST.DONE.
        assertEquals("_SDK.WARN.USER.TEST.DONE", received.get(0).getSubject());
        // The WARN class is reported under the role name warnRole.
        assertEquals("warnRole", received.get(0).getRoleName());
        // A few more dispatch rounds give the unsubscribed INFO advisory time to arrive, so the
        // count of one proves it was filtered.
        for (int i = 0; i < 5; i++) app.nextEvent(50);
        assertEquals(1, received.size());
    }
}
