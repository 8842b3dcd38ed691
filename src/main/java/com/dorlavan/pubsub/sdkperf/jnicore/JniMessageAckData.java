/*
 * Pairs a received message wrapper with the flow it arrived on, so the message can later be
 * acknowledged on that flow and its native handle released.
 */
package com.dorlavan.pubsub.sdkperf.jnicore;

import com.dorlavan.pubsub.sdkperf.core.AbstractMessageAckData;
import com.dorlavan.solclientj.core.handle.FlowHandle;
import com.dorlavan.solclientj.core.handle.MessageHandle;

public class JniMessageAckData extends AbstractMessageAckData
{
    private JniWrappedMessage _message;
    private FlowHandle _handle;

    public JniMessageAckData(FlowHandle handle, JniWrappedMessage message) {
        this._handle = handle;
        this._message = message;
    }

    @Override
    public JniWrappedMessage getMessage()
    {
        return _message;
    }

    public FlowHandle getFlowHandle()
    {
        return _handle;
    }

    public void destroyJniMessage()
    {
    	if (_message != null)
    	{
	        MessageHandle jniMsg = _message.getMessage();
	        // The bound check makes a repeat call, or a call after the handle was freed elsewhere,
	        // skip destroy instead of freeing the handle twice.
	        if (jniMsg != null && jniMsg.isBound()) {
	        	jniMsg.destroy();
	            jniMsg = null;
	        }
    	}
    }
}
