package com.dorlavan.pubsub.sdkperf.restcore;

import com.dorlavan.pubsub.sdkperf.core.AbstractMessageAckData;

/**
 * Implementation of {@link AbstractMessageAckData} to support
 * the REST client.
 */
public class RestMessageAckData
    extends AbstractMessageAckData
{
    /* member data */

    private RestWrappedMessage       _message;
    
    /* constructor */

    public RestMessageAckData(RestWrappedMessage message)
    {
        // The wrapped message is stored as given; this ack data only exposes it and does no
        // acknowledgement work itself.
        _message = message;
    }
    
    /* AbstractMessageAckData overrides */
    
    @Override
    public RestWrappedMessage getMessage()
    {
        return _message;
    }
}
