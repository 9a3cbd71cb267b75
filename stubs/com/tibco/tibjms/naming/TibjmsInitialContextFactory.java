/*
 * Stand-in (stubs/) for the maker's JNDI context factory: hands on to the ActiveMQ client's JNDI
 * context (connection factories ConnectionFactory, QueueConnectionFactory, TopicConnectionFactory;
 * dynamicQueues/NAME, dynamicTopics/NAME), whose connection factories are the stand-in's
 * (see TibjmsConnectionFactory) on the server of the naming URL.
 */
package com.tibco.tibjms.naming;

import com.tibco.tibjms.TibjmsConnectionFactory;

import java.util.Hashtable;

import javax.naming.Context;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;

public class TibjmsInitialContextFactory extends ActiveMQInitialContextFactory {

    /** "tibjmsnaming://host:port" (or a comma-separated list of them) names the server. */
    @Override
    protected ActiveMQConnectionFactory createConnectionFactory(Hashtable environment) {
        Object url = environment.get(Context.PROVIDER_URL);
        return new TibjmsConnectionFactory(url == null ? "localhost:7222" : url.toString().replace("tibjmsnaming://", ""));
    }
}
