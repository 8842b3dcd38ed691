/*
 * Mutable description of one message to publish: its destination and type, delivery mode,
 * attachment and XML bytes, reply-to, priority, MQTT QoS and tool data. The publisher thread
 * builds one template per combination of settings. For each message it sends, it clones a template
 * and sets the clone's message id, attachment and priority, so the templates themselves stay
 * unchanged.
 */
package com.dorlavan.pubsub.sdkperf.core;

import com.dorlavan.pubsub.sdkperf.util.DataTypes;

/**
 * One message as the publisher thread describes it, before a client turns it into its API's
 * message.
 */
public class BasicMsgRep
implements Cloneable
{
    private String _destinationString;
    /**
     * Unless set, the destination is a topic, the reply-to type is a topic and delivery is DIRECT.
     */
    private DataTypes.PublisherDestinationsType _destinationType = DataTypes.PublisherDestinationsType.TOPIC;
    private GenericMessageDeliveryMode _messageDeliveryMode = GenericMessageDeliveryMode.DIRECT;
    private byte[] _attachmentBytes;
    private byte[] _xmlBytes;
    private String _replyToDestination;
    private DataTypes.PublisherDestinationsType _replyToDestType = DataTypes.PublisherDestinationsType.TOPIC;
    private boolean _ackImmediately;
    /**
     * Null until setPriority is called.
     */
    private Integer _priority;
    /**
     * Defaults to 0 until setMqttQos is called.
     */
    private int _mqttQos;
    /**
     * Each instance starts with its own ToolData, and clone gives the copy a separate one.
     */
    private ToolData _toolData = new ToolData();

    public String getDestinationString()
    {
        return _destinationString;
    }

    public void setDestinationString(String destinationString)
    {
        _destinationString = destinationString;
    }

    public DataTypes.PublisherDestinationsType getDestinationType()
    {
        return _destinationType;
    }

    public void setDestinationType(DataTypes.PublisherDestinationsType destinationType)
    {
        _destinationType = destinationType;
    }

    public GenericMessageDeliveryMode getMessageDeliveryMode()
    {
        return _messageDeliveryMode;
    }

    public void setMessageDeliveryMode(GenericMessageDeliveryMode messageDeliveryMode)
    {
        _messageDeliveryMode = messageDeliveryMode;
    }

    public byte[] getAttachmentBytes()
    {
        return _attachmentBytes;
    }

    public void setAttachmentBytes(byte[] attachmentBytes)
    {
        _attachmentBytes = attachmentBytes;
    }

    public byte[] getXmlBytes()
    {
        return _xmlBytes;
    }

    public void setXmlBytes(byte[] xmlBytes)
    {
        _xmlBytes = xmlBytes;
    }

    public String getReplyToDestination()
    {
        return _replyToDestination;
    }

    public void setReplyToDestination(String replyToDestination)
    {
        _replyToDestination = replyToDestination;
    }

    public DataTypes.PublisherDestinationsType getReplyToDestType()
    {
        return _replyToDestType;
    }

    public void setReplyToDestType(DataTypes.PublisherDestinationsType replyToDestType)
    {
        _replyToDestType = replyToDestType;
    }

    public boolean getAckImmediately()
    {
        return _ackImmediately;
    }

    public void setAckImmediately(boolean ackImmediately)
    {
        _ackImmediately = ackImmediately;
    }

    public Integer getPriority()
    {
        return _priority;
    }

    public void setPriority(Integer priority)
    {
        _priority = priority;
    }

    public int getMqttQos()
    {
        return _mqttQos;
    }

    public void setMqttQos(int mqttQos)
    {
        _mqttQos = mqttQos;
    }

    public ToolData getToolData()
    {
        return _toolData;
    }

    /**
     * The copy has its own tool data and attachment, which setToolDataAsAttachment rewrites on
     * every publish.
     */
    @Override
    public BasicMsgRep clone()
    {
        try
        {
            // super.clone copies fields shallowly, so the strings, enums and XML bytes stay shared
            // with the original.
            BasicMsgRep copy = (BasicMsgRep) super.clone();
            // The ToolData is copied so that setting the copy's message id leaves the template's
            // untouched.
            copy._toolData = _toolData.copy();
            // A null attachment stays null in the copy.
            if (_attachmentBytes != null)
            {
                // The attachment is cloned because the tool data is written over its first bytes
                // on each publish.
                copy._attachmentBytes = _attachmentBytes.clone();
            }
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            // This cannot happen while the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
