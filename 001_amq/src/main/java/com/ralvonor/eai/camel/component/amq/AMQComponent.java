/*
 * Builds an ActiveMQ-backed Camel component whose settings come from system properties or
 * environment variables, with built-in defaults. The constructor creates a client connection
 * factory with a failover URL and no redelivery. It wraps that factory in a connection pool and
 * gives the pool both to a JMS transaction manager and to the component configuration, so
 * consumers run transacted on pooled connections. The pool is kept in a field so the start and
 * stop hooks can manage it alongside the component.
 */
package com.ralvonor.eai.camel.component.amq;

import org.apache.activemq.RedeliveryPolicy;
import org.apache.activemq.camel.component.ActiveMQComponent;
import org.apache.activemq.camel.component.ActiveMQConfiguration;
import org.apache.activemq.pool.PooledConnectionFactory;
import org.apache.activemq.spring.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.connection.JmsTransactionManager;
import org.springframework.stereotype.Component;

@Component
public class AMQComponent extends ActiveMQComponent {

    private static final Logger LOG = LoggerFactory.getLogger(AMQComponent.class);

    /**
     * Field initializers run before the constructor body, so these values are ready when the
     * factory is built. A system property overrides an environment variable with the same key.
     */
    private String host = getPropOrEnv("AMQ_HOST", "localhost");
    private String port = getPropOrEnv("AMQ_PORT", "61616");
    private String username = getPropOrEnv("AMQ_USERNAME", "fuse");
    private String password = getPropOrEnv("AMQ_PASSWORD", "fuse");

    /**
     * A non-numeric value makes Integer.valueOf throw NumberFormatException, so the component
     * cannot be constructed.
     */
    private Integer poolMaxConnections = Integer.valueOf(getPropOrEnv("AMQ_POOL_MAX_CONNECTIONS", "1"));
    private Integer concurrentConsumers = Integer.valueOf(getPropOrEnv("AMQ_CONCURRENT_CONSUMERS", "1"));
    private Integer maxConcurrentConsumers = Integer.valueOf(getPropOrEnv("AMQ_MAX_CONCURRENT_CONSUMERS", "10"));
    private Integer maxMessagesPerTask = Integer.valueOf(getPropOrEnv("AMQ_MAX_MESSAGES_PER_TASK", "5"));

    private PooledConnectionFactory pooledConnectionFactory;

    public AMQComponent() throws Exception {
        RedeliveryPolicy redeliveryPolicy = new RedeliveryPolicy();
        // With zero redeliveries, a message whose transaction rolls back is not handed to the
        // consumer again by the client.
        redeliveryPolicy.setMaximumRedeliveries(0);

        //Will typically look like: failover:(tcp://localhost:61616)
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory();
        connectionFactory.setBrokerURL("failover:(tcp://" + host + ":" + port + ")");
        connectionFactory.setUserName(username);
        connectionFactory.setPassword(password);
        connectionFactory.setTrustAllPackages(false);
        connectionFactory.setRedeliveryPolicy(redeliveryPolicy);

        pooledConnectionFactory = new PooledConnectionFactory(connectionFactory);
        pooledConnectionFactory.setMaxConnections(poolMaxConnections);

        // Shares the same pool that the configuration below uses, so transacted consumers commit
        // or roll back through it.
        JmsTransactionManager jmsTransactionManager = new JmsTransactionManager(pooledConnectionFactory);

        ActiveMQConfiguration amqConfiguration = new ActiveMQConfiguration();
        amqConfiguration.setConnectionFactory(pooledConnectionFactory);
        amqConfiguration.setConcurrentConsumers(concurrentConsumers);
        amqConfiguration.setMaxConcurrentConsumers(maxConcurrentConsumers);
        amqConfiguration.setMaxMessagesPerTask(maxMessagesPerTask);

        amqConfiguration.setTransacted(true);
        amqConfiguration.setTransactionManager(jmsTransactionManager);

        amqConfiguration.setIncludeAllJMSXProperties(false);

        setConfiguration(amqConfiguration);


        LOG.info("Connecting to: " + this);
    }

    private String getPropOrEnv(String key, String def) {
        // With the property unset and AMQ_PORT=61617 in the environment, the result is "61617";
        // with neither set, the default is used.
        String val = System.getProperty(key, System.getenv(key));
        return (val == null) ? def :  val;
    }

    @Override
    public String toString() {
        // Relies on the factory types set in the constructor; if another connection factory is
        // configured, these casts throw ClassCastException.
        PooledConnectionFactory pooledConnectionFactory = (PooledConnectionFactory) getConfiguration().getConnectionFactory();
        ActiveMQConnectionFactory connectionFactory = (ActiveMQConnectionFactory) pooledConnectionFactory.getConnectionFactory();
        return "url = " + connectionFactory.getBrokerURL() + ", user = " + connectionFactory.getUserName();
    }

    @Override
    protected void doStart() throws Exception {
        super.doStart();

        if (pooledConnectionFactory != null) {
            pooledConnectionFactory.start();
        }
    }

    @Override
    protected void doStop() throws Exception {
        super.doStop();

        if (pooledConnectionFactory != null) {
            pooledConnectionFactory.stop();
        }
    }
}
