// Stand-in for the native messaging API's (solclientj) cache session: a cache request is answered
// with the last messages the in-memory host (Host) saw on the topic, marked as cached. With no data
// and live-data action FULFILL the request waits for a live message on the topic, until the
// CACHESESSION_RR_TIMEOUT_MS timeout or a cancel; otherwise it ends INCOMPLETE / no data at once.
package com.dorlavan.solclientj.core.handle;

import com.dorlavan.solclientj.core.SolEnum;
import com.dorlavan.solclientj.core.Solclient;
import com.dorlavan.solclientj.core.event.CacheSessionEvent;
import com.dorlavan.solclientj.core.event.CacheSessionEventCallback;
import com.dorlavan.solclientj.core.resource.Topic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CacheSessionHandle implements Handle {
    private static final int FLAG_NO_SUBSCRIBE = 1, FLAG_NO_WAIT = 16, LIVE_DATA_FULFILL = 2;
    private SessionHandle _session;
    private Map<String, String> _props;
    private CacheSessionEventCallback _callback;
    private volatile CacheSessionEvent _event;
    private final List<Request> _outstanding = new ArrayList<Request>();

    /** One request; it completes once, with a return code and sub code. */
    final class Request {
        final String _topic;
        final boolean _async;
        final CompletableFuture<int[]> _result = new CompletableFuture<int[]>();
        ScheduledFuture<?> _timeout;

        Request(String topic, boolean async) {
            _topic = topic;
            _async = async;
        }

        void complete(int rc, int subCode) {
            if (!_result.complete(new int[] { rc, subCode })) {
                return;
            }
            Host.waitForLiveData(this, false);
            synchronized (_outstanding) {
                _outstanding.remove(this);
            }
            if (_timeout != null) {
                _timeout.cancel(false);
            }
            if (_async) {
                _session.post(() -> {
                    Solclient.setLastError(rc, subCode, "cache request on '" + _topic + "' ended");
                    _event = new CacheSessionEvent(rc, subCode);
                    _callback.onCacheSessionEvent(CacheSessionHandle.this);
                });
            }
        }
    }

    void bind(SessionHandle session, String[] props, CacheSessionEventCallback callback) {
        _session = session;
        _props = Host.props(props);
        _callback = callback;
    }

    public boolean isBound() {
        return _session != null;
    }

    public void destroy() {
        if (_session != null) {
            cancelCacheRequests();
            _session = null;
        }
    }

    private int intProp(String name, int dflt) {
        return Integer.parseInt(_props.getOrDefault(name, Integer.toString(dflt)));
    }

    /**
     * Delivers the topic's cached messages (at most CACHESESSION_MAX_MSGS, none older than
     * CACHESESSION_MAX_AGE seconds) through the session's message callback and subscribes the
     * session to the topic unless flag 0x01 is set. Blocking (no flag 0x10): returns OK or
     * INCOMPLETE with the sub code in the last error; else IN_PROGRESS and a cache session event.
     */
    public int sendCacheRequest(long requestId, Topic topic, int cacheRequestFlags, int liveDataAction, int subscribeFlags) {
        if (_session == null || !_session._connected) {
            return Solclient.setLastError(SolEnum.ReturnCode.FAIL, SolEnum.SubCode.NOT_CONNECTED, "session is not connected");
        }
        _session._tx.incrementAndGet(SolEnum.StatTx.CACHE_REQUESTS);
        if ((cacheRequestFlags & FLAG_NO_SUBSCRIBE) == 0) {
            _session.subscribe(topic, subscribeFlags, 0L);
        }
        Request r = new Request(topic.getName(), (cacheRequestFlags & FLAG_NO_WAIT) != 0);
        List<Msg> cached = Host.cached(r._topic, intProp("CACHESESSION_MAX_MSGS", 1), intProp("CACHESESSION_MAX_AGE", 0));
        for (Msg m : cached) {
            _session.post(() -> _session.deliver(m));
        }
        if (!cached.isEmpty()) {
            r.complete(0, 0);
        } else if (liveDataAction == LIVE_DATA_FULFILL) {
            synchronized (_outstanding) {
                _outstanding.add(r);
            }
            Host.waitForLiveData(r, true);
            r._timeout = Host.TIMER.schedule(() -> r.complete(SolEnum.ReturnCode.INCOMPLETE, SolEnum.SubCode.TIMEOUT),
                    intProp("CACHESESSION_RR_TIMEOUT_MS", 10000), TimeUnit.MILLISECONDS);
        } else {
            r.complete(SolEnum.ReturnCode.INCOMPLETE, SolEnum.SubCode.CACHE_NO_DATA);
        }
        if (r._async) {
            return SolEnum.ReturnCode.IN_PROGRESS;
        }
        int[] result = r._result.join();
        return Solclient.setLastError(result[0], result[1], "cache request " + requestId + " on '" + r._topic + "'");
    }

    /** Ends every outstanding request INCOMPLETE / cancelled. */
    public int cancelCacheRequests() {
        List<Request> outstanding;
        synchronized (_outstanding) {
            outstanding = new ArrayList<Request>(_outstanding);
        }
        for (Request r : outstanding) {
            r.complete(SolEnum.ReturnCode.INCOMPLETE, SolEnum.SubCode.CACHE_REQUEST_CANCELLED);
        }
        return 0;
    }

    public CacheSessionEvent getCacheSessionEvent() {
        return _event;
    }
}
