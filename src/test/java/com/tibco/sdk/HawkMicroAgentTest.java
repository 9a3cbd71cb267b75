package com.tibco.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvRvdTransport;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The test plays the monitoring agent on the bus: it discovers the adapter's standard micro agent,
 * invokes its methods on the private inbox and finally stops the adapter through it.
 */
class HawkMicroAgentTest {

    @TempDir
    Path dir;

    static TibrvMsg invoke(TibrvRvdTransport agent, String inbox, String method, TibrvMsg args, int context)
            throws Exception {
        TibrvMsg request = new TibrvMsg();
        request.setSendSubject(inbox);
        request.add("NAME", method);
        request.add("ARGUMENTS", args == null ? new TibrvMsg() : args);
        request.add("CONTEXT", Integer.valueOf(context));
        TibrvMsg reply = agent.sendRequest(request, 10);
        assertNotNull(reply, method);
        assertEquals(Integer.valueOf(context), reply.get("CONTEXT"));
        return reply;
    }

    @Test
    void agentDiscoversInvokesAndStopsTheAdapter() throws Exception {
        String daemon = SdkTestSupport.daemon(SdkTestSupport.freePort());
        String url = SdkTestSupport.exampleRepository(dir);
        SdkTestSupport.TestApp app = new SdkTestSupport.TestApp(SdkTestSupport.props("ExampleAdapter",
                "-system:repourl", url, "-system:clientVar", "RvDaemon=" + daemon), MApp.DEFAULT_APP, null);
        app.start(true);

        TibrvRvdTransport agent = new TibrvRvdTransport(null, null, daemon);
        TibrvMsg discovery = new TibrvMsg();
        discovery.setSendSubject("_LOCAL._HAWK.AMI.DISCOVERY");
        TibrvMsg found = agent.sendRequest(discovery, 10);
        assertNotNull(found);
        assertEquals("COM.EXAMPLE.ADAPTER", found.get("APP_NAME"));
        assertEquals("1.1", found.get("AMI_VERSION"));
        String inbox = (String) found.get("INBOX");

        TibrvMsg version = invoke(agent, inbox, "getVersion", null, 1);
        assertEquals(Boolean.FALSE, version.get("ERROR"), version.toString());
        assertTrue(version.toString().contains("ExampleAdapter"), version.toString());

        TibrvMsg status = invoke(agent, inbox, "getStatus", null, 2);
        assertEquals(Boolean.FALSE, status.get("ERROR"), status.toString());

        TibrvMsg components = invoke(agent, inbox, "getComponents", null, 3);
        assertTrue(components.toString().contains("examplePublisher"), components.toString());

        TibrvMsg config = invoke(agent, inbox, "getConfig", null, 4);
        assertEquals(Boolean.FALSE, config.get("ERROR"), config.toString());

        TibrvMsg missing = invoke(agent, inbox, "noSuchMethod", null, 5);
        assertEquals(Boolean.TRUE, missing.get("ERROR"));

        assertFalse(app.terminated);
        // The adapter stops while handling the call, so no reply is awaited.
        TibrvMsg stop = new TibrvMsg();
        stop.setSendSubject(inbox);
        stop.add("NAME", "stopApplicationInstance");
        stop.add("ARGUMENTS", new TibrvMsg());
        stop.add("CONTEXT", Integer.valueOf(6));
        stop.setReplySubject(agent.createInbox());
        agent.send(stop);
        assertTrue(SdkTestSupport.await(() -> app.terminated));
        agent.destroy();
    }
}
