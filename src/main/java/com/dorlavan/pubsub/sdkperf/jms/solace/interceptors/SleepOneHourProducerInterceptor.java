package com.dorlavan.pubsub.sdkperf.jms.solace.interceptors;

import com.dorlavan.jms.interceptors.MessageProducerInterceptor;

import javax.jms.JMSException;

/**
 * Message Producer Interceptor that sleeps 60 minutes. Effectively hangs for a hour.
 */
public class SleepOneHourProducerInterceptor implements MessageProducerInterceptor {

	@Override
	public void onPrePublish(MessageProducerInterceptingContext messageProducerInterceptingContext) throws JMSException {
		// An interrupt ends the sleep early and is swallowed, so the publish then goes on as
		// normal.
		try {
			// 60 * 60 * 1000 = 3,600,000 ms, which is one hour; this stalls the publishing thread.
			Thread.sleep(60 * 60 * 1000);
		} catch (InterruptedException e) {
		}
	}
}
