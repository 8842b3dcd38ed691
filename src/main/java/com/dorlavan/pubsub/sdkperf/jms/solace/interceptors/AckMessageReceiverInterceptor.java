/*
 * Acknowledges each message given to the receiver hook by taking it from the context and calling
 * acknowledge() on it.
 */
package com.dorlavan.pubsub.sdkperf.jms.solace.interceptors;

import com.dorlavan.jms.interceptors.MessageReceiverInterceptor;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Manually acknowledge messages by calling Message.acknowledge().
 */
public class AckMessageReceiverInterceptor implements MessageReceiverInterceptor {

	@Override
	public void onPreReceive(ReceiverInterceptingContext receiverInterceptingContext) throws JMSException {
		Message messageRef = receiverInterceptingContext.getMessage();
		// Under client acknowledgement this covers every message the session has consumed so far.
		messageRef.acknowledge();
	}
}
