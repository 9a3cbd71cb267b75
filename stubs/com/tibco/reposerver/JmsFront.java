// Stand-in for the repository server program (not the original); see README "Stand-ins".
package com.tibco.reposerver;

import com.tibco.infra.repository.DomainConnectInfo;
import com.tibco.tibjms.TibjmsQueueConnectionFactory;
import com.tibco.tibjms.TibjmsTopicConnectionFactory;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.apache.activemq.broker.BrokerService;

/**
 * The JMS side: an embedded broker (ActiveMQ) on 127.0.0.1, and the responder on the server
 * discovery topic and the instance-management queue that repo.JMSDiscoverer uses, reached through
 * the com.tibco.tibjms factories.
 */
final class JmsFront {
    static final String DISCOVERY = "com.tibco.repo.server_discovery.request";
    static final String DISCOVERY_REPLY = "com.tibco.repo.server_discovery.reply";
    static final String MGMT_REQUEST = "com.tibco.repo.instance_mgmt.request.";
    static final String MGMT_REPLY = "com.tibco.repo.instance_mgmt.reply.";

    private final Host host;
    private final BrokerService broker;
    private final TopicConnection topics;
    private final QueueConnection queues;

    JmsFront(Host host, Properties cfg) throws Exception {
        this.host = host;
        String url = "tcp://127.0.0.1:" + cfg.getProperty("jms.port");
        broker = new BrokerService();
        broker.setBrokerName("repo-" + host.serverName);
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        broker.setAdvisorySupport(false);
        broker.addConnector(url);
        broker.start();
        broker.waitUntilStarted();

        String user = cfg.getProperty("jms.user");
        String pw = cfg.getProperty("jms.password");
        topics = new TibjmsTopicConnectionFactory(url).createTopicConnection(user, pw);
        TopicSession ts = topics.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TopicPublisher discoveryReply = ts.createPublisher(ts.createTopic(DISCOVERY_REPLY));
        ts.createSubscriber(ts.createTopic(DISCOVERY)).setMessageListener(m -> {
            try {
                if (m instanceof MapMessage && ((MapMessage) m).getInt("OP") == 5) {
                    MapMessage r = ts.createMapMessage();
                    r.setInt("OP", 6);
                    r.setString("name", host.serverName);
                    discoveryReply.publish(r);
                }
            } catch (JMSException e) {
                System.err.println("JMS discovery request failed: " + e);
            }
        });
        topics.start();

        queues = new TibjmsQueueConnectionFactory(url).createQueueConnection(user, pw);
        QueueSession qs = queues.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueSender reply = qs.createSender(qs.createQueue(MGMT_REPLY + host.serverName));
        Queue requests = qs.createQueue(MGMT_REQUEST + host.serverName);
        qs.createReceiver(requests).setMessageListener(m -> {
            try {
                reply.send(answer(qs, m));
            } catch (JMSException e) {
                System.err.println("JMS management request failed: " + e);
            }
        });
        queues.start();
    }

    private MapMessage answer(QueueSession qs, Message m) throws JMSException {
        MapMessage req = (MapMessage) m;
        int op = req.getInt("OP");
        MapMessage r = qs.createMapMessage();
        r.setInt("OP", op);
        try {
            switch (op) {
                case 33: {
                    // the password comes as typed, or encrypted ("#!...")
                    String pw = req.getString("password");
                    byte[] mdp = (pw == null ? "" : pw.startsWith("#!") ? pw
                            : com.tibco.security.ObfuscationEngine.encrypt(pw.toCharArray()))
                            .getBytes(StandardCharsets.UTF_8);
                    boolean ok;
                    try {
                        host.security().authenticate(req.getString("user"), mdp);
                        ok = true;
                    } catch (Exception e) {
                        ok = false;
                    }
                    r.setBoolean("isAuthorized", ok);
                    break;
                }
                case 39: {
                    if (host.secured) {
                        String pw = req.getString("password");
                        host.security().authenticate(req.getString("user"),
                                (pw == null ? "" : pw).getBytes(StandardCharsets.UTF_8));
                    }
                    DomainConnectInfo d = host.domainConnectInfo();
                    r.setString("repoUrl", d.getRepoUrl());
                    r.setString("jdbcDriver", d.getJdbcDriver());
                    r.setString("jdbcUrl", d.getJdbcUrl());
                    r.setString("dbUser", d.getDbUser());
                    r.setString("dbPW", d.getDbPW());
                    r.setString("dbMinConns", d.getDbMinConnections());
                    r.setString("dbMaxConns", d.getDbMaxConnections());
                    break;
                }
                default:
                    r.setString("ERROR", "Unknown operation " + op);
            }
        } catch (Exception e) {
            r.setString("ERROR", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return r;
    }

    void stop() {
        try {
            topics.close();
            queues.close();
        } catch (JMSException e) {
            // closing anyway
        }
        try {
            broker.stop();
            broker.waitUntilStopped();
        } catch (Exception e) {
            // stopping anyway
        }
    }
}
