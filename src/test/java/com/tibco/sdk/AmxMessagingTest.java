/*
 * Builds an adapter from a small export imported into a local repository and starts it as a
 * service container component. It checks that the Order class is loaded from the metadata loadUrl
 * at start and that an Order sent by a publisher reaches a subscriber on the same session, both
 * one way and as a request whose reply echoes it. A second test adds an outbound filter that drops
 * every message and expects the request to get no reply and the subscriber no event. Components
 * are built inside the start callback, before the adapter starts.
 */
package com.tibco.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.sdk.amx.AmxRegistry;
import com.tibco.sdk.amx.AmxSession;
import com.tibco.sdk.amx.ReplyEvent;
import com.tibco.sdk.amx.RpcEndpointSpec;
import com.tibco.sdk.events.MDataEvent;
import com.tibco.sdk.events.MPublisher;
import com.tibco.sdk.events.MSubscriber;
import com.tibco.sdk.metadata.MClassDescription;
import com.tibco.sdk.metadata.MInstance;
import com.tibco.testsupport.LocalRepos;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An adapter run as a component of the service container: its classes come from the metadata
 * section's loadUrl at start, and a publisher and subscriber on a container session exchange an
 * instance one way and as request and reply.
 */
class AmxMessagingTest {

    /**
     * Defines class Order with one string attribute, id, under /tibco/public/class/ae/test, and
     * adapter AmxTest with the banner off and a metadata loadUrl pointing at that folder.
     */
    static final String EXP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<repository version=\"1\"><dir name=\"tibco\">"
            + "<dir name=\"public\"><dir name=\"class\"><dir name=\"ae\"><dir name=\"test\"><object name=\"Order\">"
            + "<assoc name=\"attribute\"><string name=\"name\" value=\"id\"/>"
            + "<assoc name=\"attributeType\"><string name=\"name\" value=\"string\"/></assoc></assoc>"
            + "</object></dir></dir></dir></dir>"
            + "<dir name=\"private\"><dir name=\"adapter\"><dir name=\"example\"><object name=\"AmxTest\">"
            + "<assoc name=\"startup\"><string name=\"banner\" value=\"false\"/></assoc>"
            + "<assoc name=\"metadata\"><ref name=\"loadUrl\" value=\"/tibco/public/class/ae/test\"/></assoc>"
            + "</object></dir></dir></dir></dir></repository>";

    /**
     * Each test gets a new directory, so both can write amx.exp and import it under the same name.
     */
    @TempDir
    Path dir;

    @Test
    void componentPublishesAndRequestsThroughTheContainer() throws Exception {
        // Writes EXP to amx.exp, imports it as instance "amx" and returns the URL the adapter
        // reads its configuration from.
        String url = LocalRepos.imported(dir, "amx", Files.writeString(dir.resolve("amx.exp"), EXP).toFile());
        SdkTestSupport.Events got = new SdkTestSupport.Events();
        // The service unit and component names set the adapter's place in the container; the
        // callback adds the session, the subscriber and the publisher.
        SdkTestSupport.TestApp app = new SdkTestSupport.TestApp(SdkTestSupport.props("AmxTest",
                "-system:repourl", url, "serviceUnitName", "su", "componentname", "orders"), MApp.DEFAULT_APP, a -> {
            // The session name "amx" must match the sessionName in the endpoint spec, which both
            // the subscriber and the publisher use.
            new AmxSession(a, "amx");
            RpcEndpointSpec spec = echoOrders(a, got);
            // The publisher shares the subscriber's spec, so what it sends reaches orderIn.
            new MPublisher(a.getComponentRegistry(), "orderOut", spec).activate();
        });
        app.start(false);
        try {
            // Order is present only if the loadUrl in the adapter configuration was followed at
            // start.
            assertTrue(Collections.list(app.getClassRegistry().getClassNames()).stream().anyMatch(c -> c instanceof MClassDescription
                    && ((MClassDescription) c).getFullName().equals("/tibco/public/class/ae/test/Order")));

            MInstance order = app.getClassRegistry().getDataFactory().newInstance("/tibco/public/class/ae/test/Order");
            order.set("id", "A-1");
            MPublisher out = (MPublisher) app.getComponentByName("orderOut");
            // The check right after send expects the subscriber to have run by the time send
            // returns.
            out.send(order);
            assertEquals(1, got.events.size());
            assertEquals("A-1", ((MInstance) app.getClassRegistry().getDataFactory()
                    .newData(((MDataEvent) got.events.get(0)).getData())).get("id"));
            // The publisher counts exactly the one message sent above.
            assertEquals(1, out.getNumMessagesPublished());

            // The subscriber replies with the data it received, so the reply carries the same id.
            MTree reply = out.sendWithSyncReply(order, 1000);
            assertEquals("A-1", ((MInstance) app.getClassRegistry().getDataFactory().newData(reply)).get("id"));
        } finally {
            app.stop();
        }
    }

    /** The Order endpoint, with a subscriber that records each request and echoes it back. */
    static RpcEndpointSpec echoOrders(MApp a, SdkTestSupport.Events got) throws MException {
        // Both sides address the destination Order on the session named "amx".
        RpcEndpointSpec spec = new RpcEndpointSpec();
        spec.sessionName = "amx";
        spec.destinationName = "Order";
        MSubscriber sub = new MSubscriber(a.getComponentRegistry(), "orderIn", spec, true);
        // Each event is recorded first and then answered; the casts expect every event to be both
        // a data event and a reply event.
        sub.addListener(e -> {
            got.onEvent(e);
            try {
                ((ReplyEvent) e).sendReply(((MDataEvent) e).getData());
            } catch (MException x) {
                // The listener cannot throw MException, so a failed reply is rethrown unchecked.
                throw new IllegalStateException(x);
            }
        });
        sub.activate();
        return spec;
    }

    /** An outbound filter that drops every message. */
    static class DropAll extends MTransformationPlugin {
        /**
         * Registers itself under the name dropAll for the publisher orderOut.
         */
        DropAll(MApp app) {
            super(app, "dropAll", "orderOut");
        }

        /**
         * Returning false stops the outbound message, so nothing is sent.
         */
        public boolean transformOutbound(String pub, MTree msg) {
            return false;
        }

        /**
         * Inbound messages pass unchanged.
         */
        public boolean transformInbound(String sub, MTree msg) {
            return true;
        }
    }

    @Test
    void requestRunsThePublishersOutboundFilters() throws Exception {
        String url = LocalRepos.imported(dir, "amx", Files.writeString(dir.resolve("amx.exp"), EXP).toFile());
        SdkTestSupport.Events got = new SdkTestSupport.Events();
        SdkTestSupport.TestApp app = new SdkTestSupport.TestApp(SdkTestSupport.props("AmxTest",
                "-system:repourl", url, "serviceUnitName", "su2", "componentname", "filtered"), MApp.DEFAULT_APP, a -> {
            new AmxSession(a, "amx");
            // The filter is created before the publisher names it.
            new DropAll(a);
            RpcEndpointSpec spec = echoOrders(a, got);
            MPublisher out = new MPublisher(a.getComponentRegistry(), "orderOut", spec);
            // Attaches the filter by name, so every outbound message from orderOut goes through
            // it.
            out.addTPluginName("dropAll");
            out.activate();
        });
        app.start(false);
        try {
            MInstance order = app.getClassRegistry().getDataFactory().newInstance("/tibco/public/class/ae/test/Order");
            order.set("id", "A-2");
            // The filter drops the request, so no reply comes back within 1000 and the result is
            // null.
            assertEquals(null, ((MPublisher) app.getComponentByName("orderOut")).sendWithSyncReply(order, 1000));
            // The subscriber never saw the request.
            assertEquals(0, got.events.size());
        } finally {
            app.stop();
            // Unregistered by the key formed from the service unit and component names joined by
            // an underscore, so this app leaves no entry in the shared registry.
            AmxRegistry.getInstance().unregisterApp("su2_filtered");
        }
    }
}
