package com.dorlavan.pubsub.sdkperf.restcore.utils;

import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.core.Constants;
import com.dorlavan.pubsub.sdkperf.restcore.pub.SocketRestPublisher;
import com.dorlavan.pubsub.sdkperf.util.SocketUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

/**
 * The REST server over TLS: each accepted connection shakes hands through a RestSSLEngine, which
 * then decrypts what is read and encrypts each response. The server's key comes from SSL_KEY_STORE
 * (SSL_KEY_STORE_PASSWORD, SSL_PRIVATE_KEY_PASSWORD), client certificates are checked against
 * SSL_TRUST_STORE (SSL_TRUST_STORE_PASSWORD) and required when AUTHENTICATION_SCHEME is
 * CLIENT_CERTIFICATE; SSL_PROTOCOL or SSL_EXLCUDED_PROTOCOLS and SSL_CIPHER_SUITES (comma lists)
 * limit what is negotiated.
 */
public abstract class SSLNanoHTTPD extends NanoHTTPD {

	/**
	 * Created in init() from a copy of the settings whose SSL_PROTOCOL is cleared; openConnection
	 * relies on it being set.
	 */
	private SSLContext _sslContext;

	public SSLNanoHTTPD(int port, RuntimeProperties rp) {
		super(port, rp);
	}

	@Override
	public void init() throws Exception {
		// SSL_PROTOCOL may list several protocols; they are enabled on each engine instead
		RuntimeProperties contextProps = new RuntimeProperties(_rp);
		// Cleared only on the copy, so _rp keeps the list for openConnection. With it null,
		// configSSLSocket builds a plain "TLS" context.
		contextProps.setProperty("SSL_PROTOCOL", null);
		// false: the server side, so the trust store (if SSL_TRUST_STORE is set) checks client
		// certificates.
		_sslContext = SocketUtils.configSSLSocket(contextProps, false);
		RestSSLEngine.setSSlContext(_sslContext);
		super.init();
	}

	@Override
	protected Connection openConnection(SocketChannel channel) throws Exception {
		RestSSLEngine ssl = new RestSSLEngine(_sslContext);
		SSLEngine engine = ssl.getSSlEngine();
		String protocols = _rp.getStringProperty("SSL_PROTOCOL");
		String excluded = _rp.getStringProperty("SSL_EXLCUDED_PROTOCOLS");
		// SSL_PROTOCOL wins; the exclusions are applied only when it is empty. If enabled were
		// [TLSv1.3, TLSv1.2, TLSv1.1], excluding "TLSv1.1" would leave [TLSv1.3, TLSv1.2].
		if (protocols != null && protocols.length() > 0) {
			engine.setEnabledProtocols(trimmed(protocols.split(",")));
		} else if (excluded != null && excluded.length() > 0) {
			List<String> enabled = new ArrayList<String>(Arrays.asList(engine.getEnabledProtocols()));
			enabled.removeAll(Arrays.asList(trimmed(excluded.split(","))));
			engine.setEnabledProtocols(enabled.toArray(new String[0]));
		}
		String ciphers = _rp.getStringProperty("SSL_CIPHER_SUITES");
		if (ciphers != null && ciphers.length() > 0) {
			String[] suites = trimmed(ciphers.split(","));
			for (int i = 0; i < suites.length; i++) {
				// Names are upper-cased only for the lookup. A name with no CipherMap entry is
				// passed on exactly as written.
				String jsseName = SocketRestPublisher.CipherMap.get(suites[i].toUpperCase());
				suites[i] = jsseName != null ? jsseName : suites[i];
			}
			engine.setEnabledCipherSuites(suites);
		}
		// Any other scheme asks for no client certificate at all.
		engine.setNeedClientAuth(Constants.GenericAuthenticationScheme.CLIENT_CERTIFICATE.equals(_rp.getProperty("AUTHENTICATION_SCHEME")));
		// The handshake runs before the connection exists. If it fails, no connection is returned
		// for this channel.
		if (!ssl.doHandShake(channel)) {
			throw new SSLException("TLS handshake failed");
		}
		return new SSLConnection(channel, ssl);
	}

	/**
	 * Trims in place and returns the same array, so " a, b" becomes ["a", "b"]. An empty entry
	 * stays "".
	 */
	private static String[] trimmed(String[] values) {
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i].trim();
		}
		return values;
	}

	private class SSLConnection extends Connection {
		private final RestSSLEngine _ssl;

		SSLConnection(SocketChannel channel, RestSSLEngine ssl) {
			super(channel);
			_ssl = ssl;
		}

		/** Decrypts every whole record read so far (the handshake may have read some). */
		@Override
		protected int read(ByteBuffer dst) throws IOException {
			// Appends to inNetData, which may already hold bytes left from the handshake or an
			// earlier partial record. n is -1 once the peer has closed.
			int n = _channel.read(_ssl.inNetData);
			int total = 0;
			ByteBuffer plain;
			_ssl.inNetData.flip();
			// Stops when decrypt returns null, that is, when no whole record is left. dst must
			// have room for everything decrypted in one call.
			while ((plain = _ssl.decrypt(_ssl.inNetData)) != null) {
				total += plain.remaining();
				dst.put(plain);
				// The loop expects decrypt to leave inNetData ready for filling, so it is flipped
				// back before the next attempt.
				_ssl.inNetData.flip();
			}
			// End of stream is reported only when this call decrypted nothing. Data that arrived
			// with the close is returned first.
			return n < 0 && total == 0 ? -1 : total;
		}

		@Override
		protected ByteBuffer encode(ByteBuffer plain) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// One encrypt call may take only part of plain, so records are produced until all of
			// it is consumed. The records are then sent as one buffer.
			while (plain.hasRemaining()) {
				ByteBuffer record = _ssl.encrypt(plain);
				if (record == null) {
					throw new SSLException("TLS session closed");
				}
				// Reads through array(), so each record must be backed by a heap array.
				out.write(record.array(), record.position(), record.remaining());
			}
			return ByteBuffer.wrap(out.toByteArray());
		}
	}
}
