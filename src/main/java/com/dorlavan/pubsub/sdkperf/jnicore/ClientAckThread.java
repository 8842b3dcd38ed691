package com.dorlavan.pubsub.sdkperf.jnicore;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Acks a client's kept messages off the receive thread: it waits on the kept-message queue until
 * the queue holds more than the desired size, then has the client trim it.
 */
public class ClientAckThread extends Thread {
    private static final Log Trace = LogFactory.getLog(ClientAckThread.class);

    private final JniClient _client;
    private final ConcurrentLinkedQueue<JniMessageAckData> _keptMsgQueue;
    // No trimming until the client asks for a size
    private volatile int _desiredQueueSize = Integer.MAX_VALUE;
    /**
     * False until setEnableAcking is called, and processKeptMsgs drops entries without acking them
     * while it is false.
     */
    private volatile boolean _enableAcking;

    public ClientAckThread(JniClient client, ConcurrentLinkedQueue<JniMessageAckData> keptMsgQueue) {
        super("ClientAckThread");
        _client = client;
        _keptMsgQueue = keptMsgQueue;
    }

    /**
     * keepMsg sets the size and the acking flag before it notifies; volatile makes both visible to
     * this thread.
     */
    public void setDesiredQueueSize(int desiredQueueSize) {
        _desiredQueueSize = desiredQueueSize;
    }

    public void setEnableAcking(Boolean enableAcking) {
        _enableAcking = enableAcking;
    }

    @Override
    public void run() {
        try {
            while (true) {
                synchronized (_keptMsgQueue) {
                    // The size is checked too, so a notify sent while trimming is not lost.
                    while (_keptMsgQueue.size() <= _desiredQueueSize) {
                        _keptMsgQueue.wait();
                    }
                }
                // Trimming runs outside the monitor, so keepMsg can keep adding and notifying
                // meanwhile.
                _client.processKeptMsgs(_desiredQueueSize, _enableAcking);
            }
        } catch (InterruptedException e) {
            // Interruption is the only way out of the loop.
            Trace.debug("Client ack thread interrupted, ending.");
        }
    }
}
