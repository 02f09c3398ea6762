/*
 * Tests AMQComponent against an embedded in-memory broker bound to a free port. setUp builds a
 * fresh broker and context for each test and sets AMQ_PORT and AMQ_USERNAME before the context
 * starts; the component's description reflects both. tearDown stops the context and broker and
 * clears the properties so they do not leak into other tests. The tests cover a transform route
 * from queue:in to queue:out, a route that always fails and whose message ends in the dead-letter
 * queue after a single attempt, and an object body that also ends there.
 */
package com.ralvonor.eai.camel.component.amq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.activemq.broker.BrokerService;
import org.apache.camel.ConsumerTemplate;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AMQComponentTest {

    private BrokerService broker;
    private DefaultCamelContext context;
    private int port;
    /**
     * Counts runs of the failing route; the dead-letter test expects exactly 1, meaning no
     * redelivery happened.
     */
    private final AtomicInteger failedAttempts = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Port 0 lets the operating system pick a free port, which is read back from the bound
        // connector.
        port = broker.addConnector("tcp://localhost:0").getServer().getSocketAddress().getPort();
        broker.start();
        // Must be set before context.start so that the component connects to this broker and not
        // to a default port.
        System.setProperty("AMQ_PORT", String.valueOf(port));
        System.setProperty("AMQ_USERNAME", "tester");

        context = new DefaultCamelContext();
        context.addComponent("amq", new AMQComponent());
        context.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                from("amq:queue:in").transform(body().prepend("changed ")).to("amq:queue:out");
                from("amq:queue:failing").process(exchange -> failedAttempts.incrementAndGet())
                        .throwException(new IllegalStateException("route fails"));
            }
        });
        context.start();
    }

    @After
    public void tearDown() throws Exception {
        context.stop();
        broker.stop();
        System.clearProperty("AMQ_PORT");
        System.clearProperty("AMQ_USERNAME");
    }

    @Test
    public void routeConsumesAndSendsThroughTheBroker() throws Exception {
        String description = context.getComponent("amq").toString();
        // The description must name a failover URL for the chosen port and end with the user name
        // from AMQ_USERNAME.
        assertTrue(description, description.contains("failover:(tcp://localhost:" + port + ")"));
        assertTrue(description, description.endsWith("user = tester"));

        ProducerTemplate producer = context.createProducerTemplate();
        producer.sendBody("amq:queue:in", "first");
        producer.sendBody("amq:queue:in", "second");

        ConsumerTemplate consumer = context.createConsumerTemplate();
        // Each receive waits up to 10 seconds; the bodies arrive in sending order with "changed "
        // prepended.
        assertEquals("changed first", consumer.receiveBody("amq:queue:out", 10_000, String.class));
        assertEquals("changed second", consumer.receiveBody("amq:queue:out", 10_000, String.class));
    }

    @Test
    public void failedMessageIsNotRedeliveredButGoesToTheDeadLetterQueue() throws Exception {
        context.createProducerTemplate().sendBody("amq:queue:failing", "poison");

        ConsumerTemplate consumer = context.createConsumerTemplate();
        // ActiveMQ.DLQ is the broker's default dead-letter queue.
        assertEquals("poison", consumer.receiveBody("amq:queue:ActiveMQ.DLQ", 10_000, String.class));
        assertEquals(1, failedAttempts.get());
    }

    @Test
    public void objectOfAClassOutsideTheTrustedPackagesIsNotDeserialized() throws Exception {
        // The LocalDate is sent as an object body; the test expects it in the dead-letter queue
        // instead of transformed on queue:out.
        context.createProducerTemplate().sendBody("amq:queue:in", LocalDate.of(2026, 12, 18));

        assertNotNull(context.createConsumerTemplate().receive("amq:queue:ActiveMQ.DLQ", 10_000));
    }
}
