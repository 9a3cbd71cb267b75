/*
 * Tests JMS messaging of thin applications against an embedded `ActiveMQ` broker. Each test gets a
 * fresh broker that is non-persistent, has no JMX and listens on a local TCP connector. Sessions
 * are built in code from `MJmsConnectionSpec` with JNDI off, and endpoints from
 * `MJmsEndpointSpec`. Each test's init callback creates its components; the test then sends
 * text-bodied trees and pumps app events until the listeners see them. Further tests cover blocked
 * dispatch, durable subscriptions, timeout restart, refusal of an unknown delivery mode, and an
 * RPC server and client loaded from an `Assoc` configuration that reach each other through the
 * broker.
 */
package com.tibco.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.infra.repository.Assoc;
import com.tibco.sdk.events.MDataEvent;
import com.tibco.sdk.events.MPublisher;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.jms.MJmsConnectionSpec;
import com.tibco.sdk.jms.MJmsEndpointSpec;
import com.tibco.sdk.jms.MJmsSession;
import com.tibco.sdk.properties.AssocProperties;
import com.tibco.sdk.properties.RepoPropertiesRegistry;
import com.tibco.sdk.rpc.MClientRequest;
import com.tibco.sdk.rpc.MOperationImpl;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.Topic;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Publish and subscribe over JMS sessions on an embedded broker, topics and queues. */
class JmsMessagingTest {

    @TempDir
    Path dir;

    /**
     * Created anew before each test and stopped after it, so no messages or durable subscriptions
     * carry over.
     */
    BrokerService broker;
    String url;
    SdkTestSupport.TestApp app;

    @BeforeEach
    void startBroker() throws Exception {
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setBrokerName("sdk-test");
        // Port 0 asks for a free port; the returned connect string is kept in url, from which
        // every session's server URL and the RPC naming URL are built.
        url = broker.addConnector("tcp://127.0.0.1:0").getPublishableConnectString();
        broker.start();
        // Blocks until the broker is up, so the first session does not connect too early.
        broker.waitUntilStarted();
    }

    @AfterEach
    void stop() throws Exception {
        // The app is stopped before the broker, so its sessions close while the broker is still
        // running.
        if (app != null) app.stop();
        broker.stop();
        broker.waitUntilStopped();
    }

    /**
     * A session on the server URL without JNDI, as a configuration with its JNDI lookup off
     * gives it, with the factory type 1 (queue) or 2 (topic). Its subscribers then use the
     * vendor's acknowledge mode, which the factory stand-ins map.
     */
    MJmsSession session(MApp a, String name, int type) throws Exception {
        return session(a, name, type, null);
    }

    /** The same with the client ID that durable subscriptions need. */
    MJmsSession session(MApp a, String name, int type, String clientId) throws Exception {
        MJmsConnectionSpec spec = new MJmsConnectionSpec();
        // The client ID is carried in jndiName because the JNDI lookup is off.
        spec.jndiName = clientId;
        spec.isUsingJndi = false;
        spec.serverUrl = url;
        spec.connFactoryType = type;
        // Constructing the session registers it under its name in the app, which is how endpoints
        // find it through sessionName and tests through getComponentByName.
        return new MJmsSession(a, name, spec);
    }

    static MJmsEndpointSpec endpoint(String session, String destination) {
        MJmsEndpointSpec spec = new MJmsEndpointSpec();
        spec.sessionName = session;
        spec.destinationName = destination;
        // Every endpoint starts with delivery mode 1; tests change the field where they need
        // another mode.
        spec.deliveryMode = 1;
        return spec;
    }

    static String body(Object event) throws MException {
        // Returns the text body that setTextBody set on the sending side.
        return ((MDataEvent) event).getData().getTextBody();
    }

    @Test
    void topicAndQueueMessagesReachTheirSubscribers() throws Exception {
        SdkTestSupport.Events onTopic = new SdkTestSupport.Events();
        SdkTestSupport.Events onQueue = new SdkTestSupport.Events();
        app = new SdkTestSupport.TestApp(SdkTestSupport.props("JmsTest"), MApp.THIN_APP, a -> {
            try {
                // Factory type 2 for the topic session and 1 for the queue session.
                session(a, "topics", 2);
                session(a, "queues", 1);
            } catch (Exception e) {
                // The checked exception is rethrown as MException, keeping its text.
                throw new MException(e.toString());
            }
            MComponentRegistry reg = a.getComponentRegistry();
            // the vendor's delivery mode, which the factory stand-ins map too
            MJmsEndpointSpec topicPub = endpoint("topics", "sdk.topic");
            MJmsEndpointSpec queuePub = endpoint("queues", "sdk.queue");
            // Only the publishers get mode 22; the subscribers keep mode 1 from endpoint.
            topicPub.deliveryMode = queuePub.deliveryMode = 22;
            new MPublisher(reg, "topicPub", topicPub);
            new MPublisher(reg, "queuePub", queuePub);
            // Each subscriber is activated right after its listener is added, inside init.
            MSubscriber ts = new MSubscriber(reg, "topicSub", endpoint("topics", "sdk.topic"), true);
            ts.addListener(onTopic);
            ts.activate();
            MSubscriber qs = new MSubscriber(reg, "queueSub", endpoint("queues", "sdk.queue"), true);
            qs.addListener(onQueue);
            qs.activate();
        });
        app.start(false);

        // The topic message also carries a JMS property, which is checked on receipt.
        MTree t = new MTree(null, 3);
        t.setTextBody("<a>topic</a>");
        t.setJmsProperty("origin", "test");
        ((MPublisher) app.getComponentByName("topicPub")).send(t);
        MTree q = new MTree(null, 3);
        q.setTextBody("<a>queue</a>");
        ((MPublisher) app.getComponentByName("queuePub")).send(q);

        assertTrue(SdkTestSupport.pump(app, () -> !onTopic.events.isEmpty() && !onQueue.events.isEmpty()));
        assertEquals("<a>topic</a>", body(onTopic.events.get(0)));
        // Shows that the user JMS property travels with the message over the topic.
        assertEquals("test", ((MDataEvent) onTopic.events.get(0)).getData().getJmsProperty("origin"));
        assertEquals("<a>queue</a>", body(onQueue.events.get(0)));
    }

    /** A thin app with a topic session "topics" and, on it, the subscriber made of the spec. */
    MSubscriber subscriberApp(MJmsEndpointSpec spec, SdkTestSupport.Events events) throws Exception {
        app = new SdkTestSupport.TestApp(SdkTestSupport.props("JmsTest"), MApp.THIN_APP, a -> {
            try {
                session(a, "topics", 2, "sdk-client");
            } catch (Exception e) {
                throw new MException(e.toString());
            }
            MSubscriber s = new MSubscriber(a.getComponentRegistry(), "sub", spec, true);
            s.addListener(events);
            s.activate();
        });
        app.start(false);
        return (MSubscriber) app.getComponentByName("sub");
    }

    @Test
    void deactivateEndsADispatchWaitingWithoutLimit() throws Exception {
        MSubscriber sub = subscriberApp(endpoint("topics", "sdk.wait"), new SdkTestSupport.Events());
        MJmsSession session = (MJmsSession) app.getComponentByName("topics");
        // dispatchTimed(-1) waits with no limit, so this thread blocks until deactivate or a
        // broker stop releases it.
        Thread dispatcher = new Thread(() -> session.dispatchTimed(-1));
        dispatcher.start();
        // WAITING shows the dispatcher is parked in its receive before deactivate is called.
        assertTrue(SdkTestSupport.await(() -> dispatcher.getState() == Thread.State.WAITING));
        // deactivate runs on its own thread so that a hang is detected through the join timeout
        // instead of stalling the test.
        Thread stopper = new Thread(() -> {
            try {
                sub.deactivate();
            } catch (MException e) {
                throw new RuntimeException(e);
            }
        });
        stopper.start();
        stopper.join(5000);
        boolean hung = stopper.isAlive();
        if (hung) broker.stop(); // releases the waiting receive
        assertFalse(hung);
        dispatcher.join(5000);
        // The dispatcher must also return once its subscriber is deactivated.
        assertFalse(dispatcher.isAlive());
    }

    @Test
    void durableSubscriberStoppedAndStartedAgainReceives() throws Exception {
        SdkTestSupport.Events events = new SdkTestSupport.Events();
        MJmsEndpointSpec spec = endpoint("topics", "sdk.durable");
        // Mode 2 is the durable case, which relies on the client ID that subscriberApp gives its
        // session.
        spec.deliveryMode = 2;
        MSubscriber sub = subscriberApp(spec, events);
        // suspend followed by activate restarts the durable subscription, and a message published
        // afterwards must still arrive.
        sub.suspend();
        sub.activate();
        // The publisher is created after the restart and never activated explicitly, yet its send
        // is delivered.
        new MPublisher(app.getComponentRegistry(), "pub", endpoint("topics", "sdk.durable"));
        MTree t = new MTree(null, 3);
        t.setTextBody("<a>again</a>");
        ((MPublisher) app.getComponentByName("pub")).send(t);
        assertTrue(SdkTestSupport.pump(app, () -> !events.events.isEmpty()));
        assertEquals("<a>again</a>", body(events.events.get(0)));
    }

    @Test
    void durableSubscriberUnsubscribesTheSpecSubscriptionName() throws Exception {
        MJmsEndpointSpec spec = endpoint("topics", "sdk.durable");
        spec.deliveryMode = 2;
        // With a subscription name in the spec, deactivate must unsubscribe exactly this name.
        spec.subscriptionName = "specName";
        MSubscriber sub = subscriberApp(spec, new SdkTestSupport.Events());
        sub.deactivate();
        // The broker's own topic is inspected directly, and no durable subscription may remain on
        // it.
        Topic topic = (Topic) broker.getDestination(new ActiveMQTopic("sdk.durable"));
        assertTrue(topic.getDurableTopicSubs().isEmpty(), topic.getDurableTopicSubs().toString());
    }

    @Test
    void subscriberPausedAndStartedAgainGetsItsWholeTimeout() throws Exception {
        SdkTestSupport.Events events = new SdkTestSupport.Events();
        MJmsEndpointSpec spec = endpoint("topics", "sdk.timed");
        // With a 1000 ms timeout, the two 600 ms waits add up to 1200 ms, so the message arrives
        // as data only if activate restarted the full timeout instead of continuing the old one.
        spec.timeout = 1000;
        MSubscriber sub = subscriberApp(spec, events);
        Thread.sleep(600);
        sub.deactivate();
        sub.activate();
        Thread.sleep(600);
        new MPublisher(app.getComponentRegistry(), "pub", endpoint("topics", "sdk.timed"));
        MTree t = new MTree(null, 3);
        t.setTextBody("<a>in time</a>");
        ((MPublisher) app.getComponentByName("pub")).send(t);
        assertTrue(SdkTestSupport.pump(app, () -> !events.events.isEmpty()));
        // The first event must be the data event, not a timeout or other event that came before
        // it.
        assertTrue(events.events.get(0) instanceof MDataEvent, events.events.get(0).toString());
        assertEquals("<a>in time</a>", body(events.events.get(0)));
    }

    @Test
    void typedJmsPropertyIsReadAsANode() throws Exception {
        MTree t = new MTree(null, 3);
        t.setJmsProperty("count", 5);
        // The int 5 set as a JMS property is read back as a node whose data is the string 5.
        assertEquals("5", t.getProperty("count").getData());
    }

    @Test
    void unknownDeliveryModeIsRefused() throws Exception {
        app = new SdkTestSupport.TestApp(SdkTestSupport.props("JmsTest"), MApp.THIN_APP, a -> {
            try {
                session(a, "topics", 2);
            } catch (Exception e) {
                throw new MException(e.toString());
            }
        });
        app.start(false);
        MJmsEndpointSpec spec = endpoint("topics", "sdk.topic");
        // A delivery mode that the publisher refuses at construction.
        spec.deliveryMode = 7;
        MException e = assertThrows(MException.class,
                () -> new MPublisher(app.getComponentRegistry(), "bad", spec));
        // The refusal carries this error code, and no component named bad remains registered.
        assertEquals("AESDKJ-0431", e.getErrorCode());
        assertEquals(null, app.getComponentByName("bad"));
    }

    /**
     * Class path shared by the operation implementation and both RPC endpoints, and resolved
     * through the example repository's class registry.
     */
    static final String ECHO = "/tibco/public/class/ae/example/Echo";

    /** The example's operation, served here over JMS. */
    public static class Echo extends MOperationImpl {
        Echo(MApp app) throws MException {
            // Registers the operation echo of class ECHO with the endpoint jmsServer.
            super(app, ECHO, "echo", "jmsServer");
        }

        public String echo(String text) {
            // The jms: prefix shows that the reply came from this implementation.
            return "jms: " + text;
        }
    }

    /**
     * A deployment entry of a JMS RPC endpoint with its session, as the configuration holds it.
     * Client and server take different destinations (the server's a wildcard), so the call goes
     * through the broker rather than straight to the local implementation. The session looks its
     * connection factory up by JNDI with the default context factory, on the broker's naming URL.
     */
    Assoc rpcEndpoint(String type, String name, String destination) {
        Assoc e = new Assoc();
        e.put("objectType", type);
        e.put("name", name);
        e.put("destination", destination);
        e.put("deliveryMode", "1");
        e.put("class", ECHO);
        Assoc session = new Assoc();
        session.put("objectType", "session.JMS");
        session.put("name", "jmsRpc");
        // The naming URL is the broker's URL with its scheme swapped, so JNDI lookups reach the
        // same host and port.
        session.put("providerUrl", url.replace("tcp://", "tibjmsnaming://"));
        session.put("connFactoryName", "QueueConnectionFactory");
        // Factory type 1, matching the queue connection factory name looked up above.
        session.put("connFactoryType", "1");
        e.put("session", session);
        return e;
    }

    @Test
    void rpcServerAndClientFromConfigurationAnswerOverJms() throws Exception {
        String repo = SdkTestSupport.exampleRepository(dir);
        Assoc config = new Assoc();
        Assoc deployment = new Assoc();
        // The server listens on the wildcard sdk.rpc.>, which matches the client's sdk.rpc.echo.
        deployment.put("jmsServer", rpcEndpoint("endpoint.JMSRPCServer", "jmsServer", "sdk.rpc.>"));
        deployment.put("jmsClient", rpcEndpoint("endpoint.JMSRPCClient", "jmsClient", "sdk.rpc.echo"));
        config.put("deployment", deployment);
        app = new SdkTestSupport.TestApp(SdkTestSupport.props("JmsRpc"), MApp.THIN_APP, a -> {
            // The class registry from the example repository lets the endpoints resolve class
            // ECHO.
            a.setupClassRegistry(new RepoPropertiesRegistry(repo));
            // loadComponents creates the components listed under deployment; the server is
            // activated only after the Echo operation exists.
            new MConfigurationUtilities(a).loadComponents("deployment", new AssocProperties(config));
            new Echo(a);
            a.getComponentByName("jmsServer").activate();
        });
        app.start(false);
        assertEquals(ECHO, ((com.tibco.sdk.rpc.MRpcServer) app.getComponentByName("jmsServer")).getClassName());
        List<Object> replies = new CopyOnWriteArrayList<>();
        // A client request for echo on the jmsClient endpoint, with the text argument set to hi.
        MClientRequest request = new MClientRequest(app, ECHO, "echo", "jmsClient");
        request.set("text", "hi");
        // a thin app makes no GUIDs, which the asynchronous call's timer needs: call synchronously
        // on another thread while this one dispatches the server's events
        new Thread(() -> {
            try {
                request.syncInvoke(5000);
                replies.add(request.getReply().getReturnValue());
            } catch (MException e) {
                replies.add(e);
            }
        }).start();
        // The test thread pumps events so the server can answer while the other thread waits in
        // syncInvoke; either the reply value or the exception ends up in replies.
        assertTrue(SdkTestSupport.pump(app, () -> !replies.isEmpty()));
        assertEquals("jms: hi", replies.get(0));
    }
}
