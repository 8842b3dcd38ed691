// Stand-in for the native messaging API's (solclientj) transacted session: sends are held and
// messages received on its flows stay unacked until commit; rollback drops the sends and returns
// the received messages to their endpoints for redelivery.
package com.dorlavan.solclientj.core.handle;

import com.dorlavan.solclientj.core.SolEnum;
import com.dorlavan.solclientj.core.SolclientException;
import com.dorlavan.solclientj.core.Solclient;
import com.dorlavan.solclientj.core.event.FlowEventCallback;
import com.dorlavan.solclientj.core.event.MessageCallback;
import com.dorlavan.solclientj.core.resource.Endpoint;
import com.dorlavan.solclientj.core.resource.Subscription;
import com.dorlavan.solclientj.core.resource.Topic;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TransactedSessionHandle implements Handle {
    private static final AtomicInteger _count = new AtomicInteger();
    private SessionHandle _session;
    private String _name;
    private List<Msg> _sends = new ArrayList<Msg>();
    private List<Host.Held> _consumed = new ArrayList<Host.Held>();

    void bind(SessionHandle session) {
        _session = session;
        _name = "transacted-session/" + _count.incrementAndGet();
    }

    public boolean isBound() {
        return _session != null;
    }

    /** Rolls back what is pending and unbinds. */
    public void destroy() {
        if (_session != null) {
            rollback();
            _session = null;
        }
    }

    public String getSessionName() {
        return _name;
    }

    public int createFlowForHandle(FlowHandle flow, String[] flowProps, Endpoint e, Subscription topic, MessageCallback mc, FlowEventCallback fc) {
        flow.init(_session, this, flowProps, mc, fc);
        return Host.bind(flow, e, (Topic) topic);
    }

    public synchronized int send(MessageHandle m) {
        _sends.add(m._msg.copy());
        return 0;
    }

    synchronized void consumed(Host.Held h) {
        synchronized (Host.class) {
            h._tx = this;
        }
        _consumed.add(h);
    }

    /**
     * Sends the held messages and acks the consumed ones. When a consumed message is no longer
     * held for this transaction (its flow was unbound), everything is rolled back: ROLLBACK.
     * With the session down the outcome cannot be known: an exception, FAIL.
     */
    public int commit() {
        List<Msg> sends;
        List<Host.Held> consumed;
        synchronized (this) {
            if (!_session._connected) {
                Solclient.setLastError(SolEnum.ReturnCode.FAIL, SolEnum.SubCode.COMMIT_OUTCOME_UNKNOWN, "session is down");
                throw new SolclientException("Commit outcome unknown: the session is down.", SolEnum.ReturnCode.FAIL, Solclient.getLastErrorInfo());
            }
            sends = _sends;
            consumed = _consumed;
            _sends = new ArrayList<Msg>();
            _consumed = new ArrayList<Host.Held>();
        }
        if (!Host.commitConsumed(this, consumed)) {
            Host.returnConsumed(this, consumed);
            return Solclient.setLastError(SolEnum.ReturnCode.ROLLBACK, SolEnum.SubCode.TRANSACTION_ROLLED_BACK, "a consumed message was lost, transaction rolled back");
        }
        for (Msg m : sends) {
            _session.send(m);
        }
        return 0;
    }

    public int rollback() {
        List<Host.Held> consumed;
        synchronized (this) {
            consumed = _consumed;
            _sends = new ArrayList<Msg>();
            _consumed = new ArrayList<Host.Held>();
        }
        Host.returnConsumed(this, consumed);
        return 0;
    }
}
