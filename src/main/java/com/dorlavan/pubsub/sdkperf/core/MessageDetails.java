/*
 * Thread-safe record of the last received message's id, QoS, retained and duplicate flags. Every
 * setter also marks the record as set, and clear returns it to its unset defaults. All access
 * locks the instance, so toString never sees a half-updated record.
 */
package com.dorlavan.pubsub.sdkperf.core;

/**
 * Details of the last message a client received, as its API reports them.
 */
public class MessageDetails
{
    private String _messageId;
    private int _qos;
    private boolean _retained;
    private boolean _duplicate;
    /**
     * Becomes true after any setter and stays true until clear.
     */
    private boolean _isSet;

    public synchronized void clear()
    {
        _messageId = null;
        _qos = 0;
        _retained = false;
        _duplicate = false;
        _isSet = false;
    }

    public synchronized void setMessageId(String messageId)
    {
        _messageId = messageId;
        _isSet = true;
    }

    public synchronized void setQos(int qos)
    {
        _qos = qos;
        _isSet = true;
    }

    public synchronized void setRetained(boolean retained)
    {
        _retained = retained;
        _isSet = true;
    }

    public synchronized void setDuplicate(boolean duplicate)
    {
        _duplicate = duplicate;
        _isSet = true;
    }

    public synchronized boolean isSet()
    {
        return _isSet;
    }

    @Override
    public synchronized String toString()
    {
        return "message id " + _messageId + ", qos " + _qos + ", retained " + _retained + ", duplicate " + _duplicate;
    }
}
