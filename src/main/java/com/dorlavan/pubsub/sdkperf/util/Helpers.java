package com.dorlavan.pubsub.sdkperf.util;

/**
 * Small helpers shared by the tool's parts.
 */
public class Helpers
{
    private static final String DOC_TEXT = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * A printable ASCII document of exactly size characters.
     */
    public static String createGeneratedDoc(int size)
    {
        StringBuilder sb = new StringBuilder(size);
        for (int i = 0; i < size; i++)
        {
            // Cycles through the 62 characters. Size 64 gives the full set followed by "ab", size
            // 0 gives "", and a negative size throws from the StringBuilder constructor.
            sb.append(DOC_TEXT.charAt(i % DOC_TEXT.length()));
        }
        return sb.toString();
    }
}
