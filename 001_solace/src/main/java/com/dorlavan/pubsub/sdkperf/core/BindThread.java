package com.dorlavan.pubsub.sdkperf.core;

import com.dorlavan.pubsub.sdkperf.config.EpConfigProperties;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BindThread {
    private static final Log Trace = LogFactory.getLog(SdkperfPubThread.class);

    // Bind rate checking constants.
    /** If the inter-bind delay in ns is less than this value, only check the rate periodically */
    private static final int RATE_CHK_THRESH = 2000000;
    /** If below {@link #RATE_CHK_THRESH}, then only check rate every RATE_CHK_INTERV binds */  
    private static final int RATE_CHK_INTERV = 1000;
    
    private static final long CATCHUP_THRESHOLD_IN_NS = 100;

    protected AbstractClient _client;

    protected EpConfigProperties _epProps;
    protected volatile boolean _wantStopOnError;
    protected volatile boolean _isBinding;
    protected volatile boolean _isDoneBinding;
    protected volatile boolean _shutdown;
    
    protected volatile long _startTime;
    protected volatile long _endTime;

    protected BindRateThreadObj _bindThread;

    public BindThread(AbstractClient client) {
	_client = client;
    }

    /**
     * Start the thread that is responsible for binding
     *
     * @param epProps - information used to create the flow
     */
    public void startBinding(EpConfigProperties epProps) {
	_epProps = new EpConfigProperties(epProps);
	_wantStopOnError = _client.getWantStopOnError();

	_startTime = 0L;
	_endTime = 0L;

	_isBinding = false;
	_isDoneBinding = false;
	_shutdown = false;
	if (_bindThread != null && _bindThread.isAlive()) {
	    throw new IllegalStateException("Attempted to start a bind thread when one was already running.");
	}
	_bindThread = new BindRateThreadObj();
	_bindThread.start();
    }

    /**
     * Signal the flow generator to stop binding if it has not already done so.
     */
    public void stopBinding() {
	_shutdown = true;
    }

    /**
     * Has the binding started?
     *
     *
     * @return true if the bind/unbind thread has started binding the flows
     */
    public boolean isBinding() {
	return _isBinding;
    }

    /**
     * Has the binding been completed
     *    
     * @return true if binding is done
     */
    public boolean isDoneBinding() {
	return _isDoneBinding;
    }

    /**
     * Generate the binds for the configured endpoints.
     *
     * Connects the client, then issues one bind per endpoint (or the configured
     * number of flow flaps) at the configured bind rate.
     */
    class BindRateThreadObj extends Thread {
	public void run() {
	    try {
		long cntBinds = 0;
		long numEndpoints = _epProps.getEpNames().size();
		long bindRate = _epProps.getBindRate();
		long numFlowFlaps = _epProps.getFlowFlapCount();
		boolean flowFlapMode = numFlowFlaps > 0;
		boolean isAdding = true;
		long numLoops = (flowFlapMode ? numFlowFlaps : numEndpoints);

		try {
		    // connect the client before sending binds
		    _client.connect();
		} catch (Exception ex) {
		    Trace.error("Error received while connecting before binding " + ex);
		    // The loop is skipped after a failed connect, but the start time and done flags are
		    // still set.
		    _shutdown = true;
		}
		_startTime = System.nanoTime();
		long adjustedStartTime = _startTime;

		long interBindDelayNs;
		if (bindRate == 0) {
		    interBindDelayNs = 0;
		} else {
		    // At 1000 binds/s this is 1,000,000 ns, below RATE_CHK_THRESH, so the rate is only
		    // checked every 1000 binds. At 500 binds/s it is exactly 2,000,000 ns, so every bind
		    // is paced.
		    interBindDelayNs = (1000000000 / bindRate);
		}

		_isBinding = true;
		EpConfigProperties forSending = new EpConfigProperties(_epProps);

		while (!_shutdown && (cntBinds < numLoops)) {
		    bindDelay(adjustedStartTime, interBindDelayNs, cntBinds);
		    try {
			if (flowFlapMode) {
			    forSending.setIsAdding(isAdding);
			    // The direction is set before it is flipped, so each bind at a multiple of
			    // numEndpoints still uses the previous direction.
			    if (cntBinds % numEndpoints == 0) {
				isAdding = !isAdding;
			    }
			}
			// With no endpoints in flow-flap mode, the modulo throws ArithmeticException. The
			// outer catch then ends binding.
			int listIndex = (int) (cntBinds % numEndpoints);
			forSending.setEpNames(new ArrayList<String>(Collections.singletonList(_epProps.getEpNames().get(listIndex))));
			if (_epProps.getIsTopic()) {
			    forSending.setSubscriptions(new ArrayList<String>(Collections.singletonList(_epProps.getSubscriptions().get(listIndex))));
			    _client.topicUpdate(forSending);
			} else {
			    _client.queueUpdate(forSending);
			}
		    } catch (Exception ex) {
			String errorMsg = "CLIENT " + _client.getIdStr() + ":PubThread bind error: " + ex.getMessage();
			if (_wantStopOnError) {
			    Trace.error(errorMsg, ex);
			    stopBinding();
			} else {
			    Trace.warn(errorMsg, ex);
			    // spin until connected again
			    while (_client.getChannelState() != ChannelState.CLIENT_STATE_CONNECTED) {
				// wait unless shutdown signal is received
				if (_shutdown)
				    break;
				// if the client can no longer function, we should shutdown
				else if (_client.getChannelState() == ChannelState.CLIENT_STATE_DISCONNECTED) {
				    // DISCONNECTED is final. After one more sleep the wait loop breaks on
				    // _shutdown.
				    _shutdown = true;
				}
				Thread.sleep(100);
			    }
			    if (!_shutdown) {
				Trace.warn("CLIENT " + _client.getClientName() + ": Binding resuming following bind error.", ex);
			    }
			}
		    }
		    // A failed bind is still counted, so it is not retried and uses up one of numLoops.
		    cntBinds++;
		}
	    } catch (Exception ex) {
		Trace.error(ex);
		_shutdown = true;
	    }

	    // Every exception is caught above, so these flags are always set when the thread ends.
	    _isBinding = false;
	    _isDoneBinding = true;
	}
    }

    //===================================================================
    //	Bind Rate Limiter Code - use caution when modifying 
    //===================================================================

    /** Bind Rate Checking
     *  Try to keep the binds/second rate, by delaying the next bind;
     *
     * @param pubStartTimeNs - the time that binding started
     * @param interBindDelayNs - the delay between binds derived from the configured bind rate
     * @param cntBinds - the number of binds issued so far
     * @return the time that was spent delaying, in ms
     */
    private final long bindDelay(long pubStartTimeNs, long interBindDelayNs, long cntBinds) {
	long timeWaited = 0;
	// Don't bother processing if no delay
	if (interBindDelayNs > 0) {
	    /* 
	     * Only check elapsed time, after a certain number of binds
	     */
	    if (interBindDelayNs < RATE_CHK_THRESH) {
		if (cntBinds % RATE_CHK_INTERV == 0) {
		    // The target is measured from the start of binding, not from the last bind, so a late
		    // bind is never added to later waits. At 1000 binds/s, bind 3000 is due 3 s after the
		    // start.
		    final long timeSinceStartInNs = (interBindDelayNs * cntBinds);
		    final long nextPubTimeNs = pubStartTimeNs + timeSinceStartInNs;
		    timeWaited = waitUntil(nextPubTimeNs);
		}
	    }
	    /* 
	     * limit on actual elapsed time (per bind)
	     */
	    else {
		final long timeSinceStartInNs = (interBindDelayNs * cntBinds);
		final long nextPubTimeNs = pubStartTimeNs + timeSinceStartInNs;
		timeWaited = waitUntil(nextPubTimeNs);
	    }
	}
	return timeWaited;
    }

    /**
     * Wait until (so we limit binds/sec rate).
     *
     * @param targetNanoTime - Wait until this time
     * @return the time waited in ms
     */
    private final static long waitUntil(long targetNanoTime) {
	final long curtime = System.nanoTime();
	// Integer division drops anything under 1 ms, so short waits do not sleep. When behind
	// schedule the value is negative and is returned as is.
	final long waittimeInMs = (targetNanoTime - curtime) / 1000000;
	if (waittimeInMs > 0) {
	    try {
		Thread.sleep(waittimeInMs);
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    }
	}
	return waittimeInMs;
    }
}
