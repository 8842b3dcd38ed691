/*
 * Supplies a fixed version label for this JNI tool; the private constructor stops instantiation.
 */
package com.dorlavan.pubsub.sdkperf.jnicore;

public class JniSdkperfVersion {

    private JniSdkperfVersion() {

    }

    public static String getSdkPerfJniVersion() {
        return "sol-sdkperf-jni version: " + "8.2.0.23";
    }
}
