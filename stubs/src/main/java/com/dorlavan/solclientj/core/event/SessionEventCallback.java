// Stand-in for the native messaging API's (solclientj) session event callback.
package com.dorlavan.solclientj.core.event;

import com.dorlavan.solclientj.core.handle.SessionHandle;

public interface SessionEventCallback {
    void onEvent(SessionHandle handle);
}
