/*
 * Holds the system property keys for proxy settings and sets JVM system properties under a
 * class-wide lock, so concurrent callers set them one at a time.
 */
package com.dorlavan.pubsub.sdkperf.config;

/*
 * Contains strings for identifying the System properties the sdkperf tool supports.
 */
public class SystemPropertySetter
{
	public static String SOLACE_PROXY_TYPE = "solace.proxy.type";
	public static String SOLACE_PROXY_HOST = "solace.proxy.host";
	public static String SOLACE_PROXY_PORT = "solace.proxy.port";
	public static String SOLACE_PROXY_USER = "solace.proxy.username";
	public static String SOLACE_PROXY_PASS = "solace.proxy.password";

	public static synchronized void setSystemProperty( String key, String value )
	{
		System.setProperty( key, value );
	}

}
