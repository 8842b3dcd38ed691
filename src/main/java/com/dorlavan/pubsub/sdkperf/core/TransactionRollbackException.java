package com.dorlavan.pubsub.sdkperf.core;

/**
 * A commit that the messaging API answered by rolling the transaction back; the sub code tells
 * why.
 */
public class TransactionRollbackException
extends PubSubException
{
    private static final long serialVersionUID = 2086398614012407552L;

    private final int _subCode;

    /**
     * The sub code appears in the message text and also stays readable through getSubCode.
     */
    public TransactionRollbackException(int subCode, Throwable cause)
    {
        super("Transaction was rolled back (sub code " + subCode + ").", cause);
        _subCode = subCode;
    }

    public int getSubCode()
    {
        return _subCode;
    }
}
