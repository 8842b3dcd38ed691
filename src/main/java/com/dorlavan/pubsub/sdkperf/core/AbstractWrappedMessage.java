/*
 * Abstract view of a message that a client received, which each API's subclass fills in. It
 * reports what the message carries (XML, attachment, topic, reply-to) and returns those parts as
 * bytes or names. It also reports delivery flags such as redelivered, suspect, cache or discard.
 * The only concrete state is the producer used to republish on receive: setProducerOnReceive
 * stores it and getProducerOnReceive reads it back. That field has no synchronization of its own.
 */
package com.dorlavan.pubsub.sdkperf.core;

import com.dorlavan.pubsub.sdkperf.util.DataTypes;

import java.util.List;

/**
 * A received message of any API, as the core's receive path reads it.
 */
public abstract class AbstractWrappedMessage
{
    // The session or producer that publishOnReceive sends through
    private Object _producerOnReceive;

    public void setProducerOnReceive(Object producer)
    {
        _producerOnReceive = producer;
    }

    public Object getProducerOnReceive()
    {
        return _producerOnReceive;
    }

    public abstract Object getMessage();

    public abstract boolean hasXml();

    public abstract boolean hasAttachment();

    public abstract boolean hasTopic();

    public abstract boolean hasReplyToDestination();

    public abstract byte[] getXmlBytes();

    public abstract byte[] getAttachmentBytes();

    public abstract byte[] getUserdata();

    public abstract List<Long> getCids();

    public abstract boolean getRedelivered();

    public abstract boolean validateStructDataMsg();

    public abstract boolean isCacheMessage();

    public abstract boolean isSuspect();

    public abstract String dump();

    public abstract byte[] getMessageAsBytes() throws Exception;

    public abstract boolean hasDiscardIndication();

    /**
     * The boxed return type lets an implementation answer null.
     */
    public abstract Long getTopicSequence();

    public abstract String getDestinationName();

    public abstract DataTypes.PublisherDestinationsType getDestinationType();

    public abstract String getReplyToDestinationName();

    public abstract DataTypes.PublisherDestinationsType getReplyToDestinationType();

    public abstract GenericMessageDeliveryMode getDeliveryMode();

    /**
     * Boxed like getTopicSequence, so null is a possible answer.
     */
    public abstract Integer getPriority();
}
