package com.dorlavan.common.util;

/**
 * Base64 text of bytes, as HTTP basic authentication carries credentials.
 */
public class Base64
{
    /**
     * The standard Base64 alphabet with padding, on one line.
     */
    public static String encodeBytes(byte[] source)
    {
        // Gives one line with '=' padding and no line breaks.
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
