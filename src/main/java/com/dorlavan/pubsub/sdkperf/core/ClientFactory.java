/*
 * Creates the client for a run's API by loading its class by name. It also builds client names
 * from a prefix and an id, and usernames that fall back to those names.
 */
package com.dorlavan.pubsub.sdkperf.core;

import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;

/**
 * Creates the client of a run's API and the names its clients go by.
 */
public class ClientFactory
{
    public static AbstractClient createClient(Constants.ApiType api) throws Exception
    {
        String className;
        // MQTT, and any other value besides REST and JNI, takes the default branch.
        switch (api)
        {
        case REST:
            className = "com.dorlavan.pubsub.sdkperf.restcore.RestClient";
            break;
        case JNI:
            className = "com.dorlavan.pubsub.sdkperf.jnicore.JniClient";
            break;
        default:
            className = "com.dorlavan.pubsub.sdkperf.mqttcore.MQTTClient";
            break;
        }
        try
        {
            // Loading by name means only API classes on the classpath can be created. Reflection
            // errors other than a missing class propagate as they are.
            return (AbstractClient) Class.forName(className).getDeclaredConstructor().newInstance();
        }
        catch (ClassNotFoundException e)
        {
            // A missing class is reported as an unsupported API rather than as a
            // ClassNotFoundException.
            throw new IllegalArgumentException("API " + api + " is not part of this build.");
        }
    }

    /**
     * CLIENT_NAME_PREFIX followed by the client id, zero-padded to 6 digits.
     */
    public static String generateClientName(RuntimeProperties rp, int clientId)
    {
        String prefix = rp.getStringProperty("CLIENT_NAME_PREFIX");
        // For example, prefix "perf" and id 42 give "perf000042". Ids over six digits are not
        // truncated, and a null prefix adds nothing.
        return (prefix == null ? "" : prefix) + String.format("%06d", clientId);
    }

    /**
     * CLIENT_USERNAME when given, else the client's name.
     */
    public static String generateClientUsername(RuntimeProperties rp, int clientId)
    {
        String username = rp.getStringProperty("CLIENT_USERNAME");
        // An empty username is treated like an absent one.
        if (username != null && username.length() > 0)
        {
            return username;
        }
        return generateClientName(rp, clientId);
    }
}
