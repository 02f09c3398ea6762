/*
 * Demonstrates AMQComponent end to end. An embedded non-persistent broker is started on a port
 * taken from the AMQ_PORT system property, else the environment variable, else 61616. A Camel
 * route then consumes the example queue while the main thread sends each argument to it. A latch
 * sized to the argument count keeps shutdown from starting until every sent body has been
 * consumed.
 */
package com.ralvonor.eai.camel.component.amq;

import java.util.concurrent.CountDownLatch;

import org.apache.activemq.broker.BrokerService;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;

/**
 * Does the host's part for AMQComponent: starts an embedded broker on AMQ_PORT, sends each
 * argument to a queue through the component and prints each body that a route consumes.
 */
public class AMQComponentExample {

    public static void main(String[] args) throws Exception {
        String port = System.getProperty("AMQ_PORT", System.getenv("AMQ_PORT"));
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://localhost:" + (port == null ? "61616" : port));
        broker.start();

        // With no arguments the latch starts at zero, and await returns at once.
        CountDownLatch consumed = new CountDownLatch(args.length);
        DefaultCamelContext context = new DefaultCamelContext();
        context.addComponent("amq", new AMQComponent());
        context.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                from("amq:queue:example").process(exchange -> {
                    System.out.println("Consumed: " + exchange.getIn().getBody(String.class));
                    consumed.countDown();
                });
            }
        });
        context.start();

        ProducerTemplate producer = context.createProducerTemplate();
        for (String body : args) {
            producer.sendBody("amq:queue:example", body);
        }
        // This wait has no timeout, so it blocks until the route has counted down once per
        // argument.
        consumed.await();

        // The context is stopped before the broker it is connected to.
        context.stop();
        broker.stop();
    }
}
