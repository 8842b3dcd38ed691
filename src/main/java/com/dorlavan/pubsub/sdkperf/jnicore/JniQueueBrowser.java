package com.dorlavan.pubsub.sdkperf.jnicore;

import com.dorlavan.solclientj.core.SolEnum;
import com.dorlavan.solclientj.core.Solclient;
import com.dorlavan.solclientj.core.event.FlowEvent;
import com.dorlavan.solclientj.core.event.FlowEventCallback;
import com.dorlavan.solclientj.core.event.MessageCallback;
import com.dorlavan.solclientj.core.handle.FlowHandle;
import com.dorlavan.solclientj.core.handle.Handle;
import com.dorlavan.solclientj.core.handle.MessageHandle;
import com.dorlavan.solclientj.core.handle.MessageSupport;
import com.dorlavan.solclientj.core.resource.Queue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JniQueueBrowser {

    private static final Log Trace = LogFactory.getLog(JniQueueBrowser.class);

	protected Queue _queue;
    protected String _selector;
    protected int _deleteFrequency;
    protected long _maxMsgBuffered;

	private FlowHandle _flowHandle;
	private JniClient _jniClient;

	// A fake message receiver to wait for the incoming message
	private QueueBrowserCallback _callback = new QueueBrowserCallback();

	private Object _gate = new Object();
	private volatile boolean _foundMessage = false;
	private volatile long _messageReceived = 0;

    protected List<MessageHandle> _bufferedMsgList = new ArrayList<MessageHandle>();

	public JniQueueBrowser(JniClient jniClient, Queue queue, String selector, int deleteFrequency, int maxMsgBuffered)
	{
	    _queue = queue;
	    _selector = selector;
	    _deleteFrequency = deleteFrequency;
	    _maxMsgBuffered = maxMsgBuffered;
		_jniClient = jniClient;
		_flowHandle = Solclient.Allocator.newFlowHandle();

		int fPIndex = 0;
		// Four slots hold the browser flag and value, plus an optional selector name and value
		// pair.
		String flowProps[] = new String[4];
		flowProps[fPIndex++] = "FLOW_BROWSER";
		flowProps[fPIndex++] = "1";

		// add selector
		if (_selector != null && _selector.length() > 0) {
		    flowProps[fPIndex++] = "FLOW_SELECTOR";
		    flowProps[fPIndex++] = _selector;
		}

		_jniClient._sessionHandle.createFlowForHandle(_flowHandle,
	                                                   flowProps,
		                                               _queue,
		                                               null,
		                                               _callback,
		                                               _callback);
	}

	/**
	 * The flow is stopped before it is destroyed, so no callback runs on a destroyed flow. The
	 * messages still buffered are dealt with as a full buffer is, before the flow goes.
	 */
	public void close()
	{
		_flowHandle.stop();
		long msgId = _messageReceived - _bufferedMsgList.size() + 1;
		for (MessageHandle msg : _bufferedMsgList)
		{
			if (_deleteFrequency > 0 && (msgId++ % _deleteFrequency == 0)) {
				_flowHandle.ack(msg);
			}
			msg.destroy();
		}
		_bufferedMsgList.clear();
		_flowHandle.destroy();
	}

	public boolean browseToNextMessage()
	{
		boolean msgReceivedInTime = true;
		// Cleared before starting, so a message from an earlier browse doesn't count for this one.
		_foundMessage = false;
		_flowHandle.start();

		try {
			synchronized(_gate)
			{
				// Returns once a message was handled, also one handled before the wait started, or
				// after 10 s with none; a wakeup without a message waits on.
				long deadline = System.currentTimeMillis() + 10000; // 10 second wait
				for (long left = 10000; !_foundMessage && left > 0; left = deadline - System.currentTimeMillis()) {
					_gate.wait(left);
				}
			}
		} catch (Exception e)
		{
			Trace.error("Caught exception waiting on message from queue browser", e);
			msgReceivedInTime = false;
		}

		// An interrupted or failed wait gives false even if a message arrived.
		return msgReceivedInTime && _foundMessage;
	}

	/**
	 * This class is an in-built class to allow the queue browser to wait on incoming messages
	 */
	private class QueueBrowserCallback implements MessageCallback,
												  FlowEventCallback
	{
		@Override
		public void onEvent(FlowHandle handle) {
			FlowEvent fEvent = handle.getFlowEvent();
			switch (fEvent.getFlowEventEnum()) {
			case 1:
			case 2:
			case 3:
			case 4:
				if (Trace.isWarnEnabled()) {
					Trace.warn("Queue Browser: (queue: "+handle.getDestination().getName()+") received: " + SolEnum.FlowEventCode.toString(fEvent.getFlowEventEnum()));
				}
				break;
			case SolEnum.FlowEventCode.UP_NOTICE:
			case SolEnum.FlowEventCode.ACTIVE:
			case SolEnum.FlowEventCode.INACTIVE:
				if (Trace.isInfoEnabled()) {
					Trace.info("Queue Browser: (queue: "+handle.getDestination().getName()+") received: " + SolEnum.FlowEventCode.toString(fEvent.getFlowEventEnum()));
				}
				break;
			default:
				Trace.error("Queue Browser: (queue: "+handle.getDestination().getName()+") : Unknown flow event " + handle.getFlowEvent().toString() + "(" + handle.getFlowEvent().getInfo() + ")");
				break;
			}
		}

		@Override
		public void onMessage(Handle handle) {
            MessageHandle mh = ((MessageSupport)handle).getRxMessage();
            _messageReceived++;
            JniWrappedMessage m = new JniWrappedMessage(mh);
            _jniClient.processQueueBrowserMessage(m);

            // With no buffering, every deleteFrequency-th message is acked right away, counted
            // across the browser's lifetime; with deleteFrequency 3, messages 3, 6, 9 are removed.
            if (_maxMsgBuffered <= 0 && _deleteFrequency > 0 && (_messageReceived % _deleteFrequency == 0)) {
                // remove this message if it has been processed and deleteFrequency > 0 and not maxMsgBuffered (i.e. we remove every message now - not deleteFrequency later)
                ((FlowHandle)handle).ack(mh);
            } else if (_maxMsgBuffered > 0){

                // The received message is moved into its own handle so it outlives this callback;
                // the list owns it until it is destroyed below.
                MessageHandle mhCopy = Solclient.Allocator.newMessageHandle();
                ((MessageSupport)handle).takeRxMessage(mhCopy);
                _bufferedMsgList.add(mhCopy);
            }

            // Once the buffer is full, its messages are numbered by their place in the browser's
            // whole count, every deleteFrequency-th is acked, and every buffered handle is destroyed.
            if (_maxMsgBuffered > 0 && _bufferedMsgList.size() >= _maxMsgBuffered)
            {
                long msgId = _messageReceived - _bufferedMsgList.size() + 1;
                for (MessageHandle msg : _bufferedMsgList)
                {
                    // delete the message if it meets the delete frequency
                    if (_deleteFrequency > 0 && (msgId % _deleteFrequency == 0)) {
                        ((FlowHandle)handle).ack(msg);
                    }

                    // release the buffered message handle
                    msg.destroy();
                    msgId++;
                }

                // clear the entire buffered list (since dealt with above)
                _bufferedMsgList.clear();
            }

			synchronized (_gate)
			{
				// Wakes the thread in browseToNextMessage after each message, once buffering and
				// acks are done.
				_foundMessage = true;
				_gate.notify();
			}
		}
	}
}
