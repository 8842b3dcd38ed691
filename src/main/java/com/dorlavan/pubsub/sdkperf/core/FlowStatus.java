package com.dorlavan.pubsub.sdkperf.core;

import com.dorlavan.pubsub.sdkperf.util.DataTypes;

/**
 * State of one flow as its events report it.
 */
public class FlowStatus
{
    // null until the first active flow indication arrives
    private volatile DataTypes.ActiveFlowIndicationType _afiState;

    public DataTypes.ActiveFlowIndicationType getAfiState()
    {
        return _afiState;
    }

    /**
     * Volatile, so a state set on an event thread is seen by other threads without locking.
     */
    public void setAfiState(DataTypes.ActiveFlowIndicationType afiState)
    {
        _afiState = afiState;
    }

    @Override
    public String toString()
    {
        // Prints "null" before the first indication arrives.
        return "active flow indication: " + _afiState;
    }
}
