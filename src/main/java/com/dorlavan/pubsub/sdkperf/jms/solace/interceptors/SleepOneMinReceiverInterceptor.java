package com.dorlavan.pubsub.sdkperf.jms.solace.interceptors;

import com.dorlavan.jms.interceptors.MessageReceiverInterceptor;

import javax.jms.JMSException;

/**
 * Message Receiver Interceptor that sleeps 1 minute. Effectively hangs for a minute.
 */
public class SleepOneMinReceiverInterceptor implements MessageReceiverInterceptor {

	@Override
	public void onPreReceive(ReceiverInterceptingContext receiverInterceptingContext) throws JMSException {
		// An interrupt ends the wait early and the message is still delivered.
		try {
			// 60,000 ms, one minute, before the message goes on to the application.
			Thread.sleep(1 * 60 * 1000);
		} catch (InterruptedException e) {
		}
	}
}
