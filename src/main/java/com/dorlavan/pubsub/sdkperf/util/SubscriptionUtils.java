package com.dorlavan.pubsub.sdkperf.util;

/**
 * Parses the subscription expressions of the subscription keys:
 * <pre>
 *   ['!'] [dispatcher ('@' | '@@')] topic
 * </pre>
 * A leading '!' asks for deliver-always; "name@topic" hands the topic's messages to the topic
 * dispatcher "name"; "name@@topic" does so only for messages the session already receives (local
 * dispatch, no subscription of its own).
 */
public class SubscriptionUtils
{
    /**
     * Immutable: all fields are set once in the constructor.
     */
    public static class SubscriptionBean
    {
        private final String _topic;
        private final boolean _deliverAlways;
        private final String _dispatcherName;
        private final boolean _isLocalDelivery;

        public SubscriptionBean(String topic, boolean deliverAlways, String dispatcherName, boolean isLocalDelivery)
        {
            _topic = topic;
            _deliverAlways = deliverAlways;
            _dispatcherName = dispatcherName;
            _isLocalDelivery = isLocalDelivery;
        }

        public String getTopic()
        {
            return _topic;
        }

        public boolean getDeliverAlways()
        {
            return _deliverAlways;
        }

        /**
         * The dispatcher's name, or null for a plain subscription.
         */
        public String getDispatcherName()
        {
            return _dispatcherName;
        }

        public boolean getIsLocalDelivery()
        {
            return _isLocalDelivery;
        }
    }

    public static SubscriptionBean buildSubscriptionBeanFromExpression(String expression)
    {
        // Only the whole expression is trimmed, so "! t" yields the topic " t".
        String rest = expression.trim();
        // Only one '!' is removed: "!!t" asks for deliver-always on the topic "!t".
        boolean deliverAlways = rest.startsWith("!");
        if (deliverAlways)
        {
            rest = rest.substring(1);
        }
        String dispatcherName = null;
        boolean isLocal = false;
        int at = rest.indexOf('@');
        // Splits at the first '@': "d@a@b" gives dispatcher "d" and topic "a@b". A leading '@' (at
        // == 0) names no dispatcher, so "@t" keeps "@t" as its topic.
        if (at > 0)
        {
            dispatcherName = rest.substring(0, at);
            rest = rest.substring(at + 1);
            isLocal = rest.startsWith("@");
            if (isLocal)
            {
                rest = rest.substring(1);
            }
        }
        // "!", "d@" and "d@@" all end here with no topic left and are refused.
        if (rest.isEmpty())
        {
            throw new IllegalArgumentException("Subscription expression '" + expression + "' has no topic.");
        }
        return new SubscriptionBean(rest, deliverAlways, dispatcherName, isLocal);
    }
}
