// Stand-in for the native messaging API's (solclientj) message handle: a reference to a message,
// unbound until a message is created for it or taken over from a delivery.
package com.dorlavan.solclientj.core.handle;

import com.dorlavan.solclientj.core.SolEnum;
import com.dorlavan.solclientj.core.SolclientErrorInfo;
import com.dorlavan.solclientj.core.SolclientException;
import com.dorlavan.solclientj.core.Solclient;
import com.dorlavan.solclientj.core.resource.Destination;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageHandle implements Handle {
    private static final AtomicInteger _live = new AtomicInteger();
    Msg _msg;
    private boolean _counted;

    public MessageHandle() {
    }

    MessageHandle(Msg msg) {
        _msg = msg;
    }

    private Msg msg() {
        if (_msg == null) {
            Solclient.setLastError(SolEnum.ReturnCode.FAIL, SolEnum.SubCode.INVALID_ARGUMENT, "message handle is not bound");
            throw new SolclientException("Message handle is not bound.", SolEnum.ReturnCode.FAIL, Solclient.getLastErrorInfo());
        }
        return _msg;
    }

    public boolean isBound() {
        return _msg != null;
    }

    /** The stand-in's own count: messages created for a handle and not yet destroyed. */
    public static int liveMessages() {
        return _live.get();
    }

    void bindNew() {
        _msg = new Msg();
        _counted = true;
        _live.incrementAndGet();
    }

    public void destroy() {
        if (_counted) {
            _counted = false;
            _live.decrementAndGet();
        }
        _msg = null;
    }

    public void setDestination(Destination d) {
        msg()._dest = d;
    }

    public Destination getDestination() {
        return msg()._dest;
    }

    public void setReplyTo(Destination d) {
        msg()._replyTo = d;
    }

    public Destination getReplyTo() {
        return msg()._replyTo;
    }

    /** Bytes from position to limit; a buffer filled but not flipped gives its bytes before position. */
    private static byte[] read(ByteBuffer b, boolean consume) {
        ByteBuffer src = b.remaining() == 0 ? b.duplicate().flip() : (consume ? b : b.duplicate());
        byte[] bytes = new byte[src.remaining()];
        src.get(bytes);
        return bytes;
    }

    public void setBinaryAttachment(ByteBuffer b) {
        msg()._attachment = read(b, false);
    }

    public void setBinaryAttachment(byte[] b) {
        msg()._attachment = b.clone();
    }

    public int getBinaryAttachmentSize() {
        return msg().size();
    }

    public int getBinaryAttachment(ByteBuffer dst) {
        byte[] a = msg()._attachment;
        if (a != null) {
            dst.put(a);
        }
        return 0;
    }

    /** Takes the buffer's remaining bytes (at most 36), leaving it at its limit. */
    public void setUserData(ByteBuffer b) {
        byte[] ud = read(b, true);
        if (ud.length > 36) {
            throw new SolclientException("User data is longer than 36 bytes.", SolEnum.ReturnCode.FAIL,
                    new SolclientErrorInfo(SolEnum.SubCode.INVALID_ARGUMENT, 0, "user data too long"));
        }
        msg()._userData = ud;
    }

    /** Puts the user data into dst and returns its length, 0 when there is none. */
    public int getUserData(ByteBuffer dst) {
        byte[] ud = msg()._userData;
        if (ud == null) {
            return 0;
        }
        dst.put(ud);
        return ud.length;
    }

    public void setMessageDeliveryMode(int mode) {
        msg()._deliveryMode = mode;
    }

    public int getMessageDeliveryMode() {
        return msg()._deliveryMode;
    }

    public void setUserCos(int cos) {
        msg()._cos = cos;
    }

    public void setDeliverToOne(boolean b) {
        msg()._deliverToOne = b;
    }

    public void setDMQEligible(boolean b) {
        msg()._dmqEligible = b;
    }

    public void setTimeToLive(long ttlMs) {
        msg()._ttl = ttlMs;
    }

    public void setElidingEligible(boolean b) {
        msg()._elidingEligible = b;
    }

    public void setCorrelationKey(long key) {
        msg()._correlationKey = key;
    }

    public void setAckImmediately(boolean b) {
        msg()._ackImmediately = b;
    }

    public void setPriority(int priority) {
        msg()._priority = priority;
    }

    /** -1 when not set. */
    public int getPriority() {
        return msg()._priority;
    }

    /** The id a queue or endpoint gave the message; 0 for a direct message. */
    public long getGuaranteedMessageId() {
        return msg()._id;
    }

    public boolean isRedelivered() {
        return msg()._redelivered;
    }

    /** 0 live, 1 from a cache. */
    public int getCacheStatus() {
        return msg()._cacheStatus;
    }

    /**
     * Always gives false in this stub, since a message here carries no discard flag; the real API
     * reports whether messages were discarded before this one arrived.
     */
    public boolean getDiscardIndication() {
        return false;
    }

    public String dump(int flags) {
        Msg m = msg();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%-30s%s%n", "Destination:", m._dest));
        if (m._replyTo != null) {
            sb.append(String.format("%-30s%s%n", "ReplyTo:", m._replyTo));
        }
        sb.append(String.format("%-30s%s%n", "Delivery Mode:", m._deliveryMode == 16 ? "PERSISTENT" : m._deliveryMode == 32 ? "NON_PERSISTENT" : "DIRECT"));
        if (m._id != 0) {
            sb.append(String.format("%-30s%d%s%n", "Message Id:", m._id, m._redelivered ? " (redelivered)" : ""));
        }
        if (m._priority >= 0) {
            sb.append(String.format("%-30s%d%n", "Priority:", m._priority));
        }
        if (m._ttl > 0) {
            sb.append(String.format("%-30s%d%n", "TTL:", m._ttl));
        }
        if (m._cacheStatus != 0) {
            sb.append(String.format("%-30s%s%n", "Cache Status:", "CACHED"));
        }
        if (m._userData != null) {
            sb.append(String.format("%-30s%d bytes%n", "User Data:", m._userData.length));
        }
        sb.append(String.format("%-30s%d bytes%n", "Binary Attachment:", m.size()));
        return sb.toString();
    }
}
