package com.dorlavan.pubsub.sdkperf.core;

import com.dorlavan.pubsub.sdkperf.config.EpConfigProperties;
import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.util.DataTypes;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds and drives the clients of one run: creates and connects them, applies the subscriptions,
 * runs the publishers, waits until receiving goes quiet, prints the statistics and closes the
 * clients.
 */
public class AbstractClientCollection
{
    private static final Log Trace = LogFactory.getLog(AbstractClientCollection.class);

    // Receiving counts as quiet once no message arrived for this long
    static final long QUIET_TIME_MSEC = 1000;
    /**
     * The step of every sleep in the wait loops, so quiet and run-time checks are accurate to
     * about 100 ms.
     */
    private static final long POLL_MSEC = 100;

    private final RuntimeProperties _props;
    private final List<AbstractClient> _clients = new ArrayList<AbstractClient>();
    /**
     * Index-aligned with _clients: close pairs _contexts.get(i) with _clients.get(i), so a client
     * without an API context still gets a null entry here.
     */
    private final List<Object> _contexts = new ArrayList<Object>();
    private final List<SdkperfPubThread> _pubThreads = new ArrayList<SdkperfPubThread>();
    private final List<Integer> _restServerPorts = new ArrayList<Integer>();
    /**
     * Volatile because requestStop is called on another thread than the wait loops that read this
     * flag.
     */
    private volatile boolean _stopRequested;
    private PrintStream _out = System.out;
    private final Map<AbstractClient, String> _pubTransactedSessions = new HashMap<AbstractClient, String>();
    private final Map<AbstractClient, String> _rxTransactedSessions = new HashMap<AbstractClient, String>();

    public AbstractClientCollection(RuntimeProperties props)
    {
        _props = props;
    }

    /**
     * The ports still to be taken by clients that host a REST server; each such client removes
     * the first.
     */
    public List<Integer> getRestServerPorts()
    {
        return _restServerPorts;
    }

    public List<AbstractClient> getClients()
    {
        return _clients;
    }

    /**
     * Ends a run that waits for its run time or for an interrupt.
     */
    public void requestStop()
    {
        // The flag is set before the publishers are stopped, so a wait already past the joins also
        // ends.
        _stopRequested = true;
        for (SdkperfPubThread t : _pubThreads)
        {
            t.stopPublishing();
        }
    }

    /**
     * Creates NUM_CLIENTS clients of the run's API, ids from 1, each with its own API context,
     * and initializes them. The version text of the API is printed first. A REST run with
     * RESTSERVER_PORT_LIST has one REST server client per port; a REST socket-mode publisher run
     * has NUM_PUB_THREADS clients that share the NUM_CLIENTS sockets.
     */
    @SuppressWarnings("unchecked")
    public void createClients(PrintStream out) throws Exception
    {
        _out = out;
        Constants.ApiType api = (Constants.ApiType) _props.getProperty("API");
        int numClients = _props.getIntegerProperty("NUM_CLIENTS");
        List<Integer> restServerPorts = (List<Integer>) _props.getProperty("RESTSERVER_PORT_LIST");
        // A port list overrides NUM_CLIENTS: one client per port.
        if (api == Constants.ApiType.REST && restServerPorts != null)
        {
            _restServerPorts.addAll(restServerPorts);
            numClients = restServerPorts.size();
        }
        else if (api == Constants.ApiType.REST && _props.getProperty("RESTCLIENT_MODE") == Constants.GenericRestMode.SOCKET)
        {
            numClients = _props.getIntegerProperty("NUM_PUB_THREADS");
        }
        for (int i = 1; i <= numClients; i++)
        {
            AbstractClient client = ClientFactory.createClient(api);
            // The version text is printed once, from the first client.
            if (i == 1)
            {
                out.println(client.getFormattedVersionInfo());
            }
            // Assigned before init, so the client can already reach its collection there.
            client._clientCollection = this;
            Object context = client.cloneToApiSpecificContext(null);
            // Added even when null, so the indexes stay aligned with _clients. It is added before
            // init, so when init throws, this list is one longer than _clients.
            _contexts.add(context);
            if (context != null)
            {
                client.setContext(context);
            }
            client.init(_props, i);
            // Only an initialized client is closed at the end
            _clients.add(client);
        }
    }

    /**
     * Connects every client, then runs the steps the keys ask for: transacted sessions,
     * endpoint provisioning, subscriptions (SUBSCRIBE_TOPIC_LIST, then the removals of
     * UNSUBSCRIBE_TOPIC_LIST), endpoint binds, topic mapping, temporary endpoints, the clients'
     * names and router capabilities (WANT_RTR_CAPABILITIES) and a request (REQUEST_TOPIC).
     */
    @SuppressWarnings("unchecked")
    public void connect() throws Exception
    {
        for (AbstractClient client : _clients)
        {
            client.connect();
        }
        // This must come after every connect and before bindEndpoints, because the binds read the
        // session names from _rxTransactedSessions.
        openTransactedSessions();
        for (String key : new String[] { "PROVISION_QUEUE_LIST", "PROVISION_DTE_LIST" })
        {
            List<String> names = (List<String>) _props.getProperty(key);
            for (int i = 0; names != null && i < _clients.size(); i++)
            {
                // Each client gets a new instance because setIsTopic changes it. Every client
                // provisions all the names.
                EpConfigProperties ep = EpConfigProperties.fromRunProps(_props, names);
                ep.setIsTopic(key.equals("PROVISION_DTE_LIST"));
                _clients.get(i).endpointProvisioning(ep);
            }
        }
        updateSubscriptions("SUBSCRIBE_TOPIC_LIST", true);
        // Removals run after additions, so a topic in both lists ends up unsubscribed.
        updateSubscriptions("UNSUBSCRIBE_TOPIC_LIST", false);
        bindEndpoints();
        List<String> mapTopics = (List<String>) _props.getProperty("MAP_TOPIC_LIST");
        for (int i = 0; mapTopics != null && i < _clients.size(); i++)
        {
            _clients.get(i).mapTopics(_props.getStringProperty("MAP_TOPIC_QUEUE"), mapTopics, true);
        }
        createTempEndpoints();
        if (_props.getBooleanProperty("WANT_RTR_CAPABILITIES"))
        {
            for (AbstractClient client : _clients)
            {
                _out.println("CLIENT " + client.getIdStr() + ": client name '" + client.getClientName() + "'");
                Hashtable<GenericCapabilityType, String> caps = client.getRtrCapabilities();
                for (GenericCapabilityType type : GenericCapabilityType.values())
                {
                    if (caps != null && caps.containsKey(type))
                    {
                        _out.println("  " + type + " = " + caps.get(type));
                    }
                }
            }
        }
        String requestTopic = _props.getStringProperty("REQUEST_TOPIC");
        // The request goes out only from the first client. An empty reply is printed as "no
        // reply".
        if (requestTopic != null)
        {
            String request = _props.getStringProperty("REQUEST_TEXT");
            String reply = _clients.get(0).requestReply(requestTopic, request);
            _out.println("CLIENT " + _clients.get(0).getIdStr() + ": request '" + request + "' on '" + requestTopic + "': "
                    + (reply.isEmpty() ? "no reply" : "reply '" + reply + "'"));
        }
    }

    @SuppressWarnings("unchecked")
    private void updateSubscriptions(String key, boolean isAdding) throws Exception
    {
        List<String> topics = (List<String>) _props.getProperty(key);
        if (topics != null)
        {
            // A single instance is shared by every client's update.
            EpConfigProperties ep = new EpConfigProperties();
            ep.setSubscriptions(topics);
            ep.setIsAdding(isAdding);
            for (AbstractClient client : _clients)
            {
                client.subscriptionUpdate(ep);
            }
        }
    }

    /**
     * With TRANSACTION_SIZE, every client opens one transacted session for its publisher and one
     * for its endpoint binds.
     */
    private void openTransactedSessions() throws Exception
    {
        // Opens nothing when TRANSACTION_SIZE is 0 or less. The first session of each client is
        // for publishing, the second for binds.
        for (int i = 0; _props.getIntegerProperty("TRANSACTION_SIZE") > 0 && i < _clients.size(); i++)
        {
            _pubTransactedSessions.put(_clients.get(i), _clients.get(i).openTransactedSession(_props));
            _rxTransactedSessions.put(_clients.get(i), _clients.get(i).openTransactedSession(_props));
        }
    }

    /**
     * The endpoint options of the run for the endpoints named, on the client's transacted session
     * when it has one.
     */
    private EpConfigProperties endpointProps(List<String> names, AbstractClient client)
    {
        EpConfigProperties ep = EpConfigProperties.fromRunProps(_props, names);
        // An empty name when the client has no transacted session.
        ep.setTransactedSessionName(_rxTransactedSessions.getOrDefault(client, ""));
        return ep;
    }

    /**
     * Binds every client to the queues of SUBSCRIBE_QUEUE_LIST and the topic endpoints of
     * SUBSCRIBE_DTE_LIST (with the topics of SUBSCRIBE_DTE_TOPIC_LIST). With BIND_RATE or
     * FLOW_FLAP_COUNT a BindThread per client and list does the binds, paced and flapping, and the
     * time they took is printed.
     */
    @SuppressWarnings("unchecked")
    private void bindEndpoints() throws Exception
    {
        List<BindThread> binders = new ArrayList<BindThread>();
        // Taken before any bind starts, so the printed time also covers the inline binds of
        // clients without pacing.
        long start = System.nanoTime();
        for (String key : new String[] { "SUBSCRIBE_QUEUE_LIST", "SUBSCRIBE_DTE_LIST" })
        {
            List<String> names = (List<String>) _props.getProperty(key);
            boolean isTopic = key.equals("SUBSCRIBE_DTE_LIST");
            for (int i = 0; names != null && i < _clients.size(); i++)
            {
                AbstractClient client = _clients.get(i);
                EpConfigProperties ep = endpointProps(names, client);
                ep.setIsTopic(isTopic);
                if (isTopic)
                {
                    ep.setSubscriptions((List<String>) _props.getProperty("SUBSCRIBE_DTE_TOPIC_LIST"));
                }
                // Pacing or flapping moves the binds onto their own thread. Otherwise the client
                // binds inline, before the next client's turn.
                if (ep.getBindRate() > 0 || ep.getFlowFlapCount() > 0)
                {
                    BindThread binder = new BindThread(client);
                    binder.startBinding(ep);
                    binders.add(binder);
                }
                else if (isTopic)
                {
                    client.topicUpdate(ep);
                }
                else
                {
                    client.queueUpdate(ep);
                }
            }
        }
        for (BindThread binder : binders)
        {
            // There is no timeout: a binder that never reports done blocks here.
            while (!binder.isDoneBinding())
            {
                Thread.sleep(10);
            }
        }
        if (!binders.isEmpty())
        {
            // Nanoseconds to milliseconds; for example, 2,500,000,000 ns prints as 2500 ms.
            _out.println(binders.size() + " bind thread(s) done in " + (System.nanoTime() - start) / 1000000 + " ms");
        }
    }

    /**
     * Every client creates and binds NUM_TEMP_QUEUES temporary queues and NUM_TEMP_TOPIC_ENDPOINTS
     * temporary topic endpoints (on the topics of TEMP_ENDPOINT_TOPIC_LIST, else on temporary
     * topics) and prints their names.
     */
    @SuppressWarnings("unchecked")
    private void createTempEndpoints() throws Exception
    {
        for (DataTypes.SubscriberDestinationsType type : DataTypes.SubscriberDestinationsType.values())
        {
            boolean isTopic = type == DataTypes.SubscriberDestinationsType.TOPIC;
            int num = _props.getIntegerProperty(isTopic ? "NUM_TEMP_TOPIC_ENDPOINTS" : "NUM_TEMP_QUEUES");
            // A count of 0 or less skips every client for this type.
            for (int i = 0; num > 0 && i < _clients.size(); i++)
            {
                // No names, since temporary endpoints are named when the client creates them.
                EpConfigProperties ep = endpointProps(null, _clients.get(i));
                ep.setType(type);
                ep.setNumTempEndpoints(num);
                List<String> topics = (List<String>) _props.getProperty("TEMP_ENDPOINT_TOPIC_LIST");
                if (isTopic && topics != null)
                {
                    ep.setSubscriptions(topics);
                }
                _out.println("CLIENT " + _clients.get(i).getIdStr() + ": temporary endpoint(s) " + _clients.get(i).tempEndpointUpdate(ep));
            }
        }
    }

    /**
     * With RECONNECT_AND_REPUBLISH, every client disconnects and connects again, which replays
     * the subscriptions it remembers, and is bound to its endpoints again: messages it left
     * unacked come back redelivered. Returns true when it did, for a second round of publishing.
     */
    public boolean reconnect() throws Exception
    {
        if (!_props.getBooleanProperty("RECONNECT_AND_REPUBLISH"))
        {
            return false;
        }
        for (AbstractClient client : _clients)
        {
            client.disconnect();
            client.connect();
        }
        // This reopens the sessions after the reconnect and overwrites the old names in both maps,
        // before the binds that use them. Provisioning, subscriptions, topic mapping and temporary
        // endpoints are not redone here.
        openTransactedSessions();
        bindEndpoints();
        return true;
    }

    /**
     * The steps after publishing: browsing the queues of BROWSE_QUEUE_LIST and cache requests for
     * CACHE_REQUEST_TOPIC_LIST (then a wait until receiving goes quiet), the status of every bound
     * flow when WANT_ACTIVE_FLOW_INDICATION is set, and unbinding the temporary endpoints and,
     * with WANT_DTE_UNSUBSCRIBE, the topic endpoints, which are unsubscribed.
     */
    @SuppressWarnings("unchecked")
    public void finish() throws Exception
    {
        List<String> browseQueues = (List<String>) _props.getProperty("BROWSE_QUEUE_LIST");
        List<String> cacheTopics = (List<String>) _props.getProperty("CACHE_REQUEST_TOPIC_LIST");
        for (AbstractClient client : _clients)
        {
            if (browseQueues != null)
            {
                client.createBrowsers(browseQueues, null, _props.getIntegerProperty("BROWSE_DELETE_FREQUENCY"),
                        _props.getIntegerProperty("BROWSE_MSG_BUFFER_SIZE"));
                int max = _props.getIntegerProperty("NUM_BROWSE_MSGS");
                for (int i = 0; i < browseQueues.size(); i++)
                {
                    int n = 0;
                    // With max at 0 or less, browsing continues until browseMsg returns false.
                    // With max 5, at most 5 messages are browsed per queue.
                    while ((max <= 0 || n < max) && client.browseMsg(i))
                    {
                        n++;
                    }
                    _out.println("CLIENT " + client.getIdStr() + ": browsed " + n + " message(s) on '" + browseQueues.get(i) + "'");
                }
                client.deleteBrowsers();
            }
            if (cacheTopics != null)
            {
                client.cacheRequest(cacheTopics, _props.getBooleanProperty("CACHE_REQUEST_SUBSCRIBE"), -1, -1,
                        (AbstractCacheLiveDataAction) _props.getProperty("CACHE_LIVE_DATA_ACTION"), _props.getBooleanProperty("CACHE_WAIT_FOR_CONFIRM"));
                if (_props.getBooleanProperty("CACHE_CANCEL_REQUESTS"))
                {
                    client.cancelCacheRequests();
                }
            }
        }
        // Waits only when browsing or cache requests could bring messages in.
        if (browseQueues != null || cacheTopics != null)
        {
            waitForQuiet();
        }
        List<String> dtes = (List<String>) _props.getProperty("SUBSCRIBE_DTE_LIST");
        for (AbstractClient client : _clients)
        {
            for (String key : new String[] { "SUBSCRIBE_QUEUE_LIST", "SUBSCRIBE_DTE_LIST" })
            {
                List<String> names = (List<String>) _props.getProperty(key);
                for (int i = 0; _props.getBooleanProperty("WANT_ACTIVE_FLOW_INDICATION") && names != null && i < names.size(); i++)
                {
                    _out.println("CLIENT " + client.getIdStr() + ": flow '" + names.get(i) + "' " + client.getFlowStatus(names.get(i)));
                }
            }
        }
        for (AbstractClient client : _clients)
        {
            // Temporary endpoints are unbound only when the run asked for some.
            if (_props.getIntegerProperty("NUM_TEMP_QUEUES") > 0 || _props.getIntegerProperty("NUM_TEMP_TOPIC_ENDPOINTS") > 0)
            {
                client.unbindAllTempEndpoints();
            }
            if (dtes != null && _props.getBooleanProperty("WANT_DTE_UNSUBSCRIBE"))
            {
                EpConfigProperties ep = endpointProps(dtes, client);
                ep.setIsTopic(true);
                ep.setIsAdding(false);
                ep.setTopicUnsubscribe(true);
                client.topicUpdate(ep);
            }
        }
        // The events these raise reach the clients on their own threads
        Thread.sleep(POLL_MSEC);
    }

    /**
     * Starts one publisher per client, when the run has messages and destinations to publish and
     * its clients are no REST servers.
     */
    public void startPublishing() throws Exception
    {
        // REST server runs, runs with no count, and runs with no destination never start
        // publishers here.
        if (_props.getLongProperty("NUM_MSGS_TO_PUBLISH") <= 0
                || (_props.getProperty("PUBLISH_TOPIC_LIST") == null && _props.getProperty("PUBLISH_QUEUE_LIST") == null)
                || _props.getProperty("RESTSERVER_PORT_LIST") != null)
        {
            return;
        }
        // Only the threads made by this call are started. Threads from an earlier round, before a
        // reconnect, were already started, and starting a Thread twice throws
        // IllegalThreadStateException.
        int first = _pubThreads.size();
        for (AbstractClient client : _clients)
        {
            // The count is set again each round, so a republish after reconnect sends the full
            // NUM_MSGS_TO_PUBLISH again.
            client._numMsgPub = _props.getLongProperty("NUM_MSGS_TO_PUBLISH");
            client._isStartPub = true;
            // The client's publish session name, or an empty name when it has none.
            client.publishPropsUpdateNotify(0, _pubTransactedSessions.getOrDefault(client, ""));
            _pubThreads.add(new SdkperfPubThread(client, 0, _props));
        }
        // Every thread of this round is created before any of them starts.
        for (SdkperfPubThread t : _pubThreads.subList(first, _pubThreads.size()))
        {
            t.start();
        }
    }

    /**
     * Waits for the publishers to finish and then for receiving to go quiet; a run with nothing
     * to publish waits RUN_TIME_MSEC instead, or until requestStop when that is 0. Returns false
     * when a publisher failed.
     */
    public boolean waitForEnd() throws InterruptedException
    {
        boolean ok = true;
        // Every thread is joined even after a failure, so ok is false if any of them failed.
        // Threads of earlier rounds are included too.
        for (SdkperfPubThread t : _pubThreads)
        {
            t.join();
            ok &= t.getError() == null;
        }
        long runTime = _props.getLongProperty("RUN_TIME_MSEC");
        // Only a run that never started a publisher waits on the run time.
        if (_pubThreads.isEmpty())
        {
            // end is fixed once. With runTime 0 or less, only requestStop leaves the loop.
            long end = System.currentTimeMillis() + runTime;
            while (!_stopRequested && (runTime <= 0 || System.currentTimeMillis() < end))
            {
                Thread.sleep(POLL_MSEC);
            }
        }
        waitForQuiet();
        return ok;
    }

    /**
     * Waits until no message arrived for QUIET_TIME_MSEC.
     */
    private void waitForQuiet() throws InterruptedException
    {
        // Starting at -1 makes the first poll always count as a change. The wait is therefore at
        // least QUIET_TIME_MSEC, and it ends about 1000 to 1100 ms after the last increase that
        // was seen.
        long lastCount = -1;
        long quietSince = System.currentTimeMillis();
        // requestStop ends the wait at once, whatever is still arriving.
        while (!_stopRequested && System.currentTimeMillis() - quietSince < QUIET_TIME_MSEC)
        {
            // The received counts are summed over all clients on each poll.
            long count = totalStats().getStat(PerfStats.PerfStatType.NUM_MSGS_RECEIVED);
            if (count != lastCount)
            {
                lastCount = count;
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(POLL_MSEC);
        }
    }

    private PerfStats totalStats()
    {
        PerfStats total = new PerfStats();
        for (AbstractClient client : _clients)
        {
            total.add(client.getRxStats());
        }
        return total;
    }

    /**
     * One labelled line per statistic: the sums over all clients of their API's statistics and
     * of the core's counters. Zero values are left out, except the totals sent and received and,
     * when tool data arrived, the verdicts of its checks.
     */
    public void printStats(PrintStream out) throws Exception
    {
        out.println("-------------------------------------------------------------");
        out.println("Statistics of " + _clients.size() + " client(s)");
        for (GenericStatType type : GenericStatType.values())
        {
            long sum = 0;
            for (AbstractClient client : _clients)
            {
                sum += client.getSdkStat(type);
            }
            // The sent and received totals are printed even when they are 0.
            if (sum != 0 || type == GenericStatType.TOTAL_MSGS_SENT || type == GenericStatType.TOTAL_MSGS_RECVED)
            {
                out.println(type.getLabel() + " = " + sum);
            }
        }
        PerfStats total = totalStats();
        // With tool data, the check counts are printed even at 0, so a 0 reads as checked and
        // passed rather than as not checked.
        boolean toolData = total.getStat(PerfStats.PerfStatType.NUM_MSGS_WITH_TOOL_DATA) > 0;
        for (PerfStats.PerfStatType type : PerfStats.PerfStatType.values())
        {
            long value = total.getStat(type);
            boolean isCheck = type == PerfStats.PerfStatType.NUM_MSGS_OUT_OF_ORDER || type == PerfStats.PerfStatType.NUM_MSGS_DUPLICATE
                    || type == PerfStats.PerfStatType.NUM_MSGS_LOST || type == PerfStats.PerfStatType.NUM_MSGS_PAYLOAD_CORRUPT;
            if (value != 0 || type == PerfStats.PerfStatType.NUM_MSGS_RECEIVED || (toolData && isCheck))
            {
                out.println(type + " = " + value);
            }
        }
        // Min, avg and max are printed only when at least one latency was measured.
        if (total.getLatencyCount() > 0)
        {
            out.println("LATENCY_MIN_USEC = " + total.getLatencyMin());
            out.println("LATENCY_AVG_USEC = " + total.getLatencyAvg());
            out.println("LATENCY_MAX_USEC = " + total.getLatencyMax());
        }
        for (Map.Entry<String, Long> e : total.getDemuxStats().entrySet())
        {
            out.println("DEMUX " + e.getKey() + " = " + e.getValue());
        }
        for (AbstractClient client : _clients)
        {
            if (client.getLastMessageDetails().isSet())
            {
                out.println("CLIENT " + client.getIdStr() + " last message: " + client.getLastMessageDetails());
            }
            // Only clients left in a state other than connected are listed.
            if (client.getChannelState() != ChannelState.CLIENT_STATE_CONNECTED)
            {
                out.println("CLIENT " + client.getIdStr() + " state: " + client.getChannelState());
            }
        }
    }

    /**
     * False when a client is not connected at the end, e.g. it gave up reconnecting.
     */
    public boolean allConnected()
    {
        for (AbstractClient client : _clients)
        {
            if (!client.isConnected())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Disconnects and destroys every client and its context; failures are logged, not thrown.
     */
    public void close()
    {
        // Publishers are told to stop before their clients are disconnected.
        for (SdkperfPubThread t : _pubThreads)
        {
            t.stopPublishing();
        }
        for (int i = 0; i < _clients.size(); i++)
        {
            AbstractClient client = _clients.get(i);
            // Only the disconnect is guarded: a failed disconnect still lets destroy and the
            // context release run.
            try
            {
                if (client.isConnected())
                {
                    client.disconnect();
                }
            }
            catch (Exception e)
            {
                Trace.warn("CLIENT " + client.getIdStr() + ": disconnect failed: " + e.getMessage());
            }
            client.destroy();
            // A client created without an API context has nothing to release.
            if (_contexts.get(i) != null)
            {
                client.destroyApiSpecificContext(_contexts.get(i));
            }
        }
    }
}
