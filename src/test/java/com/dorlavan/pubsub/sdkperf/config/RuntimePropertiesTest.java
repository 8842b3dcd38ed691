/*
 * Checks RuntimeProperties from the outside: KEY=value arguments parsed by fromArgs into typed
 * values, the defaults of a fresh instance, the error texts for unknown keys and bad values, the
 * independence of a copy, and the usage table. Each test builds its own instance, so no state
 * passes between tests.
 */
package com.dorlavan.pubsub.sdkperf.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlavan.pubsub.sdkperf.core.Constants;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class RuntimePropertiesTest
{
    @Test
    void parsesEachTypeFromText()
    {
        RuntimeProperties rp = RuntimeProperties.fromArgs(new String[] { "NUM_CLIENTS=3", "NUM_MSGS_TO_PUBLISH=5000000000",
                "WANT_LATENCY=TRUE", "PUBLISH_TOPIC_LIST=a,b/c", "ATTACHMENT_SIZE_LIST=10, 20", "RESTSERVER_PROB_RESP=200,3,500,1",
                "API=rest", "RESTSERVER_RESPONSE_CONTENT=ok", "CLIENT_IP_ADDR=tcp://h:1=2" });
        assertEquals(3, rp.getIntegerProperty("NUM_CLIENTS"));
        assertEquals(5000000000L, rp.getLongProperty("NUM_MSGS_TO_PUBLISH"));
        assertEquals(true, rp.getBooleanProperty("WANT_LATENCY"));
        assertEquals(Arrays.asList("a", "b/c"), rp.getProperty("PUBLISH_TOPIC_LIST"));
        assertEquals(Arrays.asList(10, 20), rp.getProperty("ATTACHMENT_SIZE_LIST"));
        assertArrayEquals(new int[] { 200, 3, 500, 1 }, (int[]) rp.getProperty("RESTSERVER_PROB_RESP"));
        assertEquals(Constants.ApiType.REST, rp.getProperty("API"));
        assertArrayEquals("ok".getBytes(), (byte[]) rp.getProperty("RESTSERVER_RESPONSE_CONTENT"));
        assertEquals("tcp://h:1=2", rp.getStringProperty("CLIENT_IP_ADDR"));
    }

    @Test
    void defaultsAreNullOnlyWhereCallersCheck()
    {
        // Built with no arguments, so every getter returns the key's default.
        RuntimeProperties rp = new RuntimeProperties();
        assertEquals(1, rp.getIntegerProperty("NUM_CLIENTS"));
        assertEquals(0L, rp.getLongProperty("NUM_MSGS_TO_PUBLISH"));
        assertEquals("", rp.getStringProperty("CLIENT_USERNAME"));
        assertEquals("", rp.getStringProperty("SSL_PRIVATE_KEY_PASSWORD"));
        assertEquals(false, rp.getBooleanProperty("MQTT_WANT_PUBLISH_RETAIN"));
        assertEquals(Constants.GenericAuthenticationScheme.BASIC, rp.getProperty("AUTHENTICATION_SCHEME"));
        // These keys default to null rather than a value, so callers can tell "not set" apart from
        // any real setting.
        assertNull(rp.getLongProperty("MSG_TTL"));
        assertNull(rp.getBooleanProperty("MSG_DMQ_ELIGIBLE"));
        assertNull(rp.getIntegerProperty("MQTT_SUBSCRIBE_QOS"));
    }

    @Test
    void refusesUnknownKeysAndBadValues()
    {
        // The messages are exact: the key, the rejected text and the expected type or the allowed
        // enum values.
        assertEquals("Unknown key 'NUM_CLIENT'.", assertThrows(IllegalArgumentException.class,
                () -> RuntimeProperties.fromArgs(new String[] { "NUM_CLIENT=2" })).getMessage());
        assertEquals("Bad value 'two' for NUM_CLIENTS (INTEGER).", assertThrows(IllegalArgumentException.class,
                () -> RuntimeProperties.fromArgs(new String[] { "NUM_CLIENTS=two" })).getMessage());
        assertEquals("Bad value 'yes' for WANT_LATENCY (BOOLEAN).", assertThrows(IllegalArgumentException.class,
                () -> RuntimeProperties.fromArgs(new String[] { "WANT_LATENCY=yes" })).getMessage());
        assertEquals("Bad value 'SMF' for API (MQTT|REST|JNI).", assertThrows(IllegalArgumentException.class,
                () -> RuntimeProperties.fromArgs(new String[] { "API=SMF" })).getMessage());
        // An empty item between commas is rejected, as is an argument with no '=' at all.
        assertThrows(IllegalArgumentException.class, () -> RuntimeProperties.fromArgs(new String[] { "ATTACHMENT_SIZE_LIST=1,,2" }));
        assertThrows(IllegalArgumentException.class, () -> RuntimeProperties.fromArgs(new String[] { "NUM_CLIENTS" }));
    }

    @Test
    @SuppressWarnings("unchecked")
    void copyHasItsOwnLists()
    {
        RuntimeProperties rp = RuntimeProperties.fromArgs(new String[] { "PUBLISH_TOPIC_LIST=a" });
        // The copy constructor must give the copy its own list objects; adding to the copy's list
        // and setting a key on the copy must leave the original unchanged.
        RuntimeProperties copy = new RuntimeProperties(rp);
        ((List<String>) copy.getProperty("PUBLISH_TOPIC_LIST")).add("b");
        copy.setProperty("NUM_CLIENTS", 4);
        assertEquals(Arrays.asList("a"), rp.getProperty("PUBLISH_TOPIC_LIST"));
        assertEquals(1, rp.getIntegerProperty("NUM_CLIENTS"));
    }

    @Test
    void usageListsEveryKeyWithTypeAndDefault()
    {
        String usage = RuntimeProperties.usage();
        // A usage row is two spaces, the key, spaces, the type, spaces and the default.
        assertTrue(usage.matches("(?s).*\n  NUM_CLIENTS +INTEGER +1\n.*"), usage);
        assertTrue(usage.contains("SSL_EXLCUDED_PROTOCOLS"), usage);
    }
}
