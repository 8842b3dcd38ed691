/*
 * Marks each outgoing message by setting the boolean property ProducerIntercepted to true, so the
 * flag travels with the message.
 */
package com.dorlavan.pubsub.sdkperf.jms.solace.interceptors;

import com.dorlavan.jms.interceptors.MessageProducerInterceptor;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Message producer interceptor that sets the boolean property 'ProducerIntercepted'.
 */
public class TrackingPropProducerInterceptor implements MessageProducerInterceptor {

	@Override
	public void onPrePublish(MessageProducerInterceptingContext messageProducerInterceptingContext)
			throws JMSException {
		Message messageRef = messageProducerInterceptingContext.getMessage();
		// Setting it again on the same message only overwrites the value.
		messageRef.setBooleanProperty("ProducerIntercepted", true);
	}
}
