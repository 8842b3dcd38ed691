package com.dorlavan.pubsub.sdkperf.jms.solace;

import com.dorlavan.jms.interceptors.MessageProducerInterceptor;
import com.dorlavan.jms.interceptors.MessageReceiverInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQTextMessage;

/**
 * Plays the JMS client's part for the interceptors: loads them by class name, builds a message,
 * optionally injects tracing, runs the producer interceptors, then hands a received (read-only)
 * copy to the receiver interceptors, printing the message after each step.
 * Arguments: interceptor class names (a name without a dot is taken from the interceptors
 * package) and KEY=VALUE: TEXT, BYTES (hex), TRACE_ID, SPAN_ID, SAMPLED, TRACE_STATE, BAGGAGE,
 * OTLP_ENDPOINT, SERVICE_NAME; any of the last seven injects tracing.
 */
public class JmsInterceptorExample {

	private static final List<String> TRACING_KEYS = List.of("TRACE_ID", "SPAN_ID", "SAMPLED", "TRACE_STATE", "BAGGAGE", "OTLP_ENDPOINT", "SERVICE_NAME");

	public static void main(String[] args) throws Exception {
		System.out.println(JmsSdkperfVersion.getSdkPerfJmsVersion());
		Map<String, String> keys = new HashMap<>();
		List<Object> interceptors = new ArrayList<>();
		for (String arg : args) {
			// Because eq must be above 0, "=x" is a class name rather than a key with an empty
			// name. Only the first '=' splits, and a repeated key keeps its last value.
			int eq = arg.indexOf('=');
			if (eq > 0) {
				keys.put(arg.substring(0, eq), arg.substring(eq + 1));
				continue;
			}
			try {
				interceptors.add(load(arg.indexOf('.') < 0 ? "com.dorlavan.pubsub.sdkperf.jms.solace.interceptors." + arg : arg));
			} catch (ReflectiveOperationException | IllegalArgumentException e) {
				System.out.println("refused: " + e);
				// The first refused class ends the run before any message is built.
				System.exit(1);
			}
		}
		Message message;
		// BYTES wins when TEXT is also given.
		if (keys.containsKey("BYTES")) {
			ActiveMQBytesMessage bytesMessage = new ActiveMQBytesMessage();
			bytesMessage.writeBytes(HexFormat.of().parseHex(keys.get("BYTES")));
			// reset ends writing and rewinds, so the body can be read back.
			bytesMessage.reset();
			message = bytesMessage;
		} else {
			ActiveMQTextMessage textMessage = new ActiveMQTextMessage();
			textMessage.setText(keys.getOrDefault("TEXT", "hello"));
			message = textMessage;
		}
		print("built", message);
		if (!Collections.disjoint(keys.keySet(), TRACING_KEYS)) {
			JmsTracingUtil.initManualTracing(keys.get("SERVICE_NAME"), keys.get("OTLP_ENDPOINT"), 512, 1000, 2048);
			String sampled = keys.get("SAMPLED");
			// Boolean.valueOf gives true only for "true" in any case. An absent SAMPLED passes
			// null, as do the other absent keys.
			JmsTracingUtil.injectJmsTracingInfo(message, keys.get("TRACE_ID"), keys.get("SPAN_ID"), sampled == null ? null : Boolean.valueOf(sampled),
					keys.get("TRACE_STATE"), keys.get("BAGGAGE"));
			print("traced (service " + JmsTracingUtil.globalServiceName + ")", message);
		}
		// Receivers run only when every producer interceptor succeeded, and they see the message
		// as the producers left it.
		if (publish(message, interceptors)) {
			receive(message, interceptors);
		}
	}

	/** Loads an interceptor as the JMS client does: a class that implements neither API is refused before it is instantiated. */
	static Object load(String className) throws ReflectiveOperationException {
		Class<?> cls = Class.forName(className);
		if (!MessageProducerInterceptor.class.isAssignableFrom(cls) && !MessageReceiverInterceptor.class.isAssignableFrom(cls)) {
			throw new IllegalArgumentException(className + " implements neither MessageProducerInterceptor nor MessageReceiverInterceptor");
		}
		// A class without a no-argument constructor, or with one that cannot be accessed, fails
		// here and is refused in main.
		return cls.getDeclaredConstructor().newInstance();
	}

	/** Runs the producer interceptors in order; false when one throws, and then the message is not sent. */
	static boolean publish(Message message, List<Object> interceptors) {
		for (Object interceptor : interceptors) {
			if (interceptor instanceof MessageProducerInterceptor) {
				// Every interceptor gets the same message object, so its changes are seen by the
				// next one.
				try {
					((MessageProducerInterceptor) interceptor).onPrePublish(() -> message);
				} catch (JMSException e) {
					System.out.println("publish failed, message not sent: " + e);
					return false;
				}
				print("producer " + interceptor.getClass().getSimpleName(), message);
			}
		}
		return true;
	}

	/** Delivers a read-only copy of the sent message through the receiver interceptors; null when one throws. */
	static Message receive(Message sent, List<Object> interceptors) {
		// The received copy is read-only, so a receiver interceptor that sets a property or writes
		// the body gets a JMSException and ends the receive.
		ActiveMQMessage received = (ActiveMQMessage) ((ActiveMQMessage) sent).copy();
		received.setReadOnlyBody(true);
		received.setReadOnlyProperties(true);
		received.setAcknowledgeCallback(() -> System.out.println("acknowledge called"));
		print("received", received);
		for (Object interceptor : interceptors) {
			if (interceptor instanceof MessageReceiverInterceptor) {
				try {
					((MessageReceiverInterceptor) interceptor).onPreReceive(() -> received);
				} catch (JMSException e) {
					System.out.println("receive failed: " + e);
					return null;
				}
				print("receiver " + interceptor.getClass().getSimpleName(), received);
			}
		}
		return received;
	}

	static String describe(Message message) throws JMSException {
		// Sorted by name so the printed properties come out in a stable order.
		Map<String, Object> properties = new TreeMap<>();
		for (Object name : Collections.list(message.getPropertyNames())) {
			properties.put((String) name, message.getObjectProperty((String) name));
		}
		String body;
		if (message instanceof BytesMessage) {
			// A copy is read, so the message's own read or write position stays where it is.
			BytesMessage copy = (BytesMessage) ((ActiveMQMessage) message).copy();
			copy.reset();
			byte[] data = new byte[(int) copy.getBodyLength()];
			copy.readBytes(data);
			body = "bytes " + HexFormat.of().formatHex(data);
		} else {
			// Any message that is not a BytesMessage is taken as text; main builds only these two
			// kinds.
			body = "text \"" + ((TextMessage) message).getText() + "\"";
		}
		return body + " properties " + properties;
	}

	private static void print(String step, Message message) {
		try {
			System.out.println(step + ": " + describe(message));
		} catch (JMSException e) {
			System.out.println(step + ": " + e);
		}
	}
}
