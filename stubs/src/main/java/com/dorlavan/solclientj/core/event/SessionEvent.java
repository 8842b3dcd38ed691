// Stand-in for the native messaging API's (solclientj) session event.
package com.dorlavan.solclientj.core.event;

import com.dorlavan.solclientj.core.SolEnum;

public class SessionEvent {
    private final int _code;
    private final String _info;
    private final long _correlationKey;

    public SessionEvent(int code, String info, long correlationKey) {
        _code = code;
        _info = info;
        _correlationKey = correlationKey;
    }

    public int getSessionEventCode() {
        return _code;
    }

    /**
     * Always 0 in this stub, unlike the real event's response code.
     */
    public int getResponseCode() {
        return 0;
    }

    public String getInfo() {
        return _info;
    }

    public long getCorrelationKey() {
        return _correlationKey;
    }

    @Override
    public String toString() {
        return SolEnum.SessionEventCode.toString(_code);
    }
}
