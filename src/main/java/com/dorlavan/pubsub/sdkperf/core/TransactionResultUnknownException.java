package com.dorlavan.pubsub.sdkperf.core;

/**
 * A commit whose outcome the messaging API could not learn: the transaction may or may not have
 * been committed.
 */
public class TransactionResultUnknownException
extends PubSubException
{
    private static final long serialVersionUID = -3177526423356180479L;

    /**
     * The message text is the same for every instance; the API's own error is kept as the cause.
     */
    public TransactionResultUnknownException(Throwable cause)
    {
        super("The outcome of the transaction is unknown.", cause);
    }
}
