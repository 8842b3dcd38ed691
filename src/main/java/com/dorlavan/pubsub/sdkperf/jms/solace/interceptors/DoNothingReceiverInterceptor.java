/*
 * A receiver hook whose onPreReceive returns at once, leaving each received message untouched.
 */
package com.dorlavan.pubsub.sdkperf.jms.solace.interceptors;

import com.dorlavan.jms.interceptors.MessageReceiverInterceptor;

import javax.jms.JMSException;

/**
 * Message consumer interceptor that does nothing.
 */
public class DoNothingReceiverInterceptor implements MessageReceiverInterceptor {

	@Override
	public void onPreReceive(ReceiverInterceptingContext receiverInterceptingContext) throws JMSException {
	}
}
