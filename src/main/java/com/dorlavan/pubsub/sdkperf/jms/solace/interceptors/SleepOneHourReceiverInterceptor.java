package com.dorlavan.pubsub.sdkperf.jms.solace.interceptors;

import com.dorlavan.jms.interceptors.MessageReceiverInterceptor;

import javax.jms.JMSException;

/**
 * Message Receiver Interceptor that sleeps 60 minutes. Effectively hangs for a hour.
 */
public class SleepOneHourReceiverInterceptor implements MessageReceiverInterceptor {

	@Override
	public void onPreReceive(ReceiverInterceptingContext receiverInterceptingContext) throws JMSException {
		// An interrupt cuts the wait short without an error, and the interrupted flag is cleared.
		try {
			// 3,600,000 ms, one hour, blocking the thread that delivers the message.
			Thread.sleep(60 * 60 * 1000);
		} catch (InterruptedException e) {
		}
	}
}
