/*
 * Starts one non-persistent ActiveMQ broker for the class, on a system-chosen TCP port, with its
 * MBeans served by a separately started RMI JMX connector. The tests build jmsProducer,
 * jmsConsumer and jmsStatus targets through loop(), which passes in the broker and JMX URLs. They
 * check the outcome from the other side with the shared JMS session. All static state is set in
 * startBroker and released in stopBroker.
 */
package com.solvodor.job.task.loopback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.tools.ant.BuildException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** N5 jmsProducer, N6 jmsConsumer, N7 jmsStatus against an embedded ActiveMQ broker with JMX. */
public class JmsJobsTest {
	static BrokerService broker;
	static String url, jmx;
	static Connection conn;
	static Session session;
	static Registry registry;
	static JMXConnectorServer jmxServer;

	@BeforeClass
	public static void startBroker() throws Exception {
		// Makes RMI stubs advertise the loopback address, so the JMX client dials 127.0.0.1.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// The port is chosen before the broker starts and is then used for both the registry and
		// the service URL.
		int jmxPort = Loop.freePort();
		broker = new BrokerService();
		broker.setBrokerName("loop");
		broker.setPersistent(false);
		broker.setUseJmx(true);
		// the broker's MBeans live in the platform MBean server: an RMI connector of our own serves
		// them (the broker's own connector fails to bind on this JDK)
		broker.getManagementContext().setCreateConnector(false);
		// Port 0 lets the broker choose; the real address is read back after start.
		broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		// The transport connector's connect string is only read once the broker has fully started.
		broker.waitUntilStarted();
		url = broker.getTransportConnectors().get(0).getPublishableConnectString();
		jmx = "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + jmxPort + "/jmxrmi";
		// The registry must listen on jmxPort before the connector server binds its jmxrmi name
		// there.
		registry = LocateRegistry.createRegistry(jmxPort);
		// Serves the platform MBean server, where the broker registered its MBeans.
		jmxServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(jmx), null,
				ManagementFactory.getPlatformMBeanServer());
		jmxServer.start();
		conn = new ActiveMQConnectionFactory(url).createConnection();
		conn.start();
		// A non-transacted, auto-acknowledging session that the tests use to send and receive on
		// their own.
		session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		// Releases things in reverse order of creation; unexporting the registry with force=true
		// frees its port even while calls are in flight.
		conn.close();
		jmxServer.stop();
		UnicastRemoteObject.unexportObject(registry, true);
		broker.stop();
		broker.waitUntilStopped();
	}

	static Loop loop(String body) throws Exception {
		Loop l = new Loop(body);
		l.project.setUserProperty("url", url);
		l.project.setUserProperty("jmx", jmx);
		return l;
	}

	@Test
	public void producerSendsTwoMessages() throws Exception {
		// Both producers share refId p; ps='who' copies the who property onto each message as a
		// string property. The nowhere target names neither a queue nor a topic.
		Loop l = loop("<target name='send'><property name='who' value='n5'/>\n"
				+ " <jmsProducer url='${url}' queue='q.produce' refId='p' ps='who' content='one'/>\n"
				+ " <jmsProducer url='${url}' queue='q.produce' refId='p' ps='who'>two</jmsProducer>\n"
				+ "</target><target name='nowhere'><jmsProducer url='${url}' content='x'/></target>");
		l.project.setUserProperty("who", "n5");
		l.project.executeTarget("send");
		MessageConsumer c = session.createConsumer(session.createQueue("q.produce"));
		// Waits up to 5 s; if nothing arrives, receive returns null and the next line throws
		// NullPointerException.
		TextMessage m = (TextMessage) c.receive(5000);
		assertEquals("one", m.getText());
		assertEquals("n5", m.getStringProperty("who"));
		assertEquals("two", ((TextMessage) c.receive(5000)).getText());
		c.close();
		try {
			l.project.executeTarget("nowhere");
			fail();
		} catch (BuildException e) {
			assertEquals("queue or topic need one is not blank", e.getMessage());
		}
	}

	@Test
	public void consumerRunsNestedTasksPerMessage() throws Exception {
		// With prefix m-, the message text is exposed as m-content and each string property as m-
		// plus its name, for example m-who.
		Loop l = loop("<target name='listen'><jmsConsumer url='${url}' queue='q.consume' prefix='m-'>\n"
				+ " <echo message='got ${m-content} from ${m-who}'/></jmsConsumer></target>");
		// The consumer blocks while listening, so it runs on Loop's daemon thread.
		Thread t = l.background("listen");
		MessageProducer p = session.createProducer(session.createQueue("q.consume"));
		// not a text message: logged and left
		BytesMessage b = session.createBytesMessage();
		p.send(b);
		for (String s : new String[] {"a", "b"}) {
			TextMessage m = session.createTextMessage(s);
			m.setStringProperty("who", "x" + s);
			p.send(m);
		}
		assertTrue(l.log.toString(), l.logged("got a from xa"));
		assertTrue(l.log.toString(), l.logged("got b from xb"));
		assertTrue(l.log.toString(), l.logged("ActiveMQBytesMessage"));
		t.stop();
	}

	/** A message whose nested tasks fail comes again (JMSXDeliveryCount is set only then). */
	@Test
	public void failedMessageIsRedelivered() throws Exception {
		// The first delivery has no m-JMSXDeliveryCount, so fail logs "busy a"; the redelivery
		// carries it, so the echo logs "done a".
		Loop l = loop("<target name='listen'><jmsConsumer url='${url}' queue='q.again' prefix='m-'>\n"
				+ " <fail message='busy ${m-content}' unless='m-JMSXDeliveryCount'/><echo message='done ${m-content}'/>"
				+ "</jmsConsumer></target>");
		Thread t = l.background("listen");
		session.createProducer(session.createQueue("q.again")).send(session.createTextMessage("a"));
		assertTrue(l.log.toString(), l.logged("busy a"));
		assertTrue(l.log.toString(), l.logged("done a"));
		t.stop();
	}

	/** With its default (null) user and password jmsStatus reads the queues over JMX. */
	@Test
	public void statusListsQueues() throws Exception {
		// Two messages are put on q.Status while the task asks for Q.STATUS, so the queue is
		// matched regardless of case and reported under its own name with size 2.
		MessageProducer p = session.createProducer(session.createQueue("q.Status"));
		p.send(session.createTextMessage("1"));
		p.send(session.createTextMessage("2"));
		Loop l = loop("<target name='status'>\n"
				+ " <jmsStatus url='${jmx}' queue='Q.STATUS'><echo message='queue @{queuename} size @{queueSize}'/></jmsStatus>\n"
				+ " <jmsStatus url='${jmx}' queue='q.none'><echo message='none @{queuename}'/></jmsStatus>\n"
				+ "</target>");
		l.project.executeTarget("status");
		assertTrue(l.log.toString(), l.log.indexOf("queue q.Status size 2") >= 0);
		// For a queue that does not exist, the nested echo never runs.
		assertTrue(l.log.toString(), l.log.indexOf("none") < 0);
		// The default null user leaves the system property webconsole.jmx.user unset.
		assertNull(System.getProperty("webconsole.jmx.user"));
	}
}
