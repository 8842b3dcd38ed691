/*
 * Runs endpoint bind or unbind requests for one client on a background thread, paced to a
 * configured rate. startBinding resets the shared volatile flags and starts the inner worker
 * thread. The worker connects, then on each pass waits for that pass's scheduled time and sends a
 * single-endpoint topic or queue update. stopBinding only raises a flag that the worker polls.
 * isBinding and isDoneBinding let callers follow progress from another thread.
 */
package com.dorlavan.pubsub.sdkperf.core;

import com.dorlavan.pubsub.sdkperf.config.EpConfigProperties;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BindThread
{
	
	private final static Log Trace = LogFactory.getLog(SdkperfPubThread.class);

	// Below this inter-bind delay (ns), the rate is only checked every RATE_CHK_INTERV binds.
	private final static int RATE_CHK_THRESH = 2000000;
	/**
	 * 2,000,000 ns is 500 binds per second. Faster rates sleep only before binds 0, 1000, 2000 and
	 * so on, waiting for that bind's scheduled time so the preceding 999 binds run unpaced.
	 */
	private final static int RATE_CHK_INTERV = 1000;
	// The nanoseconds threshold to start catching up.
	private final static long CATCHUP_THRESHOLD_IN_NS = 100;  // 100ns threshold
	
    protected AbstractClient _client;
    
    protected EpConfigProperties _epProps;
    protected volatile boolean _wantStopOnError;
    
    protected volatile boolean _isBinding;
    protected volatile boolean _isDoneBinding;
    
    protected volatile boolean _shutdown;
    
    protected volatile long _startTime;
    protected volatile long _endTime;

    protected BindRateThreadObj _bindThread;

	public BindThread(AbstractClient client)
	{
	    _client = client;
	}
	
	public void startBinding(EpConfigProperties epProps)
	{
	    // The worker reads its own EpConfigProperties built from the argument rather than the
	    // caller's object.
	    _epProps = new EpConfigProperties(epProps);
	    _wantStopOnError = _client.getWantStopOnError();
	    
        _startTime = 0;
        _endTime = 0;
	    _isBinding = false;
        _isDoneBinding = false;
	    _shutdown = false;

	    // Only one worker may run per instance; a second start while the previous thread is alive
	    // throws.
	    if (_bindThread != null && _bindThread.isAlive())
        {
            throw new IllegalStateException("Attempted to start a bind thread when one was already running.");
        }

	    _bindThread = new BindRateThreadObj();
	    _bindThread.start();
	}
	
	public void stopBinding()
	{
	    // The worker sees this at the top of its loop or in its reconnect wait; an update call
	    // already in progress still completes, and this method does not wait for the thread.
	    _shutdown = true;
	}
	
	public boolean isBinding()
	{
	    return _isBinding;
	}

	public boolean isDoneBinding()
	{
	    return _isDoneBinding;
	}
	
    class BindRateThreadObj extends Thread
    {
	    @Override
        public void run()
        {
            try
            {
                long cntBinds;
                long numEndpoints;
                long bindRate;
                long numFlowFlaps;
                boolean flowFlapMode;
                boolean isAdding;
                long numLoops;
                
                cntBinds = 0;
                numEndpoints = _epProps.getEpNames().size();
                bindRate     = _epProps.getBindRate();
                numFlowFlaps = _epProps.getFlowFlapCount(); 
                flowFlapMode = numFlowFlaps > 0;
                isAdding     = true;
                
                // In flap mode the flap count sets the number of binds, cycling through the
                // endpoints. Example: 3 endpoints and a count of 7 give add 0, 1, 2, remove 0, 1,
                // 2, add 0. Otherwise each endpoint is bound once, and the add or remove direction
                // comes from the config as given.
                numLoops = flowFlapMode ? numFlowFlaps : numEndpoints;
                
                try
                {
                    _client.connect();
                }
                catch (Exception ex)
                {
                    Trace.error("Error received while connecting before binding " + ex);
                    // A failed connect skips the bind loop, but the run still ends with
                    // isDoneBinding true.
                    _shutdown = true;
                }
                
                // The schedule starts after connecting, so connect time is not counted against the
                // bind rate.
                _startTime = System.nanoTime();
                
                long adjustedStartTime = _startTime;
                long interBindDelayNs;
                // A rate of 0 means no pacing. Otherwise the delay is 1e9 / rate with integer
                // division, e.g. 500 per second gives 2,000,000 ns.
                if (bindRate == 0)
                {
                    interBindDelayNs = 0;
                    
                }
                else
                {
                    // Calculate the inter-bind delay
                    interBindDelayNs = 1000000000 / bindRate;
                }
                
                _isBinding = true;

                // One config object is reused; the endpoint name, subscription and direction are
                // overwritten on each pass.
                EpConfigProperties forSending = new EpConfigProperties(_epProps);
                while (!_shutdown && cntBinds < numLoops)
                {
                    bindDelay(adjustedStartTime, interBindDelayNs, cntBinds);
                    try
                    {
                        if (flowFlapMode)
                        {
                            // The direction flips after every numEndpoints binds: binds 0..n-1 add,
                            // n..2n-1 remove, and so on.
                            forSending.setIsAdding(isAdding);
                            if ((cntBinds + 1) % numEndpoints == 0)
                            {
                                isAdding = !isAdding;
                            }
                        }
                        
                        // Cycles through the endpoints. In flap mode an empty list makes this
                        // modulo throw, and the outer handler ends the run.
                        int listIndex = (int) (cntBinds % numEndpoints);
                        forSending.setEpNames(new ArrayList<String>(
                                Collections.singletonList(_epProps.getEpNames().get(listIndex))));
                        
                        if (_epProps.getIsTopic())
                        {
                            // The subscription at the same index is paired with the endpoint, so
                            // the list must be at least as long as the endpoint list.
                            forSending.setSubscriptions(new ArrayList<String>(
                                    Collections.singletonList(_epProps.getSubscriptions().get(listIndex))));
                            _client.topicUpdate(forSending);
                        }
                        else
                        {
                            _client.queueUpdate(forSending);
                        }
                    }
                    catch (Exception ex)
                    {
                        String errorMsg = "CLIENT " +_client.getIdStr()+":PubThread bind error: " + ex.getMessage();
                        if (_wantStopOnError)
                        {
                            Trace.error(errorMsg, ex);
                            stopBinding();
                        }
                        else
                        {
                            Trace.warn(errorMsg, ex);
                            // We're probably disconnected. 
                            // If continuing on error, wait until the state is connected again before binding further.
                            while (_client.getChannelState() != ChannelState.CLIENT_STATE_CONNECTED && !_shutdown)
                            {
                                // got a disconnected channel..go back to connected, or exit if disconnects
                                if (_client.getChannelState() == ChannelState.CLIENT_STATE_DISCONNECTED)
                                {
                                    _shutdown = true;
                                }
                                
                                Thread.sleep(100);
                            }
                            if (!_shutdown)
                            {
                                Trace.warn("CLIENT "+_client.getClientName()+": Binding resuming following bind error.", ex);
                            }
                        }
                    }
                    // Counted even when the bind failed, so the failed endpoint is not retried and
                    // the schedule stays aligned.
                    cntBinds++;
                }     
            } 
            catch (Exception ex)
            {
                Trace.error(ex);
                _shutdown = true;
            }
            // These are reached however the loop ends (finished, stopped or failed), so
            // isDoneBinding always becomes true.
            _isBinding = false;
            _isDoneBinding = true;
        }
    }

	/**
	 * Waits until start + delay × count, an absolute schedule, so time spent in update calls is
	 * absorbed rather than added. Example: rate 100 gives 10,000,000 ns, at or above the
	 * threshold, so bind 5 waits until start + 50 ms. Returns the milliseconds computed by
	 * waitUntil, or 0 when no check is made.
	 */
	private final long bindDelay(long bindStartTimeNs, long interBindDelayNs, long cntBinds)
    {
		long timeWaited = 0;
		
        if (interBindDelayNs > 0)
        {
            if (interBindDelayNs < RATE_CHK_THRESH)
            {
                if ((cntBinds % RATE_CHK_INTERV == 0)) 
                {
                    // High rate: only check the rate every RATE_CHK_INTERV binds
                    long timeSinceStartInNs = interBindDelayNs * cntBinds;
                    long nextBindTimeNs = bindStartTimeNs + timeSinceStartInNs;
                    timeWaited = waitUntil(nextBindTimeNs);
                }

            }
            else
            {
                long timeSinceStartInNs = interBindDelayNs * cntBinds;
                long nextBindTimeNs = bindStartTimeNs + timeSinceStartInNs;
                timeWaited = waitUntil(nextBindTimeNs);
            }
        }
        
        return timeWaited;
    }

    private final static long waitUntil(long targetNanoTime)
    {

        long curtime = System.nanoTime();
        // Integer division to whole milliseconds drops waits under 1 ms and truncates the rest. A
        // past target gives zero or a negative value and no sleep.
        long waittimeInMs = (targetNanoTime - curtime) / 1000000;

        // TODO: take catchup setting into account.
        if (waittimeInMs > 0)
        {
            try
            {
                Thread.sleep(waittimeInMs);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the sleep early and the caller carries on binding.
                e.printStackTrace();
            }
        }
        return waittimeInMs;

    }
}
