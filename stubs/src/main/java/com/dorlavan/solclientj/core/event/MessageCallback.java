// Stand-in for the native messaging API's (solclientj) message callback, called on the context
// thread with the handle (session, flow or dispatch target) the message arrived on.
package com.dorlavan.solclientj.core.event;

import com.dorlavan.solclientj.core.handle.Handle;

public interface MessageCallback {
    void onMessage(Handle handle);
}
