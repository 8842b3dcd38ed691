/*
 * Abstract base for REST publishers: the constructor reads the message-dump flag and the retry
 * count from the runtime properties, and subclasses supply connect, disconnect, publish and
 * request-reply over their own transport. Sent-message counters live here so callers can reset
 * them between runs through the two reset methods.
 */
package com.dorlavan.pubsub.sdkperf.restcore.pub;

import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.restcore.utils.RestMessage;
import com.dorlavan.pubsub.sdkperf.restcore.utils.RestStatistics;

public abstract class RestPublisher {

    RuntimeProperties _props;
    RestStatistics _stats;
    protected boolean _wantMsgDump;
    protected boolean _isPub;
    /**
     * Defaults to 3 and is replaced only when RECONNECT_ATTEMPTS is set; a null property keeps the
     * default.
     */
    protected int _retryExecNum = 3;
    protected int _numFailedRetries = 0;

    public RestPublisher(RuntimeProperties rp, RestStatistics stats) {
        this._props = rp;
        this._stats = stats;
        this._wantMsgDump = rp.getBooleanProperty("WANT_MSG_DUMP");
        this._isPub = false;
        // The property is read twice; the first read keeps the auto-unboxing of the second from
        // ever seeing null.
        if (rp.getIntegerProperty("RECONNECT_ATTEMPTS")!=null){
        	_retryExecNum = rp.getIntegerProperty("RECONNECT_ATTEMPTS");
        }
    }

    public void setIsPub(boolean value) {
        this._isPub = value;
    }

    public abstract void disconnect() throws Exception;

    public abstract void connect() throws Exception;

    public abstract void setnumMsgPub(long numMsg);

    public abstract int getClientOffSet();

    public abstract void publishMessage(RestMessage msg) throws Exception;

    public abstract RestMessage requestReply(RestMessage msg) throws Exception;

    protected int _numMsgSent = 0;
    protected int _numMsgOffsetsent = 0;

    public void resetNumMsgSent() {
        _numMsgSent = 0;
    }
    
    public void resetNumMsgSentOffset() {
        _numMsgOffsetsent = 0;
    }
    
}
