// Stand-in for a message of the native messaging API (solclientj): its fields, copied whenever
// it is sent or delivered. Arrays are replaced on change, never written, so copies may share them.
package com.dorlavan.solclientj.core.handle;

import com.dorlavan.solclientj.core.resource.Destination;

final class Msg implements Cloneable {
    Destination _dest;
    Destination _replyTo;
    byte[] _attachment;
    byte[] _userData;
    int _deliveryMode;
    int _cos;
    int _priority = -1;
    boolean _deliverToOne;
    boolean _dmqEligible;
    boolean _elidingEligible;
    boolean _ackImmediately;
    boolean _redelivered;
    long _ttl;
    long _correlationKey;
    // Set by the host: id of a held message, the request a reply answers, the sender, cache state
    long _id;
    long _requestId;
    int _cacheStatus;
    long _cachedAt;
    SessionHandle _sender;

    Msg copy() {
        try {
            return (Msg) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    int size() {
        return _attachment == null ? 0 : _attachment.length;
    }
}
