package com.dorlavan.common;

/**
 * Base of the tool's checked exceptions; a cause may be chained to the message.
 */
public class ChainedException
extends Exception
{
    /**
     * Fixed so serialized instances stay readable after the class changes.
     */
    private static final long serialVersionUID = 2615379467271284961L;

    public ChainedException()
    {
    }

    public ChainedException(final String message)
    {
        super(message);
    }

    public ChainedException(final Throwable t)
    {
        super(t);
    }

    /**
     * The cause is kept and is returned by getCause.
     */
    public ChainedException(final String message, final Throwable t)
    {
        super(message, t);
    }
}
