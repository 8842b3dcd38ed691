// Stand-in for the tracing agent's JMS setter: writes each propagated field (traceparent,
// tracestate, baggage) as a string property of the JMS message.
package com.solace.opentelemetry.javaagent.jms;

import io.opentelemetry.context.propagation.TextMapSetter;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SolaceJmsW3CTextMapSetter implements TextMapSetter<Message> {
	private static final Log Trace = LogFactory.getLog(SolaceJmsW3CTextMapSetter.class);

	@Override
	public void set(Message message, String key, String value) {
		if (message == null) return;
		try {
			message.setStringProperty(key, value);
		} catch (JMSException e) {
			// e.g. MessageNotWriteableException on a received message: the field is left out.
			Trace.warn("Could not set JMS property " + key + ": " + e);
		}
	}
}
