// Stand-in for the native messaging API's (solclientj) dispatch target: a topic and the callback
// its messages go to, on a session or flow (see MessageDispatcher).
package com.dorlavan.solclientj.core.handle;

import com.dorlavan.solclientj.core.event.MessageCallback;

public class MessageDispatchTargetHandle extends RxHandle {
    final String _topic;
    final MessageCallback _callback;
    final boolean _localOnly;
    private volatile boolean _bound = true;

    public MessageDispatchTargetHandle(String topic, MessageCallback callback, boolean isLocalDispatchOnly) {
        _topic = topic;
        _callback = callback;
        _localOnly = isLocalDispatchOnly;
    }

    public boolean isBound() {
        return _bound;
    }

    public void destroy() {
        _bound = false;
    }
}
