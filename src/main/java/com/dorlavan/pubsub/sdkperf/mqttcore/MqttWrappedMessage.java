/*
 * Adapts a Paho MqttMessage to the shared wrapped-message interface, so generic code can read its
 * payload, topic and QoS. The topic is kept beside the message and reaches getDestinationName and
 * dump only after setTopic is called. Most other queries answer false or null, reporting no XML,
 * reply-to, user data, cids or delivery mode.
 */
package com.dorlavan.pubsub.sdkperf.mqttcore;

import com.dorlavan.pubsub.sdkperf.core.AbstractWrappedMessage;
import com.dorlavan.pubsub.sdkperf.core.GenericMessageDeliveryMode;
import com.dorlavan.pubsub.sdkperf.util.DataTypes;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttWrappedMessage extends AbstractWrappedMessage {

	// Internal
	private MqttMessage _mqttMsg = null;
	/**
	 * Stays null until setTopic is called, so getDestinationName and dump then report null.
	 */
	private String _topic = null;	
	private static final Log Trace = LogFactory.getLog(MqttWrappedMessage.class);
	
	/*
	 * Constructor...
	 * Starts off with the given MQTT message.
	 */
	public MqttWrappedMessage(MqttMessage msg) {
		_mqttMsg = msg;
	}
	
	public void setTopic(String topic) {
		_topic = topic;
	}
	
	@Override
	public MqttMessage getMessage() {
		return _mqttMsg;
	}

	@Override
	public boolean hasXml() {
		return false;
	}

	public void setMessage(MqttMessage msg) {
		_mqttMsg = msg;
	}

	@Override
	public boolean hasAttachment() {
		// True only for a non-null message whose payload is non-null and has at least one byte.
		if (_mqttMsg == null) 		return false;
		if (_mqttMsg.getPayload() == null)	return false;
		
		return (_mqttMsg.getPayload().length > 0);
	}

	@Override
	public boolean hasTopic() {
		return true;
	}

	@Override
	public boolean hasReplyToDestination() {
		return false;
	}

	@Override
	public byte[] getXmlBytes() {
		return null;
	}

	@Override
	public byte[] getAttachmentBytes() {
		if (_mqttMsg == null)				return null;
		if (_mqttMsg.getPayload() == null)	return null;
		// An empty payload gives null rather than a zero-length array, in line with hasAttachment.
		if (_mqttMsg.getPayload().length <= 0) return null;
		
		return _mqttMsg.getPayload();
	}
	
	/**
	 * Byte count for dump: 0 for a null message, a null payload or an empty payload.
	 */
	private int getAttachmentByteSize() {
		if (_mqttMsg == null)					return 0;
		if (_mqttMsg.getPayload() == null)	return 0;
		if (_mqttMsg.getPayload().length <= 0) 		return 0;
		
		return _mqttMsg.getPayload().length;
	}

	@Override
	public byte[] getUserdata() {
		return null;
	}
	
	@Override
	public List<Long> getCids() {
		return null;
	}
	
	@Override
	public boolean getRedelivered() {
		return false;
	}
	
	@Override
	public boolean validateStructDataMsg() {
		return false;
	}
	
	@Override
	public boolean isCacheMessage() {
		return false;
	}
	
	@Override
	public boolean isSuspect() {
		return false;
	}
	
	@Override
	public String dump() {
		// A null message is logged and gives null instead of throwing. For example, topic "a/b", a
		// 3-byte payload and QoS 1 give "MQTT message [topic: 'a/b'; attachment length: 3; QoS:
		// 1]".
		if (_mqttMsg == null) {
			Trace.error("Unable to print null message.");
			return null;
		}
		else
			return "MQTT message [topic: '" + _topic + "'; attachment length: " + getAttachmentByteSize() + "; QoS: "+_mqttMsg.getQos() + "]";

	}

	@Override
	public byte[] getMessageAsBytes() throws Exception {
		return null;
	}
	
	public boolean hasDiscardIndication() {
		return false;
	}
	
	public Long getTopicSequence() {
		return null;
	}

	@Override
	public String getDestinationName() {
		return _topic;
	}

	@Override
	public DataTypes.PublisherDestinationsType getDestinationType() {
		return null;
	}

	@Override
	public String getReplyToDestinationName() {
		return null;
	}

	@Override
	public DataTypes.PublisherDestinationsType getReplyToDestinationType() {
		return null;
	}

	@Override
	public GenericMessageDeliveryMode getDeliveryMode() {
		return null;
	}

	@Override
	public Integer getPriority() {
		return null;
	}
}
