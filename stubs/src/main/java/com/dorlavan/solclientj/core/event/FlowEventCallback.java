// Stand-in for the native messaging API's (solclientj) flow event callback.
package com.dorlavan.solclientj.core.event;

import com.dorlavan.solclientj.core.handle.FlowHandle;

public interface FlowEventCallback {
    void onEvent(FlowHandle handle);
}
