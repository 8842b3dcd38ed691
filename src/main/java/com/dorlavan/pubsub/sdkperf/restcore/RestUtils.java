/*
 * Builds a RestMessage from request headers and body: it attaches the body only when its size is
 * positive, parses the correlation-id header as a long and copies the delivery-mode header as it
 * stands.
 */
package com.dorlavan.pubsub.sdkperf.restcore;

import com.dorlavan.pubsub.sdkperf.restcore.utils.RestMessage;

import java.util.Map;

public class RestUtils {
	private static final String SOLACE_HEADER_CORRELATION_ID = "solace-correlation-id";
	private static final String SOLACE_HEADER_DELIVERY_MODE  = "solace-delivery-mode";

	public static RestMessage createRestMessage(Map<String, String> headers, byte[] postData, int postDataSize) {
		RestMessage message = new RestMessage();
		String correlationId = headers.get(SOLACE_HEADER_CORRELATION_ID);
		String deliveryMode = headers.get(SOLACE_HEADER_DELIVERY_MODE);

		if (postDataSize > 0) {
			message.setBinaryAttachment(postData, postDataSize);
		}
		if (correlationId != null) {
			// Throws NumberFormatException on a non-numeric value, which RestServer turns into a
			// 500.
			message.setCorrelationId(Long.parseLong(correlationId));
		}
		// Called even when the header is absent, so the message receives null.
		message.setDeliveryMode(deliveryMode);

		return message;
	}
}
