package com.dorlavan.pubsub.sdkperf.core;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * The check data a publisher writes in front of a message's payload and a receiver reads back:
 * the publishing stream, the message's sequence number in it, the send time and a checksum of
 * the payload.
 */
public class ToolData
{
    /**
     * Bytes the tool data takes at the start of an attachment: magic, check flags, stream id,
     * message id, send time and the CRC32 of the bytes after it.
     */
    public static final int ENCODED_SIZE = 36;
    /**
     * Layout, big-endian as ByteBuffer writes by default: magic 4, flags 4, stream id 8, message
     * id 8, send time 8, CRC 4, making 36 = ENCODED_SIZE. decode rejects data that does not start
     * with MAGIC.
     */
    private static final int MAGIC = 0x54444154;

    // The checks the publisher asked for, carried in the flags
    public static final int FLAG_PAYLOAD_CHECK = 1;
    /**
     * Flags are bits and combine: payload check with latency is 1 | 4 = 5.
     */
    public static final int FLAG_ORDER_CHECK = 2;
    public static final int FLAG_LATENCY = 4;
    public static final int FLAG_LOSS_AND_DUPLICATE_DETECTION = 8;

    private long _streamId;
    private long _messageIdentifier;
    private long _sendTimeMicros;
    private int _payloadCrc;

    public long getStreamId()
    {
        return _streamId;
    }

    public void setStreamId(long streamId)
    {
        _streamId = streamId;
    }

    public long getMessageIdentifier()
    {
        return _messageIdentifier;
    }

    public void setMessageIdentifier(long messageIdentifier)
    {
        _messageIdentifier = messageIdentifier;
    }

    public long getSendTimeMicros()
    {
        return _sendTimeMicros;
    }

    public void setSendTimeMicros(long sendTimeMicros)
    {
        _sendTimeMicros = sendTimeMicros;
    }

    public ToolData copy()
    {
        ToolData td = new ToolData();
        td._streamId = _streamId;
        td._messageIdentifier = _messageIdentifier;
        td._sendTimeMicros = _sendTimeMicros;
        td._payloadCrc = _payloadCrc;
        return td;
    }

    /**
     * Writes this tool data at the start of dest, which holds at least ENCODED_SIZE bytes; the
     * checksum covers the bytes after it.
     */
    public void encode(byte[] dest, int flags)
    {
        // The CRC is taken before the header is written, and it covers only bytes from
        // ENCODED_SIZE on, so writing the header does not change it.
        _payloadCrc = crc(dest);
        ByteBuffer.wrap(dest).putInt(MAGIC).putInt(flags).putLong(_streamId).putLong(_messageIdentifier)
                .putLong(_sendTimeMicros).putInt(_payloadCrc);
    }

    /**
     * Reads tool data from the start of src into this object; returns its check flags, or -1
     * when src holds no tool data.
     */
    public int decode(byte[] src)
    {
        if (src == null || src.length < ENCODED_SIZE)
        {
            // On -1 this object's fields are left as they were.
            return -1;
        }
        ByteBuffer bb = ByteBuffer.wrap(src);
        if (bb.getInt() != MAGIC)
        {
            return -1;
        }
        int flags = bb.getInt();
        _streamId = bb.getLong();
        _messageIdentifier = bb.getLong();
        _sendTimeMicros = bb.getLong();
        _payloadCrc = bb.getInt();
        return flags;
    }

    /**
     * True when the bytes after the tool data in src still have the checksum it was sent with.
     */
    public boolean isPayloadIntact(byte[] src)
    {
        return crc(src) == _payloadCrc;
    }

    private static int crc(byte[] buf)
    {
        CRC32 crc = new CRC32();
        // A buffer shorter than ENCODED_SIZE gives a negative length and update throws, so callers
        // must check the length first, as decode does.
        crc.update(buf, ENCODED_SIZE, buf.length - ENCODED_SIZE);
        // The int cast keeps all 32 CRC bits, so comparing with the stored int is exact.
        return (int) crc.getValue();
    }
}
