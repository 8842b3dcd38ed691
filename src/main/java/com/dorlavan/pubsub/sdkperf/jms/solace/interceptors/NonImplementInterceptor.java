package com.dorlavan.pubsub.sdkperf.jms.solace.interceptors;

/**
 * Used to test what happens when specifying a class
 * that does not implement an interceptor.
 */
public class NonImplementInterceptor {

	/**
	 * Prints from the constructor, so the output shows whether the class was instantiated at all.
	 */
	public NonImplementInterceptor() {
		System.out.println("RUNNING BAD CODE!!!");
	}
}
