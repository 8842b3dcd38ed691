/*
 * Adapts a native transacted-session handle to the generic sdkperf transacted-session base, which
 * holds the commit timer, the receive counters and the client that init sets up. The base calls
 * commit to end each transaction by commit or rollback. close cancels that timer first and then
 * frees the native handle. The same handle is returned as the producer object.
 */
package com.dorlavan.pubsub.sdkperf.jnicore;

import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.core.AbstractClient;
import com.dorlavan.pubsub.sdkperf.core.AbstractClientTransactedSession;
import com.dorlavan.pubsub.sdkperf.core.PubSubException;
import com.dorlavan.solclientj.core.SolEnum;
import com.dorlavan.solclientj.core.handle.TransactedSessionHandle;

import org.apache.commons.lang.NotImplementedException;

public class JniClientTransactedSession extends AbstractClientTransactedSession
{
    private TransactedSessionHandle _transactedSessionHandle;

    public JniClientTransactedSession(AbstractClient client, TransactedSessionHandle transactedSessionHandle, RuntimeProperties rprops)
    {
        init(client,rprops);
        _transactedSessionHandle = transactedSessionHandle;
    }

    public TransactedSessionHandle getTransactedSession() {
        return _transactedSessionHandle;
    }

    public void close()
    {
        timer.cancel(); // Close the commit scheduler

        // destroy runs only on a non-null handle that is still bound, so calling close a second
        // time does not free the native handle twice.
        if (_transactedSessionHandle != null && _transactedSessionHandle.isBound()) {
            _transactedSessionHandle.destroy();
        }
    }

    /**
     * The received count is taken before the native call, so it moves forward even when the commit
     * or rollback then fails.
     */
    @Override
    protected void commit(boolean wantRollback) throws Exception {

        // Record the number of messages received as of this commit or rollback.
        numMsgsOnCommit = numMsgsRecv;

        // The rx stats are updated right after the native call and before rc is checked, so a
        // failed commit or rollback is still counted.
        int rc;
        if (wantRollback) {
            rc = _transactedSessionHandle.rollback();
            _client.getRxStats().rollback();
        } else {
            rc = _transactedSessionHandle.commit();
            _client.getRxStats().commit();
        }

        // A non-zero return code means the operation failed
        if (rc != SolEnum.ReturnCode.OK) {
            // Fetch the last error from the client before reporting the failure.
            ( (JniClient) _client ).updateLastError();

            // The client's last error is refreshed before the throw, so the details are on record
            // even though the exception names only the return code. This cast requires the client
            // to be a JniClient.
            if (wantRollback) {
                throw new PubSubException( "Transaction rollback() failed, received return code: " + SolEnum.ReturnCode.toString(rc));
            } else {
                throw new PubSubException( "Transaction commit() failed, received return code: " + SolEnum.ReturnCode.toString(rc));
            }
        }
    }

    @Override
    public void commitOnDispatcher(boolean wantRollback) throws Exception {
        // Always throws, so callers must not ask this session type to commit on the dispatcher.
        throw new NotImplementedException();
    }

    @Override
    public Object getProducer() throws Exception {
        return _transactedSessionHandle;
    }
}
