/*
 * Adapts the tool's generic client contract to REST: init reads runtime properties and makes each
 * instance either a REST server that receives messages or a publisher that sends over an HTTP
 * client or raw sockets. init must run before connect, which connects the publisher and starts the
 * server. publishMsg turns each BasicMsgRep into a single reused RestMessage through buildMsg and
 * hands it to the publisher, while messages received by the server flow through
 * RestMessageCallback into the base class's processMessage. One RestStatistics object is passed to
 * the publisher, counted by the receive callback, and read by getSdkStat and resetStats.
 * Transactions, XA, browsing, caching and endpoint operations only log a warning and return null,
 * false or 0, and a few calls throw.
 */
package com.dorlavan.pubsub.sdkperf.restcore;

import com.dorlavan.pubsub.sdkperf.config.EpConfigProperties;
import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.core.AbstractCacheLiveDataAction;
import com.dorlavan.pubsub.sdkperf.core.AbstractClient;
import com.dorlavan.pubsub.sdkperf.core.AbstractMessageAckData;
import com.dorlavan.pubsub.sdkperf.core.AbstractWrappedMessage;
import com.dorlavan.pubsub.sdkperf.core.BasicMsgRep;
import com.dorlavan.pubsub.sdkperf.core.ChannelState;
import com.dorlavan.pubsub.sdkperf.core.Constants;
import com.dorlavan.pubsub.sdkperf.core.FlowStatus;
import com.dorlavan.pubsub.sdkperf.core.GenericCapabilityType;
import com.dorlavan.pubsub.sdkperf.core.GenericStatType;
import com.dorlavan.pubsub.sdkperf.core.PubSubException;
import com.dorlavan.pubsub.sdkperf.core.ToolData;
import com.dorlavan.pubsub.sdkperf.restcore.pub.HttpClientRestPublisher;
import com.dorlavan.pubsub.sdkperf.restcore.pub.RestPublisher;
import com.dorlavan.pubsub.sdkperf.restcore.pub.SocketRestPublisher;
import com.dorlavan.pubsub.sdkperf.restcore.utils.RestDestination;
import com.dorlavan.pubsub.sdkperf.restcore.utils.RestMessage;
import com.dorlavan.pubsub.sdkperf.restcore.utils.RestStatistics;
import com.dorlavan.pubsub.sdkperf.util.DataTypes;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.naming.OperationNotSupportedException;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestClient extends AbstractClient {

    private final static Log Trace = LogFactory.getLog(RestClient.class);

    /**
     * Publisher for this client; it stays null when init takes the REST server branch, so
     * publishMsg and requestReply need a publisher client.
     */
    private RestPublisher                      _restPublisher;
    /**
     * Set only when the client collection still has REST server ports when init runs; otherwise
     * null.
     */
    private RestServer                         _restServer;
    /**
     * Counters shared with the publisher built in init and with the receive callback; getSdkStat
     * reads from here.
     */
    private RestStatistics                     _stats = new RestStatistics();

    /**
     * Static, so every RestClient shares one list, and each init call replaces it with the current
     * REST_IP_LIST value.
     */
    protected static List<String>              _localIpList;
    /**
     * Static round-robin cursor into the local IP list; it is reset when a client with id 1 or
     * less is initialised and advances once per HTTP-client publisher built with an IP.
     */
    private static int                         _ipAddrIndex;

    private int                                _numPubThreads;

    /**
     * One message object reused by every publishMsg call and filled in by buildMsg; init also sets
     * its encoding mode and credentials.
     */
    RestMessage                                _restMessage = new RestMessage();
    /**
     * Handed to the REST server so received messages reach this client's statistics and
     * processMessage.
     */
    private RestMessageCallback                _restMessageCallback = new RestMessageCallback();

    /**
     * Does no setup; fields depend on init, which must be called before connect or publishing.
     */
    public RestClient() throws IOException {
    }

    @Override
    public void init(RuntimeProperties rp, int clientIdInt) throws Exception
    {
    	// The base init runs first, so the inherited state read later (client collection, id,
    	// _rxProps) is set up before use.
    	super.init(rp,clientIdInt);
    	//keeping track of the next ipaddr to assign to a restpublisher
    	if (clientIdInt <=1) _ipAddrIndex =0;

    	//setting up a list of ip addr use
        _localIpList = (List<String>) rp.getProperty("REST_IP_LIST");

        String clientNamePref = rp.getStringProperty("CLIENT_NAME_PREFIX");
        StringBuilder clientNameSb = null;

        _numPubThreads = rp.getIntegerProperty("NUM_PUB_THREADS");

        // Server ports are taken from a shared list, so the first clients to initialise take them
        // until the list is empty, and later clients become publishers.
        if (_clientCollection.getRestServerPorts().size() > 0)  // Indicates that we need a REST Server.
        {
        	// restServerThreads / numRestServers

            Integer totalNumThreads = rp.getIntegerProperty("RESTSERVER_NUM_THREADS");

            // A missing RESTSERVER_NUM_THREADS counts as one thread in total.
            if (totalNumThreads == null)
            {
            	totalNumThreads = 1;
            }

        	// Integer division spreads the configured server threads across all server ports (the
        	// server clients come first, so the ports taken are this client's id less one); with 5
        	// threads and 2 ports each server gets 2, and with 1 thread and 3 ports the result 0 is
        	// raised to 1 below.
        	int numThreads = totalNumThreads / (_clientCollection.getRestServerPorts().size() + clientIdInt - 1);

        	if (numThreads < 1) numThreads = 1;

            // Removing the port means no later client can bind the same port.
            Integer port = _clientCollection.getRestServerPorts().remove(0);

            _restServer = new RestServer(port, _restMessageCallback, rp, numThreads);

            // A server client stops here, so it gets no publisher, data mode, client name or
            // authentication settings.
            return;
        }
    	
    	//using rest data mode from command line, otherwise default on client mode
    	Object restDataMode = rp.getProperty("REST_DATA_MODE");
    	
    	// Only a non-empty REST_DATA_MODE changes the encoding; otherwise the message keeps its
    	// default mode.
    	if(restDataMode!=null && !restDataMode.equals("")){
    		_restMessage.setEncodingMode((Constants.GenericTransferEncoding) restDataMode);
    	}

    	//generating string builder for a client Name prefix
        if(clientNamePref != null && !clientNamePref.equals(""))
        {

        	if(clientNameSb==null) clientNameSb = new StringBuilder(clientNamePref);

	        // With a prefix the id must be positive; for example prefix "pub" and id 42 gives
	        // log10(42)+1 = 2.62, cast to 2 digits, so 4 zeros are added and the name is
	        // "pub000042"; an id of 7 or more digits gives a negative pad and no zeros.
	        if(clientIdInt >0)
	        {
	            // zero-pad the client id to 6 digits
	            int idLength = 6 - (int) (Math.log10(clientIdInt)+1);

	            for(int i=0; i < idLength; i++){clientNameSb.append('0');}

	            clientNameSb.append(clientIdInt);

	        }else
	        {
	            throw new IllegalArgumentException("Invalid clientIdInt provided to RestClient Constructor :" + clientIdInt );
	        }

        }

        // HTTPCLIENT mode builds an HTTP-client publisher; any other mode builds a socket
        // publisher.
        if (rp.getProperty("RESTCLIENT_MODE").equals(Constants.GenericRestMode.HTTPCLIENT))
        {
        	// Create The Client
            if(_localIpList != null && (!_localIpList.isEmpty()))
            {
            	// Local IPs are handed out round robin: with 3 addresses and index 4 the client
            	// binds address 4 % 3 = 1.
            	_restPublisher = new HttpClientRestPublisher(rp,
						_stats,
						_localIpList.get(_ipAddrIndex % _localIpList.size()),
						(clientNameSb!=null)?clientNameSb.toString():null);
            	_ipAddrIndex++;
            }else
            {
            	//null localIp
            	_restPublisher = new HttpClientRestPublisher(rp, _stats,
						null,
						(clientNameSb!=null)?clientNameSb.toString():null);
            }
        }else {
			 // Only the client whose id equals NUM_PUB_THREADS passes true to its socket
			 // publisher; every other client passes false.
			 if(_clientIdInt==_numPubThreads){
				 _restPublisher = new SocketRestPublisher(rp, _stats, true, clientIdInt);
			 }else
			 {
	            _restPublisher = new SocketRestPublisher(rp, _stats, false, clientIdInt);
	        }
        }
        if(rp.getProperty("AUTHENTICATION_SCHEME")!=null&&rp.getProperty("AUTHENTICATION_SCHEME")!=""){
        	// Only the BASIC scheme copies the scheme and the CLIENT_USERNAME and CLIENT_PASSWORD
        	// credentials onto the shared message; other schemes set nothing here.
        	if(rp.getProperty("AUTHENTICATION_SCHEME").equals(Constants.GenericAuthenticationScheme.BASIC)){
        		_restMessage.setAuthenticationScheme((Constants.GenericAuthenticationScheme)rp.getProperty("AUTHENTICATION_SCHEME"));

        		_restMessage.setUsername(_rxProps.getStringProperty("CLIENT_USERNAME"));
        		_restMessage.setPassword(_rxProps.getStringProperty("CLIENT_PASSWORD"));
        	}
        }
		// The ack-thread option is accepted but only draws a warning; no ack thread is started.
		if(rp.getBooleanProperty("WANT_CLIENT_ACK_THREAD")){

			Trace.warn("Client ack thread feature not supported when using the REST client.");
		}


    }

    /**
     * Acknowledgement tracking and client naming are not kept by this client: the getters return 0
     * and null and the setters ignore their input.
     */
    @Override
	public long getLastAckedMsgId() {
		return 0;
	}

	@Override
	public void setLastAckedMsgId(long lastAckedMsgId) {
	}

	@Override
	public String getClientName() {
		return null;
	}

	@Override
	public void setClientName(String clientName) {
	}

	/**
	 * Unsupported operations from here on log a warning and otherwise do nothing, so callers get
	 * no error and must not rely on any effect.
	 */
	@Override
    public void clearSubscriptionMemory() throws Exception{
        Trace.warn("clearSubscriptionMemory() - unsupported feature in RestClient.");
    }

    @Override
    public void clearKeptMsgs() throws Exception
    {
        Trace.warn("clearKeptMsgs() - unsupported feature in RestClient.");
    }

    @Override
    public void clearKeptMsgs(String endpointName, boolean isDurable)
            throws Exception {
        Trace.warn("clearKeptMsgs() - unsupported feature in RestClient.");

    }

    @Override
    public void subscriptionUpdate(EpConfigProperties epProps)
            throws Exception {
        Trace.warn("subscriptionUpdate() - unsupported feature in RestClient.");
    }

    @Override
    public void queueUpdate(EpConfigProperties epProps)
            throws Exception {
        Trace.warn("queueUpdate() - unsupported feature in RestClient.");
    }

    @Override
    public void topicUpdate(EpConfigProperties epProps)
            throws Exception {
        Trace.warn("topicUpdate() - unsupported feature in RestClient.");
    }

    /**
     * Returns null rather than an empty vector, so callers must check for null.
     */
    @Override
    public Vector<String> tempEndpointUpdate(EpConfigProperties epProps)
            throws Exception {
        Trace.warn("tempEndpointUpdate() - unsupported feature in RestClient.");
        return null;
    }

    @Override
    public void unbindAllTempEndpoints()
            throws Exception {
        Trace.warn("unbindAllTempEndpoints() - unsupported feature in RestClient.");
    }

    @Override
    public void mapTopics(String queueName, List<String> topics, boolean isDurable)
            throws Exception {
        Trace.warn("mapTopics() - unsupported feature in RestClient.");
    }

    @Override
    public void endpointProvisioning(EpConfigProperties epProps)
            throws Exception {
        Trace.warn("endpointProvisioning() - unsupported feature in RestClient.");
    }

    @Override
    public FlowStatus getFlowStatus(String flowName) {
        Trace.warn("getFlowStatus() - unsupported feature in RestClient.");
        return null;
    }

    /**
     * Builds its own message rather than reusing the publish message, so a request does not
     * disturb fields set for regular publishing.
     */
    @Override
    public String requestReply(String topic, String request) throws Exception {
        RestMessage requestMsg = new RestMessage();

        requestMsg.setDestination(RestDestination.createRestDestination(topic, DataTypes.PublisherDestinationsType.TOPIC));
        // The request text becomes the attachment using the platform default charset, and the
        // response is decoded the same way.
        requestMsg.setBinaryAttachment(request.getBytes(), request.getBytes().length);

        RestMessage responseMsg = _restPublisher.requestReply(requestMsg);

        if (responseMsg != null)
        {
            return new String(responseMsg.getBinaryAttachment());
        }
        // A null reply from the publisher is reported as an empty string, not null.
        return "";
    }

    @Override
    public boolean browseMsg(Integer browserIndex) throws Exception {
        Trace.warn("browseMsg() - unsupported feature in RestClient.");
        return false;
    }

    @Override
    public void createBrowsers(List<String> queueNames, String selector, int ackMode, int clientAckMsgWindow)
            throws Exception {
        Trace.warn("createBrowsers() - unsupported feature in RestClient.");
    }

    @Override
    public void deleteBrowsers() throws Exception {
        Trace.warn("deleteBrowsers() - unsupported feature in RestClient.");
    }
    /**
     * Calling connect again once connected is a no-op.
     */
    @Override
    public void connect() throws Exception
    {
        // if already connected, nothing to do
        if (isConnected())
        {
            return;
        }

        if (_restPublisher != null)
        {
            // The publisher connects before the server starts; if either throws, the state is not
            // set to connected, so a later connect call retries both.
            _restPublisher.connect();
        }

        if (_restServer != null)
        {
            _restServer.start();
        }

        _channelState = ChannelState.CLIENT_STATE_CONNECTED;
    }

    @Override
    public void disconnect() throws Exception
    {
        // mark as disconnected first to stop sending thread and
        // ack thread.
        _channelState = ChannelState.CLIENT_STATE_DISCONNECTED;
        // Each part is shut down whether or not connect had run for it, since only null checks
        // guard the calls.
        if (_restPublisher != null)
        {
            _restPublisher.disconnect();
        }

        if (_restServer != null)
        {
            _restServer.stop();
        }
    }

    /**
     * Sending and receiving are driven by connect and publishMsg, so start and stop have nothing
     * to do.
     */
    @Override
    public void start() throws Exception
    {
    }

    @Override
    public void stop()
    {
    }

    @Override
    public String openTransactedSession(RuntimeProperties rprops)
            throws Exception {
        Trace.warn("openTransactedSession() - unsupported feature in RestClient.");
        return null;
    }

    @Override
    public void closeTransactedSession(String sessionId) throws Exception {
        Trace.warn("closeTransactedSession() - unsupported feature in RestClient.");
    }
    @Override
    public void closeAllTransactedSessions() {
        Trace.warn("closeAllTransactedSessions() - unsupported feature in RestClient.");
    }
    @Override
    public void commitTransaction(String sessionId, boolean convertCommitToRollback) {
        Trace.warn("commitTransaction() - unsupported feature in RestClient.");
    }
    @Override
    public void commitTransactionOnCurrPub(int sessionId, boolean convertCommitToRollback) throws Exception {
        Trace.warn("commitTransactionOnCurrPub() - unsupported feature in RestClient.");
    }

    @Override
    public void publishMsg(BasicMsgRep msgRep, int publisherProfileId) throws Exception
    {

    	// On the first message after a start, the publisher gets the target message count and has
    	// its sent counters cleared, and the throughput offset is seeded from the publisher.
    	if (_isStartPub) // set to true at first message
        {
    		_restPublisher.setnumMsgPub(_numMsgPub);
            _isStartPub = false;
            _numMsgsPubOffset = _restPublisher.getClientOffSet();
            _restPublisher.setIsPub(true);
            _restPublisher.resetNumMsgSent();
            _restPublisher.resetNumMsgSentOffset();
        }

        if (Trace.isDebugEnabled()) { Trace.debug("CLIENT " + _clientIdStr + ": sendMessage() called"); }

        // A single message object is reused for every publish, so fields set by an earlier message
        // that are not overwritten carry into later ones; the attachment and the reply-to
        // destination are set anew.
        buildMsg(msgRep, _restMessage);

        try
        {
        	// A publish failure marks the client disconnected before the exception is rethrown to
        	// the caller.
        	_restPublisher.publishMessage(_restMessage);

        }
        catch (Exception e)
        {
            // mark client state as DISCONNECTED, that way, AbstractClientCollection
            // does not need to call disconnect() on the client
            _channelState = ChannelState.CLIENT_STATE_DISCONNECTED;

            throw e;
        }

        // const throughput
        _numMsgsPubOffset = _restPublisher.getClientOffSet();

    }

    /**
     * Batched sends are not supported; the messages are dropped after a warning and nothing is
     * published.
     */
    @Override
    public void publishSendMultiple(List<BasicMsgRep> msgReps, int publisherProfileId) throws Exception
    {
        Trace.warn("publishSendMultiple() - unsupported feature in RestClient, please use publishMsg() method instead.");
    }

    /**
     * Clears both the base-class counters and the REST counters shared with the publisher and the
     * receive callback.
     */
    @Override
    public void resetStats()
    {
        super.resetStats();
        _stats.resetStats();
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^\n");
        buf.append("RestClient: " + _clientIdInt);

        return buf.toString();
    }

    /**
     * Throws rather than warns, so callers asking for capabilities through this client get an
     * exception.
     */
    @Override
    public Hashtable<GenericCapabilityType, String> getRtrCapabilities() throws Exception
    {
        throw new NotImplementedException("Cannot fetch Router Capabilities via the RestClient.");
    }

    @Override
    protected void keepMsg(AbstractMessageAckData messageAckData)
    {
        Trace.warn("keepMsg() - unsupported feature in RestClient, please use publishMsg() method instead.");
    }

    @Override
    public void updateLastErrorResponse(Exception exception)
    {
    }

    @Override
    public void cancelCacheRequests() throws Exception
    {
        Trace.warn("cancelCacheRequests() - unsupported feature in RestClient.");
    }

    @Override
    public void cacheRequest(List<String> ctDestinations, boolean suspectDataOk, long cacheRequestId, long deadline,
                             AbstractCacheLiveDataAction clda, boolean wantDispatchLiveData) throws Exception
    {
        Trace.warn("cacheRequest() - unsupported feature in RestClient.");
    }


    /**
     * Answers from the shared REST counters, so a value counts only what the publisher or receive
     * callback recorded.
     */
    @Override
    public long getSdkStat(GenericStatType stat) throws Exception{
        return _stats.getStatistic(stat);
    }

	/**
	 * The version line always ends with the platform line separator.
	 */
	@Override
	public String getFormattedVersionInfo() {
	    StringBuilder sb = new StringBuilder();
	    sb.append( RestSdkperfVersion.getSdkPerfRestVersion() + System.getProperty("line.separator"));
	    return sb.toString();
	}

    @Override
    public String openXaSession(RuntimeProperties rprops) throws Exception{
        Trace.warn("openXaSession() - unsupported feature in RestClient.");
        return null;
    }

    @Override
    public void closeXaSession(String xaSessionId) throws Exception {
        Trace.warn("closeXaSession() - unsupported feature in RestClient.");
    }

    @Override
    public void closeAllXaSessions() throws Exception {
        Trace.warn("closeAllXaSessions() - unsupported feature in RestClient.");

    }

    @Override
    public String createXid(String senderId) throws Exception{
        Trace.warn("createXid() - unsupported feature in RestClient.");
        return null;
    }

    @Override
    public void commitXaSession(String sessionId, String xidStr, boolean onePhase) throws Exception{
        Trace.warn("commitXaSession() - unsupported feature in RestClient.");

    }

    @Override
    public void endXaSession(String sessionId, String xidStr, int xaFlag) throws Exception{
        Trace.warn("endXaSession() - unsupported feature in RestClient.");
    }

    @Override
    public void forgetXaSession(String sessionId, String xidStr) throws Exception{
        Trace.warn("forgetXaSession() - unsupported feature in RestClient.");
    }

    @Override
    public void prepareXaSession(String sessionId, String xidStr) throws Exception{
        Trace.warn("prepareXaSession() - unsupported feature in RestClient.");

    }

    @Override
    public Vector<String> recoverXaSession(String sessionId, int xaFlags) throws Exception
    {
        Trace.warn("recoverXaSession() - unsupported feature in RestClient.");
        return null;
    }

    @Override
    public void rollbackXaSession(String sessionId, String xidStr) throws Exception
    {
        Trace.warn("rollbackXaSession() - unsupported feature in RestClient.");
    }

    @Override
    public void startXaSession(String sessionId, String xidStr, int xaFlag) throws Exception
    {
        Trace.warn("startXaSession() - unsupported feature in RestClient.");
    }

    @Override
    public void commitXaSessionOnCurrPub(int sessionId, boolean convertCommitToRollback,
            boolean errorTestOnePhase, boolean errorTestNoStart) throws Exception
    {
        Trace.warn("commitXaSessionOnCurrPub() - unsupported feature in RestClient.");
    }

    @Override
    public void suspendXaSessionOnCurrPub(int publisherProfileId) throws Exception
    {
        Trace.warn("suspendXaSessionOnCurrPub() - unsupported feature in RestClient.");
    }

    @Override
    public void publishPropsUpdateNotify(int id, String sessionName)
            throws Exception
	{
        // nothing to do in REST
	}

    /**
     * Returns a new array of the same length with each element cloned in order, so changes to the
     * copies leave the source buffer untouched.
     */
    @Override
    public BasicMsgRep[] cloneToApiSpecificMsgRep(BasicMsgRep[] msgBuffClone)
            throws PubSubException
    {
        BasicMsgRep[] msgClone = new BasicMsgRep[msgBuffClone.length];

        for (int i = 0; i < msgBuffClone.length; i++)
        {
            msgClone[i] = msgBuffClone[i].clone();
        }
        return msgClone;
    }

    @Override
    public void processKeptMsgs(int desiredQueueSize,
            boolean enableAcking)
    {
        Trace.warn("processKeptMsgs() - unsupported feature in RestClient.");
    }

    @Override
    protected void readToolDataFromProperties(AbstractWrappedMessage message, ToolData td)
    {
        Trace.warn("readToolDataFromProperties() - unsupported feature in RestClient.");
    }

    /**
     * Reflecting received messages back is a no-op for this client.
     */
    public void reflectMsg(AbstractWrappedMessage message)
    {
    }

    /**
     * Fills the shared publish message from one BasicMsgRep; fields it sets only under a condition
     * keep their earlier values when that condition is false.
     */
    private void buildMsg(BasicMsgRep msgRep, RestMessage pubMsg) throws Exception
    {
        pubMsg.setDestination(RestDestination.createRestDestination(msgRep.getDestinationString(), msgRep.getDestinationType()));
        pubMsg.setDeliveryMode(msgRep.getMessageDeliveryMode());

        // If any tool-data check is on, the tool data is written into the attachment;
        // user-property tool data is rejected with an exception.
        if (_txToolDataProps.WANT_PAYLOAD_CHECK || _txToolDataProps.WANT_ORDER_CHECK || _txToolDataProps.WANT_ORDER_MEMORY || _txToolDataProps.WANT_LATENCY || _txToolDataProps.WANT_LOSS_AND_DUPLICATE_DETECTION)
        {
            // set tool-data
            int attachSize = 0;
            if (_wantUserPropToolData)
            {
                throw new UnsupportedOperationException("Setting Tool Data as properties is not supported for the RestClient.");
            }
            else
            {
                attachSize = super.setToolDataAsAttachment(msgRep);
            }

            // A zero attachment size leaves the message's current attachment unchanged.
            if (attachSize > 0)
            {
                pubMsg.setBinaryAttachment(msgRep.getAttachmentBytes(), msgRep.getAttachmentBytes().length);
            }
        }
        else
        {
            // set binary-attachment
            if (msgRep.getAttachmentBytes() != null)
            {
            	pubMsg.setBinaryAttachment(msgRep.getAttachmentBytes(), msgRep.getAttachmentBytes().length);
            }
            else
            {
            	// No attachment clears the message body to null with length 0.
            	pubMsg.setBinaryAttachment(null, 0);
            }
        }

        // BSMP - user-data as message properties
        if (_txToolDataProps.WANT_UD)
        {
            // user-data properties now added to msg-rep in BasicMsgRepFactory as get rep
        }

        // BSMP - message payload (xml) as Binary
        if (msgRep.getXmlBytes() != null)
        {
        	// An XML payload overrides any attachment set above and marks the message as not
        	// binary; a message without one is binary again.
        	pubMsg.setBinaryAttachment(msgRep.getXmlBytes(), msgRep.getXmlBytes().length);
        	pubMsg.setIsBinary(false);
        }
        else
        {
        	pubMsg.setIsBinary(true);
        }

        // Of the publish flags, only DMQ eligibility and time-to-live reach the message, and only
        // when the property is present; CoS, publish-to-one and eliding only log warnings.
        if (_wantPublishFlags)
        {
            if (_txProps.getIntegerProperty("PUBLISH_COS") != null)
            {
                Trace.warn("Rest messages cannot contain a CoS value.");
            }
            if (_txProps.getBooleanProperty("PUBLISH_TO_ONE") != null
                    &&  _txProps.getBooleanProperty("PUBLISH_TO_ONE"))
            {
                Trace.warn("Rest messages do not support the publish-to-one feature.");
            }
            if (_txProps.getBooleanProperty("MSG_DMQ_ELIGIBLE") != null)
            {
            	pubMsg.setDmqEligible(_txProps.getBooleanProperty("MSG_DMQ_ELIGIBLE"));
            }
            if (_txProps.getLongProperty("MSG_TTL") != null)
            {
            	pubMsg.setTimeToLive(_txProps.getLongProperty("MSG_TTL"));
            }
            if (_txProps.getBooleanProperty("MSG_ELIDING_ELIGIBLE") != null
                    && _txProps.getBooleanProperty("MSG_ELIDING_ELIGIBLE"))
            {
                Trace.warn("Rest messages do not support the message eliding feature.");
            }
        }

        // REQUEST_REPLY_WAIT_TIME
        if ( _txProps.getIntegerProperty("REQUEST_REPLY_WAIT_TIME") != null)
        {
        	// The wait time is copied only when set, so a value from an earlier configuration
        	// stays otherwise.
        	pubMsg.setReplyWaitTime(_txProps.getIntegerProperty("REQUEST_REPLY_WAIT_TIME"));
        }

        // REPLY-TO Handling: each message gets its own reply-to, or none
        pubMsg.setReplyToDestination(null);
        // WANT_REPLY_TOPIC
        if (_txProps.getBooleanProperty("WANT_REPLY_TOPIC"))
        {
            String replyToPostfix = (String) _txProps.getProperty("REPLY_TO_POSTFIX"); // Note: default is null
            String replyToString  = (String) _txProps.getProperty("REPLY_TO_STRING"); // Note: default is null

            // A non-empty REPLY_TO_STRING wins over the postfix; otherwise the postfix is appended
            // to the destination, so destination "a/b" with postfix "/reply" replies to topic
            // "a/b/reply".
            if (replyToString != null && replyToString.length() > 0)
            {
                pubMsg.setReplyToDestination(RestDestination.createRestDestination(replyToString));
            }
            else if (replyToPostfix != null && replyToPostfix.length() > 0)
            {
                pubMsg.setReplyToDestination(RestDestination.createRestDestination(msgRep.getDestinationString() + replyToPostfix, DataTypes.PublisherDestinationsType.TOPIC));
            }
        }

        // The tool-data message identifier doubles as the correlation id when order checking is
        // on.
        if (_txToolDataProps.WANT_ORDER_CHECK) { pubMsg.setCorrelationId(msgRep.getToolData().getMessageIdentifier()); }
    }

    /**
     * Inner class, so it counts into the enclosing client's statistics and feeds the enclosing
     * client's processMessage.
     */
    public class RestMessageCallback
    {
        /**
         * One wrapper is refilled for every received message rather than allocated per message.
         */
        RestWrappedMessage _restWrappedMessage =
            new RestWrappedMessage(null);

        public void onMessage(RestMessage msg) {
            // The receive count is taken before the message is handed on, so it includes messages
            // that later processing rejects.
            _stats.incrementStat(GenericStatType.TOTAL_MSGS_RECVED);
            _restWrappedMessage.setMessage(msg);
            processMessage(_restWrappedMessage);
        }
    }

    /**
     * XA timeouts are not kept: the setter ignores its input and the getter always returns 0.
     */
    @Override
    public void setXaTransactionTimeout(String sessionId, int timeout)
            throws Exception {
    }

    @Override
    public int getXaTransactionTimeout(String sessionId) throws Exception {
        return 0;
    }

    /**
     * A context that is a Thread is interrupted; any other context, including null, is ignored.
     */
    @Override
    public void destroyApiSpecificContext(Object tpSendContext)
    {
        // Rest Send Session has no context.
        if (tpSendContext instanceof Thread)
        {
            ((Thread)tpSendContext).interrupt();
        }
    }

	/**
	 * Publishing from the receive path is refused with an exception rather than a warning.
	 */
	@Override
	protected void publishOnReceive(Object sender, BasicMsgRep msgRep) throws Exception
	{
		throw new OperationNotSupportedException("RestClient does not support publishing on receive.");
	}

}
