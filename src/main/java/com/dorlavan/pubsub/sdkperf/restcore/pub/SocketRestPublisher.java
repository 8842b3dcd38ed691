/*
 * Publishes REST requests over plain TCP or TLS sockets, one socket per simulated client, and
 * reads each HTTP response before a message counts as sent. The constructor parses cipher and
 * protocol options, splits the client count and message quota across publisher threads, builds
 * padded client names and parses the target host and port. connect() must then open every socket
 * and wrap it in buffered streams before publishMessage or requestReply is called. When a write or
 * read fails, handleDisconnectedSock moves to the next comma-separated host, reopens the socket
 * through reconnectSocket, resends the message and reads the response, retrying up to the
 * inherited retry limit. The static local address list is shared by all instances and filled only
 * once.
 */
package com.dorlavan.pubsub.sdkperf.restcore.pub;

import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.core.Constants;
import com.dorlavan.pubsub.sdkperf.core.GenericStatType;
import com.dorlavan.pubsub.sdkperf.core.PubSubException;
import com.dorlavan.pubsub.sdkperf.restcore.utils.RestMessage;
import com.dorlavan.pubsub.sdkperf.restcore.utils.RestStatistics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Relies on state inherited from RestPublisher (_props, _stats, _isPub, _numMsgSent,
 * _numMsgOffsetsent, _numFailedRetries, _retryExecNum, _wantMsgDump), since none of these are
 * declared here.
 */
public class SocketRestPublisher extends RestPublisher {

	private final static Log Trace = LogFactory
			.getLog(SocketRestPublisher.class);

	/**
	 * Socket connections
	 */
	Socket[] _sockets;

	/**
	 * The four stream arrays run parallel to _sockets by index; connect fills them and
	 * reconnectSocket replaces the entries for a single index.
	 */
	BufferedOutputStream[] _bufferedOutputStreams;
	DataOutputStream[] _dataOutputStream;
	BufferedInputStream[] _bufferedInputStreams;
	DataInputStream[] _dataInputStreams;

	/**
	 * Delay between connection attempts; the constructor overwrites it with
	 * RECONNECT_INTERVAL_MSEC, or 3000 when that property is absent.
	 */
	private int _retryExecTimeInMs = 1;
	private boolean _hasLocalIplist = false;
	/**
	 * Local addresses that socket i binds to, chosen as i modulo the list length; static, so every
	 * instance in the process shares the list.
	 */
	private static InetAddress[] _ipAddresses = null;
	/**
	 * Set before the list is read, so later instances skip loading even when the first one found
	 * no REST_IP_LIST.
	 */
	private static boolean _isIpAddressesSet = false;

	/**
	 * One 1024-byte buffer reused for every response read on every socket; the status code is
	 * taken from bytes 9 to 11 of the first chunk.
	 */
	byte[] _responseBuffer; // for receiving response with content data
	/**
	 * Set from an "https" host prefix, both in the constructor and in IncrementAndUpdateHost; no
	 * code here sets it back to false.
	 */
	private boolean _wantSSL = false;// default is plaintext connection
	private String _host ;
    /**
     * Hosts split from a comma-separated CLIENT_IP_ADDR; a single host still becomes a one-element
     * array so host rotation works the same way.
     */
    private String[] _multiHosts;
	private int _multiHostIndex;
	private int _port;
	private String[] _clientListName;
	/**
	 * Message quota for this publisher; publishMessage stops sending once _numMsgSent reaches it,
	 * and each socket's full response adds one to _numMsgSent.
	 */
	private long _numMsgPub;
	/**
	 * The last client takes the remainder sockets and the remainder of the message quota.
	 */
	private boolean _isLastClient;
	private int _numSockets;
	private int _totalNumOfClients;
	private int _totalNumOfPubThreads;
	/**
	 * Zero by default; setnumMsgPub sets it to 1, and the first time the quota is reached
	 * afterwards it becomes _numMsgSent minus _numMsgOffsetsent. Any other non-zero value is reset
	 * to 0 on the next call that finds the quota reached.
	 */
	private int _clientOffSet;


	/**
	 * Sorted, duplicate-free protocol and cipher selections; an empty protocol set or a null
	 * cipher set leaves the socket's own defaults in place.
	 */
	private TreeSet<String> _sslProtocols;
	private TreeSet<String> _sslCipherSuites;

	/**
	 * False for a socket whose response handleDisconnectedSock has already read in this round, so
	 * the read loop in publishMessage skips it once.
	 */
	private boolean[] _socketsReadMode;

	//constant SSL names supported
	public static final String[] SupportedProtocols = {"SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2"};
	
	/**
	 * Index i of this array and index i of SupportedCipherAliases describe the same suite;
	 * initializeCipherMap pairs them by position.
	 */
	public static final String[] SupportedJSSECipherNamesArray = {
		//ECDHE
		"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
		"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",

		//RSA
		"TLS_RSA_WITH_AES_256_CBC_SHA256",
		"TLS_RSA_WITH_AES_256_CBC_SHA",

		//3DES
		"TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
		"SSL_RSA_WITH_3DES_EDE_CBC_SHA",

		//ECDHE
		"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
		"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
		
		//RSA 
		"TLS_RSA_WITH_AES_128_CBC_SHA256",
		"TLS_RSA_WITH_AES_128_CBC_SHA",

		//RC4
		"SSL_RSA_WITH_RC4_128_SHA",
		"SSL_RSA_WITH_RC4_128_MD5",       

		//GCM - 
		"TLS_RSA_WITH_AES_128_GCM_SHA256", //newer (TLS 1.2)
		"TLS_RSA_WITH_AES_256_GCM_SHA384", //newer (TLS 1.2)
		"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", //newer 
		"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"
	};
	/**
	 * Comma-joined form of the array, with no spaces, for example "A,B" for two entries.
	 */
	public static final String SupportedJSSECipherNamesString = initializeJSSECipherNamesString();  
	private static String initializeJSSECipherNamesString() {
		StringBuilder bldr = new StringBuilder();
		for (int i=0; i<SupportedJSSECipherNamesArray.length; i++) {
			if ( i > 0 ) { bldr.append(','); }
			bldr.append(SupportedJSSECipherNamesArray[i]);
		}
		return bldr.toString();
	}
	public static final ArrayList<String> SupportedJSSECipherNamesList = initializeJSSECipherNamesList();
	private static  ArrayList<String> initializeJSSECipherNamesList() {
		ArrayList<String> l = new ArrayList<String>();
		for (int i=0; i<SupportedJSSECipherNamesArray.length; i++) {
			l.add(SupportedJSSECipherNamesArray[i]);
		}
		return l;
	}
	
	/**
	 * Each row lists the short aliases for the JSSE name at the same index; rows must stay in the
	 * same order as SupportedJSSECipherNamesArray.
	 */
	public static final String[][] SupportedCipherAliases = {
		//ECDHE
		{"ECDHE-RSA-AES256-SHA384"},
		{"ECDHE-RSA-AES256-SHA"},

		//RSA
		{"AES256-SHA256"},
		{"AES256-SHA"},

		//3DES
		{"ECDHE-RSA-DES-CBC3-SHA"},
		{"DES-CBC3-SHA"},

		//ECDHE
		{"ECDHE-RSA-AES128-SHA256"},
		{"ECDHE-RSA-AES128-SHA"},
		
		//RSA 
		{"AES128-SHA256"}, 
		{"AES128-SHA"},

		//RC4
		{"RC4-SHA"},		
		{"RC4-MD5"},      

		//GCM - 
		{"AES128-GCM-SHA256"}, //newer (TLS 1.2)
		{"AES256-GCM-SHA384"}, //newer (TLS 1.2)
		{"ECDHE-RSA-AES128-GCM-SHA256"}, //newer 
		{"ECDHE-RSA-AES256-GCM-SHA384"}  //newer      
	};
	
	/**
	 * Maps every JSSE name to itself and every alias to its JSSE name, so the constructor can
	 * accept either form. Keys are used upper-cased, so input "aes128-sha" becomes "AES128-SHA"
	 * and resolves to TLS_RSA_WITH_AES_128_CBC_SHA.
	 */
	private static HashMap<String, String> initializeCipherMap() {
		HashMap<String,String> map = new HashMap<String,String>();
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
	 * Static initializers run in textual order, so this field has to stay below both arrays that
	 * initializeCipherMap reads.
	 */
	public static final HashMap<String, String> CipherMap = initializeCipherMap();

	RestMessage _requestReplyMsg;
	private SSLContext _sslContext;

	/**
	 * Initializes the REST http client
	 *
	 * @throws UnknownHostException
	 */
	public SocketRestPublisher(RuntimeProperties rp, RestStatistics stats , boolean isLastClient,int clientIdInt) throws UnknownHostException,
			IOException {
		super(rp, stats);

		// Each comma-separated entry is trimmed, upper-cased and resolved through CipherMap;
		// repeats collapse into one entry, and any unknown name aborts construction.
		String cipherSuites = rp.getStringProperty("SSL_CIPHER_SUITES");
		if (cipherSuites != null && cipherSuites.length() > 0) {
			String[] ciphersArray;
			_sslCipherSuites = new TreeSet<String>();
			ciphersArray = cipherSuites.split(",");
			for (String s: ciphersArray) {
				String cipher = CipherMap.get(s.trim().toUpperCase());
				if (cipher == null) {
					_sslCipherSuites = null;
					throw new IllegalArgumentException("Unknown or unsupported cipher name \"" + s + "\"");
				}
				if (!_sslCipherSuites.contains(cipher)) {
					_sslCipherSuites.add(cipher);
				}
			}
		}

		String sslProtocolsString = rp.getStringProperty("SSL_PROTOCOL");
		String sslExcludedProtocolString = rp.getStringProperty("SSL_EXLCUDED_PROTOCOLS");
		String[] protocols;

		// An include list and an exclude list together would be ambiguous, so both being non-empty
		// is rejected.
		if (sslProtocolsString != null && sslProtocolsString.length() > 0
			&& sslExcludedProtocolString != null && sslExcludedProtocolString.length() > 0) {
			throw new IllegalArgumentException("-sslp and -sslep cannot be used at the same time");
		}


		// Include-list entries match SupportedProtocols case-insensitively, and unknown names are
		// silently dropped; with neither option the set stays empty.
		_sslProtocols = new TreeSet<String>();
		if (sslProtocolsString != null && sslProtocolsString.length() > 0) {
			protocols = sslProtocolsString.split(",");
			for (String s : protocols) {
				for (String t : SupportedProtocols) {
                   if (s.toUpperCase().equals(t.trim().toUpperCase())) {
					if (!_sslProtocols.contains(t)) { 
						_sslProtocols.add(t);
					}
					break;
				   }
				}
			}
		} 
		else if (sslExcludedProtocolString != null && sslExcludedProtocolString.length() > 0) {
			// The exclude form keeps every supported protocol that is not listed, so "SSLv3,TLSv1"
			// leaves {TLSv1.1, TLSv1.2}.
			protocols = sslExcludedProtocolString.split(",");
			for (String t : SupportedProtocols) {                
				boolean protocolFound = false;
                for (String s : protocols) {
                     if (t.toUpperCase().equals(s.trim().toUpperCase())) {
					   protocolFound = true;
					   break;
				   }
				}
                if (!protocolFound) {
					_sslProtocols.add(t);
				}
			}
		}

		_isLastClient = isLastClient;


		// the max size of the header input is 1024 bytes
		_responseBuffer = new byte[1024];

		// Static, one-time resolution of the local bind addresses; each name goes through
		// InetAddress.getByName, so an unresolvable name throws UnknownHostException from the
		// constructor.
		if (!_isIpAddressesSet) {
			_isIpAddressesSet = true;
			@SuppressWarnings("unchecked")
			List<String> ipList = (List<String>) rp.getProperty("REST_IP_LIST");
			if (ipList != null) {
				if (ipList.size() > 0) {
					_ipAddresses = new InetAddress[ipList.size()];

					for (int i = 0; i < _ipAddresses.length; i++) {
						_ipAddresses[i] = InetAddress.getByName(ipList.get(i));
					}
				}
			}
		}

		_totalNumOfClients = rp.getIntegerProperty("NUM_CLIENTS");
		_totalNumOfPubThreads = rp.getIntegerProperty("NUM_PUB_THREADS");
		// Integer split of clients across threads; a NUM_PUB_THREADS of zero throws
		// ArithmeticException here. For 10 clients over 3 threads, each thread gets 3 sockets and
		// the last gets 3 + 10 % 3 = 4.
		_numSockets = _totalNumOfClients / _totalNumOfPubThreads;
		long totalMsgSdkperf = rp.getLongProperty("NUM_MSGS_TO_PUBLISH");
		if (_isLastClient) {
			_sockets = new Socket[_numSockets
				+ _totalNumOfClients % _totalNumOfPubThreads];
			_socketsReadMode = new boolean[_numSockets
				+ _totalNumOfClients % _totalNumOfPubThreads];
			// _numSockets still holds the base count here. With 1000 messages and 10 clients over
			// 3 threads, each other thread gets 1000*3/10 = 300 and this one gets 1000 - 300*2 =
			// 400, so integer rounding lands in the last client.
			_numMsgPub = totalMsgSdkperf - (totalMsgSdkperf * _numSockets / _totalNumOfClients * (_totalNumOfPubThreads - 1));
			_numSockets = _numSockets
				+ _totalNumOfClients % _totalNumOfPubThreads;

		} else {
			_sockets = new Socket[_numSockets];
			_socketsReadMode = new boolean[_numSockets];
			_numMsgPub = totalMsgSdkperf * _numSockets /_totalNumOfClients;
		}

		// Each local address must be used by at least one socket, so there must be at least as
		// many sockets as addresses.
		if (_ipAddresses != null) {
			if (_numSockets < _ipAddresses.length) {
				throw new IllegalStateException(
					"Number of sockets must be equal or greater than the number of ip adress passed with -lip argument");
			}
		}


		String clientNamePref = rp.getStringProperty("CLIENT_NAME_PREFIX");
		if (clientNamePref != null && !clientNamePref.equalsIgnoreCase("")) {
			_clientListName = new String[_sockets.length];
			StringBuilder sb = new StringBuilder(clientNamePref);
			// Consecutive 1-based client numbers per instance; with 3 sockets and clientIdInt 2
			// the numbers are 4, 5 and 6, giving prefix plus "000004" and so on.
			int clientIndex =  _numSockets * ( clientIdInt - 1) + 1;
			for (int i = 0; i < _sockets.length; i++) {
				// Pads the number to six digits; Math.log10 gives the digit count minus one, so 42
				// gets 6 - 2 = 4 zeros.
				int padLength = 6 - (int)(Math.log10(clientIndex) + 1);
				for (int j = 0; j < padLength; j++) {
					sb.append(0);
				}
				sb.append(clientIndex);
				_clientListName[i] = sb.toString();
				++clientIndex;
				// Removes the six appended characters so the builder holds only the prefix again
				// for the next name.
				sb.delete(_clientListName[i].length() - 6,_clientListName[i].length());
			}
		}

		_bufferedOutputStreams = new BufferedOutputStream[_sockets.length];
		_dataOutputStream = new DataOutputStream[_sockets.length];
		_dataInputStreams = new DataInputStream[_sockets.length];
		_bufferedInputStreams = new BufferedInputStream[_sockets.length];



		String delimiterVal  = ",";
		_multiHosts =
			null;
		_multiHostIndex = 0; //start with first host;
		String cip = _props.getStringProperty("CLIENT_IP_ADDR");
		// Only the first host is parsed here; IncrementAndUpdateHost moves to the others after a
		// failure.
		if ( cip.contains(delimiterVal)) {
			_multiHosts = cip.split(delimiterVal);
			_host = _multiHosts[_multiHostIndex];
		} else {
			_host = cip;
			_multiHosts = new String[1];
			_multiHosts[0] = _host;
		}
		if (_host.startsWith("https")) {
			_wantSSL = true;
		}
		// ok now that we are done with checking the ssl, drop the https://
		_host = _host.replace("https://", "");
		_host = _host.replace("http://", "");
		// confirm if host is valid
		URI uri = null;
		try {
			uri = new URI("my://" + _host);
			_host = uri.getHost();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Invalid client host address provided.");
		}

		//extract port number
		_port = uri.getPort();
		// getPort returns -1 when no port was given, and no default port is assumed.
		if (_port == -1) {
			throw new IllegalArgumentException("Invalid client port provided.");
		}

		// in case of failed retries, try to reconnect every
		// the time set in the rp file/param
		if (rp.getIntegerProperty("RECONNECT_INTERVAL_MSEC") != null) {
			_retryExecTimeInMs = rp.getIntegerProperty("RECONNECT_INTERVAL_MSEC");
		} else {
			_retryExecTimeInMs = 3000; // default
		}

	}

	public int getClientOffSet() {
		return _clientOffSet;
	}

	/**
	 * shutdown the http client
	 */
	public void disconnect() throws IOException {
		// Cleared first so that publish and reconnect paths hitting exceptions from the closing
		// sockets return quietly instead of reconnecting.
		_isPub = false;
		if (_sockets != null) {
			for (int i = 0; i < _sockets.length; i++) {
				// Expects connect to have filled every stream slot; each stream wrapper is closed
				// before its socket.
				_bufferedOutputStreams[i].close();
				_dataOutputStream[i].close();
				_bufferedInputStreams[i].close();
				_dataInputStreams[i].close();
				_sockets[i].close();
			}
		}
		_sslContext = null;
	}

	/**
	 * Applies the protocol selection, then trims the shared cipher set to the suites this socket
	 * already enables. Removal changes the field itself, so later sockets see the trimmed set; if
	 * nothing remains, the set is nulled and construction of the connection fails.
	 */
	private void setSSlSockets(int socketIndex) throws UnknownHostException, IOException {
		if (_sslProtocols != null  && !_sslProtocols.isEmpty()) {
			String[] protcs = _sslProtocols.toArray(new String[_sslProtocols.size()]);
			((SSLSocket)_sockets[socketIndex]).setEnabledProtocols(protcs);
		}

		if (_sslCipherSuites != null && !_sslCipherSuites.isEmpty()) {
			String[] supportedCiphers =  ((SSLSocket)_sockets[socketIndex]).getEnabledCipherSuites();
			HashMap<String,Integer> supportedCipherMap = new HashMap<String,Integer>();

			for (String s: supportedCiphers){
				supportedCipherMap.put(s, 0);
			}

			Iterator<String> itr = _sslCipherSuites.iterator();
			while (itr.hasNext()) {
				if (supportedCipherMap.get(itr.next()) == null) {
					itr.remove();
				}
			}
			int size = _sslCipherSuites.size();
			if (size == 0) {
				_sslCipherSuites = null;
				throw new IllegalArgumentException("No supported ciphers in cipher list");
			}
			String[] cipherSuites = _sslCipherSuites.toArray(new String[size]);
			((SSLSocket)_sockets[socketIndex]).setEnabledCipherSuites(cipherSuites);
		}
	}
	/**
	 * connects a socket
	 */
	public void connect() throws Exception {
		// Each pass picks one of three setups: TLS without certificate validation, TLS with key or
		// trust stores (also used for client-certificate authentication on a plain http host), or
		// a plain socket. Stream wrapping and TCP options follow for all three.
		try {
			for (int i = 0; i < _sockets.length; i++) {
				_socketsReadMode[i] = true;

				if (_wantSSL && !_props.getBooleanProperty("SSL_VALIDATE_CERTIFICATE")) { //data type is boolean

					// always trust that the server is what it says it is. This may open the door to "Man in the Middle" attacks.
					_sslContext = SSLContext.getInstance("TLS");
					X509TrustManager tm = new X509TrustManager() {
						public void checkClientTrusted(final X509Certificate[] chain,
								                       final String authType) throws CertificateException {
						}
						public void checkServerTrusted(final X509Certificate[] chain,
								                       final String authType) throws CertificateException {
						}
						public X509Certificate[] getAcceptedIssuers() {
							return null;
						}
					};

					_sslContext.init(null, new TrustManager[] { tm }, null);
					SocketFactory sf = _sslContext.getSocketFactory();

					// Port 0 lets the system pick the local port while binding to the chosen local
					// address.
					if (_ipAddresses != null) {
						SSLSocket tempSocket = (SSLSocket) sf.createSocket(
								_host, _port,
								_ipAddresses[i % _ipAddresses.length], 0);
						_sockets[i] = tempSocket;
					} else {
						_sockets[i] = sf.createSocket(_host, _port);

					}
					setSSlSockets(i);
				} else {
					if (_wantSSL || _props.getProperty("AUTHENTICATION_SCHEME").equals(Constants.GenericAuthenticationScheme.CLIENT_CERTIFICATE) ) {
						_sslContext = SSLContext.getInstance("TLS");
						boolean passKey = false;
						boolean isProvided = false;
						String keyStorePass = _props.getStringProperty("SSL_KEY_STORE_PASSWORD");
						String privKeyPass = _props.getStringProperty("SSL_PRIVATE_KEY_PASSWORD");
						String trustStorePass = _props.getStringProperty("SSL_TRUST_STORE_PASSWORD");
						TrustManagerFactory tmf = null;
						KeyManagerFactory kmf = null;

						// The key store is opened with its own password, or with the trust store
						// password as a fallback; passKey records that its own password was used,
						// so the trust store may later borrow it.
						if ( _props.getStringProperty("SSL_KEY_STORE") != null && !_props.getStringProperty("SSL_KEY_STORE").equals("")) {
							KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
							FileInputStream instream = new FileInputStream(new File(_props.getStringProperty("SSL_KEY_STORE")));
							kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

							try{
								if (keyStorePass != null && !keyStorePass.equals("")) {
									keys.load(instream, keyStorePass.toCharArray());
									isProvided = true;
									passKey = true;

								} else if (trustStorePass != null && !trustStorePass.equals("") ) {
									keys.load(instream,trustStorePass.toCharArray());
									isProvided = true;
								} else { // failed to fallback to the trust store
									throw new Exception("KeyStore password and TrustStore password cannot be both null/empty");
								}
								kmf.init(keys, privKeyPass.toCharArray());
							} finally {
								//Close keystoreStream;
								instream.close();
							}
						}


						// The trust store uses its own password, or the key store password only
						// when passKey is set; with neither, the attempt fails.
						if (_props.getStringProperty("SSL_TRUST_STORE") != null && _props.getStringProperty("SSL_TRUST_STORE") != "") {
							tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
							KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
							FileInputStream trustInstream = new FileInputStream(new File(_props.getStringProperty("SSL_TRUST_STORE")));
							try {
								if (trustStorePass != null && trustStorePass != ""){
									isProvided = true;
									trustStore.load(trustInstream, trustStorePass.toCharArray());
								} else if ( passKey ){ //Fall back to key store password
									isProvided = true;
									trustStore.load(trustInstream, keyStorePass.toCharArray());
								} else { // failed to fallback to the key store
									throw new Exception("KeyStore password and TrustStore password cannot be both null/empty");
								}
								tmf = TrustManagerFactory.getInstance((TrustManagerFactory.getDefaultAlgorithm()));
								tmf.init(trustStore);
							} finally {
								trustInstream.close();		    
							}
						}

						// At least one store must have loaded, otherwise no TLS context is built.
						if (!isProvided) {
							throw new Exception("Both keyStore and trustStore are not provided correctly, cannot set up SSL connection");
						}

						// A null key or trust manager array makes SSLContext.init fall back to the
						// platform defaults for that side.
						_sslContext.init(kmf!=null?kmf.getKeyManagers():null , tmf!=null?tmf.getTrustManagers():null, null);
						SocketFactory sf = _sslContext.getSocketFactory();

						if (_ipAddresses != null) {
							SSLSocket tempSocket = (SSLSocket) sf.createSocket(
									_host, _port, _ipAddresses[i % _ipAddresses.length],0);
							// Handshaking here brings certificate failures up inside the retry
							// block rather than on the first write.
							tempSocket.startHandshake();
							_sockets[i] = tempSocket;
						} else {
							SSLSocket tempSocket = (SSLSocket) sf.createSocket(_host, _port);
							tempSocket.startHandshake();
							_sockets[i] = tempSocket;
						}
						setSSlSockets(i);
					} else {

						if (_ipAddresses != null) {
							_sockets[i] = new Socket(_host, _port,
									_ipAddresses[i % _ipAddresses.length], 0);
						} else {
							_sockets[i] = new Socket(_host, _port);
						}
					}
				}

				OutputStream out = _sockets[i].getOutputStream();
				InputStream in = _sockets[i].getInputStream();

				@SuppressWarnings("unchecked")
				List<Integer> sizes = (List<Integer>) _props
				.getProperty("ATTACHMENT_SIZE_LIST");
				@SuppressWarnings("unchecked")
				List<Integer> xmlSizes = (List<Integer>) _props
				.getProperty("XML_PAYLOAD_SIZE_LIST");
				// The largest configured attachment or XML payload size decides the output buffer;
				// for example 5000 falls between the limits and gets 8192 bytes.
				int maxSize = 0;

				if ( sizes != null ) {
					maxSize = Collections.max(sizes).intValue();
				}
				if (xmlSizes != null) {
					int xmlMaxSize = Collections.max(xmlSizes).intValue();
					if (xmlMaxSize > maxSize)
						maxSize = xmlMaxSize;
				}

				// for small messages, buffer size is 2KB, default socket buffer
				// size.
				if (maxSize < 1900) {
					Trace.info("Setting buffered output stream size to 2048 bytes on socket #" + i);
					_bufferedOutputStreams[i] = new BufferedOutputStream(out,
							2048);
				} else if (maxSize > (16000)) {
					Trace.info("Setting buffered output stream size to 16384 bytes on socket #" + i);
					_bufferedOutputStreams[i] = new BufferedOutputStream(out,
							16384);
				} else {
					Trace.info("Setting buffered output stream size to 8192 bytes on socket #" + i);
					_bufferedOutputStreams[i] = new BufferedOutputStream(out,
							8192);
				}

				// Input buffer matches the 1024-byte response buffer.
				_bufferedInputStreams[i] = new BufferedInputStream(in, 1024);

				_dataOutputStream[i] = new DataOutputStream(
						_bufferedOutputStreams[i]);
				_dataInputStreams[i] = new DataInputStream(
						_bufferedInputStreams[i]);
				if (_props.getBooleanProperty("WANT_TCP_NODELAY") != null && _props.getBooleanProperty("WANT_TCP_NODELAY")) {
					Trace.info("Setting TCP-No-Delay (true) on socket #" + i);
					_sockets[i].setTcpNoDelay(true);
				} else {
					Trace.info("Setting TCP-No-Delay (false) on socket #" + i);
					_sockets[i].setTcpNoDelay(false);
				}

			}// end of for loop of sockets

			// A full pass opened every socket, so the failure count starts again from zero.
			_numFailedRetries = 0;
		}// end of try
		catch (Exception e) {
			// Retries by calling connect again after a delay, which restarts from socket 0 and
			// reopens every socket; once _retryExecNum failures have been counted, the exception
			// is printed and rethrown.
			if (_numFailedRetries >= _retryExecNum) {
				e.printStackTrace();
				throw e;
			} else {
				_numFailedRetries++;
				// sleep for sometime before reattempting to connect to the
				// server
				Thread.sleep(_retryExecTimeInMs);
				// restart the connect execution
				connect();
			}
		}

	}// end of connect

	/**
	 * publish a message
	 */
	public void publishMessage(RestMessage restMessage) throws InterruptedException {

		// Quota reached: nothing is sent, and only the offset bookkeeping runs.
		if (_numMsgSent >= _numMsgPub) {

			if (_clientOffSet == 1) {
				_clientOffSet = _numMsgSent - _numMsgOffsetsent;
			} else if (_clientOffSet != 0) {
				_clientOffSet = 0;
			}

			return;
		}

		// Writes to every socket before reading any response, so the requests on all sockets are
		// in flight together.
		for (int i = 0; i < _sockets.length; i++) {
			if (_clientListName != null) {
				restMessage.setClientName(_clientListName[i]);
			}
			try {
				restMessage.writeMessageToStream(_bufferedOutputStreams[i]);
			} catch (SSLHandshakeException e) {
				Trace.warn(e.getMessage());

			} catch (Exception e) {
				if (!_isPub) { // time to quit successfully
					return;
				}
				if (_clientListName != null) {
					Trace.warn("Client " + _clientListName[i]
							+ ": Connection is lost...");
				} else {
					Trace.warn("Client Connection is lost...");
				}
				// Reconnects, resends and reads the response for this socket, counts it, and marks
				// it so the read loop skips it.
				handleDisconnectedSock(i, restMessage);
			}

		}

		for (int i = 0; i < _sockets.length; i++) {

			// in case of re-connected socket in the previous iteration
			if(!_socketsReadMode[i]){
				_socketsReadMode[i] = true;
				//discard reading the response and continue next iteration.
			}else{

				try {
					// The first chunk gives the status code and the total response length; later
					// chunks only reduce the remainder. A 120-byte header with Content-Length 2000
					// gives 2120, and reads of 1024, 1024 and 72 bring it to 0.
					int readSize = -2, offset = 0, left = 0;
					while (true) {
						readSize = _dataInputStreams[i].read(_responseBuffer, 0, _responseBuffer.length);
						if (readSize == -1) {
							throw new PubSubException("Socket connection was closed, cannot write to closed socket.");
						} else if (readSize == -2) {
							Trace.error("Could not read from socket.");
						}

						if (offset == 0) {
							// Bytes 9 to 11 hold the status digits of an "HTTP/1.1 404 Not Found"
							// style line, giving 4*100 + 0*10 + 4 = 404.
							int responseCode = (_responseBuffer[9]-'0')*100 + (_responseBuffer[10]-'0')*10 + (_responseBuffer[11]-'0');
							if (responseCode != 200) {
								Trace.warn(new String(_responseBuffer));
							}
							left = responseLength(readSize);
						}

						left -= readSize;
						if (left <= 0) {
							if (_wantMsgDump) {
								System.out.println(new String(_responseBuffer, 0, readSize));
							}
							break;
						}
						// not end of response yet (response body/content is more than 1KB)
						offset++;
					}
				} catch (SSLHandshakeException e) {
					Trace.warn(e.getMessage());
				} catch (Exception e) {
					if (!_isPub) { // time to quit successfully
						return;
					}
					if (_clientListName != null) {
						Trace.warn("Client " + _clientListName[i]
								+ ": Connection is lost...");
					} else {
						Trace.warn("Client Connection is lost...");
					}
					handleDisconnectedSock(i, restMessage);
					// The handler set this to false, but its response is already read and counted,
					// so the flag is reset and the count below is skipped with continue.
					_socketsReadMode[i] = true;
					continue;
				}

				// Counted only after the whole response for this socket has arrived.
				_numMsgSent++;
				_stats.incrementStat(GenericStatType.TOTAL_MSGS_SENT);
			}
		}
		// Counts publish rounds, not messages; _clientOffSet is derived from the gap between the
		// two counters.
		_numMsgOffsetsent++;

	}// end of publishMessage


	/**
	 * sends a request on the first socket and returns its response, whose body is the reply
	 */
	public RestMessage requestReply(RestMessage restMessage) throws Exception {


		// Uses only socket 0 and returns null when the publisher has no sockets.
		if (_sockets.length > 0) {
			int i = 0; //first socket only for req-reply

			restMessage.writeMessageToStream(_bufferedOutputStreams[i]);

			int readSize = -2, offset = 0, left = 0;
			// Unlike publishMessage, every chunk is kept, because the body becomes the reply.
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			while (true) {
				readSize = _dataInputStreams[i].read(_responseBuffer, 0, _responseBuffer.length);
				if (readSize == -1) { //socket closed
					throw new PubSubException("Socket connection was closed, cannot write to closed socket.");
				}
				response.write(_responseBuffer, 0, readSize);

				if (offset == 0) {
					int responseCode = (_responseBuffer[9]-'0')*100 + (_responseBuffer[10]-'0')*10 + (_responseBuffer[11]-'0');
					if (responseCode != 200) {
						// assume it is the response with content data in the header
						Trace.warn(new String(_responseBuffer));
					}
					left = responseLength(readSize);
				}
				left -= readSize;
				if (left <= 0) {
					break;
				}
				offset++;
			}

			_stats.incrementStat(GenericStatType.TOTAL_MSGS_SENT);
			_stats.incrementStat(GenericStatType.TOTAL_MSGS_RECVED);
			// the reply is the response's body
			byte[] reply = response.toByteArray();
			// ISO-8859-1 maps each byte to one char, so the string index is also the byte offset.
			// With the blank line at index 96 of a 150-byte response, the body starts at 100 and
			// is 50 bytes long.
			int bodyStart = new String(reply, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n") + 4;
			_requestReplyMsg = new RestMessage();
			_requestReplyMsg.setBinaryAttachment(Arrays.copyOfRange(reply, bodyStart, reply.length), reply.length - bodyStart);
			return _requestReplyMsg;
		}

		return null;
	}

	/**
	 * the length of the response that starts in the first size bytes of the buffer: its header and
	 * the Content-Length bytes of its body
	 */
	private int responseLength(int size) {
		// Lower-casing makes the Content-Length match case-insensitive, and ISO-8859-1 keeps char
		// positions equal to byte positions.
		String head = new String(_responseBuffer, 0, size, StandardCharsets.ISO_8859_1).toLowerCase();
		int headerEnd = head.indexOf("\r\n\r\n") + 4;
		int length = head.indexOf("\r\ncontent-length:");
		// A Content-Length found only after the header's end belongs to the body, so the response
		// is treated as the header alone.
		if (length < 0 || length > headerEnd) {
			return headerEnd;
		}
		// The search string is 17 characters long, so the value starts just past the colon and
		// runs to the next CRLF. With the header ending at 200 and "content-length: 50", the
		// result is 250.
		return headerEnd + Integer.parseInt(head.substring(length + 17, head.indexOf("\r\n", length + 2)).trim());
	}

	@Override
	public void setnumMsgPub(long totalNumMsgs) {
		// Repeats the constructor's split. The last client recomputes the base socket count
		// because _numSockets already includes its remainder; 500 messages over 10 clients and 3
		// threads give 150 per other thread and 200 for the last.
		if (_isLastClient) {
			int numGeneralSockets = _totalNumOfClients / _totalNumOfPubThreads; 
			_numMsgPub = totalNumMsgs-(totalNumMsgs
				* numGeneralSockets
				/ _totalNumOfClients) * (_totalNumOfPubThreads - 1);
		} else {
			_numMsgPub = totalNumMsgs * _numSockets
				/ _totalNumOfClients;
		}
		// Resets the sent counter for the new quota and marks the offset to be recorded when it is
		// next reached.
		_clientOffSet = 1;
		_numMsgSent = 0;
	}

	/**
	 * Handles all the disconnected socket exceptions and reconnects them
	 * according to the set number of retries. Method will recursively call
	 * itself in order to handle any disconnected sockets generated from
	 * publishing and reconnecting.
	 *
	 * @param socketIndex
	 *            index of the socket that threw the exception on startup
	 *            (publishMessage())
	 * @param restMessage
	 *            the REST message we want to resend
	 * @throws InterruptedException
	 */
	public void handleDisconnectedSock(int socketIndex, RestMessage restMessage)
	throws InterruptedException {
		// A _retryExecNum of zero disables reconnection, so any failure becomes a
		// RuntimeException.
		if (_retryExecNum != 0 && _numFailedRetries < _retryExecNum) {
			_numFailedRetries++;
			try {
				// Every attempt moves to the next host before reconnecting, so with several hosts
				// the retries rotate through them.
				IncrementAndUpdateHost();
				reconnectSocket(socketIndex);

				if (_clientListName != null) {
					restMessage.setClientName(_clientListName[socketIndex]);
				}
				restMessage.writeMessageToStream(_bufferedOutputStreams[socketIndex]);

				int readSize = -2, offset = 0, left = 0;
				while (true) {
					readSize = _dataInputStreams[socketIndex].read(_responseBuffer, 0, _responseBuffer.length);
					if (readSize == -1) { //socket closed
						// Raised as IOException so the catch below treats a closed socket like any
						// other failed attempt.
						throw new IOException("Socket connection was closed, cannot write to closed socket.");
					} else if (readSize == -2) {
						Trace.error("Could not read from socket.");
					}

					if (offset == 0) {
						int responseCode = (_responseBuffer[9]-'0')*100 + (_responseBuffer[10]-'0')*10 + (_responseBuffer[11]-'0');
						if (responseCode != 200) {
							// assume it is the response with content data in the header
							Trace.warn(new String(_responseBuffer));
						}
						left = responseLength(readSize);
					}
					left -= readSize;
					if (left <= 0) {
						if (_wantMsgDump) {
							System.out.println(new String(_responseBuffer, 0, readSize));
						}
						break;
					}
					offset++;
				}

				if (_clientListName != null) {
					Trace.info("Client " + _clientListName[socketIndex]
							+ " have been reconnected");
				} else {
					Trace.info("Client have been reconnected");
				}

				// Tells publishMessage's read loop this socket's response was already read and
				// counted.
				_socketsReadMode[socketIndex] = false;
				_numFailedRetries = 0;
				_numMsgSent++;
				_stats.incrementStat(GenericStatType.TOTAL_MSGS_SENT);

			} catch (IOException e) {
				if (!_isPub) { // time to quit successfully
					return;
				} else if (_retryExecTimeInMs > 0) {
					Thread.sleep(_retryExecTimeInMs);
				}
				// Assuming that once that socket is disconnected, it will always
				// have no response when it is writing its output, therefore
				// there is no point storing the readMode boolean
				handleDisconnectedSock(socketIndex, restMessage);
			}
		} else {

			if (_clientListName != null) {
				throw new RuntimeException("Cannot reconnect the client "
						+ _clientListName[socketIndex]);
			} else {
				throw new RuntimeException("Cannot reconnect the client ");
			}
		}
	}

	/**
	 * Closing errors on the old socket are printed and ignored, since the socket is replaced
	 * anyway.
	 */
	public void reconnectSocket(int socketIndex) throws IOException {
		try {
			if (_sockets[socketIndex] != null) {
				_sockets[socketIndex].close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A non-null _sslContext means connect took one of the TLS paths and disconnect has not
		// run since; that context is reused.
		if (_sslContext != null) {
			if (_ipAddresses != null) {
				_sockets[socketIndex] = _sslContext
					.getSocketFactory()
					.createSocket(
							_host,
							_port,
							_ipAddresses[socketIndex % _ipAddresses.length], 0);
			} else {
				_sockets[socketIndex] = _sslContext.getSocketFactory().createSocket(_host,
						_port);
			}
			// Protocols and ciphers have to be set before the explicit handshake, because they
			// cannot change once it starts.
			setSSlSockets(socketIndex);
			((SSLSocket) _sockets[socketIndex]).startHandshake();
		} else {
			if (_ipAddresses != null) {
				_sockets[socketIndex] = new Socket(_host, _port,
						_ipAddresses[socketIndex % _ipAddresses.length], 0);
			} else {
				_sockets[socketIndex] = new Socket(_host, _port);
			}
		}
		// The output buffer is always 2048 bytes here, whatever size connect picked from the
		// payload sizes.
		_bufferedOutputStreams[socketIndex] = new BufferedOutputStream(
				_sockets[socketIndex].getOutputStream(), 2048);
		_bufferedInputStreams[socketIndex] = new BufferedInputStream(
				_sockets[socketIndex].getInputStream(), 1024);
		_dataInputStreams[socketIndex] = new DataInputStream(
				_bufferedInputStreams[socketIndex]);
		_dataOutputStream[socketIndex] = new DataOutputStream(
				_bufferedOutputStreams[socketIndex]);
		if (_props.getBooleanProperty("WANT_TCP_NODELAY") != null && _props.getBooleanProperty("WANT_TCP_NODELAY")) {
			Trace.info("Setting TCP-No-Delay (true) on socket #" + socketIndex);
			_sockets[socketIndex].setTcpNoDelay(true);
		} else {
			Trace.info("Setting TCP-No-Delay (false) on socket #" + socketIndex);
			_sockets[socketIndex].setTcpNoDelay(false);
		}
	}

	/**
	 * True once every socket slot is filled; before connect all slots are null, and an empty array
	 * gives true.
	 */
	public boolean isSet() {

		for (int i = 0; i < _sockets.length; i++) {
			if (_sockets[i] == null) {
				return false;
			}
		}

		return true;

	}


	/**
	 * For the last client this includes the remainder sockets.
	 */
	public int getNumSockets() {

		return _sockets.length;
	}


	/**
	 * Rotates round-robin through _multiHosts, so hosts [a, b, c] at index 2 wrap to a; with one
	 * host, the same host is parsed again.
	 */
	private void IncrementAndUpdateHost() {
		//Switch the host to the next one from the list provided at the command line
		//if no host is available it will be the same host again and so on...

		String oldHost = _host;
		int oldPort = _port;

		_multiHostIndex++; // go to the next one
		if ( _multiHostIndex >= _multiHosts.length) {
			_multiHostIndex = 0; // roll around and start from beginning
		}
		_host = _multiHosts[_multiHostIndex];

		// did the user requested an ssl connection?
		if (_host.startsWith("https")) {
			_wantSSL = true;
		}
		// ok now that we are done with checking the ssl, drop the https://
		_host = _host.replace("https://", "");
		_host = _host.replace("http://", "");
		// confirm if host is valid
		URI uri = null;
		try {
			uri = new URI("my://" + _host);
			_host = uri.getHost();
		} catch (URISyntaxException e) {
			Trace.error("SocketRestPublisher.IncrementAndUpdateHost()-Invalid client host address: " + "_host="+_host);
			throw new IllegalArgumentException("Invalid client host address provided.");
		}
		//extract port number
		_port = uri.getPort();
		String msg = "SocketRestPublisher.IncrementAndUpdateHost()-No contact from host:" + oldHost + ":"+oldPort + " switching to host:"+_host + ":"+_port;
		Trace.info(msg);
		// Printed to standard output as well as traced, so a host switch shows on the console.
		System.out.println(msg);
	}

}
