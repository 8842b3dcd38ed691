// Stand-in for the JMS client's producer interceptor API (the client that loads interceptors is
// not part of this code): only the members the interceptors in the jms.solace.interceptors package call.
package com.dorlavan.jms.interceptors;

import javax.jms.JMSException;
import javax.jms.Message;

public interface MessageProducerInterceptor {

	interface MessageProducerInterceptingContext {
		Message getMessage();
	}

	void onPrePublish(MessageProducerInterceptingContext messageProducerInterceptingContext) throws JMSException;
}
