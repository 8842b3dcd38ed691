/*
 * Checks the MQTT client's connection options, reconnect behaviour and receive hooks against
 * brokers embedded in the test process. Some tests run the whole tool through run and read its
 * exit code and printed statistics. Others build an MQTTClient directly with connect and subscribe
 * and poll its statistics with waitFor. One shared broker is started before all tests and closed
 * after them. Tests that need credentials, TLS or a broker restart open their own broker in
 * try-with-resources.
 */
package com.dorlavan.pubsub.sdkperf.mqttcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlavan.pubsub.sdkperf.config.EpConfigProperties;
import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.core.AbstractWrappedMessage;
import com.dorlavan.pubsub.sdkperf.core.BasicMsgRep;
import com.dorlavan.pubsub.sdkperf.core.GenericStatType;
import com.dorlavan.pubsub.sdkperf.core.SdkPerf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The MQTT connection options, reconnect and the receive-side hooks, against embedded brokers.
 */
class MqttOptionsTest
{
    static MqttTestBroker broker;
    static String host;

    @BeforeAll
    static void startBroker() throws Exception
    {
        broker = new MqttTestBroker();
        // Stored as a ready-made CLIENT_IP_ADDR argument so tests can pass it straight to run or
        // connect.
        host = "CLIENT_IP_ADDR=" + broker.url();
    }

    @AfterAll
    static void stopBroker()
    {
        broker.close();
    }

    /** One run in this process: "rc=N", then what it printed to standard output and error. */
    static String run(String... args)
    {
        // Standard error goes into the same buffer as standard output, so "Error: ..." lines can
        // be asserted on, and both streams are restored in the finally block.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(buf, true), oldOut = System.out, oldErr = System.err;
        System.setOut(ps);
        System.setErr(ps);
        try
        {
            return "rc=" + SdkPerf.run(RuntimeProperties.fromArgs(args), ps) + "\n" + buf;
        }
        finally
        {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
    }

    static MQTTClient connect(MQTTClient c, String... args) throws Exception
    {
        // init must come before connect. The returned client is the one passed in, which lets
        // tests create, connect and keep it in one expression.
        c.init(RuntimeProperties.fromArgs(args), 1);
        c.connect();
        return c;
    }

    static void subscribe(MQTTClient c, String topic) throws Exception
    {
        // Builds an endpoint config that adds one subscription. The topic may carry an option
        // suffix such as "<TOPIC_END/>qos=1", as the tests pass.
        EpConfigProperties ep = new EpConfigProperties();
        ep.setSubscriptions(List.of(topic));
        ep.setIsAdding(true);
        c.subscriptionUpdate(ep);
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException
    {
        // Polls every 50 ms for up to 15 s and fails with "timed out" when the deadline passes. A
        // condition that is already true returns at once.
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean())
        {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    static long received(MQTTClient c)
    {
        try
        {
            // The checked exception is rethrown unchecked so this call can be used inside a
            // BooleanSupplier lambda.
            return c.getSdkStat(GenericStatType.TOTAL_MSGS_RECVED);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    static int freePort() throws Exception
    {
        // Port 0 makes the OS choose a free port, and the socket closes before the port is
        // returned. The tests use it both as a host with no listener and as the TLS port.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    @Test
    void credentialsAreAcceptedOrRefused() throws Exception
    {
        Path pw = Files.createTempFile("passwd", ".txt");
        // The password file entry is the user name, a colon, and the lowercase hex SHA-256 of the
        // password.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("s3cret".getBytes(StandardCharsets.UTF_8));
        Files.writeString(pw, "alice:" + HexFormat.of().formatHex(hash) + "\n");
        Properties p = new Properties();
        p.setProperty("allow_anonymous", "false");
        p.setProperty("password_file", pw.toString());
        try (MqttTestBroker secured = new MqttTestBroker(p))
        {
            String[] args = { "CLIENT_IP_ADDR=" + secured.url(), "CLIENT_USERNAME=alice", "CLIENT_PASSWORD=s3cret", "PUBLISH_TOPIC_LIST=c/1",
                    "SUBSCRIBE_TOPIC_LIST=c/1", "NUM_MSGS_TO_PUBLISH=3" };
            String out = run(args);
            assertTrue(out.startsWith("rc=0") && out.contains("TOTAL_MSGS_RECVED = 3\n"), out);
            // Only the password entry changes, so the refused run differs from the accepted one in
            // that alone.
            args[2] = "CLIENT_PASSWORD=wrong";
            out = run(args);
            assertTrue(out.startsWith("rc=1") && out.contains("Error: Bad user name or password"), out);
        }
    }

    @Test
    void durableSessionRetainAndWill() throws Exception
    {
        // A non-clean connect keeps the session and its QoS 1 subscription after the 100 ms run
        // ends. The same name prefix brings the next run back to that session.
        String[] durable = { host, "CLIENT_NAME_PREFIX=dur", "MQTT_WANT_CLEAN_CONNECT=false", "KEEPALIVE_INTERVAL_MSEC=5000", "RUN_TIME_MSEC=100",
                "SUBSCRIBE_TOPIC_LIST=s/dur<TOPIC_END/>qos=1" };
        run(durable);
        // Published while the durable client is away: its session keeps them for it
        run(host, "PUBLISH_TOPIC_LIST=s/dur", "MQTT_PUBLISH_QOS=1", "NUM_MSGS_TO_PUBLISH=4");
        String out = run(durable);
        assertTrue(out.contains("TOTAL_MSGS_RECVED = 4\n"), out);

        // A later subscriber gets the retained message (the embedded broker keeps no QoS 0 one,
        // and hands it on without the retained flag)
        run(host, "PUBLISH_TOPIC_LIST=s/ret", "MQTT_WANT_PUBLISH_RETAIN=true", "MQTT_PUBLISH_QOS=1", "NUM_MSGS_TO_PUBLISH=1",
                "ATTACHMENT_SIZE_LIST=7");
        // 7 bytes received means the late subscriber got the retained message's 7-byte attachment.
        out = run(host, "SUBSCRIBE_TOPIC_LIST=s/ret", "RUN_TIME_MSEC=100");
        assertTrue(out.contains("TOTAL_BYTES_RECVED = 7\n"), out);

        // The connection drops without a DISCONNECT: the broker publishes the will
        MQTTClient sub = connect(new MQTTClient(), host, "MQTT_SUBSCRIBE_QOS=1");
        subscribe(sub, "s/will");
        // The will is 16 bytes, QoS 1 and retained. With zero reconnect attempts the client does
        // not come back after the drop.
        MQTTClient c = connect(new MQTTClient(), host, "MQTT_WILL_TOPIC=s/will", "MQTT_WILL_MSG_SIZE=16", "MQTT_WILL_QOS=1",
                "MQTT_WILL_RETAINED=true", "RECONNECT_ATTEMPTS=0");
        // Reflection reaches the private Paho client. disconnectForcibly with sendDisconnectPacket
        // false closes the connection without a DISCONNECT packet, which is what makes the broker
        // publish the will.
        Field f = MQTTClient.class.getDeclaredField("_mqttClient");
        f.setAccessible(true);
        ((MqttAsyncClient) f.get(c)).disconnectForcibly(0, 0, false);
        c.destroy();
        // The single message expected is the will, so its size and QoS are checked next.
        waitFor(() -> received(sub) == 1);
        assertEquals(16, sub.getSdkStat(GenericStatType.TOTAL_BYTES_RECVED));
        assertTrue(sub.getLastMessageDetails().toString().contains(", qos 1,"), sub.getLastMessageDetails().toString());
        sub.disconnect();
        sub.destroy();
    }

    /**
     * Runs the JDK keytool to make a PKCS12 store holding an EC key pair. The certificate has
     * CN=broker, the given subject alternative name, and a two-day validity, and the store
     * password is brokerpw. A non-zero exit fails the test.
     */
    static Path keyStore(String san) throws Exception
    {
        Path ks = Files.createTempDirectory("tls").resolve("broker.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "broker", "-keyalg", "EC",
                "-dname", "CN=broker", "-ext", "san=" + san, "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.toString(),
                "-storepass", "brokerpw").inheritIO().start();
        assertEquals(0, p.waitFor());
        return ks;
    }

    static MqttTestBroker tlsBroker(Path ks, int sslPort, boolean needClientAuth) throws Exception
    {
        Properties p = new Properties();
        p.setProperty("ssl_port", Integer.toString(sslPort));
        p.setProperty("jks_path", ks.toString());
        p.setProperty("key_store_type", "pkcs12");
        p.setProperty("key_store_password", "brokerpw");
        p.setProperty("key_manager_password", "brokerpw");
        // needClientAuth decides whether a client must present a certificate of its own.
        p.setProperty("need_client_auth", Boolean.toString(needClientAuth));
        return new MqttTestBroker(p);
    }

    @Test
    void hostListAndTls() throws Exception
    {
        // The first host is down, the second one takes the connection
        String out = run("CLIENT_IP_ADDR=tcp://127.0.0.1:" + freePort() + "," + broker.url(), "PUBLISH_TOPIC_LIST=h/1",
                "SUBSCRIBE_TOPIC_LIST=h/1", "NUM_MSGS_TO_PUBLISH=3");
        // The first address has nothing listening, and the run still connects through the second
        // and gets its 3 messages.
        assertTrue(out.startsWith("rc=0") && out.contains("TOTAL_MSGS_RECVED = 3\n"), out);

        // The broker's key store also serves as the client's trust store and, since the broker
        // trusts the certificates in its key store, as the client's own key store
        Path ks = keyStore("ip:127.0.0.1");
        int sslPort = freePort();
        try (MqttTestBroker tls = tlsBroker(ks, sslPort, true))
        {
            String[] args = { "CLIENT_IP_ADDR=mqtts://127.0.0.1:" + sslPort, "SSL_TRUST_STORE=" + ks, "SSL_TRUST_STORE_PASSWORD=brokerpw",
                    "SSL_KEY_STORE=" + ks, "SSL_KEY_STORE_PASSWORD=brokerpw", "SSL_PROTOCOL=TLSv1.2", "PUBLISH_TOPIC_LIST=h/2",
                    "SUBSCRIBE_TOPIC_LIST=h/2", "NUM_MSGS_TO_PUBLISH=3" };
            out = run(args);
            assertTrue(out.startsWith("rc=0") && out.contains("TOTAL_MSGS_RECVED = 3\n"), out);
            // Without a trust store the broker's certificate is not trusted
            args[1] = "SSL_TRUST_STORE_DIR=none";
            // With SSL_TRUST_STORE_DIR=none in place of the trust store, the handshake fails and
            // the run ends with rc=1.
            assertTrue(run(args).startsWith("rc=1"));
        }

        // Without validation neither the certificate nor the host name it gives is checked
        sslPort = freePort();
        try (MqttTestBroker tls = tlsBroker(keyStore("dns:broker.invalid"), sslPort, false))
        {
            out = run("CLIENT_IP_ADDR=ssl://127.0.0.1:" + sslPort, "SSL_VALIDATE_CERTIFICATE=false", "PUBLISH_TOPIC_LIST=h/3",
                    "SUBSCRIBE_TOPIC_LIST=h/3", "NUM_MSGS_TO_PUBLISH=3");
            assertTrue(out.startsWith("rc=0") && out.contains("TOTAL_MSGS_RECVED = 3\n"), out);
        }
    }

    @Test
    void reconnectsWithItsSubscriptionsOrGivesUp() throws Exception
    {
        // This test uses its own broker because it stops and restarts it, and the shared one must
        // stay up for the other tests.
        try (MqttTestBroker restarted = new MqttTestBroker())
        {
            String url = "CLIENT_IP_ADDR=" + restarted.url();
            // Subscription memory plus up to 100 reconnects at 100 ms let the client come back
            // after the restart and subscribe to r/1 again. The 3 messages published afterwards
            // show it did.
            MQTTClient c = connect(new MQTTClient(), url, "WANT_SUBSCRIPTION_MEMORY=true", "RECONNECT_ATTEMPTS=100", "RECONNECT_INTERVAL_MSEC=100");
            subscribe(c, "r/1");
            restarted.stop();
            waitFor(() -> !c.isConnected());
            restarted.start();
            waitFor(c::isConnected);
            run(url, "PUBLISH_TOPIC_LIST=r/1", "NUM_MSGS_TO_PUBLISH=3");
            waitFor(() -> received(c) == 3);
            c.disconnect();
            c.destroy();

            // The subscribe count is taken before the run starts, so the wait below detects this
            // run's own subscribe.
            int subscribes = restarted.numSubscribes();
            // A one-element array lets the lambda on the other thread hand back the output. join
            // makes its write visible before it is read.
            String[] out = new String[1];
            // The 4 s run time outlasts the broker stop, and only 2 attempts at 100 ms are
            // allowed, so the run gives up and ends with rc=1 and the disconnected state.
            Thread t = new Thread(() -> out[0] = run(url, "SUBSCRIBE_TOPIC_LIST=r/1", "RECONNECT_ATTEMPTS=2", "RECONNECT_INTERVAL_MSEC=100",
                    "RUN_TIME_MSEC=4000"));
            t.start();
            // stop the broker once the run has subscribed, and its subscription has been answered
            waitFor(() -> restarted.numSubscribes() > subscribes);
            Thread.sleep(300);
            restarted.stop();
            t.join();
            assertTrue(out[0].startsWith("rc=1") && out[0].contains("state: CLIENT_STATE_DISCONNECTED")
                    && out[0].contains("Error: not every client is connected"), out[0]);
        }
    }

    @Test
    void receivedMessagesGoThroughTheHooks() throws Exception
    {
        // The overridden reflectMsg only counts calls, so the test sees how many received messages
        // reach the reflect hook.
        AtomicInteger reflected = new AtomicInteger();
        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        PrintStream oldOut = System.out;
        // This client publishes the p/in messages and also receives the p/copy republications. 3
        // messages × NUM_MSG_PUB_ON_RCV 2 = 6 copies.
        MQTTClient copies = connect(new MQTTClient(), host);
        subscribe(copies, "p/copy");
        MQTTClient c = connect(new MQTTClient()
        {
            @Override
            public void reflectMsg(AbstractWrappedMessage wrappedMsg)
            {
                reflected.incrementAndGet();
            }
        }, host, "WANT_MSG_DUMP=true", "WANT_MSG_REFLECT=true", "NUM_MSG_PUB_ON_RCV=2", "PUB_ON_RCV_TOPIC=p/copy<TOPIC_END/>qos=0");
        subscribe(c, "p/in<TOPIC_END/>qos=1");
        BasicMsgRep msg = new BasicMsgRep();
        msg.setDestinationString("p/in");
        msg.setMqttQos(1);
        msg.setAttachmentBytes(new byte[5]);
        // Output is captured only after both clients connect, so the buffer holds the dumps made
        // while the messages flow.
        System.setOut(new PrintStream(dump, true));
        try
        {
            for (int i = 0; i < 3; i++)
            {
                copies.publishMsg(msg.clone(), 0);
            }
            // Waiting for all 6 copies means c has received all 3 messages.
            waitFor(() -> received(copies) == 6);
        }
        finally
        {
            System.setOut(oldOut);
            c.disconnect();
            c.destroy();
            copies.disconnect();
            copies.destroy();
        }
        assertEquals(3, reflected.get());
        // One dump per message c received, each showing topic p/in, the 5-byte attachment and QoS
        // 1.
        assertEquals(3, dump.toString().split("MQTT message \\[topic: 'p/in'; attachment length: 5; QoS: 1\\]").length - 1, dump.toString());
        assertTrue(c.getLastMessageDetails().toString().contains("qos 1, retained false"), c.getLastMessageDetails().toString());
    }

    @Test
    void refusesABadHostPrefixOrQos()
    {
        // A host with the smf prefix is refused before any connection is made.
        String out = run("CLIENT_IP_ADDR=smf://127.0.0.1:1", "RUN_TIME_MSEC=100");
        assertTrue(out.startsWith("rc=1") && out.contains("Error: Cannot send mqtt messages using the smf protocol."), out);
        // QoS 3 is outside MQTT's range of 0 to 2, so the run sends nothing and ends with rc=1.
        out = run(host, "PUBLISH_TOPIC_LIST=q/9", "MQTT_PUBLISH_QOS=3", "NUM_MSGS_TO_PUBLISH=1");
        assertTrue(out.startsWith("rc=1") && out.contains("TOTAL_MSGS_SENT = 0\n"), out);
    }
}
