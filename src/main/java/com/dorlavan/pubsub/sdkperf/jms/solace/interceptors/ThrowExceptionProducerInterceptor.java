package com.dorlavan.pubsub.sdkperf.jms.solace.interceptors;

import com.dorlavan.jms.interceptors.MessageProducerInterceptor;

import javax.jms.JMSException;

/**
 * Message producer interceptor that throws a JMS exception every time a message
 * is published.
 */
public class ThrowExceptionProducerInterceptor implements MessageProducerInterceptor {

	@Override
	public void onPrePublish(MessageProducerInterceptingContext messageProducerInterceptingContext) throws JMSException {
		// Throws on every publish, so no message ever reaches the send step; this exercises how
		// the producer handles interceptor errors.
		throw new JMSException("This is a fake exception from ThrowExceptionProducerInterceptor");
	}
}
