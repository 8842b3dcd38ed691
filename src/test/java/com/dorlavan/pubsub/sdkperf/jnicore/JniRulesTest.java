/*
 * Runs the JNI client against its host through AbstractClientCollection, with every collection
 * forced to API=JNI. Messages are published and received by the same client, and the tests wait on
 * its receive statistics. The covered rules are exact topic matching, priority order on queues,
 * connect and send failure sub-codes, transactions, cache request outcomes, browsing with deletes,
 * and flow and message handle cleanup. Tests that connect close their collection at the end.
 */
package com.dorlavan.pubsub.sdkperf.jnicore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlavan.pubsub.sdkperf.config.EpConfigProperties;
import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.core.AbstractCacheLiveDataAction;
import com.dorlavan.pubsub.sdkperf.core.AbstractClient;
import com.dorlavan.pubsub.sdkperf.core.AbstractClientCollection;
import com.dorlavan.pubsub.sdkperf.core.BasicMsgRep;
import com.dorlavan.pubsub.sdkperf.core.GenericMessageDeliveryMode;
import com.dorlavan.pubsub.sdkperf.core.PerfStats.PerfStatType;
import com.dorlavan.pubsub.sdkperf.core.TransactionResultUnknownException;
import com.dorlavan.pubsub.sdkperf.core.TransactionRollbackException;
import com.dorlavan.pubsub.sdkperf.util.DataTypes;
import com.dorlavan.solclientj.core.handle.FlowHandle;
import com.dorlavan.solclientj.core.handle.MessageHandle;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;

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
        // API=JNI goes last in the argument list.
        String[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = "API=JNI";
        AbstractClientCollection c = new AbstractClientCollection(RuntimeProperties.fromArgs(all));
        // Client output goes to a buffer that is never read.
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
        // At most 100 waits of 50 ms; the count is returned even when it never reaches atLeast, so
        // the caller's assertEquals shows the real value.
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
            // The three messages are queued before any flow is bound to "prio", so the queue holds
            // them together.
            client.publishMsg(msg("prio", DataTypes.PublisherDestinationsType.QUEUE, GenericMessageDeliveryMode.PERSISTENT, priority), 0);
        }
        EpConfigProperties ep = EpConfigProperties.fromRunProps(RuntimeProperties.fromArgs(new String[] { "WANT_MSG_PRIORITY_ORDER_CHECK=true" }),
                Arrays.asList("prio"));
        // Binding the flow delivers them as 9, 5, 1, highest priority first, so no inversion is
        // counted.
        client.queueUpdate(ep);
        assertEquals(3, await(client, PerfStatType.NUM_MSGS_RECEIVED, 3));
        assertEquals(0, client.getRxStats().getStat(PerfStatType.NUM_MSGS_PRIORITY_OUT_OF_ORDER));

        // bound: each message goes out as it comes, so 9 after 1 is an inversion
        client.publishMsg(msg("prio", DataTypes.PublisherDestinationsType.QUEUE, GenericMessageDeliveryMode.PERSISTENT, 1), 0);
        client.publishMsg(msg("prio", DataTypes.PublisherDestinationsType.QUEUE, GenericMessageDeliveryMode.PERSISTENT, 9), 0);
        // Five in total: the first three plus the two just sent.
        assertEquals(5, await(client, PerfStatType.NUM_MSGS_RECEIVED, 5));
        assertEquals(1, client.getRxStats().getStat(PerfStatType.NUM_MSGS_PRIORITY_OUT_OF_ORDER));
        c.close();
    }

    @Test
    void connectAndSendFailWithTheHostsSubCode() throws Exception
    {
        AbstractClientCollection first = connect("CLIENT_NAME_PREFIX=dup");
        AbstractClientCollection second = create("CLIENT_NAME_PREFIX=dup");
        // Both collections use the same name prefix, so the second connect must fail with
        // CLIENT_NAME_IN_USE.
        JniClientException e = assertThrows(JniClientException.class, second::connect);
        assertEquals("CLIENT_NAME_IN_USE", e.getSubCodeStr());
        AbstractClient client = second.getClients().get(0);
        assertFalse(client.isConnected());
        // After the failed connect the client is not connected, and sending fails with
        // NOT_CONNECTED instead of being dropped.
        e = assertThrows(JniClientException.class,
                () -> client.publishMsg(msg("t", DataTypes.PublisherDestinationsType.TOPIC, GenericMessageDeliveryMode.DIRECT, null), 0));
        assertEquals("NOT_CONNECTED", e.getSubCodeStr());
        first.close();
        second.close();
    }

    @Test
    void transactedSendsAppearOnCommitAndLostOrUnknownCommitsRaiseTheTransactionExceptions() throws Exception
    {
        AbstractClientCollection c = connect();
        JniClient client = (JniClient) c.getClients().get(0);
        String name = client.openTransactedSession(new RuntimeProperties());
        // Points publisher 0 at the named transacted session, so its sends wait for a commit.
        client.publishPropsUpdateNotify(0, name);
        EpConfigProperties ep = EpConfigProperties.fromRunProps(new RuntimeProperties(), Arrays.asList("txq"));
        ep.setTransactedSessionName(name);
        client.queueUpdate(ep);
        client.publishMsg(msg("txq", DataTypes.PublisherDestinationsType.QUEUE, GenericMessageDeliveryMode.PERSISTENT, null), 0);
        // Gives a send outside a transaction time to arrive; nothing must have arrived before the
        // commit.
        Thread.sleep(200);
        assertEquals(0, client.getRxStats().getStat(PerfStatType.NUM_MSGS_RECEIVED));
        client.commitTransactionOnCurrPub(0, false);
        assertEquals(1, await(client, PerfStatType.NUM_MSGS_RECEIVED, 1));

        // the flow that received the message in this transaction goes away before the commit
        ep.setIsAdding(false);
        // Removing the flow makes the commit roll back, and the JNI sub-code travels as the
        // exception's cause.
        client.queueUpdate(ep);
        TransactionRollbackException rolledBack = assertThrows(TransactionRollbackException.class, () -> client.commitTransactionOnCurrPub(0, false));
        assertEquals("TRANSACTION_ROLLED_BACK", ((JniClientException) rolledBack.getCause()).getSubCodeStr());

        // With the session disconnected, the commit's outcome cannot be known, which surfaces as
        // TransactionResultUnknownException.
        client._sessionHandle.disconnect();
        assertThrows(TransactionResultUnknownException.class, () -> client.commitTransactionOnCurrPub(0, false));
        c.close();
    }

    @Test
    void cacheRequestsWithoutDataEndIncompleteAsNoDataOrCancelled() throws Exception
    {
        AbstractClientCollection c = connect("CACHE_PROP_NAME=cache1");
        AbstractClient client = c.getClients().get(0);
        // A topic with no cached data ends as incomplete with no data, and that is counted by the
        // time the call returns.
        client.cacheRequest(Arrays.asList("none/1"), false, -1, -1, AbstractCacheLiveDataAction.QUEUE, true);
        assertEquals(1, client.getRxStats().getStat(PerfStatType.NUM_CACHE_REQ_INCOMP_NODATA));
        client.cacheRequest(Arrays.asList("none/2"), true, -1, -1, AbstractCacheLiveDataAction.FULFILL, false);
        // The second request is still outstanding when it is cancelled, so it ends as cancelled;
        // each request counts one response.
        client.cancelCacheRequests();
        assertEquals(1, await(client, PerfStatType.NUM_CACHE_REQ_INCOMP_CANCELLED, 1));
        assertEquals(2, client.getRxStats().getStat(PerfStatType.NUM_CACHE_RESP_RECV));
        c.close();
    }

    @Test
    void browsingLeavesMessagesButDeletesEveryNth() throws Exception
    {
        AbstractClientCollection c = connect();
        AbstractClient client = c.getClients().get(0);
        for (int i = 0; i < 6; i++)
        {
            client.publishMsg(msg("brq", DataTypes.PublisherDestinationsType.QUEUE, GenericMessageDeliveryMode.PERSISTENT, null), 0);
        }
        // A browser on brq deleting every 2nd message: of the 6 browsed, 3 are deleted and 3 stay
        // on the queue.
        client.createBrowsers(Arrays.asList("brq"), null, 2, 0);
        for (int i = 0; i < 6; i++)
        {
            assertTrue(client.browseMsg(0));
        }
        client.deleteBrowsers();
        // Binding a consumer flow to brq delivers the 3 messages that browsing left.
        client.queueUpdate(EpConfigProperties.fromRunProps(new RuntimeProperties(), Arrays.asList("brq")));
        // 6 browsed, then the 3 not deleted
        assertEquals(9, await(client, PerfStatType.NUM_MSGS_RECEIVED, 9));
        c.close();
    }

    @Test
    void disconnectDestroysTheFlowsOfDurableEndpoints() throws Exception
    {
        // The count of live flows before the test, since other tests may leave flows of their own.
        int live = FlowHandle.liveFlows();
        AbstractClientCollection c = connect("SUBSCRIBE_QUEUE_LIST=dq21", "SUBSCRIBE_DTE_LIST=dte21", "SUBSCRIBE_DTE_TOPIC_LIST=de21");
        // Two more flows, one for the queue and one for the DTE; the DTE topic list adds no flow
        // of its own.
        assertEquals(live + 2, FlowHandle.liveFlows());
        c.getClients().get(0).disconnect();
        // Disconnecting the client must destroy both flows.
        assertEquals(live, FlowHandle.liveFlows());
        c.close();
    }

    @Test
    void sendingAVectorFreesItsMessages() throws Exception
    {
        AbstractClientCollection c = connect();
        int live = MessageHandle.liveMessages();
        // Sends the same message 60 times in one call; afterwards the live message count must be
        // back where it started.
        c.getClients().get(0).publishSendMultiple(
                Collections.nCopies(60, msg("v21", DataTypes.PublisherDestinationsType.TOPIC, GenericMessageDeliveryMode.DIRECT, null)), 0);
        assertEquals(live, MessageHandle.liveMessages());
        c.close();
    }
}
