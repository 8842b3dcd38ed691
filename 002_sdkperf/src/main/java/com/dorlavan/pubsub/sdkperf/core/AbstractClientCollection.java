package com.dorlavan.pubsub.sdkperf.core;

import com.dorlavan.pubsub.sdkperf.config.EpConfigProperties;
import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;

import java.io.PrintStream;
import java.util.ArrayList;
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
    private static final long POLL_MSEC = 100;

    private final RuntimeProperties _props;
    private final List<AbstractClient> _clients = new ArrayList<AbstractClient>();
    private final List<Object> _contexts = new ArrayList<Object>();
    private final List<SdkperfPubThread> _pubThreads = new ArrayList<SdkperfPubThread>();
    private final List<Integer> _restServerPorts = new ArrayList<Integer>();
    private volatile boolean _stopRequested;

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
        Constants.ApiType api = (Constants.ApiType) _props.getProperty("API");
        int numClients = _props.getIntegerProperty("NUM_CLIENTS");
        List<Integer> restServerPorts = (List<Integer>) _props.getProperty("RESTSERVER_PORT_LIST");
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
            if (i == 1)
            {
                out.println(client.getFormattedVersionInfo());
            }
            client._clientCollection = this;
            Object context = client.cloneToApiSpecificContext(null);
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
     * Connects every client and applies the run's subscriptions.
     */
    @SuppressWarnings("unchecked")
    public void connect() throws Exception
    {
        for (AbstractClient client : _clients)
        {
            client.connect();
        }
        List<String> topics = (List<String>) _props.getProperty("SUBSCRIBE_TOPIC_LIST");
        if (topics != null)
        {
            EpConfigProperties ep = new EpConfigProperties();
            ep.setSubscriptions(topics);
            ep.setIsAdding(true);
            for (AbstractClient client : _clients)
            {
                client.subscriptionUpdate(ep);
            }
        }
    }

    /**
     * Starts one publisher per client, when the run has messages and destinations to publish and
     * its clients are no REST servers.
     */
    public void startPublishing() throws Exception
    {
        if (_props.getLongProperty("NUM_MSGS_TO_PUBLISH") <= 0 || _props.getProperty("PUBLISH_TOPIC_LIST") == null
                || _props.getProperty("RESTSERVER_PORT_LIST") != null)
        {
            return;
        }
        for (AbstractClient client : _clients)
        {
            client._numMsgPub = _props.getLongProperty("NUM_MSGS_TO_PUBLISH");
            client._isStartPub = true;
            client.publishPropsUpdateNotify(0, "");
            _pubThreads.add(new SdkperfPubThread(client, 0, _props));
        }
        for (SdkperfPubThread t : _pubThreads)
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
        for (SdkperfPubThread t : _pubThreads)
        {
            t.join();
            ok &= t.getError() == null;
        }
        long runTime = _props.getLongProperty("RUN_TIME_MSEC");
        if (_pubThreads.isEmpty())
        {
            long end = System.currentTimeMillis() + runTime;
            while (!_stopRequested && (runTime <= 0 || System.currentTimeMillis() < end))
            {
                Thread.sleep(POLL_MSEC);
            }
        }
        long lastCount = -1;
        long quietSince = System.currentTimeMillis();
        while (!_stopRequested && System.currentTimeMillis() - quietSince < QUIET_TIME_MSEC)
        {
            long count = totalStats().getStat(PerfStats.PerfStatType.NUM_MSGS_RECEIVED);
            if (count != lastCount)
            {
                lastCount = count;
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(POLL_MSEC);
        }
        return ok;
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
            if (sum != 0 || type == GenericStatType.TOTAL_MSGS_SENT || type == GenericStatType.TOTAL_MSGS_RECVED)
            {
                out.println(type.getLabel() + " = " + sum);
            }
        }
        PerfStats total = totalStats();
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
        for (SdkperfPubThread t : _pubThreads)
        {
            t.stopPublishing();
        }
        for (int i = 0; i < _clients.size(); i++)
        {
            AbstractClient client = _clients.get(i);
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
            if (_contexts.get(i) != null)
            {
                client.destroyApiSpecificContext(_contexts.get(i));
            }
        }
    }
}
