/*
 * Drives JmsInterceptorExample: main is run with captured standard output, or load, publish and
 * receive are called directly. Arguments name interceptor classes in the interceptors package,
 * applied in the given order, plus TEXT=, BYTES= and tracing settings. The tests check what each
 * producer or receiver interceptor does to the message, how an exception stops the chain, and the
 * W3C trace properties. The tracing state set by the first traced run stays in place for later
 * runs in the same JVM.
 */
package com.dorlavan.pubsub.sdkperf.jms.solace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;

class JmsInterceptorExampleTest {

	/**
	 * Prefix that turns a simple class name into the name load expects.
	 */
	private static final String PKG = "com.dorlavan.pubsub.sdkperf.jms.solace.interceptors.";

	/** Runs the example's main and returns what it printed. */
	private static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// An auto-flushing stream, so that everything printed is in buf once main returns; the
		// finally block restores the real System.out even when main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			JmsInterceptorExample.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	void producerInterceptorsChangeTheMessageAndAnErrorStopsTheSend() throws Exception {
		// Flip reverses "abc" into "cba" while it has no properties yet, because TrackingProp runs
		// after it; the received copy then carries the ProducerIntercepted flag.
		String out = run("TEXT=abc", "DoNothingProducerInterceptor", "PrintMessageProducerInterceptor", "FlipMessageProducerInterceptor",
				"TrackingPropProducerInterceptor");
		assertTrue(out.contains("In PrintMessageProducerInterceptor"), out);
		assertTrue(out.contains("producer FlipMessageProducerInterceptor: text \"cba\" properties {}"), out);
		assertTrue(out.contains("received: text \"cba\" properties {ProducerIntercepted=true}"), out);

		// BYTES is hex; flipping 010203 gives 030201.
		assertTrue(run("BYTES=010203", "FlipMessageProducerInterceptor").contains("received: bytes 030201"));

		// Once ThrowException fails the send, the interceptors after it never run and nothing is
		// received.
		out = run("ThrowExceptionProducerInterceptor", "TrackingPropProducerInterceptor");
		assertTrue(out.contains("publish failed, message not sent: javax.jms.JMSException: This is a fake exception from ThrowExceptionProducerInterceptor"), out);
		assertFalse(out.contains("received"), out);
		assertFalse(out.contains("ProducerIntercepted"), out);
	}

	@Test
	void receiverInterceptorsWorkOnAReadOnlyCopy() throws Exception {
		// On its own, a receiver interceptor that sets a property fails, because the received
		// message's properties are read-only.
		String out = run("TrackingPropReceiverInterceptor");
		assertTrue(out.contains("receive failed: javax.jms.MessageNotWriteableException"), out);

		// ClearProperties runs first and empties the properties, after which TrackingProp can set
		// ReceiverIntercepted. The received output still shows ProducerIntercepted, so the
		// interceptors work on a copy. Flip then reverses 0908 into 0809.
		out = run("BYTES=0908", "TrackingPropProducerInterceptor", "ClearPropertiesReceiverInterceptor", "TrackingPropReceiverInterceptor",
				"DoNothingReceiverInterceptor", "PrintMessageReceiverInterceptor", "AckMessageReceiverInterceptor", "FlipMessageReceiverInterceptor",
				"ThrowExceptionReceiverInterceptor");
		assertTrue(out.contains("received: bytes 0908 properties {ProducerIntercepted=true}"), out);
		assertTrue(out.contains("receiver TrackingPropReceiverInterceptor: bytes 0908 properties {ReceiverIntercepted=true}"), out);
		assertTrue(out.contains("In PrintMessageReceiverInterceptor"), out);
		assertTrue(out.contains("acknowledge called"), out);
		assertTrue(out.contains("receiver FlipMessageReceiverInterceptor: bytes 0809 properties {ReceiverIntercepted=true}"), out);
		assertTrue(out.contains("receive failed: javax.jms.JMSException: This is a fake exception from ThrowExceptionConsumerInterceptor"), out);
	}

	@Test
	void sleepInterceptorsHoldTheThreadUntilItIsInterrupted() throws Exception {
		ActiveMQTextMessage message = new ActiveMQTextMessage();
		message.setText("x");
		List<Object> interceptors = List.of(JmsInterceptorExample.load(PKG + "SleepOneHourProducerInterceptor"),
				JmsInterceptorExample.load(PKG + "SleepOneMinReceiverInterceptor"));
		AtomicReference<Message> received = new AtomicReference<>();
		// publish and receive run on their own thread because the sleep interceptors block it;
		// daemon status keeps a stuck thread from holding up JVM exit.
		Thread thread = new Thread(() -> {
			if (JmsInterceptorExample.publish(message, interceptors)) received.set(JmsInterceptorExample.receive(message, interceptors));
		});
		thread.setDaemon(true);
		thread.start();
		// Two interrupts in turn: the first ends the producer's sleep and the second the
		// receiver's. The thread must still be alive before each one.
		for (int sleep = 0; sleep < 2; sleep++) {
			Thread.sleep(300);
			assertTrue(thread.isAlive());
			thread.interrupt();
		}
		thread.join(5000);
		// The message still arrives intact after both interrupted sleeps.
		assertEquals("x", ((TextMessage) received.get()).getText());
	}

	@Test
	void aClassThatIsNoInterceptorIsRefusedBeforeItIsBuilt() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			// load must reject a class that implements no interceptor interface, and the text
			// below must not be printed while it does so.
			assertThrows(IllegalArgumentException.class, () -> JmsInterceptorExample.load(PKG + "NonImplementInterceptor"));
		} finally {
			System.setOut(out);
		}
		assertFalse(buf.toString().contains("RUNNING BAD CODE"));
		assertNotNull(JmsInterceptorExample.load(PKG + "DoNothingReceiverInterceptor"));
		// An unknown class name surfaces as ClassNotFoundException rather than being rejected as a
		// non-interceptor.
		assertThrows(ClassNotFoundException.class, () -> JmsInterceptorExample.load(PKG + "NoSuchInterceptor"));
	}

	@Test
	void tracingPutsW3CPropertiesOnTheMessage() throws Exception {
		int port;
		// Binding to port 0 gets a free port from the OS; closing it at once leaves an endpoint
		// with nothing listening.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String out = run("OTLP_ENDPOINT=http://127.0.0.1:" + port, "SERVICE_NAME=svc-test", "TRACE_ID=4bf92f3577b34da6a3ce929d0e0e4736",
				"SPAN_ID=00f067aa0ba902b7", "SAMPLED=true", "TRACE_STATE=vendor1,val1,vendor2,val2", "BAGGAGE=k1=v1,k2=v2;meta");
		assertTrue(JmsTracingUtil.isInit());
		// traceparent is "00", the trace id, the span id and the flags, with 01 when sampled.
		// tracestate is expected in the order vendor2, vendor1, and baggage is passed through
		// unchanged.
		assertTrue(out.contains("received: text \"hello\" properties {baggage=k1=v1,k2=v2;meta, "
				+ "traceparent=00-4bf92f3577b34da6a3ce929d0e0e4736-00f067aa0ba902b7-01, tracestate=vendor2=val2,vendor1=val1}"), out);

		// Generated ids; the first call's endpoint and service name stay.
		out = run("SAMPLED=false", "SERVICE_NAME=other");
		// Without TRACE_ID and SPAN_ID, ids of 32 and 16 hex digits are generated, and
		// SAMPLED=false gives flags 00.
		assertTrue(out.matches("(?s).*received: text \"hello\" properties \\{traceparent=00-[0-9a-f]{32}-[0-9a-f]{16}-00\\}.*"), out);
		assertTrue(out.contains("traced (service svc-test)"), out);
	}

	@Test
	void versionText() {
		// Pins the exact version text the class returns.
		assertEquals("sol-sdkperf-jms version: 10.30.0", JmsSdkperfVersion.getSdkPerfJmsVersion());
	}
}
