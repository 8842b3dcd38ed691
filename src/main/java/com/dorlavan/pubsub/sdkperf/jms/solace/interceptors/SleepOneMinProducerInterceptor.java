package com.dorlavan.pubsub.sdkperf.jms.solace.interceptors;

import com.dorlavan.jms.interceptors.MessageProducerInterceptor;

import javax.jms.JMSException;

/**
 * Message Producer Interceptor that sleeps 1 minute. Effectively hangs for a minute.
 */
public class SleepOneMinProducerInterceptor implements MessageProducerInterceptor {

	@Override
	public void onPrePublish(MessageProducerInterceptingContext messageProducerInterceptingContext) throws JMSException {
		// The InterruptedException is swallowed, so an interrupt only shortens the wait.
		try {
			// 1 * 60 * 1000 = 60,000 ms, one minute, before the publish goes on.
			Thread.sleep(1 * 60 * 1000);
		} catch (InterruptedException e) {
		}
	}
}
