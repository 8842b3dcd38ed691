/*
 * Exercises the REST API of the program over loopback. Server runs are built as client collections
 * listening on free ports, publisher runs of the whole program are pointed at them, and the stats
 * each prints are parsed by name. Runs made by connected are kept in a list and closed after each
 * test, so the servers of a failed test do not outlive it. Some tests replace the program's server
 * with a raw socket or TLS listener to see the exact bytes, headers or handshake that a publisher
 * produces. A few tests call requestReply or publishMsg on a client directly.
 */
package com.dorlavan.pubsub.sdkperf.restcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.core.AbstractClientCollection;
import com.dorlavan.pubsub.sdkperf.core.BasicMsgRep;
import com.dorlavan.pubsub.sdkperf.core.SdkPerf;
import com.dorlavan.pubsub.sdkperf.util.DataTypes;
import com.dorlavan.pubsub.sdkperf.util.SocketUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The REST jobs on 127.0.0.1: runs of the program's collection as REST servers, and publisher runs
 * of the program against them, in this JVM on free ports.
 */
@Timeout(90)
class RestJobsTest
{
    /**
     * A sink for output the tests never read, such as the messages printed while server runs
     * create their clients.
     */
    private static final PrintStream NO_OUTPUT = new PrintStream(OutputStream.nullOutputStream());
    /**
     * Pinned to HTTP/1.1 so that the plain http requests of the tests reach the server as
     * HTTP/1.1, without an HTTP/2 upgrade attempt.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * Every run made by connected, in order. closeRuns closes them after each test, whether it
     * passed or not.
     */
    private final List<AbstractClientCollection> _runs = new ArrayList<AbstractClientCollection>();

    @AfterEach
    void closeRuns()
    {
        // Closes every run of the test, including servers that are still listening.
        _runs.forEach(AbstractClientCollection::close);
    }

    /** A run of the REST API with its clients created and connected (a server run with RESTSERVER_PORT_LIST). */
    private AbstractClientCollection connected(String... args) throws Exception
    {
        // The run is recorded before its clients are created, so closeRuns closes it even if
        // createClients or connect throws.
        AbstractClientCollection run = new AbstractClientCollection(RuntimeProperties.fromArgs(join(new String[] { "API=REST" }, args)));
        _runs.add(run);
        run.createClients(NO_OUTPUT);
        run.connect();
        return run;
    }

    /** Ends a server run; what it prints. */
    private static String end(AbstractClientCollection run) throws Exception
    {
        // The stop is requested and awaited before printing, so the stats include every message
        // the server took.
        run.requestStop();
        run.waitForEnd();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        run.printStats(new PrintStream(out));
        return out.toString();
    }

    /** A publisher run of the program to port; what it prints. */
    private static String publish(int port, String... args)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The return code is ignored here. Callers judge the run only by its printed stats.
        SdkPerf.run(RuntimeProperties.fromArgs(join(new String[] { "API=REST", "CLIENT_IP_ADDR=127.0.0.1:" + port, "PUBLISH_TOPIC_LIST=T/a" }, args)),
                new PrintStream(out));
        return out.toString();
    }

    /** What the action prints to standard output. */
    private static String stdoutOf(Executable action) throws Throwable
    {
        // System.out is swapped for an autoflushing buffer and restored in finally, even when the
        // action throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            action.execute();
        }
        finally
        {
            System.setOut(stdout);
        }
        return printed.toString();
    }

    private static long stat(String printed, String name)
    {
        // Matches a whole line of the form "NAME = digits". A stat that is absent, or whose value
        // is not a plain integer, yields -1, which fails any assertion of a count.
        Matcher m = Pattern.compile("(?m)^" + name + " = (\\d+)$").matcher(printed);
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    private static String[] join(String[] first, String... more)
    {
        return Stream.concat(Stream.of(first), Stream.of(more)).toArray(String[]::new);
    }

    private static int[] freePorts(int n) throws Exception
    {
        // All the sockets are open at once before any is closed, so the n ports returned differ
        // from one another.
        ServerSocket[] sockets = new ServerSocket[n];
        int[] ports = new int[n];
        for (int i = 0; i < n; i++)
        {
            sockets[i] = new ServerSocket(0);
            ports[i] = sockets[i].getLocalPort();
        }
        for (ServerSocket s : sockets)
        {
            s.close();
        }
        return ports;
    }

    /** A new PKCS12 key store in dir (password "secret") with a self-signed key for CN=localhost and 127.0.0.1; its path. */
    private static String keyStore(Path dir, String name) throws Exception
    {
        String store = dir.resolve(name).toString();
        // Runs the JDK's own keytool with the same password for store and key. The IP subject
        // alternative name lets a client that checks host names accept the certificate at
        // 127.0.0.1.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "rest",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store, "-storepass", "secret").inheritIO().start();
        // A keytool failure fails the test here, instead of later as a missing or unreadable
        // store.
        assertEquals(0, keytool.waitFor());
        return store;
    }

    private static HttpResponse<String> post(int port, String body, String... headers) throws Exception
    {
        // Every request goes to the path /TOPIC/t. Headers are given as name and value pairs and
        // are set only when some are passed.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/TOPIC/t"))
                .POST(HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0)
        {
            request.headers(headers);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static long serverThreads(int port)
    {
        // Counts the live threads whose names carry this port, leaving out the one whose name ends
        // with acceptor.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("RestServer-" + port + "-") && !t.getName().endsWith("acceptor")).count();
    }

    @Test
    void serverCountsWhatBothPublishersSendAndSpreadsItsThreadsOverItsPorts() throws Exception
    {
        int[] ports = freePorts(2);
        // Four threads spread over two ports give two threads per port.
        AbstractClientCollection server = connected("RESTSERVER_PORT_LIST=" + ports[0] + "," + ports[1], "RESTSERVER_NUM_THREADS=4");
        assertEquals(2, serverThreads(ports[0]));
        assertEquals(2, serverThreads(ports[1]));

        // One publisher uses the HTTP client mode and the other the default socket mode, each
        // sending 30 messages of 100 bytes. The server should therefore get 60 messages and 6000
        // bytes.
        String http = publish(ports[0], "RESTCLIENT_MODE=HTTPCLIENT", "NUM_MSGS_TO_PUBLISH=30", "ATTACHMENT_SIZE_LIST=100", "MSG_RATE_PER_PUB=1000");
        String socket = publish(ports[1], "NUM_MSGS_TO_PUBLISH=30", "ATTACHMENT_SIZE_LIST=100");
        assertEquals(30, stat(http, "TOTAL_MSGS_SENT"));
        assertEquals(30, stat(socket, "TOTAL_MSGS_SENT"));
        String received = end(server);
        assertEquals(60, stat(received, "TOTAL_MSGS_RECVED"));
        assertEquals(6000, stat(received, "NUM_BYTES_RECEIVED"));
    }

    @Test
    void serverReflectsAndAnswersWithItsContentAfterEachDelayInTurn() throws Exception
    {
        int port = freePorts(1)[0];
        // The delays are used in turn: 0 ms for the first request, 1000 ms for the second, then 0
        // ms again for the third.
        connected("RESTSERVER_PORT_LIST=" + port, "WANT_MSG_REFLECT=true", "RESTSERVER_RESPONSE_CONTENT={\"ok\":true}", "MESSAGE_REPLY_DELAY_LIST=0,1000");
        HttpResponse<String> reflected = post(port, "echo me", "Content-Type", "text/x-test");
        assertEquals("echo me", reflected.body());
        assertEquals("text/x-test", reflected.headers().firstValue("content-type").get());

        // The second and third requests are timed, and only the second should wait out the 1000 ms
        // delay.
        long start = System.nanoTime();
        HttpResponse<String> delayed = post(port, "x");
        long delayedMs = (System.nanoTime() - start) / 1000000;
        start = System.nanoTime();
        HttpResponse<String> prompt = post(port, "x");
        long promptMs = (System.nanoTime() - start) / 1000000;
        assertTrue(delayedMs >= 1000 && promptMs < 900, delayedMs + " ms, then " + promptMs + " ms");
        for (HttpResponse<String> r : List.of(delayed, prompt))
        {
            assertEquals("{\"ok\":true}", r.body());
            assertEquals("application/json", r.headers().firstValue("content-type").get());
        }
    }

    @Test
    void reflectingServerKeepsTheBodyUnderAWeightedStatusCode() throws Exception
    {
        int port = freePorts(1)[0];
        // A weight of 1 on 503 alone makes every response a 503, yet the reflected body must still
        // come back.
        connected("RESTSERVER_PORT_LIST=" + port, "WANT_MSG_REFLECT=true", "RESTSERVER_PROB_RESP=503,1");
        HttpResponse<String> reflected = post(port, "echo me", "Content-Type", "text/x-test");
        assertEquals(503, reflected.statusCode());
        assertEquals("echo me", reflected.body());
    }

    @Test
    void serverChecksBasicAuthAndDrawsWeightedStatusCodes() throws Exception
    {
        int port = freePorts(1)[0];
        // Weights of 1 for 200 and 3 for 503 draw a 503 for about three requests in four.
        AbstractClientCollection server = connected("RESTSERVER_PORT_LIST=" + port, "RESTSERVER_AUTH_USERNAME=u", "RESTSERVER_AUTH_PASSWORD=p",
                "RESTSERVER_PROB_RESP=200,1,503,3");
        String good = "Basic " + Base64.getEncoder().encodeToString("u:p".getBytes(StandardCharsets.UTF_8));
        // A request with no credentials and one with the wrong password u:q must both get 401.
        assertEquals(401, post(port, "x").statusCode());
        assertEquals(401, post(port, "x", "Authorization", "Basic " + Base64.getEncoder().encodeToString("u:q".getBytes())).statusCode());
        int unavailable = 0;
        for (int i = 0; i < 200; i++)
        {
            unavailable += post(port, "x", "Authorization", good).statusCode() == 503 ? 1 : 0;
        }
        // The expected count is 3/4 of 200, that is 150, and the range 120 to 180 allows for the
        // random draw.
        assertTrue(unavailable > 120 && unavailable < 180, unavailable + " of 200 answered 503");

        // The HTTP client publisher counts only what was answered 200
        long sent = stat(publish(port, "RESTCLIENT_MODE=HTTPCLIENT", "CLIENT_USERNAME=u", "CLIENT_PASSWORD=p", "NUM_MSGS_TO_PUBLISH=40"), "TOTAL_MSGS_SENT");
        // With one response in four a 200, about 10 of the 40 messages are expected to count as
        // sent.
        assertTrue(sent > 0 && sent < 30, sent + " of 40 sent");
        // The 200 authorised posts plus the publisher's 40 make 240, so the two posts answered 401
        // are not counted.
        assertEquals(240, stat(end(server), "TOTAL_MSGS_RECVED"));

        // A weight list of odd length, or one with a zero weight, is rejected while the arguments
        // are parsed.
        assertThrows(IllegalArgumentException.class, () -> RuntimeProperties.fromArgs(new String[] { "RESTSERVER_PROB_RESP=200,1,503" }));
        assertThrows(IllegalArgumentException.class, () -> RuntimeProperties.fromArgs(new String[] { "RESTSERVER_PROB_RESP=200,0" }));
    }

    @Test
    void httpClientPublisherSendsChunkedBodiesWithCredentialsFromLocalAddresses() throws Exception
    {
        int port = freePorts(1)[0];
        AbstractClientCollection server = connected("RESTSERVER_PORT_LIST=" + port, "RESTSERVER_AUTH_USERNAME=u", "RESTSERVER_AUTH_PASSWORD=p");
        // Two clients send 25 messages each, 50 messages of 100 bytes and 5000 bytes in all, from
        // the two listed loopback addresses.
        String pub = publish(port, "RESTCLIENT_MODE=HTTPCLIENT", "NUM_CLIENTS=2", "NUM_MSGS_TO_PUBLISH=25", "ATTACHMENT_SIZE_LIST=100",
                "REST_DATA_MODE=CHUNKED", "CLIENT_USERNAME=u", "CLIENT_PASSWORD=p", "REST_IP_LIST=127.0.0.2,127.0.0.3", "MSG_DELIVERY_MODE=PERSISTENT");
        assertEquals(50, stat(pub, "TOTAL_MSGS_SENT"));
        String received = end(server);
        assertEquals(50, stat(received, "TOTAL_MSGS_RECVED"));
        assertEquals(5000, stat(received, "NUM_BYTES_RECEIVED"));
    }

    @Test
    void aMessageWithoutAttachmentSendsNoBodyAfterOneWithAnAttachmentInBothModes() throws Exception
    {
        int port = freePorts(1)[0];
        AbstractClientCollection server = connected("RESTSERVER_PORT_LIST=" + port);
        // Attachment sizes alternate 10 and 0, so each run of 4 messages sends 2 * 10 = 20 bytes.
        // The two runs give 8 messages and 40 bytes.
        publish(port, "NUM_MSGS_TO_PUBLISH=4", "ATTACHMENT_SIZE_LIST=10,0");
        publish(port, "RESTCLIENT_MODE=HTTPCLIENT", "NUM_MSGS_TO_PUBLISH=4", "ATTACHMENT_SIZE_LIST=10,0");
        String received = end(server);
        assertEquals(8, stat(received, "TOTAL_MSGS_RECVED"));
        assertEquals(40, stat(received, "NUM_BYTES_RECEIVED"));
    }

    @Test
    void socketPublisherSpreadsItsSocketsOverItsClients() throws Exception
    {
        int port = freePorts(1)[0];
        AbstractClientCollection server = connected("RESTSERVER_PORT_LIST=" + port);
        // 5 sockets over 2 clients, 2 and 3, all served by the server's one thread
        String pub = publish(port, "NUM_CLIENTS=5", "NUM_PUB_THREADS=2", "NUM_MSGS_TO_PUBLISH=100", "ATTACHMENT_SIZE_LIST=100");
        assertTrue(pub.contains("Statistics of 2 client(s)"), pub);
        assertEquals(100, stat(pub, "TOTAL_MSGS_SENT"));
        // empty chunked bodies end too
        assertEquals(10, stat(publish(port, "REST_DATA_MODE=CHUNKED", "NUM_MSGS_TO_PUBLISH=10"), "TOTAL_MSGS_SENT"));
        // The 100 messages from the first run plus the 10 from the chunked run.
        assertEquals(110, stat(end(server), "TOTAL_MSGS_RECVED"));
    }

    @Test
    void sslServerTakesBothPublishersValidatingItsCertificateAndWithClientCertificates(@TempDir Path dir) throws Exception
    {
        String store = keyStore(dir, "rest.p12");
        // One key store holds the key of both sides and is the trust store of both
        String[] stores = { "SSL_KEY_STORE=" + store, "SSL_KEY_STORE_PASSWORD=secret", "SSL_PRIVATE_KEY_PASSWORD=secret", "SSL_TRUST_STORE=" + store,
                "SSL_TRUST_STORE_PASSWORD=secret" };
        int[] ports = freePorts(2);
        // The first server asks for no client certificate, and the second requires one.
        AbstractClientCollection server = connected(join(stores, "RESTSERVER_PORT_LIST=" + ports[0], "RESTSERVER_CONNECTION_TYPE=SSL"));
        AbstractClientCollection certServer = connected(join(stores, "RESTSERVER_PORT_LIST=" + ports[1], "RESTSERVER_CONNECTION_TYPE=SSL",
                "AUTHENTICATION_SCHEME=CLIENT_CERTIFICATE"));
        // Each server gets 10 messages in each client mode, 20 apiece.
        for (String mode : new String[] { "HTTPCLIENT", "SOCKET" })
        {
            assertEquals(10, stat(publish(ports[0], join(stores, "CLIENT_IP_ADDR=https://127.0.0.1:" + ports[0], "RESTCLIENT_MODE=" + mode,
                    "NUM_MSGS_TO_PUBLISH=10")), "TOTAL_MSGS_SENT"));
            assertEquals(10, stat(publish(ports[1], join(stores, "CLIENT_IP_ADDR=https://127.0.0.1:" + ports[1], "RESTCLIENT_MODE=" + mode,
                    "NUM_MSGS_TO_PUBLISH=10", "AUTHENTICATION_SCHEME=CLIENT_CERTIFICATE")), "TOTAL_MSGS_SENT"));
        }
        // a protocol list with a space after the comma (TLSv1.1 is disabled in the JDK)
        assertEquals(10, stat(publish(ports[0], join(stores, "CLIENT_IP_ADDR=https://127.0.0.1:" + ports[0], "RESTCLIENT_MODE=HTTPCLIENT",
                "SSL_PROTOCOL=TLSv1.1, TLSv1.2", "NUM_MSGS_TO_PUBLISH=10")), "TOTAL_MSGS_SENT"));
        // Without a client certificate nothing gets through
        assertEquals(0, stat(publish(ports[1], "CLIENT_IP_ADDR=https://127.0.0.1:" + ports[1], "SSL_TRUST_STORE=" + store, "SSL_TRUST_STORE_PASSWORD=secret",
                "AUTHENTICATION_SCHEME=CLIENT_CERTIFICATE", "NUM_MSGS_TO_PUBLISH=10", "RECONNECT_ATTEMPTS=0"), "TOTAL_MSGS_SENT"));
        // ports[0] took 20 messages in the loop and 10 with the protocol list. ports[1] took only
        // the 20 sent with a certificate.
        assertEquals(30, stat(end(server), "TOTAL_MSGS_RECVED"));
        assertEquals(20, stat(end(certServer), "TOTAL_MSGS_RECVED"));
    }

    @Test
    void httpClientPublisherTakesOnlyServerCertificatesThatItsTrustStoreHolds(@TempDir Path dir) throws Exception
    {
        String[] stores = { "SSL_KEY_STORE=" + keyStore(dir, "a.p12"), "SSL_KEY_STORE_PASSWORD=secret", "SSL_PRIVATE_KEY_PASSWORD=secret",
                "SSL_TRUST_STORE=" + dir.resolve("a.p12"), "SSL_TRUST_STORE_PASSWORD=secret" };
        // b.p12 holds a separately generated key, so a trust store made from it trusts nothing the
        // servers present.
        String[] otherTrust = { "SSL_TRUST_STORE=" + keyStore(dir, "b.p12"), "SSL_TRUST_STORE_PASSWORD=secret", "RESTCLIENT_MODE=HTTPCLIENT",
                "NUM_MSGS_TO_PUBLISH=10" };
        int[] ports = freePorts(2);
        connected(join(stores, "RESTSERVER_PORT_LIST=" + ports[0], "RESTSERVER_CONNECTION_TYPE=SSL"));
        connected(join(stores, "RESTSERVER_PORT_LIST=" + ports[1], "RESTSERVER_CONNECTION_TYPE=SSL", "AUTHENTICATION_SCHEME=CLIENT_CERTIFICATE"));
        // the servers' self-signed certificate is not in b.p12
        assertEquals(0, stat(publish(ports[0], join(otherTrust, "CLIENT_IP_ADDR=https://127.0.0.1:" + ports[0])), "TOTAL_MSGS_SENT"));
        // Even with the matching client key, an untrusted server certificate stops every message.
        assertEquals(0, stat(publish(ports[1], join(otherTrust, "CLIENT_IP_ADDR=https://127.0.0.1:" + ports[1], "AUTHENTICATION_SCHEME=CLIENT_CERTIFICATE",
                "SSL_KEY_STORE=" + dir.resolve("a.p12"), "SSL_KEY_STORE_PASSWORD=secret", "SSL_PRIVATE_KEY_PASSWORD=secret")), "TOTAL_MSGS_SENT"));
    }

    @Test
    void httpClientPublisherGivesUpAHandshakeThatTheServerRejectsWithTheDefaultCiphersToo(@TempDir Path dir) throws Exception
    {
        SSLContext context = SocketUtils.configSSLSocket(RuntimeProperties.fromArgs(new String[] { "SSL_KEY_STORE=" + keyStore(dir, "rest.p12"),
                "SSL_KEY_STORE_PASSWORD=secret", "SSL_PRIVATE_KEY_PASSWORD=secret" }), false);
        // Bound to loopback on a free port with a backlog of 50. Closing it at the end of the try
        // also ends the accept loop below.
        try (SSLServerSocket listener = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            // an RSA key and only an ECDSA suite: the server answers every handshake with a handshake_failure alert
            listener.setEnabledProtocols(new String[] { "TLSv1.2" });
            listener.setEnabledCipherSuites(new String[] { "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256" });
            // Accepts connections and handshakes until the listener closes. The failed handshakes,
            // and the accept error after closing, are swallowed so that the loop ends quietly.
            CompletableFuture.runAsync(() -> {
                while (!listener.isClosed())
                {
                    try (SSLSocket socket = (SSLSocket) listener.accept())
                    {
                        socket.startHandshake();
                    }
                    catch (IOException e)
                    {
                    }
                }
            });
            // The handshake fails even with certificate validation turned off, so the run must
            // return 1.
            assertEquals(1, SdkPerf.run(RuntimeProperties.fromArgs(new String[] { "API=REST", "RESTCLIENT_MODE=HTTPCLIENT", "SSL_VALIDATE_CERTIFICATE=false",
                    "CLIENT_IP_ADDR=https://127.0.0.1:" + listener.getLocalPort(), "PUBLISH_TOPIC_LIST=T/a", "NUM_MSGS_TO_PUBLISH=1" }), NO_OUTPUT));
        }
    }

    @Test
    void reflectingServerSendsTheRepliesBackInBothModes() throws Exception
    {
        int port = freePorts(1)[0];
        connected("RESTSERVER_PORT_LIST=" + port, "WANT_MSG_REFLECT=true");
        // Reflected 2000-byte messages are sent with a reply wait in HTTP client mode, then with a
        // reply topic in socket mode, 5 sent in each case.
        assertEquals(5, stat(publish(port, "RESTCLIENT_MODE=HTTPCLIENT", "NUM_MSGS_TO_PUBLISH=5", "ATTACHMENT_SIZE_LIST=2000",
                "REQUEST_REPLY_WAIT_TIME=1000"), "TOTAL_MSGS_SENT"));
        assertEquals(5, stat(publish(port, "NUM_MSGS_TO_PUBLISH=5", "ATTACHMENT_SIZE_LIST=2000", "WANT_REPLY_TOPIC=true", "REPLY_TO_POSTFIX=/reply"),
                "TOTAL_MSGS_SENT"));
        // 3000 characters, longer than the 2000-byte attachments above, to check a longer reply in
        // each mode.
        String large = "x".repeat(3000);
        for (String mode : new String[] { "HTTPCLIENT", "SOCKET" })
        {
            AbstractClientCollection requester = connected("RESTCLIENT_MODE=" + mode, "CLIENT_IP_ADDR=127.0.0.1:" + port);
            // requestReply returns the reflected body, so it must equal the text that was sent.
            assertEquals("ping " + mode, requester.getClients().get(0).requestReply("T/req", "ping " + mode));
            assertEquals(large, requester.getClients().get(0).requestReply("T/req", large));
        }
    }

    @Test
    void serverChecksTheToolDataOfEachMessage() throws Exception
    {
        int port = freePorts(1)[0];
        AbstractClientCollection server = connected("RESTSERVER_PORT_LIST=" + port);
        // One client with two sockets sends each message on both, so every message arrives twice
        publish(port, "NUM_CLIENTS=2", "NUM_MSGS_TO_PUBLISH=40", "ATTACHMENT_SIZE_LIST=100", "WANT_ORDER_CHECK=true",
                "WANT_LOSS_AND_DUPLICATE_DETECTION=true", "WANT_LATENCY=true", "WANT_PAYLOAD_CHECK=true");
        String received = end(server);
        // 40 arrivals carry tool data, and half of them, 20, repeat a message already seen. The
        // checks must find no other fault.
        assertEquals(40, stat(received, "NUM_MSGS_WITH_TOOL_DATA"));
        assertEquals(20, stat(received, "NUM_MSGS_DUPLICATE"));
        assertEquals(0, stat(received, "NUM_MSGS_OUT_OF_ORDER"));
        assertEquals(0, stat(received, "NUM_MSGS_LOST"));
        assertEquals(0, stat(received, "NUM_MSGS_PAYLOAD_CORRUPT"));
        assertTrue(stat(received, "LATENCY_AVG_USEC") >= 0, received);
    }

    @Test
    void serverDecodesChunkedBodiesAcrossReadsAndAnswersEachRequestOfAConnection() throws Exception
    {
        int port = freePorts(1)[0];
        connected("RESTSERVER_PORT_LIST=" + port, "WANT_MSG_REFLECT=true");
        // The reflected responses: "hello" plus " world" makes 11 bytes, followed by the 3-byte
        // body of the pipelined second request.
        String expected = "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 11\r\n\r\nhello world"
                + "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 3\r\n\r\nabc";
        try (Socket socket = new Socket("127.0.0.1", port))
        {
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            // The chunk-size line "6\r" is cut off before its "\n", and the first chunk carries a
            // ";x=1" extension that must be ignored.
            out.write("POST /TOPIC/a HTTP/1.1\r\nContent-Type: text/plain\r\nTransfer-Encoding: chunked\r\n\r\n5;x=1\r\nhello\r\n6\r".getBytes());
            out.flush();
            // The pause lets the server read the first part on its own, so chunk decoding has to
            // resume across reads.
            Thread.sleep(100);
            // Ends the body with the last chunk and a trailer line, then sends a second request on
            // the same connection.
            out.write(("\n world\r\n0\r\nX-Trailer: t\r\n\r\nPOST /TOPIC/b HTTP/1.1\r\nContent-Type: text/plain\r\nContent-Length: 3\r\n\r\nabc").getBytes());
            out.flush();
            // readNBytes waits for exactly both responses, and the 5 s socket timeout turns a
            // missing byte into a failure instead of a hang. ISO-8859-1 maps each byte to one
            // char, so the lengths match.
            assertEquals(expected, new String(socket.getInputStream().readNBytes(expected.length()), StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    void publishedDestinationArrivesAsItsEncodedPath() throws Throwable
    {
        int port = freePorts(1)[0];
        connected("RESTSERVER_PORT_LIST=" + port, "WANT_MSG_DUMP=true");
        AbstractClientCollection publisher = connected("RESTCLIENT_MODE=HTTPCLIENT", "CLIENT_IP_ADDR=127.0.0.1:" + port);
        BasicMsgRep msg = new BasicMsgRep();
        // A space and a slash in a queue name. The server's dump must show the whole "/QUEUE/q
        // 1/x" path percent-encoded as one segment.
        msg.setDestinationString("q 1/x");
        msg.setDestinationType(DataTypes.PublisherDestinationsType.QUEUE);
        // The dumping server prints to standard output, which stdoutOf captures while the message
        // is published.
        String dumped = stdoutOf(() -> publisher.getClients().get(0).publishMsg(msg, 0));
        assertTrue(dumped.contains("Post-Request-URI  : \t\t%2FQUEUE%2Fq%201%2Fx\n"), dumped);
    }

    @Test
    void httpClientRequestReadsItsResponseOnceForTheWarningTheReplyAndTheDump() throws Exception
    {
        int[] ports = freePorts(2);
        connected("RESTSERVER_PORT_LIST=" + ports[0], "WANT_MSG_REFLECT=true");
        // This server answers every request with 503.
        connected("RESTSERVER_PORT_LIST=" + ports[1], "RESTSERVER_PROB_RESP=503,1");
        // With a dump wanted, the reflected reply must still come back whole.
        assertEquals("ping", connected("RESTCLIENT_MODE=HTTPCLIENT", "CLIENT_IP_ADDR=127.0.0.1:" + ports[0], "WANT_MSG_DUMP=true").getClients().get(0)
                .requestReply("svc/a", "ping"));
        // The reply to a request answered 503 is the body that server sends, not the text of the
        // request.
        assertEquals("SDKPerf-REST", connected("RESTCLIENT_MODE=HTTPCLIENT", "CLIENT_IP_ADDR=127.0.0.1:" + ports[1]).getClients().get(0)
                .requestReply("svc/a", "ping"));
    }

    /**
     * The separate-thread timeout of 30 s fails the test even if a read blocks forever.
     */
    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void socketPublisherEndsResponsesOfWholeBuffersAfterTheirContentLength() throws Exception
    {
        int port = freePorts(1)[0];
        connected("RESTSERVER_PORT_LIST=" + port, "WANT_MSG_REFLECT=true");
        // reflected, these bodies make responses of 1024 and 2048 bytes (80 and 81 bytes of header)
        assertEquals(4, stat(publish(port, "NUM_MSGS_TO_PUBLISH=4", "ATTACHMENT_SIZE_LIST=944,1967"), "TOTAL_MSGS_SENT"));
        // 944 bytes reflected make a 1024-byte response, checked once more through requestReply.
        String request = "x".repeat(944);
        assertEquals(request, connected("CLIENT_IP_ADDR=127.0.0.1:" + port).getClients().get(0).requestReply("T/req", request));
    }

    @Test
    void socketPublisherDumpsOnlyTheBytesOfEachResponse() throws Throwable
    {
        int port = freePorts(1)[0];
        connected("RESTSERVER_PORT_LIST=" + port, "WANT_MSG_REFLECT=true");
        // Attachments of 60 then 8 bytes. The dump must end right after the second response's
        // 8-byte body and contain no NUL characters anywhere.
        String dump = stdoutOf(() -> publish(port, "NUM_MSGS_TO_PUBLISH=2", "ATTACHMENT_SIZE_LIST=60,8", "WANT_MSG_DUMP=true"));
        assertTrue(!dump.contains("\0") && dump.endsWith("Content-Length: 8\r\n\r\nabcdefgh" + System.lineSeparator()), dump);
    }

    @Test
    void eachPublishedMessageCarriesTheReplyToOfItsOwnTopic() throws Exception
    {
        // Topics T/a and T/b each get their own reply-to, with the postfix appended and the result
        // encoded as one segment.
        assertEquals("Solace-Reply-To-Destination: /TOPIC/T%2Fa%2Freply\nSolace-Reply-To-Destination: /TOPIC/T%2Fb%2Freply\n",
                headersSent("Solace-Reply-To-Destination", "PUBLISH_TOPIC_LIST=T/a,T/b", "WANT_REPLY_TOPIC=true", "REPLY_TO_POSTFIX=/reply"));
    }

    @Test
    void aMessageWithoutXmlIsBinaryAfterOneWithXml() throws Exception
    {
        // XML sizes alternate 10 and 0, so the second message carries no XML and goes out as
        // octet-stream.
        assertEquals("Content-Type: text/xml\nContent-Type: application/octet-stream\n",
                headersSent("Content-Type", "XML_PAYLOAD_SIZE_LIST=10,0", "ATTACHMENT_SIZE_LIST=20"));
    }

    /** The header lines with the prefix of two messages that a socket publisher sends to a listener answering each with an empty 200. */
    private static String headersSent(String prefix, String... args) throws Exception
    {
        // A plain listener reads the raw requests of one connection on another thread while the
        // publisher runs in this one.
        try (ServerSocket listener = new ServerSocket(0))
        {
            CompletableFuture<String> headers = CompletableFuture.supplyAsync(() -> {
                StringBuilder seen = new StringBuilder();
                try (Socket socket = listener.accept())
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    // The Content-Length of the current request. It is reset after each request so
                    // that a request without one skips nothing.
                    int length = 0;
                    for (int requests = 0; requests < 2;)
                    {
                        String line = in.readLine();
                        seen.append(line.startsWith(prefix) ? line + "\n" : "");
                        length = line.startsWith("Content-Length: ") ? Integer.parseInt(line.substring(16)) : length;
                        // An empty line ends a request's headers. The body is then skipped by its
                        // Content-Length, which is the same count in chars and bytes under
                        // ISO-8859-1, and an empty 200 lets the publisher go on.
                        if (line.isEmpty())
                        {
                            requests++;
                            in.skip(length);
                            length = 0;
                            socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                        }
                    }
                }
                catch (IOException e)
                {
                    throw new UncheckedIOException(e);
                }
                return seen.toString();
            });
            // Two messages, to match the two requests the reader waits for. get returns the
            // collected lines once both are in.
            publish(listener.getLocalPort(), join(args, "NUM_MSGS_TO_PUBLISH=2"));
            return headers.get();
        }
    }

    @Test
    void socketPublisherSendsBasicCredentialsOfMultiByteCharacters() throws Exception
    {
        int port = freePorts(1)[0];
        // ü is one character but two bytes in UTF-8, so the credentials must be encoded the same
        // way on both sides for all 5 messages to be counted.
        AbstractClientCollection server = connected("RESTSERVER_PORT_LIST=" + port, "RESTSERVER_AUTH_USERNAME=jürgen", "RESTSERVER_AUTH_PASSWORD=pw");
        publish(port, "NUM_MSGS_TO_PUBLISH=5", "CLIENT_USERNAME=jürgen", "CLIENT_PASSWORD=pw");
        assertEquals(5, stat(end(server), "TOTAL_MSGS_RECVED"));
    }
}
