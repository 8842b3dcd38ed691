package com.dorlavan.pubsub.sdkperf.core;

/**
 * Enumerated values of the tool's settings.
 */
public class Constants
{
    /**
     * The messaging API a run uses; ClientFactory creates its client.
     */
    public enum ApiType
    {
        /**
         * ClientFactory picks REST and JNI by name; every other value gets the MQTT client.
         */
        MQTT, REST, JNI
    }

    public enum GenericAuthenticationScheme
    {
        BASIC, CLIENT_CERTIFICATE, GSS_KRB
    }

    public enum GenericSupportedAckEvent
    {
        PER_MSG, WINDOWED
    }

    public enum ReconnectFailAction
    {
        AUTO_RETRY, DISCONNECT
    }

    /**
     * ACCESSTYPE_API_DEFAULT leaves the endpoint's access type to the API.
     */
    public enum EndpointAccessType
    {
        /**
         * The codes do not follow declaration order, so use getValue rather than ordinal() for the
         * code.
         */
        ACCESSTYPE_API_DEFAULT(-1), ACCESSTYPE_EXCLUSIVE(1), ACCESSTYPE_NONEXCLUSIVE(0);

        private final int _value;

        EndpointAccessType(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }
    }

    public enum GenericRestMode
    {
        SOCKET, HTTPCLIENT
    }

    public enum GenericTransferEncoding
    {
        CHUNKED
    }

    public enum GenericServerConnectionType
    {
        PLAIN, SSL
    }
}
