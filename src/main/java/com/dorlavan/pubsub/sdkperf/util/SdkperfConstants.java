package com.dorlavan.pubsub.sdkperf.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Constants shared by the tool's parts.
 */
public class SdkperfConstants
{
    /**
     * The user data publishers attach when WANT_UD is set; at most 36 bytes. Readers consume it
     * and flip it back after each use.
     */
    public static final ByteBuffer userDataByteBuffer = ByteBuffer.wrap("sdkperf user data".getBytes(StandardCharsets.US_ASCII));
}
