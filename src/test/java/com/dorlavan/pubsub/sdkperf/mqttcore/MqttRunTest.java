/*
 * Runs the program end to end against an embedded MQTT broker that is started once for the class
 * and closed after all of its tests. Each run puts the broker's address first in its arguments and
 * runs the program into a captured print stream. It returns the return code and the printed
 * statistics as one string, and the tests look in that string for exact stat lines. One test
 * drives a publisher thread of a hand-connected MQTT client directly, so that its pacing can be
 * timed.
 */
package com.dorlavan.pubsub.sdkperf.mqttcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.core.SdkPerf;
import com.dorlavan.pubsub.sdkperf.core.SdkperfPubThread;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MqttRunTest
{
    static MqttTestBroker broker;

    @BeforeAll
    static void startBroker() throws Exception
    {
        broker = new MqttTestBroker();
    }

    @AfterAll
    static void stopBroker()
    {
        broker.close();
    }

    /**
     * Puts the broker address first so that every run targets it. The result starts with
     * "rc=<code>" and then holds everything printed, so a failed assertion shows both in its
     * message.
     */
    static String run(String... args)
    {
        String[] all = new String[args.length + 1];
        all[0] = "CLIENT_IP_ADDR=" + broker.url();
        System.arraycopy(args, 0, all, 1, args.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int rc = SdkPerf.run(RuntimeProperties.fromArgs(all), new PrintStream(out));
        return "rc=" + rc + "\n" + out;
    }

    @Test
    void publishesAndReceivesWithSeveralClients()
    {
        // Two clients each publish 20 messages, 40 in all, with attachments alternating 10 and 30
        // bytes. That gives 20 messages of each size, and 20*10 + 20*30 = 800 bytes.
        String out = run("NUM_CLIENTS=2", "PUBLISH_TOPIC_LIST=t/1,t/2", "SUBSCRIBE_TOPIC_LIST=t/1,t/2", "NUM_MSGS_TO_PUBLISH=20",
                "MQTT_PUBLISH_QOS=1", "ATTACHMENT_SIZE_LIST=10,30");
        assertEquals(true, out.startsWith("rc=0"), out);
        assertEquals(true, out.contains("TOTAL_MSGS_SENT = 40\n"), out);
        assertEquals(true, out.contains("TOTAL_MSGS_SENT_QOS1 = 40\n"), out);
        assertEquals(true, out.contains("TOTAL_BYTES_SENT = 800\n"), out);
        // each client receives both clients' messages
        assertEquals(true, out.contains("TOTAL_MSGS_RECVED = 80\n"), out);
    }

    @Test
    void subscribesWithQosFromKeyOrAttachmentAndRefusesABadOne()
    {
        // The subscription QoS comes from MQTT_SUBSCRIBE_QOS here, and the ", qos 1," text is
        // looked for in the printed output.
        String out = run("PUBLISH_TOPIC_LIST=q/1", "SUBSCRIBE_TOPIC_LIST=q/1", "MQTT_SUBSCRIBE_QOS=1", "MQTT_PUBLISH_QOS=2",
                "NUM_MSGS_TO_PUBLISH=5", "ATTACHMENT_SIZE_RANGE=5,8");
        assertTrue(out.contains("TOTAL_MSGS_RECVED = 5\n"), out);
        assertTrue(out.contains("TOTAL_MSGS_SENT_QOS2 = 5\n"), out);
        assertTrue(out.contains(", qos 1,"), out);
        // Here the subscription QoS comes from the qos=2 attachment after the topic-end marker
        // instead of from the key.
        out = run("PUBLISH_TOPIC_LIST=q/2", "SUBSCRIBE_TOPIC_LIST=q/2<TOPIC_END/>qos=2", "MQTT_PUBLISH_QOS=2", "NUM_MSGS_TO_PUBLISH=3");
        assertTrue(out.contains(", qos 2,"), out);

        // Standard error is swapped for a buffer to capture the error message. It is restored in
        // finally so that later tests print normally even if the run throws.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldErr = System.err;
        System.setErr(new PrintStream(err));
        try
        {
            // qos=3 is outside the MQTT range of 0 to 2, so the run must end with return code 1
            // and name the whole topic string in its error.
            out = run("SUBSCRIBE_TOPIC_LIST=q/3<TOPIC_END/>qos=3", "RUN_TIME_MSEC=100");
        }
        finally
        {
            System.setErr(oldErr);
        }
        assertTrue(out.startsWith("rc=1"), out);
        assertTrue(err.toString().contains("Error: Invalid QoS value provided in topic: 'q/3<TOPIC_END/>qos=3'"), err.toString());
    }

    @Test
    void toolDataChecksPassThroughTheBroker()
    {
        String out = run("PUBLISH_TOPIC_LIST=d/1", "SUBSCRIBE_TOPIC_LIST=d/1", "NUM_MSGS_TO_PUBLISH=50", "MQTT_PUBLISH_QOS=1",
                "MQTT_SUBSCRIBE_QOS=1", "ATTACHMENT_SIZE_LIST=64", "WANT_LATENCY=true", "WANT_ORDER_CHECK=true",
                "WANT_PAYLOAD_CHECK=true", "WANT_LOSS_AND_DUPLICATE_DETECTION=true");
        assertTrue(out.contains("NUM_MSGS_WITH_TOOL_DATA = 50\n"), out);
        assertTrue(out.contains("NUM_MSGS_OUT_OF_ORDER = 0\nNUM_MSGS_DUPLICATE = 0\nNUM_MSGS_LOST = 0\nNUM_MSGS_PAYLOAD_CORRUPT = 0\n"), out);
        assertTrue(out.contains("LATENCY_AVG_USEC = "), out);
    }

    @Test
    void publisherKeepsItsRate() throws Exception
    {
        RuntimeProperties rp = RuntimeProperties.fromArgs(new String[] { "CLIENT_IP_ADDR=" + broker.url(),
                "PUBLISH_TOPIC_LIST=r/1", "NUM_MSGS_TO_PUBLISH=40", "MSG_RATE_PER_PUB=200" });
        // The client is initialised and connected by hand so that the publisher thread can be
        // timed on its own, without the rest of the program's run around it.
        MQTTClient client = new MQTTClient();
        client.init(rp, 1);
        client.connect();
        try
        {
            SdkperfPubThread pub = new SdkperfPubThread(client, 0, rp);
            long start = System.nanoTime();
            pub.start();
            pub.join();
            // Elapsed time in ms, from just before start to after join. The upper bound of 1500 ms
            // leaves slack for a slow machine.
            long elapsedMs = (System.nanoTime() - start) / 1000000;
            assertEquals(40, pub.getNumSent());
            // 40 messages at 200/s: the last one is due 195 ms after the first
            assertTrue(elapsedMs >= 195 && elapsedMs < 1500, "took " + elapsedMs + " ms");
        }
        finally
        {
            client.disconnect();
        }
    }
}
