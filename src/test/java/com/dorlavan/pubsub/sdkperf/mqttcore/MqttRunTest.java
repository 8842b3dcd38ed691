package com.dorlavan.pubsub.sdkperf.mqttcore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.core.SdkPerf;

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
        String out = run("NUM_CLIENTS=2", "PUBLISH_TOPIC_LIST=t/1,t/2", "SUBSCRIBE_TOPIC_LIST=t/1,t/2", "NUM_MSGS_TO_PUBLISH=20",
                "MQTT_PUBLISH_QOS=1", "ATTACHMENT_SIZE_LIST=10,30");
        assertEquals(true, out.startsWith("rc=0"), out);
        assertEquals(true, out.contains("TOTAL_MSGS_SENT = 40\n"), out);
        assertEquals(true, out.contains("TOTAL_MSGS_SENT_QOS1 = 40\n"), out);
        assertEquals(true, out.contains("TOTAL_BYTES_SENT = 800\n"), out);
        // each client receives both clients' messages
        assertEquals(true, out.contains("TOTAL_MSGS_RECVED = 80\n"), out);
    }
}
