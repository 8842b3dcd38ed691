// Stand-in for the native messaging API's (solclientj) flow event.
package com.dorlavan.solclientj.core.event;

import com.dorlavan.solclientj.core.SolEnum;

public class FlowEvent {
    private final int _code;
    private final String _info;

    public FlowEvent(int code, String info) {
        _code = code;
        _info = info;
    }

    public int getFlowEventEnum() {
        return _code;
    }

    public String getInfo() {
        return _info;
    }

    @Override
    public String toString() {
        return SolEnum.FlowEventCode.toString(_code);
    }
}
