/*
 * Lists the four message body forms a message object can take.
 */
package com.dorlavan.pubsub.sdkperf.core;

public enum MessageObjectType
{
    BYTES,TEXT,MAP,STREAM;
}
