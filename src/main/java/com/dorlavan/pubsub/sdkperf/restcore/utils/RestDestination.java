/*
 * Interns destinations so each name and type maps to one shared instance, held in three static
 * maps (queue, topic, other) guarded by synchronized static factories. Each instance stores its
 * name URL-encoded and a formatted path: the encoded name prefixed with /QUEUE/ or /TOPIC/, or
 * bare for other types. The two factories share the maps, so a typed call and a prefixed-string
 * call for the same queue name return the same object.
 */
package com.dorlavan.pubsub.sdkperf.restcore.utils;

import com.dorlavan.pubsub.sdkperf.util.DataTypes;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class RestDestination {

	/**
	 * Keys are the raw, unencoded names as passed in; entries are never removed.
	 */
	private static HashMap<String, RestDestination> _queueDestinations = new HashMap<String,RestDestination >();
	private static HashMap<String, RestDestination> _topicDestinations = new HashMap<String,RestDestination >();
	private static HashMap<String, RestDestination> _restServerDestinations = new HashMap<String,RestDestination >();
	
	String _destination;
	DataTypes.PublisherDestinationsType _destinationType;
	String _formattedDestination;

	/**
	 * Any type other than QUEUE or TOPIC, including null, falls through to the third map, whose
	 * formatted destination has no prefix.
	 */
	public static synchronized RestDestination createRestDestination(String destination, DataTypes.PublisherDestinationsType destinationType) {
		if (destinationType == DataTypes.PublisherDestinationsType.QUEUE) {
			if (!_queueDestinations.containsKey(destination)) {
				_queueDestinations.put(destination,	new RestDestination(destination,destinationType));
			}
			return _queueDestinations.get(destination);
		} else if (destinationType == DataTypes.PublisherDestinationsType.TOPIC) {
			if (!_topicDestinations.containsKey(destination)) {
				_topicDestinations.put(destination,	new RestDestination(destination,destinationType));
			}
			return _topicDestinations.get(destination);
		} else {
			if (!_restServerDestinations.containsKey(destination)) {
				_restServerDestinations.put(destination,new RestDestination(destination,destinationType));
			}
			return _restServerDestinations.get(destination);
		}
	}
	
	public static synchronized RestDestination createRestDestination(String destination) {
		// The prefix match is case-sensitive and needs at least one character after the prefix:
		// "/QUEUE/" alone or "/queue/q1" throws.
		if (destination.startsWith("/QUEUE/") && destination.length()>7) {
			String queueName = destination.substring(7);
			if (!_queueDestinations.containsKey(queueName)) {
				_queueDestinations.put(queueName,new RestDestination(queueName, DataTypes.PublisherDestinationsType.QUEUE));
			}
			return _queueDestinations.get(queueName);
		} else if (destination.startsWith("/TOPIC/") && destination.length()>7) {
			String topicName = destination.substring(7);
			if (!_topicDestinations.containsKey(topicName)) {
				_topicDestinations.put(topicName,new RestDestination(topicName, DataTypes.PublisherDestinationsType.TOPIC));
			}
			return _topicDestinations.get(topicName);
		} else {
			throw new IllegalArgumentException("ReplyTo destination must start with /TOPIC/ or /QUEUE/.");
		}
	}

	
	private RestDestination(String destination,DataTypes.PublisherDestinationsType destinationType) {
		// Example: "my queue/a" encodes to "my+queue%2Fa", the replace turns that into
		// "my%20queue%2Fa", and a QUEUE path becomes "/QUEUE/my%20queue%2Fa".
		try {
			// Needs to replace space with %20
			this._destination = URLEncoder.encode(destination, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			e.printStackTrace();
		}
		this._destinationType = destinationType;
		if (destinationType == DataTypes.PublisherDestinationsType.QUEUE) {
			this._formattedDestination = "/QUEUE/" + this._destination;
		} else if (destinationType == DataTypes.PublisherDestinationsType.TOPIC) {
			this._formattedDestination = "/TOPIC/" + this._destination;
		} else {
			this._formattedDestination = this._destination;
		}
	}
	public String getFormattedDestination() {
		return this._formattedDestination;
	}
	public String getDestination() {
		return this._destination;
	}
	public DataTypes.PublisherDestinationsType getDestinationType() {
		return this._destinationType;
	}

}
