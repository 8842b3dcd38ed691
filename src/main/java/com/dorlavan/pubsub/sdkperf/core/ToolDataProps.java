package com.dorlavan.pubsub.sdkperf.core;

import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;
import com.dorlavan.pubsub.sdkperf.util.DataTypes;

/**
 * The tool data and receive options of a run, read once from its settings: which checks the
 * publisher's tool data carries and how a receiver treats each message.
 */
public class ToolDataProps
{
    public boolean WANT_PAYLOAD_CHECK;
    public boolean WANT_ORDER_CHECK;
    // No setting turns this on or WANT_PUB_ACK_ORDER_CHECK: no job asks for them
    public boolean WANT_ORDER_MEMORY;
    public boolean WANT_LATENCY;
    public boolean WANT_LOSS_AND_DUPLICATE_DETECTION;
    public boolean WANT_UD;
    public DataTypes.ClientModeType CLIENT_MODE;
    public boolean WANT_REPLY_DELAY;
    public int NUM_MSG_PUB_ON_RCV;
    public boolean WANT_PUB_ACK_ORDER_CHECK;
    public boolean WANT_CLIENT_ACK;
    public boolean WANT_KEEP_MSGS;

    public ToolDataProps(RuntimeProperties rp)
    {
        WANT_PAYLOAD_CHECK = isSet(rp, "WANT_PAYLOAD_CHECK");
        WANT_ORDER_CHECK = isSet(rp, "WANT_ORDER_CHECK");
        WANT_LATENCY = isSet(rp, "WANT_LATENCY");
        WANT_LOSS_AND_DUPLICATE_DETECTION = isSet(rp, "WANT_LOSS_AND_DUPLICATE_DETECTION");
        WANT_UD = isSet(rp, "WANT_UD");
        CLIENT_MODE = isSet(rp, "WANT_MSG_REFLECT") ? DataTypes.ClientModeType.REPLY : DataTypes.ClientModeType.SINK;
        // Reply delays apply only when reflecting; in SINK mode the delay list is ignored.
        WANT_REPLY_DELAY = rp.getProperty("MESSAGE_REPLY_DELAY_LIST") != null && CLIENT_MODE == DataTypes.ClientModeType.REPLY;
        Integer numPubOnRcv = rp.getIntegerProperty("NUM_MSG_PUB_ON_RCV");
        // An unset value becomes 0.
        NUM_MSG_PUB_ON_RCV = numPubOnRcv == null ? 0 : numPubOnRcv;
        WANT_CLIENT_ACK = isSet(rp, "WANT_CLIENT_ACK");
        Integer depth = rp.getIntegerProperty("SUB_MSG_QUEUE_DEPTH");
        // An unset depth, or a depth of 0 or less, keeps no messages.
        WANT_KEEP_MSGS = depth != null && depth > 0;
    }

    private static boolean isSet(RuntimeProperties rp, String key)
    {
        // An unset (null) setting counts as off.
        return Boolean.TRUE.equals(rp.getBooleanProperty(key));
    }
}
