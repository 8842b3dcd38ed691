/*
 * Runs the whole tool in this JVM with the JNI API selected, one job per test, and checks what it
 * prints. run builds the argument list, sends System.out into a buffer for the length of the run,
 * and returns the exit code followed by the captured text. stat reads one "LABEL = n" statistics
 * line back out of that text. Each test chooses a mix of options and asserts counts worked out
 * from them, and the comments beside the asserts trace those numbers.
 */
package com.dorlavan.pubsub.sdkperf.jnicore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.core.SdkPerf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The JNI jobs, each one run as the program runs it, against the in-process stand-in host. The
 * host lives as long as the JVM, so each test uses its own queues.
 */
class JniRunTest
{
    /**
     * Puts API=JNI in slot 0 and the caller's arguments after it, so every run selects JNI. The
     * result starts with "rc=N" and a newline, which is why tests check startsWith("rc=0").
     * System.out is swapped for the run and put back in the finally block, even when the run
     * throws.
     */
    static String run(String... args)
    {
        String[] all = new String[args.length + 1];
        all[0] = "API=JNI";
        System.arraycopy(args, 0, all, 1, args.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream oldOut = System.out;
        // Message dumps go to System.out
        System.setOut(new PrintStream(out, true));
        try
        {
            // System.out is already the buffered stream here, so the tool's report and any message
            // dumps end up in the same buffer and keep their relative order.
            int rc = SdkPerf.run(RuntimeProperties.fromArgs(all), System.out);
            return "rc=" + rc + "\n" + out;
        }
        finally
        {
            // Without this restore, every later test and JUnit itself would keep writing into this
            // run's discarded buffer.
            System.setOut(oldOut);
        }
    }

    /**
     * MULTILINE lets ^ and $ match at each line, so only a whole line such as "TOTAL_MSGS_SENT =
     * 20" matches, and a minus sign is allowed. Only the first match is read. The labels passed in
     * are letters and underscores, which a regex takes literally.
     */
    static long stat(String out, String label)
    {
        Matcher m = Pattern.compile("^" + label + " = (-?\\d+)$", Pattern.MULTILINE).matcher(out);
        // An absent line reads as 0, so asserting 0 also passes when the tool never printed that
        // label.
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    @Test
    void connectsWithClientNamesAndPrintsCapabilitiesAndStatistics()
    {
        // Two clients each publish 10 messages to a/b and each subscribes to a/b. That gives 2 ×
        // 10 = 20 sent, and each client gets all 20, so 2 × 20 = 40 received.
        String out = run("NUM_CLIENTS=2", "CLIENT_NAME_PREFIX=perf", "CHANGE_CLIENT_NAMES_FLAG=true", "WANT_RTR_CAPABILITIES=true",
                "SUBSCRIBE_TOPIC_LIST=a/b", "PUBLISH_TOPIC_LIST=a/b", "NUM_MSGS_TO_PUBLISH=10");
        assertTrue(out.startsWith("rc=0\nsol-sdkperf-jni version"), out);
        assertTrue(out.contains("solclientj API details: [version: in-process stand-in]"), out);
        // The client name is the prefix followed by the client's index padded to six digits, here
        // the second client.
        assertTrue(out.contains("CLIENT perf000002: client name 'perf000002'\n"), out);
        assertTrue(out.contains("  TRANSACTED_SESSIONS = 1\n"), out);
        // One up event for each of the two sessions.
        assertEquals(2, stat(out, "SESSION_EVENT_UP_NOTICE"), out);
        assertEquals(20, stat(out, "RELIABLE_DIRECT_MSGS_SENT"), out);
        // each client receives both clients' messages
        assertEquals(40, stat(out, "TOTAL_MSGS_RECVED"), out);
    }

    @Test
    void publishesPersistentToTopicsAndQueuesInVectorsWithFlagsUserDataAndPriorities()
    {
        // The 60 messages alternate between topic t1 and queue q2, 30 each, and all 60 go out in a
        // single send vector of 60. The t1 subscription and the q2 flow together receive all 60.
        // The priority list starts with 7, and the dump shows 7 for the message it prints.
        String out = run("SUBSCRIBE_TOPIC_LIST=t1", "SUBSCRIBE_QUEUE_LIST=q2", "PUBLISH_TOPIC_LIST=t1", "PUBLISH_QUEUE_LIST=q2",
                "MSG_DELIVERY_MODE=PERSISTENT", "NUM_MSGS_TO_PUBLISH=60", "PUB_SEND_VECT_SIZE=60", "WANT_UD=true", "PUBLISH_COS=2",
                "PUBLISH_TO_ONE=true", "MSG_DMQ_ELIGIBLE=true", "MSG_TTL=60000", "MSG_ELIDING_ELIGIBLE=true", "MSG_PRIORITY_LIST=7,1",
                "ATTACHMENT_SIZE_LIST=50", "WANT_PAYLOAD_CHECK=true", "WANT_MSG_DUMP=true");
        assertEquals(60, stat(out, "RELIABLE_PERSISTENT_MSGS_SENT"), out);
        assertEquals(0, stat(out, "RELIABLE_PERSISTENT_MSGS_RESENT"), out);
        // Every message is persistent, so the persistent byte count must equal the total byte
        // count.
        assertEquals(stat(out, "TOTAL_BYTES_SENT"), stat(out, "RELIABLE_PERSISTENT_BYTES_SENT"), out);
        // One ack event for each of the 60 persistent messages sent.
        assertEquals(60, stat(out, "NUM_ACK_EVENTS"), out);
        assertEquals(60, stat(out, "NUM_MSGS_RECEIVED"), out);
        // the queue's 30 messages are acked by the flow
        assertEquals(30, stat(out, "RELIABLE_MSGS_RECVED_ACKED"), out);
        assertEquals(0, stat(out, "NUM_MSGS_PAYLOAD_CORRUPT"), out);
        assertTrue(out.contains("Destination:                  Queue 'q2'"), out);
        assertTrue(out.contains("Priority:                     7\nTTL:                          60000\nUser Data:                    17 bytes"), out);
    }

    @Test
    void everyPublisherSendsTheUserData()
    {
        // Two clients each publish 1000 messages to u11 and both subscribe to it, so 2 × 2000 =
        // 4000 messages arrive, and each dump shows the user data.
        String out = run("NUM_CLIENTS=2", "PUBLISH_TOPIC_LIST=u11", "SUBSCRIBE_TOPIC_LIST=u11", "NUM_MSGS_TO_PUBLISH=1000", "WANT_UD=true",
                "WANT_MSG_DUMP=true");
        assertTrue(out.startsWith("rc=0"));
        // Splitting on the dump text and subtracting one counts the matches. This works because
        // the statistics printed after the last dump keep the final piece from being empty.
        assertEquals(4000, out.split("User Data: +17 bytes").length - 1);
    }

    @Test
    void dropsHeldMessagesPastTheRedeliveryLimitWhenTheFlowUnbinds()
    {
        // With a redelivery limit of 0, messages still held unacked when the flow unbinds are not
        // delivered again. Round 1 receives 10 and round 2 publishes and receives its own 10,
        // which gives 20.
        String out = run("PROVISION_QUEUE_LIST=pq11", "PE_MAX_MSG_REDELIVERY=0", "SUBSCRIBE_QUEUE_LIST=pq11", "PUBLISH_QUEUE_LIST=pq11",
                "MSG_DELIVERY_MODE=PERSISTENT", "NUM_MSGS_TO_PUBLISH=10", "WANT_CLIENT_ACK=true", "SUB_MSG_QUEUE_DEPTH=20", "RECONNECT_AND_REPUBLISH=true");
        assertTrue(out.startsWith("rc=0"), out);
        // the 10 kept messages go at the unbind; the second round gets its own 10 only
        assertEquals(20, stat(out, "NUM_MSGS_RECEIVED"), out);
    }

    @Test
    void subscribesWithDispatchersRemovesAndReplaysSubscriptionsOnReconnect()
    {
        // "d1@t1" sends t1 through dispatcher d1 and "d2@@t2" sends t2 through the local
        // dispatcher d2. t2 is also subscribed plainly and t3 is subscribed and then removed. The
        // 30 messages spread over three topics, 10 each per round. Across two rounds that is 60
        // sent and 40 received (t1 and t2 only). A t2 message is counted once even though two
        // subscriptions match it.
        String out = run("SUBSCRIBE_TOPIC_LIST=d1@t1,d2@@t2,t2,t3", "UNSUBSCRIBE_TOPIC_LIST=t3", "PUBLISH_TOPIC_LIST=t1,t2,t3",
                "NUM_MSGS_TO_PUBLISH=30", "RECONNECT_AND_REPUBLISH=true");
        assertEquals(60, stat(out, "TOTAL_MSGS_SENT"), out);
        // t1 through d1, t2 through the local dispatcher d2, t3 removed; both rounds
        assertEquals(40, stat(out, "NUM_MSGS_RECEIVED"), out);
        assertTrue(out.contains("DEMUX d1 = 20\nDEMUX d2 = 20\n"), out);
    }

    @Test
    void bindsQueuesWithClientAckKeptMessagesAndRedeliversWhatWasNotAcked()
    {
        // 225 received = 100 in round 1, plus 100 new in round 2, plus the 25 redelivered (5
        // skipped by the ack thread and 20 kept in the depth-20 queue). Round 1 acks 100 − 25 =
        // 75.
        String out = run("SUBSCRIBE_QUEUE_LIST=q4", "PUBLISH_QUEUE_LIST=q4", "MSG_DELIVERY_MODE=NON_PERSISTENT", "NUM_MSGS_TO_PUBLISH=100",
                "WANT_CLIENT_ACK=true", "SUB_MSG_QUEUE_DEPTH=20", "WANT_CLIENT_ACK_THREAD=true", "CLIENT_ACK_SKIP_NUM=5",
                "AD_SUB_WINDOW_SIZE=30", "WANT_LOSS_AND_DUPLICATE_DETECTION=true", "RECONNECT_AND_REPUBLISH=true");
        // round 1: 5 skipped and 20 kept stay unacked and come back on the second bind
        assertEquals(225, stat(out, "NUM_MSGS_RECEIVED"), out);
        assertEquals(25, stat(out, "NUM_MSGS_REDELIVERED"), out);
        // Loss detection finds no gap, because every unacked message comes back on the second
        // bind.
        assertEquals(0, stat(out, "NUM_MSGS_LOST"), out);
        assertEquals(75 + 100, stat(out, "RELIABLE_MSGS_RECVED_ACKED"), out);
    }

    @Test
    void checksThePriorityOrderOfMessagesLeftUnacked()
    {
        // Priorities cycle 1, 1, 9, 1 over 200 persistent messages, and the ack skip count equals
        // the message count. The test only requires the order checker to flag at least one
        // message.
        String out = run("SUBSCRIBE_QUEUE_LIST=oq11", "PUBLISH_QUEUE_LIST=oq11", "MSG_DELIVERY_MODE=PERSISTENT", "NUM_MSGS_TO_PUBLISH=200",
                "MSG_PRIORITY_LIST=1,1,9,1", "WANT_MSG_PRIORITY_ORDER_CHECK=true", "WANT_CLIENT_ACK=true", "CLIENT_ACK_SKIP_NUM=200");
        assertTrue(stat(out, "NUM_MSGS_PRIORITY_OUT_OF_ORDER") > 0, out);
    }

    @Test
    void repliesWithDelayPublishesOnReceiveAndChecksToolData()
    {
        // 10 messages go to t1, each is reflected as a reply, and every one of the 20 received
        // messages is republished once to t2. That makes 10 + 10 + 20 = 40 sent. Only the original
        // 10 draw replies, and all 20 received carry tool data.
        String out = run("SUBSCRIBE_TOPIC_LIST=t1", "PUBLISH_TOPIC_LIST=t1", "NUM_MSGS_TO_PUBLISH=10", "WANT_MSG_REFLECT=true",
                "WANT_REPLY_TOPIC=true", "MESSAGE_REPLY_DELAY_LIST=5,20", "NUM_MSG_PUB_ON_RCV=1", "PUB_ON_RCV_TOPIC=t2",
                "WANT_PAYLOAD_CHECK=true", "WANT_LATENCY=true");
        // 10 messages and their 10 replies, each republished once to t2
        assertEquals(20, stat(out, "NUM_MSGS_RECEIVED"), out);
        assertEquals(10, stat(out, "NUM_MSGS_REPLIED"), out);
        assertEquals(20, stat(out, "NUM_MSGS_PUB_ON_RCV"), out);
        assertEquals(40, stat(out, "TOTAL_MSGS_SENT"), out);
        assertEquals(20, stat(out, "NUM_MSGS_WITH_TOOL_DATA"), out);
        assertEquals(0, stat(out, "NUM_MSGS_PAYLOAD_CORRUPT"), out);
        assertTrue(out.contains("LATENCY_AVG_USEC = "), out);
    }

    @Test
    void acksEveryQueuedMessageItRepliesToWithoutDelay()
    {
        String out = run("SUBSCRIBE_QUEUE_LIST=rq15", "PUBLISH_QUEUE_LIST=rq15", "MSG_DELIVERY_MODE=PERSISTENT", "NUM_MSGS_TO_PUBLISH=20000",
                "WANT_MSG_REFLECT=true", "WANT_REPLY_TOPIC=true", "MESSAGE_REPLY_DELAY_LIST=0", "WANT_CLIENT_ACK=true");
        // a reply without delay may destroy the message before the callback acks it
        assertEquals(20000, stat(out, "RELIABLE_MSGS_RECVED_ACKED"), out);
    }

    @Test
    void bindsDurableAndTemporaryEndpointsRepliesToATemporaryQueueAndUnsubscribes()
    {
        // One durable topic endpoint and two temporary topic endpoints subscribe to e6, and a
        // temporary queue is created. In round 1 each of the 10 messages lands on three endpoints,
        // giving 30. Every delivery draws a reply that comes back on a temporary reply queue, so
        // received is twice the replies: 2 × 40 = 80.
        String out = run("SUBSCRIBE_DTE_LIST=dte6", "SUBSCRIBE_DTE_TOPIC_LIST=e6", "SUBSCRIBE_SELECTOR_LIST=x = 1", "NUM_TEMP_QUEUES=1",
                "NUM_TEMP_TOPIC_ENDPOINTS=2", "TEMP_ENDPOINT_TOPIC_LIST=e6", "WANT_DTE_UNSUBSCRIBE=true", "PUBLISH_TOPIC_LIST=e6",
                "MSG_DELIVERY_MODE=PERSISTENT", "NUM_MSGS_TO_PUBLISH=10", "WANT_MSG_REFLECT=true", "WANT_REPLY_TEMPORARY_QUEUE=true",
                "RECONNECT_AND_REPUBLISH=true");
        // Temporary endpoint names begin with #TEMP/queue/ for queues and #TEMP/te/ for topic
        // endpoints.
        assertTrue(out.contains("temporary endpoint(s) [#TEMP/queue/"), out);
        assertTrue(out.contains("temporary endpoint(s) [#TEMP/te/"), out);
        // round 1: the topic endpoint and both temporary ones hold each message; round 2, after
        // the reconnect, the topic endpoint alone; every one is replied to, on a new reply queue
        assertEquals(30 + 10, stat(out, "NUM_MSGS_REPLIED"), out);
        assertEquals(2 * (30 + 10), stat(out, "NUM_MSGS_RECEIVED"), out);
        // WANT_DTE_UNSUBSCRIBE makes one successful topic-endpoint unsubscribe.
        assertEquals(1, stat(out, "SESSION_EVENT_TE_UNSUBSCRIBE_OK"), out);
    }

    @Test
    void provisionsAQueueAndMapsTopicsOntoIt()
    {
        // Each of the two clients sends 30 messages. Destinations m1, m2 and pq6 and sizes 500,
        // 500 and 2000 advance together, so each destination gets 10 messages. The 10 going
        // straight to pq6 are 2000 bytes, over PE_MAX_MSG_SIZE=1000, and are nacked: 2 × 10 = 20
        // nacks. The m1 and m2 messages are mapped onto the queue: 2 × 20 = 40 received. The 20 m2
        // messages pass through d9.
        String out = run("NUM_CLIENTS=2", "PROVISION_QUEUE_LIST=pq6", "PE_ACCESS_TYPE=ACCESSTYPE_NONEXCLUSIVE", "PE_MAX_MSG_SIZE=1000",
                "PE_PERMISSION=c", "PE_QUOTA_MB=1", "PE_MAX_MSG_REDELIVERY=2", "PE_RESPECT_TTL=true", "PE_DISCARD_NOTIFY_SENDER=1",
                "SUBSCRIBE_QUEUE_LIST=pq6", "WANT_ACTIVE_FLOW_INDICATION=true", "MAP_TOPIC_QUEUE=pq6", "MAP_TOPIC_LIST=m1,d9@m2",
                "PUBLISH_TOPIC_LIST=m1,m2", "PUBLISH_QUEUE_LIST=pq6", "ATTACHMENT_SIZE_LIST=500,500,2000", "MSG_DELIVERY_MODE=PERSISTENT",
                "NUM_MSGS_TO_PUBLISH=30");
        assertTrue(out.startsWith("rc=0"), out);
        // non-exclusive: both clients' flows are active
        assertTrue(out.contains("CLIENT 000002: flow 'pq6' active flow indication: ACTIVE"), out);
        // m1 and m2 land on the queue, m2 through the flow's dispatcher; 2000 bytes are too big
        assertEquals(40, stat(out, "NUM_MSGS_RECEIVED"), out);
        assertTrue(out.contains("DEMUX d9 = 20\n"), out);
        assertEquals(20, stat(out, "NUM_NACK_EVENTS"), out);
    }

    @Test
    void requestsAReplyAndTimesOutWithoutReplier()
    {
        // Both clients subscribe to svc and reflect what they receive. Client 1's request comes
        // back with its own text, and the non-ASCII character checks that the text round-trips
        // unchanged.
        String out = run("NUM_CLIENTS=2", "SUBSCRIBE_TOPIC_LIST=svc", "WANT_MSG_REFLECT=true", "REQUEST_TOPIC=svc", "REQUEST_TEXT=h\u00e9llo",
                "RUN_TIME_MSEC=100");
        assertTrue(out.contains("CLIENT 000001: request 'h\u00e9llo' on 'svc': reply 'h\u00e9llo'"), out);
        assertEquals(1, stat(out, "REPLIES_RECVED"), out);
        // In this run nothing subscribes to svc, so the default request text 'request' gets no
        // reply and counts as one timeout.
        out = run("REQUEST_TOPIC=svc", "RUN_TIME_MSEC=100");
        assertTrue(out.contains("CLIENT 000001: request 'request' on 'svc': no reply"), out);
        assertEquals(1, stat(out, "REQUESTS_TIMED_OUT"), out);
    }

    @Test
    void browsesAQueue()
    {
        // Ten persistent messages are queued on bq6 and all ten are browsed. Browsed messages
        // count as received.
        String out = run("PUBLISH_QUEUE_LIST=bq6", "MSG_DELIVERY_MODE=PERSISTENT", "NUM_MSGS_TO_PUBLISH=10", "BROWSE_QUEUE_LIST=bq6",
                "NUM_BROWSE_MSGS=10", "BROWSE_DELETE_FREQUENCY=3");
        assertTrue(out.contains("CLIENT 000001: browsed 10 message(s) on 'bq6'"), out);
        assertEquals(10, stat(out, "NUM_MSGS_RECEIVED"), out);
    }

    @Test
    void browsesIntoABufferDeletingEveryNthOfTheWholeCount()
    {
        // Each client queues 9 messages, 18 in total. The first client browses 12 and deletes
        // every third one (3, 6, 9, 12), which leaves 14, so the second client can still browse
        // 12.
        String out = run("NUM_CLIENTS=2", "PUBLISH_QUEUE_LIST=bq11", "MSG_DELIVERY_MODE=PERSISTENT", "NUM_MSGS_TO_PUBLISH=9",
                "BROWSE_QUEUE_LIST=bq11", "NUM_BROWSE_MSGS=12", "BROWSE_DELETE_FREQUENCY=3", "BROWSE_MSG_BUFFER_SIZE=1");
        // the first client deletes 4 of the 12 it browses
        assertTrue(out.contains("CLIENT 000002: browsed 12 message(s) on 'bq11'"), out);
    }

    @Test
    void publishesAndReceivesInTransactionsRollingBackEveryThird()
    {
        // Sending: 30 messages make 6 transactions of 5. The 3rd and 6th roll back, so 20 are
        // delivered and 4 commit. Receiving: those 20 make transactions of 5, and the 3rd rolls
        // back and its 5 are redelivered. That is 25 received in 5 transactions, with 4 commits
        // and 1 rollback.
        String out = run("TRANSACTION_SIZE=5", "TRANSACTION_ROLLBACK_INTERVAL=3", "PUBLISH_QUEUE_LIST=tq6", "SUBSCRIBE_QUEUE_LIST=tq6",
                "MSG_DELIVERY_MODE=PERSISTENT", "NUM_MSGS_TO_PUBLISH=30");
        // sent: 6 transactions of 5, the 3rd and 6th rolled back; received: 4 of 5, the 3rd rolled back and redelivered
        assertEquals(20, stat(out, "TOTAL_MSGS_SENT"), out);
        assertEquals(25, stat(out, "NUM_MSGS_RECEIVED"), out);
        assertEquals(4 + 4, stat(out, "NUM_TRANSACTIONS_COMMITTED"), out);
        assertEquals(2 + 1, stat(out, "NUM_TRANSACTIONS_ROLLED_BACK"), out);
    }

    @Test
    void requestsTheCacheAfterPublishing()
    {
        // 20 messages go to c6, and the cache keeps at most 5 per topic, so the c6 request returns
        // 5 cached messages and succeeds. The request for c6/none finds nothing.
        String out = run("PUBLISH_TOPIC_LIST=c6", "NUM_MSGS_TO_PUBLISH=20", "CACHE_PROP_NAME=cache1", "CACHE_PROP_MAX_MSGS_PER_TOPIC=5",
                "CACHE_PROP_TIMEOUT_IN_MSEC=300", "CACHE_REQUEST_TOPIC_LIST=c6,c6/none", "WANT_MSG_DUMP=true");
        assertEquals(5, stat(out, "CACHED_MSGS_RECVED"), out);
        assertEquals(1, stat(out, "NUM_CACHE_REQ_OK"), out);
        // with nothing cached, FULFILL waits for live data until the timeout
        assertEquals(1, stat(out, "NUM_CACHE_REQ_INCOMP_TIMEOUT"), out);
        assertTrue(out.contains("Cache Status:                 CACHED"), out);
    }

    @Test
    void bindsAtARateAndFlapsFlows()
    {
        // Two clients bind five queues each at 20 binds per second. Each queue is exclusive, so
        // each of its two flows prints one indication, and the counts come to 5 active and 5
        // inactive.
        String out = run("NUM_CLIENTS=2", "SUBSCRIBE_QUEUE_LIST=r1,r2,r3,r4,r5", "BIND_RATE=20", "WANT_ACTIVE_FLOW_INDICATION=true",
                "RUN_TIME_MSEC=100");
        Matcher m = Pattern.compile("2 bind thread\\(s\\) done in (\\d+) ms").matcher(out);
        assertTrue(m.find(), out);
        // the 5th bind waits until 4/20 s after the first
        assertTrue(Long.parseLong(m.group(1)) >= 200, out);
        // exclusive queues: of the two clients' flows, the first bound is active
        assertEquals(5, out.split("indication: ACTIVE\n", -1).length - 1, out);
        assertEquals(5, out.split("indication: INACTIVE\n", -1).length - 1, out);
        // bind the three, unbind them, bind, unbind: the queues end without a flow
        out = run("SUBSCRIBE_QUEUE_LIST=f6,f7,f8", "FLOW_FLAP_COUNT=12", "PUBLISH_QUEUE_LIST=f6,f7,f8", "MSG_DELIVERY_MODE=PERSISTENT",
                "NUM_MSGS_TO_PUBLISH=6");
        assertEquals(0, stat(out, "NUM_MSGS_RECEIVED"), out);
    }
}
