/*
 * Runs an embedded HTTP or HTTPS endpoint that turns each incoming request into a RestMessage,
 * passes it to a callback and answers with a configurable response. The constructor reads the
 * runtime properties once: a fixed response body, Basic credentials, the connection type, whether
 * to echo the body, a list of reply delays and weighted status codes. It then hands the worker
 * threads to the server and initialises it, so start must come after construction. Each request
 * goes from the anonymous server subclass's serve into createResponse. That method checks
 * credentials, builds the message, picks the response, calls the callback and applies the next
 * delay.
 */
package com.dorlavan.pubsub.sdkperf.restcore;

import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.core.Constants;
import com.dorlavan.pubsub.sdkperf.restcore.utils.NanoHTTPD;
import com.dorlavan.pubsub.sdkperf.restcore.utils.RestDestination;
import com.dorlavan.pubsub.sdkperf.restcore.utils.RestMessage;
import com.dorlavan.pubsub.sdkperf.restcore.utils.SSLNanoHTTPD;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;

public class RestServer {
	/**
	 * Receives every message that passes authentication, on the request thread, before the
	 * response is returned.
	 */
	RestClient.RestMessageCallback _callback;
	private boolean _wantRco;
	/**
	 * Holds 100 status codes, each repeated in proportion to its weight, so a uniform random index
	 * gives a weighted pick.
	 */
	private ArrayList<Integer> _rcoPool;
	private Random _rand;

	private List<Integer> _replyDelayList = null;
	private int _delayToUse = 0;

	/**
	 * When true, any request carrying a content-type header gets its own body echoed back with
	 * that type.
	 */
	protected boolean _isReplying;

	private NanoHTTPD _nanoHttpd;

	/**
	 * Base64 of "user:pass", compared with the last token of the request's Authorization header;
	 * null turns the check off.
	 */
	private String authorizationString = null;

	private static final NanoHTTPD.Response basicResponse = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "text/plain", "SDKPerf-REST");
	/**
	 * These are static, so every RestServer in the process shares the custom body set by the most
	 * recent constructor that was given one.
	 */
	private static NanoHTTPD.Response customResponse = null;
	private static byte[] customContent = null;

	public RestServer(int port, RestClient.RestMessageCallback callback, RuntimeProperties rp, int numThreads) throws Exception {
		// Only a byte[] value is used; a value of any other type leaves the default plain-text
		// reply in place.
		if (rp.getProperty("RESTSERVER_RESPONSE_CONTENT") != null && rp.getProperty("RESTSERVER_RESPONSE_CONTENT") instanceof byte[]) {
			byte[] data = (byte[]) rp.getProperty("RESTSERVER_RESPONSE_CONTENT");
			customResponse = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, null, null);
			customResponse.setBinaryAttachment(data, data.length, "application/json");
			customContent = data;
		}

		if (rp.getProperty("RESTSERVER_AUTH_USERNAME") != null && rp.getProperty("RESTSERVER_AUTH_PASSWORD") != null) {
			if ((rp.getProperty("RESTSERVER_AUTH_USERNAME") instanceof String) && (rp.getProperty("RESTSERVER_AUTH_PASSWORD") instanceof String)) {
		        String user = rp.getStringProperty("RESTSERVER_AUTH_USERNAME");
		        String pass = rp.getStringProperty("RESTSERVER_AUTH_PASSWORD");
		        String userPass = user + ":" + pass;

		        authorizationString = org.apache.commons.codec.binary.Base64.encodeBase64String(userPass.getBytes());
			}
		}

		// Initilization of the webserver is done here.
		if (rp.getProperty("RESTSERVER_CONNECTION_TYPE").equals(Constants.GenericServerConnectionType.SSL))
			_nanoHttpd = new SSLNanoHTTPD(port, rp) {
				// Both subclasses send every request to createResponse, so the SSL and plain
				// servers differ only in transport.
				@Override
				public NanoHTTPD.Response serve(Method method, Map<String, String> headers, Map<String, String> parms, byte[] postData, int bodySize) {
					return createResponse(method, headers, parms, postData, bodySize);
				}
			};
		else
			_nanoHttpd = new NanoHTTPD(port, rp) {
				@Override
				public NanoHTTPD.Response serve(Method method, Map<String, String> headers, Map<String, String> parms, byte[] postData, int bodySize) {
					return createResponse(method, headers, parms, postData, bodySize);
				}
			};

		_isReplying = rp.getBooleanProperty("WANT_MSG_REFLECT"); // might be a case that we don't have Replyto, but will reply 200 OK
		if (rp.getProperty("MESSAGE_REPLY_DELAY_LIST") != null)
			_replyDelayList = (List<Integer>) rp.getProperty("MESSAGE_REPLY_DELAY_LIST");

		_callback = callback;
		// Read as pairs of status code and weight, e.g. {200, 3, 500, 1}; at least two values are
		// needed before weighting is used.
		int[] rcoList = (int[]) rp.getProperty("RESTSERVER_PROB_RESP");
		if (rcoList != null && rcoList.length > 1) {
			_wantRco = true;
			int totalWeight = 0;
			for (int i = 0; i < rcoList.length; i += 2) {
				totalWeight += rcoList[i + 1];
			}
			_rand = new Random();

			_rcoPool = new ArrayList<Integer>();

			for (int i = 0; i < rcoList.length; i += 2) {
				// Integer division floors each share, e.g. {200, 3, 500, 1}: total 4, giving 300/4
				// = 75 entries of 200 and 100/4 = 25 of 500.
				for (int j = 0; j < ((rcoList[i + 1] * 100) / totalWeight); j++) {
					_rcoPool.add(rcoList[i]);
				}
			}
			// Fill up the pool to 100 entries to cover the rounding losses
			int j = 0;
			// With {200, 1, 500, 2} the shares are 33 and 66, so one entry is missing and the
			// first code, 200, fills it, giving 34 and 66.
			int missing = 100 - _rcoPool.size();
			for (int i = 0; i < missing; i++) {
				_rcoPool.add(rcoList[j]);
				j += 2;
			}
			Collections.shuffle(_rcoPool);
		}

		// One worker is created per requested thread, and the list is set before init runs.
		List<Thread> threads = new ArrayList<>();
		for (int i = 0; i < numThreads; i++) {
			threads.add(_nanoHttpd.createSubThread());
		}
		_nanoHttpd.setSubThreadList(threads);

		_nanoHttpd.init();
	}

	public void start() throws IOException {
		_nanoHttpd.start();
	}

	public void stop() {
		_nanoHttpd.stop();
	}

	public NanoHTTPD.Response createResponse(NanoHTTPD.Method method, Map<String, String> headers, Map<String, String> parms, byte[] postData, int bodySize) {
		// Starts from a shared static response, which later steps replace rather than change.
		NanoHTTPD.Response response = basicResponse;
		if (customResponse != null)
			response = customResponse;

		try {
			// Do our simple authentication here (authorization)
			if (authorizationString != null) {
				String encodedUserPass = headers.get("authorization");
				// Both spellings are tried because the header map is looked up by exact key.
				if (encodedUserPass == null)
					encodedUserPass = headers.get("Authorization");
				if (encodedUserPass == null)
					return new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED, null, null);

				// What we've just extracted looks like "Basic user:pass" where user:pass is base64 encoded.
		        StringTokenizer defaultTokenizer = new StringTokenizer(encodedUserPass);
		        if (defaultTokenizer.countTokens() <= 0)
		        	return new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED, null, null);

				// Only the last token is kept, so "Basic abc=" compares "abc=", and a header with
				// one token is compared whole.
				while (defaultTokenizer.hasMoreTokens()) {
					encodedUserPass = defaultTokenizer.nextToken();
				}

				if (!encodedUserPass.equals(authorizationString)) {
					System.out.println("Failed to authenticated.");
					return new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED, null, null);
				}
			}

			// We've been authorized
			RestMessage message = RestUtils.createRestMessage(headers, postData, bodySize);
			message.setDestination(RestDestination.createRestDestination(parms.get(NanoHTTPD.QUERY_STRING_PARAMETER), null));

			// A new response is built so that the echoed body never lands on the shared static
			// ones.
			if (headers.containsKey("content-type") && _isReplying) { // might be a case that we don't have ReplyTo, but will reply 200 OK
				response = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "text/plain", "SDKPerf-REST");
				response.setBinaryAttachment(postData, bodySize, headers.get("content-type"));
			}
			// When weighted status codes are set, they replace the status and any custom response;
			// a reflected body is kept.
			if (_wantRco) {

				// nextInt(100) returns 0 to 99, one index per pool entry.
				int requestStatus = _rcoPool.get(_rand.nextInt(100));
				NanoHTTPD.Response.IStatus status = new NanoHTTPD.Response.StatusSpecial(requestStatus, "Special Status");
				response = new NanoHTTPD.Response(status, "text/plain", "SDKPerf-REST");
				if (headers.containsKey("content-type") && _isReplying)
					response.setBinaryAttachment(postData, bodySize, headers.get("content-type"));
			}

			if (message != null) {
				_callback.onMessage(message);
			}

		} catch (Exception e) {
			// Any failure here, such as a non-numeric correlation-id header or an exception from
			// the callback, becomes a 500 carrying the exception text, and no delay is applied.
			return new NanoHTTPD.Response(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", "SDKPerf-REST-Server\n" + e.toString());
		}

		// Only responses that get this far are delayed; the 401 and 500 replies above return
		// early.
		if (_replyDelayList != null) {
			// The shared static responses are never given a delay directly; a fresh copy is made
			// with the same status, mime type and body, so the delay stays per request.
			if (response == basicResponse) {
				response = new NanoHTTPD.Response(basicResponse.getStatus(), basicResponse.getMimeType(), "SDKPerf-REST");
			} else if (response == customResponse) {
				response = new NanoHTTPD.Response(customResponse.getStatus(), null, null);
				response.setBinaryAttachment(customContent, customContent.length, customResponse.getMimeType());
			}

			// Delays are used in turn, wrapping back to the first after the last. The shared
			// counter is taken by one request thread at a time.
			synchronized (this) {
				// With delays [10, 20] requests get 10, 20, 10, 20 in turn, as the index wraps
				// through the modulo.
				response.setResponseDelay(_replyDelayList.get(_delayToUse));
				_delayToUse++;
				_delayToUse = _delayToUse % _replyDelayList.size();
			}
		}

		return response;
	}

}
