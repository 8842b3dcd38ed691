package com.dorlavan.pubsub.sdkperf.mqttcore;

import com.dorlavan.pubsub.sdkperf.config.EpConfigProperties;
import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.core.AbstractCacheLiveDataAction;
import com.dorlavan.pubsub.sdkperf.core.AbstractClient;
import com.dorlavan.pubsub.sdkperf.core.AbstractMessageAckData;
import com.dorlavan.pubsub.sdkperf.core.AbstractWrappedMessage;
import com.dorlavan.pubsub.sdkperf.core.BasicMsgRep;
import com.dorlavan.pubsub.sdkperf.core.ChannelState;
import com.dorlavan.pubsub.sdkperf.core.FlowStatus;
import com.dorlavan.pubsub.sdkperf.core.GenericCapabilityType;
import com.dorlavan.pubsub.sdkperf.core.GenericStatType;
import com.dorlavan.pubsub.sdkperf.core.PubSubException;
import com.dorlavan.pubsub.sdkperf.core.ToolData;
import com.dorlavan.pubsub.sdkperf.util.SocketUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.mutable.MutableLong;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Adapts the Paho asynchronous MQTT 3.1.1 client to AbstractClient, and also receives its
 * connection-loss and arrival callbacks. Operations outside MQTT's model do nothing or return
 * null, 0 or false.
 */
public class MQTTClient extends AbstractClient implements MqttCallback {
	private static final Log Trace = LogFactory.getLog(MQTTClient.class);

	private static final int CONNECT_TIMEOUT = 10000; // milliseconds
	private static final int DISCONNECT_TIMEOUT = 10000; // milliseconds
	private static final int SUBSCRIBE_TIMEOUT = 10000; // milliseconds
	private static final int UNSUBSCRIBE_TIMEOUT = 10000; // milliseconds
	private static final int PUBLISH_TIMEOUT = 10000; // milliseconds
	private static final int MAX_IN_FLIGHT_PUB = 255;

	/**
	 * One permit per QoS 1 or 2 publish still awaiting its outcome. The listener in publishMsg
	 * returns it on success or failure, and disconnect treats all 255 permits being back as
	 * nothing outstanding.
	 */
	private Semaphore pubSemaphore = new Semaphore(MAX_IN_FLIGHT_PUB);

	private IMqttAsyncClient _mqttClient;
	private MqttConnectOptions _connOpts;
	/**
	 * Maps topic to QoS for every subscription added and not yet removed; replayed on connect when
	 * WANT_SUBSCRIPTION_MEMORY is set.
	 */
	private Map<String, Short> _subMemory = Collections.synchronizedMap(new TreeMap<String, Short>());

	private int _reconnectRetryValue = 3;
	private int _currentReconnRetries = 0;
	private int _retryWaitTimeMs = 3000;
	private Random _random = new Random();
	private boolean _wantSubMemory = false;

	// Separates a topic from its attached settings, e.g. "/topic/1<TOPIC_END/>qos=1"
	private static final String _subTopicEnd = "<TOPIC_END/>";

	/**
	 * Every key that publishMsg and messageArrived increment must be present, or get returns null;
	 * resetMqttStats puts them all.
	 */
	private Map<GenericStatType, MutableLong> _mqttStats = new ConcurrentHashMap<GenericStatType, MutableLong>();

	/**
	 * Publishes on receive in arrival order. The library's callback thread, which delivers the
	 * messages, also completes the publishes, so it must not wait for one itself.
	 */
	private ExecutorService _pubOnRcvExecutor = Executors.newSingleThreadExecutor();

	public MQTTClient() {
		super();
		resetMqttStats();
	}

	@Override
	public void init(RuntimeProperties rp, int clientIdInt) throws Exception {
		super.init(rp, clientIdInt);

		_connOpts = new MqttConnectOptions();

		_wantSubMemory = rp.getBooleanProperty("WANT_SUBSCRIPTION_MEMORY");
		String clientIpAddr = rp.getStringProperty("CLIENT_IP_ADDR");
		String[] clientIpAddresses = { clientIpAddr };

		// Comma-separated hosts form a failover list. The first also goes to the client
		// constructor, and setServerURIs is used only when there are several.
		if (clientIpAddr.contains(",")) {
			clientIpAddresses = clientIpAddr.split(",");
		}

		for (int i = 0; i < clientIpAddresses.length; i++) {
			if (clientIpAddresses[i].toLowerCase().startsWith("smf://")) {
				throw new IllegalArgumentException("Cannot send mqtt messages using the smf protocol.");
			}

			if (!(clientIpAddresses[i].toLowerCase().startsWith("tcp://")
					|| clientIpAddresses[i].toLowerCase().startsWith("mqtt://")
					|| clientIpAddresses[i].toLowerCase().startsWith("ssl://")
					|| clientIpAddresses[i].toLowerCase().startsWith("mqtts://")
					|| clientIpAddresses[i].toLowerCase().startsWith("ws://")
					|| clientIpAddresses[i].toLowerCase().startsWith("mqttws://")
					|| clientIpAddresses[i].toLowerCase().startsWith("wss://")
					|| clientIpAddresses[i].toLowerCase().startsWith("mqttwss://")
					)
				) {
				Trace.debug("Host IP must be prefixed with 'tcp://', 'ssl://', 'ws://' or 'wss://' or 'mqtt://' or 'mqtts://' or 'mqttws://' or 'mqttwss://'. Defaulting to 'tcp://'.");
				clientIpAddresses[i] = "tcp://" + clientIpAddresses[i];
			}

			if (clientIpAddresses[i].startsWith("mqtt://")) {
				clientIpAddresses[i] = clientIpAddresses[i].replace("mqtt://", "tcp://");
			} else if (clientIpAddresses[i].startsWith("mqtts://")) {
				clientIpAddresses[i] = clientIpAddresses[i].replace("mqtts://", "ssl://");
			} else if (clientIpAddresses[i].startsWith("mqttws://")) {
				clientIpAddresses[i] = clientIpAddresses[i].replace("mqttws://", "ws://");
			} else if (clientIpAddresses[i].startsWith("mqttwss://")) {
				clientIpAddresses[i] = clientIpAddresses[i].replace("mqttwss://", "wss://");
			}

			// Any ssl or wss entry installs the socket factory on the one shared options object,
			// so it applies to every URI in the list.
			if (clientIpAddresses[i].toLowerCase().startsWith("ssl") || clientIpAddresses[i].toLowerCase().startsWith("wss")) {
				SSLContext sc = SocketUtils.configSSLSocket(rp, true);
				SSLSocketFactory sf = sc.getSocketFactory();
				_connOpts.setSocketFactory(sf);
			}
		}

		if (clientIpAddresses.length > 1) {
			_connOpts.setServerURIs(clientIpAddresses);
		}

		if (rp.getIntegerProperty("RECONNECT_ATTEMPTS") != null) {
			_reconnectRetryValue = rp.getIntegerProperty("RECONNECT_ATTEMPTS");
		}
		if (rp.getIntegerProperty("RECONNECT_INTERVAL_MSEC") != null) {
			_retryWaitTimeMs = rp.getIntegerProperty("RECONNECT_INTERVAL_MSEC");
		}

		// The generated id replaces the one from super.init only when no CLIENT_NAME_PREFIX is
		// given.
		if (rp.getStringProperty("CLIENT_NAME_PREFIX") == null || rp.getStringProperty("CLIENT_NAME_PREFIX").length() == 0) {
			_clientIdStr = MqttClient.generateClientId();
		}

		_mqttClient = new MqttAsyncClient(clientIpAddresses[0], _clientIdStr, new MemoryPersistence());
		_mqttClient.setCallback(this);

		// Set MQTT protocol option to MQTT 3.1.1
		_connOpts.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);

		// Username and password
		String username = rp.getStringProperty("CLIENT_USERNAME");
		String password = rp.getStringProperty("CLIENT_PASSWORD");
		if (username != null && username.length() > 0) {
			_connOpts.setUserName(username);
		}
		if (password != null && password.length() > 0) {
			_connOpts.setPassword(password.toCharArray());
		}

		// Keepalive interval
		if (rp.getIntegerProperty("KEEPALIVE_INTERVAL_MSEC") != null) {
			int ka_ms = rp.getIntegerProperty("KEEPALIVE_INTERVAL_MSEC");
			// Milliseconds are truncated to whole seconds: 1500 gives 1, and anything under 1000
			// gives 0, which in MQTT disables keepalive.
			int ka_second = ka_ms / 1000;
			_connOpts.setKeepAliveInterval(ka_second);
		}

		// Clean/Durable Session
		if (rp.getBooleanProperty("MQTT_WANT_CLEAN_CONNECT") != null) {
			_connOpts.setCleanSession(rp.getBooleanProperty("MQTT_WANT_CLEAN_CONNECT"));
		}

		// Last Will topic
		String willTopic = rp.getStringProperty("MQTT_WILL_TOPIC");
		if (willTopic != null && willTopic.length() > 0) {
			int willMsgSize = 0;
			int willMsgQos = 0;
			boolean willRetained = false;
			// A missing or non-positive size gives an empty will payload, and a QoS outside 0 to 2
			// is ignored in favour of 0. The payload bytes are random.
			if (rp.getIntegerProperty("MQTT_WILL_MSG_SIZE") != null && rp.getIntegerProperty("MQTT_WILL_MSG_SIZE") > 0) {
				willMsgSize = rp.getIntegerProperty("MQTT_WILL_MSG_SIZE");
			}
			if (rp.getIntegerProperty("MQTT_WILL_QOS") != null && rp.getIntegerProperty("MQTT_WILL_QOS") >= 0
					&& rp.getIntegerProperty("MQTT_WILL_QOS") <= 2) {
				willMsgQos = rp.getIntegerProperty("MQTT_WILL_QOS");
			}
			if (rp.getBooleanProperty("MQTT_WILL_RETAINED") != null) {
				willRetained = rp.getBooleanProperty("MQTT_WILL_RETAINED");
			}
			byte[] payload = new byte[willMsgSize];
			_random.nextBytes(payload);

			_connOpts.setWill(willTopic, payload, willMsgQos, willRetained);
		}

		// The library's in-flight window is one larger than the 255 semaphore permits, so QoS 1
		// and 2 publishes held back by pubSemaphore never reach the library's own in-flight limit
		// first.
		_connOpts.setMaxInflight(MAX_IN_FLIGHT_PUB + 1);

	}

	@Override
	public long getSdkStat(GenericStatType statName) throws Exception {
		// A stat this client does not track reads as 0.
		MutableLong statVal = _mqttStats.get(statName);
		if (statVal != null)
			return statVal.longValue();
		 
		return 0;
	}

	@Override
	public void clearSubscriptionMemory() throws Exception {
		// Clears only the local record; subscriptions already on the broker are left in place.
		_subMemory.clear();
	}

	@Override
	public BasicMsgRep[] cloneToApiSpecificMsgRep(BasicMsgRep[] msgs) throws PubSubException {
		BasicMsgRep[] msgClone = new BasicMsgRep[msgs.length];

		for (int i = 0; i < msgs.length; i++) {
			msgClone[i] = msgs[i].clone();
		}
		return msgClone;
	}

	@Override
	public void connect() throws Exception {
		if (_mqttClient == null) {
			// this should never happen
			Trace.error("Tried to connect without first initializing client.");
			throw new IllegalStateException("Tried to connect without first initializing client.");
		}

		// When already connected, the retry counter and state are reset, but remembered
		// subscriptions are not replayed.
		if (_mqttClient.isConnected()) {
			Trace.warn(_mqttClient.getClientId() + " - Attempted to connect while already connected");
			_currentReconnRetries = 0;
			_channelState = ChannelState.CLIENT_STATE_CONNECTED;
			return;
		}

		IMqttToken token = _mqttClient.connect(_connOpts);
		// Subscriptions are restored only after the connection has completed; the wait throws on
		// failure or timeout, leaving the state unchanged.
		token.waitForCompletion(CONNECT_TIMEOUT);

		// Sub memory enabled. It is replayed under its lock, as the caller's thread may add or
		// remove subscriptions while the reconnect thread connects.
		synchronized (_subMemory) {
			if (_wantSubMemory && _subMemory.size() > 0) {
				// The TreeMap yields topics in sorted order, and subscriptionUpdate sends them in
				// chunks.
				Iterator<Map.Entry<String, Short>> it = _subMemory.entrySet().iterator();
				String[] arrayTopic = new String[_subMemory.size()];
				int[] arrayQos = new int[_subMemory.size()];

				int i = 0;
				while (it.hasNext()) {
					Map.Entry<String, Short> pair = it.next();

					arrayTopic[i] = pair.getKey();
					arrayQos[i] = pair.getValue();

					i++;
				}

				// Restore all subscriptions
				subscriptionUpdate(arrayTopic, arrayQos);
			}
		}

		_currentReconnRetries = 0;
		_channelState = ChannelState.CLIENT_STATE_CONNECTED;
	}

	@Override
	public void disconnect() throws Exception {
		// wait for returns for QoS1, 2 pub
		int loops = PUBLISH_TIMEOUT;
		int sleepInterval = 100;

		// Waits at most PUBLISH_TIMEOUT for outstanding QoS 1 and 2 publishes, in 100 ms steps:
		// 10000 ms allows 100 sleeps. Disconnect then proceeds even if some remain.
		while (loops > 0 && pubSemaphore.availablePermits() < MAX_IN_FLIGHT_PUB) {
			loops -= sleepInterval;
			Thread.sleep(sleepInterval);
		}

		if (pubSemaphore.availablePermits() < MAX_IN_FLIGHT_PUB) {
			Trace.error((MAX_IN_FLIGHT_PUB - pubSemaphore.availablePermits()) + " messages not acknowledged after "
					+ PUBLISH_TIMEOUT + " ms.");
		}

		IMqttToken token = _mqttClient.disconnect();
		// The state is set before waiting, so it reads disconnected even when the wait below
		// throws.
		_channelState = ChannelState.CLIENT_STATE_DISCONNECTED;
		token.waitForCompletion(DISCONNECT_TIMEOUT);

	}

	@Override
	public String getClientName() throws Exception {
		return _mqttClient.getClientId();
	}

	@Override
	public String getFormattedVersionInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append(MqttSdkperfVersion.getSdkPerfMqttVersion() + System.getProperty("line.separator"));
		sb.append("Built on Paho MqttClient using MQTT Protocol v.3.1.1");
		return sb.toString();
	}

	/**
	 * Topic and QoS parsed from one subscription string; qos stays 0 unless set.
	 */
	private static class SubMemory {
		public short qos = 0;
		public String topic;
	}

	private void subscriptionUpdate(String[] topicArray, int[] qosArray) throws MqttException {

		// Subscribe in chunks of at most 1024 topics; the number of elements
		// in topicFilters must match the number in the qos array
		if (topicArray.length > 1024) {
			int numSub;

			// Large lists go out in calls of at most 1024 topics, e.g. 2500 topics as 1024, 1024
			// and 452. Each recursive call is within the limit and takes the direct path below.
			// numSub is set in the body before the update clause reads it.
			for (int i = 0; i < topicArray.length; i += numSub) {
				numSub = 1024;
				if ((topicArray.length - i) < 1024) {
					numSub = (topicArray.length - i);
				}

				String[] topics = copyOfRange(topicArray, i, numSub + i);
				int[] qosValues = copyOfRange(qosArray, i, numSub + i);

				subscriptionUpdate(topics, qosValues);
			}

			return;
		}

		IMqttToken token = _mqttClient.subscribe(topicArray, qosArray);
		token.waitForCompletion(SUBSCRIBE_TIMEOUT);

		int[] grantedQos = token.getGrantedQos();

		// A reply whose count differs cannot be matched topic by topic, so only the mismatch is
		// logged.
		if (grantedQos.length != topicArray.length) {
			Trace.error("Expected " + topicArray.length + " granted QoS values, received " + grantedQos.length);
		} else {
			for (int i = 0; i < topicArray.length; i++) {
				if (grantedQos[i] != qosArray[i]) {
					// 0x80 is the MQTT 3.1.1 SUBACK failure code. A refused or downgraded
					// subscription is only logged; it stays in subscription memory and is asked
					// for again on reconnect.
					if (grantedQos[i] == 0x80) {
						Trace.warn("Failed to add subscription '" + topicArray[i] + "' (QoS " + qosArray[i] + "); received 0x80.");
					} else {
						Trace.warn("Failed to add subscription '" + topicArray[i] + "' at QoS " + qosArray[i] + "; received QoS " + grantedQos[i] + " instead.");
					}
				}
			}
		}
	}

	@Override
	public void subscriptionUpdate(EpConfigProperties props) throws Exception {
		SubMemory mem;
		List<String> topics = props.getSubscriptions();
		if (props.getIsAdding()) {
			// Adding subscription
			String[] topicArray = new String[topics.size()];
			int[] qosArray = new int[topics.size()];

			for (int i = 0; i < topics.size(); i++) {
				mem = parseXmlTopic(topics.get(i));
				topicArray[i] = mem.topic;
				qosArray[i] = mem.qos;
			}

			for (int i = 0; i < topicArray.length; i++) {
				// Topics are remembered before the broker is asked, and whether or not
				// WANT_SUBSCRIPTION_MEMORY is set; only the replay in connect checks that flag. A
				// repeated topic keeps the QoS given last.
				_subMemory.put(topicArray[i], (short) qosArray[i]);
			}

			subscriptionUpdate(topicArray, qosArray);
		} else {
			// Removing subscription
			Set<String> topicSet = new HashSet<String>();

			for (int i = 0; i < topics.size(); i++) {
				mem = parseXmlTopic(topics.get(i));
				topicSet.add(mem.topic);
			}

			String[] allTopics = topicSet.toArray(new String[topicSet.size()]);

			int i = 0, numSub;
			while (i < allTopics.length) {
				numSub = 1024;
				if ((allTopics.length - i) < 1024) {
					numSub = (allTopics.length - i);
				}

				String[] topicChunk = copyOfRange(allTopics, i, numSub + i);

				i += numSub;

				IMqttToken token = _mqttClient.unsubscribe(topicChunk);
				token.waitForCompletion(UNSUBSCRIBE_TIMEOUT);
			}

			// Memory is trimmed only after every unsubscribe chunk has completed; if one throws,
			// all the requested topics stay remembered.
			for (String s : topicSet) {
				_subMemory.remove(s);
			}
		}

	}

	/**
	 * Splits "topic<TOPIC_END/>qos=N" into topic and QoS, e.g. "/topic/1<TOPIC_END/>qos=1" gives
	 * "/topic/1" at QoS 1. The key is case-insensitive and N must be 0 to 2.
	 */
	private SubMemory parseXmlTopic(String str) {
		SubMemory subMemory = new SubMemory();

		// The marker holds no regex metacharacters, so split matches it literally. Trailing empty
		// parts are dropped: "t<TOPIC_END/>" gives one part and takes the default QoS, and
		// "<TOPIC_END/>" alone gives none and throws.
		String tmp[] = str.split(_subTopicEnd);

		if (tmp.length > 2 || tmp.length <= 0) {
			throw new IllegalArgumentException("Invalid topic provided: " + str);
		} else if (tmp.length == 2) {
			subMemory.topic = tmp[0];

			String params[] = tmp[1].split("=");
			if (params.length != 2) {
				throw new IllegalArgumentException("Invalid attachement in topic: '" + str + "'");
			}

			if (!params[0].toLowerCase().equals("qos")) {
				throw new IllegalArgumentException("Invalid attachement in topic '" + str + "', only 'qos' configuration is accepted.");
			}

			short qos;
			try {
				qos = Short.parseShort(params[1]);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Failed to parse QoS value of topic: '" + str + "'");
			}

			if (qos < 0 || qos > 2) {
				throw new IllegalArgumentException("Invalid QoS value provided in topic: '" + str + "'");
			}

			subMemory.qos = qos;
		} else {
			// Without an attachment the QoS is MQTT_SUBSCRIBE_QOS when set, else 0; that property
			// is not range-checked here.
			if (_rxProps.getIntegerProperty("MQTT_SUBSCRIBE_QOS") != null) {
				subMemory.qos = _rxProps.getIntegerProperty("MQTT_SUBSCRIBE_QOS").shortValue();
			}
			subMemory.topic = tmp[0];
		}

		return subMemory;
	}

	private MqttMessage buildMessage(BasicMsgRep msgRep) {
		MqttMessage pubMsg = new MqttMessage();

		pubMsg.setQos(msgRep.getMqttQos());
		pubMsg.setRetained(_rxProps.getBooleanProperty("MQTT_WANT_PUBLISH_RETAIN"));

		int attachSize = 0;
		// Check if TD to be set from properties
		if (_txToolDataProps.WANT_PAYLOAD_CHECK || _txToolDataProps.WANT_ORDER_CHECK || _txToolDataProps.WANT_ORDER_MEMORY || _txToolDataProps.WANT_LATENCY
				|| _txToolDataProps.WANT_LOSS_AND_DUPLICATE_DETECTION) {
			attachSize = setToolDataAsAttachment(msgRep);
		}

		if (attachSize > 0 || (msgRep.getAttachmentBytes() != null && msgRep.getAttachmentBytes().length > 0)) {
			// The payload gets its own copy, so later writes to msgRep's attachment array do not
			// change a message still in flight. With no attachment the message keeps MqttMessage's
			// default payload.
			byte[] attachment = new byte[msgRep.getAttachmentBytes().length];
			System.arraycopy(msgRep.getAttachmentBytes(), 0, attachment, 0, attachment.length);

			pubMsg.setPayload(attachment);
		}

		return pubMsg;
	}

	@Override
	public void publishMsg(BasicMsgRep msgRep, int pubSessionIndex) throws Exception {
		if (_wantStopOnError && _asyncExceptionOccurred) {
			throw new PubSubException("CLIENT " + _clientIdStr + ": Async exception occurred.  Aborting publish of message.");
		}

		if (Trace.isDebugEnabled())
			Trace.debug("CLIENT " + _clientIdStr + ": sendMessage() called");

		IMqttDeliveryToken token;

		MqttMessage msg = buildMessage(msgRep);

		if (msgRep.getMqttQos() == 0) {
			// QoS 0 = fire and forget, non-async behavior ok
			token = _mqttClient.publish(msgRep.getDestinationString(), msg);
			// Waiting here means a caller has at most one QoS 0 publish pending at a time; the
			// wait throws if it is not complete within PUBLISH_TIMEOUT.
			token.waitForCompletion(PUBLISH_TIMEOUT);
		} else {
			// Blocks the publishing thread once 255 QoS 1 or 2 publishes are unresolved.
			pubSemaphore.acquire();

			try {
				_mqttClient.publish(msgRep.getDestinationString(), msg, null, new IMqttActionListener() {
					@Override
					public void onSuccess(IMqttToken asyncActionToken) {
						pubSemaphore.release();
					}

					@Override
					public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
						pubSemaphore.release();
						Trace.warn("Failed to publish message.", exception);
					}
				});
			} catch (Exception e) {
				// Returns the permit taken above when publish itself throws.
				pubSemaphore.release();
				throw e;
			}
		}

		// Counted once the publish is handed to the library, not on acknowledgement, so QoS 1 and
		// 2 messages that later fail are still included. Every key used here must be present in
		// _mqttStats, which resetMqttStats ensures.
		_mqttStats.get(GenericStatType.TOTAL_MSGS_SENT).increment();

		int qos = msgRep.getMqttQos();

		if (qos == 0) {
			_mqttStats.get(GenericStatType.TOTAL_MSGS_SENT_QOS0).increment();
		} else if (qos == 1) {
			_mqttStats.get(GenericStatType.TOTAL_MSGS_SENT_QOS1).increment();
		} else if (qos == 2) {
			_mqttStats.get(GenericStatType.TOTAL_MSGS_SENT_QOS2).increment();
		}

		if (msgRep.getAttachmentBytes() != null && msgRep.getAttachmentBytes().length > 0) {
			_mqttStats.get(GenericStatType.TOTAL_BYTES_SENT).add(msgRep.getAttachmentBytes().length);
		}
	}

	@Override
	public void connectionLost(Throwable t) {

		Trace.warn(_mqttClient.getClientId() + " - Connection lost.");

		// With RECONNECT_ATTEMPTS at 0 or below no retry thread starts and the client is marked
		// disconnected at once.
		if (_reconnectRetryValue > 0) {
			_channelState = ChannelState.CLIENT_STATE_RECONNECTING;

			new Thread() {
				@Override
				public void run() {
					// Each pass makes one connect attempt and sleeps RECONNECT_INTERVAL_MSEC only
					// after a failure. A successful connect sets the state to connected, which
					// ends the loop, and resets the retry counter.
					while ((_currentReconnRetries <= _reconnectRetryValue) && _channelState != ChannelState.CLIENT_STATE_CONNECTED) {

						if (_currentReconnRetries == _reconnectRetryValue) {
							Trace.warn(_mqttClient.getClientId() + " - Failed to reconnect after " + (_currentReconnRetries) + " attempt(s).");
							_channelState = ChannelState.CLIENT_STATE_DISCONNECTED;
							break;
						}

						try {
							_currentReconnRetries++;

							Trace.info(_mqttClient.getClientId() + " - Attempting to reconnect... Attempt " + (_currentReconnRetries) + " of "
									+ _reconnectRetryValue);

							connect();

							Trace.info(_mqttClient.getClientId() + " - Reconnected successfully!");
						} catch (Exception e) {
							try {
								Thread.sleep(_retryWaitTimeMs);
							} catch (InterruptedException e1) {
							}
						}

					}
				}
			}.start();
		} else {
			_channelState = ChannelState.CLIENT_STATE_DISCONNECTED;
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	/**
	 * One wrapper is reused for every arrival, so anything kept from it past processMessage is
	 * overwritten by the next message.
	 */
	MqttWrappedMessage _wrappedMessage = new MqttWrappedMessage(null);

	@Override
	public void messageArrived(String topic, MqttMessage msg) {
		_mqttStats.get(GenericStatType.TOTAL_MSGS_RECVED).increment();

		if (msg.getPayload() != null && msg.getPayload().length > 0) {
			_mqttStats.get(GenericStatType.TOTAL_BYTES_RECVED).add(msg.getPayload().length);
		}

		_wrappedMessage.setMessage(msg);
		_wrappedMessage.setTopic(topic);
		processMessage(_wrappedMessage);
	}

	@Override
	public void resetStats() {
		super.resetStats();
		resetMqttStats();
	}

	/**
	 * Replaces each counter with a fresh one rather than zeroing it. Also called from the
	 * constructor, before any publish or arrival.
	 */
	private void resetMqttStats() {
		_mqttStats.put(GenericStatType.TOTAL_MSGS_SENT, new MutableLong(0));
		_mqttStats.put(GenericStatType.TOTAL_BYTES_SENT, new MutableLong(0));
		_mqttStats.put(GenericStatType.TOTAL_MSGS_SENT_QOS0, new MutableLong(0));
		_mqttStats.put(GenericStatType.TOTAL_MSGS_SENT_QOS1, new MutableLong(0));
		_mqttStats.put(GenericStatType.TOTAL_MSGS_SENT_QOS2, new MutableLong(0));
		_mqttStats.put(GenericStatType.TOTAL_MSGS_RECVED, new MutableLong(0));
		_mqttStats.put(GenericStatType.TOTAL_BYTES_RECVED, new MutableLong(0));
	}

	/**
	 * Copies the specified range of the specified array into a new array. The
	 * value at original[from] is placed into the initial element of the copy
	 * (unless from == original.length or from == to). Values from subsequent
	 * elements in the original array are placed into subsequent elements in
	 * the copy. The final index of the range (to) may be greater than
	 * original.length, in which case null is placed in all elements of the copy
	 * whose index is greater than or equal to original.length - from. The length
	 * of the returned array will be to - from.
	 * 
	 * @param original
	 *                  the array from which a range is to be copied
	 * @param from
	 *                  the initial index of the range to be copied, inclusive
	 * @param to
	 *                  the final index of the range to be copied, exclusive. (This
	 *                  index may lie outside the array.)
	 * @return a new array containing the specified range from the original array,
	 *         truncated or padded with nulls to obtain the required length
	 * @throws ArrayIndexOutOfBoundsException
	 *                  if {@code from < 0 || from > original.length}
	 * @throws IllegalArgumentException
	 *                  if {@code from > to}
	 * @throws NullPointerException
	 *                  if {@code original} is null
	 */
	private static String[] copyOfRange(String[] original, int from, int to) {
		// Works like Arrays.copyOfRange. Callers in this class always pass a to no greater than
		// the array length, so no padding occurs.
		int newLength = to - from;
		if (newLength < 0)
			throw new IllegalArgumentException(from + " > " + to);
		String[] copy = new String[newLength];
		System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
		return copy;
	}

	/**
	 *
	 * @param original
	 *                  the array from which a range is to be copied
	 * @param from
	 *                  the initial index of the range to be copied, inclusive
	 * @param to
	 *                  the final index of the range to be copied, exclusive. (This
	 *                  index may lie outside the array.)
	 * @return a new array containing the specified range from the original array,
	 *         truncated or padded with zeros to obtain the required length
	 * @throws ArrayIndexOutOfBoundsException
	 *                  if {@code from < 0 || from > original.length}
	 * @throws IllegalArgumentException
	 *                  if from > to
	 * @throws NullPointerException
	 *                  if {@code original} is null
	 */
	private static int[] copyOfRange(int[] original, int from, int to) {
		int newLength = to - from;
		if (newLength < 0)
			throw new IllegalArgumentException(from + " > " + to);
		int[] copy = new int[newLength];
		System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
		return copy;
	}

	@Override
	public void publishSendMultiple(List<BasicMsgRep> msgList, int producerIndex) throws Exception {
		Trace.warn("publishSendMultiple() - unsupported feature in MqttClient, please use publishMsg() method instead.");
	}

	@Override
	public void publishPropsUpdateNotify(int producerIndex, String propName) throws Exception {
		// Does not support API
	}

	@Override
	public boolean browseMsg(Integer index) throws Exception {
		return false;
	}

	@Override
	public void cacheRequest(List<String> topics, boolean reply, long fromTime, long toTime, AbstractCacheLiveDataAction action, boolean wait)
			throws Exception {
		// Does not support API
	}

	@Override
	public void cancelCacheRequests() throws Exception {
		// Does not support API
	}

	@Override
	public void clearKeptMsgs() throws Exception {
		// Does not support API
	}

	@Override
	public void clearKeptMsgs(String endpointName, boolean force) throws Exception {
		// Does not support API
	}

	@Override
	public void closeAllTransactedSessions() throws Exception {
		// Does not support API
	}

	@Override
	public void closeAllXaSessions() throws Exception {
		// Does not support API
	}

	@Override
	public void closeTransactedSession(String sessionName) throws Exception {
		// Does not support API
	}

	@Override
	public void closeXaSession(String sessionName) throws Exception {
		// Does not support API
	}

	@Override
	public void commitTransaction(String sessionName, boolean flush) throws Exception {
		// Does not support API
	}

	@Override
	public void commitTransactionOnCurrPub(int producerIndex, boolean flush) throws Exception {
		// Does not support API
	}

	@Override
	public void commitXaSession(String sessionName, String xid, boolean onePhase) throws Exception {
		// Does not support API
	}

	@Override
	public void commitXaSessionOnCurrPub(int producerIndex, boolean onePhase, boolean wantReply, boolean flush) throws Exception {
		// Does not support API
	}

	@Override
	public void createBrowsers(List<String> queues, String selector, int count, int index) throws Exception {
		// Does not support API
	}

	@Override
	public String createXid(String name) throws Exception {
		// Does not support API
		return null;
	}

	@Override
	public void deleteBrowsers() throws Exception {
		// Does not support API
	}

	@Override
	public void endXaSession(String sessionName, String xid, int flags) throws Exception {
		// Does not support API
	}

	@Override
	public void endpointProvisioning(EpConfigProperties props) throws Exception {
		// Does not support API
	}

	@Override
	public void forgetXaSession(String sessionName, String xid) throws Exception {
		// Does not support API
	}

	@Override
	public FlowStatus getFlowStatus(String flowName) throws Exception {
		// Does not support API
		return null;
	}

	@Override
	public long getLastAckedMsgId() {
		// Does not support API
		return 0;
	}

	@Override
	public Hashtable<GenericCapabilityType, String> getRtrCapabilities() throws Exception {
		// Does not support API
		return null;
	}

	@Override
	public int getXaTransactionTimeout(String sessionName) throws Exception {
		// Does not support API
		return 0;
	}

	@Override
	protected void keepMsg(AbstractMessageAckData ackData) {
		// Does not support API
	}

	@Override
	public void mapTopics(String sdkPerfMappedTopicPrefix, List<String> subTopics, boolean isAdding) throws Exception {
		// Does not support API
	}

	@Override
	public String openTransactedSession(RuntimeProperties txoProps) throws Exception {
		// Does not support API
		return null;
	}

	@Override
	public String openXaSession(RuntimeProperties xaProps) throws Exception {
		// Does not support API
		return null;
	}

	@Override
	public void prepareXaSession(String sessionName, String xid) throws Exception {
		// Does not support API
	}

	@Override
	public void processKeptMsgs(int desiredQueueSize, boolean enableAcking) {
		// Does not support API
	}

	@Override
	public void queueUpdate(EpConfigProperties props) throws Exception {
		// Does not support API
	}

	@Override
	protected void readToolDataFromProperties(AbstractWrappedMessage wrapMsg, ToolData td) {
		// Does not support API
	}

	@Override
	public Vector<String> recoverXaSession(String sessionName, int flag) throws Exception {
		// Does not support API
		return null;
	}

	@Override
	public void reflectMsg(AbstractWrappedMessage wrappedMsg) {
		// Does not support API
	}

	@Override
	public String requestReply(String reqMsg, String replyMsg) throws Exception {
		// Does not support API
		return null;
	}

	@Override
	public void rollbackXaSession(String sessionName, String xid) throws Exception {
		// Does not support API
	}

	@Override
	public void setClientName(String clientName) throws Exception {
		// Does not support API
	}

	@Override
	public void setLastAckedMsgId(long lastAckedMsgID) {
		// Does not support API
	}

	@Override
	public void setXaTransactionTimeout(String sessionName, int timeout) throws Exception {
		// Does not support API
	}

	@Override
	public void start() throws Exception {
		// Does not support API
	}

	@Override
	public void startXaSession(String sessionName, String xid, int flag) throws Exception {
		// Does not support API
	}

	@Override
	public void stop() throws Exception {
		// Does not support API
	}

	@Override
	public void suspendXaSessionOnCurrPub(int producerIndex) throws Exception {
		// Does not support API
	}

	@Override
	public Vector<String> tempEndpointUpdate(EpConfigProperties props) throws Exception {
		// Does not support API
		return null;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^\n");
		buf.append("MQTTclient: " + _clientIdInt);
		return buf.toString();
	}

	@Override
	public void topicUpdate(EpConfigProperties props) throws Exception {
		// Does not support API
	}

	@Override
	public void unbindAllTempEndpoints() throws Exception {
		// Does not support API
	}

	@Override
	public void updateLastErrorResponse(Exception e) {
		// Does not support API
	}

	@Override
	protected void publishOnReceive(Object object, BasicMsgRep msgRep) throws Exception {
		// Only destinations that carry a "<TOPIC_END/>qos=N" attachment can be republished. The
		// parsed topic and QoS overwrite those on msgRep before publishing.
		if (!msgRep.getDestinationString().contains(_subTopicEnd)) {
			throw new NotImplementedException("Cannot publish on receive, method not implemented.");
		}

		SubMemory sm = parseXmlTopic(msgRep.getDestinationString());

		msgRep.setMqttQos(sm.qos);
		msgRep.setDestinationString(sm.topic);

		_pubOnRcvExecutor.execute(() -> {
			try {
				publishMsg(msgRep, -1);
			} catch (Exception e) {
				logExceptionAsError(e);
			}
		});
	}

	@Override
	public void destroy() {
		_pubOnRcvExecutor.shutdownNow();
		try {
			// A close failure is printed rather than thrown.
			_mqttClient.close();
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setLastMessageDetails(AbstractWrappedMessage message) {
		// Only MqttWrappedMessage holds an MqttMessage to read; other wrappers are logged and
		// ignored.
		if (!(message instanceof MqttWrappedMessage)) {
			Trace.error("Can only process MqttWrappedMessage in MQTTClient.");
			return;
		}

		_lastMessageDetails.clear();
		MqttMessage msg = (MqttMessage) message.getMessage();

		_lastMessageDetails.setMessageId(Integer.toString(msg.getId()));
		_lastMessageDetails.setQos(msg.getQos());
		_lastMessageDetails.setRetained(msg.isRetained());
		_lastMessageDetails.setDuplicate(msg.isDuplicate());
	}
}
