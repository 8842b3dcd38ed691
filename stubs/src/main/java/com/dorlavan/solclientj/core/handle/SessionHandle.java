// Stand-in for the native messaging API's (solclientj) session: a connection to the in-memory
// host (Host). It holds the client name, topic subscriptions, dispatch targets and statistics,
// sends and requests messages, and creates flows, cache and transacted sessions on itself.
package com.dorlavan.solclientj.core.handle;

import com.dorlavan.solclientj.core.SolEnum;
import com.dorlavan.solclientj.core.Solclient;
import com.dorlavan.solclientj.core.event.CacheSessionEventCallback;
import com.dorlavan.solclientj.core.event.FlowEventCallback;
import com.dorlavan.solclientj.core.event.MessageCallback;
import com.dorlavan.solclientj.core.event.MessageDispatcher;
import com.dorlavan.solclientj.core.event.SessionEvent;
import com.dorlavan.solclientj.core.event.SessionEventCallback;
import com.dorlavan.solclientj.core.resource.ClientName;
import com.dorlavan.solclientj.core.resource.Endpoint;
import com.dorlavan.solclientj.core.resource.Queue;
import com.dorlavan.solclientj.core.resource.Subscription;
import com.dorlavan.solclientj.core.resource.Topic;
import com.dorlavan.solclientj.core.resource.TopicEndpoint;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Imitates a client session by routing through the in-memory Host in this process instead of over
 * a connection to a message broker. Connect succeeds at once unless Host refuses, and UP_NOTICE,
 * acknowledgement and rejection events are posted on the context by this class itself rather than
 * arriving from a peer. Topic subscriptions are kept as exact topic names, and the flags and
 * correlation keys passed when subscribing or unsubscribing topics and dispatch targets are
 * ignored, with no confirmation event. The capability set is fixed, and getCapability answers from
 * constants, returning "in-memory" for any name it does not know.
 */
public class SessionHandle extends RxHandle implements MessageDispatcher {
    private static final AtomicInteger _count = new AtomicInteger();
    private static final Set<String> CAPABLE = new HashSet<String>(Arrays.asList("SESSION_CAPABILITY_PUB_GUARANTEED",
            "SESSION_CAPABILITY_SUB_FLOW_GUARANTEED", "SESSION_CAPABILITY_BROWSER", "SESSION_CAPABILITY_TEMP_ENDPOINT",
            "SESSION_CAPABILITY_ENDPOINT_MANAGEMENT", "SESSION_CAPABILITY_ENDPOINT_MESSAGE_TTL", "SESSION_CAPABILITY_QUEUE_SUBSCRIPTIONS",
            "SESSION_CAPABILITY_SUBSCRIPTION_MANAGER", "SESSION_CAPABILITY_NO_LOCAL", "SESSION_CAPABILITY_ENDPOINT_DISCARD_BEHAVIOR",
            "SESSION_CAPABILITY_ACTIVE_FLOW_INDICATION", "SESSION_CAPABILITY_TRANSACTED_SESSION"));

    private ContextHandle _context;
    private Map<String, String> _props;
    private MessageCallback _msgCallback;
    private SessionEventCallback _eventCallback;
    private volatile SessionEvent _event;
    volatile boolean _connected;
    volatile String _clientName;
    String _inbox;
    final Set<String> _subs = ConcurrentHashMap.newKeySet();
    private final List<MessageDispatchTargetHandle> _targets = new CopyOnWriteArrayList<MessageDispatchTargetHandle>();
    private final Map<Long, CompletableFuture<Msg>> _requests = new ConcurrentHashMap<Long, CompletableFuture<Msg>>();
    final AtomicLongArray _rx = new AtomicLongArray(SolEnum.StatRx.getEnumCount());
    final AtomicLongArray _tx = new AtomicLongArray(SolEnum.StatTx.getEnumCount());

    void bind(ContextHandle context, String[] props, MessageCallback msgCallback, SessionEventCallback eventCallback) {
        int n = _count.incrementAndGet();
        _context = context;
        _props = Host.props(props);
        _msgCallback = msgCallback;
        _eventCallback = eventCallback;
        _clientName = _props.getOrDefault("SESSION_CLIENT_NAME", "client/" + n);
        _inbox = "#P2P/session/" + n;
    }

    public boolean isBound() {
        return _context != null;
    }

    public void destroy() {
        if (_connected) {
            disconnect();
        }
        _context = null;
    }

    void post(Runnable task) {
        _context.post(task);
    }

    void postEvent(int code, String info, long correlationKey, int subCode) {
        post(() -> {
            Solclient.setLastError(0, subCode, info);
            _event = new SessionEvent(code, info, correlationKey);
            _eventCallback.onEvent(this);
        });
    }

    public SessionEvent getSessionEvent() {
        return _event;
    }

    /** Connects at once and raises UP_NOTICE; 2 (in progress) when asked not to block. */
    public int connect() {
        if (!isBound()) {
            return Solclient.setLastError(SolEnum.ReturnCode.FAIL, SolEnum.SubCode.INVALID_ARGUMENT, "session is not created");
        }
        if (_connected) {
            return 0;
        }
        int rc = Host.connect(this);
        if (rc != 0) {
            return rc;
        }
        postEvent(SolEnum.SessionEventCode.UP_NOTICE, "connected as '" + _clientName + "'", 0, 0);
        return "0".equals(_props.get("SESSION_CONNECT_BLOCKING")) ? SolEnum.ReturnCode.IN_PROGRESS : 0;
    }

    /** Drops the subscriptions, unbinds the flows and frees the temporary endpoints. */
    public int disconnect() {
        Host.disconnect(this);
        return 0;
    }

    public String getProperty(String name) {
        if ("SESSION_CLIENT_NAME".equals(name)) {
            return _clientName;
        }
        if ("SESSION_REPLY_TO_DEFAULT_DEST".equals(name)) {
            return _inbox;
        }
        return _props.get(name);
    }

    public int modifyClientInfo(String[] props, int flags, long correlationKey) {
        String name = Host.props(props).get("SESSION_CLIENT_NAME");
        return name == null ? 0 : Host.rename(this, name);
    }

    // ---- subscriptions

    boolean attracts(String topic) {
        if (_subs.contains(topic)) {
            return true;
        }
        for (MessageDispatchTargetHandle t : _targets) {
            if (!t._localOnly && t.isBound() && t._topic.equals(topic)) {
                return true;
            }
        }
        return false;
    }

    public int subscribe(Subscription s, int flags, long correlationKey) {
        _subs.add(((Topic) s).getName());
        return 0;
    }

    public int unsubscribe(Subscription s, int flags, long correlationKey) {
        _subs.remove(((Topic) s).getName());
        return 0;
    }

    /** A subscription for another client's session (by client name) or for a queue. */
    public int subscribe(Endpoint e, Subscription s, int flags, long correlationKey) {
        return subscribe(e, (Topic) s, true);
    }

    public int unsubscribe(Endpoint e, Subscription s, int flags, long correlationKey) {
        return subscribe(e, (Topic) s, false);
    }

    private int subscribe(Endpoint e, Topic t, boolean add) {
        if (e instanceof Queue) {
            Host.subscribeEndpoint((Queue) e, t.getName(), add);
            return 0;
        }
        SessionHandle other = e instanceof ClientName ? Host.sessionByName(e.getName()) : null;
        if (other == null) {
            return Solclient.setLastError(SolEnum.ReturnCode.FAIL, SolEnum.SubCode.UNKNOWN_CLIENT_NAME, "no client '" + e.getName() + "'");
        }
        return add ? other.subscribe(t, 0, 0L) : other.unsubscribe(t, 0, 0L);
    }

    public int unsubscribe(TopicEndpoint te, long correlationKey) {
        Host.unsubscribeTopicEndpoint(te);
        postEvent(SolEnum.SessionEventCode.TE_UNSUBSCRIBE_OK, te.toString(), correlationKey, 0);
        return 0;
    }

    public int subscribe(MessageDispatchTargetHandle target, int flags, long correlationKey) {
        _targets.add(target);
        return 0;
    }

    public int unsubscribe(MessageDispatchTargetHandle target, int flags, long correlationKey) {
        _targets.remove(target);
        return 0;
    }

    // ---- temporary endpoints and provisioning

    public Topic createTemporaryTopic() {
        return new Topic("#TEMP/topic/" + _count.incrementAndGet(), true);
    }

    public TopicEndpoint createNonDurableTopicEndpoint() {
        return new TopicEndpoint("#TEMP/te/" + _count.incrementAndGet(), false, null);
    }

    public Queue createTemporaryQueue() {
        Queue q = new Queue("#TEMP/queue/" + _count.incrementAndGet(), false, null);
        Host.createTemporaryQueue(this, q);
        return q;
    }

    public int provision(Endpoint e, int flags, long correlationKey) {
        return Host.provision(e, flags, true);
    }

    public int deprovision(Endpoint e, int flags, long correlationKey) {
        return Host.provision(e, flags, false);
    }

    // ---- sending and receiving

    public int send(MessageHandle m) {
        if (!_connected) {
            return Solclient.setLastError(SolEnum.ReturnCode.FAIL, SolEnum.SubCode.NOT_CONNECTED, "session is not connected");
        }
        return send(m._msg.copy());
    }

    /** Routes a copy made for this send, counts it and, when guaranteed, acknowledges it. */
    int send(Msg copy) {
        copy._sender = this;
        copy._redelivered = false;
        copy._cacheStatus = 0;
        copy._id = 0;
        _tx.incrementAndGet(SolEnum.StatTx.TOTAL_MSGS);
        _tx.addAndGet(SolEnum.StatTx.TOTAL_BYTES, copy.size());
        int mode = copy._deliveryMode;
        if (mode == 0) {
            _tx.incrementAndGet(SolEnum.StatTx.DIRECT_MSGS);
            _tx.addAndGet(SolEnum.StatTx.DIRECT_BYTES, copy.size());
        } else {
            _tx.incrementAndGet(mode == 16 ? SolEnum.StatTx.PERSISTENT_MSGS : SolEnum.StatTx.NONPERSISTENT_MSGS);
            _tx.addAndGet(mode == 16 ? SolEnum.StatTx.PERSISTENT_BYTES : SolEnum.StatTx.NONPERSISTENT_BYTES, copy.size());
        }
        int refused = Host.route(copy);
        if (mode != 0 && refused == 0) {
            _tx.incrementAndGet(SolEnum.StatTx.MSGS_CONFIRMED);
            postEvent(SolEnum.SessionEventCode.ACKNOWLEDGEMENT, "", copy._correlationKey, 0);
        } else if (mode != 0) {
            postEvent(SolEnum.SessionEventCode.REJECTED_MSG_ERROR, SolEnum.SubCode.toString(refused), copy._correlationKey, refused);
        }
        return 0;
    }

    /** Sends msgs[offset..offset+length) and adds the number sent to sent. */
    public int send(MessageHandle[] msgs, int offset, int length, MutableInteger sent) {
        for (int i = offset; i < offset + length; i++) {
            int rc = send(msgs[i]);
            if (rc != 0) {
                return rc;
            }
            sent.add(1);
        }
        return 0;
    }

    /** Sends the request with this session's inbox as reply-to and waits for the reply. */
    public int sendRequest(MessageHandle request, MessageHandle replyOut, int timeoutMs) {
        if (!_connected) {
            return Solclient.setLastError(SolEnum.ReturnCode.FAIL, SolEnum.SubCode.NOT_CONNECTED, "session is not connected");
        }
        Msg copy = request._msg.copy();
        copy._replyTo = new Topic(_inbox, false);
        copy._requestId = Host.nextId();
        CompletableFuture<Msg> reply = new CompletableFuture<Msg>();
        _requests.put(copy._requestId, reply);
        _tx.incrementAndGet(SolEnum.StatTx.REQUESTS);
        send(copy);
        try {
            replyOut._msg = reply.get(timeoutMs, TimeUnit.MILLISECONDS);
            return 0;
        } catch (TimeoutException e) {
            _rx.incrementAndGet(SolEnum.StatRx.REQUESTS_TIMED_OUT);
            return Solclient.setLastError(SolEnum.ReturnCode.INCOMPLETE, SolEnum.SubCode.TIMEOUT, "no reply within " + timeoutMs + " ms");
        } catch (Exception e) {
            return Solclient.setLastError(SolEnum.ReturnCode.FAIL, SolEnum.SubCode.INVALID_ARGUMENT, e.toString());
        } finally {
            _requests.remove(copy._requestId);
        }
    }

    void countRx(Msg m) {
        _rx.incrementAndGet(SolEnum.StatRx.TOTAL_MSGS);
        _rx.addAndGet(SolEnum.StatRx.TOTAL_BYTES, m.size());
        int mode = m._deliveryMode;
        _rx.incrementAndGet(mode == 16 ? SolEnum.StatRx.PERSISTENT_MSGS : mode == 32 ? SolEnum.StatRx.NONPERSISTENT_MSGS : SolEnum.StatRx.DIRECT_MSGS);
        _rx.addAndGet(mode == 16 ? SolEnum.StatRx.PERSISTENT_BYTES : mode == 32 ? SolEnum.StatRx.NONPERSISTENT_BYTES : SolEnum.StatRx.DIRECT_BYTES, m.size());
        if (m._cacheStatus != 0) {
            _rx.incrementAndGet(SolEnum.StatRx.CACHED_MSGS);
        }
    }

    /**
     * Delivers a topic message on the context thread: a reply to a waiting request completes it,
     * else the dispatch targets of its topic get it, else the session's callback.
     */
    void deliver(Msg m) {
        if (m._requestId != 0 && _inbox.equals(m._dest.getName())) {
            CompletableFuture<Msg> request = _requests.remove(m._requestId);
            if (request != null) {
                countRx(m);
                _rx.incrementAndGet(SolEnum.StatRx.REPLIES);
                request.complete(m);
                return;
            }
        }
        countRx(m);
        if (!dispatch(_targets, m)) {
            hand(_msgCallback, m);
        }
    }

    // ---- flows, cache and transacted sessions

    public int createFlowForHandle(FlowHandle flow, String[] flowProps, Endpoint e, Subscription topic, MessageCallback mc, FlowEventCallback fc) {
        flow.init(this, null, flowProps, mc, fc);
        return Host.bind(flow, e, (Topic) topic);
    }

    public int createCacheSessionForHandle(CacheSessionHandle cache, String[] props, CacheSessionEventCallback cb) {
        cache.bind(this, props, cb);
        return 0;
    }

    public int createTransactedSessionForHandle(TransactedSessionHandle ts, String[] props) {
        ts.bind(this);
        return 0;
    }

    // ---- statistics and capabilities

    public int clearStats() {
        for (int i = 0; i < _rx.length(); i++) {
            _rx.set(i, 0);
        }
        for (int i = 0; i < _tx.length(); i++) {
            _tx.set(i, 0);
        }
        return 0;
    }

    public int getRxStats(long[] out) {
        for (int i = 0; i < out.length && i < _rx.length(); i++) {
            out[i] = _rx.get(i);
        }
        return 0;
    }

    public int getTxStats(long[] out) {
        for (int i = 0; i < out.length && i < _tx.length(); i++) {
            out[i] = _tx.get(i);
        }
        return 0;
    }

    public boolean isCapable(String capabilityName) {
        return CAPABLE.contains(capabilityName);
    }

    public Object getCapability(String name) {
        switch (name) {
        case "SESSION_PEER_PLATFORM":
            return "in-process host (Java " + System.getProperty("java.version") + ")";
        case "SESSION_PEER_ROUTER_NAME":
            return "localhost";
        case "SESSION_CAPABILITY_MAX_GUARANTEED_MSG_SIZE":
        case "SESSION_CAPABILITY_MAX_DIRECT_MSG_SIZE":
            return Integer.MAX_VALUE;
        case "SESSION_PEER_PORT_SPEED":
            return 0;
        default:
            return "in-memory";
        }
    }
}
