/*
 * Each time the publish hook runs, prints a marker line and then the outgoing message, through its
 * toString, to standard output.
 */
package com.dorlavan.pubsub.sdkperf.jms.solace.interceptors;

import com.dorlavan.jms.interceptors.MessageProducerInterceptor;

import javax.jms.JMSException;

public class PrintMessageProducerInterceptor implements MessageProducerInterceptor {

	@Override
	public void onPrePublish(MessageProducerInterceptingContext messageProducerInterceptingContext)
			throws JMSException {
		System.out.println("In PrintMessageProducerInterceptor");
		System.out.println(messageProducerInterceptingContext.getMessage());
	}
}
