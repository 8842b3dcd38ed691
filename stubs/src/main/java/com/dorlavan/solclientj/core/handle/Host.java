// Stand-in for the messaging host behind the native messaging API (solclientj): one per process,
// in memory. It keeps the connected sessions, the queues and topic endpoints with the guaranteed
// messages they hold until acked, and the last messages of each topic for cache requests, and it
// routes what sessions send (topics match exactly). Not part of the API: Solclient reaches it.
package com.dorlavan.solclientj.core.handle;

import com.dorlavan.solclientj.core.SolEnum;
import com.dorlavan.solclientj.core.Solclient;
import com.dorlavan.solclientj.core.resource.Endpoint;
import com.dorlavan.solclientj.core.resource.Queue;
import com.dorlavan.solclientj.core.resource.Resource;
import com.dorlavan.solclientj.core.resource.Topic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public final class Host {
    static final Logger LOG = Logger.getLogger("com.dorlavan.solclientj");
    // Messages kept per topic for cache requests
    static final int CACHE_DEPTH = 100;
    static final int BROWSE_DELAY_MSEC = 5;
    static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "HostTimer");
        t.setDaemon(true);
        return t;
    });

    private static final AtomicLong _ids = new AtomicLong();
    private static final List<SessionHandle> _sessions = new ArrayList<SessionHandle>();
    private static final Map<String, Ep> _endpoints = new HashMap<String, Ep>();
    private static final Map<String, Deque<Msg>> _cache = new HashMap<String, Deque<Msg>>();
    private static final List<CacheSessionHandle.Request> _waitingCacheRequests = new ArrayList<CacheSessionHandle.Request>();

    private Host() {
    }

    /** A message an endpoint holds until it is acked. */
    static final class Held {
        final long _id;
        final Msg _msg;
        final Ep _ep;
        final long _expiry;
        int _deliveries;
        FlowHandle _at;
        TransactedSessionHandle _tx;

        Held(long id, Msg msg, Ep ep, long expiry) {
            _id = id;
            _msg = msg;
            _ep = ep;
            _expiry = expiry;
        }
    }

    /** A queue or topic endpoint: its settings, topic subscriptions, held messages and flows. */
    static final class Ep {
        final String _key;
        final boolean _durable;
        final SessionHandle _owner;
        final Set<String> _topics = new HashSet<String>();
        final TreeMap<Long, Held> _held = new TreeMap<Long, Held>();
        // Messages waiting for a flow: highest priority first, then oldest first
        final TreeSet<Held> _ready = new TreeSet<Held>(
                Comparator.comparingInt((Held h) -> -h._msg._priority).thenComparingLong(h -> h._id));
        final List<FlowHandle> _flows = new ArrayList<FlowHandle>();
        boolean _exclusive = true;
        boolean _respectTtl;
        boolean _notifyDiscard = true;
        int _maxRedelivery = -1;
        long _maxMsgSize = -1;
        long _quotaBytes = -1;
        String _permission = "";
        long _bytes;
        int _next;

        Ep(String key, boolean durable, SessionHandle owner, String[] props) {
            _key = key;
            _durable = durable;
            _owner = owner;
            Map<String, String> p = props(props);
            _exclusive = !"0".equals(p.get("ENDPOINT_ACCESSTYPE"));
            _respectTtl = "1".equals(p.get("ENDPOINT_RESPECTS_MSG_TTL"));
            _notifyDiscard = !"1".equals(p.get("ENDPOINT_DISCARD_BEHAVIOR"));
            _maxRedelivery = Integer.parseInt(p.getOrDefault("ENDPOINT_MAXMSG_REDELIVERY", "-1"));
            _maxMsgSize = Long.parseLong(p.getOrDefault("ENDPOINT_MAXMSG_SIZE", "-1"));
            long quotaMb = Long.parseLong(p.getOrDefault("ENDPOINT_QUOTA_MB", "-1"));
            _quotaBytes = quotaMb < 0 ? -1 : quotaMb * 1024 * 1024;
            _permission = p.getOrDefault("ENDPOINT_PERMISSION", "");
        }

        /** The flow messages go to next, or null when none can take one. */
        FlowHandle nextFlow() {
            int n = _flows.size();
            for (int i = 0; i < n; i++) {
                FlowHandle f = _flows.get((_next + i) % n);
                if (f._browser) {
                    continue;
                }
                if (f._started && f._inFlight < f._window) {
                    _next = _exclusive ? 0 : (_next + i + 1) % n;
                    return f;
                }
                if (_exclusive) {
                    return null;
                }
            }
            return null;
        }

        FlowHandle activeFlow() {
            for (FlowHandle f : _flows) {
                if (!f._browser) {
                    return f;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return (_key.startsWith("Q:") ? "queue '" : "topic endpoint '") + _key.substring(2) + "' [" + (_exclusive ? "exclusive" : "non-exclusive")
                    + ", permission=" + _permission + ", quotaBytes=" + _quotaBytes + ", maxMsgSize=" + _maxMsgSize + ", maxRedelivery="
                    + _maxRedelivery + ", respectTtl=" + _respectTtl + ", notifyDiscard=" + _notifyDiscard + "]";
        }
    }

    /** A key/value property array as a map; null arrays and null slots are skipped. */
    static Map<String, String> props(String[] pairs) {
        Map<String, String> m = new HashMap<String, String>();
        for (int i = 0; pairs != null && i + 1 < pairs.length; i += 2) {
            if (pairs[i] != null && pairs[i + 1] != null) {
                m.put(pairs[i], pairs[i + 1]);
            }
        }
        return m;
    }

    static long nextId() {
        return _ids.incrementAndGet();
    }

    public static void bindNewMessage(MessageHandle handle) {
        handle.bindNew();
    }

    public static void bindContext(ContextHandle context) {
        context.start();
    }

    private static String key(Resource r) {
        return (r instanceof Queue ? "Q:" : "T:") + r.getName();
    }

    // ---- sessions

    static synchronized int connect(SessionHandle s) {
        if (sessionByName(s._clientName) != null) {
            return Solclient.setLastError(SolEnum.ReturnCode.FAIL, SolEnum.SubCode.CLIENT_NAME_IN_USE, "client name '" + s._clientName + "' is in use");
        }
        _sessions.add(s);
        s._connected = true;
        s._subs.add(s._inbox);
        return 0;
    }

    static synchronized void disconnect(SessionHandle s) {
        _sessions.remove(s);
        s._connected = false;
        s._subs.clear();
        for (Ep ep : new ArrayList<Ep>(_endpoints.values())) {
            for (FlowHandle f : new ArrayList<FlowHandle>(ep._flows)) {
                if (f._session == s) {
                    unbind(f);
                }
            }
            if (ep._owner == s) {
                _endpoints.remove(ep._key);
            }
        }
    }

    static synchronized SessionHandle sessionByName(String name) {
        for (SessionHandle s : _sessions) {
            if (s._clientName.equals(name)) {
                return s;
            }
        }
        return null;
    }

    static synchronized int rename(SessionHandle s, String name) {
        SessionHandle other = sessionByName(name);
        if (other != null && other != s) {
            return Solclient.setLastError(SolEnum.ReturnCode.FAIL, SolEnum.SubCode.CLIENT_NAME_IN_USE, "client name '" + name + "' is in use");
        }
        s._clientName = name;
        return 0;
    }

    // ---- routing

    /**
     * Routes a sent message (already a copy): topic messages to the sessions subscribed to the
     * topic and, when guaranteed, to the endpoints subscribed to it; queue messages to the queue.
     * Returns 0, or the sub code of the endpoint that refused it.
     */
    static synchronized int route(Msg m) {
        String name = m._dest.getName();
        if (!(m._dest instanceof Topic)) {
            Ep ep = _endpoints.get("Q:" + name);
            if (ep == null && ((Queue) m._dest).isDurable()) {
                ep = endpoint((Queue) m._dest, null);
            }
            return ep == null ? SolEnum.SubCode.UNKNOWN_ENDPOINT : spool(ep, m);
        }
        for (SessionHandle s : _sessions) {
            if (s.attracts(name)) {
                Msg copy = m.copy();
                s.post(() -> s.deliver(copy));
            }
        }
        int refused = 0;
        if (m._deliveryMode != 0) {
            for (Ep ep : _endpoints.values()) {
                // Endpoint topics match the topic name exactly here; a real broker also matches
                // wildcard subscriptions.
                if (ep._topics.contains(name)) {
                    int sub = spool(ep, m);
                    refused = refused == 0 ? sub : refused;
                }
            }
        }
        Deque<Msg> history = _cache.computeIfAbsent(name, k -> new ArrayDeque<Msg>());
        Msg cached = m.copy();
        cached._cachedAt = System.currentTimeMillis();
        history.addLast(cached);
        if (history.size() > CACHE_DEPTH) {
            history.removeFirst();
        }
        for (CacheSessionHandle.Request r : new ArrayList<CacheSessionHandle.Request>(_waitingCacheRequests)) {
            if (r._topic.equals(name)) {
                r.complete(0, 0);
            }
        }
        return refused;
    }

    private static int spool(Ep ep, Msg m) {
        int size = m.size();
        int refused = 0;
        if (ep._maxMsgSize >= 0 && size > ep._maxMsgSize) {
            refused = SolEnum.SubCode.MESSAGE_TOO_BIG;
        } else if (ep._quotaBytes >= 0 && ep._bytes + size > ep._quotaBytes) {
            refused = SolEnum.SubCode.QUOTA_EXCEEDED;
        }
        if (refused != 0) {
            LOG.fine(ep + " discards a message: " + SolEnum.SubCode.toString(refused));
            return ep._notifyDiscard ? refused : 0;
        }
        long expiry = ep._respectTtl && m._ttl > 0 ? System.currentTimeMillis() + m._ttl : 0;
        Held h = new Held(nextId(), m.copy(), ep, expiry);
        ep._held.put(h._id, h);
        ep._ready.add(h);
        ep._bytes += size;
        dispatch(ep);
        return 0;
    }

    /** Hands ready messages to the endpoint's flows while they can take them. */
    static synchronized void dispatch(Ep ep) {
        while (!ep._ready.isEmpty()) {
            FlowHandle f = ep.nextFlow();
            if (f == null) {
                return;
            }
            Held h = ep._ready.pollFirst();
            if (h._expiry != 0 && h._expiry < System.currentTimeMillis()) {
                remove(h);
                continue;
            }
            h._at = f;
            f._inFlight++;
            Msg copy = h._msg.copy();
            copy._id = h._id;
            copy._redelivered = h._deliveries++ > 0;
            f._session.post(() -> f.deliver(h, copy));
        }
    }

    /** Called on the context thread before a delivery; false when the flow can no longer take it. */
    static synchronized boolean accept(FlowHandle f, Held h) {
        if (h._at != f) {
            return false;
        }
        if (f._bound && f._started) {
            return true;
        }
        h._deliveries--;
        release(h);
        dispatch(h._ep);
        return false;
    }

    private static void remove(Held h) {
        h._ep._held.remove(h._id);
        h._ep._ready.remove(h);
        h._ep._bytes -= h._msg.size();
    }

    /** Returns a delivered message to its endpoint for redelivery, or drops it past the redelivery limit. */
    private static void release(Held h) {
        if (h._at != null) {
            h._at._inFlight--;
        }
        h._at = null;
        h._tx = null;
        if (h._ep._maxRedelivery >= 0 && h._deliveries > h._ep._maxRedelivery) {
            remove(h);
        } else if (h._ep._held.get(h._id) == h) {
            h._ep._ready.add(h);
        }
    }

    static synchronized int ack(FlowHandle f, long id) {
        Held h = f._ep == null ? null : f._ep._held.get(id);
        if (h == null) {
            return Solclient.setLastError(SolEnum.ReturnCode.FAIL, SolEnum.SubCode.INVALID_ARGUMENT, "no message " + id + " to ack");
        }
        remove(h);
        if (h._at != null) {
            h._at._inFlight--;
            h._at._session._rx.incrementAndGet(SolEnum.StatRx.MSGS_ACKED);
        }
        dispatch(h._ep);
        return 0;
    }

    // ---- endpoints and flows

    /** The endpoint of a queue or topic endpoint, created (durable unless owned) when missing. */
    private static Ep endpoint(Resource r, SessionHandle owner) {
        return _endpoints.computeIfAbsent(key(r), k -> new Ep(k, r.isDurable(), owner, r.getProps()));
    }

    static synchronized void createTemporaryQueue(SessionHandle owner, Queue q) {
        endpoint(q, owner);
    }

    static synchronized int bind(FlowHandle f, Endpoint e, Topic topic) {
        Resource r = (Resource) e;
        Ep ep = _endpoints.get(key(r));
        if (ep == null) {
            if (r instanceof Queue && !r.isDurable()) {
                return Solclient.setLastError(SolEnum.ReturnCode.FAIL, SolEnum.SubCode.UNKNOWN_ENDPOINT, "no temporary queue '" + r.getName() + "'");
            }
            ep = endpoint(r, r.isDurable() ? null : f._session);
        }
        if (topic != null && !(r instanceof Queue)) {
            ep._topics.clear();
            ep._topics.add(topic.getName());
        }
        f._ep = ep;
        f._bound = true;
        ep._flows.add(f);
        f.postEvent(SolEnum.FlowEventCode.UP_NOTICE, "bound to " + ep);
        if (f._activeFlowInd) {
            f.postEvent(ep._exclusive && ep.activeFlow() != f ? SolEnum.FlowEventCode.INACTIVE : SolEnum.FlowEventCode.ACTIVE, "");
        }
        dispatch(ep);
        return 0;
    }

    /** Unbinds a flow: its unacked messages go back to the endpoint, a temporary endpoint goes away. */
    static synchronized void unbind(FlowHandle f) {
        Ep ep = f._ep;
        if (!f._bound || ep == null) {
            return;
        }
        f._bound = false;
        boolean wasActive = ep.activeFlow() == f;
        ep._flows.remove(f);
        for (Held h : new ArrayList<Held>(ep._held.values())) {
            if (h._at == f) {
                release(h);
            }
        }
        if (!ep._durable) {
            _endpoints.remove(ep._key);
            return;
        }
        FlowHandle active = ep.activeFlow();
        if (wasActive && ep._exclusive && active != null && active._activeFlowInd) {
            active.postEvent(SolEnum.FlowEventCode.ACTIVE, "");
        }
        dispatch(ep);
    }

    /** Delivers the next message a browser has not seen yet, without taking it. */
    static synchronized void browse(FlowHandle f) {
        Map.Entry<Long, Held> next = f._ep._held.higherEntry(f._browseCursor);
        if (next != null) {
            f._browseCursor = next.getKey();
            Msg copy = next.getValue()._msg.copy();
            copy._id = next.getKey();
            // The answer comes back a moment later, as over a link: a caller that starts the flow
            // and then waits is waiting by then
            TIMER.schedule(() -> f._session.post(() -> f.deliverBrowsed(copy)), BROWSE_DELAY_MSEC, TimeUnit.MILLISECONDS);
        }
    }

    static synchronized void subscribeEndpoint(Queue q, String topic, boolean add) {
        Set<String> topics = endpoint(q, null)._topics;
        if (add) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
    }

    /** Removes a durable topic endpoint's subscription and the messages it holds. */
    static synchronized void unsubscribeTopicEndpoint(Resource te) {
        Ep ep = _endpoints.get(key(te));
        if (ep != null) {
            ep._topics.clear();
            for (Held h : new ArrayList<Held>(ep._held.values())) {
                remove(h);
            }
        }
    }

    /**
     * Creates or deletes a durable endpoint. Without flag 0x01 an endpoint that already exists
     * (or, to delete, does not) answers WOULD_BLOCK; with it that case is not an error.
     */
    static synchronized int provision(Endpoint e, int flags, boolean add) {
        Resource r = (Resource) e;
        Ep ep = _endpoints.get(key(r));
        if ((ep != null) == add) {
            if ((flags & 1) != 0) {
                return 0;
            }
            return Solclient.setLastError(SolEnum.ReturnCode.WOULD_BLOCK,
                    add ? SolEnum.SubCode.ENDPOINT_ALREADY_EXISTS : SolEnum.SubCode.UNKNOWN_ENDPOINT, r + (add ? " exists" : " does not exist"));
        }
        if (add) {
            LOG.info("Provisioned " + endpoint(r, null));
        } else {
            _endpoints.remove(ep._key);
            for (FlowHandle f : ep._flows) {
                f._bound = false;
            }
            LOG.info("Deprovisioned " + ep);
        }
        return 0;
    }

    // ---- transactions

    /** True when every message the transaction consumed is still held for it; then acks them. */
    static synchronized boolean commitConsumed(TransactedSessionHandle tx, List<Held> consumed) {
        for (Held h : consumed) {
            if (h._tx != tx || h._ep._held.get(h._id) != h) {
                return false;
            }
        }
        for (Held h : consumed) {
            ack(h._at, h._id);
        }
        return true;
    }

    static synchronized void returnConsumed(TransactedSessionHandle tx, List<Held> consumed) {
        Set<Ep> eps = new HashSet<Ep>();
        for (Held h : consumed) {
            if (h._tx == tx) {
                release(h);
                eps.add(h._ep);
            }
        }
        for (Ep ep : eps) {
            dispatch(ep);
        }
    }

    // ---- cache

    /** The last maxMsgs messages of the topic, not older than maxAgeSec (0 = any age), oldest first. */
    static synchronized List<Msg> cached(String topic, int maxMsgs, int maxAgeSec) {
        List<Msg> result = new ArrayList<Msg>();
        Deque<Msg> history = _cache.get(topic);
        long oldest = maxAgeSec > 0 ? System.currentTimeMillis() - maxAgeSec * 1000L : 0;
        for (Iterator<Msg> it = history == null ? null : history.descendingIterator(); it != null && it.hasNext() && result.size() < maxMsgs;) {
            Msg m = it.next();
            if (m._cachedAt >= oldest) {
                Msg copy = m.copy();
                copy._cacheStatus = 1;
                result.add(0, copy);
            }
        }
        return result;
    }

    static synchronized void waitForLiveData(CacheSessionHandle.Request r, boolean waiting) {
        if (waiting) {
            _waitingCacheRequests.add(r);
        } else {
            _waitingCacheRequests.remove(r);
        }
    }
}
