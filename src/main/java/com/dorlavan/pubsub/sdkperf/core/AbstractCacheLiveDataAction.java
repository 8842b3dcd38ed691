package com.dorlavan.pubsub.sdkperf.core;

/**
 * This specifies the type of action that should be taken when a live data message is 
 * received following a cache request.
 * 1. The message fulfills the cache request retrieval
 * 2. The message is queued up to be sent after the cache request retrieval
 * 3. The message is published without regard to the cache retrieval process.
 */

public enum AbstractCacheLiveDataAction {
	/**
	 * Constants follow the numbered list above: FULFILL is 1, QUEUE 2, FLOW_THRU 3.
	 */
	FULFILL,
	QUEUE,
	FLOW_THRU 
}
