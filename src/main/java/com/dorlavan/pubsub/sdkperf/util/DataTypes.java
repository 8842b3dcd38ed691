package com.dorlavan.pubsub.sdkperf.util;

/**
 * Value types of the tool's settings and messages.
 */
public class DataTypes
{
    public enum PublisherDestinationsType
    {
        TOPIC, QUEUE
    }

    /**
     * NULL means the subscriber gave no type.
     */
    public enum SubscriberDestinationsType
    {
        NULL, TOPIC
    }

    /**
     * SINK only receives; REPLY sends each received message back to its reply-to.
     */
    public enum ClientModeType
    {
        SINK, REFLECT, REPLY
    }

    public enum ActiveFlowIndicationType
    {
        ACTIVE, INACTIVE
    }
}
