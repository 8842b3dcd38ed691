// Stand-in for the native messaging API's (solclientj) cache session event callback.
package com.dorlavan.solclientj.core.event;

import com.dorlavan.solclientj.core.handle.CacheSessionHandle;

public interface CacheSessionEventCallback {
    void onCacheSessionEvent(CacheSessionHandle handle);
}
