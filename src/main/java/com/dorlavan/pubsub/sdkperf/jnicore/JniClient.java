/*
 * Runs an sdkperf client over the solclientj JNI API. It owns one session, plus an optional cache
 * session and any number of transacted sessions. It binds consumer flows to queues and topic
 * endpoints, publishes messages built from BasicMsgRep objects, and feeds events and statistics
 * back to the shared sdkperf core. The constructor initializes solclientj once per JVM, init
 * builds the property arrays and per-publisher message handles, setContext must supply a
 * ContextHandle before connect creates and connects the session, and destroy releases the handles
 * in dependency order. Each consumer flow belongs to an EventsAdapter in _eventsAdapterList; its
 * callbacks pass messages to processMessage and then ack them, hand them to a transacted session,
 * or park them in _keptMsgQueue, which keepMsg drains through processKeptMsgs or a
 * ClientAckThread. Session-level topic subscriptions are remembered in _subscriptionMem and
 * replayed on connect, and errors are stored as the last error response.
 */
package com.dorlavan.pubsub.sdkperf.jnicore;

import com.dorlavan.pubsub.sdkperf.config.EpConfigProperties;
import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.core.AbstractCacheLiveDataAction;
import com.dorlavan.pubsub.sdkperf.core.AbstractClient;
import com.dorlavan.pubsub.sdkperf.core.AbstractMessageAckData;
import com.dorlavan.pubsub.sdkperf.core.AbstractWrappedMessage;
import com.dorlavan.pubsub.sdkperf.core.BasicMsgRep;
import com.dorlavan.pubsub.sdkperf.core.ChannelState;
import com.dorlavan.pubsub.sdkperf.core.ClientFactory;
import com.dorlavan.pubsub.sdkperf.core.FlowStatus;
import com.dorlavan.pubsub.sdkperf.core.GenericCapabilityType;
import com.dorlavan.pubsub.sdkperf.core.GenericMessageDeliveryMode;
import com.dorlavan.pubsub.sdkperf.core.GenericStatType;
import com.dorlavan.pubsub.sdkperf.core.PerfStats;
import com.dorlavan.pubsub.sdkperf.core.PubSubException;
import com.dorlavan.pubsub.sdkperf.core.ToolData;
import com.dorlavan.pubsub.sdkperf.core.TransactionResultUnknownException;
import com.dorlavan.pubsub.sdkperf.core.TransactionRollbackException;
import com.dorlavan.pubsub.sdkperf.util.DataTypes;
import com.dorlavan.pubsub.sdkperf.util.SdkperfConstants;
import com.dorlavan.pubsub.sdkperf.util.SubscriptionUtils;
import com.dorlavan.solclientj.core.SolEnum;
import com.dorlavan.solclientj.core.Solclient;
import com.dorlavan.solclientj.core.SolclientErrorInfo;
import com.dorlavan.solclientj.core.SolclientException;
import com.dorlavan.solclientj.core.Version;
import com.dorlavan.solclientj.core.event.CacheSessionEvent;
import com.dorlavan.solclientj.core.event.CacheSessionEventCallback;
import com.dorlavan.solclientj.core.event.FlowEvent;
import com.dorlavan.solclientj.core.event.FlowEventCallback;
import com.dorlavan.solclientj.core.event.MessageCallback;
import com.dorlavan.solclientj.core.event.MessageDispatcher;
import com.dorlavan.solclientj.core.event.SessionEvent;
import com.dorlavan.solclientj.core.event.SessionEventCallback;
import com.dorlavan.solclientj.core.handle.CacheSessionHandle;
import com.dorlavan.solclientj.core.handle.ContextHandle;
import com.dorlavan.solclientj.core.handle.FlowHandle;
import com.dorlavan.solclientj.core.handle.Handle;
import com.dorlavan.solclientj.core.handle.MessageDispatchTargetHandle;
import com.dorlavan.solclientj.core.handle.MessageHandle;
import com.dorlavan.solclientj.core.handle.MessageSupport;
import com.dorlavan.solclientj.core.handle.MutableInteger;
import com.dorlavan.solclientj.core.handle.SessionHandle;
import com.dorlavan.solclientj.core.handle.TransactedSessionHandle;
import com.dorlavan.solclientj.core.resource.Destination;
import com.dorlavan.solclientj.core.resource.Endpoint;
import com.dorlavan.solclientj.core.resource.Queue;
import com.dorlavan.solclientj.core.resource.Subscription;
import com.dorlavan.solclientj.core.resource.Topic;
import com.dorlavan.solclientj.core.resource.TopicEndpoint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extends AbstractClient, whose fields (_rxProps, _txProps, _stats, _channelState, _clientIdStr
 * and the tool-data settings) are read throughout, so they are only usable after init has called
 * super.init.
 */
public class JniClient extends AbstractClient {
    /**
     * Commons-logging channel for this class; the level enabled on it also decides the JUL level
     * handed to solclientj in initSolclient.
     */
    private static final Log Trace = LogFactory.getLog(JniClient.class);
    /**
     * Set only through setContext; createSessionHandle creates the session inside this context, so
     * setContext has to run before the first connect.
     */
    private ContextHandle _contextHandle;
    /**
     * Allocated lazily by createSessionHandle and reused across disconnect and connect; destroy
     * sets it to null. Most public methods dereference it directly, so they need a prior connect.
     */
    protected SessionHandle _sessionHandle;
    private CacheSessionHandle _cacheSessionHandle;
    /**
     * Publishing handle chosen by publishPropsUpdateNotify; when non-null, publishMsg sends
     * through it, and commitTransactionOnCurrPub commits or rolls back on it.
     */
    private TransactedSessionHandle _transactedSessionHandle;
    /**
     * Keyed by the name the API generates in openTransactedSession; the *Update methods look
     * sessions up here by name, and closing or disconnecting empties it.
     */
    private HashMap<String, JniClientTransactedSession> _transactedSessions;
    /**
     * Default adapter with no endpoint; it is registered as the session's and cache session's
     * event and message callback, so session events and messages not routed to a flow land here.
     */
    EventsAdapter _eventAdapter;
    /**
     * Field initializers run before the constructor body, so initSolclient passes this empty array
     * to Solclient.init rather than null.
     */
    private String[] _globalProperties = new String[0];
    private String[] _sessionProperties;
    private String[] _cacheSessionProperties;
    /**
     * Base flow properties built once in init; each flow copies this map before adding its own
     * keys, so per-flow changes never leak into it.
     */
    private Map<String,String> _flowProperties;
    /**
     * One adapter per flow bound to a queue, topic endpoint or temporary endpoint;
     * reconnectToFlows replaces the list with a filtered copy, and disconnect and destroy clear
     * it.
     */
    private List<EventsAdapter> _eventsAdapterList = new ArrayList<EventsAdapter>();
    /**
     * Holds each successfully subscribed topic dispatcher, so a later removal can find the
     * matching target handle and destroy clears them all.
     */
    private List<DispatchAdapter> _dispatchAdapterList = new ArrayList<DispatchAdapter>();    
    /**
     * Incremented before each cache request, so the first request sent uses ID 1; it is never
     * reset.
     */
    protected long _requestId = 0;
    /**
     * Only topic subscriptions made on the session itself (no endpoint) that returned OK or
     * IN_PROGRESS are stored; connect replays them on the session.
     */
    protected Set<Subscription> _subscriptionMem = new HashSet<Subscription>();
    private String _clientName;
    /**
     * When true, disconnect saves the session's current client name into _clientName so that
     * connect applies it again.
     */
    private boolean _customClientName = false;
    
    /**
     * One reusable message handle per publisher index, allocated in init and rebound by buildMsg
     * or resetMsgs.
     */
    protected MessageHandle[] _messagesArray;
    /**
     * One slot per publisher index, null until publishPropsUpdateNotify installs an array of
     * PUB_SEND_VECT_SIZE handles for that index.
     */
    protected List<MessageHandle[]> _sendVectorMsgs;
    /**
     * Messages held back from acking; besides holding them, the queue object is the monitor used
     * to wake the ClientAckThread and to guard flushes during flow removal.
     */
    protected ConcurrentLinkedQueue<JniMessageAckData> _keptMsgQueue;
    /**
     * Depth limit read from SUB_MSG_QUEUE_DEPTH; keepMsg starts draining once the queue grows past
     * it.
     */
    protected int _maxKeptMsgs;
    protected Random _randomGenerator;
    /**
     * Highest correlation value seen in NACK events while publish-ack order checking is on; reset
     * to 0 in init and exposed through the getter and setter below.
     */
    protected long _highestCorrelationTagValueAcked;
    protected ClientAckThread _clientAckThread;
    /**
     * Passed to sendRequest, so a request/reply call waits at most 10000 ms for the reply.
     */
    private final int REQUEST_REPLY_TIMEOUT_IN_MSEC = 10000; // 10 sec
    /**
     * Temporary queue used as reply-to when WANT_REPLY_TEMPORARY_QUEUE is set; created in connect,
     * cleared in disconnect.
     */
    private Queue _tempQueueReplyTo = null;
    /**
     * Adapter that binds a flow to the temporary reply-to queue; it is kept outside
     * _eventsAdapterList, so disconnect stops and destroys it separately.
     */
    private EventsAdapter _tempQueueEventAdapter = null;

    /**
     * Calls initSolclient in the constructor, so the library is set up before init or setContext
     * touch any solclientj handle.
     */
    public JniClient () {
        super();
        initSolclient();
    }

    /**
     * Maps the commons-logging level enabled on Trace onto a JUL level, so that solclientj logs at
     * the same verbosity; when no level at all is enabled it is OFF.
     */
    private Level getCurrentLogLevel() {
        if (Trace.isDebugEnabled()) {
            return Level.FINEST;
        } else if (Trace.isInfoEnabled()) {
            return Level.INFO;
        } else if (Trace.isWarnEnabled()) {
            return Level.WARNING;
        } else if (Trace.isErrorEnabled()) {
            return Level.SEVERE;
        } else if (Trace.isFatalEnabled()) {
            return Level.SEVERE;
        } else {
            return Level.OFF;
        }
    }

    /**
     * Only the first client in the JVM finds the library uninitialized, so only it configures JUL
     * and calls Solclient.init; later clients reuse that setup and its log level.
     */
    private void initSolclient() {
        if (!Solclient.isInitialized()) {
            // Before solclientj is initialized, configure logging.  Doing this before Solclient.init(...)
            // captures the initialization of solclientj.  Since solclientj uses JUL, and not apache commons
            // logging (that we are using), manual configuration must be performed.
            LogManager lm = LogManager.getLogManager();
            // LogManager.reset removes every handler and level in the JVM's JUL configuration, so
            // afterwards only the console handler added below writes solclientj output.
            lm.reset();
            ConsoleHandler console;
            try {
                console = new ConsoleHandler();
                // JUL filters on both the handler and the logger, so the same level is applied to
                // each; a failure here is only logged and initialization continues.
                console.setLevel(getCurrentLogLevel());
                Logger rootLogger = Logger.getLogger("");
                rootLogger.addHandler(console);
                rootLogger.setLevel(getCurrentLogLevel());
            } catch (Throwable t) {
                // Don't fail here if unable to configure solclientj logging.
                Trace.warn("Unable to configure logging system for solclientj API.", t);
            }
            
            // Init Solclient manually
            Solclient.init(_globalProperties);
            // Applied after init so the library's own logging follows the level derived from
            // Trace; for example, with debug enabled on Trace this is FINEST.
            Solclient.setLogLevel(getCurrentLogLevel());
        }
    }
    
    /**
     * Builds everything that depends on the runtime properties; super.init must run first because
     * _rxProps and _numPubPerSession come from it. Session, cache session and flow properties are
     * derived once here, the default adapter is created, and each publisher index gets an unbound
     * message handle plus an empty send-vector slot; for example, 3 publishers per session yield 3
     * handles and 3 null slots. The session itself is not created until connect.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void init(RuntimeProperties perfProps, int clientIdInt)
            throws Exception {
        super.init(perfProps, clientIdInt);
        _sessionProperties = PropertyUtil.generateSessionProps(perfProps, clientIdInt);
        _cacheSessionProperties = PropertyUtil.generateCacheSessionProps(perfProps);
        _flowProperties = PropertyUtil.generateFlowProps(perfProps);
        
        // Created before any flow so that createSessionHandle can register it as the session
        // callback.
        createDefaultEventAdapter();
        
        _messagesArray = new MessageHandle[_numPubPerSession];
        _sendVectorMsgs = new ArrayList<MessageHandle[]>();
        for(int i = 0; i < _numPubPerSession; i++){
            _messagesArray[i] = Solclient.Allocator.newMessageHandle();
            _sendVectorMsgs.add(null);
        }

        // A concurrent queue because the message callback adds to it while the ack thread or a
        // flush may remove from it.
        _keptMsgQueue = new ConcurrentLinkedQueue<JniMessageAckData>();
        _maxKeptMsgs = _rxProps.getIntegerProperty("SUB_MSG_QUEUE_DEPTH");
        _randomGenerator = new Random();
        
        _transactedSessions = new HashMap<String, JniClientTransactedSession>();

        // The ack thread shares _keptMsgQueue with this client; it is a daemon so it never keeps
        // the JVM alive after the test ends.
        if(_rxProps.getBooleanProperty("WANT_CLIENT_ACK_THREAD")){
            _clientAckThread = new ClientAckThread(this, _keptMsgQueue);
            _clientAckThread.setDaemon(true);
            _clientAckThread.start();
        }
        
        _highestCorrelationTagValueAcked = 0;
    }

    /**
     * Allocates the session handle once and creates the session only while the handle is unbound,
     * so repeated connects after a disconnect reuse the same session. A failing create is only
     * logged; connect then goes on to call connect on the handle and reports the failure there.
     */
    private void createSessionHandle(){
        if(_sessionHandle == null){
            _sessionHandle = Solclient.Allocator.newSessionHandle();
        }

        // if SessionHandler has not been created yet, then create the Session
        if(!_sessionHandle.isBound()){
            int rc = _contextHandle.createSessionForHandle(_sessionHandle, _sessionProperties, _eventAdapter, _eventAdapter);
            if(rc != SolEnum.ReturnCode.OK){
                Trace.warn("Failed to create session, ReturnCode: " + SolEnum.ReturnCode.toString(rc));
            }
        }
    }

    /**
     * Needs a created session; when cache session properties exist, it allocates the handle once
     * and binds it if unbound. With an empty property array, any bound cache session is destroyed
     * and the field set to null, so cacheRequest and cancelCacheRequests then have no cache
     * session to use.
     */
    private void createCacheSessionHandle(){
        if (_cacheSessionProperties.length > 0) {
            if(_cacheSessionHandle == null){
                _cacheSessionHandle = Solclient.Allocator.newCacheSessionHandle();
            }

            if ( ! _cacheSessionHandle.isBound()) {
                _sessionHandle.createCacheSessionForHandle(_cacheSessionHandle, _cacheSessionProperties, _eventAdapter);
            }
        }
        else{
            // When cache session is not required and if it is already present, destroy
            if ((_cacheSessionHandle != null) && (_cacheSessionHandle.isBound())) {
                _cacheSessionHandle.destroy();
            }
            _cacheSessionHandle = null;
        }
    }

    /**
     * Lets the ack machinery read the correlation value last accepted by the NACK order check.
     */
    public long getLastAckedMsgId() {
        return _highestCorrelationTagValueAcked;
    }

    public void setLastAckedMsgId(long value) {
        _highestCorrelationTagValueAcked = value;
    }

    /**
     * Reads the name from the live session, so it needs a created session; disconnect uses it to
     * save a custom name.
     */
    public String getClientName(){
        return _sessionHandle.getProperty("SESSION_CLIENT_NAME");
    }
    
    /**
     * Precedence: a reply-to from the superclass wins; otherwise, with a session, the temporary
     * reply queue name when WANT_REPLY_TEMPORARY_QUEUE is set, else the session's default reply-to
     * topic when WANT_REPLY_TOPIC is set. Every other path logs a warning and returns null.
     */
    @Override
    public String getReplyToDestination() {
        String s = super.getReplyToDestination();
        if(s != null){
            return s;
        }

        if(_sessionHandle == null){
            return null;
        }

        if (_rxProps.getBooleanProperty("WANT_REPLY_TEMPORARY_QUEUE")) {
            if (_tempQueueReplyTo != null) {
                return _tempQueueReplyTo.getName();
            } else {
                Trace.warn("Could not retrieve publisher's reply-to temporary queue name.");
                return null;
            }
        } else if (_rxProps.getBooleanProperty("WANT_REPLY_TOPIC")) {
            try {
                return _sessionHandle.getProperty("SESSION_REPLY_TO_DEFAULT_DEST");
            } catch (SolclientException e) {
                Trace.warn("Exception received when attempting to get P2P inbox in use.", e);
                return null;
            }
        }

        Trace.warn("Could not determine reply-to destination.");
        return null;
    }

    /**
     * modifyClientInfo takes a flat array of name/value pairs plus a pair count, so the array
     * holds one property name followed by its value and the count is 1. IN_PROGRESS is accepted as
     * success because the change can complete asynchronously.
     */
    public void setClientName(String value){
        String[] clientNameChangeArray = new String[2];
        clientNameChangeArray[0] = "SESSION_CLIENT_NAME";
        clientNameChangeArray[1] = value;
        int rc =_sessionHandle.modifyClientInfo(clientNameChangeArray, 1, 0L);
        if((rc != SolEnum.ReturnCode.OK) && (rc != SolEnum.ReturnCode.IN_PROGRESS)){
            Trace.warn("Received '" + SolEnum.ReturnCode.toString(rc) + "' ReturnCode while attempting to modify client name to '" + value + "'.");
        }
    }
    
    /**
     * Once cleared, the next connect has no session subscriptions to replay.
     */
    public void clearSubscriptionMemory() throws Exception {
        _subscriptionMem.clear();
    }

    /**
     * Acks every kept message on the flow that delivered it, using its guaranteed message ID, then
     * destroys the owned message copy; the queue is emptied only after the loop, so an ack that
     * throws leaves all entries in place.
     */
    public void clearKeptMsgs() throws Exception {

        // ack all the remaining msgs one by one
        for(JniMessageAckData messageAckData : _keptMsgQueue){
            FlowHandle handle = messageAckData.getFlowHandle();
            handle.ack(messageAckData.getMessage().getMessage().getGuaranteedMessageId());
            messageAckData.destroyJniMessage();
        }
        _keptMsgQueue.clear();
    }

    /**
     * The endpoint object is built only to carry the name and durability used for matching in
     * clearKeptMsgs(Endpoint).
     */
    public void clearKeptMsgs(String destination, boolean isTopicEndpoint) throws Exception {
        // ack all the remaining msgs on the supplied endpoint
        Endpoint endpoint;
        if (isTopicEndpoint) {
            endpoint = Solclient.Allocator.newTopicEndpoint(destination, null);
        }
        else {
            endpoint = Solclient.Allocator.newQueue(destination, null);
        }
        clearKeptMsgs(endpoint);
    }

    /**
     * A kept message matches when its flow's destination has the endpoint's name and its temporary
     * flag differs from the endpoint's durable flag. Matches are acked, destroyed and removed
     * during the loop; ConcurrentLinkedQueue iterators are weakly consistent and tolerate removal,
     * so this does not throw ConcurrentModificationException.
     */
    public void clearKeptMsgs(Endpoint endpoint){
        // ack all the remaining msgs on the supplied endpoint
        for(JniMessageAckData messageAckData : _keptMsgQueue){
            FlowHandle handle = messageAckData.getFlowHandle();
            if( handle.getDestination().getName().equals(endpoint.getName()) && (handle.getDestination().isTemporary() != endpoint.isDurable()) ){
                handle.ack(messageAckData.getMessage().getMessage().getGuaranteedMessageId());
                messageAckData.destroyJniMessage();
                _keptMsgQueue.remove(messageAckData);
            }
        }
    }

    /**
     * Adds or removes a batch of topic subscriptions, either on the session, on behalf of a named
     * client endpoint, or through a topic dispatcher. A failing subscription only records the last
     * error, and the loop continues with the next one.
     */
    public void subscriptionUpdate(EpConfigProperties epProps) throws Exception {
        // First extract subscriptions from the property structure
        // we are going to pass the subscriptions in the structure to 
        // either or the subscribe or unsubscribe api (depending on the
        // value of the boolean isAdd)
       
        if (epProps.getIsAdding()) {
            // Errors while preparing the default flow are logged, not thrown, so the subscriptions
            // are still attempted.
            try {
                connectDefaultFlow();
            } catch (Exception e) {
                Trace.error("CLIENT " + _clientIdStr + ": " + e.getMessage(), e);
            }
        }

        // An unset destination type is treated as TOPIC, and the change is written back into
        // epProps.
        if (epProps.getType() == DataTypes.SubscriberDestinationsType.NULL) {
            epProps.setType(DataTypes.SubscriberDestinationsType.TOPIC);
        }
        
        List<String> lst = epProps.getSubscriptions();

        // This special subscription name adds or removes nothing on the router: on removal it
        // stops and destroys the default adapter's flow, and in both cases the method returns
        // before any other subscription in the list is processed.
        if (lst.contains("#sol.subscribername")) {
            if ((!epProps.getIsAdding()) && (_eventAdapter != null)) {
                // We're deleting the flow, and it exists.  Remove it now.
                if ((_eventAdapter._flowHandle != null) && (_eventAdapter._flowHandle.isBound())) {
                    _eventAdapter._flowHandle.stop();
                    _eventAdapter._flowHandle.destroy();
                }

                if (_eventAdapter._flowHandle != null) {
                    _eventAdapter._flowHandle = null;
                }
            }
            return;
        }
        
        Endpoint endpoint = null;
        // A non-empty client name turns every subscription in the batch into a subscription made
        // for that client's endpoint rather than for this session.
        if (!epProps.getClientName().equals("")) {
            endpoint = Solclient.Allocator.newClientName(epProps.getClientName());
        }

        String s;
        Iterator<String> strIt = lst.iterator();
        // Every subscription but the last uses flags 0; the last one gets 18.
        // A null element ends the loop early, and the remaining entries are skipped.
        while (strIt.hasNext() && ((s = strIt.next())!=null)) {
            int subFlags = 0;
            // The last added/removed subscription uses different flags
            if (!strIt.hasNext()) {
                // Only the final entry of the batch gets the value 18; for example, with three
                // topics the flags are 0, 0 and 18.
                subFlags = 18;
            }
            try {
                Topic topic;
                SubscriptionUtils.SubscriptionBean sb;
                int rc;
                
                sb = SubscriptionUtils.buildSubscriptionBeanFromExpression(s);
                topic = Solclient.Allocator.newTopic(sb.getTopic());
                
                // Deliver-always ORs 4 onto whatever flags the entry already has; on the last
                // entry that gives 18 | 4 = 22.
                if (sb.getDeliverAlways()) {
                    subFlags |= 4;
                }
                
                // A dispatcher subscription goes to a dispatch target on the session, since no
                // flow is given.
                if(sb.getDispatcherName() != null){
                    rc = handleDispatcherSubscriptionLogic(epProps.getIsAdding(), null, sb, subFlags);
                }
                else {
                    rc = handleSubscriptionLogic(epProps.getIsAdding(), endpoint, topic, subFlags);
                }
                
                // Any code other than OK or IN_PROGRESS, including -1 from a failed dispatcher
                // lookup, stores the library's last error as the client's last error.
                if ((rc != SolEnum.ReturnCode.OK) && (rc != SolEnum.ReturnCode.IN_PROGRESS)) {
                    updateLastError();
                }
            } catch (SolclientException e) {
                // A SolclientException on one entry is recorded and the loop moves on to the next
                // subscription.
                updateLastErrorResponse(e);
            }
        }
    }

    /**
     * Chooses session-level subscribe or unsubscribe when no endpoint is given, and the endpoint
     * variants otherwise. On WOULD_BLOCK it retries once with 0x12 (decimal 18) ORed into the
     * flags and returns that attempt's code; for example, flags 4 become 22. Other failures are
     * logged with the topic and endpoint name and the code is returned.
     */
    private int handleSubscriptionLogic(boolean isAdding, Endpoint endpoint, Topic topic, int subFlags) {
        int rc;

        if (endpoint == null) {
            if (isAdding) {
                rc = (_sessionHandle.subscribe(topic, subFlags, 0L));
            } else {
                rc = (_sessionHandle.unsubscribe(topic, subFlags, 0L));
            }
        } else {
            if (isAdding) {
                rc = (_sessionHandle.subscribe(endpoint, topic, subFlags, 0L));
            } else {
                rc = (_sessionHandle.unsubscribe(endpoint, topic, subFlags, 0L));
            }
        }

        if (rc == SolEnum.ReturnCode.WOULD_BLOCK) {
            // Retry with the additional flags set
            subFlags |= 0x12;
            rc = handleSubscriptionLogic(isAdding, endpoint, topic, subFlags);
        } else if ((rc != SolEnum.ReturnCode.OK) && (rc != SolEnum.ReturnCode.IN_PROGRESS)) {
            String commonStr = "Received '" + SolEnum.ReturnCode.toString(rc) + "' ReturnCode while attempting to ";
            if (endpoint == null) {
                if (isAdding) {
                    Trace.warn(commonStr + "subscribe from topic '" + topic.getName() + "'.");
                } else {
                    Trace.warn(commonStr + "unsubscribe from topic '" + topic.getName() + "'.");
                }
            } else {
                if (isAdding) {
                    Trace.warn(commonStr + "add subscription '" + topic.getName() + "' to endpoint '" + endpoint.getName() + "'.");
                } else {
                    Trace.warn(commonStr + "remove subscription '" + topic.getName() + "' to endpoint '" + endpoint.getName() + "'.");
                }
            }
        } else if (((rc == SolEnum.ReturnCode.OK) || (rc == SolEnum.ReturnCode.IN_PROGRESS)) && endpoint == null) {
            if (isAdding) {
                _subscriptionMem.add(topic);
            } else {
                _subscriptionMem.remove(topic);
            }
        }

        return rc;
    }
    
    /**
     * Subscribes or unsubscribes a topic dispatcher on the session when flow is null, or on the
     * given flow otherwise. A removal needs an existing DispatchAdapter whose dispatcher name,
     * topic, local-delivery flag and deliver-always flag all equal the bean's; with none, it
     * returns -1 without calling the API. The list is updated only once the final code is OK or
     * IN_PROGRESS.
     */
    private int handleDispatcherSubscriptionLogic(boolean isAdding, FlowHandle flow, SubscriptionUtils.SubscriptionBean sb, int subFlags){
        DispatchAdapter da = null;
        MessageDispatcher dispatcher;
        if(flow == null){
            dispatcher = _sessionHandle;
        }
        else{
            dispatcher = flow;
        }
        
        int rc;
        if (!isAdding) {
            // Find the adapter and dispatcher for this topic
            for (DispatchAdapter daFromList : _dispatchAdapterList) {
                if (    daFromList._sb.getDispatcherName().equals(sb.getDispatcherName()) &&
                        daFromList._sb.getTopic().equals(sb.getTopic()) &&
                        daFromList._sb.getIsLocalDelivery() == sb.getIsLocalDelivery() &&
                        daFromList._sb.getDeliverAlways() == sb.getDeliverAlways())
                {
                    da = daFromList;
                    break;
                }
            }
            
            if(da == null){
                Trace.warn("Could not find MessageDispatchTargetHandle to unsubscribe from.");
                // Stop for this subscription and continue through the rest of them.
                return -1;
            }
            
            rc = dispatcher.unsubscribe(da._dispatcher, subFlags, 0L);
        }
        else {
            // Each addition builds a new adapter and target handle, so adding the same topic twice
            // creates two separate dispatch targets.
            da = new DispatchAdapter(this, sb);
            rc = dispatcher.subscribe(da._dispatcher, subFlags, 0L);
        }
        
        // WOULD_BLOCK retries the same operation once with 0x12 ORed in; the retry's code then
        // decides the clean-up below.
        if (rc == SolEnum.ReturnCode.WOULD_BLOCK) {
            subFlags |= 0x12;
            if(isAdding){
                rc = dispatcher.subscribe(da._dispatcher, subFlags, 0L);
            }
            else{
                rc = dispatcher.unsubscribe(da._dispatcher, subFlags, 0L);
            }
        } else if ((rc != SolEnum.ReturnCode.OK) && (rc != SolEnum.ReturnCode.IN_PROGRESS)) {
            if(isAdding){
                Trace.warn("Received '" + SolEnum.ReturnCode.toString(rc) + "' ReturnCode while attempting to add subscription '" + sb.getTopic() + "' to a topic dispatcher.");
                // A failed addition destroys the target handle created for it, since that adapter
                // never reaches the list.
                da._dispatcher.destroy();
            }
            else{
                Trace.warn("Received '" + SolEnum.ReturnCode.toString(rc) + "' ReturnCode while attempting to remove subscription '" + sb.getTopic() + "' from a topic dispatcher.");
            }
        }
        
        // Clean up after the rc has been checked.
        if ((rc == SolEnum.ReturnCode.OK) || (rc == SolEnum.ReturnCode.IN_PROGRESS)) {
            if(isAdding){
                _dispatchAdapterList.add(da);
            }
            else {
                // A successful removal destroys the matched adapter's target handle after taking
                // it out of the list.
                _dispatchAdapterList.remove(da);
                da._dispatcher.destroy();
            }
        }
        
        return rc;
    }

    /**
     * Binds flows to named queues when adding, or stops, flushes and destroys the flows bound to
     * them when removing. An empty queue list, or a selector list whose size is neither zero nor
     * the queue count, is logged and the method returns without throwing.
     */
    public void queueUpdate(EpConfigProperties epProps) throws Exception {
        // First extract subscriptions from the property structure
        // we are going to create consumers for this
        List<String> queues = epProps.getEpNames();
        List<String> selectors = epProps.getSelectors();

        int i = 0;
        String curSelector;
        int iQueueSize = (queues == null) ? 0 : queues.size();
        int iSelectorsSize = (selectors == null) ? 0 : selectors.size();

        if (iQueueSize == 0) {
            Trace.error("CLIENT " + _clientIdStr + ": Empty queue list provided. Aborting queue update");
            return;
        }

        // For example, 3 queues with 0 selectors or with 3 selectors pass, while 3 queues with 2
        // selectors are rejected.
        if ((iQueueSize != iSelectorsSize) && (iSelectorsSize != 0)) {
            Trace.error("CLIENT " + _clientIdStr + ": Queue list must be the same size as selector list");
            return;
        }

        boolean wantMsgPriorityOrderChecking = epProps.getWantMessagePriorityOrderChecking();

        try {
            if (epProps.getIsAdding()) {
                for (String queueName : queues) {
                    curSelector = null;
                    if (iSelectorsSize > 0) {
                        // Because the sizes match whenever selectors exist, i % size is just i and
                        // the selectors pair one-to-one with the queues.
                        curSelector = selectors.get(i % selectors.size());
                    }
                    
                    JniClientTransactedSession transactedSession = null;
                    // An empty name leaves the flow on the session; an unknown name also yields
                    // null from the map, so that flow is bound to the session as well.
                    if (epProps.getTransactedSessionName().length() > 0) {
                        transactedSession = _transactedSessions.get(epProps.getTransactedSessionName());
                    }

                    // All attributes set by properties should be equal across entries in the property list.
                    createFlow(queueName, curSelector, epProps.getNoLocal(), epProps.getWantActiveFlowIndication(), epProps.getWantCutThroughPersistence(),transactedSession, wantMsgPriorityOrderChecking);
                    i++;
                }
            } else {
                // This is a removal of a subscriber from the list of queue.
                // Remove all consumers corresponding to the subscription list passed in.
                boolean matchfound = false;
                for (String queueName : queues) {
                    // Only the first adapter with the queue's name is removed per queue; the break
                    // is required because removing from the ArrayList being iterated would make
                    // the next iteration step throw ConcurrentModificationException.
                    for (EventsAdapter ea : _eventsAdapterList) {
                        if (ea._endpoint.getName().equals(queueName)) {
                            matchfound = true;
                            if (ea._flowHandle != null) {
                                ea._flowHandle.stop();
                            }
                            // Kept messages are acked after the flow is stopped but before it is
                            // destroyed, since acking needs the live flow handle.
                            if (_rxProps.getBooleanProperty("WANT_CLIENT_ACK")) {
                                synchronized (_keptMsgQueue) {
                                    clearKeptMsgs(ea.getEndpoint());
                                }
                            }

                            if (ea._flowHandle != null) {
                                ea._flowHandle.destroy();
                            }
                            ea._flowHandle = null;

                            _eventsAdapterList.remove(ea);
                            break;
                        }
                    }
                }
                if (!matchfound) {
                    // matchfound becomes true once any listed queue matches, so this error appears
                    // only when none of them had a flow.
                    Trace.error("CLIENT " + _clientIdStr + ": Did not find matching in topic remove.");
                }
            }
        } catch (Exception ex) {
            // The exception is recorded as the last error response, if it is a SolclientException,
            // and then rethrown to the caller.
            updateLastErrorResponse(ex);
            throw ex;
        }
    }

    /**
     * Builds the flow property array for one queue and lets the EventsAdapter constructor create
     * and bind the flow. No-local and active-flow indication become "1" or "0", and cut-through
     * persistence chooses forwarding mode "2" over "1". For a transacted session, the ack mode and
     * forwarding mode keys are removed again, so only the remaining properties reach the flow.
     */
    private void createFlow (String queueName, String selector, boolean noLocal, boolean wantActiveFlowInd,
                             boolean wantCutThroughPersistence, JniClientTransactedSession transactedSession,
                             boolean wantMsgPriorityOrderChecking){
        Queue queue = Solclient.Allocator.newQueue(queueName, null);
        // Copy of default flow props to customize
         Map<String,String> flowPropsMap = new HashMap<String,String>(_flowProperties);
         flowPropsMap.put("FLOW_NO_LOCAL", (noLocal ? "1" : "0"));
         flowPropsMap.put("FLOW_ACTIVE_FLOW_IND", (wantActiveFlowInd ? "1" : "0"));
         flowPropsMap.put("FLOW_FORWARDING_MODE", wantCutThroughPersistence ? "2" : "1");
         if(selector != null) {
             flowPropsMap.put("FLOW_SELECTOR", selector);
         }
         if (transactedSession != null) {
              flowPropsMap.remove("FLOW_ACKMODE");
              flowPropsMap.remove("FLOW_FORWARDING_MODE");
         }
         String[] flowProps = PropertyUtil.generatePropArrayFromMap(flowPropsMap);
        
        // Unlike topicUpdate, this passes the client to the adapter, which handleUnknownFlowName
        // uses for its disconnect, connect and start sequence.
        EventsAdapter myConsumer = new EventsAdapter(this, queue,
                flowProps,
                null, null, transactedSession, wantMsgPriorityOrderChecking);
        // The adapter is listed even if flow creation reported a failure, so later removal by name
        // still finds it.
        _eventsAdapterList.add(myConsumer);
    }
    
    /**
     * Binds flows to durable topic endpoints, pairing the i-th endpoint with the i-th topic and
     * selector when given, or on removal stops and destroys their flows and optionally removes
     * their topic subscription. An empty endpoint list is logged and the method returns without
     * throwing.
     */
    public void topicUpdate(EpConfigProperties epProps) throws Exception {
        // First extract subscriptions from the property structure
        // we are going to create consumers for this
        List<String> topics = epProps.getSubscriptions();
        List<String> endpointNames = epProps.getEpNames();
        List<String> selectors = epProps.getSelectors();
        
        int iTopicsSize = topics == null ? 0 : topics.size();
        int iDTESize = endpointNames  == null ? 0 : endpointNames.size();
        int iSelectorsSize = selectors == null ? 0 : selectors.size();
        
        if (iDTESize == 0) {
            Trace.error("CLIENT " + _clientIdStr + ": Empty durable topic endpoint list provided. Aborting topic update");
            return;
        }
        boolean wantMsgPriorityOrderChecking = epProps.getWantMessagePriorityOrderChecking();
        try {
            if (epProps.getIsAdding()) {
                // If both topics and selectors are provided, then they must match the size of endpointNameProperties
                if ((iSelectorsSize > 0) && (iTopicsSize > 0) && (iTopicsSize != iDTESize || iTopicsSize != iSelectorsSize) && (iSelectorsSize != 1)) {
                    Trace.error("CLIENT " + _clientIdStr + ": Topics and Selectors specified for DTEs but not of same length.  Aborting topic update");
                    return;
                }
                for (int i = 0; i < iDTESize; i++) {
                    TopicEndpoint dte = Solclient.Allocator.newTopicEndpoint(endpointNames.get(i), null);
                    assert(dte.isDurable());
                    
                    // An endpoint past the end of the topic list is bound without a topic.
                    Topic topic = (i < iTopicsSize) ? Solclient.Allocator.newTopic(topics.get(i)) : null;
                    JniClientTransactedSession transactedSession = null;
                    if( ! epProps.getTransactedSessionName().equals("")) {
                        transactedSession = _transactedSessions.get(epProps.getTransactedSessionName());
                     }
                    // All attributes set by properties should be equal across entries in the property list.
                    Map<String,String> flowPropsMap = new HashMap<String,String>(_flowProperties);
                    // The flow settings mirror createFlow, but are read directly from epProps for
                    // each endpoint.
                    flowPropsMap.put("FLOW_NO_LOCAL", (epProps.getNoLocal() ? "1" : "0"));
                    flowPropsMap.put("FLOW_ACTIVE_FLOW_IND", (epProps.getWantActiveFlowIndication() ? "1" : "0"));
                    flowPropsMap.put("FLOW_FORWARDING_MODE", epProps.getWantCutThroughPersistence() ? "2" : "1");
                    if (iSelectorsSize > 0) {
                        if (iSelectorsSize > 1) {
                            // use one-to-one association when there are more than 1 selectors given  
                            flowPropsMap.put("FLOW_SELECTOR", selectors.get(i));
                        } else {
                            // If over-subscribing then choose the first one
                            flowPropsMap.put("FLOW_SELECTOR", selectors.get(0));
                        }
                    }
                    if (transactedSession != null) {
                        flowPropsMap.remove("FLOW_ACKMODE");
                        flowPropsMap.remove("FLOW_FORWARDING_MODE");
                    }
                    String[] flowProps = PropertyUtil.generatePropArrayFromMap(flowPropsMap);
                    // The adapter gets no client reference, so its handleUnknownFlowName never
                    // takes the reconnect branch.
                    EventsAdapter ea = new EventsAdapter(null, dte,
                                                         flowProps, 
                                                         null, topic, transactedSession, wantMsgPriorityOrderChecking);
                    

                    _eventsAdapterList.add(ea);
                }
            } else {
                // This is a removal of a subscriber from the list of queue.
                // Remove all consumers corresponding to the subscription list passed in.
                boolean matchfound = false;
                // Cancel the listener on DTE and do an unsubscribe
                for (String dteStr : endpointNames) {
                    for (EventsAdapter ea : _eventsAdapterList) {
                        if (ea.getEndpoint().getName().equals(dteStr)) {
                            matchfound = true;
                            if ((ea.getFlowHandle() != null) && (ea.getFlowHandle().isBound())) {
                                // Without client acking, the flow is destroyed without being
                                // stopped first, since there are no kept messages to flush.
                                if (_rxProps.getBooleanProperty("WANT_CLIENT_ACK")) {
                                    ea.getFlowHandle().stop();
                                    synchronized (_keptMsgQueue) {
                                        clearKeptMsgs(ea.getEndpoint());
                                    }
                                }
                                ea.getFlowHandle().destroy();
                            }
                            // The topic subscription is removed from the durable endpoint only
                            // when the caller asks for it, after its flow is gone.
                            if (epProps.getTopicUnsubscribe()) {
                                if (ea.getEndpoint().isDurable()) {
                                    // In JNI, the API on solClient is unsubscribe, not deprovision(DTE) as in JCSMP
                                    _sessionHandle.unsubscribe((TopicEndpoint)ea.getEndpoint(), 0L);
                                }
                            }
                            // The same break-after-remove pattern as queueUpdate keeps the
                            // iteration from touching the modified list.
                            _eventsAdapterList.remove(ea);
                            break;
                        }
                    }
                }
                if (!matchfound) {
                    Trace.error("CLIENT " + _clientIdStr + ": Did not find matching in topic remove.");
                }
            }
        } catch (Exception ex) {
            updateLastErrorResponse(ex);
            throw ex;
        }
    }
    
    /**
     * Creates getNumTempEndpoints temporary endpoints with a flow on each and returns their names
     * in creation order. It returns null without creating anything when the selector count is
     * wrong, and creates nothing when the count is zero or less.
     */
    public Vector<String> tempEndpointUpdate(EpConfigProperties epProps) throws Exception {
        // First extract subscriptions from the property structure
        // we are going to create consumers for this
        Vector<String> retList = new Vector<String>();

        List<String> topics = epProps.getSubscriptions();
        List<String> selectors = epProps.getSelectors();

        int iSelectorsSize = selectors == null ? 0 : selectors.size();

        // For example, with 4 temporary endpoints: 4 selectors pair one-to-one, 1 selector is
        // shared by all, and 2 selectors are rejected.
        if ((epProps.getNumTempEndpoints() > 0) && (iSelectorsSize > 0) && (epProps.getNumTempEndpoints() != iSelectorsSize) && (iSelectorsSize != 1)) {
            Trace.error("CLIENT " + _clientIdStr + ": Size of selector list and number of temporary endpoints are not equal");
            return null;
        }
        boolean wantMsgPriorityOrderChecking = epProps.getWantMessagePriorityOrderChecking();
        try {
            Iterator<String> topicsIter = null;
            for (int i = 0; i < epProps.getNumTempEndpoints(); i++) {
                EventsAdapter ea = null;
                Endpoint endpoint = null;
                Topic topic = null;

                // For TOPIC type, each endpoint is a non-durable topic endpoint with a topic; any
                // other type gets a temporary queue without a topic.
                if (epProps.getType() == DataTypes.SubscriberDestinationsType.TOPIC) {
                    if ((topics != null) && (!topics.isEmpty())) {
                        // With topics [a, b] and 5 endpoints, the iterator is renewed whenever it
                        // runs out, so the endpoints get a, b, a, b, a.
                        if (topicsIter == null || !topicsIter.hasNext()) {
                            // Renew the iterator if needed, so is more suitable for ring like structure
                            topicsIter = topics.iterator();
                        }

                        // Use the next topic in the list, wrapping around to the first one.
                        String topicName = topicsIter.next();
                        topic = Solclient.Allocator.newTopic(topicName);
                    } else {
                        // Create temporary topic for the endpoint
                        topic = _sessionHandle.createTemporaryTopic();
                    }
                    // Create non-durable topic endpoint
                    endpoint = _sessionHandle.createNonDurableTopicEndpoint();
                } else // Queue or ptp. Create a temporary queue
                {
                    endpoint = _sessionHandle.createTemporaryQueue();
                }

                JniClientTransactedSession transactedSession = null;
                if (!epProps.getTransactedSessionName().equals("")) {
                    transactedSession = _transactedSessions.get(epProps.getTransactedSessionName());
                }

                // All attributes set by properties should be equal across entries in the property list.
                // Copy of default flow props to customize
                Map<String,String> flowPropsMap = new HashMap<String,String>(_flowProperties);
                flowPropsMap.put("FLOW_NO_LOCAL", (epProps.getNoLocal() ? "1" : "0"));
                flowPropsMap.put("FLOW_ACTIVE_FLOW_IND", (epProps.getWantActiveFlowIndication() ? "1" : "0"));
                flowPropsMap.put("FLOW_FORWARDING_MODE", epProps.getWantCutThroughPersistence() ? "2" : "1");
                if (iSelectorsSize > 0) {
                    // i % size pairs selectors one-to-one when the counts match and reuses index 0
                    // for every endpoint when there is a single selector.
                    String curSelector = selectors.get(i % selectors.size());
                    flowPropsMap.put("FLOW_SELECTOR", curSelector);
                }
                if (transactedSession != null) {
                    flowPropsMap.remove("FLOW_ACKMODE");
                    flowPropsMap.remove("FLOW_FORWARDING_MODE");
                }
                String[] flowProps = PropertyUtil.generatePropArrayFromMap(flowPropsMap);
                // The endpoint properties from epProps are handed to the flow creation, so they
                // apply to the temporary endpoint being bound.
                String[] endpointProps = PropertyUtil.generatePropArrayFromMap(PropertyUtil.generateEndpointProps(epProps));

                ea = new EventsAdapter(null, endpoint,
                                        flowProps,
                                        endpointProps, topic, transactedSession, wantMsgPriorityOrderChecking);
                
                _eventsAdapterList.add(ea);

                // The name is read back from the endpoint, since the code never supplies a name
                // when it creates the temporary endpoint.
                retList.add(ea.getEndpoint().getName());
            }
        } catch (SolclientException ex) {
            // Only SolclientException is recorded here; any other exception leaves the method
            // unrecorded.
            updateLastErrorResponse(ex);
            throw ex;
        }
        return retList;
    }

    /**
     * Uses the iterator's own remove, so adapters can be dropped during the loop; every
     * non-durable adapter is expected to hold a flow handle here.
     */
    public void unbindAllTempEndpoints() throws Exception {
        // Stop, flush and remove every flow bound to a non-durable endpoint,
        // so that the list only contains pre-existing endpoints.

        Iterator<EventsAdapter> it = _eventsAdapterList.iterator();
        while (it.hasNext()) {
            EventsAdapter ea = it.next();
            if(!ea.getEndpoint().isDurable()) {
                // Stop listening on temp queue first.
                ea.getFlowHandle().stop();
                if (_rxProps.getBooleanProperty("WANT_CLIENT_ACK")) {
                    synchronized (_keptMsgQueue) {
                        clearKeptMsgs(ea.getEndpoint()); // flush any unacknowledged messages 
                    }
                }
                ea.getFlowHandle().destroy();

                // Remove listeners from the queue
                it.remove();
            }
        }
    }

    /**
     * Adds or removes topic subscriptions on a queue endpoint, or dispatcher subscriptions on the
     * queue's flow when a topic names a dispatcher. It uses the same flag rules as
     * subscriptionUpdate: 18 on the last topic, with 4 ORed in for deliver-always. Return codes
     * are handled only inside the two helper methods. A null or empty topic list is logged and the
     * method returns without throwing.
     */
    public void mapTopics(String queueName, List<String> topics, boolean isAdding) throws Exception {
        if ((topics == null) || topics.isEmpty()) {
            Trace.error("CLIENT " + _clientIdStr + ": Empty topics list provided. Aborting topic mapping");
            return;
        }
        try {
            Queue queue = Solclient.Allocator.newQueue(queueName, null);
            Iterator<String> it = topics.iterator();
            while (it.hasNext()) {
                int subFlags = 0;
                SubscriptionUtils.SubscriptionBean sb = SubscriptionUtils.buildSubscriptionBeanFromExpression(it.next());
                
                // The last subscription added uses different flags
                if(!it.hasNext()){
                    subFlags = 18;
                }
                if (sb.getDeliverAlways()) {
                    subFlags |= 4;
                }
                
                Topic topic = Solclient.Allocator.newTopic(sb.getTopic());
                
                if(sb.getDispatcherName() != null){
                    FlowHandle fh = null;
                    // Find the flow associated with the given queue.
                    for(EventsAdapter ea : _eventsAdapterList){
                        // The dispatcher needs a flow that is already bound to the named queue;
                        // the first such adapter is used.
                        if(ea._endpoint.getName().equals(queueName) && (ea._flowHandle != null) && (ea._flowHandle.isBound())){
                            fh = ea._flowHandle;
                            break;
                        }
                    }

                    if(fh == null){
                        Trace.error("Did not find matching flow for endpoint '" + queueName + "', cannot create dispatcher on flow.");
                        // Returning here skips this topic and every remaining topic in the list,
                        // including those without a dispatcher.
                        return;
                    }
                    
                    handleDispatcherSubscriptionLogic(isAdding, fh, sb, subFlags);
                }
                else{
                    handleSubscriptionLogic(isAdding, queue, topic, subFlags);
                }
            }
        } catch (SolclientException ex) {
            updateLastErrorResponse(ex);
            throw ex;
        }
    }
    
    /**
     * Provisions or deprovisions each named endpoint as a topic endpoint or a queue, all built
     * with the same endpoint property array. Each call first uses flags 2 and, on WOULD_BLOCK,
     * repeats once with 3; any other failure is only logged, and the loop always continues to the
     * next name.
     */
    public void endpointProvisioning(EpConfigProperties epProps) throws Exception {
        List<String> epNames = epProps.getEpNames();
        boolean isTopic = epProps.getIsTopic();
        boolean isAdding = epProps.getIsAdding();
        
        if(Trace.isDebugEnabled()){
            Trace.debug("epProps in endpointProvisioning(...) : \n" + epProps.toString());
        }

        String[] endpointProps = PropertyUtil.generatePropArrayFromMap(PropertyUtil.generateEndpointProps(epProps));
        for (String endpointName : epNames) {
            Endpoint endpoint;
            if (isTopic) {
                endpoint = Solclient.Allocator.newTopicEndpoint(endpointName, endpointProps);
            } else {
                endpoint = Solclient.Allocator.newQueue(endpointName, endpointProps);
            }
            int rc;
            if (isAdding) {
                rc = (_sessionHandle.provision(endpoint, 2, 0L));
            } else {
                rc = (_sessionHandle.deprovision(endpoint, 2, 0L));
            }
            if (rc == SolEnum.ReturnCode.WOULD_BLOCK) {
                int provFlag = 3;
                if (isAdding) {
                    rc = (_sessionHandle.provision(endpoint, provFlag, 0L));
                } else {
                    rc = (_sessionHandle.deprovision(endpoint, provFlag, 0L));
                }
            } else if ((rc != SolEnum.ReturnCode.OK) && (rc != SolEnum.ReturnCode.IN_PROGRESS)) {
                Trace.warn("Received " + SolEnum.ReturnCode.toString(rc) + " ReturnCode while attempting to de/provision endpoint.");
            }
        }
    }

    /**
     * Returns the status tracked by the first adapter whose endpoint has this name, or a new
     * default FlowStatus when none matches.
     */
    public FlowStatus getFlowStatus(String epName) {

        FlowStatus flowStatus = new FlowStatus();

        // loop through the list of there is more than one endpoint
        for (EventsAdapter ea : _eventsAdapterList) {
            if (ea.getEndpoint().getName().equals(epName)) {
                flowStatus = ea.getFlowStatus();
                break;
            }
        }
        return flowStatus;
    }

    /**
     * Sends request as the binary attachment of a message to the topic and blocks up to
     * REQUEST_REPLY_TIMEOUT_IN_MSEC for the reply, whose attachment is returned as a string. A
     * non-OK code records the last error and logs a warning, but the response is still read; a
     * reply without an attachment returns "". Both conversions use the platform default charset.
     */
    public String requestReply(String topic, String request) throws Exception {
        if (Trace.isDebugEnabled()) {
            Trace.debug("JniClient requestReply() called. Topic: '" + topic + "', Request: '" + request + "'.");
        }
        MessageHandle requestMsg = Solclient.Allocator.newMessageHandle();
        Solclient.createMessageForHandle(requestMsg);
        MessageHandle responseMsg = Solclient.Allocator.newMessageHandle();
        Solclient.createMessageForHandle(responseMsg);
        
        try {
            Topic destination = Solclient.Allocator.newTopic(topic);
            requestMsg.setDestination(destination);
        
            // A direct buffer exactly as long as the encoded request; for example, "ping" in a
            // single-byte charset takes 4 bytes.
            ByteBuffer requestBinAtt = ByteBuffer.allocateDirect(request.getBytes().length).order(ByteOrder.nativeOrder());
            requestBinAtt.put(request.getBytes());
            requestMsg.setBinaryAttachment(requestBinAtt);
        
            int rc = _sessionHandle.sendRequest(requestMsg, responseMsg, REQUEST_REPLY_TIMEOUT_IN_MSEC);
            if (rc != SolEnum.ReturnCode.OK) {
                updateLastError();
                if (Trace.isWarnEnabled()) {
                    Trace.warn("Received '" + SolEnum.ReturnCode.toString(rc) + "' ReturnCode when attempting to send a request/reply message.");
                }
            }

            String replyStr = "";
            if (responseMsg.getBinaryAttachmentSize() > 0) {
                // The buffer wraps a heap array of exactly the attachment size, so array() returns
                // all of the reply bytes and nothing more.
                byte[] responseArray = new byte[responseMsg.getBinaryAttachmentSize()];
                ByteBuffer responseBinAtt = ByteBuffer.wrap(responseArray);
                responseMsg.getBinaryAttachment(responseBinAtt);
                replyStr = new String(responseBinAtt.array());
            }
            return replyStr;
        } finally {
            // Both message handles are destroyed in every case, also when an exception escapes.
            requestMsg.destroy();
            responseMsg.destroy();
        }
    }

    /**
     * Browsers created by createBrowsers, addressed by position in browseMsg.
     */
    protected List<JniQueueBrowser> _browserList = new ArrayList<JniQueueBrowser>();

    /**
     * Returns whatever the chosen browser reports for moving to its next message; an index equal
     * to or past the list size throws PubSubException.
     */
    public boolean browseMsg(Integer browserIndex) throws Exception {
        if (browserIndex >= _browserList.size()) {
            throw new PubSubException(String.format("CLIENT %s: browserIndex out of range.  Index is %d, Browser List Size is %d",_clientIdStr,browserIndex,_browserList.size()));
        }
        JniQueueBrowser browser = _browserList.get(browserIndex);
        return browser.browseToNextMessage();
    }

    /**
     * Replaces every existing browser with one per queue, all sharing the same selector, delete
     * frequency and buffer size.
     */
    public void createBrowsers(List<String> queues, String selector, int deleteFrequency, int msgBufSize) throws Exception {
        // Try to clean up any browsers before creating new ones.
        deleteBrowsers();

        // now create new ones
        for (String queueName : queues) {
            Queue queue = Solclient.Allocator.newQueue(queueName, null);
            JniQueueBrowser queueBrowser = new JniQueueBrowser(this, queue, selector, deleteFrequency, msgBufSize);
            _browserList.add(queueBrowser);
        }
    }

    /**
     * Closes each browser in order and clears the list only afterwards, so an exception from close
     * leaves the whole list in place.
     */
    public void deleteBrowsers() throws Exception {
        for (JniQueueBrowser browser : _browserList) {
            browser.close();
        }
        _browserList.clear();
    }

    /**
     * Connects only when not already connected, in this order: create the session, connect it, set
     * up the cache session, apply the client name, prepare the default adapter, restart durable
     * flows, replay session subscriptions, and create the temporary reply queue if wanted. The
     * state becomes CONNECTED only at the end. Any SolclientException is recorded and rethrown.
     */
    public void connect() throws Exception {
        if (isConnected()) {
            return;
        }
        try {
            createSessionHandle();
            
            // The state stays CONNECTING while connect runs; it falls back to DISCONNECTED only on
            // an immediate failure code.
            _channelState = ChannelState.CLIENT_STATE_CONNECTING;
            try {
                int rc = _sessionHandle.connect();
                // IN_PROGRESS is accepted because the connection can finish asynchronously;
                // otherwise a JniClientException carrying the last error info is thrown.
                if ((rc != SolEnum.ReturnCode.OK) && (rc != SolEnum.ReturnCode.IN_PROGRESS)) {
                    _channelState = ChannelState.CLIENT_STATE_DISCONNECTED;
                    updateLastError();
                    String errorStr = "Failed to connect. Received ReturnCode '" + SolEnum.ReturnCode.toString(rc) + "'. " + Solclient.getLastErrorInfo().toString();
                    Trace.warn(errorStr);
                    throw new JniClientException(errorStr, Solclient.getLastErrorInfo());
                }
            } catch (SolclientException e) {
                updateLastErrorResponse(e);
                throw e;
            }
            
            // The cache session is created from the session, so this has to come after the session
            // exists.
            createCacheSessionHandle();
            
            // A name saved by disconnect takes priority; otherwise a prefix plus the change flag
            // produces a generated name for this client index.
            if (_clientName != null) {
                setClientName(_clientName);
            } else if (!_rxProps.getStringProperty("CLIENT_NAME_PREFIX").equals("") && _rxProps.getBooleanProperty("CHANGE_CLIENT_NAMES_FLAG")) {
                setClientName(ClientFactory.generateClientName(_rxProps, _clientIdInt));
            }

            connectDefaultFlow();
            reconnectToFlows();
            
            // Each remembered subscription is replayed without flags; a SolclientException with
            // subcode 23 is logged and skipped, while any other aborts connect through the outer
            // handler.
            if (_subscriptionMem != null) {
                for (Subscription subn : _subscriptionMem) {
                    try{
                        _sessionHandle.subscribe(subn, 0, 0L);
                    } catch (SolclientException ex) {
                        if (ex.getSolclientErrorInfo().getSubCode() != 23) {
                            throw ex;
                        }
                        Trace.warn("CLIENT " + _clientIdStr + ": Error during connect - " + ex.getMessage(), ex);
                    }
                }
            }
        } catch (SolclientException ex) {
            updateLastErrorResponse(ex);
            throw ex;
        }
        // Create the temporary reply-to queue if requested
        if (_rxProps.getBooleanProperty("WANT_REPLY_TEMPORARY_QUEUE") && _tempQueueReplyTo == null) {
            _tempQueueReplyTo = _sessionHandle.createTemporaryQueue();
            _tempQueueEventAdapter = new EventsAdapter(this, _tempQueueReplyTo, null, null, null, null, false);
        }
        _channelState = ChannelState.CLIENT_STATE_CONNECTED;
    }

    /**
     * Marks the client disconnected first, then closes transacted sessions before the regular
     * flows, since their flows are owned by the transacted sessions. Every flow is then destroyed
     * and every adapter cleared from the list, so only the remembered subscriptions and the saved
     * client name carry over.
     */
    public void disconnect() throws Exception {
        _channelState = ChannelState.CLIENT_STATE_DISCONNECTED;
        
        // Read while the session is still connected, so connect can apply the same name again.
        if (_customClientName) {
            _clientName = getClientName();
        }

        // First close transacted sessions, that way transactional flows are
        // appropriately removed before removing _eventAdapters
        for (Iterator<JniClientTransactedSession> transSessionIt = _transactedSessions.values().iterator(); transSessionIt.hasNext();) {
            JniClientTransactedSession s = transSessionIt.next();
            s.close();
        }
        _transactedSessions.clear();
        
        // Remove the flows from map, durable ones too: their adapters are cleared below, and the
        // endpoints are bound again after connect.
        for (Iterator<EventsAdapter> it = _eventsAdapterList.iterator(); it.hasNext();) {
            EventsAdapter ea = it.next();
            if(ea.getEndpoint() != null) {
                if (ea.getFlowHandle() != null) {
                    ea.getFlowHandle().stop();
                    ea.getFlowHandle().destroy();
                }
                it.remove();
            }
        }
        _eventsAdapterList.clear();
        // This adapter is not in _eventsAdapterList, so the loop above never reaches it.
        if (_tempQueueEventAdapter != null) {
            if (_tempQueueEventAdapter.getFlowHandle() != null) {
                _tempQueueEventAdapter.getFlowHandle().stop();
                _tempQueueEventAdapter.getFlowHandle().destroy();
            }
            _tempQueueEventAdapter = null;
            // The temporary queue goes with its flow; connect() makes a new one
            _tempQueueReplyTo = null;
        }

        // The session is disconnected only after its flows are gone; the handle is kept, so the
        // next connect reuses it.
        _sessionHandle.disconnect();
    }

    /**
     * Starts every bound flow in the adapter list, then the default adapter's flow if it is bound.
     */
    public void start() throws Exception {
        for (EventsAdapter ea : _eventsAdapterList) {
            if((ea.getFlowHandle() != null) && (ea.getFlowHandle().isBound())){
                ea.getFlowHandle().start();
            }
        }
        if ((_eventAdapter != null) && (_eventAdapter.getFlowHandle() != null) && (_eventAdapter.getFlowHandle().isBound())) {
            _eventAdapter.getFlowHandle().start();
        }
    }

    /**
     * Mirrors start: stops every bound listed flow, then the default one, without destroying
     * anything.
     */
    public void stop() {
        for (EventsAdapter ea : _eventsAdapterList) {
            if((ea.getFlowHandle() != null) && (ea.getFlowHandle().isBound())){
                ea.getFlowHandle().stop();
            }
        }
        if ((_eventAdapter != null) && (_eventAdapter.getFlowHandle() != null) && (_eventAdapter.getFlowHandle().isBound())) {
            _eventAdapter.getFlowHandle().stop();
        }
    }

    /**
     * Creates a transacted session on the current session and returns its API-generated name,
     * which later calls pass as the transacted session name. A non-OK code records the last error
     * and throws PubSubException.
     */
    public String openTransactedSession(RuntimeProperties rprops) throws Exception {
        TransactedSessionHandle transactedSession = Solclient.Allocator.newTransactedSessionHandle();
        try {
            int rc = _sessionHandle.createTransactedSessionForHandle(transactedSession, null);
            if (rc != SolEnum.ReturnCode.OK) {
                updateLastError();
                Trace.warn("Received '" + SolEnum.ReturnCode.toString(rc) + "' ReturnCode when attempting to create transacted session handle.");
                SolclientErrorInfo ei = Solclient.getLastErrorInfo();
            
                throw new PubSubException("Failed to create transacted session, received '" + SolEnum.ReturnCode.toString(rc) + "' ReturnCode. Last Error: " + ei.toString());
            }
        } catch (SolclientException ex) {
            updateLastErrorResponse(ex);
            throw ex;
        }
        String name = transactedSession.getSessionName();
        _transactedSessions.put(name , new JniClientTransactedSession(this, transactedSession, rprops));

        return name;
    }

    public void closeTransactedSession(String sessionName) throws Exception {
        closeTransactedSession(sessionName, true);
    }
    
    /**
     * closeAllTransactedSessions passes false because it iterates the map's key set, and removing
     * during that loop would make the HashMap iterator throw ConcurrentModificationException. An
     * unknown name throws PubSubException. Flows bound to the session are destroyed before the
     * session is closed; their adapters stay listed with a null flow.
     */
    private void closeTransactedSession(String sessionName, boolean removeFromMap) throws PubSubException {
        // find transactedSession
        JniClientTransactedSession transactedSession = null;
        if (removeFromMap) {
            transactedSession = _transactedSessions.remove(sessionName);
        } else {
            transactedSession = _transactedSessions.get(sessionName);
        }
        if (transactedSession == null) {
            throw new PubSubException("CLIENT " + _clientIdStr + ": Transacted Session not found (" + sessionName + ")");
        }

        // close and destroy flow belonging to that transactedSession
        for (EventsAdapter a : _eventsAdapterList) {
            // Compared by identity, so only adapters created with this exact session object lose
            // their flow.
            if (a._transactedSession == transactedSession) {
                a._flowHandle.destroy();
                a._flowHandle = null;
            }
        }
        transactedSession.close();
    }
    
    /**
     * Failures are logged per session so the rest still close, and the map is cleared once all
     * have been tried.
     */
    public void closeAllTransactedSessions() {
        for (String name : _transactedSessions.keySet()) {
            try {
                closeTransactedSession(name, false);
            } catch (Exception e) {
                Trace.warn("Failed closing transacted session '" + name + "'.", e);
            }
        }
        _transactedSessions.clear();
    }
    
    /**
     * Commits, or rolls back when wantRollback is set, the named transacted session through its
     * wrapper.
     */
    public void commitTransaction(String sessionName, boolean wantRollback) throws Exception {
        JniClientTransactedSession transactedSession = _transactedSessions.get(sessionName);
        transactedSession.commit(wantRollback);
    }
    
    /**
     * Works on the handle chosen by the last publishPropsUpdateNotify. A ROLLBACK code becomes
     * TransactionRollbackException; any other non-OK code becomes PubSubException naming commit or
     * rollback. A SolclientException with FAIL and subcode COMMIT_OUTCOME_UNKNOWN or 10 becomes
     * TransactionResultUnknownException; any other is rethrown. With no bound handle it throws
     * PubSubException.
     */
    public void commitTransactionOnCurrPub(int producerIndex, boolean wantRollback) throws Exception {
        if ((_transactedSessionHandle != null) && (_transactedSessionHandle.isBound())) {
            try {

                int rc;
                if (wantRollback) {
                    rc = _transactedSessionHandle.rollback();
                } else {
                    rc = _transactedSessionHandle.commit();
                }
                if (rc != SolEnum.ReturnCode.OK) {
                    updateLastError();
                    SolclientErrorInfo ei = Solclient.getLastErrorInfo();
                    if (rc == SolEnum.ReturnCode.ROLLBACK) {
                        throw new TransactionRollbackException(ei.getSubCode(),
                                new JniClientException(ei.getErrorStr(), ei.getSubCode(), SolEnum.SubCode.toString(ei.getSubCode()), ei.getResponseCode(), ei.getErrorStr()));
                    }
                    if (wantRollback) {
                        throw new PubSubException("Transaction rollback() failed, received return code: " + SolEnum.ReturnCode.toString(rc));
                    }

                    throw new PubSubException("Transaction commit() failed, received return code: " + SolEnum.ReturnCode.toString(rc));
                }
            } catch (SolclientException e) {
                updateLastErrorResponse(e);
                int rc = e.getReturnCode();
                SolclientErrorInfo ei = Solclient.getLastErrorInfo();

                if (rc == SolEnum.ReturnCode.FAIL
                        && (ei.getSubCode() == SolEnum.SubCode.COMMIT_OUTCOME_UNKNOWN || ei.getSubCode() == 10)) {
                    throw new TransactionResultUnknownException(new JniClientException(ei.getErrorStr(), ei.getSubCode(), SolEnum.SubCode.toString(ei.getSubCode()), ei.getResponseCode(), ei.getErrorStr()));
                } else {
                    throw e;
                }
            }
        }
        else{
            throw new PubSubException("The current transacted session handle was not defined, unable to commit transaction.");
        }
    }

    /**
     * Each XA method from here through getXaTransactionTimeout only logs a warning; those that
     * return something return null, except getXaTransactionTimeout, which returns -1.
     */
    public String openXaSession(RuntimeProperties rprops) throws Exception {
        Trace.warn("XA Transactions are not supported for JNI Clients.");
        return null;
    }

    public void closeXaSession(String sessionName) throws Exception {
        Trace.warn("XA Transactions are not supported for JNI Clients.");
    }

    public void closeAllXaSessions() throws Exception {
        Trace.warn("XA Transactions are not supported for JNI Clients.");
    }

    public String createXid(String sessionName) throws Exception {
        Trace.warn("XA Transactions are not supported for JNI Clients.");
        return null;
    }

    public void commitXaSession(String sessionName, String xid, boolean onePhase) throws Exception {
        Trace.warn("XA Transactions are not supported for JNI Clients.");
    }

    public void endXaSession(String sessionName, String xid, int flags) throws Exception {
        Trace.warn("XA Transactions are not supported for JNI Clients.");
    }

    public void forgetXaSession(String sessionName, String xid) throws Exception {
        Trace.warn("XA Transactions are not supported for JNI Clients.");
    }

    public void prepareXaSession(String sessionName, String xid) throws Exception {
        Trace.warn("XA Transactions are not supported for JNI Clients.");
    }

    public Vector<String> recoverXaSession(String sessionName, int flag) throws Exception {
        Trace.warn("XA Transactions are not supported for JNI Clients.");
        return null;
    }

    public void rollbackXaSession(String sessionName, String xid) throws Exception {
        Trace.warn("XA Transactions are not supported for JNI Clients.");
    }

    public void startXaSession(String sessionName, String xid, int flags) throws Exception {
        Trace.warn("XA Transactions are not supported for JNI Clients.");
    }

    public void commitXaSessionOnCurrPub(int producerIndex, boolean wantRollback, boolean onePhase, boolean noStart) throws Exception {
        Trace.warn("XA Transactions are not supported for JNI Clients.");
    }

    public void suspendXaSessionOnCurrPub(int producerIndex) throws Exception {
        Trace.warn("XA Transactions are not supported for JNI Clients.");
    }

    public void setXaTransactionTimeout(String sessionName, int seconds) throws Exception {
        Trace.warn("XA Transactions is not supported for JNI Clients.");
    }

    public int getXaTransactionTimeout(String sessionName) throws Exception {
        Trace.warn("XA Transactions is not supported for JNI Clients.");
        return -1;
    }

    /**
     * Publishes one message for a publisher index, refusing when stop-on-error is set and an async
     * exception was seen. The index's handle is rebuilt by buildMsg and sent through the selected
     * transacted session, if any, else the session. Codes other than OK or IN_PROGRESS record the
     * last error and throw JniClientException.
     */
    public void publishMsg(BasicMsgRep msgRep, int pubSessionIndex) throws Exception {
        if (_wantStopOnError && _asyncExceptionOccurred) {
            throw new PubSubException("CLIENT " + _clientIdStr + ": Async exception occured.  Aborting publish of message.");
        }

        if (Trace.isDebugEnabled()) {
            Trace.debug("CLIENT " + _clientIdStr + ": sendMessage() called");
        }

        // The slot is filled in init, but an empty slot is allocated again here so buildMsg always
        // has a handle to bind.
        if (_messagesArray[pubSessionIndex] == null) {
            _messagesArray[pubSessionIndex] = Solclient.Allocator.newMessageHandle();
        }
        buildMsg(msgRep,_messagesArray[pubSessionIndex]);

        try {
            final int rc;
            if (_transactedSessionHandle == null) {
                rc = _sessionHandle.send(_messagesArray[pubSessionIndex]);
            } else {
                rc = _transactedSessionHandle.send(_messagesArray[pubSessionIndex]);
            }
            if ((rc != SolEnum.ReturnCode.OK) && (rc != SolEnum.ReturnCode.IN_PROGRESS)) {
                updateLastError();
                String errorStr = "Received '" + SolEnum.ReturnCode.toString(rc) + "' when attempting to send message.";
                Trace.warn(errorStr);
                throw new JniClientException(errorStr, Solclient.getLastErrorInfo());
            }
        } catch (SolclientException e) {
            updateLastErrorResponse(e);
            throw e;
        }
    }
    
    /**
     * Every call allocates new message handles for all the messages and destroys them once they
     * are sent.
     */
    public void publishSendMultiple(List<BasicMsgRep> msgReps, int pubSessionIndex) throws Exception {
        MessageHandle[] msgHandleArray = new MessageHandle[msgReps.size()];
        for(int i = 0; i  < msgHandleArray.length; i++){
            MessageHandle msg = Solclient.Allocator.newMessageHandle();
            buildMsg(msgReps.get(i),msg);
            msgHandleArray[i] = msg;
        }
        
        MutableInteger valueSent = new MutableInteger(0);

        // Send in batches of at most 50 messages (offset, count)
        for(int i = 0; i < msgHandleArray.length ; i+= 50) {
            if (i+50 < msgHandleArray.length) {
                _sessionHandle.send(msgHandleArray, i, 50,  valueSent);
            }
            else {
                _sessionHandle.send(msgHandleArray, i , msgHandleArray.length-i,  valueSent);
            }
        }
        // The handles are destroyed right after sending; nothing is reused between calls.
        for (MessageHandle msg : msgHandleArray) {
            msg.destroy();
        }

        // A count that differs from the number passed in is only logged as an error; nothing is
        // thrown.
        if(valueSent.getValue() != msgHandleArray.length) {
            Trace.error("publishSendMultiple() expected to send as many message as were passed in. "
                        +"(messages passed in: "+msgReps.size()+"; messages sent: "+valueSent.getValue()+")");
        }
    }
    
    /**
     * Also clears the API's own session counters, so it needs a created session.
     */
    @Override
    public void resetStats() {
        super.resetStats();
        
        _sessionHandle.clearStats();
    }
    
    /**
     * Prints a separator line and the session's username, so it needs a created session.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^\n");
        buf.append(String.format("Subscriber name: %s%n",_sessionHandle.getProperty("SESSION_USERNAME")));
        return buf.toString();
    }

    /**
     * Prepares one publisher index for a new round: a positive PUB_SEND_VECT_SIZE installs a new
     * vector of that many handles and destroys the bound handles of the one it replaces. resetMsgs
     * then rebinds all of that index's messages. Finally, the named transacted session becomes the
     * publishing handle, or none when the name is empty; an unknown name throws, leaving the
     * handle null.
     */
    public void publishPropsUpdateNotify(int producerIndex, String transactedSessionName) throws Exception {
        int sendVectorSize = _txProps.getIntegerProperty("PUB_SEND_VECT_SIZE");
        if(sendVectorSize > 0){
            MessageHandle[] msgHandleArray = new MessageHandle[sendVectorSize];
            for(int i = 0; i  < msgHandleArray.length; i++){
                msgHandleArray[i] = Solclient.Allocator.newMessageHandle();
            }
            MessageHandle[] oldArray = _sendVectorMsgs.set(producerIndex, msgHandleArray);
            // The messages of the vector replaced are freed
            for (int i = 0; (oldArray != null) && (i < oldArray.length); i++) {
                if (oldArray[i] != null && oldArray[i].isBound()) {
                    oldArray[i].destroy();
                }
            }
        }
        
        resetMsgs(producerIndex);

        if (!transactedSessionName.equals("")) {
            JniClientTransactedSession transactedSession = _transactedSessions.get(transactedSessionName);
            _transactedSessionHandle = (transactedSession == null) ? null : transactedSession.getTransactedSession();
            if (_transactedSessionHandle == null) {
                throw new PubSubException("CLIENT " + _clientIdStr + ": Transacted Session session not found (" + transactedSessionName + ")");
            }
        }
        else {
            _transactedSessionHandle = null;
        }
    }

    
    /**
     * Boolean capabilities become "1" or "0" and the other values are taken through toString, so
     * every entry is a string keyed by its generic capability type.
     */
    public Hashtable<GenericCapabilityType, String> getRtrCapabilities() throws Exception {
        Hashtable<GenericCapabilityType, String> retList = new Hashtable<GenericCapabilityType, String>();

        // Going to convert all the getCapability results to strings

        // Boolean Values
        retList.put(GenericCapabilityType.PUB_GUARANTEED       , (_sessionHandle.isCapable("SESSION_CAPABILITY_PUB_GUARANTEED") ?        "1" : "0"));
        retList.put(GenericCapabilityType.SUB_FLOW_GUARANTEED  , (_sessionHandle.isCapable("SESSION_CAPABILITY_SUB_FLOW_GUARANTEED") ?   "1" : "0"));
        retList.put(GenericCapabilityType.BROWSER              , (_sessionHandle.isCapable("SESSION_CAPABILITY_BROWSER") ?               "1" : "0"));
        retList.put(GenericCapabilityType.TEMP_ENDPOINT        , (_sessionHandle.isCapable("SESSION_CAPABILITY_TEMP_ENDPOINT") ?         "1" : "0"));
        retList.put(GenericCapabilityType.JNDI                 , (_sessionHandle.isCapable("SESSION_CAPABILITY_JNDI") ?                  "1" : "0"));
        retList.put(GenericCapabilityType.COMPRESSION          , (_sessionHandle.isCapable("SESSION_CAPABILITY_COMPRESSION") ?           "1" : "0"));
        retList.put(GenericCapabilityType.SELECTOR             , (_sessionHandle.isCapable("SESSION_CAPABILITY_SELECTOR") ?              "1" : "0"));
        retList.put(GenericCapabilityType.SUPPORTS_XPE_SUBSCRIPTIONS, (_sessionHandle.isCapable("SESSION_CAPABILITY_SUPPORTS_XPE_SUBSCRIPTIONS") ? "1" : "0"));
        retList.put(GenericCapabilityType.ENDPOINT_MANAGEMENT  , (_sessionHandle.isCapable("SESSION_CAPABILITY_ENDPOINT_MANAGEMENT") ?    "1" : "0"));

        retList.put(GenericCapabilityType.PEER_PLATFORM        , (_sessionHandle.getCapability("SESSION_PEER_PLATFORM").toString()));
        retList.put(GenericCapabilityType.PEER_SOFTWARE_DATE   , (_sessionHandle.getCapability("SESSION_PEER_SOFTWARE_DATE").toString()));
        retList.put(GenericCapabilityType.PEER_SOFTWARE_VERSION, (_sessionHandle.getCapability("SESSION_PEER_SOFTWARE_VERSION").toString()));
        retList.put(GenericCapabilityType.PEER_PORT_SPEED      , (_sessionHandle.getCapability("SESSION_PEER_PORT_SPEED").toString()));
        retList.put(GenericCapabilityType.PEER_PORT_TYPE       , (_sessionHandle.getCapability("SESSION_PEER_PORT_TYPE").toString()));
        retList.put(GenericCapabilityType.PEER_ROUTER_NAME     , (_sessionHandle.getCapability("SESSION_PEER_ROUTER_NAME").toString()));
        retList.put(GenericCapabilityType.MAX_GUARANTEED_MSG_SIZE , (_sessionHandle.getCapability("SESSION_CAPABILITY_MAX_GUARANTEED_MSG_SIZE").toString()));
        retList.put(GenericCapabilityType.MAX_DIRECT_MSG_SIZE     , (_sessionHandle.getCapability("SESSION_CAPABILITY_MAX_DIRECT_MSG_SIZE").toString()));

        retList.put(GenericCapabilityType.ENDPOINT_MESSAGE_TTL    , (_sessionHandle.isCapable("SESSION_CAPABILITY_ENDPOINT_MESSAGE_TTL") ?    "1" : "0"));
        retList.put(GenericCapabilityType.QUEUE_SUBSCRIPTIONS     , (_sessionHandle.isCapable("SESSION_CAPABILITY_QUEUE_SUBSCRIPTIONS") ?    "1" : "0"));
        retList.put(GenericCapabilityType.SUBSCRIPTION_MANAGER    , (_sessionHandle.isCapable("SESSION_CAPABILITY_SUBSCRIPTION_MANAGER") ?    "1" : "0"));
        retList.put(GenericCapabilityType.MESSAGE_ELIDING       , (_sessionHandle.isCapable("SESSION_CAPABILITY_MESSAGE_ELIDING") ?  "1" : "0"));

        retList.put(GenericCapabilityType.NO_LOCAL                         , (_sessionHandle.isCapable("SESSION_CAPABILITY_NO_LOCAL") ?  "1" : "0"));
        retList.put(GenericCapabilityType.PER_TOPIC_SEQUENCE_NUMBERING     , (_sessionHandle.isCapable("SESSION_CAPABILITY_PER_TOPIC_SEQUENCE_NUMBERING") ?  "1" : "0"));
        retList.put(GenericCapabilityType.ENDPOINT_DISCARD_BEHAVIOR        , (_sessionHandle.isCapable("SESSION_CAPABILITY_ENDPOINT_DISCARD_BEHAVIOR") ?  "1" : "0"));
        retList.put(GenericCapabilityType.CUT_THROUGH                      , (_sessionHandle.isCapable("SESSION_CAPABILITY_CUT_THROUGH") ?  "1" : "0"));
        retList.put(GenericCapabilityType.ACTIVE_FLOW_INDICATION           , (_sessionHandle.isCapable("SESSION_CAPABILITY_ACTIVE_FLOW_INDICATION") ?  "1" : "0"));
        retList.put(GenericCapabilityType.TRANSACTED_SESSIONS              , (_sessionHandle.isCapable("SESSION_CAPABILITY_TRANSACTED_SESSION") ?  "1" : "0"));

        return retList;
    }

    /**
     * Only JniMessageAckData is accepted. Once the queue grows past _maxKeptMsgs it is drained to
     * that depth, or fully when CLIENT_ACK_FLUSH_QUEUE is set; for example, with a depth of 100
     * the 101st message drains one entry. With an ack thread, the target depth is handed over and
     * the thread is woken by notify, which Java allows only while holding the queue's monitor.
     */
    protected void keepMsg(AbstractMessageAckData messageAckData) {
        if (messageAckData instanceof JniMessageAckData == false) {
            throw new IllegalArgumentException("JniClient only expects to keep message of type: " + JniMessageAckData.class.toString());
        }

        _keptMsgQueue.add((JniMessageAckData)messageAckData);

        if ((_keptMsgQueue.size() > _maxKeptMsgs)) {
            int desiredQueueSize = _maxKeptMsgs;
            if (_rxProps.getBooleanProperty("CLIENT_ACK_FLUSH_QUEUE")) {
                desiredQueueSize = 0;
            }

            if(_rxProps.getBooleanProperty("WANT_CLIENT_ACK_THREAD")){
                _clientAckThread.setDesiredQueueSize(desiredQueueSize);
                _clientAckThread.setEnableAcking(_rxProps.getBooleanProperty("WANT_CLIENT_ACK"));
                synchronized (_keptMsgQueue) {
                    _keptMsgQueue.notify();
                }
            }
            else{
                processKeptMsgs(desiredQueueSize, _rxProps.getBooleanProperty("WANT_CLIENT_ACK"));
            }
        }
    }
    
    /**
     * Removes entries until the queue is no larger than desiredQueueSize, choosing a random entry
     * near the head, the tail, or the head. With acking enabled, each removed entry is acked on
     * its flow and its message destroyed. With acking disabled, entries are removed without being
     * acked or destroyed.
     */
    @Override
    public void processKeptMsgs(int desiredQueueSize, boolean enableAcking) {
        // ack all the remaining msgs one by one
        while (_keptMsgQueue.size() > desiredQueueSize) {
            JniMessageAckData ackData = null;
            
            if (_rxProps.getIntegerProperty("CLIENT_ACK_RANDOM_DEPTH") > 0) {
                // The random position is bounded by both the configured depth and the current
                // size; for example, depth 5 with 3 kept messages gives a maxValue of 3, so one of
                // the first three entries is taken.
                int maxValue = Math.min(_rxProps.getIntegerProperty("CLIENT_ACK_RANDOM_DEPTH"), _keptMsgQueue.size());
                // Math.random() is below 1, so the cast yields 0 through maxValue - 1; skipping
                // that many elements and calling next() once more always lands on an existing
                // entry.
                int randomValue = (int)(Math.random() * maxValue);
                
                synchronized (_keptMsgQueue) {
                    Iterator<JniMessageAckData> it = _keptMsgQueue.iterator();
                    for(int i = 0; i < randomValue; i++){
                        it.next(); // Skip to randomValue element
                    }
                    ackData = it.next();
                    it.remove();
                }
            } else if (_rxProps.getBooleanProperty("CLIENT_ACK_QUEUE_REVERSE")) {
                // Go to the end of the list.
                Iterator<JniMessageAckData> it = _keptMsgQueue.iterator();
                while (it.hasNext()) {
                    ackData = it.next();
                }
                it.remove();
            } else { // FIFO
                // poll returns null if the queue was emptied concurrently; the acking branch then
                // stops the drain.
                ackData = _keptMsgQueue.poll();
            }
            
            if (enableAcking) {
                if(ackData == null){
                    // The poll() returned null. The queue is empty.
                    return;
                }
                MessageHandle msg = ackData.getMessage().getMessage();
                FlowHandle flow = ackData.getFlowHandle();
                flow.ack(msg.getGuaranteedMessageId());
                ackData.destroyJniMessage();
            }
        }
    }
    
    /**
     * Tool data is never read from message properties in this client; calls always throw.
     */
    @Override
    protected void  readToolDataFromProperties(AbstractWrappedMessage message, ToolData toolData){
        throw new UnsupportedOperationException("Reading Tool Data from the properties is not supported for the JNI Client.");
    }
    
    /**
     * Always throws, so buildMsg fails whenever user-property tool data is requested together with
     * any tool-data check.
     */
    private void setToolDataAsProperties(BasicMsgRep msgRep, MessageHandle message) {
        throw new UnsupportedOperationException("Setting Tool Data as properties is not supported for the JNI Client.");
    }
    
    /**
     * Only ensures the default adapter exists; the default adapter has no endpoint and so no flow.
     */
    private void connectDefaultFlow() throws Exception {
        createDefaultEventAdapter();
        if (_eventAdapter.getFlowHandle() != null) {
        }
    }

    /**
     * Created once per client; with a null endpoint the constructor binds no flow, so the adapter
     * acts as the session's callback target.
     */
    private void createDefaultEventAdapter() {
        if(_eventAdapter == null) {
            // create defaultMsgConsumer
            _eventAdapter = new EventsAdapter(null, null, 
                                              PropertyUtil.generatePropArrayFromMap(_flowProperties), null, null, null, false);
        }
    }
    
    /**
     * Restarts the existing flow of each adapter on a durable endpoint and keeps only those
     * adapters; non-durable and endpoint-less adapters are logged and dropped when the list is
     * replaced.
     */
    private void reconnectToFlows() throws Exception {
        ArrayList<EventsAdapter> filteredEventsAdapterList = new ArrayList<EventsAdapter>();
        for (EventsAdapter ea : _eventsAdapterList) {

            if (ea.getEndpoint() != null) {
                if(ea.getEndpoint().isDurable()){
                    Trace.info("Bind loop: Endpoint isDurable: " + ea.getEndpoint().getName());
                    ea.getFlowHandle().start();
                    filteredEventsAdapterList.add(ea);   
                } else { 
                    Trace.warn("Removing EventAdapter containing a non-durable flow (" + ea.getEndpoint().getName() + ").");
                }
            } else { 
                Trace.warn("Removing EventAdapter containing a null endpoint."); 
            }
        }
        _eventsAdapterList = filteredEventsAdapterList;
    }

    /**
     * Fills a message handle from a BasicMsgRep, binding the handle first if it is unbound. The
     * steps set the destination, payload or tool data, user data, delivery mode, optional publish
     * flags, reply-to, correlation key, ack-immediately and priority. An unknown destination or
     * delivery mode type throws.
     */
    private void buildMsg(BasicMsgRep msgRep, MessageHandle pubMsg) throws Exception {
        if( ! pubMsg.isBound()){
            int rc = Solclient.createMessageForHandle(pubMsg);
            if(rc != SolEnum.ReturnCode.OK){
                throw new PubSubException("Unable to create message for MessageHandle.");
            }
        }
        
        Destination dest = null;
        // Only TOPIC and QUEUE destinations are accepted; anything else throws PubSubException
        // before any other field is set.
        if (msgRep.getDestinationType() == DataTypes.PublisherDestinationsType.TOPIC) {
            dest = Solclient.Allocator.newTopic(msgRep.getDestinationString());
        } else if (msgRep.getDestinationType() == DataTypes.PublisherDestinationsType.QUEUE) {
            dest = Solclient.Allocator.newQueue(msgRep.getDestinationString(), null);
        } else {
            throw new PubSubException("Unknown destination type: " + msgRep.getDestinationType());
        }
        
        pubMsg.setDestination(dest);

        // do data validation if needed
        if (_txToolDataProps.WANT_PAYLOAD_CHECK || _txToolDataProps.WANT_ORDER_CHECK  ||
            _txToolDataProps.WANT_ORDER_MEMORY  || _txToolDataProps.WANT_LATENCY      || 
            _txToolDataProps.WANT_LOSS_AND_DUPLICATE_DETECTION) {

            int attachSize = 0;
            // Tool data goes either into user properties, which this client rejects, or ahead of
            // the attachment, whose size decides whether an attachment is set.
            if(_wantUserPropToolData){
                setToolDataAsProperties(msgRep, pubMsg);
            }
            else {
                attachSize = setToolDataAsAttachment(msgRep);
            }

            if (attachSize > 0) { // there is some prepended data, byte array padded with 0s
                pubMsg.setBinaryAttachment(msgRep.getAttachmentBytes());
            }
        } else if (msgRep.getAttachmentBytes() != null) {
            pubMsg.setBinaryAttachment(msgRep.getAttachmentBytes());
        }
        
        if(_txToolDataProps.WANT_UD){
            // The user-data buffer is a shared static, so concurrent publishers lock it while it
            // is attached and flipped.
            synchronized (SdkperfConstants.userDataByteBuffer) {
                pubMsg.setUserData(SdkperfConstants.userDataByteBuffer);
                SdkperfConstants.userDataByteBuffer.flip(); // Make sure the bytes are readable.
            }
        }
        
        if (msgRep.getXmlBytes() != null) {
            // XML content is not carried; the message is still sent without it.
            Trace.warn("Jni Message Handle cannot contain XML data.");
        }
        
        // Each generic mode maps to the numeric value setMessageDeliveryMode takes;
        // publishOnReceive uses the same three values.
        switch(msgRep.getMessageDeliveryMode()){
        case DIRECT:
            pubMsg.setMessageDeliveryMode(0);
            break;
        case NON_PERSISTENT:
            pubMsg.setMessageDeliveryMode(32);
            break;
        case PERSISTENT:
            pubMsg.setMessageDeliveryMode(16);
            break;
            default: throw new UnsupportedOperationException("Unsupported Message Delivery Mode " + msgRep.getMessageDeliveryMode() + " for the Jni Client.");
        }
        
        if (_wantPublishFlags) {
            // PUBLISH_COS values 1, 2 and 3 become 0, 1 and 2; any other value is passed through
            // unchanged, so 0 also stays 0.
            if ( _txProps.getIntegerProperty("PUBLISH_COS") != null) {
                int publishCos = _txProps.getIntegerProperty("PUBLISH_COS");
                if (publishCos == 1) {
                    pubMsg.setUserCos(0);
                } else if (publishCos == 2) {
                    pubMsg.setUserCos(1);
                } else if (publishCos == 3) {
                    pubMsg.setUserCos(2);
                } else {
                    pubMsg.setUserCos(publishCos);
                }
            }
            // Each flag is applied only when its property is present, leaving the handle's current
            // value otherwise.
            if (_txProps.getBooleanProperty("PUBLISH_TO_ONE") != null) {
                pubMsg.setDeliverToOne(_txProps.getBooleanProperty("PUBLISH_TO_ONE"));
            }
            if (_txProps.getBooleanProperty("MSG_DMQ_ELIGIBLE") != null) {
                pubMsg.setDMQEligible (_txProps.getBooleanProperty("MSG_DMQ_ELIGIBLE"));
            }
            if (_txProps.getLongProperty("MSG_TTL") != null ) {
                pubMsg.setTimeToLive(_txProps.getLongProperty("MSG_TTL"));
            }
            if (_txProps.getBooleanProperty("MSG_ELIDING_ELIGIBLE") != null) {
                pubMsg.setElidingEligible(_txProps.getBooleanProperty("MSG_ELIDING_ELIGIBLE"));
            }
        }
        
        // The temporary queue comes first; if it has not been created yet, an error is logged and
        // a null reply-to is still set.
        if (_txProps.getBooleanProperty("WANT_REPLY_TEMPORARY_QUEUE")) {
            if (_tempQueueReplyTo == null) {
                Trace.error("Publisher's reply-to temporary queue has not been initialized.");
            }
            pubMsg.setReplyTo(_tempQueueReplyTo);
        } else if (_txProps.getBooleanProperty("WANT_REPLY_TOPIC")) {
            // An explicit reply-to from the message representation is used when non-empty; a type
            // other than TOPIC or QUEUE leaves reply-to unset. Without one, the session's default
            // reply-to topic is used.
            String replyToDest = msgRep.getReplyToDestination();
            if ((replyToDest != null) && (replyToDest.length() > 0)) {
                if (msgRep.getReplyToDestType() == DataTypes.PublisherDestinationsType.TOPIC) {
                    pubMsg.setReplyTo(Solclient.Allocator.newTopic(replyToDest));
                } else if (msgRep.getReplyToDestType() == DataTypes.PublisherDestinationsType.QUEUE) {
                    pubMsg.setReplyTo(Solclient.Allocator.newQueue(replyToDest));
                }
            } else {
                String p2pTopic = _sessionHandle.getProperty("SESSION_REPLY_TO_DEFAULT_DEST");
                pubMsg.setReplyTo(Solclient.Allocator.newTopic(p2pTopic));
            }
        }

        // With order checking on, the message identifier from the tool data becomes the
        // correlation key.
        if(_txToolDataProps.WANT_ORDER_CHECK) {
            pubMsg.setCorrelationKey(msgRep.getToolData().getMessageIdentifier());
        }
        pubMsg.setAckImmediately(msgRep.getAckImmediately());
        if (msgRep.getPriority() != null) {
            pubMsg.setPriority(msgRep.getPriority());
        }
    }

    /**
     * Rebinds the publisher index's message: a bound handle is destroyed, and then the same handle
     * gets a new message. Every entry of that index's send vector, if present, is destroyed and
     * replaced by a newly allocated and bound handle. The return codes are checked only by assert,
     * so they go unchecked unless assertions are enabled.
     */
    private void resetMsgs(int pubSessionIndex) {
        // Delete any remaining messages
        if(_messagesArray[pubSessionIndex] != null && _messagesArray[pubSessionIndex].isBound()){
            _messagesArray[pubSessionIndex].destroy();
        }

        // Allocate a messages
        if(_messagesArray[pubSessionIndex] == null){
            _messagesArray[pubSessionIndex] = Solclient.Allocator.newMessageHandle();
        }
        int rc = Solclient.createMessageForHandle(_messagesArray[pubSessionIndex]);
        assert rc == SolEnum.ReturnCode.OK;
        
        MessageHandle[] msgsArray = _sendVectorMsgs.get(pubSessionIndex);
        if(msgsArray != null){
            for(int i = 0; i < msgsArray.length; i++){
                MessageHandle msgEntry = msgsArray[i];
                if(msgEntry != null && msgEntry.isBound()){
                    msgEntry.destroy();
                }
                msgsArray[i] = Solclient.Allocator.newMessageHandle();
                rc = Solclient.createMessageForHandle(msgsArray[i]);
                assert rc == SolEnum.ReturnCode.OK;
            }
        }
    }

    /**
     * Sends a received message back to its reply-to address by swapping the reply-to in as the
     * destination and sending through the session. The original destination and reply-to are
     * restored in the finally block, whatever happened during the send. A message without reply-to
     * is returned unchanged, and send failures are only logged. When WANT_REPLY_DELAY is set,
     * onMessage took ownership of the message, so it is destroyed here.
     */
    public void reflectMsg(AbstractWrappedMessage message) {

        if(_rxToolDataProps.CLIENT_MODE == DataTypes.ClientModeType.SINK){
            throw new IllegalStateException("Error in the logic. This method shouldn't be called in mode ClientModeType.SINK.");
        }
        if(_rxToolDataProps.CLIENT_MODE == DataTypes.ClientModeType.REFLECT){
            throw new IllegalStateException("Error in the logic. This method shouldn't be called in mode ClientModeType.REFLECT.");
        }

        if (message instanceof JniWrappedMessage == false) {
            throw new IllegalArgumentException("Message must be of type " + JniWrappedMessage.class.toString());
        }
        
        MessageHandle msg = ((JniWrappedMessage)message).getMessage();
        
        // Save the old destinations so they can be restored after reflecting the message
        Destination oldDest = msg.getDestination();
        Destination oldReplyTo = msg.getReplyTo();
        
        // Returns before any field is changed, so nothing needs restoring.
        if (oldReplyTo == null) {
            // Don't try to send a reply to a message with a null replyTo field
            return;
        }

        // Clear the old replyTo and repurpose as the destination
        msg.setReplyTo(null);
        msg.setDestination(oldReplyTo);
        
        try {
            int rc;
            if ((rc = _sessionHandle.send(msg)) != 0) {
                Trace.warn("Did not received " + SolEnum.ReturnCode.toString(SolEnum.ReturnCode.OK) + " return code when reflected message, received: " + SolEnum.ReturnCode.toString(rc));
            }
        } catch (Exception e) {
            Trace.error("Exception caught when trying to reflect message.", e);
        } finally {
            // Restore the destinations
            msg.setReplyTo(oldReplyTo);
            msg.setDestination(oldDest);
            
            if(_rxToolDataProps.WANT_REPLY_DELAY){
                msg.destroy();
            }
        }
    }
    
    /**
     * A separate ToolData object, so browser messages do not share state with the flow adapters'
     * own ToolData.
     */
    private ToolData _queueBrowserToolData = new ToolData();
    /**
     * Browsed messages go through the same processMessage path as flow messages, with the session
     * attached as the producer when messages are published on receive.
     */
    public void processQueueBrowserMessage(JniWrappedMessage m) {
        if (_rxToolDataProps.NUM_MSG_PUB_ON_RCV > 0) {
            m.setProducerOnReceive(_sessionHandle);
        }
        processMessage(m, _queueBrowserToolData);
    }
    
    /**
     * A single object serves as the session, cache session, flow and message callback. With an
     * endpoint, the constructor creates a flow and binds it either to a transacted session or to
     * the enclosing client's session. Without an endpoint, it only receives callbacks registered
     * elsewhere, as the default adapter does.
     */
    class EventsAdapter implements MessageCallback, SessionEventCallback, CacheSessionEventCallback, FlowEventCallback {
        private JniClient _jniClient = null;
        private Endpoint _endpoint;
        private FlowHandle _flowHandle;
        private FlowStatus _flowStatus = new FlowStatus();
        /**
         * Read from _rxProps when the adapter is built, so the client must be initialized first;
         * for example, a value of 3 leaves the first three acknowledgeable messages on this
         * adapter unacked.
         */
        private int _clientAckSkipNum = _rxProps.getIntegerProperty("CLIENT_ACK_SKIP_NUM");
        private final JniClientTransactedSession _transactedSession;
        private final boolean _wantMsgPriorityOrderChecking;
        /**
         * Starts at Integer.MAX_VALUE so the first message's priority always becomes the new
         * lowest.
         */
        private int lowestPriorityReceived_m = Integer.MAX_VALUE;
        /**
         * Shared log pattern for session events: client ID, event text, response code and info.
         */
        private static final String logEntry = "CLIENT %s: onEvent() called. Event: %s  RC: %d  Info: %s";
        
        /**
         * The flow is created in the constructor, so the enclosing client's session must already
         * exist. A non-OK code on the session path is logged and recorded, and the adapter is
         * still returned with that handle. A SolclientException on that path is recorded and
         * rethrown.
         */
        public EventsAdapter(JniClient jniClient, Endpoint endpoint, String[] flowProps, String[] endpointProps, Topic topic,
                             JniClientTransactedSession transactedSession, boolean wantMsgPriorityOrderChecking) {
            _endpoint = endpoint;
            _transactedSession = transactedSession;
            _jniClient = jniClient;
            _wantMsgPriorityOrderChecking = wantMsgPriorityOrderChecking;

            // Endpoint could be null here if attempting to listen for a
            // message rebind to the default flow.
            if(_endpoint != null) {
                _flowHandle = Solclient.Allocator.newFlowHandle();
                if (_transactedSession != null && _transactedSession.getTransactedSession() != null) {
                    _transactedSession.getTransactedSession().createFlowForHandle(_flowHandle, flowProps, _endpoint, topic, this, this);
                }
                else {
                    try {
                        int rc = _sessionHandle.createFlowForHandle(_flowHandle, flowProps, _endpoint, topic, this, this);
                        if(rc != SolEnum.ReturnCode.OK){
                            Trace.warn("Received non-\"SOLCLIENT_OK\" return code attempting to create flow for handle. " + Solclient.getLastErrorInfo().toString());
                            updateLastError();
                        }
                    } catch (SolclientException e) {
                        updateLastErrorResponse(e);
                        throw e;
                    }
                }
            }
        }
        
        public FlowHandle getFlowHandle(){
            return _flowHandle;
        }
        
        public Endpoint getEndpoint(){
            return _endpoint;
        }
        
        public FlowStatus getFlowStatus(){
            return _flowStatus;
        }
        
        public JniClientTransactedSession getJniTransactedSession(){
            return _transactedSession;
        }
        
        @Override
        public void onEvent(SessionHandle handle) {
            SessionEvent event = handle.getSessionEvent();
            _stats.incStat(sessionEventToPerfStat(event.getSessionEventCode()), 1);
            switch (event.getSessionEventCode()) {
            case 0: // UP_NOTICE
                _channelState = ChannelState.CLIENT_STATE_CONNECTED;
                if (Trace.isInfoEnabled()) {
                    Trace.info(String.format(logEntry, _clientIdStr, event.toString(), event.getResponseCode(), event.getInfo()));
                }
                break;
                
            case 1: // DOWN_ERROR
                if (Trace.isWarnEnabled()) {
                    Trace.warn(String.format(logEntry, _clientIdStr, event.toString(), event.getResponseCode(), event.getInfo()));
                }
                _channelState = ChannelState.CLIENT_STATE_DISCONNECTED;
                // Runs before updateLastError; both read the library's last error info for the
                // same event.
                handleUnknownFlowName();
                updateLastError();
                break;
                
            case 2: // CONNECT_FAILED_ERROR
                if (Trace.isWarnEnabled()) {
                    Trace.warn(String.format(logEntry, _clientIdStr, event.toString(), event.getResponseCode(), event.getInfo()));
                }
                _channelState = ChannelState.CLIENT_STATE_DISCONNECTED;
                handleUnknownFlowName();
                updateLastError();
                break;
                
            case 3: // REJECTED_MSG_ERROR
            case 5: // RX_MSG_TOO_BIG_ERROR
                if (Trace.isWarnEnabled()) {
                    Trace.warn(String.format(logEntry+ "; CorrelationKey: " + handle.getSessionEvent().getCorrelationKey(), _clientIdStr, event.toString(), event.getResponseCode(), event.getInfo()));
                }
                _stats.incStat(PerfStats.PerfStatType.NUM_NACK_EVENTS, 1);
                if (_rxToolDataProps.WANT_PUB_ACK_ORDER_CHECK) {
                    // For example, with 7 as the highest value seen, a NACK for 8 is accepted
                    // silently and raises it to 8, while a NACK for 10 logs an error and raises it
                    // to 10. A NACK for 5 only logs an error. When the last error subcode is 95,
                    // the NACK is still counted but the highest value is left unchanged.
                    long correlationValue = event.getCorrelationKey();
                    if (_highestCorrelationTagValueAcked < correlationValue) {
                        _stats.incStat(PerfStats.PerfStatType.NUM_PUB_MSGS_ACKED, 1);
                        if (Solclient.getLastErrorInfo().getSubCode() != 95) {
                            if ((correlationValue - _highestCorrelationTagValueAcked) != 1) {
                                Trace.error("CLIENT " + _clientIdStr + ": Received NACK for " + correlationValue + " after "
                                        + _highestCorrelationTagValueAcked);
                            }
                            _highestCorrelationTagValueAcked = correlationValue;
                        }
                    } else if (correlationValue > 0) {
                        Trace.error("CLIENT " + _clientIdStr + ": Received NACK for " + correlationValue + " after "
                                + _highestCorrelationTagValueAcked);
                    }
                }
                updateLastError();
                break;

            case 8: // ASSURED_DELIVERY_DOWN
                if (Trace.isWarnEnabled()) {
                    Trace.warn(String.format(logEntry, _clientIdStr, event.toString(), event.getResponseCode(), event.getInfo()));
                }
                updateLastError();
                break;

            case 9: // TE_UNSUBSCRIBE_ERROR
            case 4: // SUBSCRIPTION_ERROR
            case 19: // MODIFYPROP_FAIL
            case 14: // PROVISION_ERROR
                if (Trace.isWarnEnabled()) {
                    Trace.warn(String.format(logEntry, _clientIdStr, event.toString(), event.getResponseCode(), event.getInfo()));
                }
                updateLastError();
                break;
                
                
            case 6: // ACKNOWLEDGEMENT
                if (Trace.isDebugEnabled()) {
                    Trace.debug(String.format(logEntry + "; CorrelationKey: " + handle.getSessionEvent().getCorrelationKey(), _clientIdStr, event.toString(), event.getResponseCode(), event.getInfo()));
                }
                _stats.incStat(PerfStats.PerfStatType.NUM_ACK_EVENTS, 1);
                break;

            case 12: // RECONNECTING_NOTICE
                _channelState = ChannelState.CLIENT_STATE_RECONNECTING;
                if (Trace.isInfoEnabled()) {
                    Trace.info(String.format(logEntry, _clientIdStr, event.toString(), event.getResponseCode(), event.getInfo()));
                }
                break;

            case 13: // RECONNECTED_NOTICE
                _channelState = ChannelState.CLIENT_STATE_CONNECTED;
                if (Trace.isInfoEnabled()) {
                    Trace.info(String.format(logEntry, _clientIdStr, event.toString(), event.getResponseCode(), event.getInfo()));
                }
                break;

            case 10: // TE_UNSUBSCRIBE_OK
            case 11: // CAN_SEND
            case 16: // SUBSCRIPTION_OK
            case 18: // MODIFYPROP_OK
            case 15: // PROVISION_OK
            case 20: // REPUBLISH_UNACKED_MESSAGES
            case 17: // VIRTUAL_ROUTER_NAME_CHANGED
                if (Trace.isInfoEnabled()) {
                    Trace.info(String.format(logEntry, _clientIdStr, event.toString(), event.getResponseCode(), event.getInfo()));
                }
                break;

            default:
                if (Trace.isWarnEnabled()) {
                    Trace.warn(String.format(logEntry, _clientIdStr, event.toString(), event.getResponseCode(), event.getInfo()));
                }
                break;
            }
        }
        
        /**
         * Returns the counter for each known event code; an unknown code is logged and mapped to
         * SESSION_EVENT_UNKNOWN.
         */
        public PerfStats.PerfStatType sessionEventToPerfStat(int event) {
            
            switch(event){
            case 0:
                return PerfStats.PerfStatType.SESSION_EVENT_UP_NOTICE;
            case 1:
                return PerfStats.PerfStatType.SESSION_EVENT_DOWN_ERROR;
            case 2:
                return PerfStats.PerfStatType.SESSION_EVENT_CONNECT_FAILED_ERROR;
            case 3:
                return PerfStats.PerfStatType.SESSION_EVENT_REJECTED_MSG_ERROR;
            case 4:
                return PerfStats.PerfStatType.SESSION_EVENT_SUBSCRIPTION_ERROR;
            case 5:
                return PerfStats.PerfStatType.SESSION_EVENT_RX_MSG_TOO_BIG_ERROR;
            case 6:
                return PerfStats.PerfStatType.SESSION_EVENT_ACKNOWLEDGEMENT;
            case 8:
                return PerfStats.PerfStatType.SESSION_EVENT_ASSURED_DELIVERY_DOWN;
            case 9:
                return PerfStats.PerfStatType.SESSION_EVENT_TE_UNSUBSCRIBE_ERROR;
            case 10:
                return PerfStats.PerfStatType.SESSION_EVENT_TE_UNSUBSCRIBE_OK;
            case 11:
                return PerfStats.PerfStatType.SESSION_EVENT_CAN_SEND;
            case 12:
                return PerfStats.PerfStatType.SESSION_EVENT_RECONNECTING_NOTICE;
            case 13:
                return PerfStats.PerfStatType.SESSION_EVENT_RECONNECTED_NOTICE;
            case 14:
                return PerfStats.PerfStatType.SESSION_EVENT_PROVISION_ERROR;
            case 15:
                return PerfStats.PerfStatType.SESSION_EVENT_PROVISION_OK;
            case 16:
                return PerfStats.PerfStatType.SESSION_EVENT_SUBSCRIPTION_OK;
            case 17:
                return PerfStats.PerfStatType.SESSION_EVENT_VIRTUAL_ROUTER_NAME_CHANGED;
            case 18:
                return PerfStats.PerfStatType.SESSION_EVENT_MODIFYPROP_OK;
            case 19:
                return PerfStats.PerfStatType.SESSION_EVENT_MODIFYPROP_FAIL;
            case 20:
                return PerfStats.PerfStatType.SESSION_EVENT_REPUBLISH_UNACKED_MESSAGES;
            }

            Trace.error("Unhandled Session Event in sessionEventToPerfStat(): " + SolEnum.SessionEventCode.toString(event));
            return PerfStats.PerfStatType.SESSION_EVENT_UNKNOWN;
        }
        
        /**
         * On an unknown-flow-name subcode with WANT_REPLICATION_RECONNECT set and a client
         * reference, the client is disconnected, reconnected and restarted in that order; any
         * exception from those steps is only logged.
         */
        private void handleUnknownFlowName(){
            SolclientErrorInfo solclientErrorInfo = Solclient.getLastErrorInfo();
            if (solclientErrorInfo != null) {
                // 94: unknown flow name
                if (solclientErrorInfo.getSubCode() == 94) {
                    Trace.info("CLIENT " + _clientIdStr + ": Received UNKNOWN_FLOW_NAME");
                    if (_rxProps.getBooleanProperty("WANT_REPLICATION_RECONNECT")) {
                        try {
                            if (_jniClient != null) {
                                _jniClient.disconnect();
                                _jniClient.connect();
                                _jniClient.start();
                            }
                        } catch (Exception e) {
                            Trace.warn("CLIENT " + _clientIdStr + ": Exception while reconnecting due to UNKNOWN_FLOW_NAME: " + e.getMessage(), e);
                        }
                    }
                }
            }
        }

        @Override
        public void onEvent(FlowHandle handle) {
            FlowEvent fEvent = handle.getFlowEvent();
            switch (fEvent.getFlowEventEnum()) {
            case SolEnum.FlowEventCode.UP_NOTICE:
                Trace.info("Received flow event " + fEvent.toString()); 
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                Trace.warn("Received flow event " + fEvent.toString());
                updateLastError();
                break;
            case SolEnum.FlowEventCode.ACTIVE:
                if (_flowStatus.getAfiState() == DataTypes.ActiveFlowIndicationType.ACTIVE) {
                    Trace.error("CLIENT " + _clientIdStr + ": Flow (" + handle.getDestination().getName() + ") received FLOW_ACTIVE while already ACTIVE");
                }
                else {
                    Trace.info("CLIENT " + _clientIdStr + ": Flow (" + handle.getDestination().getName() + ") received FLOW_ACTIVE");
                }
            
                _flowStatus.setAfiState(DataTypes.ActiveFlowIndicationType.ACTIVE);
                break;
            case SolEnum.FlowEventCode.INACTIVE:
                if (_flowStatus.getAfiState() == DataTypes.ActiveFlowIndicationType.INACTIVE) {
                    Trace.error("CLIENT " + _clientIdStr + ": Flow (" + handle.getDestination().getName() + ") received FLOW_INACTIVE while already INACTIVE");
                }
                else {
                    Trace.info("CLIENT " + _clientIdStr + ": Flow (" + handle.getDestination().getName() + ") received FLOW_INACTIVE");
                }
            
                _flowStatus.setAfiState(DataTypes.ActiveFlowIndicationType.INACTIVE);
                break;
            default:
                Trace.error("CLIENT " + _clientIdStr + ": Unknown flow event " + handle.getFlowEvent().toString()+"("+handle.getFlowEvent().getInfo()+")"); 
                break;
            }
        }

        @Override
        public void onCacheSessionEvent(CacheSessionHandle cacheSessionHandle) {
            _stats.incStat(PerfStats.PerfStatType.NUM_CACHE_RESP_RECV, 1);
            CacheSessionEvent event = cacheSessionHandle.getCacheSessionEvent();
            switch(event.getReturnCode()){
            case SolEnum.ReturnCode.OK:
                // The request has sent all messages and gotten CACHED_COMPLETE and EVENT_REQUEST_COMPLETED_NOTICE
                _stats.incStat(PerfStats.PerfStatType.NUM_CACHE_REQ_OK, 1);
                break;
            case SolEnum.ReturnCode.FAIL:
                // The request has encountered an error sending messages
                _stats.incStat(PerfStats.PerfStatType.NUM_CACHE_REQ_ERROR, 1);
                updateLastError();
                break;
            case SolEnum.ReturnCode.INCOMPLETE:
                // The request has received a response but no messages. It may have timed out without any reply or cancelled.
                switch(event.getSubCode()){
                case SolEnum.SubCode.CACHE_NO_DATA:
                    _stats.incStat(PerfStats.PerfStatType.NUM_CACHE_REQ_INCOMP_NODATA, 1);
                    break;
                case 52: // suspect
                    _stats.incStat(PerfStats.PerfStatType.NUM_CACHE_REQ_INCOMP_SUSPECT, 1);
                    break;
                case SolEnum.SubCode.TIMEOUT:
                    _stats.incStat(PerfStats.PerfStatType.NUM_CACHE_REQ_INCOMP_TIMEOUT, 1);
                    break;
                case SolEnum.SubCode.CACHE_REQUEST_CANCELLED:
                    _stats.incStat(PerfStats.PerfStatType.NUM_CACHE_REQ_INCOMP_CANCELLED, 1);
                    break;
                default:
                    Trace.error("received event=SOLCACHE_EVENT_REQUEST_COMPLETED_NOTICE, "
                                +"rc=SOLCLIENT_INCOMPLETE, "
                                +"with unusual subcode subCode="+event.getSubCode());
                    break;
                }
                updateLastError();
                break;
            default:
                Trace.error("CLIENT " + _clientIdStr + ": Received unexpected cache result: " + SolEnum.ReturnCode.toString(event.getReturnCode()));
                break;
            }
        }

        /**
         * Reused for every message that is not taken over, so the common receive path allocates no
         * wrapper per message.
         */
        private JniWrappedMessage _wrappedMessage = new JniWrappedMessage(null);
        private ToolData _toolData = new ToolData();
        @Override
        public void onMessage(Handle handle) {
            MessageHandle rxMsg;
            JniWrappedMessage wrappedMessage;
            
            // Take ownership of message.
            if(_rxToolDataProps.WANT_REPLY_DELAY){
                rxMsg = Solclient.Allocator.newMessageHandle();
                ((MessageSupport)handle).takeRxMessage(rxMsg);
                wrappedMessage = new JniWrappedMessage(rxMsg);
            }
            else {
                rxMsg = ((MessageSupport)handle).getRxMessage();
                _wrappedMessage.setMessage(rxMsg);
                wrappedMessage = _wrappedMessage;
            }

            if (_rxToolDataProps.NUM_MSG_PUB_ON_RCV > 0) {
                // Messages published on receive go through the same transacted session that
                // received them, so they join its transaction.
                if (_transactedSession != null) {
                    wrappedMessage.setProducerOnReceive(_transactedSession.getTransactedSession());
                }
                else {
                    wrappedMessage.setProducerOnReceive(_sessionHandle);
                }
            }
            
            // Read before processMessage: a reply with a delay of 0 may destroy the message first.
            long msgId = _rxToolDataProps.WANT_CLIENT_ACK ? rxMsg.getGuaranteedMessageId() : 0;
            int msgPriority = _wantMsgPriorityOrderChecking ? rxMsg.getPriority() : 0;
            processMessage(wrappedMessage,_toolData);

            // do ack the messages
            if (_transactedSession != null) {
                try {
                    _transactedSession.onMessage();
                } catch (Exception e) {
                    updateLastErrorResponse(e);
                    logExceptionAsError(e);
                }
            } else if (_rxToolDataProps.WANT_CLIENT_ACK) {
                if (_clientAckSkipNum > 0) {
                    if (Trace.isInfoEnabled()) {
                        Trace.info("CLIENT " + _clientIdStr + ": Skipping Ack of Msg Id: " + msgId);
                    }
                    _clientAckSkipNum--; // skip 'Skip' number of times at the moment
                } else {
                    // Only messages that arrived on a flow are acked or kept; messages delivered
                    // on the session have no flow to ack.
                    if (handle instanceof FlowHandle) {
                        if (_rxToolDataProps.WANT_KEEP_MSGS) {
                            // In the process of keeping the message,
                            // we need ownership of the message instead of having a reference.
                            MessageHandle takeRxMsg = Solclient.Allocator.newMessageHandle();
                            ((MessageSupport)handle).takeRxMessage(takeRxMsg);
                            JniWrappedMessage savedWrappedMessage = new JniWrappedMessage(takeRxMsg);
                            // The ack data keeps the delivering flow so that a later ack goes to
                            // the right flow.
                            JniMessageAckData ackData = new JniMessageAckData((FlowHandle)handle,savedWrappedMessage);
                            keepMsg(ackData);
                        } else {
                            ((FlowHandle)handle).ack(msgId);
                        }
                    }
                }
            }
            
            // For example, priorities 5, 3, 4 arriving in that order leave 3 as the lowest, so 4
            // is counted and logged as out of order.
            if (_wantMsgPriorityOrderChecking) {
                if (msgPriority > lowestPriorityReceived_m) {
                    _stats.incStat(PerfStats.PerfStatType.NUM_MSGS_PRIORITY_OUT_OF_ORDER, 1);
                    Trace.warn(String.format("Received message of priority %d after having "
                               +"received message of priority %d.", msgPriority, lowestPriorityReceived_m));
                } else {
                    lowestPriorityReceived_m = msgPriority;
                }
            }
        }
    }
    
    /**
     * Receives the messages matched by one dispatcher subscription. Its target handle is created
     * from the bean's topic and local-delivery flag, and each message it processes increments the
     * demux counter for its dispatcher name.
     */
    class DispatchAdapter implements MessageCallback {
        JniClient _jniClient;
        MessageDispatchTargetHandle _dispatcher;
        SubscriptionUtils.SubscriptionBean _sb;

        public DispatchAdapter(JniClient client, SubscriptionUtils.SubscriptionBean sb) {
            _jniClient = client;
            _sb = sb;
            _dispatcher = Solclient.Allocator.newMessageDispatchTargetHandle(Solclient.Allocator.newTopic(sb.getTopic()), this, sb.getIsLocalDelivery());
        }
        
        public MessageDispatchTargetHandle getDispatcher(){
            return _dispatcher;
        }
        
        private JniWrappedMessage _wrappedMessage = new JniWrappedMessage(null);
        private ToolData _toolData = new ToolData();
        @Override
        public void onMessage(Handle handle) {
            // Messages arriving through any other handle type are logged and dropped without
            // processing.
            if( ! (handle instanceof MessageDispatchTargetHandle)){
                Trace.error("Expected receiving the message through a MessageDispatchTargetHandle, received it through a '" + handle.getClass() + "', dropping message.");
                return;
            }
            MessageHandle rxMsg = ((MessageDispatchTargetHandle)handle).getRxMessage();
            _wrappedMessage.setMessage(rxMsg);
            if (_rxToolDataProps.NUM_MSG_PUB_ON_RCV > 0) {
                _wrappedMessage.setProducerOnReceive(_sessionHandle);
            }

            processMessage(_wrappedMessage,_toolData);

            _jniClient.getRxStats().incDemuxStats(_sb.getDispatcherName());
        }
    }
    
    /**
     * Same counters as the async cache event handler, but a synchronous request yields only a
     * return code, so the INCOMPLETE subcode comes from the library's last error info.
     */
    private void onSyncCacheComplete(int rc){
        _stats.incStat(PerfStats.PerfStatType.NUM_CACHE_RESP_RECV, 1);
        switch(rc){
        case SolEnum.ReturnCode.OK:
            _stats.incStat(PerfStats.PerfStatType.NUM_CACHE_REQ_OK, 1);
            break;
        case SolEnum.ReturnCode.FAIL:
            _stats.incStat(PerfStats.PerfStatType.NUM_CACHE_REQ_ERROR, 1);
            updateLastError();
            break;
        case SolEnum.ReturnCode.INCOMPLETE:
            SolclientErrorInfo ei = Solclient.getLastErrorInfo();
            switch(ei.getSubCode()){
            case SolEnum.SubCode.CACHE_NO_DATA:
                _stats.incStat(PerfStats.PerfStatType.NUM_CACHE_REQ_INCOMP_NODATA, 1);
                break;
            case 52: // suspect
                _stats.incStat(PerfStats.PerfStatType.NUM_CACHE_REQ_INCOMP_SUSPECT, 1);
                break;
            case SolEnum.SubCode.TIMEOUT:
                _stats.incStat(PerfStats.PerfStatType.NUM_CACHE_REQ_INCOMP_TIMEOUT, 1);
                break;
            case SolEnum.SubCode.CACHE_REQUEST_CANCELLED:
                _stats.incStat(PerfStats.PerfStatType.NUM_CACHE_REQ_INCOMP_CANCELLED, 1);
                break;
            default:
                Trace.error("received rc=SOLCLIENT_INCOMPLETE, "
                            +"with unusual subcode subCode="+ei.getSubCode());
                break;
            }
            updateLastError();
            break;
        default:
            Trace.error("CLIENT " + _clientIdStr + ": Received unexpected cache result: " + SolEnum.ReturnCode.toString(rc));
            break;
        }
    }

    /**
     * Replaces the last error response with one built from the library's current last error info,
     * whatever call set it.
     */
    protected void updateLastError() {
        SolclientErrorInfo ei = Solclient.getLastErrorInfo();
        _lastErrorResponse = new JniClientException(ei.getErrorStr(), ei.getSubCode(), SolEnum.SubCode.toString(ei.getSubCode()), ei.getResponseCode(), ei.getErrorStr());
    }
    
    /**
     * Other exception types leave the previous last error response in place.
     */
    public void updateLastErrorResponse(Exception e) {
        if( e instanceof SolclientException ){
            _lastErrorResponse = new JniClientException((SolclientException)e);
        }
    }
    
    /**
     * Needs a cache session; it is null when no cache session properties were configured.
     */
    @Override
    public void cancelCacheRequests() throws Exception {
        _cacheSessionHandle.cancelCacheRequests();
    }

    @Override
    public void destroy() {
        super.destroy();
     
        // Close all the transacted sessions. This will remove and close all the transacted flows.
        closeAllTransactedSessions();
        
        // Destroy all the regular flows that were monitoring solace queues or temporary endpoints
        for(EventsAdapter a : _eventsAdapterList){
            try{
                if(a._flowHandle != null && a._flowHandle.isBound()){
                    try {
                        a._flowHandle.stop();
                    } catch (Exception e) {
                        Trace.warn("Failed to stop flow with destination '" + a._flowHandle.getDestination() + "'.", e);
                    }
                    a._flowHandle.destroy();
                }
            }
            catch(SolclientException e){
                Trace.warn("Failed to destroy flow handle.", e);
            }
            a._flowHandle = null;
        }

        // Destroy the default flow
        if (_eventAdapter._flowHandle != null) {
            if (_eventAdapter._flowHandle.isBound()) {
                _eventAdapter._flowHandle.destroy();
            }
            _eventAdapter._flowHandle = null;
        }
        _eventAdapter = null;
        
        for(DispatchAdapter a : _dispatchAdapterList){
            try{
                if(a._dispatcher != null){
                    if(a._dispatcher.isBound()){
                        a._dispatcher.destroy();
                    }
                    a._dispatcher = null;
                }
            }
            catch(SolclientException e){
                Trace.warn("Failed to destroy topic dispatcher.", e);
            }
        }
        _dispatchAdapterList.clear();
        
        if(_transactedSessionHandle != null){
            if(_transactedSessionHandle.isBound()){
                _transactedSessionHandle.destroy();
            }
            _transactedSessionHandle = null;
        }

        if(_cacheSessionHandle != null){
            if(_cacheSessionHandle.isBound()){
                // Outstanding cache requests are cancelled before the cache session handle is
                // destroyed.
                _cacheSessionHandle.cancelCacheRequests();
                _cacheSessionHandle.destroy();
            }
            _cacheSessionHandle = null;
        }

        if(_sessionHandle != null){
            if(_sessionHandle.isBound()){
                // The session goes last, after everything created from it is gone.
                _sessionHandle.destroy();
            }
            _sessionHandle = null;
        }
        
        _eventsAdapterList.clear();
    }

    /**
     * SolCache-RS requests are not supported through the JNI API; passing a minSeq or maxSeq
     * other than -1 will result in an exception.
     * @throws IllegalArgumentException if a SolCache-RS request is attempted.
     */
    @Override
    public void cacheRequest(List<String> topics, boolean subscribe, long minSeq, long maxSeq, AbstractCacheLiveDataAction liveDataAction, boolean waitForConfirm) throws Exception {
        // Each supported live-data action maps to the numeric value sendCacheRequest takes; an
        // action without a case throws. Each topic then gets its own request ID and request. With
        // waitForConfirm, the result is counted at once through onSyncCacheComplete; otherwise
        // only an immediate failure code is logged and the outcome arrives later as a cache
        // session event.
        if((minSeq != -1)||(maxSeq != -1)){
            throw new IllegalArgumentException("SolCache-RS requests are not supported when running sdkperf-jni.");
        }

        int cacheLiveDataAction;
        switch(liveDataAction){
        case FULFILL:
            cacheLiveDataAction = 2;
            break;
        case FLOW_THRU:
            cacheLiveDataAction = 8;
            break;
        case QUEUE:
            cacheLiveDataAction = 4;
            break;
        default:
            // Not expecting an AbstractCacheLiveDataAction added to the list without
            // the implementation here.
            throw new IllegalArgumentException("Unknown AbstractCacheLiveDataAction: " + liveDataAction.toString());
        }
        
        for(String topicName : topics){
            _requestId++;
            Topic subscription = Solclient.Allocator.newTopic(topicName);
            
            if (Trace.isDebugEnabled()) {
                Trace.debug("CLIENT " + _clientIdStr + ": Sending cache request ID: " + _requestId);
            }
        
            _stats.incStat(PerfStats.PerfStatType.NUM_CACHE_REQ_SENT, 1);
            
            // For example, a non-waiting request without subscribing uses 16 | 1 = 17 with
            // subscribe flag 0, while a waiting subscribing request uses 0 with subscribe flag 18.
            int cacheRequestFlag = waitForConfirm ? 0 : 16;
            cacheRequestFlag = subscribe ? cacheRequestFlag : cacheRequestFlag | 1;
            int subscribeFlag = subscribe ? 18 : 0;

            int rc = _cacheSessionHandle.sendCacheRequest(_requestId, subscription, cacheRequestFlag, cacheLiveDataAction, subscribeFlag);

            if(!waitForConfirm){
                if ((rc == SolEnum.ReturnCode.OK) || (rc == SolEnum.ReturnCode.IN_PROGRESS)) {
                    // Success.
                }else{
                    Trace.warn("Received " + SolEnum.ReturnCode.toString(rc) + " after calling session.sendCacheRequest(...)");
                }
            } else{
                onSyncCacheComplete(rc);
            }
        }
    }
    
    /**
     * Sized from the API's statistic counts and refilled from the session on every getSdkStat
     * call.
     */
    private long[] _rxStats = new long[SolEnum.StatRx.getEnumCount()];
    private long[] _txStats = new long[SolEnum.StatTx.getEnumCount()];
 
    @Override
    public long getSdkStat(GenericStatType statName) throws Exception {
        _sessionHandle.getRxStats(_rxStats);
        _sessionHandle.getTxStats(_txStats);
        String label = statName.getLabel();

        // As the GenericStatType enums are added, they will need to be added here.
        if("TOTAL_BYTES_RECVED"==label){
            return _rxStats[16];
        } else if ("TOTAL_BYTES_SENT"==label ){
            return _txStats[0];
        } else if ("TOTAL_MSGS_SENT"==label) {
            return _txStats[1];
        } else if ("TOTAL_MSGS_RECVED"==label) {
            return _rxStats[17];
        } else if ("DISCARDED_RESPONSES"==label) {
            return _rxStats[24];
        } else if ("CACHE_FULFILL_REPLIES_DISCARDED"==label) {
            return _rxStats[24];
        } else if ("CACHE_REQUESTS_FULFILLED"==label) {
            return _rxStats[22];
        } else if ("RELIABLE_MSGS_DISCARDED_DUPLICATES"==label) {
            return _rxStats[7];
        } else if ("CACHE_REQUESTS_SENT"==label) {
            return _txStats[23];
        } else if ("CACHED_MSGS_RECVED"==label) {
            return _rxStats[25];
        } else if ("PUBLISHER_WINDOW_CLOSED"==label) {
            return _txStats[15];
        } else if ("RELIABLE_BYTES_RECVED"==label) {
            return _rxStats[0];
        } else if ("RELIABLE_BYTES_SENT"==label) {
            return _txStats[4];
        } else if ("RELIABLE_DIRECT_BYTES_RECVED"==label) {
            return _rxStats[0];
        } else if ("RELIABLE_DIRECT_MSGS_RECVED"==label) {
            return _rxStats[1];
        } else if ("RELIABLE_DIRECT_MSGS_SENT"==label) {
            return _txStats[5];
        } else if ("RELIABLE_MSGS_DISCARDED_NO_MATCHING_FLOW"==label) {
            return _rxStats[8];
        } else if ("RELIABLE_MSGS_DISCARDED_OUTOFORDER"==label) {
            return _rxStats[9];
        } else if ("RELIABLE_MSGS_RECVED"==label) {
            return _rxStats[1];
        } else if ("RELIABLE_MSGS_RECVED_ACKED"==label) {
            return _rxStats[6];
        } else if ("RELIABLE_MSGS_SENT"==label) {
            return _txStats[5];
        } else if ("RELIABLE_MSGS_SENT_CONFIRMED"==label) {
            return _txStats[24];
        } else if ("RELIABLE_NONPERSISTENT_BYTES_RECVED"==label) {
            return _rxStats[12];
        } else if ("RELIABLE_NONPERSISTENT_BYTES_RESENT"==label) {
            return _txStats[13];
        } else if ("RELIABLE_NONPERSISTENT_MSGS_RECVED"==label) {
            return _rxStats[13];
        } else if ("RELIABLE_NONPERSISTENT_MSGS_RESENT"==label) {
            return _txStats[11];
        } else if ("RELIABLE_NONPERSISTENT_MSGS_RECVED_ACKED"==label) {
            return _rxStats[6];
        } else if ("RELIABLE_NONPERSISTENT_MSGS_SENT"==label) {
            return _txStats[9];
        } else if ("RELIABLE_PERSISTENT_BYTES_RECVED"==label) {
            return _rxStats[10];
        } else if ("RELIABLE_PERSISTENT_BYTES_RESENT"==label) {
            return _txStats[12];
        } else if ("RELIABLE_PERSISTENT_MSGS_SENT"==label) {
            return _txStats[8];
        } else if ("RELIABLE_PERSISTENT_MSGS_RECVED"==label) {
            return _rxStats[11];
        } else if ("RELIABLE_PERSISTENT_MSGS_RECVED_ACKED"==label) {
            return _rxStats[6];
        } else if ("RELIABLE_PERSISTENT_MSGS_RESENT"==label) {
            return _txStats[10];
        } else if ("REPLIES_DISCARDED"==label) {
            return _rxStats[20];
        } else if ("REPLIES_RECVED"==label) {
            return _rxStats[19];
        } else if ("REQUESTS_SENT"==label) {
            return _txStats[21];
        } else if ("REQUESTS_TIMED_OUT"==label) {
            return _rxStats[22];
        } else if ("ROUTER_DISCARD_NOTIFICATIONS"==label) {
            return _rxStats[3];
        } else if ("SMF_DISCARDS_UNKNOWN_ELEMENT"==label) {
            return _rxStats[4];
        } else if ("RELIABLE_PERSISTENT_BYTES_SENT"==label){
            return _txStats[6];
        } else if ("RELIABLE_NONPERSISTENT_BYTES_SENT"==label){
            return _txStats[7];
        } else if ("RELIABLE_DIRECT_BYTES_SENT"==label){
            return _txStats[4];
        } else {
            Trace.warn("Could not find Statistic \"" + label + "\", returning 0.");
            return 0;
        }
    }
    
    /**
     * Three lines: the sdkperf JNI version, the solclientj version and build date, and the native
     * library version, build date and variant.
     */
    public String getFormattedVersionInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(JniSdkperfVersion.getSdkPerfJniVersion() + System.getProperty("line.separator"));
        Version v = Solclient.getVersion();
        sb.append("solclientj API details: [version: " + v.getVersion() + "]");
        sb.append(" [build date: " + v.getBuildDate() + "]" + System.getProperty("line.separator"));
        sb.append("solclientj - ccsmp API details: [version: " + v.getNativeVersion() + "]");
        sb.append(" [build date: " + v.getNativeBuildDate() + "]");
        sb.append(" [build variant: " + v.getNativeVariant() + "]" + System.getProperty("line.separator"));
        return sb.toString();
    }

    /**
     * Clones every element into a new array of the same length, so the caller gets new BasicMsgRep
     * objects.
     */
    public BasicMsgRep[] cloneToApiSpecificMsgRep(BasicMsgRep[] msgRepArray) throws PubSubException{
        BasicMsgRep[] msgClone = new BasicMsgRep[msgRepArray.length];
        for(int i = 0; i < msgRepArray.length; i++){
            msgClone[i] = msgRepArray[i].clone();
        }
        return msgClone;
    }

    /**
     * The given context is not used; each call creates a new context with no properties. The
     * handle is returned even when creation fails, in which case it is not bound.
     */
    public Object cloneToApiSpecificContext(Object context) {
        // Contexts are not cloned; a new context is created instead.
        ContextHandle cHandle =  Solclient.Allocator.newContextHandle();

        int rc = Solclient.createContextForHandle (cHandle, new String[0]);
        if (rc != SolEnum.ReturnCode.OK) {
            Trace.warn("Failed to create context.");
            updateLastError();
        }
        
        return cHandle;
    }
    
    /**
     * Only a bound ContextHandle is destroyed; null or unbound handles are logged, and other types
     * throw.
     */
    public void destroyApiSpecificContext(Object context){
        if(context == null){
            Trace.error("JniClient cannot destroy a 'null' ContextHandle.");
            return;
        }
        if(!(context instanceof ContextHandle)){
            throw new IllegalArgumentException("JniClient can only destroy contexts of type 'ContextHandle'.");
        }

        ContextHandle ch = (ContextHandle)context;
        if(ch.isBound()){
            ch.destroy();
        }
        else {
            Trace.error("JniClient cannot destroy a ContextHandle that is not bound.");
        }
    }

    @Override
    public void setContext(Object context) {
        if(!(context instanceof ContextHandle)){
            throw new IllegalArgumentException("JniClient's context must be an instance of 'ContextHandle'.");
        }
        this._contextHandle = (ContextHandle)context;
    }
    
    /**
     * Builds a new message from msgRep and sends it through the given producer: a SessionHandle,
     * or otherwise a TransactedSessionHandle. A destination name and type are required, reply-to
     * is optional, and a delivery mode other than the three listed keeps the message's default.
     * The message is destroyed in finally whatever the outcome, and a non-OK code is only logged.
     */
    protected void publishOnReceive(Object producer, BasicMsgRep msgRep) throws Exception {
        // sanity check to make sure that things are working okay
        if (null == producer) {
            throw new IllegalArgumentException("Cannot publish on receive, producer provided is null.");
        }
        if (null == msgRep) {
            throw new IllegalArgumentException("Cannot publish on receive, message provided is null.");
        }

        // build a msg from the msgRep passed in
        MessageHandle mh = null;
        try {
            mh = Solclient.createNewMessageAndHandle();
            if ((null != msgRep.getAttachmentBytes()) && (msgRep.getAttachmentBytes().length>0)) {
                mh.setBinaryAttachment(msgRep.getAttachmentBytes());
            }
            if (msgRep.getMessageDeliveryMode()==GenericMessageDeliveryMode.NON_PERSISTENT) {
                mh.setMessageDeliveryMode(32);
            }
            else if (msgRep.getMessageDeliveryMode()==GenericMessageDeliveryMode.DIRECT) {
                mh.setMessageDeliveryMode(0);
            }
            else if (msgRep.getMessageDeliveryMode()==GenericMessageDeliveryMode.PERSISTENT) {
                mh.setMessageDeliveryMode(16);
            }
            if ((null != msgRep.getReplyToDestination()) && (msgRep.getReplyToDestination().length() > 0)) {
                if (msgRep.getReplyToDestType() == DataTypes.PublisherDestinationsType.QUEUE) {
                    mh.setReplyTo(Solclient.Allocator.newQueue(msgRep.getReplyToDestination()));
                }
                else { // assume its DataTypes.PublisherDestinationsType.TOPIC
                    mh.setReplyTo(Solclient.Allocator.newTopic(msgRep.getReplyToDestination()));
                }
            }
            if ((null != msgRep.getDestinationString()) && (msgRep.getDestinationString().length() > 0) && (null != msgRep.getDestinationType())) {
                if (msgRep.getDestinationType() == DataTypes.PublisherDestinationsType.QUEUE ) { 
                    mh.setDestination(Solclient.Allocator.newQueue(msgRep.getDestinationString()));
                }
                else { // assume its DataTypes.PublisherDestinationsType.TOPIC
                    mh.setDestination(Solclient.Allocator.newTopic(msgRep.getDestinationString()));
                }
            } // null destination name or type
            else {
                throw new IllegalArgumentException("Cannot publish on receive, null destination name or destination type provided.");
            }
        
            // publish message
            int rc = 0;
            if (producer instanceof SessionHandle) { 
                rc = ((SessionHandle)producer).send(mh);
            }
            else { // else assume the superclass checks were good
                rc = ((TransactedSessionHandle)producer).send(mh);
            }
            if (rc != SolEnum.ReturnCode.OK) {
                Trace.warn("Received \"" + SolEnum.ReturnCode.toString(rc) + "\" ReturnCode when attempting to publish on receive.");
            }
        }
        finally {
            if (null!=mh) {
                mh.destroy();
            }
        }
    }
}
