package com.dorlavan.pubsub.sdkperf.core;

/**
 * Wrapper class to support different sdkperf.api
 * DirectMessage is a feature of JCSMP, not modeled in JMS. The 
 * supported delivery modes for the sdkperf.api are listed below.
 */
public enum GenericMessageDeliveryMode 
{
    PERSISTENT, 
    NON_PERSISTENT,
    /**
     * DIRECT has no JMS counterpart, unlike the other two modes.
     */
    DIRECT
}
