package com.dorlavan.pubsub.sdkperf.core;

/**
 * Abstracted class holding information about an ack receipt.
 */
public abstract class AbstractMessageAckData
{
	/**
	 * Get the message corresponding to the ack that was received.
	 * @return The message corresponding to the ack.
	 */
	public abstract AbstractWrappedMessage getMessage();
}
