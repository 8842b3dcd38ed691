/*
 * Reverses, in place, the body of each message given to the receive hook. A bytes body is read
 * out, reversed and written back, and a text body is reversed as a string. Other message types are
 * left as is and their class is printed.
 */
package com.dorlavan.pubsub.sdkperf.jms.solace.interceptors;

import com.dorlavan.jms.interceptors.MessageReceiverInterceptor;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * onPreReceive method flips the body of all received messages. Flips bytes for
 * BytesMessage and characters for TextMessage.
 */
public class FlipMessageReceiverInterceptor implements MessageReceiverInterceptor {

	@Override
	public void onPreReceive(ReceiverInterceptingContext receiverInterceptingContext) throws JMSException {

		Message messageRef = receiverInterceptingContext.getMessage();

		if (messageRef instanceof BytesMessage) {
			BytesMessage bytesMessage = (BytesMessage) messageRef;
			// The array matches the full body length, so one readBytes call takes the whole body.
			byte[] data = new byte[(int) bytesMessage.getBodyLength()];
			bytesMessage.readBytes(data);
			reverseByteArray(data);
			// Clearing empties the body and makes it writable, so writeBytes replaces the content
			// instead of adding to it.
			bytesMessage.clearBody();
			bytesMessage.writeBytes(data);

		} else if (messageRef instanceof TextMessage) {
			TextMessage textMessage = (TextMessage) messageRef;
			// "hello" becomes "olleh".
			String flippedMessageText = new StringBuilder(textMessage.getText()).reverse().toString();
			textMessage.clearBody();
			textMessage.setText(flippedMessageText);
		} else {
			System.out.println("Receiver - Trying to flip message that cannot be flipped: " + messageRef.getClass());
		}
	}

	private void reverseByteArray(byte[] data) {
		// Swaps pairs inward until the indexes meet: {1,2,3,4} swaps 0 and 3, then 1 and 2. An odd
		// middle byte is left in place.
		for (int i = 0, j = data.length - 1; j > i; i++, j--) {
			byte temp = data[j];
			data[j] = data[i];
			data[i] = temp;
		}
	}
}
