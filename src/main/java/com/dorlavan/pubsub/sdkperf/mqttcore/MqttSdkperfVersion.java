package com.dorlavan.pubsub.sdkperf.mqttcore;

public class MqttSdkperfVersion {
	
	private MqttSdkperfVersion() {
		// No reason to instantiate this class
	}
	
	/**
	 * Returns a fixed banner string, so the reported version changes only by editing this literal.
	 */
	public static String getSdkPerfMqttVersion() {
		return "sol-sdkperf-mqtt version: 8.4.1.8";
	}
}
