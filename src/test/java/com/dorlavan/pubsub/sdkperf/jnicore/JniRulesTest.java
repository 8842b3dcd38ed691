package com.dorlavan.pubsub.sdkperf.jnicore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorlavan.pubsub.sdkperf.config.EpConfigProperties;
import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.core.AbstractClient;
import com.dorlavan.pubsub.sdkperf.core.AbstractClientCollection;
import com.dorlavan.pubsub.sdkperf.core.BasicMsgRep;
import com.dorlavan.pubsub.sdkperf.core.GenericMessageDeliveryMode;
import com.dorlavan.pubsub.sdkperf.core.PerfStats.PerfStatType;
import com.dorlavan.pubsub.sdkperf.util.DataTypes;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The rules the JNI jobs rest on, through clients made and connected by the collection.
 */
class JniRulesTest
{
    static AbstractClientCollection connect(String... args) throws Exception
    {
        AbstractClientCollection c = create(args);
        c.connect();
        return c;
    }

    static AbstractClientCollection create(String... args) throws Exception
    {
        String[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = "API=JNI";
        AbstractClientCollection c = new AbstractClientCollection(RuntimeProperties.fromArgs(all));
        c.createClients(new PrintStream(new ByteArrayOutputStream()));
        return c;
    }

    static BasicMsgRep msg(String dest, DataTypes.PublisherDestinationsType type, GenericMessageDeliveryMode mode, Integer priority)
    {
        BasicMsgRep m = new BasicMsgRep();
        m.setDestinationString(dest);
        m.setDestinationType(type);
        m.setMessageDeliveryMode(mode);
        m.setPriority(priority);
        return m;
    }

    /** Waits up to 5 s for the client's count to reach atLeast; returns the count. */
    static long await(AbstractClient client, PerfStatType type, long atLeast) throws InterruptedException
    {
        for (int i = 0; i < 100 && client.getRxStats().getStat(type) < atLeast; i++)
        {
            Thread.sleep(50);
        }
        return client.getRxStats().getStat(type);
    }

    @Test
    void topicsMatchOnlyExactly() throws Exception
    {
        AbstractClientCollection c = connect("SUBSCRIBE_TOPIC_LIST=a/b");
        AbstractClient client = c.getClients().get(0);
        for (String topic : new String[] { "a/b/c", "a", "a/*", "a/>", "a/b" })
        {
            client.publishMsg(msg(topic, DataTypes.PublisherDestinationsType.TOPIC, GenericMessageDeliveryMode.DIRECT, null), 0);
        }
        // deliveries keep their order, so the others would have come before a/b
        assertEquals(1, await(client, PerfStatType.NUM_MSGS_RECEIVED, 1));
        c.close();
    }

    @Test
    void queueHandsOutHighestPriorityFirstAndTheClientCountsPriorityInversions() throws Exception
    {
        AbstractClientCollection c = connect("WANT_MSG_PRIORITY_ORDER_CHECK=true");
        AbstractClient client = c.getClients().get(0);
        for (int priority : new int[] { 1, 5, 9 })
        {
            client.publishMsg(msg("prio", DataTypes.PublisherDestinationsType.QUEUE, GenericMessageDeliveryMode.PERSISTENT, priority), 0);
        }
        EpConfigProperties ep = EpConfigProperties.fromRunProps(RuntimeProperties.fromArgs(new String[] { "WANT_MSG_PRIORITY_ORDER_CHECK=true" }),
                Arrays.asList("prio"));
        client.queueUpdate(ep);
        assertEquals(3, await(client, PerfStatType.NUM_MSGS_RECEIVED, 3));
        assertEquals(0, client.getRxStats().getStat(PerfStatType.NUM_MSGS_PRIORITY_OUT_OF_ORDER));

        // bound: each message goes out as it comes, so 9 after 1 is an inversion
        client.publishMsg(msg("prio", DataTypes.PublisherDestinationsType.QUEUE, GenericMessageDeliveryMode.PERSISTENT, 1), 0);
        client.publishMsg(msg("prio", DataTypes.PublisherDestinationsType.QUEUE, GenericMessageDeliveryMode.PERSISTENT, 9), 0);
        assertEquals(5, await(client, PerfStatType.NUM_MSGS_RECEIVED, 5));
        assertEquals(1, client.getRxStats().getStat(PerfStatType.NUM_MSGS_PRIORITY_OUT_OF_ORDER));
        c.close();
    }

    @Test
    void connectAndSendFailWithTheHostsSubCode() throws Exception
    {
        AbstractClientCollection first = connect("CLIENT_NAME_PREFIX=dup");
        AbstractClientCollection second = create("CLIENT_NAME_PREFIX=dup");
        JniClientException e = assertThrows(JniClientException.class, second::connect);
        assertEquals("CLIENT_NAME_IN_USE", e.getSubCodeStr());
        AbstractClient client = second.getClients().get(0);
        assertFalse(client.isConnected());
        e = assertThrows(JniClientException.class,
                () -> client.publishMsg(msg("t", DataTypes.PublisherDestinationsType.TOPIC, GenericMessageDeliveryMode.DIRECT, null), 0));
        assertEquals("NOT_CONNECTED", e.getSubCodeStr());
        first.close();
        second.close();
    }
}
