// Stand-in for the JMS client's receiver interceptor API (the client that loads interceptors is
// not part of this code): only the members the interceptors in the jms.solace.interceptors package call.
package com.dorlavan.jms.interceptors;

import javax.jms.JMSException;
import javax.jms.Message;

public interface MessageReceiverInterceptor {

	interface ReceiverInterceptingContext {
		Message getMessage();
	}

	void onPreReceive(ReceiverInterceptingContext receiverInterceptingContext) throws JMSException;
}
