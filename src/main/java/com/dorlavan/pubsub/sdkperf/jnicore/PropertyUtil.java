/*
 * Translates benchmark runtime and endpoint settings into key/value strings for the native
 * messaging layer, which the method docs describe as being called through JNI. Session and
 * cache-session settings are built as an ordered list of alternating key and value strings and
 * then copied into a String[]. Flow and endpoint settings are built as HashMaps, which a caller
 * can flatten with generatePropArrayFromMap. The private add*Field helpers share one rule: skip a
 * missing setting, and otherwise append the key immediately followed by its value, so keys and
 * values stay paired by position. The class holds no state, so calls need no particular order.
 */
package com.dorlavan.pubsub.sdkperf.jnicore;

import com.dorlavan.pubsub.sdkperf.config.EpConfigProperties;
import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.core.ClientFactory;
import com.dorlavan.pubsub.sdkperf.core.Constants;
import com.dorlavan.pubsub.sdkperf.core.PubSubException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class PropertyUtil {

	/**
	 * Every member is static, so the private constructor keeps the class from being instantiated.
	 */
	private PropertyUtil() {
	}


	/**
	 * Builds the session property array for one client, appending each setting only when it is
	 * present; clientId is handed to ClientFactory so that each client gets its own generated
	 * username and name. The result alternates keys and values, for example {"SESSION_HOST", host,
	 * "SESSION_VPN_NAME", vpn, ...}.
	 */
	public static String[] generateSessionProps(RuntimeProperties rProps, int clientId) {
		List<String> propsList = new LinkedList<String>();

		addStringField(propsList, rProps, "CLIENT_IP_ADDR", "SESSION_HOST");

		// an empty username is only sent when the scheme is neither client certificate nor Kerberos
		String clientUsername = rProps.getStringProperty("CLIENT_USERNAME");
		// With an empty username and the BASIC scheme, a generated SESSION_USERNAME entry is still
		// added; with an empty username and CLIENT_CERTIFICATE or GSS_KRB, no username entry is
		// added at all.
		if (((clientUsername != null) && (clientUsername.length() > 0))
				|| (rProps.getStringProperty("CLIENT_USERNAME").length() == 0
						&& !rProps.getProperty("AUTHENTICATION_SCHEME").equals(Constants.GenericAuthenticationScheme.CLIENT_CERTIFICATE)
						&& !rProps.getProperty("AUTHENTICATION_SCHEME").equals(Constants.GenericAuthenticationScheme.GSS_KRB))) {
			String username = ClientFactory.generateClientUsername(rProps, clientId);
			propsList.add("SESSION_USERNAME");
			propsList.add(username);
		}

		addStringField(propsList, rProps, "CLIENT_PASSWORD", "SESSION_PASSWORD");
		addStringField(propsList, rProps, "CLIENT_VPN", "SESSION_VPN_NAME");

		// client name prefix is provided and changeClientName is not specified
		String clientNamePrefix = rProps.getStringProperty("CLIENT_NAME_PREFIX");
		Boolean changeClientName = rProps.getBooleanProperty("CHANGE_CLIENT_NAMES_FLAG");
		// The flag must be explicitly false: if it is null or true, no SESSION_CLIENT_NAME entry
		// is sent, even when a prefix is set.
		if ((clientNamePrefix != null) && (clientNamePrefix.length() > 0) && (changeClientName != null) && (changeClientName == false)) {
			String clientName = ClientFactory.generateClientName(rProps, clientId);
			propsList.add("SESSION_CLIENT_NAME");
			propsList.add(clientName);
		}

		// The meaning is inverted when it is mapped: wanting a non-blocking connect (true) writes
		// "0" for SESSION_CONNECT_BLOCKING, and false writes "1".
		Boolean value = rProps.getBooleanProperty("WANT_NON_BLOCKING_CONNECT");
		if (value != null) {
			propsList.add("SESSION_CONNECT_BLOCKING");
			if (value) {
				propsList.add("0");
			} else {
				propsList.add("1");
			}
		}
		addStringField(propsList, rProps, "CLIENT_DESCRIPTION",
				"SESSION_APPLICATION_DESCRIPTION");

		addIntegerField(propsList, rProps, "AD_PUB_ACK_TIMEOUT",
				"SESSION_PUB_ACK_TIMER");
		addIntegerField(propsList, rProps, "AD_PUB_WINDOW_SIZE",
				"SESSION_PUB_WINDOW_SIZE");

		addIntegerField(propsList, rProps, "AD_SUB_ACK_TIMEOUT",
				"SESSION_SUBCONFIRM_TIMEOUT_MS");

		// Only PER_MSG and WINDOWED produce an entry; any other ack-event value adds nothing.
		Constants.GenericSupportedAckEvent ackMode = (Constants.GenericSupportedAckEvent) rProps
				.getProperty("AD_ACK_EVENT_MODE");
		if (ackMode != null) {
			if (ackMode == Constants.GenericSupportedAckEvent.PER_MSG) {
				propsList.add("SESSION_ACK_EVENT_MODE");
				propsList.add("SESSION_ACK_EVENT_MODE_PER_MSG");
			} else if (ackMode == Constants.GenericSupportedAckEvent.WINDOWED) {
				propsList.add("SESSION_ACK_EVENT_MODE");
				propsList.add("SESSION_ACK_EVENT_MODE_WINDOWED");
			}
		}

		String webTransportProtocol = rProps.getStringProperty("WEB_TRANSPORT_PROTOCOL");
		if ((webTransportProtocol != null) && (webTransportProtocol.length() > 0)) {
			propsList.add("SESSION_WEB_TRANSPORT_PROTOCOL");
			// The three known protocol names are matched ignoring case and sent in upper case, so
			// "ws_binary" becomes "WS_BINARY"; any other non-empty text is passed through
			// unchanged.
			if (webTransportProtocol.equalsIgnoreCase("HTTP_BINARY")) {
				propsList.add("HTTP_BINARY");
			} else if (webTransportProtocol.equalsIgnoreCase("HTTP_BINARY_STREAMING")) {
				propsList.add("HTTP_BINARY_STREAMING");
			} else if (webTransportProtocol.equalsIgnoreCase("WS_BINARY")) {
				propsList.add("WS_BINARY");
			} else {
				propsList.add(webTransportProtocol);
			}
		}

		addStringField(propsList, rProps, "WEB_TRANSPORT_PROTOCOL_LIST",
				"SESSION_WEB_TRANSPORT_PROTOCOL_LIST");
		addStringField(propsList, rProps, "TRANSPORT_PROTOCOL_DOWNGRADE_TIMEOUT_MS",
				"SESSION_TRANSPORT_PROTOCOL_DOWNGRADE_TIMEOUT_MS");
		// Boolean settings are sent as "1" for true and "0" for false, and are omitted when unset.
		addBooleanField(propsList, rProps, "WANT_TCP_NODELAY",
				"SESSION_TCP_NODELAY", "1", "0");

		addIntegerField(propsList, rProps, "CLIENT_COMPRESSION_LEVEL",
				"SESSION_COMPRESSION_LEVEL");
		addIntegerField(propsList, rProps, "KEEPALIVE_INTERVAL_MSEC",
				"SESSION_KEEP_ALIVE_INTERVAL_MS");
		addIntegerField(propsList, rProps, "RECONNECT_ATTEMPTS",
				"SESSION_RECONNECT_RETRIES");

		// The instanceof check lets a value of any other type through silently; of the
		// ReconnectFailAction values, only AUTO_RETRY and DISCONNECT are mapped.
		if ((rProps.getProperty("RECONNECT_FAIL_ACTION") != null)
				&& (rProps.getProperty("RECONNECT_FAIL_ACTION") instanceof Constants.ReconnectFailAction)) {
			if (rProps.getProperty("RECONNECT_FAIL_ACTION") == Constants.ReconnectFailAction.AUTO_RETRY) {
				propsList.add("SESSION_GD_RECONNECT_FAIL_ACTION");
				propsList.add("GD_RECONNECT_FAIL_ACTION_AUTO_RETRY");
			} else if (rProps.getProperty("RECONNECT_FAIL_ACTION") == Constants.ReconnectFailAction.DISCONNECT) {
				propsList.add("SESSION_GD_RECONNECT_FAIL_ACTION");
				propsList.add("GD_RECONNECT_FAIL_ACTION_DISCONNECT");
			}
		}

		addIntegerField(propsList, rProps, "RECONNECT_INTERVAL_MSEC",
				"SESSION_RECONNECT_RETRY_WAIT_MS");
		addIntegerField(propsList, rProps, "CLIENT_DTO_LOCAL_PRIORITY",
				"SESSION_SUBSCRIBER_LOCAL_PRIORITY");
		addIntegerField(propsList, rProps, "CLIENT_DTO_NETWORK_PRIORITY",
				"SESSION_SUBSCRIBER_NETWORK_PRIORITY");
		addBooleanField(propsList, rProps, "WANT_SUBSCRIPTION_MEMORY",
				"SESSION_REAPPLY_SUBSCRIPTIONS", "1", "0");
		addBooleanField(propsList, rProps, "IGNORE_EXISTS_ERRORS",
				"SESSION_IGNORE_DUP_SUBSCRIPTION_ERROR", "1", "0");
		addStringField(propsList, rProps, "SSL_EXLCUDED_PROTOCOLS",
				"SESSION_SSL_EXCLUDED_PROTOCOLS");
		addStringField(propsList, rProps, "SSL_CIPHER_SUITES",
				"SESSION_SSL_CIPHER_SUITES");
		addStringField(propsList, rProps, "SSL_CLIENT_CERTIFICATE_FILE",
				"SESSION_SSL_CLIENT_CERTIFICATE_FILE");
		addStringField(propsList, rProps, "SSL_CLIENT_PRIVATE_KEY_FILE",
				"SESSION_SSL_CLIENT_PRIVATE_KEY_FILE");
		addStringField(propsList, rProps, "SSL_CLIENT_PRIVATE_KEY_FILE_PASSWORD",
				"SESSION_SSL_CLIENT_PRIVATE_KEY_FILE_PASSWORD");
		addStringField(propsList, rProps, "SSL_PROTOCOL", "SESSION_SSL_PROTOCOL");
		addStringField(propsList, rProps, "SSL_CONNECTION_DOWNGRADE_TO",
				"SESSION_SSL_CONNECTION_DOWNGRADE_TO");
		addStringField(propsList, rProps, "SSL_TRUST_STORE_DIR",
				"SESSION_SSL_TRUST_STORE_DIR");
		addStringField(propsList, rProps, "SSL_TRUSTED_COMMON_NAME_LIST",
				"SESSION_SSL_TRUSTED_COMMON_NAME_LIST");
		addBooleanField(propsList, rProps, "SSL_VALIDATE_CERTIFICATE",
				"SESSION_SSL_VALIDATE_CERTIFICATE", "1", "0");
		addBooleanField(propsList, rProps, "SSL_VALIDATE_CERTIFICATE_DATE",
				"SESSION_SSL_VALIDATE_CERTIFICATE_DATE", "1", "0");
		
		// When the scheme equals the empty string, no scheme entry is sent; a non-empty scheme
		// other than the three listed is also left out.
		if (!rProps.getProperty("AUTHENTICATION_SCHEME").equals("")) {
			if (rProps.getProperty("AUTHENTICATION_SCHEME").equals(Constants.GenericAuthenticationScheme.BASIC)) {
				propsList.add("SESSION_AUTHENTICATION_SCHEME");
				propsList.add("AUTHENTICATION_SCHEME_BASIC");
			} else if (rProps.getProperty("AUTHENTICATION_SCHEME")
					.equals(Constants.GenericAuthenticationScheme.CLIENT_CERTIFICATE)) {
				propsList.add("SESSION_AUTHENTICATION_SCHEME");
				propsList.add("AUTHENTICATION_SCHEME_CLIENT_CERTIFICATE");
			} else if (rProps.getProperty("AUTHENTICATION_SCHEME").equals(Constants.GenericAuthenticationScheme.GSS_KRB)) {
				propsList.add("SESSION_AUTHENTICATION_SCHEME");
				propsList.add("AUTHENTICATION_SCHEME_GSS_KRB");
			}
		}
		
		addBooleanField(propsList, rProps, "WANT_DISPATCH_SESSION",
				"SESSION_TOPIC_DISPATCH", "1", "0");

		// add extra props
		@SuppressWarnings("unchecked")
		List<String> extraProps = (List<String>) rProps.getProperty("EXTRA_PROP_LIST");
		// Extra entries are appended verbatim after all the built-in ones, so the list is expected
		// to hold its own key, value pairs in order.
		if (extraProps != null && extraProps.size() > 0) {
			for (String s : extraProps) {
				propsList.add(s);
			}
		}

		return generatePropArrayFromList(propsList);
	}

	/**
	 * Builds cache-session properties, but only when a cache name is set; without one the result
	 * is an empty array. Max age and timeout use -1 to mean unset, so for example a timeout of -1
	 * sends no CACHESESSION_RR_TIMEOUT_MS, while max messages per topic is sent whenever it is
	 * non-null.
	 */
	public static String[] generateCacheSessionProps(RuntimeProperties rprops) {
		List<String> propsList = new LinkedList<String>();

		String cacheName = (String) rprops.getProperty("CACHE_PROP_NAME");
		if (cacheName != null && cacheName.length() > 0) {
			propsList.add("CACHESESSION_CACHE_NAME");
			propsList.add(cacheName);

			Integer cacheMaxMsgPerTopic = rprops.getIntegerProperty("CACHE_PROP_MAX_MSGS_PER_TOPIC");
			if (cacheMaxMsgPerTopic != null) {
				propsList.add("CACHESESSION_MAX_MSGS");
				propsList.add(Integer.toString(cacheMaxMsgPerTopic.intValue()));
			}
			Integer cacheMaxAge = rprops.getIntegerProperty("CACHE_PROP_MAX_AGE");
			if (cacheMaxAge != null && cacheMaxAge != -1) {
				propsList.add("CACHESESSION_MAX_AGE");
				propsList.add(Integer.toString(cacheMaxAge.intValue()));
			}
			Integer cacheTimeout = rprops.getIntegerProperty("CACHE_PROP_TIMEOUT_IN_MSEC");
			if (cacheTimeout != null && cacheTimeout != -1) {
				propsList.add("CACHESESSION_RR_TIMEOUT_MS");
				propsList.add(Integer.toString(cacheTimeout.intValue()));
			}
		}

		return generatePropArrayFromList(propsList);
	}

	/**
	 * Builds flow properties as a map, with each key present only when its setting is non-null.
	 * Client ack true maps FLOW_ACKMODE to "2" and false maps it to "1"; no-local maps to "1" or
	 * "0".
	 */
	public static Map<String, String> generateFlowProps(RuntimeProperties rProps) {

		Map<String,String> propsList = new HashMap<String,String>();

		Integer adSubWindowSize = rProps.getIntegerProperty("AD_SUB_WINDOW_SIZE");
		if (adSubWindowSize != null) {
			propsList.put("FLOW_WINDOWSIZE", Integer.toString(adSubWindowSize.intValue()));
		}

		Integer adSubWindowThreshold = rProps.getIntegerProperty("AD_SUB_WINDOW_THRESHOLD");
		if (adSubWindowThreshold != null) {
			propsList.put("FLOW_ACK_THRESHOLD", Integer.toString(adSubWindowThreshold.intValue()));
		}

		Boolean wantClientAck = rProps.getBooleanProperty("WANT_CLIENT_ACK");
		if (wantClientAck != null) {
			if (wantClientAck) {
				propsList.put("FLOW_ACKMODE", "2");
			} else {
				propsList.put("FLOW_ACKMODE", "1");
			}
		}

		Boolean wantNoLocal = rProps.getBooleanProperty("WANT_NO_LOCAL");
		if (wantNoLocal != null) {
			if (wantNoLocal) {
				propsList.put("FLOW_NO_LOCAL", "1");
			} else {
				propsList.put("FLOW_NO_LOCAL", "0");
			}
		}

		Boolean wantCutThrough = rProps.getBooleanProperty("WANT_CUT_THROUGH_PERSISTENCE");
		// Only a true value sets forwarding mode "2"; false and null both leave the key out.
		if (wantCutThrough != null && wantCutThrough) {
			propsList.put("FLOW_FORWARDING_MODE", "2");
		}

		return propsList;
	}

	/**
	 * Builds endpoint properties, treating -1 as unset for the numeric fields. The endpoint
	 * properties must return a non-null permission string, because its length is read directly.
	 */
	public static Map<String, String> generateEndpointProps(EpConfigProperties epProps) throws PubSubException {
		Map<String,String> propsList = new HashMap<String,String>();

		if (epProps.getMaxMsgSize() != -1) {
			propsList.put("ENDPOINT_MAXMSG_SIZE", Integer.toString(epProps.getMaxMsgSize()));
		}

		// The API-default access type leaves the key out, so the native default applies; any other
		// access type is sent as its numeric getValue().
		if (epProps.getAccessType() != Constants.EndpointAccessType.ACCESSTYPE_API_DEFAULT) {
			Constants.EndpointAccessType accessType = epProps.getAccessType();
			propsList.put("ENDPOINT_ACCESSTYPE", Integer.toString(accessType.getValue()));
		}

		if (epProps.getQuota() != -1) {
			propsList.put("ENDPOINT_QUOTA_MB", Integer.toString(epProps.getQuota()));
		}

		if (epProps.getPermission().length() > 0) {
			// Permission letters are matched ignoring case and sent in lower case, so "M" becomes
			// "m"; any other non-empty text throws PubSubException and no map is returned.
			if (epProps.getPermission().equalsIgnoreCase("n")) {
				propsList.put("ENDPOINT_PERMISSION", "n");

			} else if (epProps.getPermission().equalsIgnoreCase("r")) {
				propsList.put("ENDPOINT_PERMISSION", "r");

			} else if (epProps.getPermission().equalsIgnoreCase("c")) {
				propsList.put("ENDPOINT_PERMISSION", "c");

			} else if (epProps.getPermission().equalsIgnoreCase("m")) {
				propsList.put("ENDPOINT_PERMISSION", "m");

			} else if (epProps.getPermission().equalsIgnoreCase("d")) {
				propsList.put("ENDPOINT_PERMISSION", "d");

			} else {
				throw new PubSubException("PE permission not understood: " + epProps.getPermission());
			}
		}

		// Unlike the other endpoint fields, TTL handling is always written, as either "1" or "0".
		if (epProps.getRespectTTL()) {
			propsList.put("ENDPOINT_RESPECTS_MSG_TTL", "1");
		} else {
			propsList.put("ENDPOINT_RESPECTS_MSG_TTL", "0");
		}

		if (epProps.getDiscardNotifySender() != -1) {
			// Values 1 and 2 are swapped on the way out, so 1 is sent as "2" and 2 as "1"; any
			// other value except -1 is passed through as its number.
			if (epProps.getDiscardNotifySender() == 1) {
				propsList.put("ENDPOINT_DISCARD_BEHAVIOR", "2");
			}else if (epProps.getDiscardNotifySender() == 2) {
				propsList.put("ENDPOINT_DISCARD_BEHAVIOR", "1");
			} else {
				propsList.put("ENDPOINT_DISCARD_BEHAVIOR", Integer.toString(epProps.getDiscardNotifySender()));
			}
		}

		if (epProps.getMaxMsgRedelivery() != -1) {
			propsList.put("ENDPOINT_MAXMSG_REDELIVERY", Integer.toString(epProps.getMaxMsgRedelivery()));
		}

		return propsList;
	}

	/**
	 * Convert property map to String array suitable for sending into JNI
	 * 
	 * @param propertyMap
	 */
	public static String[] generatePropArrayFromMap(Map<String, String> propertyMap) {
		// The array is twice the map size, one slot for each key and one for each value. Order
		// follows HashMap iteration, so the order of the pairs is not fixed, but each key is
		// always immediately followed by its own value.
		String[] propsArray = new String[propertyMap.size()*2];

		int i =0;
		for (Map.Entry<String, String>  entry : propertyMap.entrySet()) {
			propsArray[i++] = entry.getKey();
			propsArray[i++] = entry.getValue();
		}

		return propsArray;
	}

	/**
	 * Convert property list to String array suitable for sending into JNI
	 * 
	 * @param propertyList
	 */
	public static String[] generatePropArrayFromList(List<String> propertyList) {
		// Copies the list in iteration order; because the session builders append in pairs, even
		// slots hold keys and odd slots hold values.
		String[] propsArray = new String[propertyList.size()];

		int i =0;
		for (String entry : propertyList) {
			propsArray[i++] = entry;
		}

		return propsArray;
	}

	/**
	 * Appends key and the decimal text of the integer, or nothing when the setting is null; zero
	 * and negative values are sent as they are.
	 */
	private static void addIntegerField(List<String> propsList, RuntimeProperties rProps,
			String runtimeProperty, String key) {

		Integer value = rProps.getIntegerProperty(runtimeProperty);
		if (value != null) {
			propsList.add(key);
			propsList.add(Integer.toString(value.intValue()));
		}

	}

	/**
	 * Both null and empty strings are skipped, so an empty setting can never produce a key with a
	 * blank value.
	 */
	private static void addStringField(List<String> propsList, RuntimeProperties rProps,
			String runtimeProperty, String key) {

		String value = rProps.getStringProperty(runtimeProperty);
		if ((value != null) && (value.length() > 0)) {
			propsList.add(key);
			propsList.add(value);
		}
	}

	/**
	 * Appends key followed by addIfTrue or addIfFalse; a null setting appends neither, which keeps
	 * the pairing intact.
	 */
	private static void addBooleanField(List<String> propsList, RuntimeProperties rProps,
			String runtimeProperty, String key, String addIfTrue, String addIfFalse) {

		Boolean value = rProps.getBooleanProperty(runtimeProperty);
		if (value != null) {
			propsList.add(key);
			if (value.booleanValue()) {
				propsList.add(addIfTrue);
			} else {
				propsList.add(addIfFalse);
			}
		}

	}

}
