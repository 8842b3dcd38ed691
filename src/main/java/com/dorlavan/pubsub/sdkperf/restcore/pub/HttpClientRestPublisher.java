/*
 * Sends REST messages as HTTP POST requests through Apache HttpClient. One HttpPost is reused, and
 * its headers, entity and URI are rewritten for each message. The constructor reads runtime
 * properties to choose TLS protocols and cipher suites, the host list, the authentication scheme
 * and the entity mode. On the TLS paths it hands an SSLContextBuilder to
 * setConnMngSSLSocketFactory, which puts a pooled connection manager on the shared builder before
 * the client is built. publishMessage retries by calling itself after some TLS errors and after
 * timeouts or refused connections, and IncrementAndUpdateHost rotates through the configured
 * hosts. The calls share the mutable fields _postReq, _resp and msg.
 */
package com.dorlavan.pubsub.sdkperf.restcore.pub;

import com.dorlavan.common.util.Base64;
import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.core.Constants;
import com.dorlavan.pubsub.sdkperf.core.GenericStatType;
import com.dorlavan.pubsub.sdkperf.restcore.utils.RestMessage;
import com.dorlavan.pubsub.sdkperf.restcore.utils.RestStatistics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * REST publisher whose whole configuration happens in the constructor, so connect has nothing left
 * to do.
 */
public class HttpClientRestPublisher extends RestPublisher {

	/**
	 * Built once in the constructor as either plain or chunked, then reused by publishMessage.
	 * requestReply builds its own plain entity instead.
	 */
	private EntityBuilder _entityBuilder;
	/**
	 * Built at the end of the constructor and built again by buildClient whenever
	 * setConnMngSSLSocketFactory installs a new socket factory after construction.
	 */
	private HttpClient _client;
	/**
	 * Kept as a field because setConnMng changes it after the constructor's first build, and
	 * buildClient reads it again.
	 */
	private HttpClientBuilder _clientBuilder;

	/**
	 * One request object serves every call. A header stays on it until it is overwritten or
	 * removed, which is why some headers are removed before they are conditionally set.
	 */
	private HttpPost _postReq;
	private String _clientIpAddr;

	private HttpEntity _msgEntity;
	private HttpResponse _resp;

	// get class logger instance
	private static final Log Trace = LogFactory.getLog(SocketRestPublisher.class);

	/**
	 * Static, so every instance sets its local address on this same builder before calling
	 * build().
	 */
	private static RequestConfig.Builder reqBuilder = RequestConfig.custom();

	/**
	 * Carries the cookie store between publishMessage calls. requestReply executes without this
	 * context.
	 */
	private HttpContext _httpContext = new BasicHttpContext();
	private CookieStore cookieStore = new BasicCookieStore();
	/**
	 * Stays null unless a TLS path installed a pooled manager. disconnect checks for that.
	 */
	private HttpClientConnectionManager connMng;
	/**
	 * Drained into _cachedProtocols on the first setConnMngSSLSocketFactory call and empty after
	 * that.
	 */
	private TreeSet<String> _sslProtocols ;
	private TreeSet<String> _sslCipherSuites;
	
	/**
	 * Host entries are split on commas and not trimmed. Index 0 is used first.
	 */
	private String[] _multiHosts;
	private int _multiHostIndex = 0;
	
	
	
	
	// JSSE Name for supported protocols
	public static final String[] SupportedProtocols = {"SSLv3", "TLSv1", "TLSv1.1","TLSv1.2"};
	
	/**
	 * Index i here corresponds to index i in SupportedCipherAliases, so the two arrays must keep
	 * the same order and length.
	 */
	public static final String[] SupportedJSSECipherNamesArray = {
						"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",	//256
						"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",	//256
						"TLS_RSA_WITH_AES_256_CBC_SHA256",	//256
						"TLS_RSA_WITH_AES_256_CBC_SHA",			//256
						"TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",	//168 DES
						"SSL_RSA_WITH_3DES_EDE_CBC_SHA",		//168 DES weak
						"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",//128
						"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",	//128
						"TLS_RSA_WITH_AES_128_CBC_SHA256",	//128
						"TLS_RSA_WITH_AES_128_CBC_SHA",		//128
						"SSL_RSA_WITH_RC4_128_SHA",		// RC4, weak
						"SSL_RSA_WITH_RC4_128_MD5",		// RC4, weak
						"TLS_RSA_WITH_AES_128_GCM_SHA256",	//TLS V1.2
						"TLS_RSA_WITH_AES_256_GCM_SHA384",	//TLS V1.2
						"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", //TLS V1.2
						"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",	//256 GCM...TLS V1.2
				};
	/**
	 * Joins the names with commas. For the first two entries the result is
	 * "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA".
	 */
	private static final String initializeJSSECipherNamesString() {
		StringBuilder bldr = new StringBuilder();
		
		for (int i = 0; i < SupportedJSSECipherNamesArray.length; i++) {
			if (i > 0) bldr.append(',');
			bldr.append(SupportedJSSECipherNamesArray[i]);
		}
		return bldr.toString();
	}
	public static final String SupportedJSSECipherNamesString = initializeJSSECipherNamesString();


	/**
	 * Copies the array into a list in the same order.
	 */
	private static final ArrayList<String> initializeJSSECipherNamesList() {
		ArrayList<String> l = new ArrayList<String>();
		
		for (int i = 0; i < SupportedJSSECipherNamesArray.length; i++) {
			l.add(SupportedJSSECipherNamesArray[i]);
		}
		
		return l;
	}
	public static final ArrayList<String> SupportedJSSECipherNamesList = initializeJSSECipherNamesList();
	
	
	
	//Aliases for supported ciphers
	public static final String[][] SupportedCipherAliases = {
			{"ECDHE-RSA-AES256-SHA384"},
			{"ECDHE-RSA-AES256-SHA"},
			{"AES256-SHA256"},
			{"AES256-SHA"},
			{"ECDHE-RSA-DES-CBC3-SHA"},
			{"DES-CBC3-SHA"},
			{"ECDHE-RSA-AES128-SHA256"},
			{"ECDHE-RSA-AES128-SHA"},
			{"AES128-SHA256"},
			{"AES128-SHA"},
			{"RC4-SHA"},	// weak
			{"RC4-MD5"},	// weak
			{"AES128-GCM-SHA256"},	//TLS V1.2
			{"AES256-GCM-SHA384"},	//TLS V1.2
			{"ECDHE-RSA-AES128-GCM-SHA256"},	//TLS V1.2
			{"ECDHE-RSA-AES256-GCM-SHA384"},	//TLS V1.2
	};
	/**
	 * Maps each JSSE name to itself and each alias at the same index to that name, so a lookup
	 * accepts either form. For example, "AES128-SHA" maps to "TLS_RSA_WITH_AES_128_CBC_SHA". All
	 * keys are upper case, which matches the upper-casing done in the constructor.
	 */
	private static final HashMap<String, String> initializeCipherMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		
		for (int i = 0; i < SupportedJSSECipherNamesArray.length; i++) {
			String cipher = SupportedJSSECipherNamesArray[i];
			map.put(cipher, cipher);
			
			String[] aliases = SupportedCipherAliases[i];
			if (aliases != null) {
				for (int j = 0; j < aliases.length; j++) {
					map.put(aliases[j], cipher);
				}
			}
		}
		
		return map;
	}
	/**
	 * Static fields initialize in textual order, so both source arrays must be declared above this
	 * line.
	 */
	public static final HashMap<String, String> CipherMap = initializeCipherMap();


	
	/**
	 * Validates and parses the TLS options first. Then it picks the host, configures TLS by URL
	 * scheme and authentication scheme, builds the client, and finally chooses the entity mode.
	 * Any invalid option throws before the publisher is usable.
	 */
	public HttpClientRestPublisher(RuntimeProperties rp, RestStatistics stats, String localAdr, String solClientName) throws Exception {
		super(rp, stats);
		String cipherSuites = rp.getStringProperty("SSL_CIPHER_SUITES");
		// Each name is trimmed, upper-cased and resolved through CipherMap. The TreeSet drops
		// duplicates and sorts the names. For example, "aes128-sha, RC4-SHA" yields
		// SSL_RSA_WITH_RC4_128_SHA followed by TLS_RSA_WITH_AES_128_CBC_SHA. A single unknown name
		// rejects the whole list.
		if (cipherSuites != null && cipherSuites.length() > 0) {
			_sslCipherSuites = new TreeSet<String>();
			String[] ciphersArray = cipherSuites.split(",");
			for (String s: ciphersArray) {
				String cipher = CipherMap.get(s.trim().toUpperCase());
				if (cipher == null) {
					_sslCipherSuites = null;	//clear any partial list to indicate bad state
					throw new IllegalArgumentException( "Unknown or unsupported cipher name \"" + s + "\"" );
				}
				if (!_sslCipherSuites.contains(cipher)) _sslCipherSuites.add(cipher);
			}
		}

		String sslProtocolsString = rp.getStringProperty("SSL_PROTOCOL");

		String sslExcludedProtocolString = rp.getStringProperty("SSL_EXLCUDED_PROTOCOLS");

		// An include list and an exclude list are mutually exclusive.
		if (sslProtocolsString != null && sslProtocolsString.length() > 0 &&
			sslExcludedProtocolString != null && sslExcludedProtocolString.length() > 0) {
			throw new IllegalArgumentException("-sslp and -sslep cannot be used at the same time");
		}

		_sslProtocols = new TreeSet<String>();
		// Names are compared case-insensitively against SupportedProtocols, and names that match
		// none are dropped without error. For example, "tlsv1.2,foo" yields {TLSv1.2}. An empty
		// result later falls back to all supported protocols.
		if (sslProtocolsString != null && sslProtocolsString.length() > 0) {
			String[] protocols = sslProtocolsString.split(",");

			for (String s:protocols)
				for (String t:SupportedProtocols)
					if (s.trim().toUpperCase().equals(t.trim().toUpperCase())) {
						if (!_sslProtocols.contains(t)) _sslProtocols.add(t);
						break;
					}
		} else
			if (sslExcludedProtocolString != null && sslExcludedProtocolString.length() > 0) {
				// Keeps each supported protocol that is not named. For example, excluding "SSLv3"
				// leaves TLSv1, TLSv1.1 and TLSv1.2.
				String[] protocols = sslExcludedProtocolString.split(",");

				for (String t:SupportedProtocols) {
					boolean protocolFound = false;
					for (String s:protocols)
						if (t.toUpperCase().equals(s.trim().toUpperCase())) {
							protocolFound = true;
							break;
						}
					if (!protocolFound)
						_sslProtocols.add(t);
				}
			}
		_clientBuilder = HttpClientBuilder.create();
		// Binds outgoing connections to the given local address through the default request
		// config.
		if (localAdr != null && !localAdr.equals("")) {	//have a valid local_addr, will set it
			_clientBuilder = _clientBuilder.setDefaultRequestConfig(reqBuilder.setLocalAddress(InetAddress.getByName(localAdr)).build());
		}
		// "http.cookie-store" is the context attribute HttpClient reads for cookies, so cookies
		// returned by the server are kept across requests.
		_httpContext.setAttribute("http.cookie-store", cookieStore);
		_postReq = new HttpPost();
		
		_clientIpAddr = rp.getStringProperty("CLIENT_IP_ADDR");
		// With a list such as "h1:9000,h2:9000", publishing starts at h1. IncrementAndUpdateHost
		// advances through the list later.
		if (_clientIpAddr != null && _clientIpAddr.contains(",")) {
			_multiHosts = _clientIpAddr.split(",");	
			_multiHostIndex = 0;
		} else {
			// A missing property leaves a null entry here, which the check below rejects.
			_multiHosts = new String[1];
			_multiHosts[0] = _clientIpAddr;
			_multiHostIndex = 0;
		}

		_clientIpAddr = _multiHosts[_multiHostIndex];
		if (_clientIpAddr == null || _clientIpAddr.length() == 0) {
			throw new IllegalArgumentException("Invalid host ip address, cannot be null or empty.");
		}
		// A value starting with "https" already passes this check and keeps its scheme.
		if (!_clientIpAddr.startsWith("http")) {
			_clientIpAddr = "http://" + _clientIpAddr;
		}

		// Must be non-null, because the branches below call equals on it.
		Object authScheme = rp.getProperty("AUTHENTICATION_SCHEME");
		
		boolean validateCert = _props.getBooleanProperty("SSL_VALIDATE_CERTIFICATE");

		String keyStorePass = rp.getStringProperty("SSL_KEY_STORE_PASSWORD");
		String privKeyPass = rp.getStringProperty("SSL_PRIVATE_KEY_PASSWORD");
		String trustStorePass = rp.getStringProperty("SSL_TRUST_STORE_PASSWORD");
		String sslTrustStore = rp.getStringProperty("SSL_TRUST_STORE");
		String sslKeyStore = rp.getStringProperty("SSL_KEY_STORE");

		// The TLS decision looks only at the first host's URL. Client-certificate authentication
		// is excluded here because it builds its own TLS context further down.
		if(_clientIpAddr.startsWith("https") && !validateCert && !(authScheme.equals(Constants.GenericAuthenticationScheme.CLIENT_CERTIFICATE))) {
			SSLContextBuilder scb = SSLContexts.custom();
			final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null initializes an empty in-memory trust store.
			trustStore.load(null, null);
			// certificate validation is disabled: accept any server certificate
			scb.loadTrustMaterial(trustStore, new TrustStrategy() {
			public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					return true;
				}
			});

			setConnMngSSLSocketFactory(scb);

		} else if (_clientIpAddr.startsWith("https") && !(authScheme.equals(Constants.GenericAuthenticationScheme.CLIENT_CERTIFICATE)) && validateCert) {
			// Validating server certificates requires both a trust store file and its password.
			if (sslTrustStore == null || sslTrustStore.equals("") || trustStorePass == null || trustStorePass.equals("")) {
				throw new Exception("TrustStore and TrustStore password must be provided.");

			}
			SSLContextBuilder scb = SSLContexts.custom();
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// The stream is closed in finally even if loading fails, for example because of a
			// wrong password.
			FileInputStream readstream = new FileInputStream(new File(sslTrustStore));
			try { trustStore.load(readstream, trustStorePass.toCharArray()); }
			finally { readstream.close(); }
			scb.loadTrustMaterial(trustStore);

			setConnMngSSLSocketFactory(scb);
		}

		// sol client name header
		if (solClientName != null && !solClientName.equals("")) {
			// The client-name header is set once and is sent with every request, because _postReq
			// is reused.
			_postReq.setHeader("Solace-Client-Name", solClientName);
		}

		// set auth type
		if (authScheme.equals(Constants.GenericAuthenticationScheme.BASIC)) {
			String user = rp.getStringProperty("CLIENT_USERNAME");
			String pass = rp.getStringProperty("CLIENT_PASSWORD");
			if (user == null || user.equals("")) user = "default";
			if (pass == null || pass.equals("")) pass = "default";

			String encBase64Auth = Base64.encodeBytes((user+":"+pass).getBytes());
			_postReq.setHeader("Authorization", "Basic "+encBase64Auth);
			
		} else if(authScheme.equals(Constants.GenericAuthenticationScheme.CLIENT_CERTIFICATE)) {

			// The key store and the trust store are each optional, but at least one of them is
			// required. A key store also requires a non-null private key password, because
			// toCharArray is called on it.
			SSLContextBuilder scb = SSLContexts.custom();
			KeyStore keyStore = null;
			KeyStore trustStore = null;

			if (sslKeyStore != null && !sslKeyStore.equals("")) {
				if (keyStorePass == null || keyStorePass.equals("")) throw new IllegalArgumentException("Must provide KeyStore password to load KeyStore.");

				keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				FileInputStream instream = new FileInputStream(new File(sslKeyStore));
				try {
				keyStore.load(instream, keyStorePass.toCharArray());
				scb.loadKeyMaterial(keyStore, privKeyPass.toCharArray());
				} finally {
					instream.close();
				}
			}
			if(sslTrustStore != null && !sslTrustStore.equals("")) {
				if (trustStorePass == null || trustStorePass.equals("")) throw new IllegalArgumentException("Must provide TrustStore password to load TrustStore.");
				trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				FileInputStream instream = new FileInputStream(new File(sslTrustStore));
				try {
					trustStore.load(instream, trustStorePass.toCharArray());
					// With validation on, only the certificates in the trust store decide trust.
					// With validation off, TrustSelfSignedStrategy also accepts single-certificate
					// chains.
					scb.loadTrustMaterial(trustStore, validateCert ? null : new TrustSelfSignedStrategy());
				} finally {
					instream.close();
				}
			}
			if (keyStore == null && trustStore == null) throw new IllegalArgumentException("Must provide KeyStore or TrustStore to use Client Certificate authentication.");

			setConnMngSSLSocketFactory(scb);

		} else if (authScheme.equals(Constants.GenericAuthenticationScheme.GSS_KRB)) {
			// GSS_KRB and any unrecognised scheme both stop construction.
			throw new Exception("GSS_KRB authentication scheme is not currently supported.");
		} else {
			throw new Exception("Unsupported Authentication scheme: "+ authScheme);
		}
		// build the client
		_client = _clientBuilder.disableAutomaticRetries().build();
		// A missing or empty mode gives a plain entity, CHUNKED gives a chunked entity, and any
		// other value throws. The client has already been built at this point.
		if (rp.getProperty("REST_DATA_MODE") == null || rp.getProperty("REST_DATA_MODE").equals("")) {
			_entityBuilder = EntityBuilder.create();
		} else if (rp.getProperty("REST_DATA_MODE").equals(Constants.GenericTransferEncoding.CHUNKED)) {
			_entityBuilder = EntityBuilder.create().chunked();
		} else {
			 throw new Exception("only chunked mode is supported ");
		}
	}


	/**
	 * Shuts down only the pool created on a TLS path. With plain http, connMng is null and nothing
	 * is closed here.
	 */
	@Override
	public void disconnect() throws Exception {
		if (connMng != null) connMng.shutdown();

	}

	/**
	 * Nothing to open in advance, because execute opens pooled connections on demand.
	 */
	@Override
	public void connect() throws Exception {	}

	@Override
	public int getClientOffSet(){
		return 1;
	}

	/**
	 * Sets the headers and entity on the reused request, sends it, retries on selected failures,
	 * counts a 200 response as sent, and consumes the response entity so the connection returns to
	 * the pool.
	 */
	@Override
	public void publishMessage(RestMessage restMessage) throws Exception {

		if(restMessage.getDeliveryMode() != null) {
			switch (restMessage.getDeliveryMode()) {
			case DIRECT:
				_postReq.setHeader("Solace-Delivery-Mode", "DIRECT");
				break;
			case NON_PERSISTENT:
				_postReq.setHeader("Solace-Delivery-Mode", "NON-PERSISTENT");
				break;
			case PERSISTENT:
				_postReq.setHeader("Solace-Delivery-Mode", "PERSISTENT");
				break;
			default:
				throw new UnsupportedOperationException("Unsupported Message Delivery Mode "+ restMessage.getDeliveryMode() +
						" for the http/Rest Client.");
			}
		}
		
		
		// Removed before it is conditionally set, so a reply-to destination from an earlier
		// message on the reused request is not sent again.
		_postReq.removeHeaders("Solace-Reply-To-Destination");
		if (restMessage.getReplyToDestination() != null) {
			_postReq.setHeader("Solace-Reply-To-Destination", restMessage.getReplyToDestination().getFormattedDestination());
		}

		if(restMessage.getReplyWaitTime() != null) {
			_postReq.setHeader("Solace-Reply-Wait-Time-In-ms", restMessage.getReplyWaitTimeStr());
		}

		//Time To Live
		_postReq.removeHeaders("Solace-Time-To-Live-In-ms");
		if(restMessage.getTimeToLive() != null) {
			_postReq.setHeader("Solace-Time-To-Live-In-ms", restMessage.getTimeToLive().toString());
		}

		//DMQ Eligible
		if (restMessage.getDmqEligible() != null) {
			if(restMessage.getDmqEligible()) {
				_postReq.setHeader("Solace-DMQ-Eligible", "true");
			} else {
				_postReq.setHeader("Solace-DMQ-Eligible", "false");
			}
		}


		// Cleared first, so a message with no attachment goes out with no body and no leftover
		// content type.
		_postReq.setEntity(null);
		_postReq.removeHeaders("Content-Type");
		if (restMessage.getBinaryAttachmentSize() > 0) {
			// Each call to setBinary replaces the builder's content, so the shared builder
			// produces the current message's body.
			_msgEntity = _entityBuilder.setBinary(restMessage.getBinaryAttachment()).build();
			_postReq.setEntity(_msgEntity);

			//If needed, set content type to xml
			if (!restMessage.isBinary()) {
				_postReq.setHeader("Content-Type", "text/xml"); // Note: do NOT set encoding here
			}
		}
		// create a new URL Object
		_postReq.setURI(new URI(_clientIpAddr + restMessage.getDestination().getFormattedDestination()));
		try {
			//	execute the post request and retrieve the response
			_resp = _client.execute(_postReq, _httpContext);
			
		} catch (IllegalArgumentException e) {
			// This rebuilds the factory from the first cached context builder. The requested
			// cipher set was already drained on the first call, so the rebuild falls back to the
			// JSSE default suites and warns. Then the same message is sent again.
			if (e.getMessage().contains("Unsupported ciphersuite")) {
				Trace.warn(e.getMessage()); 	//log warning
				setConnMngSSLSocketFactory(_cachedContextBuilder);	//rebuild client from cache
				publishMessage(restMessage);	//try again
				return;
			} else {
				throw e;	//if the message contain is not what we expect, throw the exception
			}

		} catch (SSLHandshakeException e) {
			// This retries only while an explicit cipher list is in use. After the rebuild,
			// _cachedCipherSuites is null, so a second handshake failure is rethrown and the
			// recursion ends.
			if (e.getMessage().contains("handshake_failure") && _cachedCipherSuites != null) {
				Trace.warn(e.getMessage()); 	//log warning
				setConnMngSSLSocketFactory(_cachedContextBuilder);	//rebuild client from cache, with the default ciphers
				publishMessage(restMessage);	//try again
				return;
			} else {
				throw e;	//if the message contain is not what we expect, or the default ciphers failed too, throw the exception
			}
		} catch (final SocketTimeoutException e){
			// Timeouts and refused connections share one counter, checked against _retryExecNum.
			// Each retry moves to the next host. For example, with a limit of 2 and hosts h1, h2
			// and h3, failures on h1 and h2 lead to a try on h3, and a failure there is thrown.
			if(_numFailedRetries < _retryExecNum) {
				++_numFailedRetries;
				IncrementAndUpdateHost();
				publishMessage(restMessage);	//try again
				return;
			} else {
				throw e;
			}
		} catch (final HttpHostConnectException e) {
			if(_numFailedRetries < _retryExecNum) {
				++_numFailedRetries;
				IncrementAndUpdateHost();
				publishMessage(restMessage);	//try again
				return;
			} else {
				throw e;
			}
		}
		// Reset after any execute that returns a response, so retries are counted per failing
		// streak rather than per run.
		_numFailedRetries = 0;

		//	response from the server
		if (_resp.getStatusLine().getStatusCode() == 200) {
			// increment message sent
			_stats.incrementStat(GenericStatType.TOTAL_MSGS_SENT);
		} else {
			// A non-200 response is logged with its body and is not counted as sent.
			Trace.warn(EntityUtils.toString(_resp.getEntity(), "UTF-8"));
		}

		if (_wantMsgDump) {
			System.out.println(_resp.getStatusLine());
			for(Header h : _resp.getAllHeaders()){
				System.out.println(h);
			}
			HttpEntity entity;
			// Dumps the body only when its length is known and positive. A length of -1, meaning
			// unknown, is skipped.
			if ((entity = _resp.getEntity()) != null && entity.getContentLength() > 0) {
				InputStream in = entity.getContent();
				byte[] data;
				data = new byte[(int) entity.getContentLength()];
				BufferedInputStream bin = new BufferedInputStream(in, (int) entity.getContentLength());
				bin.read(data);
				System.out.println("Attachement:           len=" + entity.getContentLength());
				System.out.println(new String(data));
			}

		}
		// close the connection instance
		EntityUtils.consume(_resp.getEntity());

	}

	/**
	 * One instance is returned by every requestReply call and overwritten each time, so callers
	 * get the latest reply only.
	 */
	RestMessage msg = new RestMessage();


	/**
	 * Unlike publishMessage, this path sets delivery mode only when there is an attachment. It
	 * builds a fresh plain entity, executes without the cookie context, makes no retry, and also
	 * counts the bytes sent.
	 */
	@Override
	public RestMessage requestReply(RestMessage restMessage) throws Exception {
		if (restMessage.getBinaryAttachmentSize() > 0 && restMessage.getDeliveryMode() != null) {
			switch (restMessage.getDeliveryMode()) {
			case DIRECT:
				_postReq.setHeader("Solace-Delivery-Mode", "DIRECT");
				break;
			case NON_PERSISTENT:
				_postReq.setHeader("Solace-Delivery-Mode", "NON-PERSISTENT");
				break;
			case PERSISTENT:
				_postReq.setHeader("Solace-Delivery-Mode", "PERSISTENT");
				break;
			default:
				throw new UnsupportedOperationException("Unsupported Message Delivery Mode "+ restMessage.getDeliveryMode() +
						" for the http/Rest Client.");
			}
			
		}
		_msgEntity = EntityBuilder.create().setBinary(restMessage.getBinaryAttachment()).build();
		_postReq.setEntity(_msgEntity);
		if (restMessage.getReplyToDestination() != null)
			_postReq.setHeader("Solace-Reply-To-Destination", restMessage.getReplyToDestination().getFormattedDestination());
		_postReq.setURI(new URI(_clientIpAddr + restMessage.getDestination().getFormattedDestination()));
		
		// 	execute the post request and retrieve the response
		_resp = _client.execute(_postReq);
		// Reading the whole body also releases the connection, and the same bytes are used for
		// logging, the reply and the dump.
		byte[] body = EntityUtils.toByteArray(_resp.getEntity());

		if (_resp.getStatusLine().getStatusCode() == 200) {
			// increment message sent
			_stats.incrementStat(GenericStatType.TOTAL_MSGS_SENT);
			_stats.incrementStat(GenericStatType.TOTAL_BYTES_SENT, restMessage.getBinaryAttachmentSize());
		} else {
			Trace.warn(new String(body, "UTF-8"));
			// The failed request is not resent. Only later requests go to the next host.
			IncrementAndUpdateHost();
		}
		msg.setBinaryAttachment(body, body.length);

		if (_wantMsgDump) {
			System.out.println(_resp.getStatusLine());
			for(Header h : _resp.getAllHeaders()){
				System.out.println(h);
			}
			System.out.println(new String(body));
		}

		return msg;

	}

	@Override
	public void setnumMsgPub(long totalNumMsgs) {	}

	/**
	 * The registry maps only the "https" scheme to the factory. The builder uses this new pool for
	 * clients built after this call, which is why a rebuild must follow buildClient.
	 */
	public void setConnMng(ConnectionSocketFactory factory) {
		Registry<ConnectionSocketFactory> r = RegistryBuilder.<ConnectionSocketFactory> create().register("https", factory).build();
		connMng = new PoolingHttpClientConnectionManager(r);

		_clientBuilder.setConnectionManager(connMng);

	}

	/**
	 * The first builder passed in. It is reused when publishMessage rebuilds after a cipher error.
	 */
	SSLContextBuilder _cachedContextBuilder;

	/**
	 * Computed once. A null value means it has not been computed yet.
	 */
	String[] _cachedProtocols = null;
	/**
	 * False until the first factory is installed. It is then true, so later calls rebuild the
	 * client.
	 */
	boolean _rebuildClient = false;
	boolean _isSSlCipherInit = false;
	/**
	 * A null value lets JSSE choose its default suites.
	 */
	String[] _cachedCipherSuites;

	private void buildClient() {
		_client = _clientBuilder.disableAutomaticRetries().build();
	}

	/**
	 * Caches the context builder and the protocol array on the first call. It filters the
	 * requested ciphers against those the context supports, then installs a new socket factory and
	 * pool. The client is built again only on calls made after construction.
	 */
	private void setConnMngSSLSocketFactory(SSLContextBuilder scb) throws Exception {

		if (_cachedContextBuilder == null) {
			_cachedContextBuilder = scb;
		}

		if (_cachedProtocols == null) {
			String[] protocols = null;
			// Drains the TreeSet into an array in sorted order by taking first() and then removing
			// it. For example, {TLSv1.1, TLSv1.2} becomes [TLSv1.1, TLSv1.2] and the set is left
			// empty.
			if (_sslProtocols != null && !_sslProtocols.isEmpty()) {
				protocols = new String[_sslProtocols.size()];
				int size = _sslProtocols.size();
				for (int i = 0; i < size; ++i) {
					protocols[i] = _sslProtocols.first();
					_sslProtocols.remove(protocols[i]);
				}
			} else {
				// When no protocols were chosen, all four entries of SupportedProtocols are
				// offered.
				protocols = SupportedProtocols;
			}
			_cachedProtocols = protocols;
		}


		//Build ciphers list if passed in
		if (_sslCipherSuites != null && !_sslCipherSuites.isEmpty()) {
			if(!_isSSlCipherInit) {	// build the set once and then just use it.

				HashMap<String, Integer> supportedCipherSuites = new HashMap<String, Integer>();

				// get the list of supported ciphers
				String[] supportedCipherArray = ((SSLSocket)scb.build().getSocketFactory().createSocket()).getEnabledCipherSuites();

				for (String s :supportedCipherArray) {
					supportedCipherSuites.put(s, 0);
				}

				// drop requested ciphers that the SSL context does not support
				for (Iterator<String> itr = _sslCipherSuites.iterator(); itr.hasNext();) {
					// Requested suites the context cannot use are dropped from the set.
					if (supportedCipherSuites.get(itr.next()) == null) itr.remove();
				}
				_isSSlCipherInit = true;
			}	//if the list has already been initialized
			
			// populate the list
			int size = _sslCipherSuites.size();
			String[] ciphers = null;
			// Draining empties _sslCipherSuites, so any later call takes the default-suite branch
			// below. If every requested suite was filtered out, construction fails instead.
			if (size != 0) {
				ciphers = new String[_sslCipherSuites.size()];
				for (int i = 0; i < size; ++i) {
					ciphers[i] = _sslCipherSuites.first();
					_sslCipherSuites.remove(ciphers[i]);
				}
				_cachedCipherSuites = ciphers;
			} else {
				throw new IllegalArgumentException("No supported ciphers in cipher list");
			}
		} else {	//no cipher list is set. Do JSSE defaults
			_cachedCipherSuites = null;
			//If this is a rebuild call, warn customer about using JSSE defaults
			if (_rebuildClient) Trace.warn("Defaulting Cipher Suite List...");
		}

		//build the socket factory for the connection manager
		try {

			// Hostname checking follows the certificate-validation flag.
			X509HostnameVerifier hostnameVerifier = _props.getBooleanProperty("SSL_VALIDATE_CERTIFICATE")
					? SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
					: SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;

			SSLConnectionSocketFactory factory =
					new SSLConnectionSocketFactory(
							scb.build(),
							_cachedProtocols,
							_cachedCipherSuites,
							hostnameVerifier);
			setConnMng(factory);

			// During construction, the client is built at the end of the constructor. A call made
			// after that must build the client again to pick up the new pool.
			if (_rebuildClient) {
				buildClient();
			} else { //first run, no need to rebuild the client
				_rebuildClient = true;
			}

		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	private void IncrementAndUpdateHost() {
		String oldHost = _clientIpAddr;
		
		++_multiHostIndex;
		if (_multiHostIndex >= _multiHosts.length) {
			_multiHostIndex = 0;
		}
		
		_clientIpAddr = _multiHosts[_multiHostIndex];
		
		if (!_clientIpAddr.startsWith("http")) {
			_clientIpAddr = "http://" + _clientIpAddr;
		}
		
		String msg = "HttpClientRestPublisher.IncrementAndUpdateHost()-No contact from host:" + oldHost + " switching to host:" + _clientIpAddr;
		Trace.info(msg);
		System.out.println(msg);
	}

}
