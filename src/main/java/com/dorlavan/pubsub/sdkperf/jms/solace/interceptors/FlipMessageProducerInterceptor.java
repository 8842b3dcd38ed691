/*
 * Reverses, in place, the body of each message passed to the publish hook. A bytes body is read
 * out, reversed and written back, and a text body is reversed as a string. Any other message type
 * is left as is and its class is printed.
 */
package com.dorlavan.pubsub.sdkperf.jms.solace.interceptors;

import com.dorlavan.jms.interceptors.MessageProducerInterceptor;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * onPrePublish method flips the body of all published messages. Flips bytes for
 * BytesMessage and characters for TextMessage.
 */
public class FlipMessageProducerInterceptor implements MessageProducerInterceptor {

	@Override
	public void onPrePublish(MessageProducerInterceptingContext messageProducerInterceptingContext)
			throws JMSException {

		Message messageRef = messageProducerInterceptingContext.getMessage();

		if (messageRef instanceof BytesMessage) {
			BytesMessage bytesMessage = (BytesMessage) messageRef;
			// Sized from the full body length so that one readBytes call fills the whole array.
			byte[] data = new byte[(int) bytesMessage.getBodyLength()];
			bytesMessage.readBytes(data);
			reverseByteArray(data);
			// Clearing empties the body and makes it writable again, so writeBytes replaces the
			// old content instead of adding to it.
			bytesMessage.clearBody();
			bytesMessage.writeBytes(data);

		} else if (messageRef instanceof TextMessage) {
			TextMessage textMessage = (TextMessage) messageRef;
			// "abc" becomes "cba".
			String flippedMessageText = new StringBuilder(textMessage.getText()).reverse().toString();
			textMessage.clearBody();
			textMessage.setText(flippedMessageText);
		} else {
			System.out.println("Producer - Trying to flip message that cannot be flipped: " + messageRef.getClass());
		}
	}

	private void reverseByteArray(byte[] data) {
		// Swaps from both ends toward the middle. For {1,2,3,4,5} it swaps indexes 0 and 4, then 1
		// and 3, and stops at the middle byte, which stays put. An empty array never enters the
		// loop.
		for (int i = 0, j = data.length - 1; j > i; i++, j--) {
			byte temp = data[j];
			data[j] = data[i];
			data[i] = temp;
		}
	}
}
