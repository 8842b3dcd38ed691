/*
 * Base class for one messaging-API client: subclasses implement connect, publish, subscribe,
 * transaction and browse operations, and they pass each received message into processMessage.
 * Receiving counts messages and bytes, then decodes the tool data from the attachment, or has the
 * subclass read it from message properties. It then checks latency, payload integrity, order, loss
 * and duplicates against per-stream state, and after that optionally dumps the message, records
 * its details, replies and republishes. On send, setToolDataAsAttachment writes the same tool data
 * in front of the attachment. init must run before any message is processed, because it sets the
 * properties, the tool-data settings and the reply and republish options that the receive path
 * reads.
 */
package com.dorlavan.pubsub.sdkperf.core;

import com.dorlavan.pubsub.sdkperf.config.EpConfigProperties;
import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.util.DataTypes;

import java.time.Instant;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One client of a messaging API. The subclasses implement the API's operations; this class holds
 * the state the core shares with them and the receive path every API's messages go through:
 * counting, the tool data checks, message dump, reply, publish on receive and the last message's
 * details.
 */
public abstract class AbstractClient
{
    private static final Log Trace = LogFactory.getLog(AbstractClient.class);

    /**
     * init points _rxProps and _txProps at the same object, and it does the same for the two
     * ToolDataProps fields.
     */
    protected RuntimeProperties _rxProps;
    protected RuntimeProperties _txProps;
    protected ToolDataProps _rxToolDataProps;
    protected ToolDataProps _txToolDataProps;
    protected PerfStats _stats = new PerfStats();
    protected String _clientIdStr;
    protected int _clientIdInt;
    /**
     * Volatile so that state changes made on one thread are seen by isConnected on another thread.
     */
    protected volatile ChannelState _channelState = ChannelState.CLIENT_STATE_DISCONNECTED;
    protected int _numPubPerSession = 1;
    protected boolean _wantStopOnError;
    protected volatile boolean _asyncExceptionOccurred;
    protected boolean _wantUserPropToolData;
    protected boolean _wantPublishFlags;
    protected Exception _lastErrorResponse;
    protected MessageDetails _lastMessageDetails = new MessageDetails();
    protected AbstractClientCollection _clientCollection;
    protected boolean _isStartPub;
    protected long _numMsgPub;
    protected long _numMsgsPubOffset;

    private boolean _wantMsgDump;
    /**
     * MESSAGE_REPLY_DELAY_LIST, which may be null; reply indexes it round-robin through
     * _replyDelayIndex.
     */
    private List<Integer> _replyDelays;
    private int _replyDelayIndex;
    /**
     * Created on the first delayed reply and shut down by destroy.
     */
    private ScheduledExecutorService _replyScheduler;
    private String _pubOnRcvTopic;

    /**
     * Per publishing stream: the highest message id received and every id seen.
     */
    private static class StreamState
    {
        /**
         * Starts at 0, so the first message of a new stream with id 5 counts ids 1 to 4 as lost.
         */
        long _lastId;
        /**
         * Indexed by the message id cast to int, and set for every id received, whether in order
         * or not.
         */
        BitSet _seen = new BitSet();
    }

    /**
     * Guarded by its own monitor, which both checkToolData and resetStats take.
     */
    private final Map<Long, StreamState> _streams = new HashMap<Long, StreamState>();

    public AbstractClient()
    {
    }

    /**
     * Takes the run's settings and this client's id; _clientCollection must be set before.
     */
    @SuppressWarnings("unchecked")
    public void init(RuntimeProperties rp, int clientIdInt) throws Exception
    {
        _rxProps = rp;
        _txProps = rp;
        _rxToolDataProps = new ToolDataProps(rp);
        _txToolDataProps = _rxToolDataProps;
        _clientIdInt = clientIdInt;
        _clientIdStr = ClientFactory.generateClientName(rp, clientIdInt);
        // The five publish keys all default to null, so this is true only when at least one of
        // them was set.
        _wantPublishFlags = rp.getProperty("PUBLISH_COS") != null || rp.getProperty("PUBLISH_TO_ONE") != null
                || rp.getProperty("MSG_DMQ_ELIGIBLE") != null || rp.getProperty("MSG_TTL") != null
                || rp.getProperty("MSG_ELIDING_ELIGIBLE") != null;
        // WANT_MSG_DUMP defaults to false, so the unboxing here gets a value unless the key was
        // set to null through setProperty.
        _wantMsgDump = rp.getBooleanProperty("WANT_MSG_DUMP");
        _replyDelays = (List<Integer>) rp.getProperty("MESSAGE_REPLY_DELAY_LIST");
        _pubOnRcvTopic = rp.getStringProperty("PUB_ON_RCV_TOPIC");
    }

    public boolean isConnected()
    {
        return _channelState == ChannelState.CLIENT_STATE_CONNECTED;
    }

    public ChannelState getChannelState()
    {
        return _channelState;
    }

    public boolean getWantStopOnError()
    {
        return _wantStopOnError;
    }

    public String getIdStr()
    {
        return _clientIdStr;
    }

    public PerfStats getRxStats()
    {
        return _stats;
    }

    public MessageDetails getLastMessageDetails()
    {
        return _lastMessageDetails;
    }

    /**
     * A reply-to destination configured for this client; none here, the APIs add their own.
     */
    public String getReplyToDestination()
    {
        return null;
    }

    public void resetStats()
    {
        _stats.reset();
        // Clearing under the same lock as checkToolData means a check in progress sees either the
        // old stream state or none. Each stream then starts again from _lastId 0.
        synchronized (_streams)
        {
            _streams.clear();
        }
    }

    public void destroy()
    {
        if (_replyScheduler != null)
        {
            // shutdownNow drops any delayed replies that have not yet run.
            _replyScheduler.shutdownNow();
        }
    }

    public void logExceptionAsError(Exception e)
    {
        Trace.error("CLIENT " + _clientIdStr + ": " + e.getMessage(), e);
    }

    /**
     * Records the API's details of the last message received; APIs that have any override it.
     */
    public void setLastMessageDetails(AbstractWrappedMessage message)
    {
    }

    /**
     * A context of this client's API for another client; APIs without contexts have none.
     */
    public Object cloneToApiSpecificContext(Object context)
    {
        return null;
    }

    public void destroyApiSpecificContext(Object context)
    {
    }

    public void setContext(Object context)
    {
    }

    /**
     * Writes the message's tool data in front of its attachment: into the first bytes when the
     * attachment is large enough, else into a new attachment of the tool data's size, padded with
     * zeros. Returns the attachment's size.
     */
    protected int setToolDataAsAttachment(BasicMsgRep msgRep)
    {
        // The flags come from the send side's settings and tell the receiver which checks to run
        // on this message.
        ToolData td = msgRep.getToolData();
        int flags = 0;
        if (_txToolDataProps.WANT_PAYLOAD_CHECK)
        {
            flags |= ToolData.FLAG_PAYLOAD_CHECK;
        }
        if (_txToolDataProps.WANT_ORDER_CHECK)
        {
            flags |= ToolData.FLAG_ORDER_CHECK;
        }
        if (_txToolDataProps.WANT_LATENCY)
        {
            flags |= ToolData.FLAG_LATENCY;
            // The send time is stamped just before encoding, so the receiver's latency also covers
            // the time spent encoding, publishing and receiving.
            td.setSendTimeMicros(nowMicros());
        }
        if (_txToolDataProps.WANT_LOSS_AND_DUPLICATE_DETECTION)
        {
            flags |= ToolData.FLAG_LOSS_AND_DUPLICATE_DETECTION;
        }

        byte[] attachment = msgRep.getAttachmentBytes();
        // A null attachment or one shorter than ENCODED_SIZE is replaced by a new ENCODED_SIZE
        // array. The old bytes are copied to its start and the rest stays zero, and the message is
        // given this new array.
        if (attachment == null || attachment.length < ToolData.ENCODED_SIZE)
        {
            byte[] padded = new byte[ToolData.ENCODED_SIZE];
            if (attachment != null)
            {
                System.arraycopy(attachment, 0, padded, 0, attachment.length);
            }
            attachment = padded;
            msgRep.setAttachmentBytes(attachment);
        }
        // encode writes the tool data into the front of the array, overwriting the caller's bytes
        // there when the attachment was already large enough.
        td.encode(attachment, flags);
        return attachment.length;
    }

    private static long nowMicros()
    {
        Instant now = Instant.now();
        // For example, 3 seconds and 2,500,000 nanoseconds give 3,002,500 microseconds.
        return now.getEpochSecond() * 1000000L + now.getNano() / 1000;
    }

    public void processMessage(AbstractWrappedMessage msg)
    {
        // A new ToolData is made for each message, so no decoded state carries over from one
        // message to the next.
        processMessage(msg, new ToolData());
    }

    /**
     * The receive path of every API. The message and tool data may be reused by the caller once
     * this returns, so nothing keeps them unless the message owns its handle (reply delay).
     */
    protected void processMessage(AbstractWrappedMessage msg, ToolData toolData)
    {
        _stats.incStat(PerfStats.PerfStatType.NUM_MSGS_RECEIVED, 1);
        byte[] attachment = msg.getAttachmentBytes();
        byte[] xml = msg.hasXml() ? msg.getXmlBytes() : null;
        // Counts the attachment and XML lengths, each taken as 0 when absent.
        _stats.incStat(PerfStats.PerfStatType.NUM_BYTES_RECEIVED,
                (attachment == null ? 0 : attachment.length) + (xml == null ? 0 : xml.length));

        // A negative value means no tool data to check. It stays -1 in the properties branch, and
        // decode's result decides it in the attachment branch.
        int flags = -1;
        if (_wantUserPropToolData)
        {
            readToolDataFromProperties(msg, toolData);
        }
        else
        {
            flags = toolData.decode(attachment);
        }
        if (flags >= 0)
        {
            checkToolData(msg, toolData, flags, attachment);
        }

        if (_wantMsgDump)
        {
            System.out.println("^^^^^^^^^^ CLIENT " + _clientIdStr + ": message received ^^^^^^^^^^");
            System.out.println(msg.dump());
        }

        // Details are recorded before the reply and republish steps, so they describe this message
        // even if one of those steps fails and logs.
        setLastMessageDetails(msg);

        if (_rxToolDataProps.CLIENT_MODE == DataTypes.ClientModeType.REPLY)
        {
            reply(msg);
        }

        // Republishing needs both a positive count and a configured topic; PUB_ON_RCV_TOPIC
        // defaults to null.
        if (_rxToolDataProps.NUM_MSG_PUB_ON_RCV > 0 && _pubOnRcvTopic != null)
        {
            republish(msg, attachment);
        }
    }

    private void checkToolData(AbstractWrappedMessage msg, ToolData td, int flags, byte[] attachment)
    {
        _stats.incStat(PerfStats.PerfStatType.NUM_MSGS_WITH_TOOL_DATA, 1);

        if ((flags & ToolData.FLAG_LATENCY) != 0)
        {
            // Math.max clamps to 0 a negative difference, which occurs when the sender's clock is
            // ahead of this host's.
            _stats.addLatency(Math.max(0, nowMicros() - td.getSendTimeMicros()));
        }

        if ((flags & ToolData.FLAG_PAYLOAD_CHECK) != 0 && !td.isPayloadIntact(attachment))
        {
            _stats.incStat(PerfStats.PerfStatType.NUM_MSGS_PAYLOAD_CORRUPT, 1);
            Trace.warn("CLIENT " + _clientIdStr + ": corrupt payload in message " + td.getMessageIdentifier());
        }

        boolean orderCheck = (flags & ToolData.FLAG_ORDER_CHECK) != 0;
        boolean lossCheck = (flags & ToolData.FLAG_LOSS_AND_DUPLICATE_DETECTION) != 0;
        if (!orderCheck && !lossCheck)
        {
            return;
        }
        long id = td.getMessageIdentifier();
        synchronized (_streams)
        {
            // Each publishing stream keeps its own last id and set of seen ids, so ids from
            // different publishers do not interfere.
            StreamState stream = _streams.computeIfAbsent(td.getStreamId(), k -> new StreamState());
            // A gap is counted as lost at once. For example, with a last id of 5, id 8 adds 2 lost
            // messages (6 and 7) and sets the last id to 8.
            if (id > stream._lastId)
            {
                if (lossCheck)
                {
                    // Ids between the last one and this one are missing, until they arrive late
                    _stats.incStat(PerfStats.PerfStatType.NUM_MSGS_LOST, id - stream._lastId - 1);
                }
                stream._lastId = id;
            }
            else if (stream._seen.get((int) id))
            {
                if (msg.getRedelivered())
                {
                    _stats.incStat(PerfStats.PerfStatType.NUM_MSGS_REDELIVERED, 1);
                }
                else
                {
                    _stats.incStat(PerfStats.PerfStatType.NUM_MSGS_DUPLICATE, 1);
                    Trace.warn("CLIENT " + _clientIdStr + ": duplicate message " + id);
                }
            }
            else
            {
                // An id at or below the last one that was never seen arrived late. Continuing the
                // example, id 6 after 8 counts as one out-of-order message and takes back one of
                // the two lost, leaving 1.
                if (orderCheck)
                {
                    _stats.incStat(PerfStats.PerfStatType.NUM_MSGS_OUT_OF_ORDER, 1);
                    Trace.warn("CLIENT " + _clientIdStr + ": message " + id + " out of order, after " + stream._lastId);
                }
                if (lossCheck)
                {
                    _stats.incStat(PerfStats.PerfStatType.NUM_MSGS_LOST, -1);
                }
            }
            stream._seen.set((int) id);
        }
    }

    /**
     * Sends the message back to its reply-to: at once, or after the next delay of
     * MESSAGE_REPLY_DELAY_LIST, when the message owns its handle.
     */
    private void reply(final AbstractWrappedMessage msg)
    {
        // The count needs a reply-to destination, but reflectMsg is called either way.
        if (msg.hasReplyToDestination())
        {
            _stats.incStat(PerfStats.PerfStatType.NUM_MSGS_REPLIED, 1);
        }
        if (!_rxToolDataProps.WANT_REPLY_DELAY)
        {
            reflect(msg);
            return;
        }
        int delay;
        // Locking makes creating the scheduler once and taking the next delay index safe when
        // several receive threads reply at the same time.
        synchronized (this)
        {
            if (_replyScheduler == null)
            {
                _replyScheduler = Executors.newSingleThreadScheduledExecutor();
            }
            // Delays repeat round-robin; with [10, 50] the replies wait 10, 50, 10 ms and so on.
            // The list must not be empty here, since its size is the divisor.
            delay = _replyDelays.get(_replyDelayIndex++ % _replyDelays.size());
        }
        // The single scheduler thread runs delayed replies one at a time, in order of when they
        // are due.
        _replyScheduler.schedule(() -> reflect(msg), delay, TimeUnit.MILLISECONDS);
    }

    private void reflect(AbstractWrappedMessage msg)
    {
        try
        {
            // Exceptions are logged, not thrown, so one failed reply stops neither the receive
            // path nor the scheduler thread.
            reflectMsg(msg);
        }
        catch (Exception e)
        {
            logExceptionAsError(e);
        }
    }

    /**
     * Publishes NUM_MSG_PUB_ON_RCV copies of the received attachment to PUB_ON_RCV_TOPIC through
     * the producer the API set on the message.
     */
    private void republish(AbstractWrappedMessage msg, byte[] attachment)
    {
        BasicMsgRep msgRep = new BasicMsgRep();
        msgRep.setDestinationString(_pubOnRcvTopic);
        // The cast holds because MSG_DELIVERY_MODE is registered with GenericMessageDeliveryMode
        // as its enum class.
        msgRep.setMessageDeliveryMode((GenericMessageDeliveryMode) _rxProps.getProperty("MSG_DELIVERY_MODE"));
        for (int i = 0; i < _rxToolDataProps.NUM_MSG_PUB_ON_RCV; i++)
        {
            try
            {
                // Each copy gets its own clone of the template and of the attachment, because the
                // caller may reuse the received message's bytes once processMessage returns.
                BasicMsgRep copy = msgRep.clone();
                copy.setAttachmentBytes(attachment == null ? null : attachment.clone());
                publishOnReceive(msg.getProducerOnReceive(), copy);
                // Counted only after publishOnReceive returns without error. A failed copy is
                // logged and the loop goes on to the next one.
                _stats.incStat(PerfStats.PerfStatType.NUM_MSGS_PUB_ON_RCV, 1);
            }
            catch (Exception e)
            {
                logExceptionAsError(e);
            }
        }
    }

    public long getSdkStat(GenericStatType statName) throws Exception
    {
        // Returns 0 for every statistic unless an API overrides it.
        return 0;
    }

    public abstract String getFormattedVersionInfo();

    public abstract void connect() throws Exception;

    public abstract void disconnect() throws Exception;

    public abstract void start() throws Exception;

    public abstract void stop() throws Exception;

    public abstract String openTransactedSession(RuntimeProperties rprops) throws Exception;

    public abstract void closeTransactedSession(String sessionName) throws Exception;

    public abstract void closeAllTransactedSessions() throws Exception;

    public abstract void commitTransaction(String sessionName, boolean wantRollback) throws Exception;

    public abstract void commitTransactionOnCurrPub(int producerIndex, boolean wantRollback) throws Exception;

    public abstract String openXaSession(RuntimeProperties rprops) throws Exception;

    public abstract void closeXaSession(String sessionName) throws Exception;

    public abstract void closeAllXaSessions() throws Exception;

    public abstract String createXid(String sessionName) throws Exception;

    public abstract void commitXaSession(String sessionName, String xid, boolean onePhase) throws Exception;

    public abstract void endXaSession(String sessionName, String xid, int flags) throws Exception;

    public abstract void forgetXaSession(String sessionName, String xid) throws Exception;

    public abstract void prepareXaSession(String sessionName, String xid) throws Exception;

    public abstract Vector<String> recoverXaSession(String sessionName, int flag) throws Exception;

    public abstract void rollbackXaSession(String sessionName, String xid) throws Exception;

    public abstract void startXaSession(String sessionName, String xid, int flags) throws Exception;

    public abstract void commitXaSessionOnCurrPub(int producerIndex, boolean wantRollback, boolean onePhase, boolean noStart) throws Exception;

    public abstract void suspendXaSessionOnCurrPub(int producerIndex) throws Exception;

    public abstract void setXaTransactionTimeout(String sessionName, int seconds) throws Exception;

    public abstract int getXaTransactionTimeout(String sessionName) throws Exception;

    public abstract void subscriptionUpdate(EpConfigProperties props) throws Exception;

    public abstract void topicUpdate(EpConfigProperties props) throws Exception;

    public abstract void queueUpdate(EpConfigProperties props) throws Exception;

    public abstract Vector<String> tempEndpointUpdate(EpConfigProperties props) throws Exception;

    public abstract void cacheRequest(List<String> topics, boolean subscribe, long minSeq, long maxSeq,
            AbstractCacheLiveDataAction liveDataAction, boolean waitForConfirm) throws Exception;

    public abstract void mapTopics(String queueName, List<String> topics, boolean isAdding) throws Exception;

    public abstract void endpointProvisioning(EpConfigProperties props) throws Exception;

    public abstract void unbindAllTempEndpoints() throws Exception;

    public abstract void clearSubscriptionMemory() throws Exception;

    public abstract void clearKeptMsgs() throws Exception;

    public abstract void clearKeptMsgs(String destination, boolean isTopicEndpoint) throws Exception;

    public abstract void cancelCacheRequests() throws Exception;

    public abstract void publishMsg(BasicMsgRep msgRep, int pubSessionIndex) throws Exception;

    /**
     * The producer is the one taken from the received message through getProducerOnReceive.
     */
    protected abstract void publishOnReceive(Object producer, BasicMsgRep msgRep) throws Exception;

    public abstract void publishSendMultiple(List<BasicMsgRep> msgReps, int pubSessionIndex) throws Exception;

    public abstract void publishPropsUpdateNotify(int producerIndex, String transactedSessionName) throws Exception;

    public abstract void createBrowsers(List<String> queues, String selector, int deleteFrequency, int msgBufSize) throws Exception;

    public abstract boolean browseMsg(Integer browserIndex) throws Exception;

    public abstract void deleteBrowsers() throws Exception;

    public abstract BasicMsgRep[] cloneToApiSpecificMsgRep(BasicMsgRep[] msgReps) throws PubSubException;

    public abstract void updateLastErrorResponse(Exception e);

    public abstract void processKeptMsgs(int desiredQueueSize, boolean enableAcking);

    /**
     * Called instead of decoding the attachment when _wantUserPropToolData is set.
     */
    protected abstract void readToolDataFromProperties(AbstractWrappedMessage message, ToolData toolData);

    /**
     * Called from reflect, either on the receiving thread or, with a reply delay, on the scheduler
     * thread.
     */
    public abstract void reflectMsg(AbstractWrappedMessage message);

    public abstract long getLastAckedMsgId();

    public abstract void setLastAckedMsgId(long value);

    public abstract String getClientName() throws Exception;

    public abstract void setClientName(String value) throws Exception;

    public abstract String requestReply(String topic, String request) throws Exception;

    public abstract Hashtable<GenericCapabilityType, String> getRtrCapabilities() throws Exception;

    public abstract FlowStatus getFlowStatus(String epName) throws Exception;

    protected abstract void keepMsg(AbstractMessageAckData ackData);
}
