/*
 * Round-trips the tool data that one MQTT client writes through a second client's messageArrived,
 * and reads the receive statistics that the checks update. The sender's settings switch on
 * latency, order, payload and loss checks; the receiver keeps defaults. Each test gets new clients
 * from setUp, so the counts start at zero.
 */
package com.dorlavan.pubsub.sdkperf.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.mqttcore.MQTTClient;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The tool data a publisher writes, read back by a receiver's processMessage: each check's verdict.
 */
class ToolDataCheckTest
{
    MQTTClient sender;
    MQTTClient receiver;

    @BeforeEach
    void setUp() throws Exception
    {
        RuntimeProperties rp = RuntimeProperties.fromArgs(new String[] { "WANT_LATENCY=true", "WANT_ORDER_CHECK=true",
                "WANT_PAYLOAD_CHECK=true", "WANT_LOSS_AND_DUPLICATE_DETECTION=true" });
        sender = new MQTTClient();
        sender.init(rp, 1);
        // the receiver runs the checks the sender's tool data asks for, whatever its own settings
        receiver = new MQTTClient();
        receiver.init(new RuntimeProperties(), 2);
    }

    byte[] encode(long id, int size)
    {
        BasicMsgRep msgRep = new BasicMsgRep();
        // A size of 0 sends no attachment at all, only the tool data.
        msgRep.setAttachmentBytes(size == 0 ? null : new byte[size]);
        msgRep.getToolData().setStreamId(7);
        msgRep.getToolData().setMessageIdentifier(id);
        // The returned length is the larger of the payload size and the encoded tool data, so a
        // size of 0 gives exactly ToolData.ENCODED_SIZE bytes.
        assertEquals(Math.max(size, ToolData.ENCODED_SIZE), sender.setToolDataAsAttachment(msgRep));
        return msgRep.getAttachmentBytes();
    }

    void receive(byte[]... payloads)
    {
        for (byte[] p : payloads)
        {
            // The topic string plays no part in the checks.
            receiver.messageArrived("t", new MqttMessage(p));
        }
    }

    long stat(PerfStats.PerfStatType type)
    {
        return receiver.getRxStats().getStat(type);
    }

    @Test
    void goodStreamPassesEveryCheck()
    {
        // Identifiers 1, 2 and 3 arrive in order, with three different payload sizes, including no
        // payload.
        receive(encode(1, 100), encode(2, 0), encode(3, 10));
        assertEquals(3, stat(PerfStats.PerfStatType.NUM_MSGS_WITH_TOOL_DATA));
        assertEquals(0, stat(PerfStats.PerfStatType.NUM_MSGS_OUT_OF_ORDER) + stat(PerfStats.PerfStatType.NUM_MSGS_DUPLICATE)
                + stat(PerfStats.PerfStatType.NUM_MSGS_LOST) + stat(PerfStats.PerfStatType.NUM_MSGS_PAYLOAD_CORRUPT));
        assertEquals(3, receiver.getRxStats().getLatencyCount());
        // Sender and receiver run in the same process just before the check, so the largest
        // latency must stay small.
        assertTrue(receiver.getRxStats().getLatencyMax() < 10000000);
    }

    @Test
    void gapCountsLostUntilTheMessageArrivesLate()
    {
        byte[] second = encode(2, 50);
        // Identifier 3 follows 1, so the gap at 2 counts one lost message; a gap alone is not
        // counted as out of order.
        receive(encode(1, 50), encode(3, 50), encode(4, 50));
        assertEquals(1, stat(PerfStats.PerfStatType.NUM_MSGS_LOST));
        assertEquals(0, stat(PerfStats.PerfStatType.NUM_MSGS_OUT_OF_ORDER));
        // Identifier 2 arriving late takes back the loss and counts one out-of-order message
        // instead.
        receive(second);
        assertEquals(0, stat(PerfStats.PerfStatType.NUM_MSGS_LOST));
        assertEquals(1, stat(PerfStats.PerfStatType.NUM_MSGS_OUT_OF_ORDER));
    }

    @Test
    void repeatedMessageIsADuplicate()
    {
        byte[] first = encode(1, 50);
        // Receiving 1, 2 and then 1 again counts one duplicate and nothing out of order.
        receive(first, encode(2, 50), first);
        assertEquals(1, stat(PerfStats.PerfStatType.NUM_MSGS_DUPLICATE));
        assertEquals(0, stat(PerfStats.PerfStatType.NUM_MSGS_OUT_OF_ORDER));
    }

    @Test
    void changedPayloadIsCorrupt()
    {
        byte[] msg = encode(1, 100);
        // Flipping one bit five bytes into the payload, just past the tool data, must make the
        // payload check fail.
        msg[ToolData.ENCODED_SIZE + 5] ^= 1;
        receive(msg);
        assertEquals(1, stat(PerfStats.PerfStatType.NUM_MSGS_PAYLOAD_CORRUPT));
    }

    @Test
    void messageWithoutToolDataIsOnlyCounted()
    {
        // Without tool data only the totals move: 2 messages and 100 + 5 = 105 bytes.
        receive(new byte[100], "hello".getBytes());
        assertEquals(2, stat(PerfStats.PerfStatType.NUM_MSGS_RECEIVED));
        assertEquals(105, stat(PerfStats.PerfStatType.NUM_BYTES_RECEIVED));
        assertEquals(0, stat(PerfStats.PerfStatType.NUM_MSGS_WITH_TOOL_DATA));
    }
}
