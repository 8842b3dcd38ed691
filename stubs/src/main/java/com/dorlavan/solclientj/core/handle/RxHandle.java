// Stand-in for the native messaging API (solclientj): the part of sessions, flows and dispatch
// targets that hands a delivered message to a callback, borrowed for the callback's duration.
package com.dorlavan.solclientj.core.handle;

import com.dorlavan.solclientj.core.SolEnum;
import com.dorlavan.solclientj.core.Solclient;
import com.dorlavan.solclientj.core.event.MessageCallback;
import com.dorlavan.solclientj.core.resource.Topic;

import java.util.List;

abstract class RxHandle implements Handle, MessageSupport {
    private MessageHandle _rxMsg;

    public MessageHandle getRxMessage() {
        return _rxMsg;
    }

    public int takeRxMessage(MessageHandle unboundTarget) {
        if (_rxMsg == null) {
            return Solclient.setLastError(SolEnum.ReturnCode.FAIL, SolEnum.SubCode.INVALID_ARGUMENT, "no message is being delivered");
        }
        unboundTarget._msg = _rxMsg._msg;
        return 0;
    }

    /** Runs the callback with msg as the message being delivered (on the context thread). */
    void hand(MessageCallback cb, Msg msg) {
        _rxMsg = new MessageHandle(msg);
        try {
            cb.onMessage(this);
        } finally {
            _rxMsg = null;
        }
    }

    /** Hands a topic message to every bound target of its topic; false when none took it. */
    static boolean dispatch(List<MessageDispatchTargetHandle> targets, Msg msg) {
        boolean taken = false;
        if (msg._dest instanceof Topic) {
            for (MessageDispatchTargetHandle t : targets) {
                if (t.isBound() && t._topic.equals(msg._dest.getName())) {
                    t.hand(t._callback, msg);
                    taken = true;
                }
            }
        }
        return taken;
    }
}
