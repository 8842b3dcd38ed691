package com.dorlavan.pubsub.sdkperf.core;

import com.dorlavan.pubsub.sdkperf.util.Helpers;

import java.nio.ByteBuffer;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AttachmentGenerator {

    private static final Log Trace = LogFactory.getLog(AttachmentGenerator.class);

    private final ByteBuffer buffer;
    private final int minSize, maxSize;

    public AttachmentGenerator(int minSize, int maxSize) {
        this.maxSize = maxSize;
        this.minSize = minSize;
        // Trick - one generated buffer of the maximum size, sliced to a random size per attachment
        buffer = ByteBuffer.wrap(Helpers.createGeneratedDoc(maxSize).getBytes()); // generated doc of max size
        Trace.warn("Initialized with range: " + minSize + "-" + maxSize);
    }

    /**
     * Generate a byte array of random size between the minimum and maximum size
     * @return byte array
     */
    public byte[] getRandomAttachment() {
        // The bound is maxSize - minSize + 1, so both ends are included: min 10, max 20 gives one
        // of the 11 sizes 10 to 20. maxSize must not be below minSize.
        int msgSize = ThreadLocalRandom.current().nextInt(this.maxSize - this.minSize + 1) + this.minSize;
        if (Trace.isDebugEnabled()) {
            Trace.debug("Random Message Size: " + msgSize);
        }
        byte[] attachment = new byte[msgSize];
        this.buffer.get(attachment);
        // The next call must copy from offset 0 again; without the rewind, the next get would fail
        // with BufferUnderflowException.
        this.buffer.rewind();
        return attachment;
    }
}
