package com.dorlavan.pubsub.sdkperf.restcore;

public class RestSdkperfVersion {
    
    private RestSdkperfVersion() {
        // do nothing
    }
    
    /**
     * Returns a String in the form:
     * sol-sdkperf-rest version: <Maj>.<Min>.<Revision>.<Build>
     */
    public static String getSdkPerfRestVersion() {
        // The version is a fixed literal and must be edited by hand for each release.
        return "sol-sdkperf-rest version: 8.4.1.8";
    }
 
}
