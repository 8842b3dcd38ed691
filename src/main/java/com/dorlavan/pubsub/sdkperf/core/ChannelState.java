/*
 * Connection states of a client's channel, from disconnected through connecting to connected, plus
 * reconnecting.
 */
package com.dorlavan.pubsub.sdkperf.core;

public enum ChannelState
{
    CLIENT_STATE_DISCONNECTED,
    CLIENT_STATE_CONNECTING,
    CLIENT_STATE_CONNECTED,
    CLIENT_STATE_RECONNECTING
}
