/*
 * Holds the fixed sdkperf JMS version string and formats it with a label.
 */
package com.dorlavan.pubsub.sdkperf.jms.solace;

public class JmsSdkperfVersion {

	private JmsSdkperfVersion() {

	}

	private static final String SDKPERF_JMS_VERSION = "10.30.0";

	public static String getSdkPerfJmsVersion() {
		return "sol-sdkperf-jms version: " + SDKPERF_JMS_VERSION;
	}
}
