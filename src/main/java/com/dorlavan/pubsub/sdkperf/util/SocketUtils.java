/*
 * Builds the SSL context that the clients' sockets use, entirely from SSL_* keys in the run
 * properties. A key store, when given, supplies this side's own key. Trust comes from one of three
 * sources: a trust manager whose checks are all empty, used when a client turns validation off; a
 * trust store file, when one is named; or the JSSE defaults, when neither applies. loadKeyStore is
 * the only file reader, and both stores go through it.
 */
package com.dorlavan.pubsub.sdkperf.util;

import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Socket set-up shared by the clients.
 */
public class SocketUtils
{
    /**
     * Builds an SSL context from the SSL_* keys: SSL_PROTOCOL (default TLS), the trust store
     * (SSL_TRUST_STORE, SSL_TRUST_STORE_PASSWORD) that server certificates are validated against,
     * or no validation when SSL_VALIDATE_CERTIFICATE is false, and the key store (SSL_KEY_STORE,
     * SSL_KEY_STORE_PASSWORD, SSL_PRIVATE_KEY_PASSWORD) that holds this side's own key.
     */
    public static SSLContext configSSLSocket(RuntimeProperties rp, boolean isClient) throws Exception
    {
        // A null SSL_PROTOCOL falls back to "TLS"; any other name is passed straight to
        // SSLContext.getInstance, which throws for a protocol it does not know.
        String protocol = rp.getStringProperty("SSL_PROTOCOL");
        SSLContext sc = SSLContext.getInstance(protocol != null ? protocol : "TLS");

        // Left null when SSL_KEY_STORE is unset, so sc.init falls back to the provider's default
        // key managers.
        KeyManager[] keyManagers = null;
        String keyStore = rp.getStringProperty("SSL_KEY_STORE");
        if (keyStore != null)
        {
            String keyStorePwd = rp.getStringProperty("SSL_KEY_STORE_PASSWORD");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            String keyPwd = rp.getStringProperty("SSL_PRIVATE_KEY_PASSWORD");
            // The key password is SSL_PRIVATE_KEY_PASSWORD when it is non-empty, else the store
            // password, else "". For example, a key password of "" with store password "pw"
            // unlocks the key with "pw"; this relies on the key password defaulting to "" rather
            // than null.
            kmf.init(loadKeyStore(keyStore, keyStorePwd),
                    (keyPwd.length() > 0 ? keyPwd : (keyStorePwd != null ? keyStorePwd : "")).toCharArray());
            keyManagers = kmf.getKeyManagers();
        }

        TrustManager[] trustManagers = null;
        // Only a client can switch validation off. A server, or a client with validation on, goes
        // on to the trust-store branch below.
        if (isClient && !rp.getBooleanProperty("SSL_VALIDATE_CERTIFICATE"))
        {
            // An extended trust manager, so that the host name is not checked either
            trustManagers = new TrustManager[] { new X509ExtendedTrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                {
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
                {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
                {
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers()
                {
                    // An empty issuer list, since no certificate authority is named.
                    return new X509Certificate[0];
                }
            } };
        }
        else if (rp.getStringProperty("SSL_TRUST_STORE") != null)
        {
            // Used only when validation is on (or on the server side) and a trust store is named;
            // the default algorithm's trust managers validate server chains against that store.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(loadKeyStore(rp.getStringProperty("SSL_TRUST_STORE"), rp.getStringProperty("SSL_TRUST_STORE_PASSWORD")));
            trustManagers = tmf.getTrustManagers();
        }

        // A null trust manager array makes the JSSE use its default trust managers, and the null
        // random source makes it use its default SecureRandom.
        sc.init(keyManagers, trustManagers, null);
        return sc;
    }

    private static KeyStore loadKeyStore(String path, String password) throws Exception
    {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(path))
        {
            // A null password loads the store without checking its integrity; try-with-resources
            // closes the file even when load throws.
            ks.load(in, password != null ? password.toCharArray() : null);
        }
        return ks;
    }
}
