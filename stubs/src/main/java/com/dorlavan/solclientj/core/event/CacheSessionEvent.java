// Stand-in for the native messaging API's (solclientj) cache session event: the result of an
// asynchronous cache request.
package com.dorlavan.solclientj.core.event;

public class CacheSessionEvent {
    private final int _returnCode;
    private final int _subCode;

    public CacheSessionEvent(int returnCode, int subCode) {
        _returnCode = returnCode;
        _subCode = subCode;
    }

    public int getReturnCode() {
        return _returnCode;
    }

    public int getSubCode() {
        return _subCode;
    }
}
