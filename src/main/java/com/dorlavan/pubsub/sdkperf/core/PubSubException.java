/*
 * Exception for the pub/sub performance core; its constructors take a message, a cause, both or
 * neither and pass them on to ChainedException.
 */
package com.dorlavan.pubsub.sdkperf.core;

import com.dorlavan.common.ChainedException;

public class PubSubException 
extends ChainedException
{
    private static final long serialVersionUID = -8788498955801262188L;

    public PubSubException()
    {
    }

    public PubSubException(final String message, final Throwable t)
    {
        super(message, t);
    }

    public PubSubException(final Throwable t)
    {
        super(t);
    }

    public PubSubException(final String message)
    {
        super (message);
    }
}
