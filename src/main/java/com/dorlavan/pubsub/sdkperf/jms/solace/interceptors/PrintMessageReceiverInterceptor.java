/*
 * Each time the receive hook runs, prints a marker line and then the received message, through its
 * toString, to standard output.
 */
package com.dorlavan.pubsub.sdkperf.jms.solace.interceptors;

import com.dorlavan.jms.interceptors.MessageReceiverInterceptor;

import javax.jms.JMSException;

public class PrintMessageReceiverInterceptor implements MessageReceiverInterceptor {

	@Override
	public void onPreReceive(ReceiverInterceptingContext messageReceiverInterceptingContext) throws JMSException {
		System.out.println("In PrintMessageReceiverInterceptor");
		System.out.println(messageReceiverInterceptingContext.getMessage());
	}
}
