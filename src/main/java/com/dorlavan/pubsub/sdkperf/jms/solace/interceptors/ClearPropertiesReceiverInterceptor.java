/*
 * Strips all properties from each message given to the receiver hook, taking it from the context
 * and clearing them in place.
 */
package com.dorlavan.pubsub.sdkperf.jms.solace.interceptors;

import com.dorlavan.jms.interceptors.MessageReceiverInterceptor;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Message receiver interceptor that calls message.clearProperties()
 */
public class ClearPropertiesReceiverInterceptor implements MessageReceiverInterceptor {

	@Override
	public void onPreReceive(ReceiverInterceptingContext receiverInterceptingContext) throws JMSException {
		Message messageRef = receiverInterceptingContext.getMessage();
		// Only properties are removed; header fields and the body stay as they were.
		messageRef.clearProperties();
	}
}
