// Stand-in for the native messaging API's (solclientj) topic dispatcher: a session or flow that
// hands the messages of a topic to a dispatch target's callback.
package com.dorlavan.solclientj.core.event;

import com.dorlavan.solclientj.core.handle.MessageDispatchTargetHandle;

public interface MessageDispatcher {
    int subscribe(MessageDispatchTargetHandle target, int flags, long correlationKey);

    int unsubscribe(MessageDispatchTargetHandle target, int flags, long correlationKey);
}
