package com.dorlavan.pubsub.sdkperf.core;

import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.util.DataTypes;
import com.dorlavan.pubsub.sdkperf.util.Helpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.LockSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Publishes one client's messages: NUM_MSGS_TO_PUBLISH messages at MSG_RATE_PER_PUB messages per
 * second (0 = as fast as the client takes them), to the PUBLISH_TOPIC_LIST and PUBLISH_QUEUE_LIST
 * destinations in turn, with priorities drawn from MSG_PRIORITY_LIST (priority,weight pairs),
 * with attachments of the ATTACHMENT_SIZE_LIST sizes in turn or of a random size in
 * ATTACHMENT_SIZE_RANGE, and XML payloads of the XML_PAYLOAD_SIZE_LIST sizes. With TRANSACTION_SIZE,
 * every that many messages end a transaction of the client's publishing transacted session.
 */
public class SdkperfPubThread extends Thread
{
    private static final Log Trace = LogFactory.getLog(SdkperfPubThread.class);

    private final AbstractClient _client;
    private final int _pubIndex;
    private final long _numMsgs;
    private final int _rate;
    private final int _vectSize;
    private final int _transactionSize;
    private final int _rollbackInterval;
    private int _numTransactions;
    private final List<BasicMsgRep> _templates = new ArrayList<BasicMsgRep>();
    private AttachmentGenerator _attachmentGenerator;
    private MessagePriorityGenerator _priorityGenerator;
    /**
     * Set from another thread through stopPublishing; volatile so the loop in run sees it on its
     * next turn.
     */
    private volatile boolean _shutdown;
    /**
     * Only run writes _numSent, so += on the volatile field loses no counts, while other threads
     * read the latest total.
     */
    private volatile long _numSent;
    private volatile Exception _error;

    @SuppressWarnings("unchecked")
    public SdkperfPubThread(AbstractClient client, int pubIndex, RuntimeProperties rp)
    {
        super("PubThread-" + client.getIdStr() + "-" + pubIndex);
        _client = client;
        _pubIndex = pubIndex;
        _numMsgs = rp.getLongProperty("NUM_MSGS_TO_PUBLISH");
        _rate = rp.getIntegerProperty("MSG_RATE_PER_PUB");
        _vectSize = rp.getIntegerProperty("PUB_SEND_VECT_SIZE");
        _transactionSize = rp.getIntegerProperty("TRANSACTION_SIZE");
        _rollbackInterval = rp.getIntegerProperty("TRANSACTION_ROLLBACK_INTERVAL");

        // The topics, then the queues of PUBLISH_QUEUE_LIST
        List<String> dests = new ArrayList<String>();
        List<DataTypes.PublisherDestinationsType> destTypes = new ArrayList<DataTypes.PublisherDestinationsType>();
        for (DataTypes.PublisherDestinationsType type : DataTypes.PublisherDestinationsType.values())
        {
            List<String> names = (List<String>) rp.getProperty(type == DataTypes.PublisherDestinationsType.TOPIC ? "PUBLISH_TOPIC_LIST" : "PUBLISH_QUEUE_LIST");
            for (int i = 0; names != null && i < names.size(); i++)
            {
                dests.add(names.get(i));
                destTypes.add(type);
            }
        }
        List<Integer> sizes = (List<Integer>) rp.getProperty("ATTACHMENT_SIZE_LIST");
        List<Integer> range = (List<Integer>) rp.getProperty("ATTACHMENT_SIZE_RANGE");
        List<Integer> xmlSizes = (List<Integer>) rp.getProperty("XML_PAYLOAD_SIZE_LIST");
        if (range != null)
        {
            if (range.size() != 2 || range.get(0) < 0 || range.get(0) > range.get(1))
            {
                throw new IllegalArgumentException("ATTACHMENT_SIZE_RANGE must be min,max with 0 <= min <= max.");
            }
            _attachmentGenerator = new AttachmentGenerator(range.get(0), range.get(1));
        }
        if (rp.getProperty("MSG_PRIORITY_LIST") != null)
        {
            _priorityGenerator = new MessagePriorityGenerator((int[]) rp.getProperty("MSG_PRIORITY_LIST"));
        }

        // One template per combination in turn; the longest list sets how many there are. All
        // templates of a thread are one stream, so that their ids run 1, 2, 3...
        long streamId = ThreadLocalRandom.current().nextLong();
        // At least one destination is required, since i % dests.size() divides by zero otherwise.
        // Example: 3 destinations, 2 attachment sizes and no XML list give 3 templates, the third
        // using destination 2 and size 0 (2 % 2).
        int numTemplates = Math.max(dests.size(), Math.max(sizes == null ? 1 : sizes.size(), xmlSizes == null ? 1 : xmlSizes.size()));
        for (int i = 0; i < numTemplates; i++)
        {
            BasicMsgRep msgRep = new BasicMsgRep();
            msgRep.setDestinationString(dests.get(i % dests.size()));
            msgRep.setDestinationType(destTypes.get(i % dests.size()));
            msgRep.setMessageDeliveryMode((GenericMessageDeliveryMode) rp.getProperty("MSG_DELIVERY_MODE"));
            msgRep.setMqttQos(rp.getIntegerProperty("MQTT_PUBLISH_QOS"));
            msgRep.setReplyToDestination(client.getReplyToDestination());
            // A size of 0 or less leaves the template without an attachment.
            if (sizes != null && sizes.get(i % sizes.size()) > 0)
            {
                msgRep.setAttachmentBytes(Helpers.createGeneratedDoc(sizes.get(i % sizes.size())).getBytes(StandardCharsets.US_ASCII));
            }
            if (xmlSizes != null && xmlSizes.get(i % xmlSizes.size()) > 0)
            {
                msgRep.setXmlBytes(Helpers.createGeneratedDoc(xmlSizes.get(i % xmlSizes.size())).getBytes(StandardCharsets.US_ASCII));
            }
            msgRep.getToolData().setStreamId(streamId);
            _templates.add(msgRep);
        }
    }

    public long getNumSent()
    {
        return _numSent;
    }

    public Exception getError()
    {
        return _error;
    }

    public void stopPublishing()
    {
        _shutdown = true;
    }

    /**
     * The message to send as number msgNum (from 1): a copy of its template with its own id and
     * attachment.
     */
    private BasicMsgRep nextMsg(long msgNum)
    {
        // Templates repeat in order: with 3 templates, messages 1, 4 and 7 all use template 0.
        BasicMsgRep msgRep = _templates.get((int) ((msgNum - 1) % _templates.size())).clone();
        msgRep.getToolData().setMessageIdentifier(msgNum);
        if (_attachmentGenerator != null)
        {
            // A random size replaces the template's listed attachment on every message.
            msgRep.setAttachmentBytes(_attachmentGenerator.getRandomAttachment());
        }
        if (_priorityGenerator != null)
        {
            msgRep.setPriority(_priorityGenerator.getRandomPriority());
        }
        return msgRep;
    }

    @Override
    public void run()
    {
        // Example: rate 4 gives 250,000,000 ns between messages; a rate above 1,000,000,000
        // divides down to 0 and runs unpaced.
        long interMsgDelayNs = _rate > 0 ? 1000000000L / _rate : 0;
        long startTime = System.nanoTime();
        long msgNum = 0;
        try
        {
            while (!_shutdown && msgNum < _numMsgs)
            {
                if (interMsgDelayNs > 0)
                {
                    // The schedule is fixed from startTime, so sleep overshoot never accumulates.
                    // With vectors the wait is keyed on the first message of each vector, so
                    // 10-message vectors at rate 100 go out every 100 ms.
                    waitUntil(startTime + interMsgDelayNs * msgNum);
                }
                if (_vectSize > 0)
                {
                    List<BasicMsgRep> vect = new ArrayList<BasicMsgRep>();
                    // The last vector is short when _numMsgs is not a multiple of _vectSize.
                    while (vect.size() < _vectSize && msgNum < _numMsgs)
                    {
                        vect.add(nextMsg(++msgNum));
                    }
                    _client.publishSendMultiple(vect, _pubIndex);
                    _numSent += vect.size();
                }
                else
                {
                    _client.publishMsg(nextMsg(++msgNum), _pubIndex);
                    // A client that sends one call over several connections reports how many went
                    _numSent += Math.max(1, _client._numMsgsPubOffset);
                }
                // The final message always ends a transaction, so no tail is left open. With
                // vectors msgNum moves in steps of _vectSize, so a boundary is hit only where a
                // vector ends on a multiple: vectors of 3 with transactions of 5 end the first one
                // at 15.
                if (_transactionSize > 0 && (msgNum % _transactionSize == 0 || msgNum == _numMsgs))
                {
                    endTransaction();
                }
            }
        }
        catch (Exception e)
        {
            // Any failure ends this publisher; _numSent then counts only the calls that returned,
            // and the error is kept for getError.
            _error = e;
            Trace.error("CLIENT " + _client.getIdStr() + ": publish failed after " + _numSent + " messages: " + e.getMessage(), e);
        }
    }

    /**
     * Commits the messages sent since the last commit, or rolls them back every
     * TRANSACTION_ROLLBACK_INTERVAL-th time.
     */
    private void endTransaction() throws Exception
    {
        _numTransactions++;
        // Example: interval 3 rolls back transactions 3, 6 and 9 and commits the rest; an interval
        // of 0 never rolls back.
        boolean rollback = _rollbackInterval > 0 && _numTransactions % _rollbackInterval == 0;
        _client.commitTransactionOnCurrPub(_pubIndex, rollback);
        if (rollback)
        {
            _client.getRxStats().rollback();
        }
        else
        {
            _client.getRxStats().commit();
        }
    }

    /**
     * Sleeps until the given System.nanoTime(); a publisher behind its schedule does not sleep,
     * so it catches up.
     */
    static void waitUntil(long targetNanoTime)
    {
        long wait;
        // Looped because parkNanos may return before the time is up.
        while ((wait = targetNanoTime - System.nanoTime()) > 0)
        {
            LockSupport.parkNanos(wait);
        }
    }
}
