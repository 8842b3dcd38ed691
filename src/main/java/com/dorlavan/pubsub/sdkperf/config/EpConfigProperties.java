/*
 * Holds the options of one endpoint or subscription operation: the endpoint names or topics, the
 * selectors, whether the operation adds or removes, and the provisioning and bind settings.
 * fromRunProps fills the options that come from a run's RuntimeProperties, reading keys whose
 * defaults line up with the unset markers here. The caller then sets the fields that depend on the
 * operation, such as subscriptions, type, adding or topic flags and the number of temporary
 * endpoints. The copy constructor gives a copy whose lists can be changed independently of the
 * original.
 */
package com.dorlavan.pubsub.sdkperf.config;

import com.dorlavan.pubsub.sdkperf.core.Constants;
import com.dorlavan.pubsub.sdkperf.util.DataTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * What one endpoint or subscription operation asks a client to do: the endpoints or topics, and
 * the options of the bind or provisioning. -1 marks a numeric option as unset; string options are
 * never null ("" = none).
 */
public class EpConfigProperties
{
    /**
     * Null until set; fromRunProps and setEpNames store the given list itself, not a copy.
     */
    private List<String> _epNames;
    /**
     * Starts as an empty list, while _epNames and _selectors start null.
     */
    private List<String> _subscriptions = new ArrayList<String>();
    private List<String> _selectors;
    /**
     * True unless setIsAdding(false) is called.
     */
    private boolean _isAdding = true;
    private boolean _isTopic;
    private DataTypes.SubscriberDestinationsType _type = DataTypes.SubscriberDestinationsType.NULL;
    private String _clientName = "";
    private String _transactedSessionName = "";
    private boolean _noLocal;
    private boolean _wantActiveFlowIndication;
    private boolean _wantCutThroughPersistence;
    private boolean _wantMessagePriorityOrderChecking;
    private boolean _topicUnsubscribe;
    private int _numTempEndpoints;
    private int _maxMsgSize = -1;
    private int _quota = -1;
    private int _maxMsgRedelivery = -1;
    private int _discardNotifySender = -1;
    private Constants.EndpointAccessType _accessType = Constants.EndpointAccessType.ACCESSTYPE_API_DEFAULT;
    private String _permission = "";
    private boolean _respectTTL;
    private long _bindRate;
    private long _flowFlapCount;

    public EpConfigProperties()
    {
    }

    /**
     * Each non-null list is copied into a new ArrayList, so adding to or removing from one
     * object's list leaves the other unchanged, while a null list stays null. The list elements,
     * strings and enum values are shared, which is harmless because those types are immutable.
     */
    public EpConfigProperties(EpConfigProperties other)
    {
        _epNames = other._epNames == null ? null : new ArrayList<String>(other._epNames);
        _subscriptions = other._subscriptions == null ? null : new ArrayList<String>(other._subscriptions);
        _selectors = other._selectors == null ? null : new ArrayList<String>(other._selectors);
        _isAdding = other._isAdding;
        _isTopic = other._isTopic;
        _type = other._type;
        _clientName = other._clientName;
        _transactedSessionName = other._transactedSessionName;
        _noLocal = other._noLocal;
        _wantActiveFlowIndication = other._wantActiveFlowIndication;
        _wantCutThroughPersistence = other._wantCutThroughPersistence;
        _wantMessagePriorityOrderChecking = other._wantMessagePriorityOrderChecking;
        _topicUnsubscribe = other._topicUnsubscribe;
        _numTempEndpoints = other._numTempEndpoints;
        _maxMsgSize = other._maxMsgSize;
        _quota = other._quota;
        _maxMsgRedelivery = other._maxMsgRedelivery;
        _discardNotifySender = other._discardNotifySender;
        _accessType = other._accessType;
        _permission = other._permission;
        _respectTTL = other._respectTTL;
        _bindRate = other._bindRate;
        _flowFlapCount = other._flowFlapCount;
    }

    /**
     * The endpoint options a run's settings give, for the endpoints named.
     */
    @SuppressWarnings("unchecked")
    public static EpConfigProperties fromRunProps(RuntimeProperties rp, List<String> epNames)
    {
        // Fields this method does not read, such as subscriptions, type, client name, transacted
        // session and temp endpoint count, keep their field defaults.
        EpConfigProperties ep = new EpConfigProperties();
        ep._epNames = epNames;
        // These two keys default to null in RuntimeProperties, so Boolean.TRUE.equals turns an
        // unset key into false. The other boolean keys read here default to false and are unboxed
        // directly.
        ep._noLocal = Boolean.TRUE.equals(rp.getBooleanProperty("WANT_NO_LOCAL"));
        ep._wantCutThroughPersistence = Boolean.TRUE.equals(rp.getBooleanProperty("WANT_CUT_THROUGH_PERSISTENCE"));
        ep._wantMessagePriorityOrderChecking = rp.getBooleanProperty("WANT_MSG_PRIORITY_ORDER_CHECK");
        // This is the list object held by rp, not a copy, and it is null when
        // SUBSCRIBE_SELECTOR_LIST was never set.
        ep._selectors = (List<String>) rp.getProperty("SUBSCRIBE_SELECTOR_LIST");
        ep._wantActiveFlowIndication = rp.getBooleanProperty("WANT_ACTIVE_FLOW_INDICATION");
        // PE_ACCESS_TYPE and PE_PERMISSION default to ACCESSTYPE_API_DEFAULT and "", which match
        // this class's own field defaults.
        ep._accessType = (Constants.EndpointAccessType) rp.getProperty("PE_ACCESS_TYPE");
        ep._permission = rp.getStringProperty("PE_PERMISSION");
        // The PE_ integer keys default to -1, so an option left off the command line arrives here
        // already carrying the unset marker.
        ep._quota = rp.getIntegerProperty("PE_QUOTA_MB");
        ep._maxMsgSize = rp.getIntegerProperty("PE_MAX_MSG_SIZE");
        ep._maxMsgRedelivery = rp.getIntegerProperty("PE_MAX_MSG_REDELIVERY");
        ep._respectTTL = rp.getBooleanProperty("PE_RESPECT_TTL");
        ep._discardNotifySender = rp.getIntegerProperty("PE_DISCARD_NOTIFY_SENDER");
        // BIND_RATE and FLOW_FLAP_COUNT default to 0L and unbox into the long fields.
        ep._bindRate = rp.getLongProperty("BIND_RATE");
        ep._flowFlapCount = rp.getLongProperty("FLOW_FLAP_COUNT");
        return ep;
    }

    public List<String> getEpNames()
    {
        return _epNames;
    }

    public void setEpNames(List<String> epNames)
    {
        _epNames = epNames;
    }

    public List<String> getSubscriptions()
    {
        return _subscriptions;
    }

    public void setSubscriptions(List<String> subscriptions)
    {
        _subscriptions = subscriptions;
    }

    public List<String> getSelectors()
    {
        return _selectors;
    }

    public boolean getIsAdding()
    {
        return _isAdding;
    }

    public void setIsAdding(boolean isAdding)
    {
        _isAdding = isAdding;
    }

    public boolean getIsTopic()
    {
        return _isTopic;
    }

    public void setIsTopic(boolean isTopic)
    {
        _isTopic = isTopic;
    }

    public DataTypes.SubscriberDestinationsType getType()
    {
        return _type;
    }

    public void setType(DataTypes.SubscriberDestinationsType type)
    {
        _type = type;
    }

    public String getClientName()
    {
        return _clientName;
    }

    public String getTransactedSessionName()
    {
        return _transactedSessionName;
    }

    public void setTransactedSessionName(String transactedSessionName)
    {
        _transactedSessionName = transactedSessionName;
    }

    public boolean getNoLocal()
    {
        return _noLocal;
    }

    public boolean getWantActiveFlowIndication()
    {
        return _wantActiveFlowIndication;
    }

    public boolean getWantCutThroughPersistence()
    {
        return _wantCutThroughPersistence;
    }

    public boolean getWantMessagePriorityOrderChecking()
    {
        return _wantMessagePriorityOrderChecking;
    }

    public boolean getTopicUnsubscribe()
    {
        return _topicUnsubscribe;
    }

    public void setTopicUnsubscribe(boolean topicUnsubscribe)
    {
        _topicUnsubscribe = topicUnsubscribe;
    }

    public int getNumTempEndpoints()
    {
        return _numTempEndpoints;
    }

    public void setNumTempEndpoints(int numTempEndpoints)
    {
        _numTempEndpoints = numTempEndpoints;
    }

    public int getMaxMsgSize()
    {
        return _maxMsgSize;
    }

    public int getQuota()
    {
        return _quota;
    }

    public int getMaxMsgRedelivery()
    {
        return _maxMsgRedelivery;
    }

    public int getDiscardNotifySender()
    {
        return _discardNotifySender;
    }

    public Constants.EndpointAccessType getAccessType()
    {
        return _accessType;
    }

    public String getPermission()
    {
        return _permission;
    }

    public boolean getRespectTTL()
    {
        return _respectTTL;
    }

    public long getBindRate()
    {
        return _bindRate;
    }

    public long getFlowFlapCount()
    {
        return _flowFlapCount;
    }

    @Override
    public String toString()
    {
        // Lists print through their own toString, for example [q1, q2], and a null list prints as
        // null.
        return "EpConfigProperties[epNames=" + _epNames + ", subscriptions=" + _subscriptions + ", selectors=" + _selectors
                + ", isAdding=" + _isAdding + ", isTopic=" + _isTopic + ", type=" + _type + ", clientName=" + _clientName
                + ", transactedSession=" + _transactedSessionName + ", accessType=" + _accessType + ", permission=" + _permission
                + ", quota=" + _quota + ", maxMsgSize=" + _maxMsgSize + ", maxMsgRedelivery=" + _maxMsgRedelivery
                + ", discardNotifySender=" + _discardNotifySender + ", respectTTL=" + _respectTTL + ", bindRate=" + _bindRate
                + ", flowFlapCount=" + _flowFlapCount + "]";
    }
}
