// Stand-in for the native messaging API's (solclientj) flow: a consumer bound to a queue or topic
// endpoint of the in-memory host (Host). It receives the endpoint's messages on the context
// thread and acks them itself (auto ack), leaves that to the client (client ack) or to its
// transacted session; a browser flow shows the messages without taking them.
package com.dorlavan.solclientj.core.handle;

import com.dorlavan.solclientj.core.event.FlowEvent;
import com.dorlavan.solclientj.core.event.FlowEventCallback;
import com.dorlavan.solclientj.core.event.MessageCallback;
import com.dorlavan.solclientj.core.event.MessageDispatcher;
import com.dorlavan.solclientj.core.resource.Destination;
import com.dorlavan.solclientj.core.resource.Queue;
import com.dorlavan.solclientj.core.resource.TopicEndpoint;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class FlowHandle extends RxHandle implements MessageDispatcher {
    private static final AtomicInteger _live = new AtomicInteger();
    private boolean _counted;
    SessionHandle _session;
    TransactedSessionHandle _tx;
    Host.Ep _ep;
    private MessageCallback _msgCallback;
    private FlowEventCallback _eventCallback;
    private volatile FlowEvent _event;
    private final List<MessageDispatchTargetHandle> _targets = new CopyOnWriteArrayList<MessageDispatchTargetHandle>();
    volatile boolean _bound;
    volatile boolean _started = true;
    boolean _clientAck;
    boolean _browser;
    boolean _noLocal;
    boolean _activeFlowInd;
    int _window;
    int _inFlight;
    long _browseCursor;

    void init(SessionHandle session, TransactedSessionHandle tx, String[] flowProps, MessageCallback mc, FlowEventCallback fc) {
        Map<String, String> p = Host.props(flowProps);
        _session = session;
        _tx = tx;
        _msgCallback = mc;
        _eventCallback = fc;
        _clientAck = "2".equals(p.get("FLOW_ACKMODE"));
        _browser = "1".equals(p.get("FLOW_BROWSER"));
        _noLocal = "1".equals(p.get("FLOW_NO_LOCAL"));
        _activeFlowInd = "1".equals(p.get("FLOW_ACTIVE_FLOW_IND"));
        _window = Integer.parseInt(p.getOrDefault("FLOW_WINDOWSIZE", "255"));
        // A browser delivers one message per start()
        _started = !_browser;
        _counted = true;
        _live.incrementAndGet();
    }

    public boolean isBound() {
        return _bound;
    }

    /** The stand-in's own count: flows created for a handle and not yet destroyed. */
    public static int liveFlows() {
        return _live.get();
    }

    /** Unbinds: unacked messages go back to the endpoint, flagged redelivered. */
    public void destroy() {
        if (_counted) {
            _counted = false;
            _live.decrementAndGet();
        }
        Host.unbind(this);
    }

    public int start() {
        _started = true;
        if (_browser) {
            Host.browse(this);
        } else if (_ep != null) {
            Host.dispatch(_ep);
        }
        return 0;
    }

    /** Pauses delivery; messages not yet handed to the callback go back to the endpoint. */
    public int stop() {
        _started = false;
        return 0;
    }

    public int ack(long guaranteedMsgId) {
        return Host.ack(this, guaranteedMsgId);
    }

    public int ack(MessageHandle m) {
        return Host.ack(this, m.getGuaranteedMessageId());
    }

    /** The bound endpoint, as a destination of the same name, temporary when not durable. */
    public Destination getDestination() {
        if (_ep == null) {
            return null;
        }
        String name = _ep._key.substring(2);
        return _ep._key.startsWith("Q:") ? new Queue(name, _ep._durable, null)
                : new TopicEndpoint(name, _ep._durable, null);
    }

    public FlowEvent getFlowEvent() {
        return _event;
    }

    void postEvent(int code, String info) {
        _session.post(() -> {
            _event = new FlowEvent(code, info);
            _eventCallback.onEvent(this);
        });
    }

    /** A dispatch target on the flow: its topic is added to the endpoint (unless local only). */
    public int subscribe(MessageDispatchTargetHandle target, int flags, long correlationKey) {
        if (!target._localOnly && _ep != null) {
            synchronized (Host.class) {
                _ep._topics.add(target._topic);
            }
        }
        _targets.add(target);
        return 0;
    }

    public int unsubscribe(MessageDispatchTargetHandle target, int flags, long correlationKey) {
        if (!target._localOnly && _ep != null) {
            synchronized (Host.class) {
                _ep._topics.remove(target._topic);
            }
        }
        _targets.remove(target);
        return 0;
    }

    /** Runs on the context thread for each message the host handed to this flow. */
    void deliver(Host.Held h, Msg m) {
        if (!Host.accept(this, h)) {
            return;
        }
        if (_noLocal && m._sender == _session) {
            Host.ack(this, h._id);
            return;
        }
        _session.countRx(m);
        if (_tx != null) {
            _tx.consumed(h);
        }
        if (!dispatch(_targets, m)) {
            hand(_msgCallback, m);
        }
        if (!_clientAck && _tx == null) {
            Host.ack(this, h._id);
        }
    }

    void deliverBrowsed(Msg m) {
        if (_bound) {
            _session.countRx(m);
            hand(_msgCallback, m);
        }
    }
}
