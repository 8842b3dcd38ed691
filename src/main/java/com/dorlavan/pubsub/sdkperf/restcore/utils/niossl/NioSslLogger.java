package com.dorlavan.pubsub.sdkperf.restcore.utils.niossl;

/**
 * This facilitates user defined logging in this package.
 */
public interface NioSslLogger {

    /**
     * Returns whether debug messages should be logged.
     */
    boolean logDebugs();

    /**
     * Callers may check logDebugs() first to avoid building messages that would be discarded.
     */
    void debug(String message);

    void error(String message);

    /**
     * Variant carrying the exception that caused the error.
     */
    void error(String message, Throwable throwable);

}
