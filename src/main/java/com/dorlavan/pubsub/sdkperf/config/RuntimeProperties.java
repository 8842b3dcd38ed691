/*
 * Keeps a static registry of every setting key, with its parse type and default, and a
 * per-instance map of current values. Each new instance starts from the defaults. fromArgs then
 * splits each KEY=VALUE argument and passes it to setFromText, which parses the text by the key's
 * type and stores the value only if parsing succeeds. The typed getters cast the stored object, so
 * every value, defaults included, must have the Java type that parsing produces. The copy
 * constructor copies list values, so changing a copy's lists does not change the original's.
 */
package com.dorlavan.pubsub.sdkperf.config;

import com.dorlavan.pubsub.sdkperf.core.AbstractCacheLiveDataAction;
import com.dorlavan.pubsub.sdkperf.core.Constants;
import com.dorlavan.pubsub.sdkperf.core.GenericMessageDeliveryMode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings of one run: typed values under the keys the clients read. Each key has a type and
 * a default; text from the command line (KEY=VALUE) is parsed into that type, lists separated by
 * commas. A key without a default reads as null until it is set.
 */
public class RuntimeProperties
{
    /**
     * How the text of a key's value is parsed.
     */
    public enum KeyType
    {
        /**
         * Parsing yields Integer, Long, Boolean, String, ArrayList<String>, ArrayList<Integer>,
         * int[], a UTF-8 byte[], or an enum constant, in that order.
         */
        INTEGER, LONG, BOOLEAN, STRING, STRING_LIST, INTEGER_LIST, INT_ARRAY, BYTES, ENUM
    }

    /**
     * The type, the enum class, which is set only for ENUM keys, and the default of one key.
     */
    private static final class Key
    {
        final KeyType _type;
        final Class<? extends Enum<?>> _enumClass;
        final Object _default;

        Key(KeyType type, Class<? extends Enum<?>> enumClass, Object dflt)
        {
            _type = type;
            _enumClass = enumClass;
            _default = dflt;
        }

        /**
         * For an ENUM key this returns the constant names joined by "|"; an enum with constants A
         * and B gives "A|B". Any other type gives its KeyType name.
         */
        String typeName()
        {
            if (_type == KeyType.ENUM)
            {
                StringBuilder sb = new StringBuilder();
                for (Enum<?> e : _enumClass.getEnumConstants())
                {
                    sb.append(sb.length() == 0 ? "" : "|").append(e.name());
                }
                return sb.toString();
            }
            return _type.name();
        }
    }

    /**
     * A LinkedHashMap keeps keys in the order def registered them, so usage lists them grouped as
     * in the static block.
     */
    private static final Map<String, Key> _keys = new LinkedHashMap<String, Key>();

    private static void def(String name, KeyType type, Object dflt)
    {
        _keys.put(name, new Key(type, null, dflt));
    }

    /**
     * Registers the enum class, which parse needs for Enum.valueOf and typeName needs to list the
     * choices.
     */
    private static void def(String name, Class<? extends Enum<?>> enumClass, Object dflt)
    {
        _keys.put(name, new Key(KeyType.ENUM, enumClass, dflt));
    }

    /**
     * Each default must already have the type parse returns for that key. For a LONG key that
     * means 0L, since a plain 0 is an Integer and getLongProperty's cast to Long would throw
     * ClassCastException.
     */
    static
    {
        // The run
        def("API", Constants.ApiType.class, Constants.ApiType.MQTT);
        def("CLIENT_IP_ADDR", KeyType.STRING, "127.0.0.1");
        def("NUM_CLIENTS", KeyType.INTEGER, 1);
        def("NUM_PUB_THREADS", KeyType.INTEGER, 1);
        def("NUM_MSGS_TO_PUBLISH", KeyType.LONG, 0L);
        def("MSG_RATE_PER_PUB", KeyType.INTEGER, 0);
        def("RUN_TIME_MSEC", KeyType.LONG, 0L);
        def("PUBLISH_TOPIC_LIST", KeyType.STRING_LIST, null);
        def("SUBSCRIBE_TOPIC_LIST", KeyType.STRING_LIST, null);
        // Enum values are matched after upper-casing, so MSG_DELIVERY_MODE=direct selects DIRECT.
        def("MSG_DELIVERY_MODE", GenericMessageDeliveryMode.class, GenericMessageDeliveryMode.DIRECT);
        def("ATTACHMENT_SIZE_LIST", KeyType.INTEGER_LIST, null);
        def("ATTACHMENT_SIZE_RANGE", KeyType.INTEGER_LIST, null);
        def("XML_PAYLOAD_SIZE_LIST", KeyType.INTEGER_LIST, null);
        def("WANT_LATENCY", KeyType.BOOLEAN, false);
        def("WANT_ORDER_CHECK", KeyType.BOOLEAN, false);
        def("WANT_PAYLOAD_CHECK", KeyType.BOOLEAN, false);
        def("WANT_LOSS_AND_DUPLICATE_DETECTION", KeyType.BOOLEAN, false);
        def("WANT_MSG_DUMP", KeyType.BOOLEAN, false);
        def("WANT_MSG_REFLECT", KeyType.BOOLEAN, false);
        def("MESSAGE_REPLY_DELAY_LIST", KeyType.INTEGER_LIST, null);
        def("NUM_MSG_PUB_ON_RCV", KeyType.INTEGER, 0);
        def("PUB_ON_RCV_TOPIC", KeyType.STRING, null);
        def("CLIENT_NAME_PREFIX", KeyType.STRING, "");
        def("CHANGE_CLIENT_NAMES_FLAG", KeyType.BOOLEAN, false);
        def("CLIENT_USERNAME", KeyType.STRING, "");
        // A null default means getProperty and the typed getters return null until the key is set,
        // so callers that unbox must allow for that.
        def("CLIENT_PASSWORD", KeyType.STRING, null);
        def("CLIENT_VPN", KeyType.STRING, null);
        def("CLIENT_DESCRIPTION", KeyType.STRING, null);
        def("AUTHENTICATION_SCHEME", Constants.GenericAuthenticationScheme.class, Constants.GenericAuthenticationScheme.BASIC);
        def("KEEPALIVE_INTERVAL_MSEC", KeyType.INTEGER, null);
        def("RECONNECT_ATTEMPTS", KeyType.INTEGER, null);
        def("RECONNECT_INTERVAL_MSEC", KeyType.INTEGER, null);
        def("RECONNECT_FAIL_ACTION", Constants.ReconnectFailAction.class, null);
        def("WANT_SUBSCRIPTION_MEMORY", KeyType.BOOLEAN, false);
        def("WANT_TCP_NODELAY", KeyType.BOOLEAN, null);

        // MQTT
        def("MQTT_PUBLISH_QOS", KeyType.INTEGER, 0);
        def("MQTT_SUBSCRIBE_QOS", KeyType.INTEGER, null);
        def("MQTT_WANT_CLEAN_CONNECT", KeyType.BOOLEAN, null);
        def("MQTT_WANT_PUBLISH_RETAIN", KeyType.BOOLEAN, false);
        def("MQTT_WILL_TOPIC", KeyType.STRING, null);
        def("MQTT_WILL_MSG_SIZE", KeyType.INTEGER, null);
        def("MQTT_WILL_QOS", KeyType.INTEGER, null);
        def("MQTT_WILL_RETAINED", KeyType.BOOLEAN, null);

        // SSL
        def("SSL_PROTOCOL", KeyType.STRING, null);
        def("SSL_EXLCUDED_PROTOCOLS", KeyType.STRING, null);
        def("SSL_CIPHER_SUITES", KeyType.STRING, null);
        def("SSL_KEY_STORE", KeyType.STRING, null);
        def("SSL_KEY_STORE_PASSWORD", KeyType.STRING, null);
        def("SSL_PRIVATE_KEY_PASSWORD", KeyType.STRING, "");
        def("SSL_TRUST_STORE", KeyType.STRING, null);
        def("SSL_TRUST_STORE_PASSWORD", KeyType.STRING, null);
        def("SSL_TRUST_STORE_DIR", KeyType.STRING, null);
        def("SSL_VALIDATE_CERTIFICATE", KeyType.BOOLEAN, true);
        def("SSL_VALIDATE_CERTIFICATE_DATE", KeyType.BOOLEAN, null);
        def("SSL_TRUSTED_COMMON_NAME_LIST", KeyType.STRING, null);
        def("SSL_CLIENT_CERTIFICATE_FILE", KeyType.STRING, null);
        def("SSL_CLIENT_PRIVATE_KEY_FILE", KeyType.STRING, null);
        def("SSL_CLIENT_PRIVATE_KEY_FILE_PASSWORD", KeyType.STRING, null);
        def("SSL_CONNECTION_DOWNGRADE_TO", KeyType.STRING, null);

        // Publishing
        def("PUB_SEND_VECT_SIZE", KeyType.INTEGER, 0);
        def("PUBLISH_COS", KeyType.INTEGER, null);
        def("PUBLISH_TO_ONE", KeyType.BOOLEAN, null);
        def("MSG_DMQ_ELIGIBLE", KeyType.BOOLEAN, null);
        def("MSG_TTL", KeyType.LONG, null);
        def("MSG_ELIDING_ELIGIBLE", KeyType.BOOLEAN, null);
        def("WANT_REPLY_TOPIC", KeyType.BOOLEAN, false);
        def("WANT_REPLY_TEMPORARY_QUEUE", KeyType.BOOLEAN, false);
        def("REPLY_TO_STRING", KeyType.STRING, null);
        def("REPLY_TO_POSTFIX", KeyType.STRING, null);
        def("REQUEST_REPLY_WAIT_TIME", KeyType.INTEGER, null);

        // Guaranteed messaging and sessions
        def("AD_ACK_EVENT_MODE", Constants.GenericSupportedAckEvent.class, null);
        def("AD_PUB_ACK_TIMEOUT", KeyType.INTEGER, null);
        def("AD_PUB_WINDOW_SIZE", KeyType.INTEGER, null);
        def("AD_SUB_ACK_TIMEOUT", KeyType.INTEGER, null);
        def("AD_SUB_WINDOW_SIZE", KeyType.INTEGER, null);
        def("AD_SUB_WINDOW_THRESHOLD", KeyType.INTEGER, null);
        def("WANT_CLIENT_ACK", KeyType.BOOLEAN, false);
        def("WANT_CLIENT_ACK_THREAD", KeyType.BOOLEAN, false);
        def("CLIENT_ACK_FLUSH_QUEUE", KeyType.BOOLEAN, false);
        def("CLIENT_ACK_QUEUE_REVERSE", KeyType.BOOLEAN, false);
        def("CLIENT_ACK_RANDOM_DEPTH", KeyType.INTEGER, 0);
        def("CLIENT_ACK_SKIP_NUM", KeyType.INTEGER, 0);
        def("SUB_MSG_QUEUE_DEPTH", KeyType.INTEGER, 0);
        def("WANT_CUT_THROUGH_PERSISTENCE", KeyType.BOOLEAN, null);
        def("WANT_NO_LOCAL", KeyType.BOOLEAN, null);
        def("WANT_DISPATCH_SESSION", KeyType.BOOLEAN, null);
        def("WANT_NON_BLOCKING_CONNECT", KeyType.BOOLEAN, null);
        def("WANT_REPLICATION_RECONNECT", KeyType.BOOLEAN, false);
        def("IGNORE_EXISTS_ERRORS", KeyType.BOOLEAN, null);
        def("CLIENT_COMPRESSION_LEVEL", KeyType.INTEGER, null);
        def("CLIENT_DTO_LOCAL_PRIORITY", KeyType.INTEGER, null);
        def("CLIENT_DTO_NETWORK_PRIORITY", KeyType.INTEGER, null);
        def("EXTRA_PROP_LIST", KeyType.STRING_LIST, null);
        def("WEB_TRANSPORT_PROTOCOL", KeyType.STRING, null);
        def("WEB_TRANSPORT_PROTOCOL_LIST", KeyType.STRING, null);
        def("TRANSPORT_PROTOCOL_DOWNGRADE_TIMEOUT_MS", KeyType.STRING, null);
        def("CACHE_PROP_NAME", KeyType.STRING, null);
        def("CACHE_PROP_MAX_MSGS_PER_TOPIC", KeyType.INTEGER, null);
        def("CACHE_PROP_MAX_AGE", KeyType.INTEGER, null);
        def("CACHE_PROP_TIMEOUT_IN_MSEC", KeyType.INTEGER, null);

        // JNI: queues, priorities, user data, capabilities, unsubscribe and reconnect
        def("PUBLISH_QUEUE_LIST", KeyType.STRING_LIST, null);
        def("MSG_PRIORITY_LIST", KeyType.INT_ARRAY, null);
        def("WANT_UD", KeyType.BOOLEAN, false);
        def("SUBSCRIBE_QUEUE_LIST", KeyType.STRING_LIST, null);
        def("WANT_MSG_PRIORITY_ORDER_CHECK", KeyType.BOOLEAN, false);
        def("UNSUBSCRIBE_TOPIC_LIST", KeyType.STRING_LIST, null);
        def("WANT_RTR_CAPABILITIES", KeyType.BOOLEAN, false);
        def("RECONNECT_AND_REPUBLISH", KeyType.BOOLEAN, false);
        // JNI: topic endpoints, temporary endpoints, topic mapping, provisioning, bind rate
        def("SUBSCRIBE_DTE_LIST", KeyType.STRING_LIST, null);
        def("SUBSCRIBE_DTE_TOPIC_LIST", KeyType.STRING_LIST, null);
        def("SUBSCRIBE_SELECTOR_LIST", KeyType.STRING_LIST, null);
        def("WANT_DTE_UNSUBSCRIBE", KeyType.BOOLEAN, false);
        def("NUM_TEMP_QUEUES", KeyType.INTEGER, 0);
        def("NUM_TEMP_TOPIC_ENDPOINTS", KeyType.INTEGER, 0);
        def("TEMP_ENDPOINT_TOPIC_LIST", KeyType.STRING_LIST, null);
        def("MAP_TOPIC_QUEUE", KeyType.STRING, null);
        def("MAP_TOPIC_LIST", KeyType.STRING_LIST, null);
        def("PROVISION_QUEUE_LIST", KeyType.STRING_LIST, null);
        def("PROVISION_DTE_LIST", KeyType.STRING_LIST, null);
        def("PE_ACCESS_TYPE", Constants.EndpointAccessType.class, Constants.EndpointAccessType.ACCESSTYPE_API_DEFAULT);
        def("PE_PERMISSION", KeyType.STRING, "");
        // -1 is the unset marker that EpConfigProperties.fromRunProps copies into its numeric
        // options.
        def("PE_QUOTA_MB", KeyType.INTEGER, -1);
        def("PE_MAX_MSG_SIZE", KeyType.INTEGER, -1);
        def("PE_MAX_MSG_REDELIVERY", KeyType.INTEGER, -1);
        def("PE_RESPECT_TTL", KeyType.BOOLEAN, false);
        def("PE_DISCARD_NOTIFY_SENDER", KeyType.INTEGER, -1);
        def("BIND_RATE", KeyType.LONG, 0L);
        def("FLOW_FLAP_COUNT", KeyType.LONG, 0L);
        def("WANT_ACTIVE_FLOW_INDICATION", KeyType.BOOLEAN, false);
        // JNI: request/reply, browsing, transactions, cache requests
        def("REQUEST_TOPIC", KeyType.STRING, null);
        def("REQUEST_TEXT", KeyType.STRING, "request");
        def("BROWSE_QUEUE_LIST", KeyType.STRING_LIST, null);
        def("NUM_BROWSE_MSGS", KeyType.INTEGER, 0);
        def("BROWSE_DELETE_FREQUENCY", KeyType.INTEGER, 0);
        def("BROWSE_MSG_BUFFER_SIZE", KeyType.INTEGER, 0);
        def("TRANSACTION_SIZE", KeyType.INTEGER, 0);
        def("TRANSACTION_ROLLBACK_INTERVAL", KeyType.INTEGER, 0);
        def("CACHE_REQUEST_TOPIC_LIST", KeyType.STRING_LIST, null);
        def("CACHE_LIVE_DATA_ACTION", AbstractCacheLiveDataAction.class, AbstractCacheLiveDataAction.FULFILL);
        def("CACHE_REQUEST_SUBSCRIBE", KeyType.BOOLEAN, false);
        def("CACHE_WAIT_FOR_CONFIRM", KeyType.BOOLEAN, true);
        def("CACHE_CANCEL_REQUESTS", KeyType.BOOLEAN, false);

        // REST
        def("RESTCLIENT_MODE", Constants.GenericRestMode.class, Constants.GenericRestMode.SOCKET);
        def("REST_DATA_MODE", Constants.GenericTransferEncoding.class, null);
        def("REST_IP_LIST", KeyType.STRING_LIST, null);
        def("RESTSERVER_CONNECTION_TYPE", Constants.GenericServerConnectionType.class, Constants.GenericServerConnectionType.PLAIN);
        def("RESTSERVER_NUM_THREADS", KeyType.INTEGER, null);
        def("RESTSERVER_PROB_RESP", KeyType.INT_ARRAY, null);
        // usage prints a byte[] default as UTF-8 text instead of as an array reference.
        def("RESTSERVER_RESPONSE_CONTENT", KeyType.BYTES, null);
        def("RESTSERVER_AUTH_USERNAME", KeyType.STRING, null);
        def("RESTSERVER_AUTH_PASSWORD", KeyType.STRING, null);
        // REST server: the ports of a run's REST servers, one client each
        def("RESTSERVER_PORT_LIST", KeyType.INTEGER_LIST, null);
    }

    /**
     * Holds this instance's values, keyed like _keys; every key gets an entry from the
     * constructors.
     */
    private final Map<String, Object> _values = new HashMap<String, Object>();

    public RuntimeProperties()
    {
        for (Map.Entry<String, Key> e : _keys.entrySet())
        {
            // Defaults are shared, not copied; the defaults held here are immutable or null.
            _values.put(e.getKey(), e.getValue()._default);
        }
    }

    /**
     * A copy that can be changed without changing this one; list values are copied too.
     */
    public RuntimeProperties(RuntimeProperties other)
    {
        // Only List values get a new ArrayList, and their elements are shared. An int[] or byte[]
        // value is the same array in both objects.
        for (Map.Entry<String, Object> e : other._values.entrySet())
        {
            Object v = e.getValue();
            if (v instanceof List)
            {
                v = new ArrayList<Object>((List<?>) v);
            }
            _values.put(e.getKey(), v);
        }
    }

    /**
     * Builds the settings from KEY=VALUE arguments; an unknown key or a value that does not parse
     * throws IllegalArgumentException naming it.
     */
    public static RuntimeProperties fromArgs(String[] args)
    {
        RuntimeProperties rp = new RuntimeProperties();
        for (String arg : args)
        {
            // indexOf finds the first '=', so "KEY=a=b" gives the value "a=b".
            int eq = arg.indexOf('=');
            // eq is -1 when there is no '=' and 0 when the key part is empty; both are rejected.
            if (eq <= 0)
            {
                throw new IllegalArgumentException("Argument '" + arg + "' is not of the form KEY=VALUE.");
            }
            // A key given twice keeps the later value, because each call overwrites the map entry.
            rp.setFromText(arg.substring(0, eq).trim(), arg.substring(eq + 1));
        }
        return rp;
    }

    public void setFromText(String name, String text)
    {
        Key key = _keys.get(name);
        if (key == null)
        {
            throw new IllegalArgumentException("Unknown key '" + name + "'.");
        }
        try
        {
            // The value is trimmed here before parsing, as the key is trimmed by fromArgs.
            Object value = parse(key, text.trim());
            // The cast to int[] holds because RESTSERVER_PROB_RESP is an INT_ARRAY key. The
            // exception thrown here is caught below and reworded like any parse failure.
            if (name.equals("RESTSERVER_PROB_RESP") && !isCodeWeightPairs((int[]) value))
            {
                throw new IllegalArgumentException(text);
            }
            // The value is stored only after parse and the check both pass, so a rejected value
            // leaves the key's previous value in place.
            _values.put(name, value);
        }
        catch (IllegalArgumentException e)
        {
            // NumberFormatException and Enum.valueOf's failure are both IllegalArgumentExceptions,
            // so every parse failure ends up here. The rethrown message names the text, the key
            // and its type, and does not keep the original exception as its cause.
            throw new IllegalArgumentException("Bad value '" + text + "' for " + name + " (" + key.typeName() + ").");
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object parse(Key key, String text)
    {
        switch (key._type)
        {
        case INTEGER:
            return Integer.valueOf(text);
        case LONG:
            return Long.valueOf(text);
        case BOOLEAN:
            // Boolean.valueOf would quietly turn any other word, such as "yes", into false, so
            // only "true" and "false", in any case, are accepted.
            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))
            {
                return Boolean.valueOf(text);
            }
            throw new IllegalArgumentException(text);
        case STRING:
            return text;
        case STRING_LIST:
            // Elements are not trimmed, so "a, b" gives "a" and " b". String.split also drops
            // trailing empty pieces, so "a,b," gives [a, b].
            return new ArrayList<String>(Arrays.asList(text.split(",")));
        case INTEGER_LIST:
        {
            List<Integer> list = new ArrayList<Integer>();
            // Each piece is trimmed before parsing, so "1, 2" gives [1, 2], but an empty piece
            // such as in "1,,2" fails.
            for (String s : text.split(","))
            {
                list.add(Integer.valueOf(s.trim()));
            }
            return list;
        }
        case INT_ARRAY:
        {
            // Works like INTEGER_LIST but yields a primitive int[], which the copy constructor
            // shares between copies instead of copying.
            String[] parts = text.split(",");
            int[] array = new int[parts.length];
            for (int i = 0; i < parts.length; i++)
            {
                array[i] = Integer.parseInt(parts[i].trim());
            }
            return array;
        }
        case BYTES:
            return text.getBytes(StandardCharsets.UTF_8);
        case ENUM:
            return Enum.valueOf((Class) key._enumClass, text.toUpperCase());
        default:
            throw new IllegalArgumentException(text);
        }
    }

    /**
     * True for (status code, weight) pairs with no negative weight and weights adding up to more
     * than 0, as the REST server draws its answers from them.
     */
    private static boolean isCodeWeightPairs(int[] pairs)
    {
        // Weights sit at the odd indexes. For "200,3,503,1" the weights are 3 and 1, the total is
        // 4 and the length is even, so the result is true. "200,0" has a total of 0 and
        // "200,3,503" has an odd length, so both are false.
        int total = 0;
        for (int i = 1; i < pairs.length; i += 2)
        {
            if (pairs[i] < 0)
            {
                return false;
            }
            total += pairs[i];
        }
        // The parity test comes after the loop, so an odd-length array is still rejected even when
        // all of its weights are valid.
        return pairs.length % 2 == 0 && total > 0;
    }

    /**
     * One line per key: name, type and default.
     */
    public static String usage()
    {
        StringBuilder sb = new StringBuilder("Usage: java -jar sdkperf.jar KEY=VALUE ...\nKeys (type, default):\n");
        for (Map.Entry<String, Key> e : _keys.entrySet())
        {
            Object d = e.getValue()._default;
            // Pads each key name to 40 columns and each type to 20. A null default prints as
            // "null".
            sb.append(String.format("  %-40s %-20s %s%n", e.getKey(), e.getValue().typeName(),
                    d instanceof byte[] ? new String((byte[]) d, StandardCharsets.UTF_8) : d));
        }
        return sb.toString();
    }

    /**
     * Returns null both for an unknown key and for a known key whose value is null.
     */
    public Object getProperty(String key)
    {
        return _values.get(key);
    }

    /**
     * Unlike setFromText, this accepts any key and any object with no type check, so a value
     * stored here must have the type the typed getters cast to.
     */
    public void setProperty(String key, Object value)
    {
        _values.put(key, value);
    }

    /**
     * The typed getters cast without checking the stored type, so a value of the wrong type throws
     * ClassCastException here instead of when it is stored.
     */
    public Integer getIntegerProperty(String key)
    {
        return (Integer) _values.get(key);
    }

    public Long getLongProperty(String key)
    {
        return (Long) _values.get(key);
    }

    public Boolean getBooleanProperty(String key)
    {
        return (Boolean) _values.get(key);
    }

    public String getStringProperty(String key)
    {
        return (String) _values.get(key);
    }
}
