/*
 * Adapts a RestMessage to the AbstractWrappedMessage interface, so generic code can read its body,
 * destinations and delivery mode. Every accessor first checks for a missing wrapped message and
 * then returns false or null. Properties REST messages do not carry, such as user data,
 * redelivery, priority and topic sequence, always return false or null. getAttachmentBytes trims
 * the body to its reported size and keeps a buffer on the wrapper for reuse between calls.
 */
package com.dorlavan.pubsub.sdkperf.restcore;

import com.dorlavan.pubsub.sdkperf.core.AbstractWrappedMessage;
import com.dorlavan.pubsub.sdkperf.core.GenericMessageDeliveryMode;
import com.dorlavan.pubsub.sdkperf.restcore.utils.RestMessage;
import com.dorlavan.pubsub.sdkperf.util.DataTypes;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestWrappedMessage extends AbstractWrappedMessage {

	private RestMessage _restMsg = null;
	private static final Log Trace = LogFactory.getLog(RestWrappedMessage.class);

	public RestWrappedMessage(RestMessage msg) {
		_restMsg = msg;
	}

	// ***************************************************************************************
	// Message handling
	// ***************************************************************************************
	@Override
	public RestMessage getMessage() {
		return _restMsg;
	}

	public boolean hasXml() {
		if (_restMsg == null) return false;
		// Any message not flagged binary is treated as XML.
		return !_restMsg.isBinary();
	}
	public void setMessage(RestMessage msg) {_restMsg = msg;}
	public boolean hasAttachment() {
		if (_restMsg == null) return false;
		return _restMsg.getBinaryAttachmentSize() > 0;
	}

	/**
	 * Return true if the message has a non-empty destination.
	 *
	 */
	public boolean hasTopic() {
		if (_restMsg == null) return false;
		// A destination whose formatted form is empty counts as no topic.
		if (_restMsg.getDestination() != null && (_restMsg.getDestination().getFormattedDestination().length() > 0)) {
			return true;
		}
		return false;
	}

	public boolean hasReplyToDestination() {
		if (_restMsg == null) return false;
		if (_restMsg.getReplyToDestination() != null) {
			return true;
		}
		return false;
	}

	public byte[] getXmlBytes() {
		if (_restMsg == null) return null;
		// Returns the backing array as is, which may be longer than the reported size, unlike
		// getAttachmentBytes.
		return _restMsg.getBinaryAttachment();
	}
	// Returns the attachment cut to its reported size, or null if there is none
	public byte[] getAttachmentBytes() {
		if (_restMsg == null) return null;
		if (_restMsg.getBinaryAttachmentSize() <= 0) return null;

		// When the sizes agree the backing array itself is returned, with no copy.
		if (_restMsg.getBinaryAttachmentSize() == _restMsg.getBinaryAttachment().length) {
			return _restMsg.getBinaryAttachment();
		}

		// So our attachment and our binary array don't match, we have to resolve this by
		// allocating our _rightSizeByteArray to the proper size
		if (_rightSizeByteArray == null || _rightSizeByteArray.length != _restMsg.getBinaryAttachmentSize()) {
			// The buffer is kept on the wrapper, so a later call for a body of the same size
			// overwrites the array handed out before; callers that keep it must copy it.
			_rightSizeByteArray = new byte[_restMsg.getBinaryAttachmentSize()];
		}
		// Now we need to copy over the proper number of bytes (anything past _restMsg.getBinaryAttachmentSize() is garbage)
		System.arraycopy(_restMsg.getBinaryAttachment(), 0, _rightSizeByteArray, 0, _restMsg.getBinaryAttachmentSize());

		return _rightSizeByteArray;
	}
	/**
	 * Reused trimming buffer for getAttachmentBytes, allocated only when the needed size changes.
	 */
	byte[] _rightSizeByteArray;

	public byte[] getUserdata() {
		return null;
	}

	public List<Long> getCids() {
		return null;
	}

	public boolean getRedelivered() {
		if (_restMsg == null) return false;
		return false;
	}
	public boolean validateStructDataMsg() {return false;}
	public boolean isCacheMessage() { return false; }
	public boolean isSuspect() { return false; }

	// ***************************************************************************************
	// Debug helpers
	// ***************************************************************************************

	public String dump() {
		if (_restMsg == null) {
			Trace.error("Unable to print null message.");
			// Logs the problem and returns null instead of throwing.
			return null;
		}

		return _restMsg.dump();
	}

	public byte[] getMessageAsBytes() throws Exception {
		return null;
	}

	public boolean hasDiscardIndication() {
		if (_restMsg == null) return false;
		return false;
	}
	public Long getTopicSequence() {
		if (_restMsg == null) return null;
		return null;
	}

	public String getDestinationName() {
		if (_restMsg == null || _restMsg.getDestination() == null) return null;
		// Returns the plain destination name, whereas hasTopic checks the formatted form.
		return _restMsg.getDestination().getDestination();
	}
	public DataTypes.PublisherDestinationsType getDestinationType() {
		if (_restMsg == null || _restMsg.getDestination() == null) return null;
		return _restMsg.getDestination().getDestinationType();
	}
	public String getReplyToDestinationName() {
		if (_restMsg == null || _restMsg.getReplyToDestination() == null) return null;
		return _restMsg.getReplyToDestination().getDestination();
	}
	public DataTypes.PublisherDestinationsType getReplyToDestinationType() {
		if (_restMsg == null || _restMsg.getReplyToDestination() == null) return null;
		return _restMsg.getReplyToDestination().getDestinationType();
	}
	public GenericMessageDeliveryMode getDeliveryMode() {
		if (_restMsg == null) return null;
		return _restMsg.getDeliveryMode();
	}
	public Integer getPriority() {
		if (_restMsg == null) return null;
		return null;
	}

}
