/*
 * Keeps named counters in a map that every method locks on before reading or changing it. The sent
 * and received totals exist from construction, and any other type gets a counter on its first
 * increment.
 */
package com.dorlavan.pubsub.sdkperf.restcore.utils;

import com.dorlavan.pubsub.sdkperf.core.GenericStatType;

import java.util.HashMap;

import org.apache.commons.lang.mutable.MutableLong;

/**
 * Stores statistics in an internally thread safe way.
 */
public class RestStatistics {

	HashMap<GenericStatType, MutableLong> _stats;

	public RestStatistics() {
		_stats = new HashMap<GenericStatType, MutableLong>();
		_stats.put(GenericStatType.TOTAL_MSGS_RECVED, new MutableLong(0));
		_stats.put(GenericStatType.TOTAL_MSGS_SENT, new MutableLong(0));
	}

	public void incrementStat(GenericStatType statistic) {
		synchronized (_stats) {
			if (!_stats.containsKey(statistic)) {
				_stats.put(statistic, new MutableLong(1));
			} else {
				_stats.get(statistic).add(1);
			}
		}
	}

	/**
	 * Statistic types that were never incremented read as 0 rather than failing.
	 */
	public long getStatistic(GenericStatType statistic) {
		synchronized (_stats) {
			if (!_stats.containsKey(statistic)) {
				return 0;
			}
			return _stats.get(statistic).longValue();
		}
	}

	public void incrementStat(GenericStatType statistic, int value) {
		// Zero or negative steps are rejected before locking, so counters only grow between
		// resets.
		if (value <= 0) {
			throw new IllegalArgumentException("Cannot increment statistic with a negative or empty value (" + value + ").");
		}
		synchronized (_stats) {
			if (!_stats.containsKey(statistic)) {
				_stats.put(statistic, new MutableLong(value));
			} else {
				_stats.get(statistic).add(value);
			}
		}
	}

	public void resetStats() {
		synchronized (_stats) {
			// Counters are zeroed in place, so every key, including lazily added ones, stays in
			// the map.
			for (GenericStatType statistic : _stats.keySet()) {
				_stats.get(statistic).setValue(0);
			}
		}
	}
}
