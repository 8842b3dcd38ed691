/*
 * Marks each message given to the receiver hook by setting the boolean property
 * ReceiverIntercepted to true on it.
 */
package com.dorlavan.pubsub.sdkperf.jms.solace.interceptors;

import com.dorlavan.jms.interceptors.MessageReceiverInterceptor;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Message receiver interceptor that sets the boolean property 'ReceiverIntercepted'.
 */
public class TrackingPropReceiverInterceptor implements MessageReceiverInterceptor {

	@Override
	public void onPreReceive(ReceiverInterceptingContext receiverInterceptingContext) throws JMSException {
		Message messageRef = receiverInterceptingContext.getMessage();
		// A repeated call on the same message only overwrites the same value.
		messageRef.setBooleanProperty("ReceiverIntercepted", true);
	}
}
