/*
 * A producer hook whose onPrePublish returns at once, so published messages pass through unchanged
 * with no added work.
 */
package com.dorlavan.pubsub.sdkperf.jms.solace.interceptors;

import com.dorlavan.jms.interceptors.MessageProducerInterceptor;

import javax.jms.JMSException;

/**
 * Message producer interceptor that does nothing.
 */
public class DoNothingProducerInterceptor implements MessageProducerInterceptor {

	@Override
	public void onPrePublish(MessageProducerInterceptingContext messageProducerInterceptingContext) throws JMSException {
	}
}
