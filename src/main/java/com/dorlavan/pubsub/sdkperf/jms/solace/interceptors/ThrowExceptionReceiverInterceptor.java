package com.dorlavan.pubsub.sdkperf.jms.solace.interceptors;

import com.dorlavan.jms.interceptors.MessageReceiverInterceptor;

import javax.jms.JMSException;

/**
 * Message consumer interceptor that throws a JMS exception every time a message
 * is received.
 */
public class ThrowExceptionReceiverInterceptor implements MessageReceiverInterceptor {

	@Override
	public void onPreReceive(ReceiverInterceptingContext receiverInterceptingContext) throws JMSException {
		// Fails every receive with this exception; the text names a consumer interceptor, not this
		// class.
		throw new JMSException("This is a fake exception from ThrowExceptionConsumerInterceptor");
	}
}
