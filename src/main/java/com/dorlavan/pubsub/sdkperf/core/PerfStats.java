/*
 * Per-client counters. Fixed event counts sit in a lock-free atomic array indexed by enum ordinal,
 * and per-dispatcher counts sit in a concurrent map. Latency figures are guarded by the instance
 * lock. add merges another client's counters into these for the collection's totals, and reset
 * zeroes everything.
 */
package com.dorlavan.pubsub.sdkperf.core;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * The counters the core keeps for one client: messages and bytes received, the verdicts of the
 * tool data checks, latency, transactions, session events and per-dispatcher counts.
 */
public class PerfStats
{
    /**
     * Each constant's ordinal is its slot in the counter array, which is sized from
     * values().length, so adding a constant needs no other change.
     */
    public static enum PerfStatType
    {
        NUM_MSGS_RECEIVED,
        NUM_BYTES_RECEIVED,
        NUM_MSGS_WITH_TOOL_DATA,
        NUM_MSGS_OUT_OF_ORDER,
        NUM_MSGS_DUPLICATE,
        NUM_MSGS_LOST,
        NUM_MSGS_PAYLOAD_CORRUPT,
        NUM_MSGS_REDELIVERED,
        NUM_MSGS_REPLIED,
        NUM_MSGS_PUB_ON_RCV,
        NUM_TRANSACTIONS_COMMITTED,
        NUM_TRANSACTIONS_ROLLED_BACK,
        NUM_ACK_EVENTS,
        NUM_NACK_EVENTS,
        NUM_PUB_MSGS_ACKED,
        NUM_MSGS_PRIORITY_OUT_OF_ORDER,
        NUM_CACHE_REQ_SENT,
        NUM_CACHE_RESP_RECV,
        NUM_CACHE_REQ_OK,
        NUM_CACHE_REQ_ERROR,
        NUM_CACHE_REQ_INCOMP_NODATA,
        NUM_CACHE_REQ_INCOMP_SUSPECT,
        NUM_CACHE_REQ_INCOMP_TIMEOUT,
        NUM_CACHE_REQ_INCOMP_CANCELLED,
        SESSION_EVENT_UP_NOTICE,
        SESSION_EVENT_DOWN_ERROR,
        SESSION_EVENT_CONNECT_FAILED_ERROR,
        SESSION_EVENT_REJECTED_MSG_ERROR,
        SESSION_EVENT_SUBSCRIPTION_ERROR,
        SESSION_EVENT_RX_MSG_TOO_BIG_ERROR,
        SESSION_EVENT_ACKNOWLEDGEMENT,
        SESSION_EVENT_ASSURED_DELIVERY_DOWN,
        SESSION_EVENT_TE_UNSUBSCRIBE_ERROR,
        SESSION_EVENT_TE_UNSUBSCRIBE_OK,
        SESSION_EVENT_CAN_SEND,
        SESSION_EVENT_RECONNECTING_NOTICE,
        SESSION_EVENT_RECONNECTED_NOTICE,
        SESSION_EVENT_PROVISION_ERROR,
        SESSION_EVENT_PROVISION_OK,
        SESSION_EVENT_SUBSCRIPTION_OK,
        SESSION_EVENT_VIRTUAL_ROUTER_NAME_CHANGED,
        SESSION_EVENT_MODIFYPROP_OK,
        SESSION_EVENT_MODIFYPROP_FAIL,
        SESSION_EVENT_REPUBLISH_UNACKED_MESSAGES,
        SESSION_EVENT_UNKNOWN
    }

    private final AtomicLongArray _stats = new AtomicLongArray(PerfStatType.values().length);
    /**
     * Keys are dispatcher names, and each is created on its first increment.
     */
    private final Map<String, AtomicLong> _demuxStats = new ConcurrentHashMap<String, AtomicLong>();

    // Latency in microseconds, over the messages that carried a send time
    private long _latencyCount;
    private long _latencySum;
    /**
     * These sentinels mean any first sample replaces them. The getters return 0 instead while the
     * count is 0.
     */
    private long _latencyMin = Long.MAX_VALUE;
    private long _latencyMax = Long.MIN_VALUE;

    public boolean incStat(PerfStatType type, long value)
    {
        _stats.addAndGet(type.ordinal(), value);
        // This method always returns true.
        return true;
    }

    public long getStat(PerfStatType type)
    {
        return _stats.get(type.ordinal());
    }

    public void incDemuxStats(String dispatcherName)
    {
        // String.valueOf turns a null name into the key "null", since ConcurrentHashMap rejects
        // null keys.
        _demuxStats.computeIfAbsent(String.valueOf(dispatcherName), k -> new AtomicLong()).incrementAndGet();
    }

    public Map<String, Long> getDemuxStats()
    {
        // The snapshot is a TreeMap, so it is sorted by dispatcher name and later increments do
        // not change it.
        Map<String, Long> copy = new TreeMap<String, Long>();
        _demuxStats.forEach((k, v) -> copy.put(k, v.get()));
        return copy;
    }

    public void commit()
    {
        incStat(PerfStatType.NUM_TRANSACTIONS_COMMITTED, 1);
    }

    public void rollback()
    {
        incStat(PerfStatType.NUM_TRANSACTIONS_ROLLED_BACK, 1);
    }

    public synchronized void addLatency(long latencyUs)
    {
        _latencyCount++;
        _latencySum += latencyUs;
        _latencyMin = Math.min(_latencyMin, latencyUs);
        _latencyMax = Math.max(_latencyMax, latencyUs);
    }

    public synchronized long getLatencyCount()
    {
        return _latencyCount;
    }

    public synchronized long getLatencyMin()
    {
        return _latencyCount == 0 ? 0 : _latencyMin;
    }

    public synchronized long getLatencyMax()
    {
        return _latencyCount == 0 ? 0 : _latencyMax;
    }

    public synchronized long getLatencyAvg()
    {
        // Integer division truncates, so a sum of 10 µs over 4 samples reports 2.
        return _latencyCount == 0 ? 0 : _latencySum / _latencyCount;
    }

    /**
     * Adds another client's counters to these, for the collection's totals.
     */
    public void add(PerfStats other)
    {
        // Each counter is added atomically on its own. The totals are not one consistent snapshot
        // if the other client is still counting.
        for (PerfStatType t : PerfStatType.values())
        {
            incStat(t, other.getStat(t));
        }
        other._demuxStats.forEach((k, v) -> _demuxStats.computeIfAbsent(k, x -> new AtomicLong()).addAndGet(v.get()));
        synchronized (other)
        {
            synchronized (this)
            {
                _latencyCount += other._latencyCount;
                _latencySum += other._latencySum;
                // An empty other still holds its sentinels, so min and max are unchanged by it.
                _latencyMin = Math.min(_latencyMin, other._latencyMin);
                _latencyMax = Math.max(_latencyMax, other._latencyMax);
            }
        }
    }

    /**
     * incStat takes no lock, so an increment that runs during reset may land before or after the
     * zeroing.
     */
    public synchronized void reset()
    {
        for (int i = 0; i < _stats.length(); i++)
        {
            _stats.set(i, 0);
        }
        _demuxStats.clear();
        _latencyCount = 0;
        _latencySum = 0;
        _latencyMin = Long.MAX_VALUE;
        _latencyMax = Long.MIN_VALUE;
    }
}
