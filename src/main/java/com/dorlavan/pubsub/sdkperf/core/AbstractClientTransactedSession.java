package com.dorlavan.pubsub.sdkperf.core;

import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;

import java.util.Timer;

/**
 * One transacted session of a client, on the receiving side: every TRANSACTION_SIZE messages
 * received it ends the transaction, rolling back every TRANSACTION_ROLLBACK_INTERVAL-th one
 * instead of committing it.
 */
public abstract class AbstractClientTransactedSession
{
    protected AbstractClient _client;
    // The commit scheduler; subclasses cancel it when they close
    protected Timer timer;
    /**
     * A transaction ends once numMsgsRecv runs TRANSACTION_SIZE past numMsgsOnCommit. The check
     * keeps firing on every later message until numMsgsOnCommit is moved up.
     */
    protected int numMsgsRecv;
    protected int numMsgsOnCommit;
    private int _transactionSize;
    private int _rollbackInterval;
    private int _numTransactions;

    public final void init(AbstractClient client, RuntimeProperties rprops)
    {
        _client = client;
        _transactionSize = rprops.getIntegerProperty("TRANSACTION_SIZE");
        _rollbackInterval = rprops.getIntegerProperty("TRANSACTION_ROLLBACK_INTERVAL");
        // A daemon timer, so it never keeps the JVM alive by itself.
        timer = new Timer("CommitScheduler-" + client.getIdStr(), true);
    }

    /**
     * Counts a message received in the transaction and ends the transaction when it holds
     * TRANSACTION_SIZE messages.
     */
    public void onMessage() throws Exception
    {
        numMsgsRecv++;
        // A TRANSACTION_SIZE of 0 or less never ends a transaction here.
        if (_transactionSize > 0 && numMsgsRecv - numMsgsOnCommit >= _transactionSize)
        {
            _numTransactions++;
            // With an interval of 3, transactions 3, 6 and 9 roll back and the rest commit. An
            // interval of 0 or less never rolls back.
            commit(_rollbackInterval > 0 && _numTransactions % _rollbackInterval == 0);
        }
    }

    public abstract void close();

    protected abstract void commit(boolean wantRollback) throws Exception;

    public abstract void commitOnDispatcher(boolean wantRollback) throws Exception;

    public abstract Object getProducer() throws Exception;
}
